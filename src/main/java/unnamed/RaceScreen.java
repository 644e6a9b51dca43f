/*
 * Runs one race screen: the rider descends a course between two banks that are built from two
 * spline curves, steering with two keys while obstacles, wall pieces and a spray patch scroll up
 * past them. handleInput is the per-update step and switches on screenState; changeScreen performs
 * each state's entry work, and several states fall through so they share scrolling and object
 * updates. Bank edges go from the curves' histograms into the heightmap ring, which is used for
 * collision and spawning, and into pixelBuffer rows that paint adds to a cached 128x128
 * background. Obstacles live in a fixed 24-slot table that is spawned, moved, tested and drawn by
 * index. readState must mirror saveState field for field, and loading state 1 must set ready
 * before startGame or enterPlay can run.
 */
package unnamed;

import com.nokia.mid.appl.adrace.ArMIDlet;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceScreen extends GameScreen2
{

	/**
	 * One set of three HUD images built during loading: a 43x17 image holding the score banner, a
	 * loaded image passed to drawTimer, and a 128x13 strip holding the slider drawn 22 pixels up;
	 * drawHud places them at the top and at y 115.
	 */
	public Image images3[][];
	/**
	 * Scratch strip of 16 rows by 128 ARGB4444 pixels; fillTerrainRows fills at most 16 rows into
	 * it and paint copies them into the cached background.
	 */
	public short pixelBuffer[];
	/**
	 * Selects the hero body sheet: 2 after startGame, 0 once the state 5 countdown ends, and 3 in
	 * state 10 when tilt is back to 0.
	 */
	public int spriteIndex;
	/**
	 * Indexed by object type: 7 to 13 are obstacles spawned by updateObjects, 14 to 18 are wall
	 * pieces, and 19 to 23 are extra parts drawn over or in place of obstacles; sheet k is
	 * streamed from spritePositions entries 2k and 2k+1.
	 */
	public SpriteSheet sprites3[] = new SpriteSheet[ 24 ];

	public static int spritePositions[];

	/**
	 * Hero body column 0..9; key 6 starts it at 0 and key 4 at 5, so each steer plays one
	 * five-frame half of the cycle.
	 */
	private int animFrame;
	/**
	 * Rider frame 0..5, advanced once per update in most states and combined as tiltPhase*6 +
	 * walkFrame.
	 */
	private int walkFrame;
	/**
	 * Packed bank edges per row: the high 16 bits are the left bank x and the low 16 bits the
	 * right bank x, both in 8.8 pixels; screen row r lives at wrap(scrollRow + r, 129).
	 */
	public int heightmap[];
	public int scrollRow;
	private SplineCurve layers[];
	/**
	 * Scroll accumulated in 8.8 since the last curve point was replaced; past 32 pixels each layer
	 * swaps a point for a new random one and the count restarts.
	 */
	public int tileOffset;
	public int offsetY;
	public int pendingRows;
	/**
	 * Whole rows scrolled in this update; objects, the splash patch and the banner move up by this
	 * amount.
	 */
	public int scrollStep;
	/**
	 * In state 6, counts slow updates (speed under 15000), and 72 of them stall into state 7;
	 * state 7 starts it at -24, so 23 more slow updates reach -1 and state 8, while one fast
	 * update resets it to 0 and returns to state 6.
	 */
	public int timer;
	/**
	 * Two counters in one int: the high 16 bits count obstacle spawns (65536 each) and the low 16
	 * bits count touched objects that scrolled away; changeScreen(10) turns their difference into
	 * bonus points.
	 */
	public int score;
	/**
	 * Set to 3 when a type 7 object is first touched; updateObjects pre-decrements it on every
	 * update, so timerTicks drops by 1 on two updates, starting with the current one.
	 */
	public int boostTimer;
	/**
	 * Bit set: 1 and 2 mark the two steering animations as running, 4 and 8 remember which key
	 * steered last, 0x40 marks the first obstacle spawn, 0x80 and 0x100 show the banner, 0x200 and
	 * 0x400 show sprites 6 and 5, 0x800 marks a drawn background and 0x2000 a played countdown
	 * sound.
	 */
	public int flags;
	/**
	 * The low 16 bits of index 2 hold the banner's y in 8.8, moved up at the rider's vertical
	 * speed and reset to the screen bottom in state 9.
	 */
	public int hitBox[];
	/**
	 * Set to 5 right after a steering key, then lowered by 1 per idle update down to -5; a key
	 * switch during a steering animation sets thrust to 13*(6-|lastSteer|), so 5 gives 13, 0 gives
	 * 78 and -5 gives 13 again.
	 */
	public int lastSteer;
	// four ints per object: state flags and type, animation frame, ( x << 16 ) + y in 8.8 fixed point
	public int objects[];
	/**
	 * scrollPosition mark for the next obstacle; it starts at 256 and grows by 4096 plus a
	 * stage-dependent random amount.
	 */
	public int nextSpawn;
	/**
	 * scrollPosition mark for the next pair of wall pieces, grown by 4096 plus randomBelow(512).
	 */
	public int spawnTimer;

	public static int spawnOffsetsR[];
	public static int spawnOffsets[];
	
	/**
	 * Sheet frame for each step of a type 7 object's counter, which cycles through this table's
	 * length.
	 */
	public static byte frameMap[];

	/**
	 * Four per tiltPhase: left, top, width and height of the rider box in pixels from the sprite's
	 * top-left corner, which sits 19 pixels up and left of position.
	 */
	public static int boxOffsets[];
	/**
	 * Per tiltPhase, two ints per rider box row: the unmirrored bit mask, then the mirrored one.
	 */
	public static int maskTable[][];
	/**
	 * Four per object box: left, top, width and height in pixels from the object's corner; box
	 * (kind-7)*4 serves kinds 7 to 11, and boxes 0 and 8 also serve the parts of type 12.
	 */
	public static int boxSizes[];
	/**
	 * One int bit pattern per box row, indexed by box offset / 4.
	 */
	public static int patternTable[][];

	/**
	 * The rider's collision box in 8.8, rebuilt by each checkCollisions call from the boxOffsets
	 * row for tiltPhase and read by collideBox.
	 */
	public int boundLeft, boundRight, boundTop, boundBottom;
	/**
	 * (x, y) vectors in 8.8; vertical velocity is never added to position but becomes speed, which
	 * drives scrolling.
	 */
	public int velocity[];
	public int accel[];
	public int gravity[];
	/**
	 * Rider centre in 8.8: x follows velocity[0], while y only eases toward 45 pixels or is nudged
	 * by collisions.
	 */
	public int position[];
	/**
	 * Degrees, kept by handleSteering to multiples of 15 within -45..45, so easing by 15 lands
	 * exactly on 0.
	 */
	public int tilt;
	/**
	 * Push along the tilt direction: 30 on a fresh stroke, 16 while tilting, 80 at launch and 0
	 * when idle.
	 */
	public int thrust;
	/**
	 * |tilt| bucketed at 8, 23 and 38 into 0..3; it picks the sprite row, the collision box, the
	 * mask rows and the rider offsets.
	 */
	public byte tiltPhase;
	/**
	 * DirectGraphics flip for tilt above 8, else 0; a nonzero value also selects the mirrored
	 * masks and rider offsets.
	 */
	public int mirror;
	// eight ints per particle: state (life << 8 | age), colour, acceleration x/y, velocity x/y, position x/y
	public int splashParticles[];
	/**
	 * Active slots in splashParticles; resetParticles sets it to 16.
	 */
	public int particleCount;
	/**
	 * A 32x32 ARGB4444 patch, indexed (y+16)*32 + (x+16) from each particle's whole-pixel offset.
	 */
	public short particleBuffer[];
	/**
	 * Top-left of the patch in 16.16 screen pixels.
	 */
	public int particleX;
	public int particleY;
	/**
	 * Spray direction in degrees; it also sets the pull on a rider inside the patch.
	 */
	public int emitAngle;
	public boolean emitting;
	/**
	 * scrollPosition mark for the next splash patch.
	 */
	public int nextEmit;

	/**
	 * Colours chosen with randomBelow(6) for particles; the top nibble is alpha, which is halved
	 * while a particle fades.
	 */
	public static short particleColors[];
	/**
	 * Vertical offsets of the banner icons, one per icon, with icons drawn 22 pixels apart.
	 */
	public static byte iconOffsets[];
	/**
	 * Groups of four bytes, x1, y1, x2, y2, with y taken relative to the banner top.
	 */
	public static byte linePoints[];
	/**
	 * Four per tiltPhase: rider x and y offsets unmirrored, then mirrored.
	 */
	public static int drawOffsets[];
	public static byte demoHints[][];

	/**
	 * Only allocates fixed-size buffers and the two curves; sprite sheets and images arrive later,
	 * in loading state 1.
	 */
	public RaceScreen( ArMIDlet midlet )
	{
		super( midlet );

		images3 = new Image[ 1 ][];
		velocity = new int[ 2 ];
		accel = new int[ 2 ];
		gravity = new int[ 2 ];
		position = new int[ 2 ];

		heightmap = new int[ 129 ];
		pixelBuffer = new short[ 16*128 ];
		layers = new SplineCurve[ 2 ];
		layers[ 0 ] = new SplineCurve();
		layers[ 1 ] = new SplineCurve();
	}

	/**
	 * Reads every static table from the packed resource data; must run before loading, since state
	 * 1 streams sheets through spritePositions and collisions read the box tables.
	 */
	public static void loadTables()
	{
		spritePositions = ArMIDlet.readInts( 0x742, 0xC0 );
		spawnOffsetsR = ArMIDlet.readInts( 0x802, 40 );
		spawnOffsets =	ArMIDlet.readInts( 0x82A, 40 );
		frameMap = 			ArMIDlet.readBytes( 0x852, 28 );
		boxOffsets = 		ArMIDlet.readInts( 0x86E, 64 );
		maskTable = 		ArMIDlet.readIntTables( 0x8AE, 717 );
		boxSizes = 			ArMIDlet.readInts( 0xB7B, 80 );
		patternTable =	ArMIDlet.readIntTables( 0xBCB, 270 );
		particleColors = ArMIDlet.readShorts( 0xCD9, 12 );
		iconOffsets = 	ArMIDlet.readBytes( 0xCE5, 6 );
		linePoints = 		ArMIDlet.readBytes( 0xCEB, 52 );
		demoHints = 				ArMIDlet.readByteTables( 0xD1F, 55 );
		drawOffsets = 	ArMIDlet.readInts( 0xD56, 64 );
	}

	/**
	 * Mode 0 starts a new race through startGame and mode 1 resumes through enterPlay; before
	 * assets are loaded it switches to state 1, whose last phase makes the same choice from mode.
	 */
	public void setMode( byte mode )
	{
		this.mode = mode;
		if ( ready ) {
			if ( this.mode == 0 ) {
				startGame();
			} else if ( this.mode == 1 ) {
				enterPlay();
			}
		} else {
			changeScreen( (byte)1 );
		}
	}

	/**
	 * Leaves through state 0, then drops the image, sprite, terrain and particle references.
	 */
	public void release()
	{
		changeScreen( (byte)0 );
		images = null;
		images3 = null;
		sprites3 = null;
		heightmap = null;
		layers = null;
		splashParticles = null;
		particleBuffer = null;
	}

	public void resetHero()
	{
		if ( sprites3[ 0 ] != null ) {
			sprites3[ 0 ].releaseBuffers();
		}
	}

	/**
	 * Seeds both bank curves with seven points 32 rows apart (y 0 to 192 in 8.8) at x =
	 * randomBelow(22)+14 pixels, rebuilds heightmap, places the rider at 64,64, lines the sides
	 * with wall pieces and opens intro state 2.
	 */
	public void startGame()
	{
		raceScore = 0;
		int i = 0;
		for ( ; i < 7; i++ ) {
			layers[ 0 ].addPoint( randomBelow( 22 )+14 << 8, i*32 << 8 );
			layers[ 1 ].addPoint( randomBelow( 22 )+14 << 8, i*32 << 8 );
		}

		initLayers();
		allocBuffers();
		position[0] = 64 << 8;
		position[1] = 64 << 8;
		animFrame = 0;
		walkFrame = 0;
		sprites3[ 5 ].frameIndex = 0;
		spriteIndex = 2;
		speed = 0;
		objects = new int[ 24*4 ];
		// 8192>>5 is 256, so the first obstacle appears once scrollPosition passes 256.
		nextSpawn = 8192 >> 5;
		nextEmit = 512;
		hitBox = new int[ 4 ];
		hitBox[2] = 64 << 8;
		// 128 shows the banner at y 64, 1024 shows sprite 5 for the countdown, and 2 counts as a
		// running steering animation until animFrame reaches 10.
		hitBox[0] = -0x7FFFFFFC;
		flags |= 128;
		flags |= 1024;
		flags |= 2;
		gravity[ 0 ] = 0;
		// Default pull straight along y; updateGravity restores this value whenever the rider is
		// outside the splash patch.
		gravity[ 1 ] = cos( 0 ) >> 9;

		spawnAll();
		changeScreen( (byte)2 );
	}

	/**
	 * Rebuilds a race after readState. Level 1 restarts, levels 2 and 4 rerun their changeScreen
	 * entry, and any other level becomes screenState directly, with a fresh background image and
	 * visible set. The heightmap, particle buffers and splash patch are then rebuilt from the
	 * saved fields.
	 */
	public void enterPlay()
	{
		if ( level == 1 ) {
			startGame();
		} else if ( level != 2 && level != 4 ) {
			visible = true;
			resetAnimation();

			sprites3[0].restorePalette();
			midlet.recolorSprite( sprites3[0], midlet.playerRacer );

			sprites3[0].prepareBuffers();

			images = new Image[ 1 ];
			images[ 0 ] = ArMIDlet.createPixelImage( 128, 128, 0 );

			screenState = level;
		} else {
			if ( sprites3[0] != null ) {
				sprites3[0].prepareBuffers();
			}
			changeScreen( level );
		}
		restoreSprites( sprites3 );

		if ( screenState == 5 ) {
			sprites3[ 5 ].frameIndex = 0;
			frameCount = 0;
		}

		initLayers();
		allocBuffers();

		if ( emitting ) {
			// particleX holds x - 16 in 16.16, so adding 16 pixels gives back the centre that
			// resetParticles expects: for example, 50 was saved as 34<<16. The particles
			// themselves are randomised again.
			resetParticles( ( particleX >> 16 ) + ( 32 >> 1 ), ( particleY >> 16 ) + ( 32 >> 1 ), emitAngle );

			updateSplash();
		}

		// Redraws the full bank background into the new image when it had been drawn before
		// saving, since the image itself is not saved.
		if ( screenState != 2 && screenState != 4 &&
			 ( flags & 2048 ) != 0 ) {

			Graphics graphics = images[0].getGraphics();
			graphics.setColor( 0xFF225577 );
			graphics.fillRect( 0, 0, 128, 128 );

			layers[0].drawLeftBars( graphics,0 );
			layers[1].drawRightBars( graphics,0 );

			flags |= 2048;
		}
	}

	/**
	 * Recomputes each curve, fills all 129 histogram rows and packs them into heightmap with
	 * scrollRow at 0, so ring entry i is screen row i.
	 */
	protected void initLayers()
	{
		for ( int i = 0; i < 2; i++ ) {
			layers[ i ].computeSlopeFactors();
			layers[ i ].computeCoefficients();
			layers[ i ].fillHistogram( 0, 128 );
		}
		scrollRow = 0;
		for ( int i = 0; i < 129; i++ ) {
			// Example: a histogram value of 5120 on both sides gives 5120*36608>>16 = 2860 (11.17
			// pixels) in the high half, and 0x8000 - 5120*51200/65536 = 28768 (112.375 pixels) in
			// the low half; adding 0x80000000 is what places 128 pixels minus the scaled right
			// value in the low 16 bits.
			int leftEdge = layers[0].histogram[i]*36608;
			int rightEdge = ( ( - ( layers[1].histogram[i] ) )*51200 )+0x80000000;
			heightmap[i] = ( ( leftEdge )&0xFFFF0000 )+( ( rightEdge >> 16 )&0xFFFF );
		}
	}

	/**
	 * Must read exactly the fields saveState writes, in the same order and widths, with tiltPhase
	 * and emitting as single bytes; enterPlay then rebuilds everything derived from them.
	 */
	public void readState()
	{
		level = super.loadScreenState();
		super.loadState();

		for ( int i = 0; i < 2; i++ ) {
			layers[i].pointCount = midlet.readInt();
			layers[i].offset = midlet.readInt();
			layers[i].xs = midlet.readIntArray();
			layers[i].ys = midlet.readIntArray();
		}
		spriteIndex = midlet.readInt();
		animFrame = midlet.readInt();
		walkFrame = midlet.readInt();
		scrollRow = midlet.readInt();
		tileOffset = midlet.readInt();
		offsetY = midlet.readInt();
		pendingRows = midlet.readInt();
		scrollStep = midlet.readInt();
		timer = midlet.readInt();
		score = midlet.readInt();
		boostTimer = midlet.readInt();
		flags = midlet.readInt();
		hitBox = midlet.readIntArray();
		lastSteer = midlet.readInt();

		objects = midlet.readIntArray();
		nextSpawn = midlet.readInt();
		spawnTimer = midlet.readInt();
		boundLeft = midlet.readInt();
		boundRight = midlet.readInt();
		boundTop = midlet.readInt();
		boundBottom = midlet.readInt();

		for ( int i = 0; i < 2; i++ ) {
			velocity[i] = midlet.readInt();
			accel[i] = midlet.readInt();
			gravity[i] = midlet.readInt();
			position[i] = midlet.readInt();
		}
		tilt = midlet.readInt();
		thrust = midlet.readInt();
		tiltPhase = (byte)midlet.readUnsignedByte();
		mirror = midlet.readInt();
		emitting = midlet.readUnsignedByte() == 1;
		emitAngle = midlet.readInt();
		particleX = midlet.readInt();
		particleY = midlet.readInt();
		nextEmit = midlet.readInt();

		spriteStates = midlet.readIntArray();
	}

	public void saveState()
	{
		// Records the current state as level before the base class writes its part, so enterPlay
		// can resume it.
		level = screenState;
		super.saveState();

		for ( int i = 0; i < 2; i++ ) {
			midlet.writeInt( layers[i].pointCount );
			midlet.writeInt( layers[i].offset );
			midlet.writeIntArray( layers[i].xs );
			midlet.writeIntArray( layers[i].ys );
		}
		midlet.writeInt( spriteIndex );
		midlet.writeInt( animFrame );
		midlet.writeInt( walkFrame );
		midlet.writeInt( scrollRow );
		midlet.writeInt( tileOffset );
		midlet.writeInt( offsetY );
		midlet.writeInt( pendingRows );
		midlet.writeInt( scrollStep );
		midlet.writeInt( timer );
		midlet.writeInt( score );
		midlet.writeInt( boostTimer );
		midlet.writeInt( flags );
		midlet.writeIntArray( hitBox );
		midlet.writeInt( lastSteer );

		midlet.writeIntArray( objects );
		midlet.writeInt( nextSpawn );
		midlet.writeInt( spawnTimer );
		midlet.writeInt( boundLeft );
		midlet.writeInt( boundRight );
		midlet.writeInt( boundTop );
		midlet.writeInt( boundBottom );

		for ( int i = 0; i < 2; i++ ) {
			midlet.writeInt( velocity[i] );
			midlet.writeInt( accel[i] );
			midlet.writeInt( gravity[i] );
			midlet.writeInt( position[i] );
		}
		midlet.writeInt( tilt );
		midlet.writeInt( thrust );
		midlet.writeByte( tiltPhase );
		midlet.writeInt( mirror );
		midlet.writeByte( emitting ? 1 : 0 );
		midlet.writeInt( emitAngle );
		midlet.writeInt( particleX );
		midlet.writeInt( particleY );
		midlet.writeInt( nextEmit );

		saveSprites( sprites3 );
	}

	/**
	 * Entry actions after the base switch: 2 and 4 tint the hero and set the reveal height phase
	 * to 50 or 0, 3 recolours the hero and creates the background image, 5 resets animation, 6 to
	 * 8 reset timer, and 10 plays a sound and folds a bonus into raceScore.
	 */
	public boolean changeScreen( byte screen )
	{
		super.changeScreen( screen );
		switch ( screen ) {
			case 2:
				sprites3[ 0 ].tint( true );
				sprites3[ 0 ].prepareBuffers();
				phase = 0x32;
				break;
			case 3:
				sprites3[ 0 ].restorePalette();
				midlet.recolorSprite( sprites3[ 0 ], midlet.playerRacer );
				sprites3[ 0 ].prepareBuffers();
				images = new Image[ 1 ];
				images[ 0 ] = ArMIDlet.createPixelImage( 128, 128, 0 );
				break;
			case 4:
				sprites3[ 0 ].tint( true );
				sprites3[ 0 ].prepareBuffers();
				phase = 0;
				break;
			case 5:
				animFrame = 0;
				walkFrame = 0;
				break;
			case 6:
				timer = 0;
				break;
			case 7:
				timer = -24;
				break;
			case 8:
				timer = 0;
				clearBuffers();
				break;
			case 10:
				midlet.playSound( 2, 1 );

				// Bonus = (spawns - touched)*30000/(spawns+1) + (599 - timerTicks)*83, after which
				// the whole raceScore is divided by 10. Example: 20 spawns, 4 touched, timerTicks
				// 500 and raceScore 2000 give 22857 + 8217, so raceScore becomes 33074/10 = 3307.
				int x = score >> 16;
				x = ( ( x-( score&0xFFFF ) )*30000 )/( x+1 );
				x += ( 599-timerTicks )*83;
				raceScore += x;
				raceScore /= 10;
				break;
		}
		return true;
	}

	public void handleInput()
	{
		super.handleInput();
		// While visible is set, a key press only clears it and nothing else updates.
		if ( visible ) {
			if ( midlet.consumeKeys() ) {
				visible = false;
			}
			return;
		}
		switch ( screenState ) {
			case 1:
				if ( phase == 0 ) {
					// Loading takes one step per update so paint can keep drawing the spinning
					// icon in state 1.
					images3[0] = new Image[3];
					images3[0][ 0 ] = ArMIDlet.createPixelImage( 43, 17, 0xFFFFFF );
					images3[0][ 1 ] = ArMIDlet.loadImage( 12906, 0x159 );
					images3[0][ 2 ] = ArMIDlet.createPixelImage( 128, 13, 0xFFFFFF );
					phase++;
				} else if ( phase == 1 ) {
					Image sliderImg = ArMIDlet.loadImage( 11546, 0x550 );
					drawScoreBanner( images3[0][0].getGraphics(), sliderImg, 0 );
					Graphics g = images3[0][2].getGraphics();
					g.translate( 0, -22 );
					drawSlider( g, sliderImg );

					phase++;
				} else if ( phase == 2 ) {
					ArMIDlet.loadResource( (byte)3 );
					phase++;
				} else if ( phase == 3 ) {
					sprites3[ 5 ] = SpriteSheet.loadSprite( ArMIDlet.openStream( spritePositions[ ( 5*2 ) ], spritePositions[ ( 5*2 )+1 ] ), false );
					sprites3[ 6 ] = SpriteSheet.loadSprite( ArMIDlet.openStream( spritePositions[ ( 6*2 ) ], spritePositions[ ( 6*2 )+1 ] ), false );

					phase++;
				} else if ( phase == 4 ) {
					ArMIDlet.loadResource( (byte)5 );
					extraCount = 0;
					phase++;
				} else if ( phase == 5 ) {
					// Sheets 5 and 6 were loaded in phase 3. multiFrameMask has bits 0 to 23 set,
					// so the flag passed is true for every index reached here.
					if ( extraCount != 5 && extraCount != 6 ) {
						int multiFrameMask = 0xFFFFFF;
						sprites3[ extraCount ] = SpriteSheet.loadSprite( ArMIDlet.openStream( spritePositions[ ( extraCount*2 ) ], spritePositions[ ( extraCount*2 )+1 ] ), (multiFrameMask>>extraCount&1)==1 );
					}
					if ( ++extraCount >= 24 ) {
						extraCount = 0;
						phase++;
						ArMIDlet.loadResource( (byte)-1 );
					}

				} else if ( phase == 6 ) {
					midlet.recolorSprite( sprites3[2], midlet.playerRacer );
					midlet.recolorSprite( sprites3[3], midlet.playerRacer );
					phase++;
				} else if ( phase == 7 ) {
					// Prepares one sheet's buffers per update; after the 24th, ready is set and
					// the race starts or resumes by mode.
					sprites3[extraCount].prepareBuffers();

					if ( ++extraCount >= 24 ) {
						ready = true;
						if ( mode == 0 ) {
							startGame();
						} else if ( mode == 1 ) {
							enterPlay();
						}
					}
				}
				break;
			case 2:
			case 4:
				if ( ++walkFrame > 5 ) {
					walkFrame = 0;
				}
				break;
			case 3:
				if ( ( flags&2048 ) != 0 ) {
					changeScreen( (byte)5 );
				}
				break;
			case 9:
				// Once no obstacle remains at or below the rider, the banner is shown once from
				// the screen bottom; when it climbs to the rider's y the state becomes 10.
				if ( canSpawn() ) {
					if ( ( flags&256 ) == 0 ) {
						flags |= 256;
						flags |= 512;
						hitBox[ 0 ] = -0x7FFFFFFC;
						hitBox[ 2 ] = 128 << 8;
					}
				}
				if ( ( flags&512 ) != 0 && ( frameCount&1 ) == 0 ) {
					sprites3[ 6 ].nextFrame();
				}

				if ( ( hitBox[ 2 ]&0xFFFF ) <= position[ 1 ] ) {
					changeScreen( (byte)10 );
				}
			// State 9 falls through into 6 and 7, and all three fall through into 5, so scrolling,
			// objects and the banner run in each of them.
			case 6:
			case 7:
				updateFlakes();
				updateSplash();

				if ( ( flags&1024 ) != 0 && frameCount > 12 ) {
					flags &= ~1024;
				}

				// The rider's y eases toward 45 pixels by half a pixel per update; vertical motion
				// shows only as scrolling.
				if ( position[1] > 45 << 8 ) {
					position[ 1 ] -= ( 1 << 7 );
				}
				if ( position[1] < 45 << 8 ) {
					position[ 1 ] += ( 1 << 7 );
				}
				tickClock();
				updatePhysics();
				updateEmitter();

				advanceDistance();

			case 5:
				if ( ++walkFrame > 5 ) {
					walkFrame = 0;
				}

				scrollLayers();

				updateObjects();

				if ( ( flags&0x180 ) != 0 ) {
					short newY;

					// speed >> 8 is |velocity[1]|, so the banner climbs at the rider's vertical
					// speed and is hidden once it is 18 pixels above the screen.
					newY = (short)( ( (short)( hitBox[2]&0xFFFF ) )-( speed >> 8 ) );
					if ( ( frameCount&1 ) == 0 ) {
						sprites3[ 4 ].nextFrame();
					}
					if ( newY >> 8 <= -18 ) {
						flags &= ~0x0180;
					} else {
						hitBox[2] = newY;
					}
				}

				if ( screenState == 5 ) {

					if ( ( frameCount&1 ) == 0 ) {
						sprites3[ 2 ].nextFrame();
					}

					// Countdown: sprite 5 steps to frames 1, 2 and 3 after 12, 20 and 26 updates,
					// with vibration; frame 3 launches with thrust 80 and enters state 6. Bit
					// 0x2000 keeps the sound to one play.
					if ( frameCount > 12 && sprites3[ 5 ].frameIndex == 0 ) {
						sprites3[ 5 ].frameIndex = 1;
						if ( ( flags&8192 ) == 0 ) {
							midlet.playSound( 8, 1 );
							flags |= 8192;
						}
						midlet.vibrate( 100 );
					}
					if ( frameCount > 20 && sprites3[ 5 ].frameIndex == 1 ) {
						sprites3[ 5 ].frameIndex = 2;
						midlet.vibrate( 100 );
					} else if ( frameCount > 26 && sprites3[ 5 ].frameIndex == 2 ) {
						sprites3[ 5 ].frameIndex = 3;
						thrust = 80;
						spriteIndex = 0;
						midlet.vibrate( 300 );

						changeScreen( (byte)6 );
					}
				}
			break;
			
			case 8:
				// Recentres the rider at 64 pixels by 2 pixels per update and eases tilt to 0;
				// then it returns to state 6 if nothing overlaps the rider, otherwise it keeps a
				// fixed speed to scroll clear.
				if ( position[ 0 ] < ( 64 << 8 ) ) {
					position[ 0 ] += ( 1 << 9 );
					if ( position[ 0 ] > ( 64 << 8 ) ) {
						position[ 0 ] = ( 64 << 8 );
					}
				}
				else if ( position[ 0 ] > ( 64 << 8 ) ) {
					position[ 0 ] -= ( 1 << 9 );
					if ( position[ 0 ] < ( 64 << 8 ) ) {
						position[ 0 ] = ( 64 << 8 );
					}
				}

				if ( tilt > 0 ) {
					if ( ( frameCount&1 ) == 0 ) {
						tilt -= 15;
					}
				}
				if ( tilt < 0 ) {
					if ( ( frameCount&1 ) == 0 ) {
						tilt += 15;
					}
				}
				if ( tilt == 0 ) {
					animFrame = 0;
				}

				updatePhase();

				if ( position[ 0 ] == ( 64 << 8 ) && tilt == 0 ) {
					if ( overlapsObstacle() ) {
						// Scrolls 3.125 pixels (800 in 8.8) and adds 400 to scrollPosition per
						// update until the overlap ends.
						speed = 800 << 8;
					} else {
						changeScreen( (byte)6 );
					}
				}

				updateFlakes();
				updateSplash();

				advanceDistance();

				tickClock();

				scrollLayers();
				updateObjects();
			break;

			// The rider drifts down 2 pixels per update while recentring by 1 pixel and untilting;
			// once its y reaches 128 pixels the screen moves to state 4.
			case 10:
				if ( ++walkFrame > 5 ) {
					walkFrame = 0;
				}
				sprites3[ 1 ].nextFrame();
				if ( ( frameCount&1 ) == 0 ) {
					sprites3[ 4 ].nextFrame();
					sprites3[ 6 ].nextFrame();
					sprites3[ 3 ].nextFrame();
				}
				position[ 1 ] += ( 1 << 9 );
				if ( position[ 0 ] < ( 64 << 8 ) ) {
					position[ 0 ] += ( 1 << 8 );
					if ( position[ 0 ] > ( 64 << 8 ) ) {
						position[ 0 ] = ( 64 << 8 );
					}
				}
				else if ( position[ 0 ] > ( 64 << 8 ) ) {
					position[ 0 ] -= ( 1 << 8 );
					if ( position[ 0 ] < ( 64 << 8 ) ) {
						position[ 0 ] = ( 64 << 8 );
					}
				}

				if ( tilt > 0 ) {
					if ( ( frameCount&1 ) == 0 ) {
						tilt -= 15;
					}
				}
				if ( tilt < 0 ) {
					if ( ( frameCount&1 ) == 0 ) {
						tilt += 15;
					}
				}
				if ( tilt == 0 ) {
					spriteIndex = 3;
				}

				updatePhase();

				if ( ++animFrame > 10 ) {
					animFrame = 0;
				}
				if ( position[ 1 ] >= 128 << 8 ) {
					changeScreen( (byte)4 );
				}
			break;
		}
	}

	protected void advanceDistance()
	{
		// Adds |velocity[1]|/2 to the distance; in state 6, passing 1024 pixels in 8.8 (262144)
		// starts state 9.
		scrollPosition += ( speed >> 9 );

		if ( scrollPosition > 1024 << 8 && screenState == 6 ) {
			changeScreen( (byte)9 );
		}
	}

	/**
	 * Used in state 8: scans the obstacles (wall pieces excluded) and reports the first one the
	 * rider overlaps. Type 12 counts over its whole height except for x between 35 and 59 pixels
	 * from its left, type 13 never counts, and the others compare the rider ±5 pixels wide and ±19
	 * pixels tall against the sheet's width and stride.
	 */
	protected boolean overlapsObstacle()
	{
		boolean overlapping = false;

		int px = position[ 0 ];
		int py = position[ 1 ];
		int i = 24;
		while ( --i >= 0 ) {
			int d = i<<2;
			if ( ( objects[ d+0 ]&0x80000000 )==0 || (objects[ d+0 ]&0x10000000)!=0 ) {
				continue;
			}

			int type = objects[ d+0 ]&0x1F;
			short objTop = (short)(objects[ d+2 ]&0xFFFF);
			short objLeft = (short)((objects[ d+2 ]>>16)&0xFFFF);
			if ( type == 12 ) {
				if ( py < objTop ||
					 py > objTop+( sprites3[12].frameStride<<8 ) ||
					 ( px > objLeft+(35 << 8) &&
					 px < objLeft+(59 << 8) ) ) {
					continue;
				}
				overlapping = true;
			} else {
				if ( type == 13 ||
					 ( py+( 19 << 8 ) ) < objTop ||
					 ( py-( 19 << 8 ) ) > objTop+( sprites3[type].frameStride<<8 ) ||
					 ( px+(5 << 8) ) < objLeft ||
					 ( px-(5 << 8) ) > objLeft+( sprites3[type].frameWidth<<8 ) ) {
					continue;
				}
				overlapping = true;
			}
			break;
		}

		return overlapping;
	}

	protected void scrollLayers()
	{
		// advance is negative, so tileOffset and offsetY grow by the speed in 8.8 each update
		// while the curves shift by advance.
		int advance = -( speed >> 8 );

		tileOffset -= advance;
		offsetY -= advance;
		// offsetY keeps the sub-pixel remainder of the scroll. Only whole rows move into
		// scrollStep and pendingRows. For example, 0x2A0 gives a step of 2 and a remainder of
		// 0xA0.
		scrollStep = offsetY>>8;
		pendingRows += scrollStep;
		offsetY -= ( scrollStep<<8 );
		int d = 2;
		while ( --d >= 0 ) {
			layers[d].shiftOffset( advance );

			if ( tileOffset > 32 << 8 ) {
				layers[d].removePoint( randomBelow( 22 )+14 << 8 );
				layers[d].recomputeTail();
			}

			// Refills only the histogram rows from 128-pendingRows down, which are the rows that
			// paint and the heightmap loop below read.
			layers[d].fillHistogram( 128-pendingRows, 129 );
		}
		// Example: with scrollRow 10 and scrollStep 2, scrollRow becomes 12 and ring entries
		// wrap(139,129)=10 and 11 are rewritten from histogram rows 126 and 127.
		scrollRow += scrollStep;
		int i = 0;
		for ( ; i < scrollStep; i++ ) {

			int leftEdge = layers[0].histogram[ 128 - scrollStep + i ]*36608;
			int rightEdge = ( ( - ( layers[1].histogram[ 128 - scrollStep + i ] ) )*51200 )+0x80000000;

			// heightmap is a 129-entry ring indexed from scrollRow, so only the scrollStep rows that
			// just came into view are rewritten.
			heightmap[ wrap( scrollRow + 129 - scrollStep + i, 129 ) ] = ( ( leftEdge )&0xFFFF0000 )+( ( rightEdge >> 16 )&0xFFFF );
		}

		if ( tileOffset > 32 << 8 ) {
			tileOffset = 0;
		}
	}

	protected void updatePhysics()
	{
		// The 100*sin>>10 push is removed here using the old tilt and added back at the end using
		// the new one, so drag is computed on velocity without it and the push is replaced, not
		// accumulated, each update.
		int sin = sin( tilt );
		int cos = cos( tilt );

		velocity[ 0 ] -= ( 25 * 4 * sin )>>10;
		velocity[ 1 ] -= ( 25 * 4 * cos )>>10;

		if ( screenState != 10 ) {
			handleSteering();
		}

		sin = sin( tilt );
		cos = cos( tilt );

		// Thrust along the new tilt: quartered sin and cos scaled by thrust/256.
		accel[ 0 ] = ( ( sin>>2 )*thrust )>>8;
		accel[ 1 ] = ( ( cos>>2 )*thrust )>>8;
		velocity[ 0 ] += accel[ 0 ];
		velocity[ 1 ] += accel[ 1 ];

		velocity[0] += gravity[0];
		velocity[1] += gravity[1];

		int drag = 0x100;
		// Drag per axis is -256*v*isqrt(|v|² in 8.8)>>16, opposite in sign to each component.
		int inverse = isqrt( ( ( velocity[ 0 ]*velocity[ 0 ] )>>8 ) +
							 ( ( velocity[ 1 ]*velocity[ 1 ] )>>8 ) );
		int dragX = ( ( -drag*velocity[ 0 ]*inverse )>>16 );
		int dragY = ( ( -drag*velocity[ 1 ]*inverse )>>16 );

		velocity[ 0 ] += dragX;
		velocity[ 1 ] += dragY;

		velocity[ 0 ] += ( ( 25 * 4 * sin )>>10 );
		velocity[ 1 ] += ( ( 25 * 4 * cos )>>10 );

		updatePhase();

		updateGravity();

		clampToTerrain();

		checkCollisions();

		position[ 0 ] += velocity[ 0 ];

		// speed is |velocity[1]| shifted 8 more; below 15000 the update counts as slow.
		speed = abs( velocity[ 1 ] ) << 8;
		if ( speed < 15000 ) {
			timer++;
		} else {
			timer = 0;
		}
		// A stall count of 72 or a y under 5 pixels triggers state 7, unless the state is already
		// 7.
		if (screenState != 7)
		if ( timer >= 72 ||
			position[ 1 ] <= 5*256 ) {
			changeScreen( (byte)7 );
		}

		if ( screenState == 7 && timer == -1 ) {
			changeScreen( (byte)8 );
		}
		if ( screenState == 7 && timer == 0 ) {
			changeScreen( (byte)6 );
		}
	}

	/**
	 * Example: tilt -30 gives tiltPhase 2 with no flip, and tilt 15 gives 1 with a flip.
	 */
	protected void updatePhase()
	{
		mirror = 0x0;
		if ( tilt > 8 ) {
			mirror = DirectGraphics.FLIP_HORIZONTAL;
		}
		
		tiltPhase = 0;
		int angle = abs( tilt );
		if ( angle < 8 ) {
			tiltPhase = 0;
		} else if ( angle < 23 ) {
			tiltPhase = 1;
		} else if ( angle < 38 ) {
			tiltPhase = 2;
		} else {
			tiltPhase = 3;
		}
	}

	protected void updateGravity()
	{
		// particleX >> 8 turns the patch corner from 16.16 into 8.8 to match position; inside the
		// 32-pixel patch the spray pulls along emitAngle, otherwise the default pull applies on
		// the next update.
		int sprayX = particleX >> 8;
		int sprayY = particleY >> 8;
		int riderX = position[0];
		int riderY = position[1];
		if ( riderX >= sprayX && riderX <= sprayX + ( 32 << 8 ) &&
			 riderY >= sprayY && riderY <= sprayY + ( 32 << 8 ) ) {
		gravity[ 0 ] = ( sin( emitAngle ) )>>2;
		gravity[ 1 ] = ( cos( emitAngle ) )>>2;
		} else {

		gravity[ 0 ] = 0;
		gravity[ 1 ] = cos( 0 )>>9;
		}
	}

	protected void clampToTerrain()
	{
		// Only the nearby bank is tested: left edges when x is under 55 pixels, right edges when
		// it is over 73. offset starts at the ring entry of the box's top row and walks down its
		// rows, wrapping after 128.
		int i = tiltPhase<<2;
		int offset = wrap( scrollRow + ( position[ 1 ] >> 8 ) - 19 +
			( boxOffsets[ i+1 ] ), 129 );

		if ( position[0] < 55*256 ) {

			// Box left edge in 8.8; when a row's left bank lies right of it, the rider moves so
			// the box edge sits on the bank, stops, and gets flakes with sound and vibration if
			// spawnFlakes accepts them.
			int riderEdge = ( position[0]-( 19 << 8 )+( ( boxOffsets[ i ] ) << 8 ) );

			for ( int idx = boxOffsets[ i+1 ]; idx < boxOffsets[ i+1 ]+boxOffsets[ i+3 ]; idx++ ) {
			int x = ( heightmap[ offset ] >> 16 )&0xFFFF;
			if ( riderEdge < x ) {
				position[ 0 ] = ( x+( 19 << 8 ) )-( boxOffsets[ i ] << 8 );

				velocity[0] = 0;
				velocity[1] = 0;
				accel[0] = 0;
				accel[0] = 0;

				if ( spawnFlakes( riderEdge >> 8,
								 ( position[ 1 ]>>8 )+( idx>>1 ), (short)(0xFFFFF830) ) ) {
					midlet.playSound( 0, 1 );
					midlet.vibrate( 100 );
				}
			}
				if (++offset>128)offset = 0;
			}
		} else if ( position[0] > 73*256 ) {
			// Box right edge: x + 19 - (38 - left - width) pixels equals x - 19 + left + width, so
			// left 10 and width 18 give x + 9.
			int riderEdge = ( position[ 0 ]+19*256 - ( 38-boxOffsets[i]-boxOffsets[i+2]<<8 ) );

			for ( int idx = boxOffsets[ i+1 ]; idx < boxOffsets[ i+1 ]+boxOffsets[ i+3 ]; idx++ ) {
				int x = ( heightmap[ offset ] )&0xFFFF;
				if ( riderEdge > x ) {
					position[ 0 ] = x - (19<<8)
									+ ( 38-boxOffsets[ i ]-boxOffsets[i+2] << 8 );

					velocity[0] = 0;
					velocity[1] = 0;
					accel[0] = 0;
					accel[0] = 0;

					if ( spawnFlakes( riderEdge >> 8,
									 ( position[ 1 ]>>8 )+( idx>>1 ), (short)(0xFFFFF830) ) ) {
						midlet.playSound( 0, 1 );
						midlet.vibrate( 100 );
					}
				}
				if (++offset>128)offset = 0;
			}
		}
	}

	protected void checkCollisions()
	{
		// Objects are tested from slot 23 down; a pixel hit on an ordinary object marks it touched
		// and ends the scan, and a pixel hit on a type 12 part returns at once. Wall pieces and
		// type 13 are skipped.
		int i = tiltPhase<<2;
		boundLeft = position[0] - 19*256 + ( ( boxOffsets[ i ] ) << 8 );
		boundRight = boundLeft + ( ( boxOffsets[ i+2 ] ) << 8 );
		boundTop = position[1] - 19*256 + ( ( boxOffsets[ i+1 ] ) << 8 );
		boundBottom = boundTop + ( ( boxOffsets[ i+3 ] ) << 8 );
		i = 24;
		while ( --i >= 0 ) {
			int d = i<<2;
			if ( ( objects[ d+0 ]&0x80000000 )==0 ||(objects[ d+0 ]&0x10000000)!=0 ) {
				continue;
			}

			if ( (objects[ d+0 ]&0x1F)==12 ) {
				// the large obstacle is tested as four separate boxes
				short y = (short)((objects[ d+2 ]&0xFFFF) - 512);
				short x = (short)(((objects[ d+2 ]>>16)&0xFFFF) + 256);
				if ( y > 0 ) {
					int hit = collideBox( x, y, 0 );
					if ( hit == 1 ) {
						objects[ d+0 ] |= 0x20000000;
					} else if ( hit == 2 ) {
						objects[ d+0 ] |= 0x40000000;
						return;
					}
				}
				y = (short)((objects[ d+2 ]&0xFFFF) + 512);
				x = (short)(((objects[ d+2 ]>>16)&0xFFFF) + 3072);
				if ( y > 0 ) {
					int hit = collideBox( x, y, 8 );
					if ( hit == 1 ) {
						objects[ d+0 ] |= 0x20000000;
					} else if ( hit == 2 ) {
						objects[ d+0 ] |= 0x40000000;
						return;
					}
				}
				y = (short)((objects[ d+2 ]&0xFFFF) + 512);
				x = (short)(((objects[ d+2 ]>>16)&0xFFFF) + 17408);
				if ( y > 0 ) {
					int hit = collideBox( x, y, 8 );
					if ( hit == 1 ) {
						objects[ d+0 ] |= 0x20000000;
					} else if ( hit == 2 ) {
						objects[ d+0 ] |= 0x40000000;
						return;
					}
				}
				y = (short)((objects[ d+2 ]&0xFFFF) - 1024);
				x = (short)(((objects[ d+2 ]>>16)&0xFFFF) + 21760);
				if ( y > 0 ) {
					int hit = collideBox( x, y, 0 );
					if ( hit == 1 ) {
						objects[ d+0 ] |= 0x20000000;
					} else if ( hit == 2 ) {
						objects[ d+0 ] |= 0x40000000;
						return;
					}
				}
				y = (short)(objects[ d+2]&0xFFFF);
				x = (short)((objects[ d+2]>>16)&0xFFFF);
				// A rider inside the gap region, 38 to 69 pixels across and 5 to 26 down, gets a
				// pull of cos(0)>>2 along y, replacing what updateGravity set.
				if (
					position[0] > x + ((32+6)<<8) &&
					position[0] < x + (69*256) &&
					position[1] > y + (5*256) &&
					position[1] < y + (26*256)
				) {
					gravity[ 0 ] = 0;
					gravity[ 1 ] = cos( 0 ) >> 2;
				}
				continue;
			}
			if ( (objects[ d+0 ]&0x1F)==13 ) {
				continue;
			}
			short y = (short)(objects[ d+2 ]&0xFFFF);
			// The box offset is (kind-7)*4, so kind 9 uses boxSizes[8..11] and patternTable[2].
			int hit = collideBox( (short)((objects[ d+2 ]>>16)&0xFFFF), y, (objects[ d+0 ]&0x1F) - 7 << 2 );
			if ( hit == 1 ) {
				// The boxes overlapped without pixel contact; updateObjects awards 500 for this
				// bit when the object is freed.
				objects[ d+0 ] |= 0x20000000;
				continue;
			}
			if ( hit != 2 ) {
				continue;
			}
			// Only the first touch of a type 7 starts the boost and its sound; the touched bit
			// stays until its animation wraps.
			if ( (objects[ d+0 ]&0x1F)==7 && (objects[ d+0 ]&0x40000000)==0 ) {
				boostTimer = 3;
				midlet.playSound( 3, 1 );
			}
			objects[ d+0 ] |= 0x40000000;
			break;
		}
	}

	/**
	 * Returns 0 when the boxes miss, 1 when they overlap but no row's masks share a bit, and 2 on
	 * a pixel hit. Offset 0 never pushes the rider; any other box pushes it half a pixel back,
	 * stops it and drops gravity.
	 */
	protected int collideBox( int objX, int objY, int offset )
	{
		// box edges in 8.8 fixed point
		int boxLeft = objX + ( ( boxSizes[ offset ] ) << 8 );
		int boxRight = boxLeft + ( ( boxSizes[ offset+2 ] ) << 8 );
		int boxTop = objY + ( ( boxSizes[ offset+1 ] ) << 8 );
		int boxBottom = boxTop + ( ( boxSizes[ offset+3 ] ) << 8 );
		int collision = 0;
		// Rejects only when both rider edges lie past the same side of the object box on either
		// axis.
		boolean hit = !(
					( boundLeft < boxLeft && boundRight < boxLeft ) ||
					( boundLeft > boxRight && boundRight > boxRight ) ||
					( boundTop < boxTop && boundBottom < boxTop ) ||
					( boundTop > boxBottom && boundBottom > boxBottom ) );
	    if ( hit ) {
	    	collision = 1;
			// startY is the rider row one above the object's top row; object row i pairs with
			// rider row i + startY, and rows above the rider box are skipped.
			int startY = ( ( boxTop - boundTop ) >> 8 ) - 1;
			int gapLR = 0;
			// gapRL aligns the masks at their right edges: a rider edge 3 pixels right of the
			// object's shifts the pattern left by 3, and 3 pixels left shifts it right by 3.
			int gapRL = ( boundRight - boxRight ) >> 8;
			int endY = ( ( boundBottom - boxTop ) >> 8 ) + startY;
			// compare the rider's row masks against the object's shifted pattern rows
			for ( int i = 0; i <= endY - startY && i < boxSizes[ offset+3 ]; i++ ) {
				if ( ( i + startY ) < 0 ) {
					continue;
				}
				// Each rider row has two adjacent entries, the unmirrored mask and then the
				// mirrored one.
				int riderMask = maskTable[ tiltPhase ][ ( ( ( i + startY )<<1 ) + ( mirror != 0 ? 1 : 0 ) ) ];
				int pattern = patternTable[ offset>>2 ][ i + gapLR ];
				int shifted;
				if ( gapRL > 0 ) {
					shifted = pattern << gapRL;
				} else {
					shifted = pattern >> -gapRL;
				}
				if ( ( riderMask & shifted ) != 0 ) {
					if ( offset != 0 ) {
						gravity[ 0 ] = 0;
						gravity[ 1 ] = 0;
						if ( boundLeft > boxLeft ) {
							position[ 0 ] += 128;
						}
						if ( boundRight < boxRight ) {
							position[ 0 ] -= 128;
						}
						if ( boundBottom > boxTop ) {
							position[ 1 ] -= 128;
						}
						velocity[ 0 ] = 0;
						velocity[ 1 ] = 0;
						if ( spawnFlakes( position[ 0 ] >> 8,
										 ( position[ 1 ]>>8 )+( i + startY>>1 ), (short)(0xFFFFF830) ) ) {
							midlet.playSound( 0, 1 );
							midlet.vibrate( 100 );
						}
					}
					collision = 2;
				}
			}
		}
		return collision;
	}

	protected void handleSteering()
	{
		// Bits 1 and 2 run animFrame from 0 to 5 and from 5 to 10; the modulo then wraps 10 back
		// to 0.
		if ( ( flags&1 ) != 0 ) {
			if ( ++animFrame == 5 ) {
				flags &= ~1;
			}
		} else if ( ( flags&2 ) != 0 && ++animFrame == 10 ) {
			flags &= ~2;
		}
		animFrame %= 10;

		// A press whose bit (8 for key 4, 4 for key 6) is clear starts a stroke with thrust 30, or
		// 13*(6-|lastSteer|) while an animation runs; a repeated press tilts by 15, plus for key 4
		// and minus for key 6, with thrust 16. Both reset lastSteer to 5.
		if ( midlet.keyPressed[ 4 ] ) {
			if ( ( flags&8 ) != 0 ) {
				tilt += 15;
				if ( tilt >= 45 ) {
					tilt = 45;
				}
				if ( tilt <= -45 ) {
					tilt = -45;
				}
				thrust = 16;
			} else {
				flags |= 8;
				if ( ( flags&3 ) == 0 ) {
					thrust = 30;
				} else {
					thrust = 13*( 6-abs( lastSteer ) );
				}
			}
			flags |= 2;
			flags &= ~4;
			animFrame = 5;
			lastSteer = 5;
		} else if ( midlet.keyPressed[ 6 ] ) {
			if ( ( flags&4 ) != 0 ) {
				tilt -= 15;
				if ( tilt >= 45 ) {
					tilt = 45;
				}
				if ( tilt <= -45 ) {
					tilt = -45;
				}
				thrust = 16;
			} else {
				flags |= 4;
				if ( ( flags&3 ) == 0 ) {
					thrust = 30;
				} else {
					thrust = 13*( 6-abs( lastSteer ) );
				}
			}
			flags |= 1;
			flags &= ~8;
			animFrame = 0;
			lastSteer = 5;
		} else {
			// With no key, thrust drops to 0 only after the steering animation ends, while
			// lastSteer decays toward -5.
			if ( ( flags&3 ) == 0 ) {
				thrust = 0;
			}
			if ( --lastSteer < -5 ) {
				lastSteer = -5;
			}
		}
		midlet.consumeKeys();
	}

	/**
	 * Places a wall piece (bit 0x10000000, with side bit 0x2000000 on the left or 0x1000000 on the
	 * right) at row y against its bank. x comes from that curve's histogram at a table-shifted
	 * row, minus a table offset, with randomBelow(8) pixels of jitter toward the bank. Does
	 * nothing when all 24 slots are taken.
	 */
	protected void addWallObject( int type, int y, boolean left )
	{
		int slot = findFreeObject();
		if ( slot == -1 ) {
			return;
		}
		int d = slot<<2;
		objects[ d+0 ] = 0x90000000 | ( left ? 0x2000000 : 0x1000000 ) | type&0x1F;
		objects[ d+1 ] = 0;
		int x;
		if ( left ) {
			int row = y + spawnOffsets[ ( type-14 << 1 )+1 ];
			layers[ 0 ].fillHistogram( row, row );
			x = ( layers[ 0 ].histogram[ row ]*36608 >> 16 >> 8 ) - spawnOffsets[ type-14 << 1 ] - randomBelow( 8 );
		} else {
			int row = y + spawnOffsetsR[ ( type-14 << 1 )+1 ];
			layers[ 1 ].fillHistogram( row, row );
			x = ( Integer.MIN_VALUE - layers[ 1 ].histogram[ row ]*51200 >> 16 >> 8 ) - spawnOffsetsR[ type-14 << 1 ] + randomBelow( 8 );
		}
		// (x<<24)+(y<<8) is the same 8.8 packing as ((x<<8)<<16)+(y<<8), which is used elsewhere.
		objects[ d+2 ] = ( x << 24 )+( y << 8 );
	}

	/**
	 * Lines each side with four wall pieces starting at row 0, never repeating a type twice in a
	 * row; each next piece starts stride plus randomBelow(33 - stride) rows lower, clamped to row
	 * 128.
	 */
	protected void spawnAll()
	{
		int type = 0;
		int y = 0;
		int count = 8;
		for ( int n = 0; n < count; n++ ) {
			if ( n == 4 ) {
				y = 0;
			}
			int previous = type;
			for ( ; type == previous; type = randomBelow( 5 )+14 ) {}
			if ( y > 128 ) {
				y = 128;
			}
			addWallObject( type, y, n < 4 );
			y += randomBelow( 33-sprites3[ type ].frameStride ) + sprites3[ type ].frameStride;
		}
		spawnTimer = 0;
	}

	/**
	 * Returns the lowest free slot, or -1 when all 24 are active.
	 */
	protected int findFreeObject()
	{
		for ( int i = 0; i < 24; i++ ) {
			if ( ( objects[ ( i<<2 )+0 ]&0x80000000 ) == 0 ) {
				return i;
			}
		}
		return -1;
	}

	protected int countFreeObjects()
	{
		int count = 0;
		int i = 24;
		while ( --i >= 0 ) {
			if ( ( objects[ ( i<<2 )+0 ]&0x80000000 ) == 0 ) {
				count++;
			}
		}
		return count;
	}

	/**
	 * True when no active obstacle, wall pieces excluded, has a y at or below the rider's, with
	 * both compared as unsigned 16-bit 8.8 values.
	 */
	protected boolean canSpawn()
	{
		int i = 24;
		while ( --i >= 0 ) {
			if ( ( objects[ ( i<<2 )+0 ]&0x80000000 ) != 0 && ( objects[ ( i<<2 )+0 ]&0x10000000 ) == 0
					&& ( objects[ ( i<<2 )+2 ]&0xFFFF ) >= position[ 1 ] ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Three steps each update: spawn an obstacle when scrollPosition passes nextSpawn (except in
	 * states 9 and 10), add a wall pair when it passes spawnTimer, then animate and scroll every
	 * active slot, freeing those more than 32 pixels above the screen.
	 */
	protected void updateObjects()
	{
		int type = 0;
		int slot = findFreeObject();
		// The stage byte's two nibbles widen the random gap: stage 0x12 gives 4096 +
		// randomBelow(1024 + 512*3).
		int rateHigh = midlet.stage >> 4 & 0xF;
		int rateLow = midlet.stage & 0xF;
		if ( slot != -1 && screenState != 10 && screenState != 9 && scrollPosition > nextSpawn ) {
			this.score += 65536;
			nextSpawn += 4096 + randomBelow( 1024 + rateLow*512 + rateHigh*512 );
			int row = 128;
			// The bottom row's edges in whole pixels: the packed example 2860 and 28768 gives left
			// 11 and right 112. The retry loop then picks a type whose width fits between them,
			// and type 12 is also refused while fewer than 5 slots are free.
			int edges = heightmap[ wrap( scrollRow + 128, 129 ) ];
			int left = ( edges&~0xFFFF ) >> 24;
			int right = ( edges&0xFFFF ) >> 8;
			int y = row << 8;
			int room = -1;
			while ( room < 0 ) {
				type = randomBelow( 7 )+7;
				room = right - left - sprites3[ type ].frameWidth;
				if ( type == 12 && countFreeObjects() < 5 ) {
					room = -1;
				}
			}
			int x;
			if ( type == 12 ) {
				// Type 12 is centred between the banks; other types get a random x within the room
				// left.
				x = left + ( room >> 1 ) << 8;
			} else {
				x = left + randomBelow( room ) << 8;
			}
			objects[ ( slot<<2 )+0 ] = 0x80000000 | type&0x1F;
			// Type 7 starts at a random frameMap position so several of them do not animate in
			// step.
			objects[ ( slot<<2 )+1 ] = type == 7 ? randomBelow( 8 ) : 0;
			objects[ ( slot<<2 )+2 ] = ( x << 16 ) + y;
			if ( ( flags&0x40 ) != 0 ) {
				int secondSlot = findFreeObject();
				// After the first spawn, when randomBelow(1024) exceeds 768 and another slot is
				// free, a second object joins the same row; it is never type 12 and never a second
				// type 7.
				if ( randomBelow( 1024 ) > 768 && secondSlot != -1 && type != 12 ) {
					int firstType = type;
					int firstX = x;
					int secondType;
					for ( secondType = 12; secondType == 12 || firstType == 7 && secondType == 7; secondType = randomBelow( 7 )+7 ) {}
					int secondRoom = right - left - sprites3[ secondType ].frameWidth;
					int secondX;
					// keep the second object from overlapping the first
					for ( secondX = left + randomBelow( secondRoom ) << 8;
						  secondX >= firstX - ( sprites3[ secondType ].frameWidth << 8 ) && secondX <= firstX + ( sprites3[ firstType ].frameWidth << 8 );
						  secondX = left + randomBelow( secondRoom ) << 8 ) {}
					objects[ ( secondSlot<<2 )+0 ] = 0x80000000 | secondType&0x1F;
					objects[ ( secondSlot<<2 )+1 ] = secondType == 7 ? randomBelow( 8 ) : 0;
					objects[ ( secondSlot<<2 )+2 ] = ( secondX << 16 ) + y;
				}
			}
			flags |= 0x40;
		}
		if ( scrollPosition > spawnTimer ) {
			int row = 128;
			int typeLeft = randomBelow( 5 )+14;
			// The right piece is the type after the left one, wrapping 18 back to 14.
			int typeRight = typeLeft + 1;
			if ( typeRight > 18 ) {
				typeRight = 14;
			}
			addWallObject( typeLeft, row, true );
			addWallObject( typeRight, row, false );
			spawnTimer += 4096 + randomBelow( 512 );
		}
		int i = 24;
		while ( --i >= 0 ) {
			int d = i<<2;
			int state = objects[ d+0 ];
			if ( ( state&0x80000000 ) != 0 ) {
				int kind = state&0x1F;
				short top = (short)( objects[ d+2 ]&0xFFFF );
				int frame = objects[ d+1 ];
				if ( kind == 7 ) {
					frame++;
					if ( frame >= frameMap.length ) {
						frame = 0;
						// A touched type 7 returns to normal drawing once its frameMap cycle
						// wraps.
						if ( ( state&0x40000000 ) != 0 ) {
							state &= 0xBFFFFFFF;
						}
					}
				} else if ( kind == 13 ) {
					// Type 13 stays hidden until its top is between the rider's y and 16 pixels
					// below it, then plays its frames once and clears its slot; top -8448 (-33
					// pixels) sends it through the freeing branch.
					if ( ( state&0x4000000 ) == 0 && top >= position[ 1 ] && top <= position[ 1 ] + 4096 ) {
						state |= 0x4000000;
						frame = -1;
					}
					if ( ( state&0x4000000 ) != 0 ) {
						frame++;
						if ( frame >= sprites3[ kind ].frameCount ) {
							state = 0;
							top = -8448;
						}
					}
				} else {
					frame++;
					if ( frame >= sprites3[ kind ].frameCount ) {
						frame = 0;
					}
				}
				short newTop = (short)( top - ( scrollStep << 8 ) );
				// Objects that scroll more than 32 pixels off the top are freed. A touched one
				// adds 1 to the low half of score, and a passed one adds 500 to raceScore.
				if ( newTop >> 8 < -32 ) {
					if ( ( state&0x40000000 ) != 0 ) {
						this.score++;
					}
					if ( ( state&0x20000000 ) != 0 ) {
						raceScore += 500;
					}
					state = 0;
				} else {
					objects[ d+1 ] = frame;
					objects[ d+2 ] = objects[ d+2 ]&~0xFFFF | newTop&0xFFFF;
				}
			}
			objects[ d+0 ] = state;
		}
		if ( --boostTimer > 0 ) {
			timerTicks--;
		}
	}

	public void paint( Graphics graphics )
	{
		super.paint( graphics );
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics( graphics );
		graphics.setClip( 0, 0, 128, 128 );
		switch ( screenState ) {
			case 1:
				// The icon turns once every 54 frames.
				drawTimerIcon( graphics, directGraphics, -( frameCount*360/54 ) );
				break;
			case 2:
			case 4:
				// Reveal: the timer icon shows in a strip phase pixels tall at y 54 and the hero
				// is clipped below it; phase drops by 5 per frame from 50, so the strip closes in
				// 10 frames.
				if ( phase > 0 ) {
					graphics.setClip( 39, 54, 50, phase );
					drawTimerIcon( graphics, directGraphics, 360 );
					graphics.setClip( 39, 54+phase, 50, 50-phase );
					phase -= 5;
				}
				drawIntroHero( directGraphics );
				break;
			case 3:
				{
					// Draws the full banks once and sets 0x800, which handleInput waits for before
					// entering state 5.
					Graphics background = images[ 0 ].getGraphics();
					background.setColor( 0xFF225577 );
					background.fillRect( 0, 0, 128, 128 );
					layers[ 0 ].drawLeftBars( background, 0 );
					layers[ 1 ].drawRightBars( background, 0 );
					graphics.drawImage( images[ 0 ], 0, 0, Graphics.TOP | Graphics.LEFT );
					flags |= 2048;
					break;
				}
			default:
				{
					// scroll the cached terrain image and render only the new rows
					Graphics background = images[ 0 ].getGraphics();
					// pendingRows is the number of rows scrolled since the last paint; paint
					// resets it to 0 once those rows are drawn.
					int row = 128 - pendingRows;
					// Drawing the image onto itself at -pendingRows moves the old terrain up; the
					// new rows are then drawn in batches of up to 16, so 20 pending rows become
					// batches at rows 108 and 124 of 16 and 4 rows.
					background.drawImage( images[ 0 ], 0, -pendingRows, Graphics.TOP | Graphics.LEFT );
					background.setColor( 0xFF225577 );
					background.fillRect( 0, row, 128, pendingRows );
					int rows;
					for ( ; row < 128; row += rows ) {
						rows = fillTerrainRows( row );
						DirectUtils.getDirectGraphics( background ).drawPixels( pixelBuffer, false, 0, 128, 0, row, 128, rows, 0, DirectGraphics.TYPE_USHORT_4444_ARGB );
					}
					pendingRows = 0;
					graphics.drawImage( images[ 0 ], 0, 0, Graphics.TOP | Graphics.LEFT );
					drawParticles( directGraphics );
					drawObjects( graphics, directGraphics, -32, 128 );
					int heroX = ( position[ 0 ] >> 8 ) - ( sprites3[ spriteIndex ].frameWidth >> 1 );
					int heroY = ( position[ 1 ] >> 8 ) - ( sprites3[ spriteIndex ].frameStride >> 1 );
					// In states 7 and 8 the rider is hidden and the body is drawn only every
					// fourth frame; drawForeground runs in every case except state 10 with sheet
					// 3.
					if ( screenState == 10 && spriteIndex == 3 ) {
						drawHero( directGraphics, heroX, heroY );
						drawRider( directGraphics, heroX, heroY-6 );
					} else {
						if ( screenState != 7 && screenState != 8 ) {
							drawHeroFrame( directGraphics, heroX, heroY );
							drawRider( directGraphics, heroX, heroY );
						} else if ( ( screenState == 7 || screenState == 8 ) && ( frameCount&3 ) == 0 ) {
							drawHeroFrame( directGraphics, heroX, heroY );
						}
						drawForeground( graphics, directGraphics );
					}
					drawOverlayObjects( graphics, directGraphics, -32, 128 );
					if ( ( flags&0x180 ) != 0 ) {
						// Banner icons sit 22 pixels apart, alternate ones flipped, with frames
						// staggered by one; frameIndex is restored afterwards so the shared
						// animation is unchanged.
						short top = (short)( (short)( hitBox[ 2 ]&0xFFFF ) >> 8 );
						int frame = sprites3[ 4 ].frameIndex;
						for ( int i = 0; i < iconOffsets.length; i++ ) {
							sprites3[ 4 ].frameIndex = ( frame+i ) % sprites3[ 4 ].frameCount;
							sprites3[ 4 ].draw( directGraphics, 22*i, top+iconOffsets[ i ], ( i&1 ) == 0 ? DirectGraphics.FLIP_HORIZONTAL : 0 );
						}
						sprites3[ 4 ].frameIndex = frame;
						graphics.setColor( 0xFFFFFFFF );
						for ( int i = 0; i < linePoints.length >> 2; i++ ) {
							graphics.drawLine( linePoints[ i<<2 ], linePoints[ ( i<<2 )+1 ]+top, linePoints[ ( i<<2 )+2 ],
									linePoints[ ( i<<2 )+3 ]+top );
						}
					}
					if ( ( flags&0x400 ) != 0 ) {
						sprites3[ 5 ].draw( directGraphics, 11, 11, 0 );
					}
					if ( ( flags&0x200 ) != 0 ) {
						sprites3[ 6 ].draw( directGraphics, 1, 2, 0 );
					}
					drawFlakes( directGraphics );
					drawHud( graphics );
					break;
				}
		}
		super.paintOverlay( graphics );
	}

	/**
	 * Returns the rows filled, at most 16 so they fit pixelBuffer. Each row has seven bands: three
	 * shades from the left edge inward, the centre colour, and the same shades mirrored to the
	 * right. A histogram value of 5120 on both sides puts the edges at 11, 15 and 22, then at 104,
	 * 110 and 113.
	 */
	protected int fillTerrainRows( int row )
	{
		int rows = 128 - row > 16 ? 16 : 128 - row;
		for ( int r = 0; r < rows; r++ ) {
			int left = layers[ 0 ].histogram[ r+row ];
			int edge1 = left*36608 >> 24;
			int edge2 = left*50432 >> 24;
			int edge3 = left*72704 >> 24;
			int right = layers[ 1 ].histogram[ r+row ];
			int edge4 = 128 - ( right*81664 >> 24 );
			int edge5 = 128 - ( right*60928 >> 24 );
			int edge6 = 128 - ( right*51200 >> 24 );
			for ( int x = 0; x < edge1; x++ ) {
				pixelBuffer[ ( r<<7 )+x ] = -55;
			}
			for ( int x = edge1; x < edge2; x++ ) {
				pixelBuffer[ ( r<<7 )+x ] = -2404;
			}
			for ( int x = edge2; x < edge3; x++ ) {
				pixelBuffer[ ( r<<7 )+x ] = -2950;
			}
			for ( int x = edge3; x < edge4; x++ ) {
				pixelBuffer[ ( r<<7 )+x ] = -3497;
			}
			for ( int x = edge4; x < edge5; x++ ) {
				pixelBuffer[ ( r<<7 )+x ] = -2950;
			}
			for ( int x = edge5; x < edge6; x++ ) {
				pixelBuffer[ ( r<<7 )+x ] = -2404;
			}
			for ( int x = edge6; x < 128; x++ ) {
				pixelBuffer[ ( r<<7 )+x ] = -55;
			}
		}
		return rows;
	}

	protected void drawIntroHero( DirectGraphics graphics )
	{
		SpriteSheet hero = sprites3[ 0 ];
		// Advances once per paint, not per update.
		animFrame = ++animFrame % 10;
		hero.frameIndex = animFrame;
		hero.draw( graphics, 46, 62, 0 );
		drawRider( graphics, 46, 62 );
	}

	protected void drawHero( DirectGraphics graphics, int x, int y )
	{
		sprites3[ spriteIndex ].draw( graphics, x, y, 0 );
	}

	protected void drawHeroFrame( DirectGraphics graphics, int x, int y )
	{
		// For example, tiltPhase 2 and animFrame 3 select frame 23.
		sprites3[ spriteIndex ].frameIndex = tiltPhase*10 + animFrame;
		sprites3[ spriteIndex ].draw( graphics, x, y, mirror );
	}

	protected void drawRider( DirectGraphics graphics, int x, int y )
	{
		sprites3[ 1 ].frameIndex = tiltPhase*6 + walkFrame;
		// The offset pair is chosen by tiltPhase, with the second pair used when mirrored.
		sprites3[ 1 ].draw( graphics, x+drawOffsets[ ( tiltPhase<<2 )+( mirror == 0 ? 0 : 2 ) ], y+drawOffsets[ ( tiltPhase<<2 )+( mirror == 0 ? 1 : 3 ) ], mirror );
	}

	/**
	 * Draws active obstacles, not wall pieces, whose top pixel row is in [minY, maxY). Type 7 maps
	 * through frameMap and uses sheet 23 once touched, type 11 draws sheet 22 beneath itself, type
	 * 13 appears only after triggering, and type 12 adds four part sprites.
	 */
	protected void drawObjects( Graphics graphics, DirectGraphics directGraphics, int minY, int maxY )
	{
		int i = 24;
		while ( --i >= 0 ) {
			int d = i<<2;
			int state = objects[ d+0 ];
			if ( ( state&0x80000000 ) != 0 && ( state&0x10000000 ) == 0 ) {
				short y = (short)( (short)( objects[ d+2 ]&0xFFFF ) >> 8 );
				if ( y >= minY && y < maxY ) {
					int kind = state&0x1F;
					short x = (short)( (short)( objects[ d+2 ] >> 16 & 0xFFFF ) >> 8 );
					int frame = objects[ d+1 ];
					if ( kind == 7 ) {
						if ( ( state&0x40000000 ) != 0 ) {
							kind = 23;
						}
						frame = frameMap[ objects[ d+1 ] ];
					} else if ( kind == 11 ) {
						kind = -1;
						sprites3[ 22 ].frameIndex = frame;
						sprites3[ 22 ].draw( directGraphics, x, y, 0 );
						sprites3[ 11 ].frameIndex = frame;
						sprites3[ 11 ].draw( directGraphics, x, y, 0 );
					} else if ( kind == 13 ) {
						if ( ( state&0x4000000 ) == 0 ) {
							kind = -1;
						} else {
							kind = 13;
						}
					}
					if ( kind != -1 ) {
						sprites3[ kind ].frameIndex = frame;
						sprites3[ kind ].draw( directGraphics, x, y, 0 );
					}
					if ( kind == 12 ) {
						sprites3[ 19 ].draw( directGraphics, x+1, y+11, 0 );
						sprites3[ 21 ].draw( directGraphics, x+12, y+12, 0 );
						sprites3[ 21 ].draw( directGraphics, x+68, y+12, 0 );
						sprites3[ 19 ].draw( directGraphics, x+85, y+9, 0 );
					}
				}
			}
		}
	}

	/**
	 * Draws wall pieces in range, flipping the ones on the left side.
	 */
	protected void drawOverlayObjects( Graphics graphics, DirectGraphics directGraphics, int minY, int maxY )
	{
		int i = 24;
		while ( --i >= 0 ) {
			int d = i<<2;
			int state = objects[ d+0 ];
			if ( ( state&0x80000000 ) != 0 && ( state&0x10000000 ) != 0 ) {
				short y = (short)( (short)( objects[ d+2 ]&0xFFFF ) >> 8 );
				if ( y >= minY && y < maxY ) {
					int kind = objects[ d+0 ]&0x1F;
					short x = (short)( (short)( objects[ d+2 ] >> 16 & 0xFFFF ) >> 8 );
					int frame = objects[ d+1 ];
					int transform = 0;
					if ( ( state&0x2000000 ) != 0 ) {
						transform = DirectGraphics.FLIP_HORIZONTAL;
					}
					sprites3[ kind ].frameIndex = frame;
					sprites3[ kind ].draw( directGraphics, x, y, transform );
				}
			}
		}
	}

	protected void drawForeground( Graphics graphics, DirectGraphics directGraphics )
	{
		int i = 24;
		while ( --i >= 0 ) {
			int d = i<<2;
			if ( ( objects[ d+0 ]&0x80000000 ) != 0 ) {
				short y = (short)( (short)( objects[ d+2 ]&0xFFFF ) >> 8 );
				short x = (short)( (short)( objects[ d+2 ] >> 16 & 0xFFFF ) >> 8 );
				// parts of passed objects that are drawn over the rider
				if ( ( objects[ d+0 ]&0x20000000 ) != 0 && ( position[ 1 ] >> 8 ) + 4 < y + ( sprites3[ objects[ d+0 ]&0x1F ].frameStride >> 1 ) ) {
					switch ( objects[ d+0 ]&0x1F ) {
						case 7:
							if ( ( objects[ d+0 ]&0x40000000 ) != 0 ) {
								sprites3[ 23 ].draw( directGraphics, x, y, 0 );
								break;
							}
							sprites3[ 7 ].draw( directGraphics, x, y, 0 );
							break;
						case 8:
							sprites3[ 19 ].draw( directGraphics, x+3, y+13, 0 );
							break;
						case 9:
							sprites3[ 20 ].draw( directGraphics, x+2, y+10, 0 );
							break;
						case 10:
							sprites3[ 21 ].draw( directGraphics, x+3, y+10, 0 );
							break;
						case 11:
							sprites3[ 11 ].draw( directGraphics, x, y, 0 );
							break;
						default:
							break;
					}
				}
			}
		}
	}

	protected void drawHud( Graphics graphics )
	{
		graphics.drawImage( images3[ 0 ][ 0 ], 40, 0, Graphics.TOP | Graphics.LEFT );
		drawTimer( graphics, images3[ 0 ][ 1 ], 40 );
		graphics.setClip( 0, 0, 128, 128 );
		graphics.drawImage( images3[ 0 ][ 2 ], 0, 115, Graphics.TOP | Graphics.LEFT );
		// min(scrollPosition, 262144) >> 2, times 25600, >> 24 gives a 0 to 100 pixel bar; for
		// example, 131072 gives 50.
		int progress = 25600*( ( scrollPosition > 262144 ? 262144 : scrollPosition ) >> 2 ) >> 24;
		graphics.setColor( 0xFF00BBEE );
		graphics.fillRect( 11, 121, progress, 5 );
		graphics.setColor( 0xFFFFFFFF );
		graphics.fillRect( 10+progress, 119, 2, 8 );
		graphics.setColor( 0xFF000000 );
		graphics.drawRect( 10+progress, 119, 2, 8 );
	}

	/**
	 * 16 particles of 8 ints and a 32x32 patch; called on every start and resume, which drops the
	 * old splash.
	 */
	protected void allocBuffers()
	{
		splashParticles = new int[ 128 ];
		particleBuffer = new short[ 1024 ];
	}

	protected void resetParticles( int x, int y, int angle )
	{
		// (x, y) becomes the patch centre; each particle gets a life of 10 + randomBelow(5) in
		// bits 8..15, age 0, and a velocity of sin*(256 + randomBelow(64)) on x and the same with
		// cos on y.
		particleX = x - 16 << 16;
		particleY = y - 16 << 16;
		particleCount = 16;
		emitAngle = angle;
		emitting = true;
		int i = 1024;
		while ( --i >= 0 ) {
			particleBuffer[ i ] = 0;
		}
		int cos = cos( angle );
		int sin = sin( angle );
		int n = 16;
		while ( --n >= 0 ) {
			int d = n<<3;
			splashParticles[ d+6 ] = randomBelow( 32 ) - 16 << 16;
			splashParticles[ d+7 ] = randomBelow( 32 ) - 16 << 16;
			splashParticles[ d+4 ] = ( sin << 8 ) + sin*randomBelow( 64 );
			splashParticles[ d+5 ] = ( cos << 8 ) + cos*randomBelow( 64 );
			splashParticles[ d+2 ] = 0;
			splashParticles[ d+3 ] = 0;
			splashParticles[ d+1 ] = particleColors[ randomBelow( 6 ) ];
			splashParticles[ d+0 ] = 0x80000000 | ( ( 10 + randomBelow( 5 ) << 8 ) & 0xFF00 );
		}
	}

	protected void updateEmitter()
	{
		// The patch rides up with the terrain and stops once its top is above -16 pixels. In state
		// 6 a new patch starts on the bottom row when scrollPosition passes nextEmit, centred at
		// least 16 pixels inside each bank, at an angle of randomBelow(90) - 45.
		if ( emitting ) {
			particleY -= scrollStep << 16;
			if ( particleY < -1048576 ) {
				emitting = false;
			}
		} else if ( screenState == 6 && scrollPosition > nextEmit ) {
			emitting = false;
			int edges = heightmap[ wrap( scrollRow + 128, 129 ) ];
			int left = ( edges&~0xFFFF ) >> 24;
			resetParticles( randomBelow( ( ( edges&0xFFFF ) >> 8 ) - left - 32 ) + left + 16, 128, randomBelow( 90 ) - 45 );
			nextEmit = scrollPosition + 2048 + randomBelow( 1024 );
		}
	}

	protected void updateSplash()
	{
		if ( !emitting ) {
			return;
		}
		// side and below are cell offsets for the two extra pixels drawn with each particle: +1,
		// -1 or -31, and -32 or -33.
		int side;
		int below;
		if ( emitAngle < -15 ) {
			side = 1;
			below = -32;
		} else if ( emitAngle > 15 ) {
			side = -1;
			below = -32;
		} else {
			side = -31;
			below = -33;
		}
		int n = this.particleCount;
		while ( --n >= 0 ) {
			int d = n<<3;
			if ( ( splashParticles[ d+0 ]&0x80000000 ) != 0 ) {
				int cell = ( ( splashParticles[ d+7 ] >> 16 ) + 16 << 5 ) + ( ( splashParticles[ d+6 ] >> 16 ) + 16 );
				// Cells 33 to 1022 keep cell+side and cell+below inside the 1024-entry buffer.
				if ( cell > 32 && cell < 1023 ) {
					particleBuffer[ cell ] = 0;
					particleBuffer[ cell+side ] = 0;
					particleBuffer[ cell+below ] = 0;
				}
				splashParticles[ d+6 ] += splashParticles[ d+4 ] >> 1;
				splashParticles[ d+7 ] += splashParticles[ d+5 ] >> 1;
				splashParticles[ d+4 ] += splashParticles[ d+2 ];
				splashParticles[ d+5 ] += splashParticles[ d+3 ];
				byte age = (byte)( splashParticles[ d+0 ]&0xFF );
				byte life = (byte)( ( splashParticles[ d+0 ]&0xFF00 ) >> 8 );
				byte nextAge = (byte)( age + 1 );
				// Outliving its life or leaving the patch ends a particle, and the block below
				// respawns it at once, so the patch keeps spraying until emitting stops.
				if ( nextAge > life ) {
					splashParticles[ d+0 ] &= 0x7FFFFFFF;
				} else {
					// fade out during the last frames
					if ( nextAge >= life - 3 ) {
						int alpha = ( splashParticles[ d+1 ]&0xF000 ) >> 12;
						// Over the last four ages the alpha nibble goes from 15 to 7, 3, 1 and 0.
						splashParticles[ d+1 ] = splashParticles[ d+1 ]&0xFFF | alpha >> 1 << 12;
					}
					splashParticles[ d+0 ] = splashParticles[ d+0 ]&~0xFF | nextAge;
					int newCell = ( ( splashParticles[ d+7 ] >> 16 ) + 16 << 5 ) + ( ( splashParticles[ d+6 ] >> 16 ) + 16 );
					if ( newCell > 32 && newCell < 1023 ) {
						particleBuffer[ newCell ] = (short)splashParticles[ d+1 ];
						particleBuffer[ newCell+side ] = (short)splashParticles[ d+1 ];
						particleBuffer[ newCell+below ] = (short)splashParticles[ d+1 ];
					} else {
						splashParticles[ d+0 ] &= 0x7FFFFFFF;
					}
				}
				if ( ( splashParticles[ d+0 ]&0x80000000 ) == 0 ) {
					splashParticles[ d+6 ] = randomBelow( 32 ) - 16 << 16;
					splashParticles[ d+7 ] = randomBelow( 32 ) - 16 << 16;
					int cos = cos( emitAngle );
					int sin = sin( emitAngle );
					splashParticles[ d+4 ] = ( sin << 8 ) + sin*randomBelow( 64 );
					splashParticles[ d+5 ] = ( cos << 8 ) + cos*randomBelow( 64 );
					splashParticles[ d+2 ] = 0;
					splashParticles[ d+3 ] = 0;
					splashParticles[ d+1 ] = particleColors[ randomBelow( 6 ) ];
					splashParticles[ d+0 ] = 0x80000000 | ( ( 10 + randomBelow( 5 ) << 8 ) & 0xFF00 );
				}
			}
		}
	}

	public void drawParticles( DirectGraphics graphics )
	{
		if ( !emitting ) {
			return;
		}
		// Draws the whole patch with its alpha at the particle origin.
		graphics.drawPixels( particleBuffer, true, 0, 32, particleX >> 16, particleY >> 16, 32, 32, 0, DirectGraphics.TYPE_USHORT_4444_ARGB );
	}
}
