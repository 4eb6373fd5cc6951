/*
 * Shows a framed progress bar with a title, subtitle and footer, repainted about every 20 ms by a
 * maximum-priority worker thread for as long as the canvas is the current displayable. A task
 * reports through showStatus, which sets the percentage and footer. A negative value draws
 * diagonal stripes that scroll one pixel per paint instead of a filled bar. When both a task and a
 * return screen are given, a Back command cancels the task and shows that screen. The worker
 * clears the task once another screen becomes current.
 */
package unnamed;

import app.MapMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Displays a progress bar; if a task and a return screen are specified, also makes this canvas cancelable.
 **/
public final class ProgressCanvas extends Canvas implements Runnable, CommandListener, StatusListener {
    

    /**
     * Stored as a byte, so a percentage from 0 to 100 fits.
     */
    private byte progress = -1; // percent, negative means an indeterminate scrolling bar.
    private String suffix = " %";
    private String footer;
    public String title;
    public String subtitle;
    /**
     * Pixel shift of the stripes, cycling from 0 to segmentWidth - 1 in indeterminate mode.
     */
    public int scrollOffset;
    public int segmentWidth;
    private Thread worker;
    public ProgressCancellable task;
    public Displayable returnScreen;

    private Command backCommand;

    /**
     * @param task ProgressCancellable object or null
     */
    public ProgressCanvas(String title, String subtitle,
                          ProgressCancellable task,
                          Displayable returnScreen) {
        this.title = title;
        this.subtitle = subtitle;
        this.task = task;
        this.returnScreen = returnScreen;
        this.setTitle(title);
        // The canvas registers itself as the task's progress receiver; a Back command is added
        // only when there is both a task and a screen to return to.
        if (task != null) {
            try {
                task.setProgressListener(this);
            } catch (Throwable e) { 
            }
            if (returnScreen != null) {
                this.backCommand = new Command(ResourceStrings.get(2), Command.CANCEL, 1);
                this.addCommand(backCommand);

                this.setCommandListener(this);
            }
        }

        // The worker keeps repainting at top priority so the bar keeps moving while the task
        // does work on another thread.
        worker = new Thread(this);
        worker.setPriority(Thread.MAX_PRIORITY);
        worker.start();

    }





