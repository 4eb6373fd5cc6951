/*
 * Drives the map canvas, the mark and navigate screens, and the waypoint list and edit form
 * through their commands. It then checks the resulting points in memory and again after reading
 * them back from storage or restarting. Commands are picked by number with TrackTest.command and
 * sent either to the screen itself or to MapMidlet.mm. shown() waits for the display to switch
 * before each next step. Coordinate text conversion is tested directly through Constants.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.MapMidlet;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

/** Marks and waypoints: save mark, the navigate form, the waypoint form, the waypoint list and edit form. */
public class WaypointTest {

    /** The screen with that title (the map: null) once the display shows it. */
    private static Displayable shown(String title) throws Exception {
        // Polls up to 50 times, 100 ms apart, so a screen that takes longer than about 5 seconds
        // to appear gives null.
        for (int i = 0; i < 50; i++) {
            Displayable d = MapMidlet.display_.getCurrent();
            if (title == null ? d instanceof ScreenManager : title.equals(d.getTitle())) {
                return d;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not in a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void aSavedMarkIsListedAfterARestartAndMadeTheTarget() throws Exception {
        ScreenManager sm = TrackTest.canvas();
        sm.deleteAllMarks();
        String[] names = {"Home", "Other"};
        String mark = ResourceStrings.get(5);
        String navigate = ResourceStrings.get(17);
        // The marks are saved at latitudes 60.5 and 61.5. The check below that mark 0 lies at 60.5
        // therefore shows that marks are listed in the order they were saved.
        for (int i = 0; i < names.length; i++) {
            sm.setViewport(60.5 + i, 10.25, 16);
            sm.commandAction(TrackTest.command(sm, 5), sm);
            Form form = (Form) shown(mark);
            ((TextField) form.get(0)).setString(names[i]);
            MapMidlet.mm.commandAction(TrackTest.command(form, 6), form);
            shown(null);
        }
        assertEquals(60.5, sm.getMark(0).latitude, 1e-4);
        sm.commandAction(TrackTest.command(sm, 17), sm);
        List marks = (List) shown(navigate);
        assertEquals("Other", marks.getString(1));
        marks.setSelectedIndex(1, true);
        MapMidlet.mm.commandAction(TrackTest.command(marks, 7), marks);
        Emulator.next(marks);
        // After command 7 on "Other" and Emulator.next, the list is looked up again by title and
        // has one entry left, so "Home" is now at index 0.
        marks = (List) shown(navigate);
        assertEquals(1, marks.size());
        marks.setSelectedIndex(0, true);
        MapMidlet.mm.commandAction(TrackTest.command(marks, 183), marks);
        assertEquals("Home", sm.activeTarget.target().name);

        // The restart checks that the removal of "Other", the remaining mark and the chosen target
        // were all kept.
        sm = TrackTest.restart();
        assertEquals(1, sm.getMarkCount());
        assertEquals("Home", sm.getMark(0).name);
        assertEquals(10.25, sm.getMark(0).longitude, 1e-4);
        Waypoint target = sm.activeTarget.target();
        assertEquals("Home", target.name);
        assertEquals(60.5, target.latitude, 1e-4);
    }

    @Test
    public void coordinatesRoundTripInEachFormatAndBadEntriesAreRefused() {
        // -179.99999 is 179°59'59.964"; within the 0.05" tolerance of format 1 this reaches a
        // whole minute, yet its text must still parse back within that tolerance.
        double[] values = {60.394712, -0.000139, -179.99999, 45.5};
        // Allowed error per format: 0.05 of an arcsecond for format 1, 0.0005 of a minute for
        // format 2 and 0.000005 of a degree for format 3, plus 1e-9 for floating-point error.
        double[] precision = {0.05 / 3600, 0.0005 / 60, 0.000005};
        for (int format = 1; format <= 3; format++) {
            for (int i = 0; i < values.length; i++) {
                for (byte axis = 1; axis <= 2; axis++) {
                    String text = Constants.formatCoord(values[i], axis, format);
                    assertTrue(text, text.length() <= 12);
                    assertEquals(text, values[i], Constants.parseCoord(text, format), precision[format - 1] + 1e-9);
                }
            }
        }
        // the layouts the edit form shows as hints
        assertEquals(60 + 23 / 60.0 + 41 / 3600.0, Constants.parseCoord("60 23 41", 1), 1e-9);
        // -(60 + 23.683/60) = -60.3947167. A leading S, like the trailing W in the next check,
        // makes the value negative.
        assertEquals(-(60 + 23.683 / 60), Constants.parseCoord("S60 23.683", 2), 1e-9);
        assertEquals(-60.39471, Constants.parseCoord("60.39471W", 3), 1e-9);
        // Each entry is paired with the format at the same index in formats, and every one must
        // throw NumberFormatException. For example, "60 60 00" has 60 minutes and "6O.5" has a
        // letter O where a digit belongs.
        String[] bad = {"60 23", "60 60 00", "60 23 41 5", "N60 23.5.1", "6O.5", "", "181.0", "N"};
        int[] formats = {1, 1, 1, 2, 3, 3, 3, 3};
        for (int i = 0; i < bad.length; i++) {
            try {
                Constants.parseCoord(bad[i], formats[i]);
                fail(bad[i]);
            } catch (NumberFormatException expected) {
            }
        }
    }

    @Test
    public void theWaypointFormProjectsItsPointAndBackDropsIt() throws Exception {
        // 6371000·π/180 m is one degree of arc on a 6371 km sphere, so projecting it due east (90)
        // from 0,0 moves exactly one degree of longitude.
        Waypoint equator = new Waypoint(0, 0, 0, "E");
        equator.project(6371000.0 * Math.PI / 180, 90);
        assertEquals(0, equator.latitude, 1e-9);
        assertEquals(1, equator.longitude, 1e-9);

        ScreenManager sm = TrackTest.canvas();
        // With no active target beforehand, the target read after the loop can only hold what this
        // test saved.
        sm.activeTarget = null;
        Settings.setOption((byte) 0, (byte) 0);
        ScreenManager.navActive = false;
        // a drawn map frame leaves its centre for new waypoints
        sm.setViewport(60.0, 10.0, 16);
        sm.paint(Image.createImage(sm.getWidth(), sm.getHeight()).getGraphics());
        // hold 5: a waypoint moved 1000 m north and saved, then one dropped by Back
        for (int i = 0; i < 2; i++) {
            // 53 is the key code of '5'. Pressing it, waiting 1.35 s and then repeating before
            // release makes a long press, after which the form is read from editForm.
            sm.keyPressed(53);
            Thread.sleep(1350);
            sm.keyRepeated(53);
            sm.keyReleased(53);
            Form form = (Form) field(sm, "editForm");
            ((TextField) form.get(0)).setString("W" + i);
            ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
            ((TextField) form.get(2)).setString("1000");
            ((TextField) form.get(3)).setString("0");
            // Command 6 saves the first waypoint and command 2 (Back) drops the second, so the
            // target must end up with one point.
            sm.commandAction(TrackTest.command(form, i == 0 ? 6 : 2), form);
        }
        RecordSource target = sm.activeTarget;
        assertEquals(1, target.pointCount);
        Waypoint moved = target.current();
        assertEquals("W0", moved.name);
        // Moving 1000 m north adds 1000/6371000 rad = 0.0089932° of latitude and leaves the
        // longitude unchanged, since the bearing is 0.
        assertEquals(ScreenManager.centerLatitude + 1000 / 6371000.0 * 180 / Math.PI, moved.latitude, 1e-9);
        assertEquals(ScreenManager.centerLongitude, moved.longitude, 1e-9);
        assertEquals(60.0, moved.latitude, 0.01);
        // Reopening the record from storage shows the saved waypoint was written, not only held in
        // memory.
        assertEquals(1, Memory.openRecord(target.id, (byte) 2).pointCount);
    }

    @Test
    public void theEditFormSavesOnlyGoodEntriesWithTheirColoursAndSymbol() throws Exception {
        ScreenManager sm = TrackTest.canvas();
        Settings.coordFormat = 2;
        RecordSource route = RecordSource.create((byte) 2);
        Waypoint p = new Waypoint(60.5, 10.25, 100, "P");
        p.labelFillColor = 0x123456;
        route.addPoint(p);
        route.addPoint(new Waypoint(61, 11, 0, "Q"));
        sm.memory.saveRecord(route);
        WaypointList list = new WaypointList(route);
        list.setSelectedIndex(0, true);
        // SELECT_COMMAND on entry 0 opens the edit form for P.
        list.commandAction(List.SELECT_COMMAND, list);
        // the form builds its symbol list behind the progress canvas, then shows the point
        WaypointEditForm form = null;
        // Waits up to 10 s for the form to exist and for its latitude field to be filled, since
        // both are done on another thread.
        for (int i = 0; i < 100 && (form == null || form.latField.getString() == null
                || form.latField.getString().length() == 0); i++) {
            Thread.sleep(100);
            form = (WaypointEditForm) field(list, "form");
        }
        // With coordFormat 2, 60.5 and 10.25 show as 60°30.000' N and 10°15.000' E.
        assertEquals("N60 30.000 E10 15.000", form.latField.getString() + " " + form.lonField.getString());

        // Each pair is a latitude and an altitude: the first has 61 minutes, the second an empty
        // altitude. Each must bring up an Alert and leave both P and the list unchanged.
        String[][] bad = {{"60 61.000", "0"}, {"N60 31.500", ""}};
        for (int i = 0; i < bad.length; i++) {
            form.latField.setString(bad[i][0]);
            form.altField.setString(bad[i][1]);
            form.commandAction(TrackTest.command(form, 6), form);
            assertTrue(MapMidlet.display_.getCurrent() instanceof Alert);
            assertEquals(60.5, p.latitude, 0);
            assertFalse(list.dirty);
        }
        form.nameField.setString("Peak");
        form.altField.setString("250");
        form.labelBorderChoice.setSelectedIndex(2, true);
        form.symbolChoice.setSelectedIndex(30, true);
        form.commandAction(TrackTest.command(form, 6), form);
        assertEquals("Peak", list.getString(0));
        assertTrue(list.dirty);
        // Back stores the record; a custom colour stays as it was
        list.commandAction(TrackTest.command(list, 2), list);
        // Reading from storage, not P, shows that Back wrote the record. The latitude 60.525 is
        // the "N60 31.500" (60 + 31.5/60) left in the field by the second refused entry, which is
        // saved once the altitude is valid.
        Waypoint stored = (Waypoint) Memory.openRecord(route.id, (byte) 2).records.elementAt(0);
        assertEquals(60.525, stored.latitude, 1e-9);
        // The fill colour keeps P's 0x123456, while border choice 2 gives ff0000.
        assertEquals("Peak 250 30 123456 ff0000", stored.name + " " + stored.level + " " + stored.symbol + " "
                + Integer.toHexString(stored.labelFillColor) + " " + Integer.toHexString(stored.labelBorderColor));
    }
}
