package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas's popup menu, drawn as a box list over the map. A key or a tap selects an entry of
 * the level shown: every selection goes to the canvas's onMenuAction, and an entry with a submenu
 * then shows its submenu. The menu stays open until the canvas closes it.
 */
public final class PopupMenu {

    private final ScreenManager canvas;
    private final Vector rootItems = new Vector();
    /** The entries shown: the root level or a submenu; null once closed. */
    private Vector shown;

    // box of the last draw, for taps
    private int boxX, boxY, boxW, rowH;

    public PopupMenu(ScreenManager c) {
        canvas = c;
        // Shows the root level from the start; rootItems is the same Vector, so entries added
        // later by add() appear too.
        shown = rootItems;
    }

    /**
     * Adds a root entry and returns this menu, so calls can be chained.
     */
    public final PopupMenu add(MenuItem item) {
        rootItems.addElement(item);
        return this;
    }

    public final void close() {
        shown = null;
    }

    /**
     * Selects the entry of the shown level whose key is keyCode. Returns false when there is none,
     * so the canvas handles the key itself.
     */
    public final boolean onKey(int keyCode) {
        Vector items = shown;
        if (items == null) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            if (item.key == keyCode) {
                select(item);
                return true;
            }
        }
        return false;
    }

    /**
     * Selects the entry drawn at x, y. Returns false when the tap is outside the box.
     */
    public final boolean onTouch(int x, int y) {
        Vector items = shown;
        // rowH stays 0 until the first draw, so taps before any draw are ignored and the division
        // below never divides by zero.
        if (items == null || rowH == 0) {
            return false;
        }
        // With the rotated screen the canvas maps a tap the same way for its buttons.
        if (canvas.screenRotated) {
            int t = x;
            x = y;
            // A tap (x, y) becomes (y, screenHeight - x); with height 320 a tap at (10, 50) hits
            // (50, 310).
            y = ScreenManager.screenHeight - t;
        }
        // No bottom-edge test here; a tap below the box gives a row past the last entry and is
        // rejected below.
        if (x < boxX || x >= boxX + boxW || y < boxY) {
            return false;
        }
        int row = (y - boxY) / rowH;
        if (row >= items.size()) {
            return false;
        }
        select((MenuItem) items.elementAt(row));
        return true;
    }

    private void select(MenuItem item) {
        // The action runs before the switch to the submenu, so it sees the level the entry was
        // picked from.
        canvas.onMenuAction(item, item.code);
        // The action may have closed the menu.
        if (item.children != null && shown != null) {
            shown = item.children;
        }
        canvas.repaint();
    }

    public final void draw(Graphics g) {
        Vector items = shown;
        if (items == null || items.size() == 0) {
            return;
        }
        Font font = g.getFont();
        // Two pixels above and below the text; the label is drawn at row top + 2.
        int h = font.getHeight() + 4;
        int w = 0;
        for (int i = 0; i < items.size(); i++) {
            String label = ((MenuItem) items.elementAt(i)).label;
            if (label != null && font.stringWidth(label) > w) {
                w = font.stringWidth(label);
            }
        }
        // Four pixels of padding each side: a widest label of 60 gives a box 68 wide.
        w += 8;
        if (w > ScreenManager.screenWidth) {
            w = ScreenManager.screenWidth;
        }
        int x = (ScreenManager.screenWidth - w) / 2;
        // Centred vertically; a menu taller than the screen is pinned to the top and its last rows
        // fall off screen.
        int y = (ScreenManager.screenHeight - h * items.size()) / 2;
        if (y < 0) {
            y = 0;
        }
        for (int i = 0; i < items.size(); i++) {
            String label = ((MenuItem) items.elementAt(i)).label;
            g.setColor(i % 2 == 0 ? 0x202840 : 0x303850);
            g.fillRect(x, y + i * h, w, h);
            g.setColor(0xffffff);
            if (label != null) {
                g.drawString(label, x + 4, y + i * h + 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(0xa0ff20);
        g.drawRect(x, y, w - 1, h * items.size() - 1);
        // Taps are matched against the box of this last draw.
        boxX = x;
        boxY = y;
        boxW = w;
        rowH = h;
    }
}
