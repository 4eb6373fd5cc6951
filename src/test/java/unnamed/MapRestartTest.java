/*
 * Checks that the view survives an exit. Key presses change zoom and position, and the command
 * labelled ResourceStrings.get(4) exits. Settings fields and screenMode are then overwritten, so a
 * new ScreenManager can only take its values from the record store; its six values must equal
 * those taken before the exit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import org.junit.Test;

/** The exit saves the view (zoom, centre, map type, screen mode) and the next start restores it. */
public class MapRestartTest {

    /**
     * Waits up to 5 s while a pollTask is pending, so each key's change has been applied before
     * the next key.
     */
    private static void waitForRefresh(ScreenManager c) throws Exception {
        for (int i = 0; i < 50 && c.pollTask != null; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void exitSavesTheViewAndTheNextStartRestoresIt() throws Exception {
        ScreenManager c = Emulator.start();
        int[] keys = {49, 35, c.getKeyCode(Canvas.DOWN), 50};
        for (int i = 0; i < keys.length; i++) {
            c.keyPressed(keys[i]);
            c.keyReleased(keys[i]);
            waitForRefresh(c);
        }
        int[] view = {c.zoomLevel, c.scrollX, c.scrollY, c.mapType, c.mapDetail, ScreenManager.screenMode};
        // Across the four keys the zoom ends exactly one above Settings.zoom.
        assertEquals(Settings.zoom + 1, view[0]);
        Vector commands = Emulator.commands(c);
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(ResourceStrings.get(4))) {
                c.commandAction(command, c);
            }
        }
        // The exit ends the canvas asynchronously, so the test polls up to 10 s for instance to
        // become null.
        for (int i = 0; i < 100 && ScreenManager.instance != null; i++) {
            Thread.sleep(100);
        }
        assertNull(ScreenManager.instance);
        // what the next start reads must come from the record store
        Settings.zoom = 1;
        Settings.mapX = 0;
        Settings.mapY = 0;
        Settings.mapTypeAndLayer = 3;
        Settings.screenModeIndex = 0;
        ScreenManager.screenMode = 1;
        // The constructor reads the saved view; values matching the ones overwritten above would
        // mean the store was not read.
        ScreenManager again = new ScreenManager();
        int[] back = {again.zoomLevel, again.scrollX, again.scrollY, again.mapType, again.mapDetail,
            ScreenManager.screenMode};
        for (int i = 0; i < view.length; i++) {
            assertEquals("value " + i, view[i], back[i]);
        }
    }
}
