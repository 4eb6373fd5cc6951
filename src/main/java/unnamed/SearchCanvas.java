/*
 * Draws the Bluetooth search screen. It shows one of three things: the device names found so far
 * by BtScanner, an animated striped bar while connecting, or a rotating radar when no search is
 * running. The constructor creates the scanner and starts a thread whose run loop repaints about
 * every 10 ms. That loop stops when shutdown or cancel sets stopped, or when the scanner is ready
 * and a non-default address is saved; in the last case it opens the Bluetooth form. Up and down
 * keys move selectedIndex, and the select command passes it to searcher.connect. paint reads the
 * scanner's names, count and searching fields on each frame.
 */
package unnamed;

import app.MapMidlet;

import java.util.Random;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class SearchCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Set to null by shutdown; paint and run both check for null and then stop drawing or looping.
     */
    public BtScanner searcher;
    private boolean running = true;
    /**
     * Set by cancel or shutdown; ends the run loop without opening the Bluetooth form.
     */
    private boolean stopped = false;
    private String[] items;
    /**
     * -1 means no row is selected; startSearch resets it to -1.
     */
    private int selectedIndex = -1;
    /**
     * Half the 20-pixel rows that fit below the 20-pixel header. Example: height 320 gives
     * (300/20)/2 = 7.
     */
    private int scrollRow;
    private final int width;
    private final int height;
    private boolean connecting = false;
    private int stripeOffset;
    private int stripeWidth = 10;
    private int sweepAngle;
    public Thread thread;
    public Command commandSelect = new Command(ResourceStrings.get(61), Command.ITEM, 1);
    public Command commandCancel = new Command(ResourceStrings.get(3), Command.BACK, 99);
    /**
     * Shared by every instance. dotCounter starts at 0xFF so the first radar frame places a dot at
     * once.
     */
    private static int dotDistance;
    private static int dotAngle;
    private static int dotCounter = 0xFF;
    private long prevTime;

    // Constructor
    public SearchCanvas() {
        width = getWidth();
        height = getHeight();
        scrollRow = (height - 20) / 20 / 2;
        // Add commands
        addCommand(commandCancel);
        addCommand(commandSelect);
        setCommandListener(this);
        // Create and run search process
        searcher = new BtScanner(this);
        // The thread starts before startSearch is called; run waits 300 ms before its first
        // repaint.
        thread = new Thread(this);
        thread.start();
    }

    // Start search
    public final void startSearch() {
        selectedIndex = -1;
        connecting = false;
        searcher.owner = this;
        searcher.startScan();
    }

    // Stop search threads
    public final void shutdown() {
        // Setting stopped ends the run loop. Nulling searcher makes paint return early after
        // clearing the screen.
        stopped = true;
        if (searcher != null)
            searcher.cancel(true);
        searcher = null;
        thread = null;
    }

    public final void commandAction(Command c, Displayable d) {
        if (d == this) {
            if (c == commandCancel) {
                // Стоп и возврат
                stopped = true;
                // The cancel path sets stopped before leaving, so run will not also open the
                // Bluetooth form.
                ScreenManager.btCaller.updateSession(false);
                ScreenManager.showScreen(MapMidlet.mm.get_listBT());
                // Выбрано устройство
            } else if (c == commandSelect) {
                // Connect only once per selection; connecting blocks a second connect while the
                // progress bar is shown.
                if (searcher.isActive() && !connecting && selectedIndex != -1) {
                    searcher.connect(selectedIndex);
                    connecting = true;
                } else if (!searcher.isActive())
                    MapMidlet.showmsg(ResourceStrings.get(76), ResourceStrings.get(267), AlertType.WARNING, this);
                else if (selectedIndex < 0)
                    ScreenManager.showAlert(MapMidlet.getSelectWarningAlert(), this);
            }
        }
    }

    public final void paint(Graphics g) {
        // The radar is centred in the area below one font line, with a radius of a third of the
        // smaller side. Example: 240x320 with a 16-pixel font gives cx=120, cy=168,
        // radius=min(240,304)/3=80.
        int top = 0 + g.getFont().getHeight();
        int right = getWidth();
        int bottom = getHeight();
        int cx = (0 + right) / 2;
        int cy = (top + bottom) / 2;
        int radius = Math.min(right - 0, bottom - top) / 3;

        // Background
        g.setColor(0);
        g.fillRect(0, 0, width, height);

        g.setColor(0xFFFFFF);
        // The catch below swallows any drawing exception. For example, a radius of 7 or less makes
        // random.nextInt get a non-positive bound, which throws and ends that frame.
        try {
            if (searcher == null)
                return;
            items = searcher.names;
            if (connecting) {
                g.drawString(ResourceStrings.get(163), width / 2 - 40, height / 2 - 12, Graphics.BOTTOM | Graphics.LEFT);
                getHeight();
                // Drawing progress bar
                int start = 0;
                // Stripe spacing scales with the centre height; stripeCount is how many stripes fit
                // in one and a half half-widths, and barX centres the bar horizontally.
                stripeWidth = cy / 6;
                // Example with cx=120 and cy=168: stripeWidth=28, stripeCount=(120+60)/28=6,
                // barX=120-168/2=36, so the bar spans x 36 to 204.
                int stripeCount = (cx + (cx / 2)) / stripeWidth;
                int barX = (cx - (stripeCount * stripeWidth) / 2);
                // Clip keeps the diagonal stripes inside the bar; i runs from -1 to stripeCount so
                // partial stripes fill both ends.
                g.clipRect(barX, cy, stripeCount * (stripeWidth), stripeWidth);
                for (int i = -1; i <= stripeCount; i++) {
                    g.setColor(0xFFFFFF);
                    // Drawing stripes
                    g.drawLine(barX + stripeOffset + i * stripeWidth, cy, barX + stripeOffset + i * stripeWidth - stripeWidth, cy + stripeWidth);
                    g.setColor(0xC0C0C0);
                    g.drawLine(barX + stripeOffset + i * stripeWidth - 1, cy, barX + stripeOffset + i * stripeWidth - 1 - stripeWidth, cy + stripeWidth);
                    g.drawLine(barX + stripeOffset + i * stripeWidth + 1, cy, barX + stripeOffset + i * stripeWidth + 1 - stripeWidth, cy + stripeWidth);
                    g.setColor(0x808080);
                    g.drawLine(barX + stripeOffset + i * stripeWidth - 2, cy, barX + stripeOffset + i * stripeWidth - 2 - stripeWidth, cy + stripeWidth);
                    g.drawLine(barX + stripeOffset + i * stripeWidth + 2, cy, barX + stripeOffset + i * stripeWidth + 2 - stripeWidth, cy + stripeWidth);
                    g.setColor(0x404040);
                    g.drawLine(barX + stripeOffset + i * stripeWidth - 3, cy, barX + stripeOffset + i * stripeWidth - 3 - stripeWidth, cy + stripeWidth);
                    g.drawLine(barX + stripeOffset + i * stripeWidth + 3, cy, barX + stripeOffset + i * stripeWidth + 3 - stripeWidth, cy + stripeWidth);
                }
                // Reset clip
                g.setClip(0, 0, getWidth(), getHeight());
                g.setColor(0x000000);
                g.drawRect(barX, cy, stripeCount * stripeWidth, stripeWidth);
                g.drawRect(barX - 1, cy - 1, stripeCount * stripeWidth + 2, stripeWidth + 2);
                // Increase position
                if (prevTime + 100 < System.currentTimeMillis()) {
                    stripeOffset = stripeOffset == stripeWidth - 1 ? 0 : stripeOffset + 1;
                    prevTime = System.currentTimeMillis();
                }
                // While connecting, the list and the radar are not drawn.
                return;
            }
            // Rows are 20 pixels apart starting at y=20. Example: scrollRow 7 and selectedIndex 10
            // give offset 60, so row 10 is drawn at 20+200-60=160.
            for (int i = 0; i < searcher.count; i++) {
                int offset = 0;
                // Scroll only when the list overflows the screen; the selected row is then kept
                // near row scrollRow.
                if (searcher.count * 20 > height - 40) {
                    if (selectedIndex > scrollRow)
                        offset = (selectedIndex - scrollRow) * 20;
                }
                if (items[i] != null) {
                    // The selected name is drawn twice, a dark green copy one pixel down-right and
                    // then bright green on top.
                    if (i == selectedIndex) {
                        g.setColor(0x008000);
                        g.drawString(items[i], 1, 21 + i * 20 - offset, 0);
                        g.setColor(0x00FF00);
                        g.drawString(items[i], 0, 20 + i * 20 - offset, 0);
                        g.setColor(0xFFFFFF);
                    } else
                        g.drawString(items[i], 0, 20 + i * 20 - offset, 0);
                }
            }
            // The header band is repainted after the list so that scrolled rows above y=20 are
            // covered.
            g.setColor(0);
            g.fillRect(0, 0, width, 20);
            g.setColor(0xffffff);
            g.drawString(!searcher.searching ? ResourceStrings.get(65) : ResourceStrings.get(66), 0, 0, Graphics.TOP | Graphics.LEFT);
            // The radar is drawn only when searching is false.
            if (searcher.searching)
                return;

            Random random = new Random();
            // At 360 or more the angle drops by 360 instead of advancing, so that frame holds
            // still. Example: 357, then 360, then 0, then 3.
            if (sweepAngle >= 360)
                sweepAngle -= 360;
            else
                sweepAngle += 3;
            // dotCounter rises by 5 per frame, from 5 up to 255 after 51 frames. It then resets,
            // and a new dot is placed at the current sweep angle at a random distance from 7 up to
            // radius-1.
            if (dotCounter >= 0xFF) {
                dotCounter = 0;
                dotDistance = random.nextInt(radius - 7) + 7;
                dotAngle = sweepAngle;
            }
            dotCounter += 5;
            // Radar display
            g.drawLine(cx, cy, (int) (cx + radius * Math.sin(Math.toRadians(sweepAngle))),
                    (int) (cy + radius * Math.cos(Math.toRadians(sweepAngle))));
            // LCDUI measures arc start angles counterclockwise from 3 o'clock, so sweepAngle-90
            // starts each arc at the sweep line. The negative arc angles extend it clockwise,
            // behind the line. Four rings at quarter radii share each colour band, and the bands
            // fade over 140 degrees.
            g.drawArc(cx - radius / 4, cy - radius / 4, radius / 4 + radius / 4, radius / 4 + radius / 4, sweepAngle - 90, -20);
            g.drawArc(cx - 2 * radius / 4, cy - 2 * radius / 4, 2 * radius / 4 + 2 * radius / 4, 2 * radius / 4 + 2 * radius / 4, sweepAngle - 90, -20);
            g.drawArc(cx - 3 * radius / 4, cy - 3 * radius / 4, 3 * radius / 4 + 3 * radius / 4, 3 * radius / 4 + 3 * radius / 4, sweepAngle - 90, -20);
            g.drawArc(cx - radius, cy - radius, radius + radius, radius + radius, sweepAngle - 90, -20);
            g.setColor(0xe0e0e0);
            g.drawArc(cx - radius / 4, cy - radius / 4, radius / 4 + radius / 4, radius / 4 + radius / 4, sweepAngle - 90 - 20, -30);
            g.drawArc(cx - 2 * radius / 4, cy - 2 * radius / 4, 2 * radius / 4 + 2 * radius / 4, 2 * radius / 4 + 2 * radius / 4, sweepAngle - 90 - 20, -30);
            g.drawArc(cx - 3 * radius / 4, cy - 3 * radius / 4, 3 * radius / 4 + 3 * radius / 4, 3 * radius / 4 + 3 * radius / 4, sweepAngle - 90 - 20, -30);
            g.drawArc(cx - radius, cy - radius, radius + radius, radius + radius, sweepAngle - 90 - 20, -30);
            g.setColor(0xC0C0C0);
            g.drawArc(cx - radius / 4, cy - radius / 4, radius / 4 + radius / 4, radius / 4 + radius / 4, sweepAngle - 90 - 50, -40);
            g.drawArc(cx - 2 * radius / 4, cy - 2 * radius / 4, 2 * radius / 4 + 2 * radius / 4, 2 * radius / 4 + 2 * radius / 4, sweepAngle - 90 - 50, -40);
            g.drawArc(cx - 3 * radius / 4, cy - 3 * radius / 4, 3 * radius / 4 + 3 * radius / 4, 3 * radius / 4 + 3 * radius / 4, sweepAngle - 90 - 50, -40);
            g.drawArc(cx - radius, cy - radius, radius + radius, radius + radius, sweepAngle - 90 - 50, -40);
            g.setColor(0xa0a0a0);
            g.drawArc(cx - radius / 4, cy - radius / 4, radius / 4 + radius / 4, radius / 4 + radius / 4, sweepAngle - 90 - 90, -30);
            g.drawArc(cx - 2 * radius / 4, cy - 2 * radius / 4, 2 * radius / 4 + 2 * radius / 4, 2 * radius / 4 + 2 * radius / 4, sweepAngle - 90 - 90, -30);
            g.drawArc(cx - 3 * radius / 4, cy - 3 * radius / 4, 3 * radius / 4 + 3 * radius / 4, 3 * radius / 4 + 3 * radius / 4, sweepAngle - 90 - 90, -30);
            g.drawArc(cx - radius, cy - radius, radius + radius, radius + radius, sweepAngle - 90 - 90, -30);
            g.setColor(0x606060);
            g.drawArc(cx - radius / 4, cy - radius / 4, radius / 4 + radius / 4, radius / 4 + radius / 4, sweepAngle - 90 - 120, -20);
            g.drawArc(cx - 2 * radius / 4, cy - 2 * radius / 4, 2 * radius / 4 + 2 * radius / 4, 2 * radius / 4 + 2 * radius / 4, sweepAngle - 90 - 120, -20);
            g.drawArc(cx - 3 * radius / 4, cy - 3 * radius / 4, 3 * radius / 4 + 3 * radius / 4, 3 * radius / 4 + 3 * radius / 4, sweepAngle - 90 - 120, -20);
            g.drawArc(cx - radius, cy - radius, radius + radius, radius + radius, sweepAngle - 90 - 120, -20);
            // Repeating dotCounter in all three colour bytes gives a grey that brightens until the
            // dot is replaced.
            g.setColor(dotCounter + (dotCounter << 8) + (dotCounter << 16));
            // A circle 4 pixels across, centred on the dot using the same sin and cos mapping as
            // the sweep line.
            g.drawArc((int) (cx + dotDistance * Math.sin(Math.toRadians(dotAngle)) - 2.0), (int) (cy + dotDistance * Math.cos(Math.toRadians(dotAngle)) - 2.0), 4, 4, 0, 360);
        } catch (Throwable e) {
        }
    }

    /**
     * Keys do not repaint; the run loop picks up the new selection within about 10 ms.
     */
    public final void keyPressed(int keyCode) {
        int keyAction = getGameAction(keyCode);

        switch (keyAction) {

            case Canvas.UP:
                // UP does nothing at 0 or -1, so a row is first selected with DOWN.
                selectedIndex = selectedIndex > 0 ? selectedIndex - 1 : selectedIndex;
                break;

            case Canvas.DOWN:
                // DOWN stops at the last found device; with no devices it leaves selectedIndex
                // unchanged.
                selectedIndex = selectedIndex < searcher.count - 1 ? selectedIndex + 1 : selectedIndex;
                break;
        }
    }

    // Main loop that updates display
    public final void run() {
        try {
            Thread.sleep(300);
            int i = 0;
            while (running & !stopped) {
                repaint();
                if (searcher == null)
                    break;
                // The loop keeps repainting until the scanner is ready and the saved address
                // differs from the default one.
                if (searcher.ready) {
                    if (Settings.savedAddress.compareTo(Constants.DEFAULT_ADDRESS) != 0)
                        running = false;
                }
                Thread.sleep(10);
            }
            // Reached with stopped false only when running was cleared or searcher became null; it
            // then opens the Bluetooth form with the saved address and channel.
            if (!stopped)
                MapMidlet.mm.showBTForm(Settings.savedAddress, Settings.savedChannel, true);
        } catch (Throwable t) {
        }
    }

}
