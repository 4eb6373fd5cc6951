/*
 * Fills the canvas black and draws a localized word plus "..." in white, anchored left-bottom (36
 * = LEFT | BOTTOM) at mid-height.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LoadingCanvas extends Canvas {

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0xffffff);
        g.drawString(new StringBuffer().append(ResourceStrings.get(85)).append("...").toString(),
                      0, this.getHeight() / 2, 36);
    }
}
