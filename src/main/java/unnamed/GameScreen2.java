/*
 * Runs the game's timed update loop and draws three menu screens: a stage-number card with a level
 * selector, the same card with a second sliding label, and a score screen. A static burst effect
 * moves up to 16 pixels through a 32x32 ARGB4444 buffer. A scrolling terrain comes from
 * midpoint-split segments, and a 192-entry circular height ring is extended from them, read back
 * relative to cameraBase. allocWaveBuffers must run before initWave, and allocSegments before
 * buildSegments. saveState and loadState use the same field order, but loadScreenState must read
 * the leading state byte first.
 */
package unnamed;

import com.nokia.mid.appl.adrace.ArMIDlet;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2 extends TimerTask {
    /**
     * Shared by every random draw; randomBelow masks its output to 24 bits so the modulo is never
     * negative.
     */
    public static final Random random = new Random();
    /**
     * Eight ints per flake: [0] holds the alive flag in bit 31, the lifetime in bits 8-15 and the
     * age in bits 0-7; [1] is the ARGB4444 colour; [2],[3] are acceleration, [4],[5] velocity and
     * [6],[7] position, all 16.16 fixed point relative to the burst centre.
     */
    public static int[] flakes;
    public static int flakeCount;
    /**
     * 32x32 pixels, row stride 32; a flake at (x, y) lands at index ((y+16)<<5)+(x+16), so
     * positions -16..15 fit on each axis.
     */
    public static short[] flakeBuffer;
    /**
     * Offsets into the 9x9 pixels array that drawTimerIcon colours; it must be set, with every
     * value below 81, before that method first runs.
     */
    public static byte[] pixelIndices;
    /**
     * Screen position of the buffer's top-left corner, 16 pixels up and left of the spawn point.
     */
    public static int flakeOriginX;
    public static int flakeOriginY;
    /**
     * Set by updateFlakes to whether any flake is still alive; spawnFlakes refuses a new burst
     * while it is true.
     */
    public static boolean flakesActive;
	/**
	 * Zero means timing restarts: the next run performs one update and stamps the current time.
	 * Otherwise it marks when the last fixed 83 ms step was due.
	 */
	public static int lastFrameTime;
	/**
	 * Counts update steps since the last changeScreen; it drives the score slide-in, the 96-frame
	 * timeout on state 4 and the once-per-12-frames clock.
	 */
	public static int frameCount;
	
	public ArMIDlet midlet;
	public boolean ready;
    public byte phase;
    public byte mode;

    public int raceScore;
    /**
     * Only 1, 2 and 4 have their own layout; any other value falls to the default branches in
     * changeScreen, handleInput and paint.
     */
    public byte screenState;
    public byte level;
    public Image[] images;
    
    public SpriteSheet[] sprites;
    private Image[] labelImages;
    /**
     * One tick counter per label for getSlideOffset, cleared by resetAnimation.
     */
    private byte[] animTicks;
    /**
     * The 9x9 overlay built on first use by drawTimerIcon; it is cleared when changeScreen takes
     * its default branch.
     */
    public short[] pixels;
    
    public int scrollPosition;
    public boolean visible;
    
    /**
     * Height change added per terrain step in 1/256 pixel units; updateWave moves it toward
     * segmentSlope by at most 32 each step.
     */
    public int currentVelocity;

    public int scrollSpeed;
    /**
     * Accumulates speed; once its value shifted right by 13 exceeds 4 (at least 40960), updateWave
     * performs one terrain step and resets it.
     */
    public int skyOffset;
    public int cloudOffset;
    public int hillOffset;
    public int starOffset;
    public int waveOffset;
	/**
	 * Ring height at column 96 minus 16 pixels in 8.8 units; every height-to-screen conversion
	 * subtracts it, so that column stays at screen y 85.
	 */
	public int cameraBase;
	/**
	 * Circular ring of 192 heights in 8.8 fixed point, starting at waveOffset; ring columns
	 * 32..159 map to screen x 0..127.
	 */
	public int[] waveHeights;
    public int speed;

    /**
     * Each entry packs a frame type in the high 16 bits and an x position in the low 16 bits, in
     * 10.6 fixed point.
     */
    public int[] particles;
    public short[][] particleFrames;
    /**
     * Width in the high 16 bits and height in the low 16 bits of every frame in particleFrames.
     */
    public int particleSize;
    public int extraCount;

    /**
     * Advanced once per 12 frames by tickClock; drawTimer shows it modulo 600 as m:ss.
     */
    public int timerTicks;

    public int segmentCount;
    public int segmentIndex;
    public int segmentSlope;
    /**
     * Four ints per segment (x1, y1, x2, y2) in 8.8 fixed point, with x running from 0 to 256<<8.
     */
    public int[] segments;

    /**
     * Frame index per sprite sheet, or -1 for a null sheet, as written by saveSprites and applied
     * by restoreSprites.
     */
    public int[] spriteStates;

    public static void initBuffers() {
        // Sized for 16 flakes of 8 ints and a 32x32 pixel buffer; the static initializer calls
        // this at class load.
        flakes = new int[16 * 8];
        flakeBuffer = new short[32 * 32];
    }

    /**
     * Empties the pixel buffer and clears each flake's flag word, so every flake is dead;
     * flakesActive keeps its value until the next updateFlakes.
     */
    public static void clearBuffers() {
        for (int i = 0; i < 32 * 32; i++) {
            flakeBuffer[i] = 0;
        }

        for (int j = 0; j < 16; j++) {
            flakes[j * 8 + 0] = 0;
        }
    }

    /**
     * Starts a burst of 16 flakes centred on (px, py) and returns false without change while the
     * previous burst still has a live flake.
     */
    public static boolean spawnFlakes(int px, int py, short color) {
        if (flakesActive) {
            return false;
        }

        flakeOriginX = px - 16;
        flakeOriginY = py - 16;
        flakeCount = 16;

        for (int f = 0; f < flakeCount; f++) {
            int i = f * 8;

            // A flake still alive would leave its last pixel in the buffer, so that pixel is
            // erased before the record is reused.
            if ((flakes[i + 0] & 0x80000000) != 0) {
                int oldX = flakes[i + 6] >> 16;
                int oldY = flakes[i + 7] >> 16;
                flakeBuffer[((oldY + 16) << 5) + (oldX + 16)] = 0;
            }

            flakes[i + 6] = 0;
            flakes[i + 7] = 0;

            // Angles 90..269 give cos at most 0, so every flake starts moving upward, while sin
            // spreads them both left and right. At 180 degrees sin is about 0 and cos about -1024,
            // so vx is near 0 and vy is 2 to just under 3 pixels up per step.
            int angle = randomBelow(180) + 90;
            flakes[i + 4] = (sin(angle) << 6) + sin(angle) * randomBelow(32);
            flakes[i + 5] = (cos(angle) << 7) + cos(angle) * randomBelow(64);
            flakes[i + 2] = 0;
            // Constant downward acceleration of half a pixel per step in 16.16 units; the
            // horizontal acceleration stays 0.
            flakes[i + 3] = 32768;
            flakes[i + 1] = color;
            // Sets the alive bit, a lifetime of 10..14 steps in bits 8-15 and an age of 0.
            flakes[i + 0] = 0x80000000 | ((10 + randomBelow(5)) << 8 & 65280);
        }

        return true;
    }

    /**
     * Advances each live flake one step: it erases the old pixel, moves the flake by its velocity,
     * then adds acceleration to the velocity, so each move uses the velocity from before that
     * step's acceleration.
     */
    public static void updateFlakes() {
        flakesActive = false;

        for (int f = 0; f < flakeCount; f++) {
            int i = f * 8;
            if ((flakes[i + 0] & 0x80000000) == 0) {
                continue;
            }

            flakesActive = true;
            int px = flakes[i + 6] >> 16;
            int py = flakes[i + 7] >> 16;
            flakeBuffer[((py + 16) << 5) + (px + 16)] = 0;

            flakes[i + 6] += flakes[i + 4];
            flakes[i + 7] += flakes[i + 5];

            flakes[i + 4] += flakes[i + 2];
            flakes[i + 5] += flakes[i + 3];

            byte age = (byte) (flakes[i + 0] & 255);
            byte lifetime = (byte) ((flakes[i + 0] & 65280) >> 8);
            age++;

            // Clearing only bit 31 kills the flake; its pixel was already erased above, so nothing
            // is left behind.
            if (age > lifetime) {
                flakes[i + 0] &= 2147483647;
            } else {
                // Over the last four drawn ages (lifetime-3 to lifetime) the alpha nibble is
                // halved each step, e.g. 15, 7, 3, 1, 0, so the flake fades out.
                if (age >= lifetime - 3) {
                    int alpha = (flakes[i + 1] & 61440) >> 12;
                    alpha >>= 1;
                    flakes[i + 1] = (flakes[i + 1] & 4095) | (alpha << 12);
                }

                // The mask -256 keeps the flag and lifetime bits and replaces only the age byte.
                flakes[i + 0] = (flakes[i + 0] & -256) | age;

                int column = (flakes[i + 6] >> 16) + 16;
                int bufferPos = (((flakes[i + 7] >> 16) + 16) << 5) + column;
                // A flake leaving past the bottom or either side is killed instead of written.
                if (bufferPos < 1024 && column >= 0 && column < 32) {
                    flakeBuffer[bufferPos] = (short) flakes[i + 1];
                } else {
                    flakes[i + 0] &= 2147483647;
                }
            }
        }
    }

    /**
     * Draws the whole buffer with transparency, scanline 32, at the burst origin; zeroed pixels
     * have alpha 0 and leave the screen unchanged.
     */
    public static void drawFlakes(DirectGraphics g) {
        g.drawPixels(flakeBuffer, true, 0, 32, flakeOriginX, flakeOriginY, 32, 32, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
	
	public GameScreen2(ArMIDlet midlet) {
		this.midlet = midlet;
        scrollSpeed = 32;
        animTicks = new byte[2];
	}

	/**
	 * Spins until the midlet is neither busy nor painting, then holds busy while it catches up in
	 * fixed 83 ms steps. If 200 ms have passed since lastFrameTime, two updates run and
	 * lastFrameTime moves on 166 ms, carrying the 34 ms left into the next run. When lastFrameTime
	 * is 0, exactly one update runs, because the new stamp is not earlier than previousTime.
	 */
	public synchronized void run() {
		int previousTime = (int)System.currentTimeMillis();
		
		while(midlet.busy || midlet.painting) { }
		
		midlet.busy = true;
		while(lastFrameTime == 0 || previousTime - lastFrameTime >= 83) {
			frameCount++;
			midlet.update();
			if(lastFrameTime == 0) lastFrameTime = (int)System.currentTimeMillis();
			else lastFrameTime += 83;
		}
		midlet.busy = false;
		
		midlet.repaintCanvas();
		try { Thread.yield(); } catch (Exception e) { };
	}
	
	/**
	 * n must be positive; n of 0 makes the modulo throw ArithmeticException.
	 */
	public static int randomBelow(int n) {
        return (random.nextInt() & 0x00ffffff) % n;
    }
	
	/**
	 * Resets frameCount and builds the resources for the requested state, returning false only on
	 * the default branch, which drops sprites and pixels. State 3, which handleInput requests,
	 * takes that branch.
	 */
	public boolean changeScreen(byte state) {
		boolean spritesLoaded = true;
		frameCount = 0;
		
		midlet.collectGarbage();
		midlet.consumeKeys();
		
		switch(state) {
			case 1:
				phase = 0;
				
				midlet.loadResource((byte) 1);
				
				images = new Image[5];
				images[0] = midlet.loadImage(1759, 307);
				// The stage number is the low nibble of progress plus one, so 0 shows as "1".
				images[2] = midlet.renderText((midlet.progress & 0xf) + 1 + "", 2, 0xffffffff, 0xff000000);
				
				sprites = new SpriteSheet[2];
				sprites[0] = SpriteSheet.loadSprite(midlet.openStream(2066, 848));
				sprites[0].prepareBuffers();
				
				sprites[1] = SpriteSheet.loadSprite(midlet.openStream(2914, 463));
				sprites[1].prepareBuffers();

				images[3] = midlet.createPixelImage(28, 28, 0xffffffff);
				images[4] = midlet.createPixelImage(128, 58, 0xffffffff);

				// labelImages is built only here and then kept across calls; paint for states 2
				// and 4 draws these labels, so state 1 must have been entered first.
				if(labelImages == null) {
					labelImages = new Image[2];
					labelImages[0] = makeLabel(images[0], Localizer.getString(44), 1);
					labelImages[1] = makeLabel(images[0], Localizer.getString(43), 2);
				}

				resetAnimation();
				
				// Draw the stage number box into images[3]
				Graphics g = images[3].getGraphics();
				// The number is centred in the 28-pixel card, and the frame extends 8 pixels
				// beyond the text on each side, so width is the text width plus 16.
				int xPos, yPos = 0;
				int width = images[2].getWidth() + 8 + 8;
                xPos = (28 - images[2].getWidth()) >> 1;
				g.drawImage(images[2], xPos, yPos + 7, Graphics.TOP | Graphics.LEFT);
				yPos += 2;

				g.setColor(0xff000000);
				g.drawRect(xPos - 8, yPos, width, 25);

				// Each clip copies a small piece of images[0] onto a corner of the frame.
				g.setClip(xPos - 8 + 3, yPos - 2, 5, 7);
				g.drawImage(images[0], xPos - 8 + 3, yPos - 2 - 5, Graphics.TOP | Graphics.LEFT);

				g.setClip(xPos - 8 + width - 7, yPos - 2, 5, 7);
				g.drawImage(images[0], xPos - 8 + width - 7, yPos - 2 - 5, Graphics.TOP | Graphics.LEFT);

				g.setClip(xPos - 8 + width - 5, yPos + 2 + 18, 5, 5);
				g.drawImage(images[0], xPos - 8 + width - 5, yPos + 2 + 18, Graphics.TOP | Graphics.LEFT);
				
				// Draw the level selector into images[4]
				g = images[4].getGraphics();
				DirectGraphics dg = DirectUtils.getDirectGraphics(g);
				
				drawSelector(g, dg, images[0], sprites[0]);
				
				lastFrameTime = 0;
				break;
					
			case 2:
				// Reuses images[3], images[4] and both labels from state 1, since paint for state
				// 2 draws all of them.
				resetAnimation();
				break;
				
			case 4:
				midlet.loadResource((byte) 1);
				images = new Image[4];
				images[0] = midlet.loadImage(1759, 307);
				images[1] = midlet.loadImage(3377, 269);
				images[2] = midlet.loadImage(649, 1110);
				
				images[3] = midlet.createPixelImage(128, 58, 0xffffffff);

				sprites = new SpriteSheet[1];
                sprites[0] = SpriteSheet.loadSprite(midlet.openStream(2066, 848));
                sprites[0].prepareBuffers();

				// Draw the level selector itself
				g = images[3].getGraphics();
				dg = DirectUtils.getDirectGraphics(g);
				
				drawSelector(g, dg, images[0], sprites[0]);

				// Restarts frame timing so the first run after the load does one update rather
				// than catching up on the loading time.
				lastFrameTime = 0;
				
				// Reset the label animation
				resetAnimation();
				break;
				
			default:
				sprites = null;
				pixels = null;
				spritesLoaded = false;
		}
		screenState = state;
		return spritesLoaded;
	}
	
	/**
	 * Draws a level strip into the 128x58 selector image. The translation by -54 places layout
	 * coordinates y 54..111 at image rows 0..57. The current level's neighbours from levelPlan are
	 * shown left and right when they exist, e.g. position 0 shows only the next level, and
	 * sprites.frameIndex is left at the last neighbour drawn.
	 */
	public void drawSelector(Graphics g, DirectGraphics dg, Image texture, SpriteSheet sprites) {
		g.translate(0, -54);
		
		// Draw the selector frame
		g.setColor(0xff000000);
		g.drawRect(8, 62, 111, 39);
		g.drawRect(10, 64, 107, 35);
		g.setColor(0xFF66CCFF);
		g.fillRect(11, 65, 106, 34);

		// Draw the neighbouring levels
		int pos = (midlet.progress >> 4) & 0xf, neighbour;
		if((neighbour = pos - 1) >= 0) {
			sprites.frameIndex = ArMIDlet.levelPlan[midlet.stage][neighbour];
			sprites.draw(dg, 13, 69, 0);
		}
		
		if((neighbour = pos + 1) < ArMIDlet.levelPlan[midlet.stage].length) {
			sprites.frameIndex = ArMIDlet.levelPlan[midlet.stage][neighbour];
			sprites.draw(dg, 85, 69, 0);
		}

		g.setColor(0xff000000);
		g.drawRect(35, 54, 56+1, 56+1);
		g.drawRect(36, 55, 54+1, 54+1);
		g.drawRect(38, 57, 50+1, 50+1);
		
		g.setColor(0xffffffff);
		g.drawRect(37, 56, 52+1, 52+1);

		g.setColor(0xFF63CFFF);
		g.fillRect(39, 58, 49+1, 49+1);

		g.setColor(0xffffffff);
		g.setClip(35, 54, 6, 6);
		g.fillRect(35, 54, 6, 6);
		g.drawImage(texture, 35-5, 54-4, Graphics.TOP | Graphics.LEFT);
		
		g.setClip(87, 54, 6, 6);
		g.fillRect(87, 54, 6, 6);
		// The transform values 0x2000, 0x4000 and 0x6000 are the DirectGraphics horizontal flip,
		// vertical flip and both, so one corner piece serves all four corners.
		dg.drawImage(texture, 87, 54-4, Graphics.TOP | Graphics.LEFT, 0x2000);
		
		g.setClip(35, 106, 6, 6);
		g.fillRect(35, 106, 6, 6);
		dg.drawImage(texture, 35-5, 106-2, Graphics.TOP | Graphics.LEFT, 0x4000);
		
		g.setClip(87, 106, 6, 6);
		g.fillRect(87, 106, 6, 6);
		dg.drawImage(texture, 87, 106-2, Graphics.TOP | Graphics.LEFT, 0x6000);
		
		g.setClip(8, 62, 4, 4);
		g.fillRect(8, 62, 4, 4);
		g.drawImage(texture, 8-5, 62, Graphics.TOP | Graphics.LEFT);
		
		g.setClip(116, 62, 4, 4);
		g.fillRect(116, 62, 4, 4);
		dg.drawImage(texture, 116-2, 62, Graphics.TOP | Graphics.LEFT, 0x2000);

		g.setClip(8, 98, 4, 4);
		g.fillRect(8, 98, 4, 4);
		dg.drawImage(texture, 8-5, 98-8, Graphics.TOP | Graphics.LEFT, 0x4000);
		
		g.setClip(116, 98, 4, 4);
		g.fillRect(116, 98, 4, 4);
		dg.drawImage(texture, 116-2, 98-8, Graphics.TOP | Graphics.LEFT, 0x6000);
	}
	
	/**
	 * Builds a framed label on a fully transparent background sized to the text: font 1 selects
	 * fonts[1] and any other value fonts[0]; the image is the text width plus 10 wide and the font
	 * height plus 4 high, with the text drawn at (5, 4).
	 */
	public Image makeLabel(Image source, String text, int font) {
		Image labelImage;
		Graphics labelGraphics;
		DirectGraphics directGraphics;
		
		int type = 0;
		if(font == 1) type = 1;

		int width = midlet.fonts[type].stringWidth(text) + 10;
		int height = midlet.fonts[type].getHeight() + 4;

		labelImage = midlet.createPixelImage(width, height, 0x00ffffff);
		labelGraphics = labelImage.getGraphics();
		directGraphics = DirectUtils.getDirectGraphics(labelGraphics);

		labelGraphics.setColor(0xFF66CCFF);
		// The fill runs past the bottom edge on purpose so the label has no bottom border.
		labelGraphics.fillRect(2, 2, width - 4, height);
		
		labelGraphics.setClip(0, 0, 4, 4);
		labelGraphics.drawImage(source, -5, 0, Graphics.TOP | Graphics.LEFT);
		
		labelGraphics.setClip(width - 4, 0, 4, 4);
        // The right corner is the left corner piece mirrored.
        directGraphics.drawImage(source, width - 4 - 2, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        
        labelGraphics.setClip(0, 0, width, height);
        labelGraphics.setColor(0xff000000);
        labelGraphics.drawLine(0, 4, 0, height);
        labelGraphics.drawLine(2, 4, 2, height);
        labelGraphics.drawLine(width - 1, 4, width - 1, height);
        labelGraphics.drawLine(width - 3, 4, width - 3, height);
        labelGraphics.drawLine(4, 0, width - 5, 0);
        labelGraphics.drawLine(4, 2, width - 5, 2);

        labelGraphics.setColor(0xffffffff);
        labelGraphics.drawLine(1, 4, 1, height);
        labelGraphics.drawLine(width - 2, 4, width - 2, height);
        labelGraphics.drawLine(4, 1, width - 5, 1);
        
        labelGraphics.setColor(0xff000000);
        
        labelGraphics.setFont(midlet.fonts[type]);
        labelGraphics.setColor(0xFF000000);

        labelGraphics.drawString(text, 5, 4, Graphics.TOP | Graphics.LEFT);
        return labelImage;
	}
	
	public void drawImageAligned(Graphics g, Image img, int align, int offsetY) {
        // Align 0 puts the image at the left of the 128-pixel screen, 2 at the right and any other
        // value centred; a 40-pixel image lands at x 0, 88 or 44.
        int offsetX = align == 0 ? 0 : align == 2 ? 128 - img.getWidth() : ((128 - img.getWidth()) >> 1);
        g.drawImage(img, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
    }
	
	/**
	 * Advances the label's tick on every call and returns its y position. The label rises one
	 * pixel per tick until fully shown, holds until tick 96, then sinks back. For a 12-pixel
	 * label, tick 5 gives 123, tick 50 gives 116, tick 100 gives 120 and tick 110 gives 128, off
	 * screen. Since each call advances the tick, the speed depends on how often paint runs.
	 */
	public int getSlideOffset(int index) {
        int height = labelImages[index].getHeight();

        int value = 0;
        animTicks[index]++;
        if (animTicks[index] < 96) {
            if (animTicks[index] < height) {
                value = animTicks[index];
            } else {
                value = height;
            }
        } else {
            value = animTicks[index] - 96;
            if (value > height) {
                value = 0;
            } else {
                value = height - value;
            }
        }

        return 128 - value;
    }
	
	public void resetAnimation() {
		animTicks[0] = 0;
		animTicks[1] = 0;
	}
	
	/**
	 * Keys 12 and 13 override every state; otherwise each state has its own exit condition.
	 */
	public void handleInput() {
		if(midlet.keyPressed[12] || midlet.keyPressed[13]) {
			midlet.showScreen((byte)1); // Either of these keys leaves for screen 1
		} else {
			int match;
			switch(screenState) {
				case 1:
					// Keeps restarting frame timing while state 1 is shown, so each run does a
					// single update.
					lastFrameTime = 0;
					break;
			
				case 2:
					if(midlet.consumeKeys()) {
						changeScreen((byte)3);
					}
					break;
			
				case 4:
					// After 96 frames, about 8 seconds at 83 ms each, the screen moves on even
					// without a key.
					if(midlet.consumeKeys() || frameCount > 96) {
						midlet.showScreen((byte)13);
					}
					break;

				default:
					// A combo result of 1 or 2 decides the score shown on state 4; any other
					// result keeps the current screen.
					match = midlet.canvas.matchCombo();
				
					if(match == 1) {
						raceScore = 10000;
						changeScreen((byte)4);
					} else if(match == 2) {
						raceScore = 0;
						changeScreen((byte)4);
					}
					break;
			}
		}
	}
	
	/**
	 * Painting also advances the label animations through getSlideOffset; states other than 1, 2
	 * and 4 draw nothing here.
	 */
	public void paint(Graphics g) {
		switch(screenState) {
			case 1:
			case 2:
				// Draw background
				g.setColor(0xffffffff);
				g.fillRect(0, 0, 128, 128);

				// Draw textures
				g.drawImage(images[3], (128 - images[3].getWidth()) >> 1, 8 + 4, Graphics.TOP | Graphics.LEFT);
				g.drawImage(images[4], 0, 58 - 8, Graphics.TOP | Graphics.LEFT);
				
				drawImageAligned(g, labelImages[1], 2, getSlideOffset(1));

				if(screenState == 2)
					drawImageAligned(g, labelImages[0], 1, getSlideOffset(0));
				
				break;
			
			case 4:
				// Draw background
				g.setColor(0xffffffff);
				g.fillRect(0, 0, 128, 128);

				g.drawImage(images[3], 0, 58 - 8, Graphics.TOP | Graphics.LEFT);
				
				// Draw the header image
				g.drawImage(images[1], (128 - images[1].getWidth()) >> 1, 8 + 2, Graphics.TOP | Graphics.LEFT);

				// Draw slide-in-slide-out animation
				drawImageAligned(g, labelImages[0], 1, getSlideOffset(0));
				
				// Draw the digits of raceScore
				midlet.drawDigits(g, images[2], raceScore, 22, 18, (frameCount < 6) ? (18 - frameCount * 3) : 0);
				break;
		}
	}
	
	public void paintOverlay(Graphics g) {
		if(visible && labelImages != null) {
			// Other drawing leaves narrow clips behind, so the full screen clip is restored before
			// the labels are drawn.
			g.setClip(0, 0, 128, 128);
			drawImageAligned(g, labelImages[1], 2, getSlideOffset(1));
			drawImageAligned(g, labelImages[0], 1, getSlideOffset(0));
		}
	}

    /**
     * Draws the icon sprite, a filled arc that starts at the top (90 degrees) and spans arcAngle
     * degrees, then a 9x9 overlay whose pixels are coloured once from pixelIndices and reused.
     */
    public void drawTimerIcon(Graphics g, DirectGraphics dg, int arcAngle) {
        sprites[1].draw(dg, 46, 55, 0);
        g.setColor(0x805AB2D6);
        g.fillArc(49, 71, 29, 29, 90, arcAngle);

        if (pixels == null) {
            pixels = new short[81];
            short color = (short) 0xC444;
            for (int i = 0; i < pixelIndices.length; i++) {
                pixels[pixelIndices[i]] = color;
            }
        }

        dg.drawPixels(pixels, true, 0, 9, 59, 74, 9, 9, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Builds floor(sqrt(x)) one bit at a time, from bit 15 down, keeping a bit only if the square
     * stays within x; for x = 50 the result is 7, and a negative x gives 0.
     */
    public static int isqrt(int x) {
        int r = 0;
        int m = 0x8000;
        do {
            r ^= m;
            if (r * r > x) {
                r ^= m;
            }
        } while ((m >>= 1) != 0);
        return r;
    }

    /**
     * Returns the sine of an angle in degrees, scaled by 1024. The angle is first folded into
     * -180..180, and 143/8 converts degrees to radians times 1024 (90 gives 1608). The odd Taylor
     * terms up to x^9/9! are then summed with alternating signs, so sin(90) is about 1024.
     */
    public static int sin(int angle) {
        while (angle > 180) {
            angle -= 360;
        }
        while (angle < -180) {
            angle += 360;
        }

        int x = (angle * 143) >> 3;
        int sum = 0;
        int term = x;
        int sign = 1;
        for (int i = 1; i < 10; i++) {
            if ((i & 1) == 1) {
                sum += term * sign;
                sign = -sign;
            }
            term = (term * x / (i + 1)) >> 10;
        }
        return sum;
    }

    /**
     * Same scaling as sin but starts from 1024 and adds the even terms; the sign flips on odd i,
     * so x^2/2 is subtracted and x^4/24 added.
     */
    public static int cos(int angle) {
        while (angle > 180) {
            angle -= 360;
        }
        while (angle < -180) {
            angle += 360;
        }

        int x = (angle * 143) >> 3;
        int sum = 1024;
        int term = x;
        int sign = 1;
        for (int i = 1; i < 10; i++) {
            if ((i & 1) == 1) {
                sign = -sign;
            } else {
                sum += term * sign;
            }
            term = (term * x / (i + 1)) >> 10;
        }
        return sum;
    }

    /**
     * Folds n into 0..length-1 by repeated steps, e.g. -3 becomes 189 and 200 becomes 8 for length
     * 192; length must be positive.
     */
    public final static int wrap(int n, int length) {
        while (n >= length) {
            n -= length;
        }

        while (n < 0) {
            n += length;
        }

        return n;
    }

    /**
     * Allocates only missing arrays, so ones restored by loadState keep their data.
     */
    public void allocWaveBuffers() {
        if (waveHeights == null) {
            waveHeights = new int[192];
        }
        if (particles == null) {
            particles = new int[8];
        }
    }

    public void initWave() {
        int i;
        currentVelocity = 0;

        for (i = 0; i < 192; i++) {
            waveHeights[i] = 0;
        }

        waveOffset = 0;
        scrollPosition = 0;
        // With every height 0, this sets cameraBase to -(16<<8).
        cameraBase = waveHeights[wrap(waveOffset + 96, 192)] - (16 << 8);

        int[] indices = new int[particles.length];
        for (i = 0; i < indices.length; i++) {
            indices[i] = i;
        }

        // Twenty random swaps shuffle the indices so each particle starts with a distinct type
        // from 0 to length-1; particleFrames needs that many entries.
        for (i = 0; i < 20; i++) {
            int a = randomBelow(indices.length);
            int b = randomBelow(indices.length);
            int temp = indices[a];
            indices[a] = indices[b];
            indices[b] = temp;
        }
        for (i = 0; i < particles.length; i++) {
            // Starting x values are 36, 56, ... pixels in 10.6 fixed point, up to 176 for the
            // eighth, so particles enter one after another.
            particles[i] = ((indices[i] << 16) + ((16 + (i + 1) * 20) << 6));
        }

        indices = null;
    }

    public void allocSegments() {
        if (segments == null) {
            segments = new int[4];
        }
    }

    /**
     * Builds the course by midpoint displacement from one flat segment spanning 0..256<<8. The
     * level is the low nibble of progress, and level+3 splitting rounds give 2^(level+3) segments,
     * e.g. 8 at level 0. segments must hold at least 4 ints first, as allocSegments ensures.
     */
    public void buildSegments() {
        int level = midlet.progress & 15;
        int maxHeight = level * 32;
        int generations = level + 3;

        int i;
        int j;
        int[] newSegments;
        int x1;
        int y1;
        int x2;
        int y2;

        segmentIndex = 0;
        segmentSlope = 0;
        segmentCount = 1;
        segments[0] = 0;
        segments[1] = 0;
        segments[2] = 256 << 8;
        segments[3] = 0;

        int midHeight = 128 << 8;
        for (i = 0; i < generations; i++) {
            newSegments = new int[segmentCount << 3];

            for (j = 0; j < segmentCount; j++) {
                x1 = segments[(j << 2) + 0];
                y1 = segments[(j << 2) + 1];

                x2 = segments[(j << 2) + 2];
                y2 = segments[(j << 2) + 3];

                newSegments[(j << 3) + 0] = x1;
                newSegments[(j << 3) + 1] = y1;
                newSegments[(j << 3) + 2] = (x1 + ((x2 - x1) >> 1));
                // The midpoint height is the endpoints' average plus a random offset within
                // ±midHeight/2.
                newSegments[(j << 3) + 3] = ((y1 + y2) >> 1) + randomBelow(midHeight) - ((midHeight) >> 1);
                newSegments[4 + (j << 3) + 0] = newSegments[(j << 3) + 2];
                newSegments[4 + (j << 3) + 1] = newSegments[(j << 3) + 3];
                newSegments[4 + (j << 3) + 2] = x2;
                newSegments[4 + (j << 3) + 3] = y2;
            }

            segments = newSegments;
            newSegments = null;
            segmentCount <<= 1;
            // Each round scales the displacement by (maxHeight+128)/256: level 0 halves it (32768,
            // 16384, 8192), level 4 keeps it and level 8 grows it by half.
            midHeight = (((maxHeight + 128)) * midHeight) >> 8;
        }

        int dy;
        // For every segment but the first and last, a rise or fall above 15000 (about 58 pixels)
        // is cut back by moving the segment's start height, and the previous segment's end height
        // is set to match so the course stays joined.
        for (i = 1; i < segmentCount - 1; i++) {
            dy = segments[(i << 2) + 1] - segments[(i << 2) + 3];

            if (abs(dy) > 15000) {
                if (dy < 0) {
                    segments[(i << 2) + 1] += (abs(dy) - 15000);
                } else {
                    segments[(i << 2) + 1] -= (abs(dy) - 15000);
                }
                segments[(((i - 1) << 2) + 3)] = segments[(i << 2) + 1];
            }
        }
        // Slope of the first segment as height change per x unit, shifted left by 8, in the same
        // units that currentVelocity approaches.
        segmentSlope = (((segments[(segmentIndex << 2) + 3] - segments[(segmentIndex << 2) + 1]) << 8) / (segments[(segmentIndex << 2) + 2] - segments[(segmentIndex << 2) + 0]));
    }

    /**
     * Converts the ring height under screen x into a screen y, with higher terrain giving a
     * smaller y; at screen x 64, 16 pixels above cameraBase's base, y is 85. Without a ring the
     * height counts as 0.
     */
    public int getWaveHeight(int x) {
        int y = 0;
        if (waveHeights != null) {
            y = (waveHeights[wrap(waveOffset + x + 32, 192)] >> 8);
        }
        return 100 - (y - ((cameraBase) >> 8) - 1);
    }

    public void updateWave() {
        skyOffset += speed;
        if (((skyOffset) >> 13) > 4) {
            skyOffset = 0;
            // Moves to the next segment once scrollPosition is past the current segment's end or
            // past the course; beyond the last segment the index holds there and the slope becomes
            // 0, so the ground turns flat.
            if (scrollPosition > segments[(segmentIndex << 2) + 2] || scrollPosition >= (256 << 8)) {
                segmentIndex++;
                if (segmentIndex < segments.length >> 2) {
                    segmentSlope = (((segments[(segmentIndex << 2) + 3] - segments[(segmentIndex << 2) + 1]) << 8) / (segments[(segmentIndex << 2) + 2] - segments[(segmentIndex << 2) + 0]));
                } else {
                    segmentIndex = (segments.length >> 2) - 1;
                    segmentSlope = 0;
                }
            }

            // Eases velocity toward the slope by 32 per step without overshooting, e.g. 0 toward
            // 100 goes 32, 64, 96, 100.
            if (currentVelocity < segmentSlope) {
                currentVelocity += 32;
                if (currentVelocity > segmentSlope) {
                    currentVelocity = segmentSlope;
                }
            }

            if (currentVelocity > segmentSlope) {
                currentVelocity -= 32;
                if (currentVelocity < segmentSlope) {
                    currentVelocity = segmentSlope;
                }
            }

            // Reads the newest height, then advances the ring by 4; the four oldest slots become
            // the newest and all get that height plus the velocity, so the ground changes in
            // 4-column steps.
            int lastHeight = waveHeights[wrap(waveOffset + 32 + 160 - 1, 192)];
            waveOffset = wrap(waveOffset + 4, 192);

            int i;
            for (i = waveOffset - 4; i < waveOffset; i++) {
                waveHeights[wrap(i, 192)] = lastHeight + currentVelocity;
            }

            cameraBase = waveHeights[wrap(waveOffset + 96, 192)] - (16 << 8);

        }
    }

    /**
     * Fills ring columns 32..159 as bars from the terrain height down to the screen bottom,
     * grouping 4-column steps with equal pixel height into one rectangle. The first comparison is
     * always equal, so each run is at least 4 wide and the loop ends exactly at column 160.
     */
    public void drawWave(Graphics g, int color) {
        int col = 32;
        g.setColor(color);
        while (col < 160) {
            int h = (waveHeights[wrap(waveOffset + col, 192)] >> 8);
            int y = 100 - (h - ((cameraBase) >> 8) - 1);

            int runWidth = 0;
            while ((h == (waveHeights[wrap(waveOffset + col + runWidth, 192)] >> 8)) && (runWidth + col) < 160) {
                runWidth += 4;
            }

            g.fillRect(col - 32, y, runWidth, 128 - y);
            col += runWidth;
        }
    }

    /**
     * Advances three layer offsets at different rates (scrollSpeed, speed/1024 and speed/128) and
     * resets each to 0 once its pixel part exceeds 128.
     */
    public void updateBackground() {
        starOffset += scrollSpeed;
        if (((starOffset) >> 8) > 128) {
            starOffset = 0;
        }

        cloudOffset += speed >> 10;
        if (((cloudOffset) >> 8) > 128) {
            cloudOffset = 0;
        }

        hillOffset += speed >> 7;
        if (((hillOffset) >> 8) > 128) {
            hillOffset = 0;
        }
    }

    public void updateParticles() {
        for (int i = 0; i < particles.length; i++) {
            short particleType = (short) (0xFFFF & (particles[i] >> 16));
            // Particles move left by speed/128; when below zero they respawn at 159 with a new random
            // type.
            short particleX = (short) ((short) (0xFFFF & particles[i]) - (speed >> 7));
            if (particleX < 0) {
                particleType = (short) randomBelow(particles.length);
                particleX = 159 << 6;
            }
            particles[i] = ((particleType << 16) + (0xFFFF & particleX));
        }
    }

    /**
     * Draws each particle on the terrain, sampled 16 columns to the right of the particle's column
     * (capped at 159) and lifted 14 pixels. A rising velocity lowers particles further by
     * velocity/128 pixels, e.g. 256 gives an offset of -12. Screen x is the column minus 32.
     */
    public void drawParticles(DirectGraphics dg) {
        int particleWidth = (particleSize >> 16) & 0xFFFF;
        int particleHeight = particleSize & 0xFFFF;
        int particleOffset = ((currentVelocity < 0) ? 0 : currentVelocity) >> 7;
        particleOffset -= 14;
        for (int i = 0; i < particles.length; i++) {
            int particleType = (particles[i] >> 16) & 0xFFFF;
            short col = (short) ((particles[i] & 0xFFFF) >> 6);
            int waveCol = (col > 143) ? 159 : col + 16;
            int y = 100 - ((waveHeights[wrap(waveOffset + waveCol, 192)] >> 8) - ((cameraBase) >> 8) - 1)
                    + particleOffset;
            dg.drawPixels(particleFrames[particleType], true, 0, particleWidth, col - 32, y, particleWidth, particleHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    public void tickClock() {
        // At 83 ms per frame, 12 frames are about one second; frame 0 also counts.
        if ((frameCount % 12) == 0) {
            timerTicks++;
        }
    }

    /**
     * Draws the top 21-pixel bar with corner pieces cut from the given image, leaving the clip on
     * the last corner, so later drawing must set its own clip.
     */
    public void drawHeader(Graphics g, Image sprites) {
        g.setColor(0xFFE6E6FF);
        g.fillRect(1, 0, 128 - 2, 21);

        g.setColor(0xFF4D4D4D);
        g.drawLine(0, 20 + 1, 128, 20 + 1);

        g.setClip(0, 0, 128, 21);
        g.setColor(0xFF000000);
        g.drawLine(0, 0, 0, 15);
        g.drawLine(128 - 1, 0, 128 - 1, 15);
        g.drawLine(5, 20, 128 - 6, 20);
        g.setClip(0, 16, 5, 5);
        g.drawImage(sprites, -16, 21 - 10, Graphics.TOP | Graphics.LEFT);
        g.setClip(123, 16, 5, 5);
        g.drawImage(sprites, 102, 21 - 10, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a 43-pixel-wide banner at xPos in bands of blue with small pieces from the image; the
     * clip is left on the last piece.
     */
    public void drawScoreBanner(Graphics g, Image sprites, int xPos) {
        g.setClip(0, 0, 128, 21);
        g.setColor(0xFF002152);
        g.drawLine(xPos, 0, xPos, 11);
        g.drawLine(xPos + 42, 0, xPos + 42, 11);
        g.drawLine(xPos + 5, 15, xPos + 39, 15);
        g.setColor(0xFF000000);
        g.drawLine(xPos + 5, 16, xPos + 39, 16);
        g.drawLine(xPos + 42 + 1, 0, xPos + 42 + 1, 12);

        g.setColor(0xFF62F2F9);
        g.fillRect(xPos + 1, 0, 40 + 1, 4);
        g.setColor(0xFF49D6E9);
        g.fillRect(xPos + 1, 3 + 1, 40 + 1, 3);
        g.setColor(0xFF39C6E7);
        g.fillRect(xPos + 1, 6 + 1, 40 + 1, 5);
        g.fillRect(xPos + 2, 11 + 1, 39 - 1 + 1, 2);
        g.fillRect(xPos + 4, 13 + 1, 35, 1);

        g.setClip(xPos + 15, 4, 3, 3);
        g.drawImage(sprites, (xPos + 15) - 49 - 1, 4 - 10, Graphics.TOP | Graphics.LEFT);
        g.setClip(xPos + 13, 8, 3, 3);
        g.drawImage(sprites, (xPos + 13) - 49 - 1, 8 - 10, Graphics.TOP | Graphics.LEFT);
        g.setClip(xPos, 12, 5, 5);
        g.drawImage(sprites, xPos - 41, 12 - 10, Graphics.TOP | Graphics.LEFT);
        g.setClip(xPos + 42 - 3, 12, 4, 5);
        g.drawImage(sprites, xPos - 7, 12 - 10, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shows timerTicks modulo 600 as m:ss using 11-pixel digit cells from one strip, each chosen
     * by shifting the image left by digit*11 under an 11x11 clip; 725 ticks become 125 and show
     * 2:05.
     */
    public void drawTimer(Graphics g, Image sprites, int xPos) {
        int count = timerTicks % 600;
        int m = count / 60;
        int s = count - m * 60;
        int tens = s / 10;
        s = s - tens * 10;
        g.setClip(xPos + 3, 1 + 0, 11, 11);
        g.drawImage(sprites, xPos + 3 - m * 11 - 0, 1, Graphics.TOP | Graphics.LEFT);
        g.setClip(xPos + 19, 1 + 0, 11, 11);
        g.drawImage(sprites, xPos + 19 - tens * 11 - 0, 1, Graphics.TOP | Graphics.LEFT);
        g.setClip(xPos + 30, 1 + 0, 11, 11);
        g.drawImage(sprites, xPos + 30 - s * 11 - 0, 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the same image twice: its top 22 rows at the top, and its rows 22..34 at screen rows
     * 115..127. The full clip is restored at the end.
     */
    public void drawFooter(Graphics g, Image sprites) {
        g.setClip(0, 0, 128, 22);
        g.drawImage(sprites, 0, 1 - 1, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 115, 128, 13);
        g.drawImage(sprites, 0, 128 - 35, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Draws a bar across rows 22..34 with an outline, corner pieces, two end icons and a filled
     * track from x 10, leaving the clip at the top 34 rows.
     */
    public void drawSlider(Graphics g, Image sprites) {
        g.setClip(0, 22, 128, 13);
        g.setColor(0xFFE6E6FF);
        g.fillRect(1, 22 + 5, 128 - 2, 8);
        g.fillRect(1 + 1, 22 + 3, 128 - 4, 2);
        g.fillRect(1 + 2, 22 + 1, 128 - 6, 2);

        g.setColor(0xFF000000);
        g.drawLine(5, 22, 128 - 6, 22);
        g.drawLine(0, 22 + 5, 0, 22 + 12);
        g.drawLine(128 - 1, 22 + 5, 128 - 1, 22 + 12);

        g.setClip(0, 22, 5, 5);
        g.drawImage(sprites, -26, 22 - 5, Graphics.TOP | Graphics.LEFT);
        g.setClip(128 - 5, 22, 5, 5);
        g.drawImage(sprites, 92, 22 - 5, Graphics.TOP | Graphics.LEFT);

        g.setClip(1 + 1, 22 + 4, 7, 9);
        g.drawImage(sprites, 1 + 1, 6, Graphics.TOP | Graphics.LEFT);
        g.setClip(113, 22 + 3, 10, 10);
        g.drawImage(sprites, 113 - 7, 5, Graphics.TOP | Graphics.LEFT);

        g.setClip(1 + 9, 22 + 5, 128 - 26, 7);
        g.setColor(0xFF88CCFF);
        g.fillRect(1 + 9, 22 + 5, 128 - 27, 6);
        g.setColor(0xFF000000);
        g.drawRect(1 + 9, 22 + 5, 128 - 27, 6);

        g.setClip(0, 0, 128, 34);
    }

    /**
     * Each table row holds a start and an end RGB; phaseIndex picks a row from 0 to 2. The bar is
     * width/2 cells of 2x5 pixels, each channel moving linearly from start toward end, so the end
     * colour is never quite reached. For row 0 with width 20, cell 5 has red 238 minus 97, which
     * is 141.
     */
    public void drawGradientBar(Graphics g, int x, int y, int width, int phaseIndex) {
        int gradients[] = {
            238, 238, 248, 43, 85, 203,
            183, 10, 80, 43, 85, 203,
            10, 180, 70, 255, 255, 255
        }; // Start color, end color

        int i = phaseIndex * 6;
        int xPos = x;
        int length = width >> 1;
        int r, gr, b;

        for (int s = 0; s < length; s++) {
            r = gradients[i]
                - (((((s) * (gradients[i] - gradients[i + 3])) << 8) / (length)) >> 8);
            gr = gradients[i + 1]
                - (((((s) * (gradients[i + 1] - gradients[i + 4])) << 8) / (length)) >> 8);
            b = gradients[i + 2]
                - (((((s) * (gradients[i + 2] - gradients[i + 5])) << 8) / (length)) >> 8);
            g.setColor(0xFF000000 + (((r) & 0xFF) << 16)
                    + (((gr) & 0xFF) << 8)
                    + ((b) & 0xFF));

            g.fillRect(xPos + (s << 1), y, 2, 5);
        }
    }
	
	public static int abs(int n) {
		return n < 0 ? -n : n;
	}

    static {
        // Allocates the flake arrays at class load so the static flake methods work before any
        // screen exists.
        initBuffers();
    }
    
    
    /**
     * Writes the screen state and then the terrain, scroll, clock and particle state in a fixed
     * order that loadState reads back; flakes, images and labels are not written.
     */
    public void saveState() {
        midlet.writeByte(screenState);
        midlet.writeInt(raceScore);
        midlet.writeInt(scrollSpeed);
        midlet.writeInt(starOffset);
        midlet.writeInt(skyOffset);
        midlet.writeInt(hillOffset);
        midlet.writeInt(cloudOffset);
        midlet.writeIntArray(waveHeights);
        midlet.writeInt(waveOffset);
        midlet.writeInt(currentVelocity);
        midlet.writeInt(cameraBase);
        midlet.writeInt(scrollPosition);
        midlet.writeInt(speed);
        midlet.writeInt(timerTicks);
        midlet.writeInt(segmentCount);
        midlet.writeInt(segmentIndex);
        midlet.writeInt(segmentSlope);
        midlet.writeIntArray(segments);
        midlet.writeIntArray(particles);
    }

    /**
     * Reads the state byte that saveState writes first; it must be called before loadState so the
     * following ints line up.
     */
    public byte loadScreenState() {
        return (byte)midlet.readUnsignedByte();
    }

    /**
     * Reads the values in saveState's order after loadScreenState; the arrays are replaced by the
     * stored ones, so their lengths come from the saved data.
     */
    public void loadState() {
        raceScore = midlet.readInt();
        scrollSpeed = midlet.readInt();
        starOffset = midlet.readInt();
        skyOffset = midlet.readInt();
        hillOffset = midlet.readInt();
        cloudOffset = midlet.readInt();
        waveHeights = midlet.readIntArray();
        waveOffset = midlet.readInt();
        currentVelocity = midlet.readInt();
        cameraBase = midlet.readInt();
        scrollPosition = midlet.readInt();
        speed = midlet.readInt();
        timerTicks = midlet.readInt();
        segmentCount = midlet.readInt();
        segmentIndex = midlet.readInt();
        segmentSlope = midlet.readInt();
        segments = midlet.readIntArray();
        particles = midlet.readIntArray();
    }

    /**
     * Records each sheet's frameIndex, with -1 for a null sheet, keeps the result in spriteStates
     * and writes it.
     */
    public void saveSprites(SpriteSheet[] sprites) {
        spriteStates = new int[sprites.length];
        
        for (int i = 0; i < spriteStates.length; i++) {
            if (sprites[i] != null) {
                spriteStates[i] = sprites[i].frameIndex;
            } else {
                spriteStates[i] = -1;
            }
        }
        
        midlet.writeIntArray(spriteStates);
    }

    /**
     * Restore sprite animation frames from saved state.
     */
    public void restoreSprites(SpriteSheet[] sprites) {
        // Works from the spriteStates field, not the stream, so it does nothing until that field
        // has been filled, as saveSprites does.
        if (spriteStates != null) {
            for (int i = 0; i < sprites.length; i++) {
                // A sheet that was not loaded when saved (-1) keeps its frame.
                if (sprites[i] != null && spriteStates[i] != -1) {
                    sprites[i].frameIndex = spriteStates[i];
                }
            }
        }
    }
}
