package unnamed;

/**
 * Pan using the @a panDirX and @a panDirY contents.
 */

public final class MotionThread extends Thread {
    public volatile boolean stopped;

    public final void run() {
	boolean accelerate = false;
	try {
	    while(true) {
		// wait until there is something to pan
		// wait needs the monitor of ScreenManager.instance, which is also held for the check, so
		// a notify sent after panDirX or panDirY became nonzero is not lost before the wait.
		synchronized(ScreenManager.instance) {
		    if(ScreenManager.instance.panDirX == 0
		       && ScreenManager.instance.panDirY == 0) {
			ScreenManager.instance.wait();
		    }
		}

		// Checked only after waking, so setting stopped must be followed by a notify for an idle
		// thread to exit.
		if(stopped) {
		    break;
		}

		ScreenManager.instance.scrollY
		    += ScreenManager.instance.panDirY;
		ScreenManager.instance.scrollX += ScreenManager.instance.panDirX;

		// add acceleration every other frame
		if(accelerate) {
		    // Speed grows by one every second frame up to magnitude 20. For example, from 1 it
		    // reaches 20 after 38 frames, at least 1.9 s at 50 ms each.
		    if(ScreenManager.instance.panDirX != 0
		       && Math.abs(ScreenManager.instance.panDirX) < 20) {
			ScreenManager.instance.panDirX
			    = (byte) (ScreenManager.instance.panDirX > 0 ?
				      ScreenManager.instance.panDirX + 1
				      : ScreenManager.instance.panDirX - 1);
		    }

		    if(ScreenManager.instance.panDirY != 0
		       && Math.abs(ScreenManager.instance.panDirY) < 20) {
			ScreenManager.instance.panDirY
			    = (byte) (ScreenManager.instance.panDirY > 0 ?
				      ScreenManager.instance.panDirY + 1
				      : ScreenManager.instance.panDirY - 1);
		    }
		}

		ScreenManager.instance.repaint();
		ScreenManager.instance.serviceRepaints();

		// make the process less computationally intensive
		Thread.sleep(50);
		accelerate = !accelerate;
	    }
	} catch (InterruptedException ix) {
	    // OK
	}
    }
}
