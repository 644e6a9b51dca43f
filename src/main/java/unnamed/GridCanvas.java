/*
 * Shows a 128x128 selection screen in one of two layouts. Grid mode draws nine recolored tiles in
 * a 3x3 grid with a black cursor frame. Panel mode draws five framed panels, placing each one and
 * its sprite frame from the static panelData table. The selection byte keeps the current cell in
 * its low nibble and the previous cell in its high nibble, so paint can erase the old cursor and
 * redraw only that tile; the full grid is drawn once until showNotify clears gridDrawn. Every
 * recolor goes through tileFor, which changes the one shared activeTile.
 */
package unnamed;

import com.nokia.mid.appl.adrace.ArMIDlet;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GridCanvas
		extends Canvas {

	// low nibble: current cursor cell, high nibble: previous cursor cell
	public byte selection;
	public ArMIDlet midlet;
	public boolean gridDrawn;
	private boolean gridMode;
	private Image cornerImage;
	public static byte[] panelData;
	private SpriteSheet activeTile;

	/**
	 * loadResource runs before any stream is opened. Only panel mode loads cornerImage, which
	 * drawPanel uses. The closing refresh paints the screen before the constructor returns.
	 */
	public GridCanvas(ArMIDlet midlet, byte initialSelection, boolean gridMode) {
		this.midlet = midlet;
		selection = initialSelection;
		this.gridMode = gridMode;

		ArMIDlet.loadResource((byte) 1);
		if (this.gridMode) {
			activeTile = SpriteSheet.loadSprite(ArMIDlet.openStream(272, 377), true);
		} else {
			activeTile = SpriteSheet.loadSprite(ArMIDlet.openStream(2066, 848), false);
			cornerImage = ArMIDlet.loadImage(1759, 307);
		}

		activeTile.prepareBuffers();
		refresh();
	}

	/**
	 * Restoring the palette first makes each recolor start from the base colors, not from the
	 * previous index's colors. The result is the shared instance, so the next call changes it.
	 */
	public SpriteSheet tileFor(byte index) {
		activeTile.restorePalette();
		midlet.recolorSprite(activeTile, index);
		activeTile.prepareBuffers();
		return activeTile;
	}

	/**
	 * The tile is drawn into a mutable 41x27 image, then copied into an immutable one.
	 */
	public Image createTileImage(byte index) {
		Image target = Image.createImage(41, 27);
		tileFor(index).draw(DirectUtils.getDirectGraphics(target.getGraphics()), 0, 0, 0);
		return Image.createImage(target);
	}

	public byte getCursorIndex() {
		return (byte) (selection & 0x0F);
	}

	protected void showNotify() {
		gridDrawn = false;
		repaint();
	}

	protected void paint(final Graphics g) {
		final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		if (gridMode) {
			if (!gridDrawn) {
				g.setColor(0xFFFFFFFF);
				g.fillRect(0, 0, 128, 128);
				for (int i = 0; i < 9; i++) {
					tileFor((byte) i).draw(dg, 2 + i % 3 * 42, 2 + i / 3 * 31, 0);
				}
				gridDrawn = true;
			}

			// The old cursor frame is painted over in white, and that tile is redrawn. For
			// example, a selection of 0x45 gives prevCell 4, which is at sx 42, sy 31.
			final int prevCell = (selection & 0xF0) >> 4;
			final int sx = prevCell % 3 * 42;
			final int sy = prevCell / 3 * 31;
			g.setColor(0xFFFFFFFF);
			g.drawRect(sx, sy, 42 + 1, 28 + 1);
			g.drawRect(sx + 1, sy + 1, 42 - 1, 28 - 1);

			tileFor((byte) prevCell).draw(dg, 2 + sx, 2 + sy, 0);

			// The cursor is drawn last, so it stays on top even when it is in the same cell as the
			// previous one.
			final int cursorX = getCursorIndex() % 3 * 42;
			final int cursorY = getCursorIndex() / 3 * 31;
			g.setColor(0xFF000000);
			g.drawRect(cursorX, cursorY, 42 + 1, 28 + 1);
			g.drawRect(cursorX + 1, cursorY + 1, 42 - 1, 28 - 1);
		} else {
			g.setColor(0xFFFFFFFF);
			g.fillRect(0, 0, 128, 128);
			int panelX;
			int panelY;
			int offsetX;
			int offsetY;
			byte frame;
			// panelData must hold five records of five bytes each: x, y, offsetX, offsetY and
			// frame. Record j is highlighted when the cursor index equals j, which covers cells 0
			// to 4.
			for (int j = 0; j < 5; j++) {
				panelX = GridCanvas.panelData[j * 5];
				panelY = GridCanvas.panelData[j * 5 + 1];
				offsetX = GridCanvas.panelData[j * 5 + 2];
				offsetY = GridCanvas.panelData[j * 5 + 3];
				frame = GridCanvas.panelData[j * 5 + 4];
				drawPanel(g, dg, panelX, panelY, getCursorIndex() == j);
				activeTile.frameIndex = frame;
				activeTile.draw(dg, panelX + offsetX, panelY + offsetY, 0);
			}
		}
	}

	protected void drawPanel(final Graphics g, final DirectGraphics dg, final int x, final int y, final boolean sel) {
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0xFF66CCFF);
		g.fillRect(x + 3, y + 3, 29 - 1, 33 - 1);
		g.setColor(0xFF000000);
		g.drawRect(x, y, 33, 37);
		g.drawRect(x + 2, y + 2, 29, 33);
		if (sel) {
			g.drawRect(x + 1, y + 1, 29 + 2, 33 + 2);
		}
		// Each corner is drawn through its own 4x4 clip, with the image flipped to suit that
		// corner.
		g.setClip(x, y, 4, 4);
		g.drawImage(cornerImage, x - 5, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(x + 30, y, 4, 4);
		dg.drawImage(cornerImage, x + 30 - 2, y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
		g.setClip(x, y + 34, 4, 4);
		dg.drawImage(cornerImage, x - 5, y + 34 - 8, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
		g.setClip(x + 30, y + 34, 4, 4);
		dg.drawImage(cornerImage, x + 30 - 2, y + 34 - 8, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
		g.setClip(0, 0, getWidth(), getHeight());
		if (sel) {
			g.drawRect(x + 2, y + 2, 29, 33);
		}
		// The white strokes clear the outermost corner pixels of the black border.
		g.setColor(0xFFFFFFFF);
		g.drawLine(x, y, x + 3, y);
		g.drawLine(x + 30, y, x + 34, y);
		g.drawLine(x, y + 37, x + 3, y + 37);
		g.drawLine(x + 30, y + 37, x + 34, y + 37);
		g.drawLine(x, y, x, y + 3);
		g.drawLine(x + 33, y, x + 33, y + 3);
		g.drawLine(x, y + 34, x, y + 37);
		g.drawLine(x + 33, y + 34, x + 33, y + 37);
		g.drawLine(x + 1, y + 1, x + 1, y + 1);
		g.drawLine(x + 32, y + 1, x + 32, y + 1);
		g.drawLine(x + 1, y + 36, x + 1, y + 36);
		g.drawLine(x + 32, y + 36, x + 32, y + 36);
	}

	protected void keyPressed(final int keyCode) {
		final int action = getGameAction(keyCode);
		final int max_w = 3;
		final int max_h = 3;
		int cx = getCursorIndex() % max_w;
		int cy = getCursorIndex() / max_h;
		switch (action) {
			case UP: {
				--cy;
				break;
			}
			case DOWN: {
				++cy;
				break;
			}
			case LEFT: {
				--cx;
				break;
			}
			case RIGHT: {
				++cx;
				break;
			}
		}
		// Moving off any edge wraps to the opposite side.
		if (cx > max_w - 1) {
			cx = 0;
		}
		if (cx < 0) {
			cx = max_w - 1;
		}
		if (cy > max_h - 1) {
			cy = 0;
		}
		if (cy < 0) {
			cy = max_h - 1;
		}
		// panel layout has only five cells: the third row and cell (2, 1) are skipped
		if (!gridMode) {
			switch (action) {
				case UP: {
					if (cy == 2) {
						cy = 1;
					}
					break;
				}
				case LEFT: {
					if (cx == 2 && cy == 1) {
						cx = 1;
					}
					break;
				}
				case RIGHT: {
					if (cx == 2 && cy == 1) {
						cx = 0;
					}
					break;
				}
				case DOWN: {
					if (cy == 2) {
						cy = 0;
					}
					break;
				}
			}
			// Catches moves that land on (2,1). For example, DOWN from (2,0) becomes cell 4, and
			// UP from (0,0) wraps to row 2, then moves to cell 3.
			if (cy == 1 && cx == 2) {
				cx = 1;
			}
		}
		// The current cell moves into the high nibble, and the old high nibble drops out of the
		// byte.
		selection <<= 4;
		selection |= (byte) (cy * max_w + cx) & 0x0F;
		refresh();
	}

	protected void keyRepeated(final int keyCode) {
		keyPressed(keyCode);
	}

	/**
	 * serviceRepaints blocks until paint has finished.
	 */
	public void refresh() {
		repaint();
		serviceRepaints();
	}

}
