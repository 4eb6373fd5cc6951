package unnamed;

import app.MapMidlet;

import java.util.Enumeration;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This class handles the map rendering canvas
public final class ScreenManager extends Canvas implements CommandListener, Runnable {

	public static ScreenManager instance;

	public static ViewState viewState;

	public RadarData store;
	public GpsFix gpsFix;
	private boolean loading;
	public double bearing;                     // map rotation angle (radians)

	public int scrollX;
	public int bufferSize;
	public int gridSize = 1;					// map zoom level
	public int gridStep = 1;					// requested zoom level (1-20)

	public static int frameCounter;

	public byte selectedLayout;
	public byte layoutMode;
	public byte layerMask;
	public byte detail;
	public byte[] dataBuffer;
	public byte[][] cells;
	public int cursorX;                   // index into dataBuffer
	public int cursorY;                   // index into cells[cursorX]
	public GeoMath activeTarget;
	public int counter;
	public int frameTicks;


	private byte exitStage;

	public static int screenWidth;
	public static int centerX;
	public static int centerY;
	public static double defaultLatitude;
	public static double baseScale;

	public boolean rotateWithHeading;
	// image cache for text overlays
	private static Image searchIcon;
	private static Image linkIcon;

	private static Image alertIcon;

	// scale bar values
	private int distanceValue;              // scale bar length in distanceUnit
	private int gridSpacing; 		  // scale bar length in pixels
	private String distanceUnit;

	// highest zoom shown in the info text
	private String defaultLabel = "20";

	public RefreshTask pollTask;
	public String infoText = MapUtil.emptyText;

	public byte mapLayer;

	private byte savedLayer;

	public int lastTouchY;

	public int savedScrollX;

	public int minX;

