/*
 * Starts the MIDlet through Emulator and checks that the map canvas is the current screen, carries
 * at least eight commands, and has track logging on at the first start.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.MapMidlet;
import org.junit.Test;

public class StartTest {

    @Test
    public void midletStartsAndShowsTheMapCanvasWithItsCommands() throws Exception {
        ScreenManager canvas = Emulator.start();
        assertNotNull(canvas);
        assertSame(canvas, MapMidlet.display_.getCurrent());
        assertTrue(Emulator.commands(canvas).size() >= 8);
        assertTrue("track logging is on at the first start", NmeaTracker.trackingEnabled);
    }
}
