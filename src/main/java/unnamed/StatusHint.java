package unnamed;

import java.util.TimerTask;

/**
 * A hint that the canvas shows at the screen centre while visible is set; run as a timer task it
 * hides the hint again.
 */
public final class StatusHint extends TimerTask {

    public boolean visible = true;

    public final void run() {
        visible = false;
        // An exception escaping run() would end the Timer's thread, so any failure of the repaint
        // is swallowed.
        try {
            ScreenManager.instance.repaint();
        } catch (Throwable t) {
        }
    }
}