	// draws a pin marker with a round head and an optional label; larger on wide screens
	private static void drawPinMarker(Graphics g, int px, int py, String label, boolean showLabel) {
		// The pin's tip is at (px, py) and its round head sits up and to the right; hw is half the
		// width of the stem where it meets the head.
		int scale = (ScreenManager.screenWidth > 200) ? 24 : 15;
		int arcR = (ScreenManager.screenWidth > 200) ? 24 : 16;
		int hw = (ScreenManager.screenWidth > 200) ? 6 : 3;
		// The black copy one pixel lower right is the shadow and must be drawn before the light
		// fill.
		g.setColor(0x000000);
		g.fillTriangle(px + 1, py + 1, (px + (scale - hw)) + 1, (py + (-scale - hw)) + 1, (px + (scale + hw)) + 1, (py + (-scale + hw)) + 1);
		g.fillArc((px + scale) + 1 - (arcR / 2), (py + (-scale)) + 1 - (arcR / 2), arcR, arcR, 0, 360);
		g.setColor(0xffdfcf);
		g.fillTriangle(px, py, px + (scale - hw), py + (-scale - hw), px + (scale + hw), py + (-scale + hw));
		g.fillArc((px + scale) - (arcR / 2), (py + (-scale)) - (arcR / 2), arcR, arcR, 0, 360);
		if (showLabel) {
			int labelOffset = (ScreenManager.screenWidth > 200) ? 16 : 8;
			g.setColor(0xffdfcf);
			int lw = g.getFont().stringWidth(label) + 1;
			int lh = g.getFont().getHeight();
			int labelY = (py + (-labelOffset)) - lh;
			g.fillRect((px - lw / 2 - 1) + 4, labelY, lw + 2, lh);
			g.setColor(0x204070);
			g.drawString(label, (px - lw / 2) + 4, py + (-labelOffset), Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * Draws the NetRadar nodes, or a status line at the screen center when there is nothing to show.
	 */
	private void drawOverlay(final Graphics g) {
		final Font f = g.getFont();
		final int lineH = f.getHeight();

		final String infoName = "NetRadar:";

		// Any state other than 1 shows the client's status instead of nodes; the black copy one
		// pixel lower right acts as a shadow.
		if (RadarClient.instance.state != 1) {
			g.setColor(0x000000);
			g.drawString(infoName, ScreenManager.centerX+1, ScreenManager.centerY+1+lineH, Graphics.BOTTOM|Graphics.HCENTER);
			g.drawString(RadarClient.instance.statusText, ScreenManager.centerX+1, ScreenManager.centerY+1+lineH, Graphics.TOP|Graphics.HCENTER);

			g.setColor(0xffffff);
			g.drawString(infoName, ScreenManager.centerX, ScreenManager.centerY+lineH, Graphics.BOTTOM|Graphics.HCENTER);
			g.drawString(RadarClient.instance.statusText, ScreenManager.centerX, ScreenManager.centerY+lineH, Graphics.TOP|Graphics.HCENTER);
			return;
		}

		final Enumeration en = RadarClient.instance.nodes();
		// A null enumeration draws nothing, not even the empty-list text.
		if (en == null) return;

		boolean found = false;
		while (en.hasMoreElements()) {
			found = true;
			final RadarNode node = (RadarNode) en.nextElement();

			final Font nodeFont = MapUtil.fontLarge;
			g.setFont(nodeFont);
			try {
				int x = MapUtil.longitudeToX(node.longitude, gridSize) -
					scrollX + ScreenManager.centerX;
				int y = MapUtil.latitudeToY(node.latitude, gridSize) -
						bufferSize + ScreenManager.centerY;

				// rotate screen position to match the rotated map
				if (rotateWithHeading) {
					// rotateY needs the unrotated x, so both originals are kept.
					final int oldx = x;
					final int oldy = y;
					x = rotateX(oldx, oldy);
					y = rotateY(oldx, oldy);
				}

				// only draw nodes that are inside the view
				if (isPointInView(x, y)) {

					// the arrow points in the node's heading
					double angle = MapUtil.toRadians(node.heading) - (Math.PI/2);

					if (rotateWithHeading) {
						angle -= bearing;
					}

					// the two back corners of the arrow, 120 degrees either side of the heading
					final double aLeft = angle + 2.0943951023931957;
					final double aRight = angle - 2.0943951023931957;

					final int level = (int) node.speed - 2;

					final int size = zoomPixels(level);
					// Example: screenWidth 240 and speed 4 give level 2, size 10, len 20 and len2
					// 6 + 14 / 6 = 8.
					final int len = size + size;
					final int len2 = 6 + ((len - 6) / 6);

					g.setColor(0x000000);
					g.fillTriangle((int)(1 + x + len * Math.cos(angle))
									, (int)(1 + y + len * Math.sin(angle))
									, (int)(1 + x + len2 * Math.cos(aLeft))
									, (int)(1 + y + len2 * Math.sin(aLeft))
									, (int)(1 + x + len2 * Math.cos(aRight))
									, (int)(1 + y + len2 * Math.sin(aRight)));
					g.setColor(0xFFFF10);

					g.fillTriangle((int)(x + len * Math.cos(angle))
							, (int)(y + len * Math.sin(angle))
							, (int)(x + len2 * Math.cos(aLeft))
							, (int)(y + len2 * Math.sin(aLeft))
							, (int)(x + len2 * Math.cos(aRight))
							, (int)(y + len2 * Math.sin(aRight)));

					// center dot
					g.setColor(0x000000);
					g.drawArc(x-2, y-2, 4, 4, 0, 360);

					final int nameWidth = 1+(nodeFont.stringWidth(node.name)/2);

					final int nodeWidth = 1+(nodeFont.stringWidth((int)node.speed+" "+Texts.get(22))/ 2);

					int width = nameWidth;
					if (width < nodeWidth) width = nodeWidth;

					final String topInfo, bottomInfo;

					// the node's score decides which of the two lines holds the name
					if (node.score > UserState.score) {
						topInfo = node.name;
						bottomInfo = (int)node.speed+" "+Texts.get(22);
					} else {
						bottomInfo = node.name;
						topInfo = (int)node.speed+" "+Texts.get(22);
					}
					// The box goes above or below the node depending on the arrow angle, which is
					// not reduced to a fixed range first.
					if (angle < Math.PI) {

						// text box above the node, joined to it by two lines
						g.setStrokeStyle(Graphics.DOTTED);
						g.drawRect(x- width, y-6-lineH-lineH, width+width, lineH+lineH);
						g.drawLine(x-width, y-6, x, y);
						g.drawLine(x-width+width+width, y-6, x, y);

						g.setStrokeStyle(Graphics.SOLID);
						drawTextColored(g, bottomInfo, x, y-6, Graphics.BOTTOM|Graphics.HCENTER, 0xffffff);
						// green if seen within 3 minutes, yellow within 30 minutes, else red
						drawTextColored(g, topInfo, x, y-6-lineH, Graphics.BOTTOM|Graphics.HCENTER, (node.lastSeen + 180000L > System.currentTimeMillis())?
								0x00FF00
							:(node.lastSeen + 1800000L > System.currentTimeMillis())?
								0xFFFF00
								:0xFF0000);
					} else {
						// text box below the node
						g.setStrokeStyle(Graphics.DOTTED);
						g.drawRect(x- width, y+6, width+width, lineH+lineH);
						g.drawLine(x-width, y+6, x, y);
						g.drawLine(x-width+width+width, y+6, x, y);

						g.setStrokeStyle(Graphics.SOLID);
						drawTextColored(g, topInfo, x, y+6, Graphics.TOP|Graphics.HCENTER, 0xffffff);
						// Same age colors as the upper box, but here the lower line carries them.
						drawTextColored(g, bottomInfo, x, y+6+lineH, Graphics.TOP|Graphics.HCENTER, (node.lastSeen + 180000L > System.currentTimeMillis())?
								0x00FF00
							:(node.lastSeen + 1800000L > System.currentTimeMillis())?
								0xFFFF00
								:0xFF0000);
					}
				}
			} catch (Exception e) {
			}
			// The caller's font is restored after each node, even when drawing threw, so status
			// text keeps the caller's font.
			g.setFont(f);
		}
		// Shown only when the enumeration had no elements at all.
		if (!found) {
			g.setColor(0x000000);
			g.drawString(infoName, ScreenManager.centerX+1, ScreenManager.centerY+1+lineH, Graphics.BOTTOM|Graphics.HCENTER);
			g.drawString(Texts.get(179), ScreenManager.centerX+1, ScreenManager.centerY+1+lineH, Graphics.TOP|Graphics.HCENTER);

			g.setColor(0xffffff);
			g.drawString(infoName, ScreenManager.centerX, ScreenManager.centerY+lineH, Graphics.BOTTOM|Graphics.HCENTER);
			g.drawString(Texts.get(179), ScreenManager.centerX, ScreenManager.centerY+lineH, Graphics.TOP|Graphics.HCENTER);
		}
	}

	// draws outlined text in the given color, restoring the default text color afterwards
	private static void drawTextColored(final Graphics g, final String num,
									final int x, final int y, final int anchor, final int color) {
		// Settings.textColor is global, so it is swapped for the call and put back afterwards.
		final int saveColor = Settings.textColor;
		Settings.textColor = color;
		drawTextOutlined(g, num, x, y, anchor);
		Settings.textColor = saveColor;
	}

	public static void clearImageCache() {
		searchIcon = null;
		linkIcon = null;
		alertIcon = null;
	}

	// tiles a background image behind the text; returns whether it was drawn
	private static boolean drawTiledText(Graphics g, String str, int x, int y, int anchor) {
		boolean drawn = false;

		// All three backgrounds are built together, so checking one of them is enough.
		if (alertIcon == null) {
			alertIcon = MapUtil.createTextBackground((MapUtil.fontSmallAlt.stringWidth(MapUtil.sampleText) * 2), MapUtil.fontSmallAlt.getHeight());
			linkIcon = MapUtil.createTextBackground((MapUtil.fontMediumAlt.stringWidth(MapUtil.sampleText) * 2), MapUtil.fontMediumAlt.getHeight());
			searchIcon = MapUtil.createTextBackground((MapUtil.fontLargeAlt.stringWidth(MapUtil.sampleText) * 2), MapUtil.fontLargeAlt.getHeight());
		}

		// Fonts outside the three pairs fall back to the small background.
		Image titleIcon = alertIcon;
		Font f;

		// select the background image for the font in use
		if (((f=g.getFont()) == MapUtil.fontSmall) || (f == MapUtil.fontSmallAlt)) {
			titleIcon = alertIcon;
		} else if ((f == MapUtil.fontMedium) || (f == MapUtil.fontMediumAlt)) {
			titleIcon = linkIcon;
		} else if ((f == MapUtil.fontLarge) || (f == MapUtil.fontLargeAlt)) {
			titleIcon = searchIcon;
		}
		final int width = f.stringWidth(str);
		final int icoWidth = titleIcon.getWidth();
		// Number of tiles needed. Example: width 100 and icoWidth 40 give 3 tiles of 40, 40 and
		// 100 % 80 = 20 pixels.
		final int hints = width / icoWidth + 1;
		int newAnchor = anchor;
		// horizontally centred text is drawn as left-anchored text
		if ((newAnchor & Graphics.HCENTER) == (Graphics.HCENTER)) {
			// Anchors other than TOP are treated as BOTTOM, and x moves left by half the text
			// width.
			newAnchor = (newAnchor & Graphics.TOP)
					== (Graphics.TOP) ? Graphics.TOP | Graphics.LEFT
					: Graphics.BOTTOM | Graphics.LEFT;
			x = x - width / 2;
		}
		if ((newAnchor & Graphics.LEFT) == (Graphics.LEFT))
		{
			// TOP | LEFT
			if ((newAnchor & Graphics.TOP) == (Graphics.TOP))
			{
				for (int i = 0; i < hints; i++) {
					g.drawRegion(titleIcon, 0, 0,(i + 1) * icoWidth <=
												 width? icoWidth
												 	 : width % ((i==0)?
															icoWidth:
															i * icoWidth)
								 , titleIcon.getHeight(),
								 0,
								 x + i * icoWidth, y, Graphics.TOP | Graphics.LEFT);
				}
			} // BOTTOM | LEFT
			else if ((newAnchor & Graphics.BOTTOM) == (Graphics.BOTTOM)) {
				for (int i = 0; i < hints; i++) {
					g.drawRegion(titleIcon, 0, 0, (i + 1) * icoWidth <= width ? icoWidth
									: width % ((i==0)?icoWidth:i * icoWidth), titleIcon
									.getHeight(),
							0,
							x + i * icoWidth, y, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			drawn = true;
		} // RIGHT
		else
		{
			// Anchors with neither LEFT, RIGHT nor HCENTER draw nothing and return false, so the
			// caller falls back to shadowed text.
			if ((newAnchor & Graphics.RIGHT) != (Graphics.RIGHT)) {
				return drawn;
			}
			if ((newAnchor & Graphics.TOP) == (Graphics.TOP))
			{ // TOP | RIGHT
				// Right-anchored tiles run leftward from x.
				for (int i = 0; i < hints; i++) {

					g.drawRegion(titleIcon, 0, 0, (i + 1) * icoWidth <= width ? icoWidth
									: width % ((i==0)?icoWidth:i * icoWidth), titleIcon.getHeight(),
							0,
							x - i * icoWidth, y, Graphics.TOP | Graphics.RIGHT);
				}
			} // BOTTOM | RIGHT
			else if ((newAnchor & Graphics.BOTTOM) == (Graphics.BOTTOM)) {
				for (int i = 0; i < hints; i++) {
					g.drawRegion(titleIcon, 0, 0, (i + 1) * icoWidth <= width ? icoWidth
									: width % ((i==0)?icoWidth:i * icoWidth), titleIcon.getHeight(),
							0,
							x - i * icoWidth, y, Graphics.BOTTOM | Graphics.RIGHT);
				}
			}
			drawn = true;
		}
		return drawn;
	}

	private static void drawTextOutlined(final Graphics g, final String str,
								 final int x, final int y, final int anchor) {

		boolean drawn = false;

		// Option 9 enables tiled text backgrounds.
		if (Settings.isOptionSet((byte)9)) {
			drawn = drawTiledText(g, str, x, y, anchor);
			if (drawn) {
				g.setColor(Settings.textColor);
				g.drawString(str, x, y, anchor);
			}
		}

		if (drawn) return;

		// Without a background the cached images are dropped and rebuilt the next time one is
		// needed.
		searchIcon = null;
		linkIcon = null;
		alertIcon = null;

		g.setColor(Settings.shadowColor);
		g.drawString(str, x + 1, y + 1, anchor);
		g.setColor(Settings.textColor);
		g.drawString(str, x, y, anchor);
	}

	private static void drawTextShadowed(final Graphics g, final String str,
								 final int x, final int y, final int color, final int anchor,
								 final int shadow) {
		g.setColor(shadow);
		g.drawString(str, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(str, x, y, anchor);
	}

	// draw wireframe triangle edges from point A
	private static void drawTriangleEdges(final Graphics g, final int x, final int y,
									 final int bx, final int by, final int cx, final int cy) {
		g.drawLine(x, y, bx, by);
		g.drawLine(x, y, cx, cy);
		g.drawLine(cx, cy, bx, by);
	}

	// draw wireframe triangle edges with a translate offset for the shadow
	private static void drawTriangleEdgesOffset(final Graphics g, final int x, final int y,
									 final int bx, final int by, final int cx, final int cy, final int tx, final int ty) {
		g.drawLine(x+tx, y+ty, bx+tx, by+ty);
		g.drawLine(x+tx, y+ty, cx+tx, cy+ty);
		g.drawLine(cx+tx, cy+ty, bx+tx, by+ty);
	}

	// x of a screen point rotated about the screen center by the bearing
	public final int rotateX(final int x, final int y) {
		// Screen y grows downward, so relY is flipped before atan2; adding the bearing turns the
		// point about the center.
		final int relX = x - ScreenManager.centerX;
		final int relY = ScreenManager.centerY-y;
		final double r = Math.sqrt(relX*relX+relY*relY);
		return (int) (r * Math.cos(MapUtil.atan2(
				(double) relY, (double) relX)+this.bearing) + ScreenManager.centerX);
	}

	// y of a screen point rotated about the screen center by the bearing
	public final int rotateY(final int x, final int y) {
		final int relX = x - ScreenManager.centerX;
		final int relY = ScreenManager.centerY-y;
		final double r = Math.sqrt(relX*relX+relY*relY);
		// The sine is subtracted from centerY to return to screen coordinates; the cast truncates
		// toward zero.
		return (int) (ScreenManager.centerY - r *
					  Math.sin(MapUtil.atan2((double) relY, (double) relX) + this.bearing));
	}

	// size step of a node's arrow, scaled to the screen width
	private static int zoomPixels(int zoom) {
		// Zero or negative levels are treated as level 2. The factor is scaled to width / 120, so
		// on a 240-pixel screen level 2 gives 10.
		if (zoom < 1) {
			zoom = 2;
		}

		return (((zoom < 2)?3:
				 (zoom < 3)?5:
				 (zoom < 4)?6:
				 (zoom < 5)?7:
				 (zoom < 8)?8:
				 (zoom < 12)?9:
				 (zoom < 50)?10:11)
						   * ScreenManager.screenWidth)/120;
	}

	// picks the scale bar length from the scale table for the given latitude, zoom level
	// and window height; lengths below 1 km are shown in metres.
	// also computes gridSpacing, the scale bar length in pixels
	private void updateScale(double lat, final int zoom, int winHeight) {
		lat = MapUtil.convertLatitude(lat);
		final double webMercator = winHeight / MapUtil.pixelsPerDegree(zoom);
		final double degreeRatio = MapUtil.toRadians(webMercator);
		// Fraction of a full turn times 40000 km, shrunk by cos(lat), is the ground distance
		// covered by winHeight pixels at that latitude.
		final double kmPerWinH = (40000) * degreeRatio / (2 * Math.PI) * Math.cos(MapUtil.toRadians(lat));
		// find the largest entry that fits
		int selected = -1;
        for (int i = scaleTable.length - 1; i >= 0; i--) {
			// selected becomes the index after the first entry, scanned from the end, that exceeds
			// kmPerWinH; the order of scaleTable decides which length that is.
			if (kmPerWinH < scaleTable[i]) {
				selected = i + 1;
				break;
			}
		}
		distanceValue = (int) scaleTable[selected];
		// Lengths of at least 1 km keep whole kilometres; a fraction such as 0.5 is shown as 500
		// metres.
		if (distanceValue > 0) {
			distanceUnit = Texts.get(23);
		} else {
			distanceValue = (int) (scaleTable[selected] * 1000);
			distanceUnit = Texts.get(123);
		}
		// Kilometres divided by the radius of the latitude circle (6366.197723675814 km is 40000 /
		// 2π, the radius at the equator) give radians of longitude, which pixelsPerRadian turns
		// into pixels.
		gridSpacing = (int) (scaleTable[selected]
				/ (6366.197723675814 * Math.cos(MapUtil.toRadians(lat)))
				* MapUtil.pixelsPerRadian(
				zoom));
	}

	private void adjustGridStep(final int dir) {
		// Steps that would leave the 1..20 range are ignored and nothing is rescheduled; gridSize,
		// the zoom actually drawn, is not changed here.
		if (gridStep + dir < 1) return;
		if (gridStep + dir > 20) return;
		gridStep += dir;
		// Cancelling the pending task means only the last change within 1500 ms triggers a
		// refresh.
		if (pollTask != null)
			pollTask.cancel();

		pollTask = new RefreshTask(
				gridStep,
				defaultLatitude,
				baseScale,
				layoutMode,
				detail,
				savedLayer
		);
		MapMidlet.mm.timer.schedule(pollTask, 1500);
		updateInfoText();
	}

	// use latitude longitude and zoom level to calculate the centered position of
	// the canvas
    public final void setCenter(final double latitude, final double longitude) {
		// Projects with the current gridSize, so the zoom must be set first.
		scrollX = MapUtil.longitudeToX(longitude, this.gridSize);
		bufferSize = MapUtil.latitudeToY(latitude, this.gridSize);
	}

	public final void setViewport(final double latitude, final double longitude, final int zoom) {
		// Zoom is set before the scroll position is computed because the projection depends on it.
		gridSize = zoom;
		gridStep = zoom;

		scrollX = MapUtil.longitudeToX(longitude, this.gridSize);
		bufferSize = MapUtil.latitudeToY(latitude, this.gridSize);
		updateInfoText();
	}

	// keep the given MapItem in activeTarget so it can be drawn as a marker
	public final void setMarkerTarget(final MapItem item) {
	  	// Each call replaces the previous target, so only one marker is kept.
	  	activeTarget = new GeoMath((byte) 2);
		activeTarget.addItem(item);
	}

	public final TrackPoint addTrackPoint( final double latitude,
										  final double longitude,
										  final String note) {
		final TrackPoint point;
		activeTarget = new GeoMath((byte) 2);
		point = new TrackPoint( latitude, longitude,0, note);
		activeTarget.addPoint(point);
		return point;
	}

	private void updateInfoText() {
		final StringBuffer buffer = new StringBuffer();
		if (layoutMode == 0)
		{
			buffer.append(MapUtil.modeName0);
		} else if (layoutMode == 4)
		{
			buffer.append(MapUtil.modeName4);
		} else if (layoutMode == 8)
		{
			try {
				// Layer 0 has its own text, 1 up to the external count name external layers, and
				// higher values index the internal names; any exception leaves the name out.
				if (savedLayer == 0) {
					buffer.append(Texts.get(208));
				} else if (savedLayer <= Settings.externalLayerNames.length) {
					buffer.append('E').append(' ')
							.append(Settings.externalLayerNames[savedLayer - 1]);
				} else
					buffer.append('I').append(' ')
							.append(Settings.internalLayerNames[savedLayer - Settings.externalLayerNames.length - 1]);
			} catch (Throwable e) {}
		} else if (layoutMode == 12)
		{
			buffer.append(MapUtil.modeName12);
		} else if (layoutMode == 16)
		{
			buffer.append(MapUtil.modeName16);
		} else if (layoutMode == 20)
		{
			buffer.append(MapUtil.modeName20);
		} else if (layoutMode == 24)
		{
			buffer.append(MapUtil.modeName24);
		}
		// Mode 8 shows a layer name instead of a detail level.
		if (layoutMode != 8) {
			if (detail == 1) {
				buffer.append(Texts.get(151));
			} else if (detail == 2) {
				buffer.append(Texts.get(90));
			} else if (detail == 3) {
				buffer.append(Texts.get(258));
			}
		}
		// Ends like " M:5/20", with the requested zoom over the highest zoom.
		buffer.append(' ').append('M').append(':').append(gridStep).append('/').append(
				defaultLabel);
		infoText = buffer.toString();
	}

	public final void setLayerFlags(final byte networkTypes) {
		// Bits 2 to 6 hold the layout mode and bits 0 to 1 the detail level, so 0x09 selects mode
		// 8 with detail 1.
		byte layoutModes = (byte) (networkTypes & 0x7c);
		byte detailLevels = (byte) (networkTypes & 0x03);
		for (int t = 0; t < dataBuffer.length; t++) {
			// The break only leaves the inner loop; if no pair matches, the cursors and modes are
			// left unchanged.
			if (layoutModes == dataBuffer[t]) {
				for (int d = 0; d < cells[t].length; d++) {
					if (detailLevels == cells[t][d]) {
						cursorX = t;
						cursorY = d;
						selectedLayout = dataBuffer[cursorX];
						layerMask = cells[cursorX][cursorY];
						layoutMode = selectedLayout;
						detail = layerMask;
						break;
					}
				}
			}
		}
		updateInfoText();
	}

	public final void setMapLayer(final byte layer) {
		// Choosing the current layer again does nothing.
		if (layer == mapLayer) return;

		// The previous fix source is closed before another one is opened.
		if (gpsFix != null) {
			gpsFix.close();
			gpsFix = null;
		}

		if ((layer > 0) &&
			(layer <= Settings.externalLayers.length)) {
			gpsFix = new GpsFix(Settings.externalLayers[layer - 1],
								!Settings.isOptionSet((byte)1));
		} else
		if ((layer > 0) &&
			(Settings.internalLayers.length > 0)) {
			store.selectLayer(layer - Settings.externalLayers.length);
			if (Settings.isOptionSet((byte)1)) {
				// layerViewports holds three values per internal layer: latitude, longitude and
				// zoom. With 2 external layers, layer 4 is internal layer 2 and starts at index 3.
				final int idx = (layer - Settings.externalLayers.length - 1) * 3;
				setViewport(Settings.layerViewports[idx],
							Settings.layerViewports[idx + 1],
							(int)Settings.layerViewports[idx + 2]);
			}
		}
		mapLayer = layer;
		// The chosen layer is stored even when it is 0 and no source was opened.
		Settings.setOption((byte)1, layer);
	}

	// steps to the next detail level, or to the next layer in mode 8
	private void advanceDetail() {
		if (layoutMode == 8) {
			// Cycles through 0 and every external and internal layer, then wraps back to 0.
			savedLayer = (savedLayer >= (Settings.externalLayers.length + Settings.internalLayers.length)) ? 0 : (byte)(savedLayer + 1);
		} else {
			cursorY = (cursorY >= (cells[cursorX].length - 1)) ? 0 : (cursorY + 1);
			detail = cells[cursorX][cursorY];
		}
		if (pollTask != null)
			pollTask.cancel();

		pollTask = new RefreshTask(
				gridStep,
				defaultLatitude,
				baseScale,
				layoutMode,
				detail,
				savedLayer
		);
		MapMidlet.mm.timer.schedule(pollTask, 1500);
		updateInfoText();
	}

	// steps to the next layout mode
	private void advanceLayer() {
		cursorX = (cursorX >= (dataBuffer.length - 1)) ? 0 : (cursorX + 1);
		layoutMode = dataBuffer[cursorX];

		// The detail index is kept if the new mode has that many levels; otherwise it resets to 0.
		// selectedLayout and layerMask are left as they are.
		if (cursorY > (cells[cursorX].length - 1)) cursorY = 0;
		detail = cells[cursorX][cursorY];
		if (pollTask != null)
			pollTask.cancel();

		pollTask = new RefreshTask(
			gridStep,
			defaultLatitude,
			baseScale,
			layoutMode,
			detail,
			savedLayer
		);
		MapMidlet.mm.timer.schedule(pollTask, 1500);
		updateInfoText();
	}

}