    /**
     * The layout scales with the canvas. The segment size is h = height / 10, and the bar holds
     * whole segments across about three quarters of the width. For a 240x320 canvas: h = 32,
     * barWidth = 180 / 32 = 5 segments, so the bar is 160 px wide, starts at x 40 and sits at y
     * 160.
     */
    public void paint(Graphics g) {
        try {
            g.setFont(Constants.plainFont);
            g.setColor(0xffffff);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0x808080);
            // A grey panel offset to 20,20 sits beneath the black panel at 12,12 and shows as a
            // drop shadow.
            g.fillRect(20, 20, this.getWidth() - 12 - 12, this.getHeight() - 12 - 12);
            g.setColor(0x000000);
            g.fillRect(12, 12, this.getWidth() - 12 - 12, this.getHeight() - 12 - 12);
            g.setColor(0xffffff);
            g.drawRect(12 + 1, 12 + 1, this.getWidth() - 14 - 13, this.getHeight() - 14 - 13);

            int x = this.getWidth() / 2;
            int y1 = this.getHeight() / 4;
            int y2 = this.getHeight() / 2;

            if (title != null) {
                g.drawString(title, x, y1, Graphics.HCENTER | Graphics.BOTTOM);
            }
            if (subtitle != null) {
                g.drawString(subtitle, x, y1, Graphics.HCENTER | Graphics.TOP);
            }

            int h = y2 / 5;
            segmentWidth = h;
            int barWidth = (x + x / 2) / h;            
            int barX = x - (barWidth * h) / 2;

            if (progress < 0) {
                // Progress unknown, display scrolling bar
                g.clipRect(barX, y2, barWidth * h, h);

            } else {
                // Progress known, display filled progress bar
                g.clipRect(barX, y2, barWidth * h * progress / 100, h);

                // The colour runs from red at 0 through a blue-tinged mix near 50 to green at 100.
                // Dividing by 101 keeps each channel at 253 or less, so no channel spills into the
                // next byte: at 100, green is 256*100/101 = 253.
                int r = 256 * (100 - progress) / 101;
                r <<= 16;
                int b = 200 * (50 - Math.abs(50 - progress)) / 101;
                int green = 256 * progress / 101;
                green <<= 8;
                int color = r;
                color += green;
                color += b;
                g.setColor(color);
                g.fillRect(barX, y2, barWidth * h, h);
            }


                g.setColor(0xffffff);

                // Running from -1 to barWidth puts an extra stripe at each end, so the bar stays
                // covered while the offset shifts by up to one segment. Each stripe slants one
                // segment to the left from top to bottom and fades through five grey levels on
                // each side. The stripes are drawn in both modes, limited by the current clip.
                for (int i = -1; i <= barWidth; i++) {
                    int p1x = barX + scrollOffset + i * h;
                    int p1y = y2;
                    int p2x = barX + scrollOffset + (i) * h - h;
                    int p2y = y2 + h;

                    g.setColor(0xffffff);
                    g.drawLine(p1x, p1y, p2x, p2y);
                    g.setColor(0xC0C0C0);
                    g.drawLine(p1x - 1, p1y, p2x - 1, p2y);
                    g.drawLine(p1x + 1, p1y, p2x + 1, p2y);
                    g.setColor(0x808080);
                    g.drawLine(p1x - 2, p1y, p2x - 2, p2y);
                    g.drawLine(p1x + 2, p1y, p2x + 2, p2y);
                    g.setColor(0x505050);
                    g.drawLine(p1x - 3, p1y, p2x - 3, p2y);
                    g.drawLine(p1x + 3, p1y, p2x + 3, p2y);
                    g.setColor(0x303030);
                    g.drawLine(p1x - 4, p1y, p2x - 4, p2y);
                    g.drawLine(p1x + 4, p1y, p2x + 4, p2y);
                }



            // The clip is reset so that the label, border and footer can be drawn outside the bar.
            g.setClip(0, 0, this.getWidth(), this.getHeight());

            if (progress >= 0) {
                // Draw percent string
                String percentString = String.valueOf(progress) + suffix;
                g.setColor(0x000000);
                g.setFont(Constants.boldFont);
                int dx = Constants.boldFont.stringWidth(percentString) / 2;
                // dy centres the label box vertically in the segment height; the box is the text
                // width plus 4 px on each side.
                int dy = (h - Constants.boldFont.getHeight()) / 2;
                g.fillRoundRect(x - dx - 4, y2 + dy + 2, dx + dx + 8, Constants.boldFont.getHeight(), 3, 3);

                g.setColor(0xffffff);
                g.setFont(Constants.plainFont);
                g.drawString(percentString, x, y2 + dy + 2, Graphics.HCENTER | Graphics.TOP);
            }

            g.setColor(0xffffff);
            g.drawRect(barX, y2, barWidth * h, h);
            g.drawRect(barX - 1, y2 - 1, barWidth * h + 2, h + 2);
            if (footer != null) {
                g.drawString(footer, x, this.getHeight() - 20, Graphics.HCENTER | Graphics.BOTTOM);
            }
        } catch (Throwable e) {
        }

        if (progress < 0) {
            // The offset advances only when progress is unknown. Because stripes are spaced one
            // segment apart, wrapping at segmentWidth - 1 keeps the motion seamless.
            scrollOffset = scrollOffset == segmentWidth - 1 ? 0 : scrollOffset + 1;
        }
    }

    /**
     * The initial yields and the 250 ms pause give the caller time to make this canvas current;
     * otherwise the loop condition could fail on its first check and the worker would end at once.
     */
    public void run() {
        try {
            Thread.yield(); 
            Thread.yield(); 
            try {
                Thread.sleep(250);
            } catch (Throwable e) { 
            }
            Thread.yield(); 

            while (MapMidlet.display_.getCurrent() == this) {
                this.repaint();
                try {
                    Thread.sleep(20);
                } catch (Throwable e) { 
                }
                Thread.yield(); 
            }
        } finally {
            // Clearing the task stops any later Back press from calling cancel.
            worker = null;
            task = null;
        }
    }

    /**
     * Only the Back command on this canvas is handled.
     */
    public void commandAction(Command c, Displayable d) {
        if (d != this) {
            return;
        }
        if (c == backCommand) {
            try {
                if (task != null) {
                    task.cancel();
                }
            } finally {
                // The task is cleared so that a later Back press cannot cancel it twice.
                task = null;
                this.removeCommand(backCommand);
                // The Back command is removed and the return screen is shown even if cancel
                // throws.
                MapMidlet.display_.setCurrent(returnScreen);
            }
        } 
    }

    /**
     * Called from the task's thread; it only stores the values and schedules a repaint, and the
     * drawing happens in paint.
     */
    public void showStatus(byte progressValue, String footer) {
        this.progress = progressValue;
        this.footer = footer;
        this.repaint();
    }

}
