/*
 * Collects GPS fixes delivered through onPosition, at most one every three seconds, and reports
 * their mean position and altitude and how far the samples scatter from that mean. Each accepted
 * sample is appended to parallel arrays that grow as needed, and recompute then runs over all of
 * them. It averages, measures each sample's distance from the mean, sorts those distances and
 * reads the median, 90th-percentile and largest values. paint only draws the fields recompute last
 * set, so each change to the samples is followed by recompute and repaint.
 */
package unnamed;

import app.MapMidlet;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * PositionListener that shows CEP50/CEP90 statistics for the
 * current GPS sample data.
 */

public final class StatsCanvas extends Canvas implements
    CommandListener, Runnable, PositionListener {
    public Command clearCommand = new Command(ResourceStrings.get(1), Command.SCREEN, 1);
    public Command closeCommand = new Command(ResourceStrings.get(3), Command.BACK, 10);
    public Command saveCommand = new Command(ResourceStrings.get(6), Command.SCREEN, 2);

    /**
     * Parallel arrays indexed 0 to count-1; entries at count and beyond are unused.
     */
    private double[] lats;
    private double[] lons;
    private int[] altitudes;
    private double[] distances;
    private int count;

    private double meanLat, meanLon, meanAltitude,
        cep50, cep90, maxDistance;
    private String cep50Label = "CEP50", cep90Label = "CEP90";

    public long lastAddTime;

    /**
     * Register as a sample sink and set up the commands.
     */

    public StatsCanvas() {
	new Vector();
	lats = new double[100];
	lons = new double[100];
	altitudes = new int[100];
	distances = new double[100];
        // The canvas adds itself to the shared listener list only once, and the close command
        // removes it again.
        if(!ScreenManager.instance.fixListeners.contains(this)) {
            ScreenManager.instance.fixListeners.addElement(this);
        }
	setFullScreenMode(Settings.fullScreen);
	addCommand(clearCommand);
	addCommand(closeCommand);
	// The save command exists only if a target was active when this canvas was built.
	if(ScreenManager.instance.activeTarget != null) {
	    addCommand(saveCommand);
	}
	setCommandListener(this);
    }

    /**
     * Grow the arrays by half if count is full.
     */

    private void growArrays() {
        // Grows only when full, so each write at index count in onPosition is in range; capacity
        // goes 100, 150, 225 and so on.
        if(count < lats.length) {
            return;
        }

        double[] temp;
        temp = new double[lats.length + lats.length / 2];

        for(int i = lats.length - 1; i >= 0; i--) {
            temp[i] = lats[i];
        }
        lats = temp;

        temp = new double[temp.length];
        for(int i = lons.length - 1; i >= 0; i--) {
            temp[i] = lons[i];
        }
        lons = temp;

        int[] itemp = new int[temp.length];
        for(int i = altitudes.length - 1; i >= 0; i--) {
            itemp[i] = altitudes[i];
        }
        altitudes = itemp;

        // distances is replaced without copying, because recompute rewrites its first count
        // entries before reading them.
        distances = new double[temp.length];
    }

    /**
     * Reset sample buffer.
     */
    
    private void reset() {
        count = 0;
        recompute();
    }

    /**
     * Return the sum of the first @a count values in the array @a vals.
     */

    private double sum(double[] vals) {
        double s = 0.0;

        for(int f = count - 1; f >= 0; f--) {
            s += vals[f];
        }

        return s;
    }

    /**
     * As above.
     */

    private int sumInts(int[] vals) {
        int s = 0;

        for(int f = count - 1; f >= 0; f--) {
            s += vals[f];
        }

        return s;
    }

    /**
     * Recompute statistics.
     */

    private void recompute() {
        if(count == 0) {
            meanLat = 0.0F;
            meanLon = 0.0F;
            meanAltitude = 0.0F;
        } else {
            meanLat = sum(lats) / count;
            meanLon = sum(lons) / count;
            // The altitude mean is truncated to one decimal: altitudes 100, 101 and 103 sum to
            // 304, and 304/3*10 is 1013.3, which truncates to 1013, giving 101.3.
            meanAltitude = (int)
                ((double) sumInts(altitudes) / count * 10.0D) / 10.0D;

            for(int f = count - 1; f >= 0; f--) {
                distances[f]
                    = RecordSource.distance(meanLat, meanLon,
                                         lats[f], lons[f]);
            }

            sortAscending(distances);
            // Distances are scaled by 1000 and truncated to one decimal, so 0.01234 becomes 123.4.
            // They are read at sorted positions: with count 10, cep50 uses index 5, and cep90 and
            // the maximum both use index 9. With count 1, all three read the single distance.
            cep50 = (int) (10000.0D * distances[count / 2]) / 10.0D;
            cep90 = (int) (10000.0D * distances[count * 9 / 10]) / 10.0D;
            maxDistance = (int) (10000.0D * distances[count - 1]) / 10.0D;
        }
    }

    /**
     * Bubble sort of the first @a count values.
     */

    private void sortAscending(double[] vals) {
        // Each outer step swaps every larger earlier value into position f, leaving the largest of
        // the first f+1 values there; the cost grows with the square of count and is paid on every
        // accepted sample.
        for(int f = count - 1; f >= 0; f--) {
            for(int m = f - 1; m >= 0; m--) {
                if(vals[f] < vals[m]) {
                    double v = vals[m];
                    vals[m] = vals[f];
                    vals[f] = v;
                }
            }
        }
    }

    /**
     * Render the image that reports GPS plausibility to the user.
     */

    public final void paint(Graphics g) {
	g.setFont(Constants.labelFont);
	int leftmarg = 0, rightmarg = 0;
	// Every row is one label-font height tall: the title fills the first row, a rule is drawn
	// under it, and seven data rows follow.
	int topmarg = g.getFont().getHeight();
	int rowmarg = topmarg;

	int centerX = (leftmarg + getWidth()) / 2;
	int width = getWidth() - leftmarg - rightmarg;
	int height = getHeight() - topmarg;
	int dim = Math.min(width, height);

	g.setColor(0x000000);
	g.fillRect(0,0,getWidth(),getHeight());
	g.setColor(0xffff40);
	g.drawString(ResourceStrings.get(242),
		     centerX, leftmarg, 
		     Graphics.TOP | Graphics.HCENTER);
	g.drawLine(leftmarg, topmarg, getWidth(), topmarg);
	g.drawString(ResourceStrings.get(153) + ':' + ' ' + String.valueOf(count),
	    leftmarg, topmarg, Graphics.TOP | Graphics.LEFT);
	g.drawString(ResourceStrings.get(44) + ':' + ' ' + Constants.formatDecimal(meanLat, meanLon, meanAltitude),
	    leftmarg, topmarg + rowmarg, Graphics.TOP | Graphics.LEFT);
        g.drawString(ResourceStrings.get(45) + ':' + ' ' + Constants.formatDms(meanLat, meanLon, meanAltitude),
            leftmarg, topmarg + rowmarg + rowmarg, Graphics.TOP | Graphics.LEFT);
	g.drawString(cep50Label + ':' + ' ' + String.valueOf(cep50) + ' ' + ResourceStrings.get(123),
	    leftmarg, topmarg + rowmarg + rowmarg + rowmarg, Graphics.TOP | Graphics.LEFT);
	g.drawString(cep90Label + ':' + ' ' + String.valueOf(cep90) + ' ' + ResourceStrings.get(123),
	    leftmarg, topmarg + rowmarg + rowmarg + rowmarg + rowmarg, Graphics.TOP | Graphics.LEFT);
	g.drawString(ResourceStrings.get(244) + ':' + ' ' + String.valueOf(maxDistance)
		     + ' ' + ResourceStrings.get(123),
	    leftmarg, topmarg + rowmarg + rowmarg + rowmarg + rowmarg + rowmarg, Graphics.TOP | Graphics.LEFT);
	g.drawString(ResourceStrings.get(221) + ':' + ' ' + String.valueOf(meanAltitude)
                     + ' ' + ResourceStrings.get(123),
	    leftmarg, topmarg + rowmarg + rowmarg + rowmarg + rowmarg + rowmarg + rowmarg, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fire commands in response to user actions.
     *
     * @param command Command to fire
     * @param d Screen in which command was issued
     */

    public final void commandAction(Command command, Displayable d) {
	if(d == this) {
	    if(command == closeCommand) {
		// Removal sits in a try with backToMap in finally, so the map comes back even if removal
		// throws.
		try {
                    ScreenManager.instance.fixListeners.removeElement(this);
		} finally {
		    MapMidlet.mm.backToMap();
		}
	    } else if(command == clearCommand) {
                // Clearing sets count to zero, so the means drop to 0 and later samples start a
                // new set.
                reset();
		repaint();
	    } else if(command == saveCommand) {
                // The waypoint name takes the current counter before the counter advances, and the
                // mean altitude is truncated to an int.
                Waypoint wp = new Waypoint(meanLat, meanLon, (int) meanAltitude, "WP PP #" + String.valueOf(Settings.waypointCounter));
		Settings.waypointCounter++;
                ScreenManager.instance.activeTarget.addPoint(wp);
                MapMidlet.showmsg(ResourceStrings.get(243),
                                  ResourceStrings.get(172) + '\n' + wp.name,
                                  AlertType.INFO, this);
            }
        }
    }

    public final void run() {
    }

    /**
     * Add specified sample to CEP buffer.
     */

    public final void onPosition(double lat, double lon, int altitude) {
        // lastAddTime starts at 0, so the first fix is always taken; later fixes within 3000 ms of
        // the last accepted one are dropped without effect.
        if(lastAddTime + 3000L > System.currentTimeMillis()) {
            return;
        }
        lastAddTime = System.currentTimeMillis();
        growArrays();
        lats[count] = lat;
        lons[count] = lon;
        altitudes[count] = altitude;
	count++;
        recompute();
        repaint();
    }
}
