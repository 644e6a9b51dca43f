/*
 * Runs one race screen. handleInput advances a per-tick state machine keyed by screenState:
 * resource loading, an intro, the lane section, a finish run-in and a final slide. changeScreen
 * runs each state's entry actions, and paint draws whatever the current state needs. Most methods
 * share speed, scrollPosition, the flags bitfield, the packed cursor and the lanes array. The
 * loading phases read the offset tables, so loadTables must run before them. saveState and
 * readState move the fields in the same order.
 */
package unnamed;

import com.nokia.mid.appl.adrace.ArMIDlet;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen
	extends GameScreen2
{
	/**
	 * Animation frame inside the current playerMode; the running modes cycle it through 0..7, and
	 * mode changes usually reset it to 0.
	 */
	public int	frame;

	/**
	 * Player x in pixels: 54 at start, slides to 20 in state 8 and back to 54 in state 10, then
	 * moves right by 4 per tick in state 12 until 188.
	 */
	public int	playerX;

	/**
	 * Written by paint from the wave height plus laneY before paintMeter reads it, so the meter
	 * follows the player each frame.
	 */
	public int	labelY;

	/**
	 * Signed sway position; every reader clamps it to -0x7FFF..0x7FFF before use.
	 */
	public int	swayPos;

	/**
	 * -1 means no sway target; otherwise updateSwing eases swayPos toward it and resets this to -1
	 * once they are equal.
	 */
	public int		swayTarget	= -1;
	/**
	 * -1 means no target; otherwise updateMode eases speed toward it, and several states wait for
	 * it to return to -1.
	 */
	public int targetSpeed;

	/**
	 * Speed restored after a stun; changeScreen sets it from progress when state 8 begins.
	 */
	public int	homeSpeed;

	/**
	 * Mode 4 cycles this through 5, 6, 7, 4; paintCharacter hides the player while bit 1 is set,
	 * so the player shows for two ticks and hides for two.
	 */
	public byte blinkPhase;

	/**
	 * Slope band from updateMode, 0..4, with 2 as level; it also selects the laneOffsets row and
	 * the body frames in paintCharacter.
	 */
	public int		tiltState	= 2;
	/**
	 * Index into noteTable of the note lane under laneY, found by a ±7 pixel search each tick.
	 */
	public int noteIndex;

	/**
	 * Vertical lane offset; updateMode moves it one pixel per tick toward targetLane.
	 */
	public int	laneY;

	public int targetLane;
	public int timer;

	/**
	 * Bit 1 start marker, 2 finish marker, 4 finish marker animating, 8 draw sprites 9/10, 0x20
	 * draw sprite 8, 0x40 digit fade running, 0x80 first spawn done, 0x100/0x200 lane moving
	 * up/down, 0x400 meter shown, 0x1000 state-5 sound played.
	 */
	public int flags;

	/**
	 * High bits hold the fading digits' x offset and the low four bits their alpha.
	 */
	public int fxState;

	/**
	 * Marker state: animation frame in the high 16 bits, x position in 1/64 pixel in the low 16
	 * bits (shifted right by 6 to draw).
	 */
	public int		cursor;
	/**
	 * Player behaviour: 0 idle, 1 running, 2 lane running, 3 hit for six ticks, 5 stunned until
	 * stopped, 4 blinking recovery, 7 finish animation.
	 */
	public byte playerMode;

	/**
	 * scrollPosition value at which moveLanes spawns the next lane entry.
	 */
	public int spawnTimer;

	// lane entry: bit 31 active, bit 30 hit, bits 16-23 kind, bits 8-15 note, bits 0-7 position
	public int lanes[];
	/**
	 * High 16 bits count spawned entries and low 16 bits count hits; state 12 turns both into a
	 * bonus.
	 */
	public int score;

	/**
	 * Low nibble is the swing direction (1 or 2); bits 0x10 and 0x20 latch the key press for that
	 * direction until the next turnaround.
	 */
	public byte dir;

	/**
	 * Boost still to add to speed; updateMode pays it out a quarter of jumpTotal per tick.
	 */
	public int	jumpLeft;

	/**
	 * Amount updateMode takes off speed each tick while running; updateSwing recomputes it.
	 */
	public int	accel;

	public int jumpTotal;

	/**
	 * startGame puts a random row 8..11 in the high half and leaves the low half 0.
	 */
	public int	pathIndex;

	/**
	 * Position inside the current trackTable row; updateSwing wraps it to the row length and
	 * advances it at each turnaround.
	 */
	public int	animIndex;

	/**
	 * Read as offset/length pairs: entry extraCount<<1 is a stream offset and the next entry its
	 * length, one pair per sprites2 slot.
	 */
	public static int	headerOffsets[];

	public SpriteSheet	sprites2[];

	public Image	images2[][];

	/**
	 * Offset/length pairs for the items sprite streams, laid out like headerOffsets.
	 */
	public static int			itemOffsets[];

	public SpriteSheet	items[];

	/**
	 * The 55x7 meter panel as ARGB4444 pixels, built once in loading phase 1.
	 */
	public short panelPixels[];

	/**
	 * A 9x9 ARGB4444 digit image whose alpha nibbles drawTintedDigits rewrites before each draw.
	 */
	public static short digitPixels[];

	/**
	 * Four bytes per tilt index: x and y of the first accessory, then x and y of the second,
	 * relative to the player.
	 */
	public static byte laneOffsets[];

	/**
	 * Rows of x,y byte pairs for sparkle pixels near the first accessory, one row per frame 0..2.
	 */
	public static byte hitPointsA[][];

	/**
	 * Same layout as hitPointsA, placed relative to the second accessory.
	 */
	public static byte hitPointsB[][];

	/**
	 * Extra x shift for the idle body sprite, per tilt index.
	 */
	public static int legOffsets[];

	/**
	 * The y positions of the note lanes; lane entries store one of these as their note.
	 */
	public static int noteTable[];

	/**
	 * Vertical lift per entry kind, subtracted when paintNotes places an entry.
	 */
	public static int dropOffsets[];

	/**
	 * Rows of per-tick sway steps; updateSwing picks the row from the low half of pathIndex.
	 */
	public static int trackTable[][];

	public static byte demoHints[][];

	public GameScreen(ArMIDlet midlet)
	{
		super(midlet);
	}

	/**
	 * Fills every static table from the midlet's packed data by start index and count; the loading
	 * phases and painting read these tables, so this must run first.
	 */
	public static void loadTables()
	{
		headerOffsets = ArMIDlet.readInts(970, 96);
		itemOffsets = ArMIDlet.readInts(1066, 136);
		noteTable = ArMIDlet.readInts(1202, 12);
		trackTable = ArMIDlet.readIntTables(1214, 113);
		demoHints = ArMIDlet.readByteTables(1327, 39);
		digitPixels = ArMIDlet.readShorts(1366, 162);
		laneOffsets = ArMIDlet.readBytes(1528, 20);
		hitPointsA = ArMIDlet.readByteTables(1548, 18);
		hitPointsB = ArMIDlet.readByteTables(1566, 16);
		legOffsets = ArMIDlet.readInts(1582, 20);
		dropOffsets = ArMIDlet.readInts(1602, 52);
	}

	/**
	 * Stores the requested mode. If resources are loaded, it starts or resumes at once. Otherwise
	 * it allocates the sprite arrays and enters loading state 1, whose last phase calls startGame
	 * or resumeGame for this mode.
	 */
	public void setState(byte newMode)
	{
		mode = newMode;
		if (ready)
		{
			if (mode == 0)
			{
				startGame();
			}
			else if (mode == 1)
			{
				resumeGame();
			}
		}
		else
		{
			sprites2 = new SpriteSheet[12];
			images2 = new Image[2][];
			items = new SpriteSheet[17];
			changeScreen((byte)1);
		}
	}

	/**
	 * Drops the loaded graphics and clears ready, so the next setState reloads everything through
	 * state 1.
	 */
	public void release()
	{
		ready = false;
		changeScreen((byte)0);
		sprites2 = null;
		images2 = null;
		items = null;
		particles = null;
		images = null;
		waveHeights = null;
	}

	public void releaseFirstSprite()
	{
		if (sprites2[0] != null)
		{
			sprites2[0].releaseBuffers();
		}
	}

	/**
	 * Builds the wave before the segments and resets the race. flags becomes 1|8: start marker
	 * shown, intro sprites drawn. cursor 4736 puts the start marker at 4736>>6 = 74 pixels with
	 * frame 0.
	 */
	public void startGame()
	{
		allocWaveBuffers();
		initWave();
		allocSegments();
		buildSegments();

		flags = 0;
		flags |= 1;

		sprites2[9].frameIndex = 0;
		sprites2[10].frameIndex = 0;

		flags |= 8;
		flags &= ~0x400;
		lanes = new int[16];
		cursor = 4736;
		pathIndex = (randomBelow(4) + 8) << 16;
		raceScore = 0;
		score = 0;
		accel = 0;
		playerX = 54;
		dir = 2;
		fxState = 0;
		laneY = 20;
		targetLane = 20;
		changeScreen((byte)2);
	}

	/**
	 * Resumes from the saved state in level. A save made during loading restarts the race, and
	 * states 2 and 4 are re-entered. Any other state is restored directly with visible set, so
	 * handleInput waits for a key before play continues.
	 */
	public void resumeGame()
	{
		if (level == 1)
		{
			startGame();
		}
		else if (level == 2 || level == 4)
		{
			if (sprites2[0] != null)
			{
				sprites2[0].prepareBuffers();
			}
			changeScreen(level);
		}
		else
		{
			visible = true;
			resetAnimation();
			for (int i = 0; i < 3; i++)
			{
				sprites2[i].restorePalette();
				midlet.recolorSprite(sprites2[i], midlet.playerRacer);
				sprites2[i].prepareBuffers();
			}
			if (sprites2[0] != null)
			{
				sprites2[0].prepareBuffers();
			}
			screenState = level;
		}
	}

	/**
	 * Must read in exactly the order saveState writes; byte fields are read unsigned and narrowed
	 * back to byte.
	 */
	public void readState()
	{
		level = loadScreenState();
		loadState();
		frame = midlet.readInt();
		playerX = midlet.readInt();
		labelY = midlet.readInt();
		swayPos = midlet.readInt();
		swayTarget = midlet.readInt();
		targetSpeed = midlet.readInt();
		homeSpeed = midlet.readInt();
		blinkPhase = (byte)midlet.readUnsignedByte();
		tiltState = midlet.readInt();
		noteIndex = midlet.readInt();
		laneY = midlet.readInt();
		targetLane = midlet.readInt();
		timer = midlet.readInt();
		flags = midlet.readInt();
		fxState = midlet.readInt();
		cursor = midlet.readInt();
		playerMode = (byte)midlet.readUnsignedByte();
		spawnTimer = midlet.readInt();
		lanes = midlet.readIntArray();
		score = midlet.readInt();
		dir = (byte)midlet.readUnsignedByte();
		jumpLeft = midlet.readInt();
		accel = midlet.readInt();
		jumpTotal = midlet.readInt();
		pathIndex = midlet.readInt();
		animIndex = midlet.readInt();
	}

	public void saveState()
	{
		// level is refreshed from screenState first; readState recovers it through loadScreenState
		// and resumeGame branches on it.
		level = screenState;
		super.saveState();
		midlet.writeInt(frame);
		midlet.writeInt(playerX);
		midlet.writeInt(labelY);
		midlet.writeInt(swayPos);
		midlet.writeInt(swayTarget);
		midlet.writeInt(targetSpeed);
		midlet.writeInt(homeSpeed);
		midlet.writeByte(blinkPhase);
		midlet.writeInt(tiltState);
		midlet.writeInt(noteIndex);
		midlet.writeInt(laneY);
		midlet.writeInt(targetLane);
		midlet.writeInt(timer);
		midlet.writeInt(flags);
		midlet.writeInt(fxState);
		midlet.writeInt(cursor);
		midlet.writeByte(playerMode);
		midlet.writeInt(spawnTimer);
		midlet.writeIntArray(lanes);
		midlet.writeInt(score);
		midlet.writeByte(dir);
		midlet.writeInt(jumpLeft);
		midlet.writeInt(accel);
		midlet.writeInt(jumpTotal);
		midlet.writeInt(pathIndex);
		midlet.writeInt(animIndex);
	}

	/**
	 * Cleanup for target 4 runs before the superclass switches state; every other action runs
	 * after it, so the new state is already current.
	 */
	public boolean changeScreen(byte target)
	{
		switch (target)
		{
			case 4:
				segments = null;
				particleFrames = null;
				images2[1] = null;
				items = null;
				tiltState = 2;
				break;
		}
		super.changeScreen(target);
		switch (target)
		{
			case 2:
				// Height of the intro reveal; paint's state 2 lowers it by 5 per frame, so the
				// reveal takes ten frames. Falls through to share the setup with state 4.
				phase = 50;
			case 4:
				if (target == 4)
					phase = 0;
				for (int i = 0; i < 3; i++)
				{
					sprites2[i].tint(false);
					sprites2[i].prepareBuffers();
				}
				speed = 0x08000;
				targetSpeed = -1;
				playerMode = 1;
				break;
			case 3:
				for (int i = 0; i < 3; i++)
				{
					sprites2[i].restorePalette();
					midlet.recolorSprite(sprites2[i], midlet.playerRacer);
					sprites2[i].prepareBuffers();
				}
				break;
			case 5:
				playerMode = 0;
				frame = 0;
				speed = 0;
				targetSpeed = -1;
				break;
			case 6:
				sprites2[9].frameIndex = 0;
				sprites2[10].frameIndex = 0;
				accel = 0;
				break;
			case 7:
				flags &= ~8;
				flags |= 0x400;
				break;
			case 8:
				flags &= ~0x40;
				flags &= ~0x400;
				swayTarget = 0;
				// The low nibble of progress sets the home speed: 0 gives 2<<13 = 0x4000, and from
				// 7 on it is held at the 0x10000 clamp in updateMode, so the speed can reach it.
				homeSpeed = Math.min((midlet.progress & 0xF) + 2 << 13, 0x10000);
				if (speed != homeSpeed)
					targetSpeed = homeSpeed;
				accel = 0;
				break;
			case 9:
				// The first entry spawns 512..1023 scroll units after the lane section begins.
				spawnTimer = scrollPosition + 512 + randomBelow(512);
				accel = 0;
				midlet.playSound(1, 1);
				break;
			case 10:
				midlet.stopSound();
				swayPos = 0;
				accel = 0;
				break;
			case 11:
				// Resets the scroll counter for the run-in; advanceDistance is not called in state
				// 11, so this value is not clamped there.
				scrollPosition = 0x10000;
				targetSpeed = 0x8000;
				swayTarget = 0;
				accel = 0;
				targetLane = 15;
				flags &= ~0x400;
				break;
			case 12:
				midlet.playSound(2, 1);
				speed = 0;
				targetSpeed = -1;
				accel = 0;
				int spawned = score >> 16;
				// The bonus scales with the share of spawned entries that were not hit; spawned+1 keeps
				// the divisor from being zero when nothing spawned, e.g. 4 spawned and 1 hit gives
				// 50000*3/5 = 30000.
				int gain = 50000 * (spawned - (score & 0xFFFF)) / (spawned + 1);
				raceScore += gain;
				// Ticks under 599 add 83 each; past 599 the result is negative and lowers raceScore.
				int timeBonus = 83 * (599 - timerTicks);
				raceScore += timeBonus;
				// The summed race score and bonuses are divided by 10 once.
				raceScore /= 10;
				break;
		}
		return true;
	}

	public void handleInput()
	{
		super.handleInput();
		if (midlet.state == 1)
			return;
		// While visible is set, ticks only wait for a key and the game does not advance.
		if (visible)
		{
			if (midlet.consumeKeys())
				visible = false;
			return;
		}
		int i;
		switch (screenState)
		{
			case 1: // resources are loaded one step per tick
				if (phase == 0)
				{
					images2[1] = new Image[3];
					images2[1][0] = ArMIDlet.createPixelImage(128, 35, 0xFFFFFF); // canvas re-used for compositing
					images2[1][1] = ArMIDlet.loadImage(12906, 345);
					phase++;
				}
				else if (phase == 1)
				{
					Image face = ArMIDlet.loadImage(11546, 1360);
					Graphics g = images2[1][0].getGraphics();
					drawHeader(g, face);
					drawScoreBanner(g, face, 84);
					drawSlider(g, face);
					g.setColor(0x000000);

					// Outlines the speed bar and fills it with a gradient, each clipped to its own
					// rectangle.
					g.setClip(26, 7, 55, 7);
					g.drawRect(26, 7, 54, 6);
					g.setClip(27, 8, 53, 6);
					drawGradientBar(g, 27, 8, 54, 0);

					g.setClip(3, 6, 19, 9);
					g.drawImage(face, 3, -5, Graphics.TOP | Graphics.LEFT);
					images2[1][2] = ArMIDlet.createPixelImage(55, 7, 0xFFFFFF); // released after this phase
					g = images2[1][2].getGraphics();
					g.setColor(0x80000000);
					g.drawRect(0, 0, 54, 6);
					drawGradientBar(g, 1, 1, 27, 2);
					// The right half is the same gradient drawn flipped, so the bar is symmetric
					// about its centre.
					Image mirrored = Image.createImage(27, 5);
					drawGradientBar(mirrored.getGraphics(), 0, 0, 29, 2);
					DirectUtils.getDirectGraphics(g).drawImage(mirrored, 27, 1, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
					panelPixels = new short[55 * 7];
					DirectUtils.getDirectGraphics(g).getPixels(panelPixels, 0, 55, 0, 0, 55, 7,
							DirectGraphics.TYPE_USHORT_4444_ARGB);
					// Forces every pixel's alpha nibble to 0xA, so the whole panel is drawn partly
					// transparent.
					for (i = 0; i < panelPixels.length; i++)
						panelPixels[i] = (short)(0xA000 | (panelPixels[i] & 0xFFF));
					images2[1][2] = null;
					phase++;
				}
				else if (phase == 2)
				{
					ArMIDlet.loadResource((byte)4);
					extraCount = 0;
					phase++;
				}
				else if (phase == 3)
				{
					// One particular stream offset needs resource 3 loaded before its sprite is
					// read.
					if (headerOffsets[extraCount << 1] == 0x4599)
					{
						ArMIDlet.loadResource((byte)3);
					}
					sprites2[extraCount] = SpriteSheet.loadSprite(ArMIDlet.openStream(headerOffsets[extraCount << 1],
							headerOffsets[(extraCount << 1) + 1]), (0xFBF >> extraCount & 1) == 1);
					midlet.recolorSprite(sprites2[extraCount], midlet.playerRacer);
					if (++extraCount >= sprites2.length)
					{
						extraCount = 0;
						phase++;
					}
				}
				else if (phase == 4)
				{
					ArMIDlet.loadResource((byte)2);
					phase++;
				}
				else if (phase == 5)
				{
					items[extraCount] = SpriteSheet.loadSprite(ArMIDlet.openStream(itemOffsets[extraCount << 1],
							itemOffsets[(extraCount << 1) + 1]), true);
					if (++extraCount >= items.length)
					{
						extraCount = 0;
						phase++;
					}
				}
				else if (phase == 6)
				{
					ArMIDlet.loadResource((byte)-1);
					// Each palette change takes its own tick, which spreads the loading work over
					// frames.
					items[3].replaceColor((short)0xF482, (short)0xF863);
					phase++;
				}
				else if (phase == 7)
				{
					items[2].replaceColor((short)0xF7A6, (short)0xF642);
					phase++;
				}
				else if (phase == 8)
				{
					// Prepares one sprite per tick, as the load phases do.
					sprites2[extraCount].prepareBuffers();
					if (++extraCount >= sprites2.length)
					{
						extraCount = 0;
						phase++;
					}
				}
				else if (phase == 9)
				{
					// extraCount is not reset here because phase 10 does not use it.
					items[extraCount].prepareBuffers();
					if (++extraCount >= items.length)
						phase++;
				}
				else if (phase == 10)
				{ // pre-render eight random particle frames from item sprite 3
					// Each particle frame is one eighth of the sprite's width and two rows tall;
					// particleSize keeps width in the high 16 bits and height in the low 16.
					int w = items[3].frameWidth / 8, h = items[3].frameStride * 2;
					particleFrames = new short[8][];
					particleSize = (w & 0xffff) << 16 | (h & 0xffff);
					for (i = 0; i < particleFrames.length; i++)
					{
						Graphics g = ArMIDlet.createPixelImage(w, h, 0x000000).getGraphics();
						DirectGraphics gx = DirectUtils.getDirectGraphics(g);
						// The top half comes from a random eighth of the sprite. The bottom half
						// comes from another random eighth, rotated 180 degrees and drawn one
						// frameStride down.
						items[3].draw(gx, -(w * randomBelow(8)), 0, 0);
						items[3].draw(gx, -(w * randomBelow(8)), items[3].frameStride, DirectGraphics.ROTATE_180);
						particleFrames[i] = new short[w * h];
						gx.getPixels(particleFrames[i], 0, w, 0, 0, w, h, DirectGraphics.TYPE_USHORT_4444_ARGB);
					}
					// The source sprite is dropped once the frames exist; paintNotes only uses
					// item slots from 4 up.
					items[3] = null;
					ready = true;
					if (mode == 0)
						startGame();
					else if (mode == 1)
						resumeGame();
				}
				break;
			case 4:
			case 2:
				updateMode();
				break;
			case 3:
				changeScreen((byte)5);
				break;
			case 5:
				// The sound plays once because flag 0x1000 stays set; after 24 frames the intro
				// moves on to state 6.
				if (frameCount > 18 && (flags & 0x1000) == 0)
				{
					midlet.playSound(8, 1);
					flags |= 0x1000;
				}
				if (frameCount > 24)
				{
					changeScreen((byte)6);
				}
				updateMode();
				updateBackground();
				if ((frameCount & 1) == 0)
					sprites2[7].nextFrame();
				break;
			case 6:
				// Finds the note within 7 pixels of laneY; when none matches, noteIndex ends at
				// noteTable.length.
				for (noteIndex = 0; noteIndex < noteTable.length; noteIndex++)
				{
					if (laneY >= noteTable[noteIndex] - 7 && laneY <= noteTable[noteIndex] + 7)
						break;
				}
				// Sprite 9 steps through its frames with short vibrations, then sprite 10 does.
				// The check for sprite 10's last frame comes before its advance, so that frame
				// shows for a tick before state 7.
				if (sprites2[9].frameIndex < sprites2[9].frameCount - 1)
				{
					midlet.vibrate(100);
					sprites2[9].nextFrame();
				}
				else if (sprites2[10].frameIndex == sprites2[10].frameCount - 1)
				{
					midlet.vibrate(300);
					changeScreen((byte)7);
				}
				else if (sprites2[10].frameIndex < sprites2[10].frameCount - 1)
				{
					sprites2[10].nextFrame();
				}
				// falls through into the regular gameplay update
			case 7:
				if ((flags & 1) != 0)
				{ // scroll the start marker off the screen
					// The frame half is kept and only the position moves, by speed>>7; at full
					// speed 0x10000 that is 512 units, or 8 pixels, per tick.
					i = cursor >> 16 & 0xFFFF;
					short markerPos = (short)((short)(cursor & 0xFFFF) - (speed >> 7));
					cursor = (i << 16) + (markerPos & 0xFFFF);
					// Once the position goes negative the marker is off screen and is no longer
					// drawn.
					if (markerPos < 0)
						flags &= ~1;
				}
				updateWave();
				moveLanes();
				updateParticles();
				updateBackground();
				tickClock();
				updateSwing();
				updateMode();
				advanceDistance();
				if ((frameCount & 1) == 0)
					sprites2[7].nextFrame();
				break;
			case 8:
				// The player slides left 2 pixels per tick and is clamped at 20; state 9 starts
				// only when the speed easing has also finished.
				if (playerX > 20)
				{
					playerX -= 2;
				}
				if (playerX < 20)
				{
					playerX = 20;
				}
				if (targetSpeed == -1 && playerX == 20)
					changeScreen((byte)9);
				for (noteIndex = 0; noteIndex < noteTable.length; noteIndex++)
				{
					if (laneY >= noteTable[noteIndex] - 7 && laneY <= noteTable[noteIndex] + 7)
						break;
				}
				updateWave();
				moveLanes();
				updateParticles();
				updateBackground();
				tickClock();
				updateMode();
				advanceDistance();
				break;
			case 10:
				for (noteIndex = 0; noteIndex < noteTable.length; noteIndex++)
				{
					if (laneY >= noteTable[noteIndex] - 7 && laneY <= noteTable[noteIndex] + 7)
						break;
				}
				// The run back to x=54 starts only after every lane entry has left the screen or
				// expired.
				boolean entryActive = false;
				for (i = 0; i < 16; i++)
				{
					if ((lanes[i] & 0x80000000) != 0)
					{
						entryActive = true;
						break;
					}
				}
				if (!entryActive)
				{
					if (playerX < 54)
					{
						playerX += 2;
					}
					if (playerX > 54)
					{
						playerX = 54;
					}
					if (playerX == 54)
						changeScreen((byte)7);
				}
				// falls through into the lane steering update
			case 9:
				for (noteIndex = 0; noteIndex < noteTable.length; noteIndex++)
				{
					if (laneY >= noteTable[noteIndex] - 7 && laneY <= noteTable[noteIndex] + 7)
						break;
				}
				i = noteIndex;
				if (playerMode == 2 || playerMode == 4 || playerMode == 1)
				{
					// Up and down keys move one note slot, clamped to the ends of noteTable;
					// that note's lane becomes targetLane, which laneY steps toward.
					if ((midlet.keyPressed[2] && --i < 0))
						i = 0;
					if (midlet.keyPressed[8] && ++i >= noteTable.length)
						i = noteTable.length - 1;
				}
				// targetLane changes only when a key actually moved the index.
				if (i != noteIndex)
					targetLane = noteTable[i];
				updateWave();
				moveLanes();
				updateParticles();
				updateBackground();
				tickClock();
				updateMode();
				advanceDistance();
				break;
			case 11:
				// Once the player has stopped and the speed target is cleared, the finish marker
				// starts at 0x2FC0>>6 = 191 pixels, off screen to the right.
				if ((flags & 2) == 0 && currentVelocity == 0 && targetSpeed == -1)
				{
					flags |= 2;
					cursor = 0x2FC0;
					flags |= 0x20;
					sprites2[8].frameIndex = 0;
				}
				if ((flags & 0x20) != 0 && (frameCount & 1) == 0)
					sprites2[8].nextFrame();
				if ((flags & 2) != 0)
				{ // cursor: animation frame in the high half, position in the low half
					short markerPos;
					int markerFrame = cursor >> 16 & 0xFFFF;
					markerPos = (short)(cursor & 0xFFFF);
					// When the marker comes within 26 pixels of the player's front its animation
					// starts; -1 makes the next step show frame 0.
					if ((flags & 4) == 0 && (markerPos >> 6) <= playerX + 26)
					{
						flags |= 4;
						markerFrame = -1;
					}
					if ((flags & 4) != 0 && markerFrame < sprites2[11].frameCount - 1)
						markerFrame++;
					// Only the first pass with frame 0 switches to the finish animation, because
					// playerMode 7 blocks a repeat.
					if ((markerPos >> 6) <= 110 && frame == 0 && playerMode != 7)
					{
						sprites2[4].frameIndex = 0;
						playerMode = 7;
					}
					markerPos = (short)(markerPos - (speed >> 7));
					cursor = (markerFrame << 16) + (markerPos & 0xFFFF);
					if ((markerPos >> 6) <= 24)
					{
						changeScreen((byte)12);
					}
				}
				updateMode();
				moveLanes();
				updateBackground();
				updateWave();
				updateParticles();
				if ((frameCount & 1) == 0)
					sprites2[7].nextFrame();
				break;
			case 12:
				playerX += 4;
				i = cursor >> 16 & 0xFFFF;
				if ((flags & 4) != 0 && i < sprites2[11].frameCount - 1)
				{
					// Advances the marker's frame half and leaves its position unchanged.
					cursor = ((i + 1 << 16) & 0xFFFF0000) + (cursor & 0xFFFF);
				}
				if ((flags & 0x20) != 0 && (frameCount & 1) == 0)
					sprites2[8].nextFrame();
				// Leaving at x=188 takes the player past the 128-pixel screen before state 4 takes
				// over.
				if (playerX >= 188)
				{
					changeScreen((byte)4);
				}
				updateMode();
				updateBackground();
				if ((frameCount & 1) == 0)
					sprites2[7].nextFrame();
				break;
		}
	}

	protected void moveLanes()
	{
		// The first two free slots are recorded, so a double spawn has room.
		int freeA = -1, freeB = -1;
		for (int i = 0; i < 16; i++)
		{
			if ((lanes[i] & 0x80000000) == 0)
			{
				if (freeA == -1)
					freeA = i;
				else if (freeB == -1)
					freeB = i;
			}
		}
		int hi = (midlet.progress >> 4) & 0xF;
		int lo = midlet.progress & 0xF;
		if (freeA != -1 && screenState == 9 && scrollPosition > spawnTimer)
		{
			score += 0x10000;
			// Adding 0x10000 counts a spawn in score's high half. Higher progress nibbles widen
			// the random part: lo=2, hi=1 gives 1024 plus a value below 2560.
			spawnTimer += 1024 + randomBelow(1024 + lo * 512 + hi * 512);
			int kind = randomBelow(13);
			int slot = randomBelow(noteTable.length);
			if ((flags & 0x80) == 0)
			{ // the first spawn avoids slot 1
				while (slot == 1)
				{
					slot = randomBelow(noteTable.length);
				}
			}
			byte note = (byte)noteTable[slot];
			// New entries start at position 127, the right edge, with the active bit set and the
			// hit bit clear.
			lanes[freeA] = 0x80000000 + ((kind & 0xFF) << 16) + ((note & 0xFF) << 8) + 127;
			if ((flags & 0x80) != 0 && randomBelow(1024) > 768 && freeB != -1)
			{ // sometimes spawn a second entry on the next slot
				// The partner entry takes the next kind and the next lane, wrapping kind 13 to 1
				// and the lane to 0.
				if (++kind == 13)
					kind = 1;
				if (++slot == noteTable.length)
					slot = 0;
				note = (byte)noteTable[slot];
				lanes[freeB] = 0x80000000 + ((kind & 0xFF) << 16) + ((note & 0xFF) << 8) + 127;
			}
			flags |= 0x80;
		}
		int i;
		for (i = 0; i < 16; i++)
		{
			if ((lanes[i] & 0x80000000) != 0)
			{
				int laneKind = (lanes[i] >> 16) & 0xFF;
				byte pos = (byte)(lanes[i] & 0xFF);
				int tag = (lanes[i] >> 24) & 0x3F;
				byte note = (byte)((lanes[i] >> 8) & 0xFF);
				// The position is a signed byte that drops by speed>>13, 8 per tick at full speed;
				// below -32 the slot is freed.
				pos -= speed >> 13;
				if (pos < -32)
				{
					lanes[i] = 0;
				}
				else
				{
					// Rebuilding keeps the active and hit bits and the tag, so only the position
					// changes.
					lanes[i] = (lanes[i] & 0xC0000000) | ((tag & 0x3F) << 24) | ((laneKind & 0xFF) << 16)
							| ((note & 0xFF) << 8) | (pos & 0xFF);
				}
				// collision with the player
				if ((lanes[i] & 0x40000000) == 0 && playerMode != 3 && playerMode != 4 && playerMode != 5
						&& noteTable[noteIndex] == note
						&& (((playerX + 28 >= pos && playerX + 28 <= pos + 8)
						|| (playerX - 2 >= pos && playerX - 2 <= pos + 8))))
				{
					lanes[i] |= 0x40000000;
					playerMode = 3;
					midlet.playSound(0, 1);
					midlet.vibrate(800);
					targetSpeed = 0;
					frame = 0;
					// score++ counts the hit in the low half, which state 12 compares with the
					// spawn count.
					score++;
				}
			}
		}
	}

	protected void advanceDistance()
	{
		// Distance grows by speed>>9, up to 128 per tick, and is capped at 65535. Reaching the cap
		// finishes the current section: state 7 goes to 11 and state 9 goes to 10.
		scrollPosition += (speed >> 9);
		if (scrollPosition > 65535)
		{
			scrollPosition = 65535;
			if (screenState == 7)
				changeScreen((byte)11);
			else if (screenState == 9)
				changeScreen((byte)10);
		}
	}

	protected void updateMode()
	{
		// Speed moves 1535 per tick and snaps to the target when it comes within 1538. On the tick
		// after it matches, the target resets to -1. Ignoring other changes, 0x8000 down to 0
		// snaps on the 22nd tick and clears on the 23rd.
		if (targetSpeed != -1)
		{
			if (targetSpeed < speed)
			{
				speed = speed - 1538 < targetSpeed ? targetSpeed : speed - 1535;
			}
			else if (targetSpeed > speed)
			{
				speed = speed + 1538 > targetSpeed ? targetSpeed : speed + 1535;
			}
			else
			{
				targetSpeed = -1;
			}
		}
		int swayOffset;
		switch (playerMode)
		{
			case 0:
				if ((frameCount & 7) == 0)
				{
					if (frame == 0)
						frame = 1;
					else
						frame = 0;
				}
				if (jumpLeft > 0 || speed > 0)
				{
					playerMode = 1;
					frame = 0;
				}
				break;
			case 1:
				if (screenState == 7)
				{
					// swayOffset 0..0xFFFE shifted right by 14 gives 0..3; direction 2 uses that
					// frame, direction 1 mirrors it to 7..4. swayPos 0 gives 1 or 6.
					swayOffset = (swayPos < -0x7FFF ? -0x7FFF : (swayPos > 0x7FFF ? 0x7FFF : swayPos)) + 0x7FFF;
					switch (dir & 0xF)
					{
						case 1:
							frame = 7 - (swayOffset >> 14);
							break;
						case 2:
							frame = swayOffset >> 14;
							break;
					}
				}
				// The boost is paid in four equal quarters; updateSwing rounds jumpTotal to a
				// multiple of 4, so jumpLeft ends at exactly 0.
				if (jumpLeft != 0)
				{
					speed += jumpTotal >> 2;
					jumpLeft -= jumpTotal >> 2;
				}
				else if (screenState == 11 || screenState == 9 || screenState == 10 || screenState == 2
					|| screenState == 4)
				{
					frame++;
					if (frame == 8)
						frame = 0;
				}
				if (speed > 0)
					speed -= accel;
				if (speed == 0)
				{
					playerMode = 0;
					frame = 0;
				}
				if (screenState == 9 && frame == 2)
				{
					playerMode = 2;
				}
				break;
			case 2:
				frame++;
				if (frame >= 8)
					frame = 0;
				if (screenState != 9 && screenState != 8)
					playerMode = 1;
				break;
			case 3:
				frame++;
				// After six hit frames the stunned mode begins; resetting frameCount makes the
				// 36-tick wait there count from this moment.
				if (frame == 6)
				{
					playerMode = 5;
					frameCount = 0;
				}
				break;
			case 4:
				if (speed == homeSpeed)
					if (frame == 2)
					{
						playerMode = 2;
					}
				if (screenState != 9)
					playerMode = 1;
				frame++;
				if (frame >= 8)
					frame = 0;
				blinkPhase = (byte)((blinkPhase + 1 & 3) + 4);
				break;
			case 5:
				if ((frameCount & 7) == 0)
				{
					if (frame == 6)
						frame = 5;
					else
						frame = 6;
				}
				// Recovery starts only after the player has stopped and 36 ticks have passed, then
				// speed eases back to homeSpeed.
				if (speed == 0 && frameCount > 36)
				{
					targetSpeed = homeSpeed;
					playerMode = 4;
				}
				break;
			case 7:
				sprites2[4].nextFrame();
				frame++;
				if (frame >= 8)
					frame = 0;
				break;
		}
		if (speed < 0)
			speed = 0;
		if (speed > 0x10000)
			speed = 0x10000;
		// Lane changes freeze while hit or stunned; the 0x100/0x200 flags tell paintCharacter
		// which way the lane is moving.
		if (playerMode != 3 && playerMode != 5)
		{
			if (targetLane < laneY)
			{
				laneY--;
				flags |= 0x100;
				flags &= ~0x200;
			}
			else if (targetLane > laneY)
			{
				laneY++;
				flags |= 0x200;
				flags &= ~0x100;
			}
			else
			{
				flags &= ~0x100;
				flags &= ~0x200;
			}
		}
		// wave slope under the player
		int slope = (waveHeights[wrap(waveOffset + 32 + 63, 192)] - waveHeights[wrap(waveOffset + 32 + 65, 192)]) / 4;
		if (slope <= 32 && slope >= -32)
		{
			tiltState = 2;
			// The low half of pathIndex selects the trackTable row; its high half holds the row
			// picked at start (8..11), which the uphill branches below copy back into the low
			// half.
			pathIndex = (pathIndex & ~0xFFFF) | ((speed >> 13) & 7);
			// Flat ground picks the trackTable row from speed>>13 & 7, e.g. speed 0xC000 gives row
			// 6, and ends the lane section.
			if (screenState == 9)
				changeScreen((byte)10);
		}
		else if (slope > 32 && slope <= 100)
		{
			pathIndex = (pathIndex & ~0xFFFF) | ((speed >> 13) & 7);
			// Positive bands pick the row from speed as the flat band does, and entering one from
			// state 7 starts the lane run-in.
			if (tiltState != 3)
			{
				tiltState = 3;
				if (screenState == 7)
					changeScreen((byte)8);
			}
		}
		else if (slope > 100)
		{
			pathIndex = (pathIndex & ~0xFFFF) | ((speed >> 13) & 7);
			if (tiltState != 4)
			{
				tiltState = 4;
				if (screenState == 7)
					changeScreen((byte)8);
			}
		}
		else if (slope < -32 && slope >= -100)
		{
			// Negative bands restore the starting row from the high half and end the lane section,
			// but only when the band changes.
			if (tiltState != 1)
			{
				tiltState = 1;
				pathIndex = (pathIndex & ~0xFFFF) | (pathIndex >> 16);
				if (screenState == 9)
					changeScreen((byte)10);
			}
		}
		else if (slope < -100 && tiltState != 0)
		{
			tiltState = 0;
			pathIndex = (pathIndex & ~0xFFFF) | (pathIndex >> 16);
			if (screenState == 9)
				changeScreen((byte)10);
		}
	}

	protected void updateSwing()
	{
		// Eases swayPos in the same steps as updateMode eases speed; the rest runs only in state
		// 7.
		if (swayTarget != -1)
		{
			if (swayPos > swayTarget)
			{
				swayPos = swayPos - 1538 < swayTarget ? swayTarget : swayPos - 1535;
			}
			else if (swayPos < swayTarget)
			{
				swayPos = swayPos + 1538 > swayTarget ? swayTarget : swayPos + 1535;
			}
			else
			{
				swayTarget = -1;
			}
		}
		if (screenState != 7)
			return;
		animIndex = animIndex % trackTable[pathIndex & 0xFFFF].length;
		int step = trackTable[pathIndex & 0xFFFF][animIndex];
		int swayOffset = (swayPos < -0x7FFF ? -0x7FFF : (swayPos > 0x7FFF ? 0x7FFF : swayPos)) + 0x7FFF;
		int jumped = 0;
		int force = 0;
		switch (dir & 0xF)
		{
			case 1:
				// force is the distance still to travel to the far end, in units of 1024, so
				// pressing late in a swing gives a small force.
				force = abs(-0x7FFF - swayPos) >> 10;
				if ((dir & 0x10) == 0 && midlet.keyPressed[4])
				{
					dir |= 0x10;
					dir &= ~0x20;
					jumped = 1;
				}
				swayPos -= step;
				// The turn happens only if the key was pressed this swing; otherwise swayPos keeps
				// running past the end and accel rises.
				if (swayPos < -0x7FFF && (dir & 0x10) != 0)
				{ // turn AROUND
					dir = (byte)((dir & 0xF0) | 2);
					swayPos = -0x7FFF;
					accel = 0;
					animIndex++;
				}
				// Precedence makes this (128+speed)>>7: at speed 0x8000 that is 257, plus step>>6.
				accel = (128 + speed >> 7) + (step >> 6);
				if (swayPos < -0x8000 || (dir & 0x10) != 0)
				{
					accel = 2048 - (speed >> 5) + (step >> 4) + ((swayPos >> 4) & 0x100);
				}
				break;
			case 2:
				force = abs(0x7FFF - swayPos) >> 10;
				if ((dir & 0x20) == 0 && midlet.keyPressed[6])
				{
					dir |= 0x20;
					dir &= ~0x10;
					jumped = 1;
				}
				swayPos += step;
				if (swayPos > 0x7FFF && (dir & 0x20) != 0)
				{ // turn AROUND
					dir = (byte)((dir & 0xF0) | 1);
					swayPos = 0x7FFF;
					accel = 0;
					animIndex++;
				}
				accel = (128 + speed >> 7) + (step >> 6);
				if (swayPos > 0x7FFF || (dir & 0x20) != 0)
				{
					accel = 1979 - (speed >> 5) + (step >> 4) + ((swayPos >> 4) & 0x100);
				}
				break;
		}
		if ((flags & 0x40) != 0)
		{ // fade out the effect stored in the low four bits
			int alpha;
			alpha = fxState & 0xF;
			alpha -= 4;
			// Alpha drops 15, 11, 7, 3 and then ends, so the digits fade over four ticks.
			if (alpha <= 0)
			{
				flags &= ~0x40;
				alpha = 0;
			}
			fxState = (fxState & ~0xF) | (alpha & 0xF);
		}
		if (jumped != 0)
		{
			flags |= 0x40;
			// fxState packs a digit x-offset above the low four bits and an alpha in the low four;
			// swayOffset spans 0..0xFFFE, so (13312*swayOffset)>>24 is about 0..52, giving offsets 23..75, and 0xF
			// starts the alpha fully opaque.
			fxState = ((23 + ((13312 * swayOffset) >> 24)) << 4) | 0xF;
			// A smaller force gives a bigger boost: force 10 gives fx 22, and 409*22 = 8998 rounds
			// up to 9000. From a standstill the boost is at least 3*409, rounded to 1228.
			int fx = 32 - (force > 32 ? 32 : force);
			if (speed <= 0)
				fx = fx < 3 ? 3 : fx;
			jumpLeft = 409 * fx;
			jumpLeft = jumpLeft + 3 & ~3;
			jumpTotal = jumpLeft;
		}
	}

	public void paint(Graphics gx)
	{
		super.paint(gx);
		DirectGraphics g = DirectUtils.getDirectGraphics(gx);
		// Every state draws into the full 128x128 screen; states 1 and 2 narrow the clip
		// themselves.
		gx.setClip(0, 0, 128, 128);
		switch (screenState)
		{
			case 1:
				// The angle -(frameCount*360)>>6 turns the loading icon once every 64 frames.
				drawTimerIcon(gx, g, -((frameCount * 360) >> 6));
				break;
			case 2:
				if (phase > 0)
				{
					// The icon is drawn only in the top phase rows; the clip then covers the rows
					// below, and falls through to draw the character in state 4's way.
					gx.setClip(39, 54, 50, phase);
					drawTimerIcon(gx, g, 360);
					gx.setClip(39, 54 + phase, 50, 50 - phase);
					phase -= 5;
				}
			case 4:
				paintCharacter(gx, g, 54, 59, 2);
				break;
			default:
				paintBackground(gx, g);
				drawParticles(g);
				drawWave(gx, 0xFFCC9944);
				int pointerY = -1;
				short pointerX = 0;
				if ((flags & 1) != 0)
				{
					pointerX = (short)((cursor & 0xFFFF) >> 6);
					pointerY = getWaveHeight(pointerX) + 1;
					paintCursor(gx, g, pointerX, pointerY);
				}
				if ((flags & 2) != 0)
				{
					pointerX = (short)((cursor & 0xFFFF) >> 6);
					pointerY = getWaveHeight(pointerX) + 8;
					paintCursor(gx, g, pointerX, pointerY);
					sprites2[11].frameIndex = (cursor >> 16) & 0xFFFF;
					sprites2[11].draw(g, pointerX - 10, pointerY - 28, 0);
				}
				// Entries in lanes above the player are drawn before the player and the rest
				// after, so nearer entries overlap the player.
				paintNotes(gx, g, -40, laneY + 1);
				labelY = getWaveHeight(playerX) + laneY;
				paintCharacter(gx, g, playerX, labelY - 43, tiltState);
				paintNotes(gx, g, laneY + 1, 30);
				// The start and finish markers each draw a second pole offset from the first.
				if ((flags & 1) != 0)
					paintCursor(gx, g, pointerX - 24, pointerY + 28);
				if ((flags & 2) != 0)
					paintCursor(gx, g, pointerX - 13, pointerY + 13);
				if ((flags & 0x400) != 0)
					paintMeter(gx, g);
				if ((flags & 8) != 0)
				{
					sprites2[9].draw(g, 1, 23, 0);
					if (sprites2[9].frameIndex != 0)
					{
						sprites2[10].draw(g, 1 + 6, 23 + 3, 0);
					}
				}
				if ((flags & 0x20) != 0)
				{
					sprites2[8].draw(g, 1, 23, 0);
				}
				paintHud(gx, g);
				break;
		}
		super.paintOverlay(gx);
	}

	protected void paintCharacter(Graphics gx, DirectGraphics g2, int x, int y, int index)
	{
		int x1, x2, y1, y2, dy;
		// Mode 7 draws only the finish sprite, and modes 3 and 5 use sprite 6. Every other mode
		// builds the player from two accessory sprites, optional sparkles, a base sprite and a
		// body sprite.
		if (playerMode == 7)
		{
			sprites2[4].draw(g2, x - 9, y - 7, 0);
			return;
		}
		else if (!(playerMode == 3 || playerMode == 5))
		{
			// Skipping the draw entirely makes the player blink while blinkPhase bit 1 is set.
			if (playerMode == 4 && (blinkPhase & 2) != 0)
			{
				return;
			}
			int frameNo = 0;
			int kiteOfs = 0;
			if (playerMode == 0)
			{
				// In idle frame 1 the whole figure shifts right one pixel.
				if (frame == 1)
					kiteOfs = 1;
			}
			x1 = x + laneOffsets[index << 2] + kiteOfs;
			y1 = y + laneOffsets[(index << 2) + 1];
			x2 = x + laneOffsets[(index << 2) + 2] + kiteOfs;
			y2 = y + laneOffsets[(index << 2) + 3];
			// The first accessory's frame shows lane movement: 0 moving up, 2 moving down, 1
			// still. The second always uses frame 1.
			if ((flags & 0x100) != 0)
			{
				sprites2[2].frameIndex = 0;
			}
			else if ((flags & 0x200) != 0)
			{
				sprites2[2].frameIndex = 2;
			}
			else
			{
				sprites2[2].frameIndex = 1;
			}
			sprites2[2].draw(g2, x1, y1, 0);
			sprites2[2].frameIndex = 1;
			sprites2[2].draw(g2, x2, y2, 0);
			if (!visible)
			{
				if (speed > 0 && (frameCount & 1) == 0)
				{
					// Sparkles appear every other frame while moving; (frameCount%6)>>1 cycles the
					// sparkle row through 0..2.
					frameNo = (frameCount % 6) >> 1;
					gx.setColor(0xFFFFFFFF);
					for (int i = 0; i < hitPointsA[frameNo].length >> 1; i++)
					{
						gx.drawRect(x1 + hitPointsA[frameNo][i << 1], y1 + hitPointsA[frameNo][(i << 1) + 1], 0, 0);
					}
					for (int i = 0; i < hitPointsB[frameNo].length >> 1; i++)
					{
						gx.drawRect(x2 + hitPointsB[frameNo][i << 1], y2 + hitPointsB[frameNo][(i << 1) + 1], 0, 0);
					}
				}
			}
			sprites2[1].frameIndex = index;
			sprites2[1].draw(g2, x - 4 + kiteOfs, y + 18, 0);
			// Running bodies use eight frames per tilt index. Idle uses sprite 3 with two frames
			// per index. Mode 2 moves index 3 and above onto sprite 5, rebased by 24.
			frameNo = (index << 3) + frame;
			SpriteSheet s = sprites2[0];
			dy = 0;
			if (playerMode == 0)
			{
				s = sprites2[3];
				frameNo = (index << 1) + frame;
				kiteOfs += legOffsets[index];
				dy = -2;
				if (frame == 0)
					kiteOfs--;
			}
			else if (playerMode == 2 && frameNo >= 24)
			{
				s = sprites2[5];
				frameNo -= 24;
			}
			s.frameIndex = frameNo;
			s.draw(g2, x + kiteOfs, y + dy, 0);
			return;
		}
		sprites2[6].frameIndex = frame;
		sprites2[6].draw(g2, x, y, 0);
	}

	/**
	 * Each layer offset is in 1/256 pixel and is drawn twice, 128 pixels apart, so the strip wraps
	 * without a gap.
	 */
	protected void paintBackground(Graphics gx, DirectGraphics g)
	{
		gx.setColor(0xFF33BBEE);
		gx.fillRect(0, 22, 128, 19);
		// wraparound sky movement
		int starX = (starOffset >> 8);
		items[0].draw(g, -starX, 22, 0);
		items[0].draw(g, -starX + 128, 22, 0);
		gx.setColor(0xFFFFFF);
		gx.fillRect(0, 22 + 19, 128, 70 - 42);
		int cloudX = (cloudOffset >> 8);
		items[1].draw(g, -cloudX, 28, 0);
		items[1].draw(g, -cloudX + 128, 28, 0);
		int hillX = (hillOffset >> 8);
		items[2].draw(g, -hillX, 56, 0);
		items[2].draw(g, -hillX + 128, 56, 0);
		gx.setColor(0xFF664422);
		gx.fillRect(0, 42 + 28, 128, 128 - 70);
	}

	protected void paintMeter(Graphics gx, DirectGraphics g2)
	{
		// The panel sits at playerX-17 and 53 pixels above labelY, so paint must set labelY before
		// calling this.
		int x = (playerX - 27) + 10;
		int y = labelY - 45 - 8;
		g2.drawPixels(panelPixels, true, 0, 55, x, y, 55, 7, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		if ((flags & 0x40) != 0)
		{
			drawTintedDigits(g2, (fxState >> 4 & 0xFFF) + 10, y - 1, fxState & 0xF);
		}
		int swayX = (swayPos < -0x7FFF ? -0x7FFF : (swayPos > 0x7FFF ? 0x7FFF : swayPos)) + 0x7FFF;
		// Maps swayX 0..0xFFFE onto 0..52 pixels across the 55-pixel panel.
		int markOffset = (0x3500 * swayX) >> 24;
		gx.setColor(0x80FFFFFF);
		gx.fillRect(x + markOffset, y - 1, 2, 8);
		gx.setColor(0x80000000);
		gx.drawRect(x + markOffset, y - 1, 2, 8);
	}

	protected void paintHud(Graphics gx, DirectGraphics g2)
	{ // paint distance & speed meter
		drawFooter(gx, images2[1][0]);
		// Maps scrollPosition 0..65535 onto a progress bar 0..98 pixels wide.
		int progressW = (25344 * scrollPosition) >> 24;
		gx.setColor(0xFF00BBEE);
		gx.fillRect(11, 121, progressW, 5);
		gx.setColor(0xFFFFFFFF);
		gx.fillRect(10 + progressW, 119, 2, 8);
		gx.setColor(0xFF000000);
		gx.drawRect(10 + progressW, 119, 2, 8);
		// Full speed 0x10000 maps to 52 pixels, so the speed marker moves between x=26 and x=78.
		int speedX = (13312 * speed) >> 24;
		gx.setColor(0xFFFFFFFF);
		gx.fillRect(26 + speedX, 6, 2, 8);
		gx.setColor(0xFF000000);
		gx.drawRect(26 + speedX, 6, 2, 8);
		drawTimer(gx, images2[1][1], 84);
	}

	/**
	 * Rewrites the shared static digit pixels in place, changing only the alpha nibble of
	 * non-transparent pixels, so each call redraws the 9x9 image with the given opacity.
	 */
	protected void drawTintedDigits(DirectGraphics g2, int x, int y, int tint)
	{
		for (int i = 0; i < 81; i++)
		{
			if ((digitPixels[i] & 0xF000) != 0)
				digitPixels[i] = (short)((digitPixels[i] & 0xFFF) | ((tint & 0xF) << 12));
		}
		g2.drawPixels(digitPixels, true, 0, 9, x, y, 9, 9, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	/**
	 * Draws a 48-pixel pole ending at y with sprite 7 on top.
	 */
	protected void paintCursor(Graphics gx, DirectGraphics g, int x, int y)
	{
		gx.setColor(0xFFFFFFFF);
		gx.fillRect(x, y - 48, 2, 48);
		gx.setColor(0xFF000000);
		gx.drawRect(x, y - 48, 2, 48);
		sprites2[7].draw(g, x - 11, y - 48, 0);
	}

	/**
	 * Draws active entries whose note is in [lo, hi). Each sits on the wave at its x, lifted by
	 * dropOffsets for its kind, with item sprite kind+4.
	 */
	protected void paintNotes(Graphics gx, DirectGraphics g, int lo, int hi)
	{
		for (int i = 0; i < 16; i++)
		{
			if ((lanes[i] & 0x80000000) != 0)
			{
				byte note = (byte)((lanes[i] >> 8) & 0xFF);
				if (note >= lo && note < hi)
				{
					byte pos = (byte)(lanes[i] & 0xFF);
					int kind = (lanes[i] >> 16) & 0xFF;
					int tag = (lanes[i] >> 24) & 0x3F;
					int drawY = note + getWaveHeight(pos) - dropOffsets[kind];
					items[3 + kind + 1].draw(g, pos, drawY, 0);
				}
			}
		}
	}
}
