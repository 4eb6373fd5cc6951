package unnamed;

import app.MapMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Lists the points of a record by name and icon. Selecting one opens WaypointEditForm, shown
 * behind a ProgressCanvas while the form builds its symbol list; Back saves the record if a point
 * was changed and returns to the More list.
 */
public final class WaypointList extends List implements CommandListener {

    /** The record whose points are listed. */
    public RecordSource source;
    /** Set by the edit form after a point was saved. */
    public boolean dirty;

    private WaypointEditForm form;
    private Command backCommand;

    public WaypointList(RecordSource source) {
        super(source.name, List.IMPLICIT);
        this.source = source;
        // Rows follow the order of source.records, so row i is element i; commandAction() relies
        // on this.
        for (int i = 0; i < source.records.size(); i++) {
            Waypoint wp = (Waypoint) source.records.elementAt(i);
            // MIDP List rows cannot have null text, so an unnamed point gets an empty label.
            append(wp.name == null ? Constants.EMPTY : wp.name, wp.icon());
        }
        backCommand = new Command(ResourceStrings.get(2), Command.BACK, 1);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            int i = getSelectedIndex();
            // -1 when the list is empty.
            if (i < 0) {
                return;
            }
            // One form is kept, so its choice groups are built only once.
            if (form == null) {
                form = new WaypointEditForm(this);
            }
            // Set again on every selection, since the form is reused.
            form.parentList = this;
            form.waypoint = (Waypoint) source.records.elementAt(i);
            // The progress canvas sets itself as the form's listener before the form runs.
            ScreenManager.showScreen(new ProgressCanvas(ResourceStrings.get(219), null, form, null));
            // The form builds on its own thread, so the progress canvas can paint while it works.
            new Thread(form).start();
        } else if (c == backCommand) {
            if (dirty) {
                dirty = false;
                // edited points are projected again at the next draw
                source.savedZoomLevel = 0;
                // Saved only when a point was changed; dirty is cleared first.
                ScreenManager.instance.memory.saveRecord(source);
            }
            ScreenManager.showScreen(MapMidlet.mm.get_listMore());
        }
    }
}
