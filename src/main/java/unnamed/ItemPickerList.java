/*
 * Presents the strings from an Enumeration as a selectable list and copies the chosen one into a
 * TextField. Afterwards it returns to the screen that opened it; cancelling returns without
 * changing the field.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class ItemPickerList extends List implements CommandListener {

    public javax.microedition.lcdui.Command cancelCommand, selectCommand;
    private Displayable previous;
    private TextField targetField;
    private Enumeration items;

    public ItemPickerList(TextField targetField, Displayable previous, Enumeration values, String title) {
        super(title, Choice.IMPLICIT);
        this.targetField = targetField;
        this.previous = previous;
        this.items = values;

        cancelCommand = new javax.microedition.lcdui.Command(ResourceStrings.get(3),
                javax.microedition.lcdui.Command.BACK, 3);
        selectCommand = new javax.microedition.lcdui.Command(ResourceStrings.get(61),
                javax.microedition.lcdui.Command.ITEM, 1);
        addCommand(cancelCommand);
        addCommand(selectCommand);
        setCommandListener(this);
        // Pressing an entry in an IMPLICIT list fires selectCommand, so tapping an item acts the
        // same as choosing Select.
        setSelectCommand(selectCommand);

        // The enumeration is drained once here, and every element must be a String or the cast
        // throws.
        while (items.hasMoreElements()) {
            append((String) items.nextElement(), null);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // Commands from any other displayable are ignored.
        if (d != this) return;
        if (c == cancelCommand) {
            ScreenManager.showScreen(previous);
        } else if (c == selectCommand) {
            // A failure here, such as having no selection (index -1), is swallowed and the
            // previous screen is still shown.
            try {
                targetField.setString(getString(getSelectedIndex()));
            } catch (Throwable t) {}
            ScreenManager.showScreen(previous);
        }
    }
}
