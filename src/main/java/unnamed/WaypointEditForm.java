/*
 * Form for editing a waypoint's name, coordinates, altitude, symbol and label colours, built in
 * two stages. The constructor adds the text fields and the commands. run, executed while a
 * progress screen listens through setProgressListener, builds the colour and symbol choice groups
 * once, fills the form from waypoint with populate and shows the form. Before run, waypoint must
 * be assigned and a progress listener set. Saving parses every field before writing any of them
 * back, then updates the parent list row and marks the list dirty.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Waypoint edit form (symbol, colors, name, coords, alt)
 */
public final class WaypointEditForm extends Form
                                     implements CommandListener, Runnable, ProgressCancellable {
    
    public WaypointEditForm(WaypointList parentList) {
        // Set up this Form to handle actions
        super(ResourceStrings.get(219));

        this.parentList = parentList;
        
        cancelCommand = new Command(ResourceStrings.get(3), Command.BACK, 10);
        saveCommand = new Command(ResourceStrings.get(6), Command.ITEM, 1);
        this.addCommand(cancelCommand);
        this.addCommand(saveCommand);
        this.setCommandListener(this);


        nameField = new TextField(ResourceStrings.get(223), null, 30, TextField.ANY);
        this.append(nameField);
        // The hint shows an example in the coordinate format chosen in Settings; other format
        // values leave it empty.
        StringItem hintItem = new StringItem(ResourceStrings.get(168) + "\n", Constants.EMPTY);
        if (Settings.coordFormat == 1) {
            hintItem.setText("60 23 41\n(GG MM SS)");
        } else if (Settings.coordFormat == 2) {
            hintItem.setText("60 23.683\n(GG MM.MMM)");
        } else if (Settings.coordFormat == 3) {
            hintItem.setText("60.39471\n(GG.GGGGG)");
        }
        this.append(hintItem);
        latField = new TextField(ResourceStrings.get(44), null, 12, TextField.NON_PREDICTIVE);
        this.append(latField);
        lonField = new TextField(ResourceStrings.get(45), null, 12, TextField.NON_PREDICTIVE);
        this.append(lonField);
        altField = new TextField(ResourceStrings.get(221), null, 6, TextField.NUMERIC | TextField.NON_PREDICTIVE);
        this.append(altField);
    }



    /**
     * Populates the form from given waypoint.
     * @param point waypoint to edit
     */
    public void populate(Waypoint point) {
        // Needs the choice groups built by run; symbol values outside 0..70, the 71 icons built
        // there, fall back to 0.
        waypoint = point;
        nameField.setString(point.name);
        byte symbolIndex = point.symbol;
        if (symbolIndex < 0 || symbolIndex > 70) {
            symbolIndex = 0;
        }
        symbolChoice.setSelectedIndex(symbolIndex, true);

        latField.setString(Constants.formatCoord(point.latitude, (byte) 1, Settings.coordFormat));
        lonField.setString(Constants.formatCoord(point.longitude, (byte) 2, Settings.coordFormat));

        altField.setString(String.valueOf(point.level));


        // A custom swatch from an earlier waypoint sits after the presets and is removed first, so
        // each group holds the presets plus at most one custom entry.
        if (labelFillChoice.size() > Constants.PRESET_COLORS.length) {
            labelFillChoice.delete(labelFillChoice.size() - 1);
        }
        int colorIndex = Constants.colorIndex(point.labelFillColor);
        if (colorIndex >= 0) {
            labelFillChoice.setSelectedIndex(colorIndex, true);
        } else {
            // Custom color, append to choice group
            Image swatch = Image.createImage(14, 14);
            Graphics g = swatch.getGraphics();
            g.setColor(point.labelFillColor);
            g.fillRect(0, 0, swatch.getWidth(), swatch.getHeight());
            labelFillChoice.append(Constants.EMPTY, swatch);
            labelFillChoice.setSelectedIndex(Constants.PRESET_COLORS.length, true);
        }

        if (labelBorderChoice.size() > Constants.PRESET_COLORS.length) {
            labelBorderChoice.delete(labelBorderChoice.size() - 1);
        }
        colorIndex = Constants.colorIndex(point.labelBorderColor);
        if (colorIndex >= 0) {
            labelBorderChoice.setSelectedIndex(colorIndex, true);
        } else {
            // Custom color, append to choice group
            Image swatch = Image.createImage(14, 14);
            Graphics g = swatch.getGraphics();
            g.setColor(point.labelBorderColor);
            g.fillRect(0, 0, swatch.getWidth(), swatch.getHeight());
            labelBorderChoice.append(Constants.EMPTY, swatch);
            labelBorderChoice.setSelectedIndex(Constants.PRESET_COLORS.length, true);
        }
    }


    /**
     * Returns false and shows an alert naming the first field that fails to parse. The waypoint is
     * written only after all three parses succeed, so a failed save changes nothing.
     */
    private boolean save() {
        // Save content of the form fields to the current waypoint and switch to the waypoint list.
        double lat;
        try {
            lat = Constants.parseCoord(latField.getString(), Settings.coordFormat);
        } catch (Throwable e) {
            ScreenManager.showAlert(
                    new Alert(ResourceStrings.get(76), 
                              ResourceStrings.get(169) + "\n" + ResourceStrings.get(44),
                              null, AlertType.ERROR),
                    this);
            return false;
        }

        double lon;
        try {
            lon = Constants.parseCoord(lonField.getString(), Settings.coordFormat);
        } catch (Throwable e) {
            ScreenManager.showAlert(
                    new Alert(ResourceStrings.get(76),
                              ResourceStrings.get(169) + "\n" + ResourceStrings.get(45),
                              null, AlertType.ERROR),
                    this);
            return false;
        }

        double altitude;
        try {
            // The field accepts digits only; the value is parsed as a double and then truncated to
            // an int.
            altitude = Double.parseDouble(altField.getString());
        } catch (Throwable e) {
            ScreenManager.showAlert(
                    new Alert(ResourceStrings.get(76),
                              ResourceStrings.get(169) + "\n" + ResourceStrings.get(221),
                              null, AlertType.ERROR),
                    this);
            return false;
        }

        waypoint.latitude = lat;
        waypoint.longitude = lon;
        waypoint.level = (int) altitude;
        waypoint.name = nameField.getString();
        waypoint.symbol = (byte) symbolChoice.getSelectedIndex();
        // The custom swatch index equals PRESET_COLORS.length and fails this test, so the waypoint
        // keeps its existing colour.
        if (labelFillChoice.getSelectedIndex() < Constants.PRESET_COLORS.length) {
            waypoint.labelFillColor = Constants.PRESET_COLORS[labelFillChoice.getSelectedIndex()];
        }
        if (labelBorderChoice.getSelectedIndex() < Constants.PRESET_COLORS.length) {
            waypoint.labelBorderColor = Constants.PRESET_COLORS[labelBorderChoice.getSelectedIndex()];
        }

        // The list row is located by the waypoint's position in the source records and refreshed
        // with the new name and icon.
        parentList.set(parentList.source.records.indexOf(waypoint), waypoint.name, waypoint.icon());

        ScreenManager.showScreen(parentList);
        return true;
    }






    /**
     * Handle keypad commands
     */
    public void commandAction(Command c, Displayable d) {
        if (d != this) {
            return;
        }
        if (c == cancelCommand) {
            ScreenManager.showScreen(parentList);
        } else if (c == saveCommand) {
            // On failure the method returns before parentList is cleared, so the form can still
            // save or cancel.
            if (!save()) {
                // Invalid input, stay on the form
                return;
            }
            parentList.dirty = true;
        } else {
            return;
        }

        // Reached after cancel or a successful save; this form has no list to return to unless
        // parentList is assigned again.
        parentList = null;
    }














    // -------- Forced initialization --------

    public StatusListener progressListener;

    public void setProgressListener(StatusListener listener) {
        this.progressListener = listener;
    }

    /**
     * Cancelling the progress screen does not stop initialisation.
     */
    public void cancel() {
    }

    public boolean initialized;

    /**
     * Runnable method is invoked separately from constructor to allow display 
     * of progress screen while some initialization takes place.
     * 
     */
    public void run() {
        try {
            // The choice groups are built only once. If building throws, initialized stays false
            // and a later run tries again.
            if (!initialized) {
                try {
                    String NA = Constants.EMPTY;
                    labelFillChoice = new ChoiceGroup(ResourceStrings.get(225), ChoiceGroup.POPUP);
                    Constants.fillColorChoice(labelFillChoice);
                    Thread.yield();
                    labelBorderChoice = new ChoiceGroup(ResourceStrings.get(226), ChoiceGroup.POPUP);
                    Constants.fillColorChoice(labelBorderChoice);
                    Thread.yield();
                    // The insert positions place the fill, border and symbol choices directly
                    // after the name field and before the hint.
                    this.insert(1, labelFillChoice);
                    Thread.yield();
                    this.insert(2, labelBorderChoice);
                    Thread.yield();


                    int count = 70;
                    Image[] icons = new Image[count + 1];
                    String[] names = new String[count + 1];
                    int i;
                    Thread.yield();
                    for (i = 0; i <= count; i++) {
                        icons[i] = Waypoint.symbolImage(i);
                        Thread.yield();

                        names[i] = NA;
                        Thread.yield();

                        // Progress goes from 0 to 100 across the 71 symbols; for example, i = 35
                        // reports 35*100/70 = 50.
                        progressListener.showStatus((byte) (i * 100 / count),
                                                     ResourceStrings.get(220));
                    }

                    // Every name is empty, so the popup shows icons only.
                    symbolChoice = new ChoiceGroup(ResourceStrings.get(220), ChoiceGroup.POPUP, names, icons);   
                    Thread.yield();
                    this.insert(3, symbolChoice);                    
                    Thread.yield();

                    initialized = true;
                } catch (Throwable e) {
                }   
            }
            populate(waypoint);

        } finally {
            // The listener is dropped and the form is shown even if building or populate fails.
            progressListener = null;
            ScreenManager.showScreen(this);
        }
    }
    
    public Waypoint waypoint;

    public WaypointList parentList;

    
    public TextField nameField;
    public TextField latField;
    public TextField lonField;
    public TextField altField;
    public ChoiceGroup symbolChoice;
    public ChoiceGroup labelFillChoice;
    public ChoiceGroup labelBorderChoice;

    private Command cancelCommand;
    private Command saveCommand;



}
