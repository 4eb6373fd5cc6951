package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ScreenManager extends Canvas implements CommandListener, Runnable {
	public static ScreenManager instance;
	public Memory store;
	public GeoImageReader gpsFix;
	public int bufferSize;
	public int gridSize = 1;
	public int gridStep = 1;
	public static int frameCounter;
	public int cursorX;
	public int cursorY;
	public RecordSource activeRoute;
	public Vector loadingTiles = new Vector();
	public int counter;
	public static boolean debugMode;
	private byte exitStage;
	private boolean exiting;
	public RefreshTask alert;
	public static byte screenMode = 1;
	private static final byte[] patternIds = {1, 2, 3, 4, 9, 5, 6, 8};
	public static byte compassMode = 0;
	private static final byte[] compassOrder = {0, 1, 3, 2};
	private static int compassIndex;
	public static byte listMode = 1;
	private static final byte[] listOrder = {1, 3, 2, 4};
	private static int listIndex;
	private boolean firstFrame = true;
	public static byte modeCode = 1;
	private static final byte[] modeCodes = {1, 2, 3};
	private static int modeIndex;
	public static byte clockMode = 0;
	private static final byte[] clockOrder = {0, 1, 2};
	private static int clockIndex;
	public static byte levelCode = 0;
	private static final byte[] levelCodes = {0, 1};
	private static int levelIndex;
	private boolean blinkOn;
	private long lastBlinkTime = System.currentTimeMillis();
	public static int clipLeft;
	public static int clipTop;
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	public static boolean mapReady;
	public static int centerY2;
	public boolean dirty = true;           // Rebuild image cache
	public Image backBuffer;
	public boolean dirty2;
	public Image cursorImage;
	private byte displayMode;
	private static boolean builtinMode;
	public int firstRightX;
	public int firstLeftX;
	public int firstRightY;
	public int firstLeftY;
	public int buttonSize;
	public int secondLeftX;
	public int secondRightX;
	public int secondLeftY;
	public int secondRightY;
	public int thirdRightX;
	public int thirdRightY;
	public int thirdLeftX;
	public int thirdLeftY;
	public int fourthRightX;
	public int fourthRightY;
	public int fourthLeftX;
	public int fourthLeftY;
	public static boolean alarmOn;
	public StatusHint statusHint;
	private Overlay overlay;

	// Each step method moves its index forward or back through its order table, wrapping around.
	private static void stepPrimaryMode(boolean forward) {
		if (forward) {
			compassIndex = (compassIndex > compassOrder.length - 2) ? 0 : (compassIndex + 1);
		} else {
			// At index 0, jump to length so the decrement below lands on the last entry.
			compassIndex = (compassIndex > 0) ? compassIndex : compassOrder.length;
			--compassIndex;
		}
		compassMode = compassOrder[compassIndex];
	}

	private static void stepSecondaryMode(boolean forward) {
		if (forward) {
			listIndex = (listIndex > listOrder.length - 2) ? 0 : (listIndex + 1);
		} else {
			listIndex = (listIndex > 0) ? listIndex : listOrder.length;
			--listIndex;
		}
		listMode = listOrder[listIndex];
	}

	private static void stepZoomLevel(boolean forward) {
		if (forward) {
			modeIndex = (modeIndex > modeCodes.length - 2) ? 0 : (modeIndex + 1);
		} else {
			modeIndex = (modeIndex > 0) ? modeIndex : modeCodes.length;
			--modeIndex;
		}
		modeCode = modeCodes[modeIndex];
	}

	private static void stepTrackMode(boolean forward) {
		if (forward) {
			clockIndex = (clockIndex > clockOrder.length - 2) ? 0 : (clockIndex + 1);
		} else {
			clockIndex = (clockIndex > 0) ? clockIndex : clockOrder.length;
			--clockIndex;
		}
		clockMode = clockOrder[clockIndex];
	}

	private static void stepNightMode(boolean forward) {
		if (forward) {
			levelIndex = (levelIndex > levelCodes.length - 2) ? 0 : (levelIndex + 1);
		} else {
			levelIndex = (levelIndex > 0) ? levelIndex : levelCodes.length;
			--levelIndex;
		}
		levelCode = levelCodes[levelIndex];
	}

	/**
	 * Flips blinkOn at most once every 4000 ms, and only when called; between flips it returns the
	 * same value.
	 */
	private boolean updateBlink() {
		if (lastBlinkTime + 4000L < System.currentTimeMillis()) {
			lastBlinkTime = System.currentTimeMillis();
			blinkOn = !blinkOn;
		}
		return blinkOn;
	}

	private void drawLayer(Graphics graphics, int layer) {
		if (activeRoute != null) {
			activeRoute.draw(graphics, listMode, firstFrame, layer);
		}
	}

	public static boolean isPointInView(int x, int y) {
		// Accepts points up to one view size outside the clip on each side. With clipLeft 0 and
		// screenWidth 240, x from -240 to 480 passes.
		if (x - (screenWidth - clipLeft) > screenWidth || x + (screenWidth - clipLeft) < clipLeft) {
			return false;
		}
		if (y - (screenHeight - clipTop) > screenHeight || y + (screenHeight - clipTop) < clipTop) {
			return false;
		}
		return true;
	}

	/**
	 * Only marks the layout stale; paint recomputes it before drawing.
	 */
	public final void sizeChanged(int w, int h) {
		dirty = true;
	}

	private void drawExitScreen(Graphics graphics) {
		graphics.setColor(0x000000);
		graphics.fillRect(clipLeft, clipTop, screenWidth,screenHeight);
		graphics.setColor(0xffffff);
		graphics.setFont(Constants.statusFont);
		final int h = graphics.getFont().getHeight();
		graphics.drawString("Exiting...",0,0,Graphics.LEFT | Graphics.TOP);
		if(exitStage>1)graphics.drawString("NetRadar closed.",0,h,Graphics.LEFT | Graphics.TOP);
		if(exitStage>2)graphics.drawString("GPS closing...",0,h+h,Graphics.LEFT | Graphics.TOP);
		if(exitStage>3)graphics.drawString("GPS closed.",0,h+h+h,Graphics.LEFT | Graphics.TOP);
		if(exitStage>4)graphics.drawString("Cache flushed.",0,h*4,Graphics.LEFT | Graphics.TOP);
		if(exitStage>5)graphics.drawString("Track saved.",0,h*5,Graphics.LEFT | Graphics.TOP);
		if(exitStage>6){
			String msg=debugMode?"Success":"Fail";
			graphics.drawString("Options saved: "+msg,0,h*6,Graphics.LEFT | Graphics.TOP);
			graphics.drawString("Bye Bye...",0,h*7,Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * When flag is set, the canvas is drawn rotated through backBuffer, so width and height swap.
	 * This also resets the clip origin to 0,0, which the pane code relies on to undo its halving.
	 */
	private void updateViewport(boolean flag) {
		clipLeft = 0;
		clipTop = 0;
		if (flag) {
			screenHeight = getWidth();
			screenWidth = getHeight();
		} else {
			screenWidth = getWidth();
			screenHeight = getHeight();
		}
		centerX = (clipLeft + screenWidth) / 2;
		centerY = (clipTop + screenHeight) / 2;
	}

	public final void paint(Graphics graphics) {

		if (exiting) {
			drawExitScreen(graphics);
			return;
		}

		final Graphics notbackbuffer;
		final boolean backbuff;
		
		// backBuffer is created with swapped dimensions and later blitted with TRANS_ROT90. When
		// rotation is off, it is dropped to free memory.
		if (backbuff = dirty2) {
			if (backBuffer == null) {backBuffer = Image.createImage(getHeight(),getWidth());}
			notbackbuffer = graphics;
			graphics = backBuffer.getGraphics();
		} else {backBuffer = null; notbackbuffer = null;}

		// Update screen context
		if (dirty) {
			updateViewport(backbuff);
			dirty = false;
		}

		// displayMode 1..3 split the screen into panes, each drawn into cursorImage and copied out
	    Graphics g = null;
        if (displayMode > 0) {
            try {
                // The pane image is full width for modes 1 and 2 and half width for mode 3, always
                // half height. A size mismatch forces a new image.
                if (cursorImage != null &&
                        (displayMode <=2 ? cursorImage.getWidth() != screenWidth : cursorImage.getWidth() != screenWidth / 2)) {
                    cursorImage = null;
                }
                if (cursorImage == null) {
                    cursorImage = Image.createImage(displayMode <= 2 ? screenWidth : screenWidth / 2, screenHeight / 2);
                }
                g = cursorImage.getGraphics();
            } catch (Throwable e) {
                cursorImage = null;
                g = null;
                displayMode = 0;
            }
        }

        if (displayMode == 0) {
            cursorImage = null;
            drawScreen(graphics);
        } else {
            // Mode 2: the top half uses the current screenMode, and the bottom quarters use
            // settings 4 and 5. Each setting must be 0..7 to index patternIds.
            if (displayMode == 2) {
                final byte backup = screenMode;
                screenHeight /= 2;
                centerY = (clipTop + screenHeight) / 2;
                centerX = (clipLeft + screenWidth) / 2;
                drawScreen(g);
                graphics.drawImage(cursorImage,0,0,Graphics.LEFT | Graphics.TOP);
                screenMode = patternIds[BtConfig.getSetting((byte) 4)];
                // Restores full dimensions before halving again; halving the already halved values
                // would shrink each pane further.
                updateViewport(backbuff);
                screenHeight /= 2;
                screenWidth /= 2;
                centerY = (clipTop + screenHeight) / 2;
                centerX = (clipLeft + screenWidth) / 2;
                drawScreen(g);
                graphics.drawImage(cursorImage,0,screenHeight,Graphics.LEFT | Graphics.TOP);
                screenMode = patternIds[BtConfig.getSetting((byte) 5)];
                updateViewport(backbuff);
                screenHeight /= 2;
                screenWidth /= 2;
                centerY = (clipTop + screenHeight) / 2;
                centerX = (clipLeft + screenWidth) / 2;
                drawScreen(g);
                graphics.drawImage(cursorImage,screenWidth,screenHeight,Graphics.LEFT | Graphics.TOP);
                // The original mode and full viewport must be restored so the overlays below cover
                // the whole screen.
                screenMode = backup;
                updateViewport(backbuff);
            } else if (displayMode == 3) {
                final byte backup = screenMode;
                screenHeight /= 2;
                screenWidth /= 2;
                centerY = (clipTop + screenHeight) / 2;
                centerX = (clipLeft + screenWidth) / 2;
                drawScreen(g);
                graphics.drawImage(cursorImage,0,0,Graphics.LEFT | Graphics.TOP);
                screenMode = patternIds[BtConfig.getSetting((byte) 4)];
                updateViewport(backbuff);
                screenHeight /= 2;
                screenWidth /= 2;
                centerY = (clipTop + screenHeight) / 2;
                centerX = (clipLeft + screenWidth) / 2;
                drawScreen(g);
                graphics.drawImage(cursorImage,screenWidth,0,Graphics.LEFT | Graphics.TOP);
                screenMode = patternIds[BtConfig.getSetting((byte) 5)];
                updateViewport(backbuff);
                screenHeight /= 2;
                screenWidth /= 2;
                centerY = (clipTop + screenHeight) / 2;
                centerX = (clipLeft + screenWidth) / 2;
                drawScreen(g);
                graphics.drawImage(cursorImage,0,screenHeight,Graphics.LEFT | Graphics.TOP);
                screenMode = patternIds[BtConfig.getSetting((byte) 6)];
                updateViewport(backbuff);
                screenHeight /= 2;
                screenWidth /= 2;
                centerY = (clipTop + screenHeight) / 2;
                centerX = (clipLeft + screenWidth) / 2;
                drawScreen(g);
                graphics.drawImage(cursorImage,screenWidth,screenHeight,Graphics.LEFT | Graphics.TOP);
                screenMode = backup;
                updateViewport(backbuff);
            } else if (displayMode == 1) {
                final byte backup = screenMode;
                screenHeight /= 2;
                centerY = (clipTop + screenHeight) / 2;
                drawScreen(g);
                graphics.drawImage(cursorImage,0,0,Graphics.LEFT | Graphics.TOP);
                screenMode = patternIds[BtConfig.getSetting((byte) 4)];
                updateViewport(backbuff);
                screenHeight /= 2;
                centerX = (clipLeft + screenWidth) / 2;
                centerY = (clipTop + screenHeight) / 2;
                drawScreen(g);
                graphics.drawImage(cursorImage,0,screenHeight,Graphics.LEFT | Graphics.TOP);
                screenMode = backup;
                updateViewport(backbuff);
            }
        }

		int lh = Constants.labelFont.getHeight();
		// button icons in two columns at the right edge, shadow first
		if (screenMode == 1 && debugMode) {
			// Icons are a third larger than the label font. With a font height of 12, lh is 16,
			// rows sit at y 48, 64, 80 and 96, and columns sit at screenWidth-18 and
			// screenWidth-36.
			lh=lh*4/3;
			
			firstRightY = lh*3; firstLeftY = lh*3; buttonSize = lh; secondRightY = lh*4; 
			secondLeftY = lh*4; thirdRightY = lh*5; thirdLeftY = lh*5; fourthRightY = lh*6; fourthLeftY = lh*6; firstRightX = screenWidth - lh - 2; firstLeftX = screenWidth - lh - 2 - lh - 2; secondRightX = screenWidth - lh - 2; secondLeftX = screenWidth - lh - 2 - lh - 2; thirdRightX = screenWidth - lh - 2; thirdLeftX = screenWidth - lh - 2 - lh - 2; fourthRightX = thirdRightX; fourthLeftX = thirdLeftX; 
			
			// Shadows are drawn first, one pixel down-right, so the icons drawn next sit on top of
			// them.
			graphics.setColor(BtConfig.shadowColor);
			drawIcon(graphics, firstRightX + 1, firstRightY + 1, lh, (byte) 2);
			drawIcon(graphics, firstLeftX + 1, firstLeftY + 1, lh, (byte) 1);
			drawIcon(graphics, secondRightX + 1, secondRightY + 1, lh, (byte) 5);
			drawIcon(graphics, secondLeftX + 1, secondLeftY + 1, lh, (byte) 4);
			drawIcon(graphics, thirdRightX + 1, thirdRightY + 1, lh, (byte) 3);
			drawIcon(graphics, thirdLeftX + 1, thirdLeftY + 1, lh, (byte) 6);
			drawIcon(graphics, fourthRightX + 1, fourthRightY + 1, lh, (byte) 7);
			drawIcon(graphics, fourthLeftX + 1, fourthLeftY + 1, lh, (byte) 8);
			graphics.setColor(BtConfig.iconColor);
			drawIcon(graphics, firstRightX, firstRightY, lh, (byte) 2);
			drawIcon(graphics, firstLeftX, firstLeftY, lh, (byte) 1);
			drawIcon(graphics, secondRightX, secondRightY, lh, (byte) 5);
			drawIcon(graphics, secondLeftX, secondLeftY, lh, (byte) 4);
			drawIcon(graphics, thirdRightX, thirdRightY, lh, (byte) 3);
			drawIcon(graphics, thirdLeftX, thirdLeftY, lh, (byte) 6);
			drawIcon(graphics, fourthRightX, fourthRightY, lh, (byte) 7);
			drawIcon(graphics, fourthLeftX, fourthLeftY, lh, (byte) 8);
		}

		if (statusHint != null && statusHint.visible){
			graphics.setColor(0);
			// Black copy offset by one pixel as a drop shadow under the green text.
			graphics.drawString(ResourceStrings.get(78),centerX+1,centerY+1,Graphics.HCENTER | Graphics.TOP);
    		graphics.setColor(0xa0ff20);
    		graphics.drawString(ResourceStrings.get(78),centerX,centerY,Graphics.HCENTER | Graphics.TOP);
		}

		// alert message
		if (alert != null) {
			graphics.setFont(Constants.labelFont);
			final int dY = Constants.labelFont.getHeight();
			graphics.setColor(0);
			// Black band from 4 to 2 line heights above centre. With dY 10, it spans centerY-40 to
			// centerY-20, and the two lines end at centerY-30 and centerY-20.
			graphics.fillRect(0,centerY-dY-dY-dY-dY,screenWidth,dY+dY);
			graphics.setColor(0xff3020);
			graphics.drawString(ResourceStrings.get(163),centerX,centerY-dY-dY-dY,Graphics.HCENTER | Graphics.BOTTOM);
			graphics.drawString(Constants.formatStatus(alert.status),centerX,centerY-dY-dY,Graphics.HCENTER | Graphics.BOTTOM);
		}

		// Runs on every paint while alarmOn stays set.
		if (alarmOn) {reportUsage();startServices();}

		if (overlay != null) {
			overlay.draw(graphics);
		}

		// block glyph, struck through in red unless builtinMode is set
		if (mapReady){
			// The glyph spans the middle half of the width in nine units. With screenWidth 240, ss
			// is 60 and unitX is 13.
			final int s = (3*screenWidth)/4;
			final int ss = screenWidth/4;
			final int ys = (2*screenHeight)/3;
			final int unitX = (s-ss)/9;
			final int unitY = unitX;
			graphics.setColor(0xffff30);
			graphics.fillRect(ss,ys+unitY,unitX*6,unitY);
			graphics.fillRect(ss,ys+unitY,unitX,unitY+unitY+unitY);
			graphics.fillRect(ss+unitX+unitX,ys+unitY,unitX,unitY+unitY);
			graphics.fillRect(ss+unitX*6,ys-unitY,unitX*3,unitY);
			graphics.fillRect(ss+unitX*6,ys+unitX*3,unitX*3,unitY);
			graphics.fillRect(ss+unitX*6,ys-unitY,unitX,unitY*4);
			graphics.fillRect(ss+unitX*8,ys-unitY,unitX,unitY*4);
			if(!builtinMode){
			// Three adjacent lines give a strike three pixels thick.
			graphics.setColor(0xff0000);
			graphics.drawLine(ss-unitX,ys+unitX*4,ss+unitX*10,ys-unitY);
			graphics.drawLine(ss-unitX,ys+unitX*4-1,ss+unitX*10,ys-unitY-1);
			graphics.drawLine(ss-unitX,ys+unitX*4-2,ss+unitX*10,ys-unitY-2);
			}
		}

		// Copies the rotated back buffer onto the real canvas; everything above drew into
		// backBuffer.
		if (backbuff) {
			final Graphics bb = notbackbuffer;
            try {bb.drawRegion(backBuffer, 0, 0, getHeight(), getWidth(), Sprite.TRANS_ROT90, 0, 0, Graphics.LEFT | Graphics.TOP);
			} catch (Throwable e) {
				// If the full-size region is rejected, this retries with a square region whose
				// side is the shorter dimension.
				final int size = screenWidth < screenHeight ? screenWidth : screenHeight;
				bb.drawRegion(backBuffer, 0, 0, size, size, Sprite.TRANS_ROT90, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
}
