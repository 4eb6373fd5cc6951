package unnamed;

import java.util.TimerTask;

public final class BlinkTask extends TimerTask {

        /**
         * Only two ticks ever happen. The task cancels itself on the second one.
         */
        private byte phase;        // 0 = first tick, else second

        public final void run() {
            try {
                if (phase == 0) {
                    // The first tick raises lockIconShown and repaints. The second tick clears it
                    // again.
                    ScreenManager.lockIconShown = true;
                    ScreenManager.instance.repaint();
                    phase++;
                } else {
                    ScreenManager.lockIconShown = false;
                    ScreenManager.instance.repaint();
                    cancel();
                }
            } catch (Throwable t) {
            }
        }
    }
