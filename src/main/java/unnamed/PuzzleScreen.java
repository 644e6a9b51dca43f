/*
 * Runs a location puzzle: a 108-pixel board sprite is rendered in perspective into an 80-by-80
 * view as seen from one cell of a four-by-four grid, and the player must pick that cell on a top
 * view before a timer fills. Until ready is set, handleInput loads images and sprites one step per
 * frame and then calls startLevel or resume. startLevel and advanceStage choose the target cell,
 * direction and scenery, after which initBoard, computeCenters and redrawView rebuild the view in
 * that order. The packed speed field holds the try number and the per-try results, written by
 * changeScreen and advanceStage and drawn by drawCounter.
 */
package unnamed;

import com.nokia.mid.appl.adrace.ArMIDlet;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PuzzleScreen extends GameScreen2 {

    /**
     * Frame indices cycled by frameCount: promptFrames animates menuSprites[1] on screens 2 and 4,
     * lostFrames animates sprites5[10] on screen 6.
     */
    public static byte[] promptFrames,
            lostFrames;

    /**
     * Point list filled by addPoint during renderView; each point takes four ints, x, y and colour
     * at offsets 0 to 2, with the fourth left unused.
     */
    public int[] points;

    /**
     * pointCount counts ints, not points, so drawMarkers divides it by four; marks holds up to
     * four board markers as x, y, colour triples, with -1 in unused slots; gridOffset packs the
     * first vertical grid line's x in the high 16 bits and the first horizontal line's y in the
     * low 16 bits.
     */
    public int pointCount,
            marks[],
            gridOffset;

    /**
     * Pairs of openStream arguments, one pair for each sprite loaded into sprites5[1] to
     * sprites5[12].
     */
    public static int[] spriteOffsets;

    public static byte[]    demoHints;

    /**
     * Bit 0x01 of flags marks the look phase, in which keys 4 and 6 turn the view; once it is
     * cleared the keys move the cursor. scroll shifts the backdrop sprite left, and boardFlip is 0
     * or a DirectGraphics flip constant applied to the board.
     */
    public int flags,
            scroll,
            boardFlip,
            speed2;

    /**
     * ARGB 4444 pixels of the 26 ground rows of the view, 80 per row, written by renderView.
     */
    public short[] groundPixels;

    /**
     * pieceOrder maps each rotation to one of the horizon sprites sprites5[1] to sprites5[4], and
     * pieceOffsets holds each rotation's horizontal shift of that sprite.
     */
    public byte pieceOrder[]    = new byte[4],
            pieceOffsets[]  = new byte[4];

    /**
     * boardIndex selects a pair in boardOffsets; rotation is the viewing direction used by
     * computeCenters and moveTarget, kept within 0 to 3 by the key handling.
     */
    public byte boardIndex,
            rotation;

    /**
     * Viewpoint in 16.16 fixed-point board pixels and view angle in degrees, both set by
     * computeCenters.
     */
    public int centerX,
            centerY,
            angle;

    public static int[]     boardOffsets;

    /**
     * Both pack a cell as column in the high nibble and row in the low nibble; cursor is the
     * player's pick, targetCell the cell the view is seen from.
     */
    public byte cursor,
            targetCell;

    /**
     * Graphics of images4[1][0]; redrawView, renderView and drawMarkers draw the view through it.
     */
    public Graphics         buffer;

    /**
     * images4[0][0] is a loaded image sheet whose parts are shown through clips, images4[0][1] the
     * prebuilt header panel, images4[1][0] the 80-by-80 view.
     */
    public Image[][]        images4;

    /**
     * sprites5[0] is the sky backdrop, 1 to 4 the horizon pieces, 5 to 8 the point sprites of
     * drawMarkers, 9 the counter frames and 10 to 12 the result pictures; menuSprites are the two
     * prompt sprites.
     */
    public SpriteSheet[]    sprites5,
            menuSprites;

    public SpriteSheet      board;


    public PuzzleScreen (ArMIDlet m) {

        super(m);
    }


    /**
     * Each start offset equals the previous start plus the previous second argument, so the tables
     * lie back to back from 1654 up to 1834.
     */
    public static void loadTables () {

        // sequence A
        promptFrames = ArMIDlet.readBytes(1654, 20);

        // sequence B
        lostFrames = ArMIDlet.readBytes(1674, 40);

        // sprite data offsets
        spriteOffsets = ArMIDlet.readInts(1714, 96);

        // board image offsets
        boardOffsets = ArMIDlet.readInts(1810, 24);

        demoHints = ArMIDlet.readBytes(1834, 24);
    }


    /**
     * Stores the requested mode, 0 for a new round and 1 for resuming; on first use the buffers
     * are allocated and screen 1 runs the stepwise loading, which calls startLevel or resume
     * itself once ready is set.
     */
    public void setState (byte s) {

        mode = s;
        if (ready) {

            if (mode == 0) {

                startLevel();
            }
            else if (mode == 1) {

                resume();
            }

        }
        else {

            sprites5        = new SpriteSheet[13];
            images4         = new Image[2][];
            // 80 * 26 matches the 80 columns and the 26 ground rows, 54 to 79, that renderView
            // fills; points starts with room for 32 points before addPoint grows it.
            groundPixels         = new short[80 * 26];

            // board markers data
            points          = new int[128];
            // index = marker index * 3
            marks           = new int[4 * 3];

            // Screen 1 is the loading screen; handleInput advances its phase once per call.
            changeScreen((byte) 1);
        }
    }


    /**
     * Clears ready so that the next setState reloads everything, and drops the image and sprite
     * references.
     */
    public void release () {

        ready = false;


        changeScreen((byte) 0);

        images      = null;

        menuSprites = null;
        images4 = null;
        sprites5    = null;


        menuSprites = null;

        board       = null;
    }


    /**
     * Starts a new round: picks board, flip, horizon order and shifts, target, direction, grid
     * offset and backdrop scroll, clears score, tries and timer, then builds the view and shows
     * the prompt screen.
     */
    public void startLevel () {

        raceScore = 0;
        // boardOffsets holds offset and length pairs, so half its length is the number of boards.
        boardIndex  = (byte) super.randomBelow(boardOffsets.length >> 1);
        // optional flip of the board
        boardFlip    = (super.randomBelow(100) > 50)? (super.randomBelow(100) < 50)? DirectGraphics.FLIP_HORIZONTAL : DirectGraphics.FLIP_VERTICAL : 0x0000;


        for (int i = 0; i < 4; ++i) {

            pieceOrder[i] = (byte) i;
            pieceOffsets[i] = (byte) super.randomBelow(sprites5[i + 1].frameWidth - 80);
        }
        // shuffle piece order
        for (int i = 0; i < 4; ++i) {

            // second is redrawn until it differs from first, so every pass really swaps two entries.
            int   second,
                    first = super.randomBelow(4);

            while (first == (second = super.randomBelow(4)));

            byte  tmp = pieceOrder[second];
            pieceOrder[second] = pieceOrder[first];
            pieceOrder[first] = tmp;
        }

        // target cell: column in the high nibble, row in the low nibble
        targetCell    = (byte) (((super.randomBelow(4) << 4) & 0xf0) | (super.randomBelow(4) & 0x0f));
        // rotation picks the viewing direction, and pieceOrder[rotation] then picks the horizon
        // piece shown for it.
        rotation     = (byte) super.randomBelow(4);
        // grid line offsets
        gridOffset   = ((super.randomBelow(30) + 20) << 16) | (super.randomBelow(30) + 20);
        scroll       = super.randomBelow(48);

        cursor      = 0x00;

        // A round opens in the look phase, where the player can turn the view before choosing a
        // cell.
        flags |= 0x01;


        // speed = 0 clears the try number in the top byte and the three result bytes;
        // scrollPosition = 0 empties the timer.
        speed          = 0;
        scrollPosition = 0;


        // Order matters: initBoard loads the board and its markers and computeCenters sets the
        // viewpoint, both of which redrawView reads.
        initBoard();
        computeCenters();
        redrawView();


        // Screen 2 shows the prompt; changeScreen sets phase to 50 for its reveal.
        changeScreen((byte) 2);
    }


    /**
     * Restores the screen saved in level: 1 restarts the round, 2 and 4 go through changeScreen,
     * and any other screen is re-entered directly with visible set, so handleInput waits for a key
     * before play continues. The board and view are rebuilt from the restored fields because
     * saveState does not write them.
     */
    public void resume () {

        if (level == 1) {

            startLevel();
        }
        else if (level == 2 || level == 4) {

            changeScreen(level);
        }
        else {

            super.visible = true;
            super.resetAnimation();
            screenState = level;
        }

        initBoard();
        computeCenters();
        redrawView();
    }

    /**
     * Reads the fields in the order saveState writes them; a change to one method needs the same
     * change in the other, or every later field is read from the wrong place.
     */
    public void readState () {

        level = super.loadScreenState();
        super.loadState();

        flags       = midlet.readInt();
        gridOffset  = midlet.readInt();
        pointCount  = midlet.readInt();
        boardIndex      = (byte) midlet.readUnsignedByte();
        boardFlip        = midlet.readInt();
        cursor      = (byte) midlet.readUnsignedByte();
        rotation    = (byte) midlet.readUnsignedByte();
        targetCell   = (byte) midlet.readUnsignedByte();
        angle       = midlet.readInt();
        centerX     = midlet.readInt();
        centerY     = midlet.readInt();
        for (int i = 0; i < 4; ++i) {

            pieceOrder[i]   = (byte) midlet.readUnsignedByte();
            pieceOffsets[i] = (byte) midlet.readUnsignedByte();
        }
        scroll      = midlet.readInt();
    }
    public void saveState () {

        // The fields are written in the same order that readState reads them.
        level = screenState;
        // Copying screenState into level first makes level hold the current screen when
        // super.saveState runs.
        super.saveState();

        midlet.writeInt(flags);
        midlet.writeInt(gridOffset);
        midlet.writeInt(pointCount);
        midlet.writeByte(boardIndex);
        midlet.writeInt(boardFlip);
        midlet.writeByte(cursor);
        midlet.writeByte(rotation);
        midlet.writeByte(targetCell);
        midlet.writeInt(angle);
        midlet.writeInt(centerX);
        midlet.writeInt(centerY);
        for (int i = 0; i < 4; ++i) {

            midlet.writeByte(pieceOrder[i]);
            midlet.writeByte(pieceOffsets[i]);
        }
        midlet.writeInt(scroll);
    }


    /**
     * Loads the board sprite chosen by boardIndex with the round's flip, then scans it for up to
     * four marker pixels.
     */
    protected void initBoard () {

        ArMIDlet.loadResource((byte) 6);

        // boardOffsets holds two ints per board, so board n uses entries 2n and 2n + 1; boardIndex
        // 1 reads entries 2 and 3.
        board = SpriteSheet.loadSprite(ArMIDlet.openStream(boardOffsets[boardIndex << 1], boardOffsets[(boardIndex << 1) + 1]), true);
        board.prepareBuffers();
        // Flipping before the scan makes the marker positions match the flipped board that
        // renderView and drawGrid use.
        board.mirror(boardFlip);


        // find the marker pixels on the board
        for (int i = 0; i < marks.length; ++i) {

            marks[i] = -1;
        }
        // The scan runs column by column, x outer and y inner, over the 108 by 108 board.
        markers:
        for (int i = 0, ix = 0; ix < 108; ++ix) {

            for (int iy = 0; iy < 108; ++iy) {

                if ((short) 0xff00 == board.getPixel(ix, iy)) {

                    marks[i * 3] = ix;
                    marks[i * 3 + 1] = iy;
                    marks[i * 3 + 2] = (short) 0xff00;

                    // Overwriting the marker pixel keeps its colour out of the top view and the
                    // ground; renderView then finds markers only through marks.
                    board.setPixel(ix, iy, (short) 0xffff);

                    ++i;

                    // marks only has room for four entries, so the scan ends at the fourth.
                    if (i > 3) {

                        break markers;
                    }
                }
            }
        }

        // -1 is passed after loading, as at the end of the sprite loading in handleInput.
        ArMIDlet.loadResource((byte) -1);
    }

    /**
     * Switches screens and sets per-screen data; it returns true in every case.
     */
    public boolean changeScreen (byte newState) {

        super.changeScreen(newState);

        switch (newState) {
            case 2:
                phase = 50;
                break;

            case 4:
                phase = 0;
                break;

            case 5:
                // round won
                int k = (speed >> 24) & 0xff;
                // speed keeps one result byte per try: byte k gets 2 for a win here and 1 for a
                // loss in case 6. Example: with k = 1, bits 8 to 15 are cleared and set to 2.
                speed = (speed & ~(0xff << (k << 3))) | (2 << (k << 3));
                // The bonus shrinks as the timer fills and is lower in later tries. Example: at
                // try 0 with scrollPosition 0 it gives (256 * 100000) >> 8 = 100000, and the
                // division by 10 adds 10000 to the points of earlier tries.
                k = (((65536 - scrollPosition) >> 8) * ((4 - k) * 25000)) >> 8;
                raceScore += k / 10;

                midlet.playSound(6, 1);
                break;

            case 6:
                // Restarts the lost animation, whose frames handleInput takes from lostFrames.
                sprites5[10].frameIndex = 0;

                // round lost
                k = (speed >> 24) & 0xff;
                speed = (speed & ~(0xff << (k << 3))) | (1 << (k << 3));
                // Uses the difference of the packed cell bytes. Example: target 0x21 and cursor
                // 0x03 differ by 30, adding 600 to raceScore.
                k = super.abs(targetCell - cursor) * 20;

                raceScore += k;

                midlet.playSound(7, 1);
                midlet.vibrate(500);
                break;
        }
        return true;
    }

    /**
     * Paints the 128 by 17 panel behind the timer bar: a light rounded box with black edges,
     * corner and icon parts cut from images4[0][0] by clipping, and the white box at (10, 7) in
     * which drawTimerBar fills the bar.
     */
    protected void drawHeader (Graphics g) {

        Image   img = images4[0][0];


        g.setClip(0, 0, 128, 17);
        g.setColor(0xe6e6e6);
        g.fillRect(1, 5, 126, 12);
        g.fillRect(2, 3, 124, 2);
        g.fillRect(3, 1, 122, 2);
        g.setColor(0 /* black */);
        g.drawLine(5, 0, 122, 0);
        g.drawLine(0, 5, 0, 16);
        g.drawLine(127, 5, 127, 16);
        // Each clip shows one part of the image sheet; the negative draw position moves the wanted
        // part under the clip.
        g.setClip(0, 0, 5, 5);
        g.drawImage(img, -26, -5, Graphics.TOP | Graphics.LEFT);
        g.setClip(123, 0, 5, 5);
        g.drawImage(img, 92, -5, Graphics.TOP | Graphics.LEFT);


        g.setClip(2, 5, 7, 9);
        g.drawImage(img, -16, -15, Graphics.TOP | Graphics.LEFT);


        g.setClip(10, 7, 114, 7);
        g.setColor(0xffffff);
        g.fillRect(10, 7, 114, 6);
        g.setColor(0 /* black */);
        g.drawRect(10, 7, 113, 6);

    }

    /**
     * Runs once per frame: the loading steps, the prompt animation, the round's timer and keys,
     * and the result screens, chosen by screenState.
     */
    public void handleInput () {

        int x,
                y,
                k;


        super.handleInput();


        // While visible is set only a key press is checked, so the timer and the round's keys are
        // held until it is cleared.
        if (super.visible) {

            if (midlet.consumeKeys()) {

                super.visible = false;
            }

            return;
        }


        switch (screenState) {
            case 1: {
                // Each call performs only the step for the current phase and then advances phase.
                if (phase == 0) {

                    // header image + background
                    images4[0] = new Image[2];
                    images4[0][0] = ArMIDlet.loadImage(11546, 1360);

                    // A 128 by 17 image that drawHeader paints in phase 2 and drawTimerBar copies
                    // to the screen.
                    images4[0][1] = ArMIDlet.createPixelImage(128, 17, 0xffffff);

                    ++phase;
                } else
                if (phase == 1) {

                    // field background
                    images4[1] = new Image[1];
                    images4[1][0] = ArMIDlet.createPixelImage(80, 80, -1);

                    ++phase;
                } else if (phase == 2) {

                    // The view buffer's Graphics is kept for redrawView, which runs from
                    // startLevel and resume after loading.
                    buffer = images4[1][0].getGraphics();
                    drawHeader(images4[0][1].getGraphics());


                    ++phase;
                } else if (phase == 3) {

                    ArMIDlet.loadResource((byte) 2);

                    ++phase;
                } else if (phase == 4) {

                    sprites5[0] = SpriteSheet.loadSprite(ArMIDlet.openStream(0, 204));

                    ++phase;
                } else if (phase == 5) {

                    sprites5[0].prepareBuffers();

                    ++phase;
                } else if (phase == 6) {

                    ArMIDlet.loadResource((byte) 6);

                    ++phase;
                } else if (phase == 7) {

                    menuSprites = new SpriteSheet[2];
                    menuSprites[0] = SpriteSheet.loadSprite(ArMIDlet.openStream(0, 447));
                    menuSprites[1] = SpriteSheet.loadSprite(ArMIDlet.openStream(447, 294));

                    ++phase;
                } else if (phase == 8) {

                    menuSprites[0].prepareBuffers();
                    menuSprites[1].prepareBuffers();

                    ++phase;
                    // extraCount walks sprite slots 1 to 12 through phases 9 and 10, one slot per
                    // frame.
                    extraCount = 1;
                } else if (phase == 9) {

                    // Slot n uses the pair at 2 * (n - 1); slot 1 reads spriteOffsets[0] and
                    // spriteOffsets[1].
                    sprites5[extraCount] = SpriteSheet.loadSprite(ArMIDlet.openStream(spriteOffsets[(extraCount - 1) << 1], spriteOffsets[((extraCount - 1) << 1) + 1]));

                    if (extraCount == 10) {

                        // Slots 10 and 11 are recoloured with the player's racer.
                        midlet.recolorSprite(sprites5[extraCount], midlet.playerRacer);
                    }
                    if (extraCount == 11) {

                        midlet.recolorSprite(sprites5[extraCount], midlet.playerRacer);
                    }

                    // After slot 12 the counter returns to 1 for phase 10, which prepares the
                    // buffers of the same slots.
                    if (++extraCount >= 13) {

                        extraCount = 1;

                        ++phase;

                        ArMIDlet.loadResource((byte) -1);
                    }

                } else if (phase == 10) {

                    sprites5[extraCount].prepareBuffers();

                    if (++extraCount >= 13) {

                        // With ready set, later setState calls start or resume directly without
                        // reloading.
                        ready = true;

                        if (mode == 0) {

                            startLevel();
                        } else if (mode == 1) {

                            resume();
                        }
                    }

                }
            }
            break;

            case 2:
            case 4: {
                // frameCount modulo the table length loops the prompt animation.
                menuSprites[1].frameIndex = promptFrames[frameCount % promptFrames.length];
            }
            break;

            case 3: {
                // The timer gains 182 per frame, so it passes 65536 on the 361st frame (182 * 360
                // = 65520), which ends the try as lost.
                scrollPosition += 182;

                if (scrollPosition >= 65536) {

                    changeScreen((byte) 6);
                }

                // keypad 5 confirms the chosen cell
                if (midlet.keyPressed[5]) {

                    // In the look phase the first press of 5 only ends that phase; a later press
                    // compares cursor with targetCell.
                    if ((flags & 0x01) == 0) {

                        if (targetCell == cursor) {
                            changeScreen((byte) 5);
                        } else {
                            changeScreen((byte) 6);
                        }
                    } else {
                        flags &= ~0x01;
                    }
                }


                // Keys 2, 4, 6 and 8 move up, left, right and down and wrap around the four by
                // four grid. Example: from cell 0x30, key 6 gives 0x00.
                x = (cursor >> 4) & 0x0f;
                y = cursor & 0x0f;
                if ((flags & 0x01) == 0) {

                    if (midlet.keyPressed[8]) {

                        k = x << 4;

                        if (++y > 3) {

                            y = 0;
                        }
                        cursor = (byte) (k | y);
                    } else if (midlet.keyPressed[2]) {

                        k = x << 4;

                        if (--y < 0) {

                            y = 3;
                        }
                        cursor = (byte) (k | y);
                    } else if (midlet.keyPressed[6]) {

                        if (++x > 3) {

                            x = 0;
                        }
                        cursor = (byte) ((x << 4) | y);
                    } else if (midlet.keyPressed[4]) {

                        if (--x < 0) {

                            x = 3;
                        }
                        cursor = (byte) ((x << 4) | y);
                    }
                } else {

                    // k records whether key 4 or 6 turned the view; only then are the viewpoint,
                    // backdrop scroll and view rebuilt.
                    k = 1;


                    if (midlet.keyPressed[4]) {

                        // Key 4 raises rotation and key 6 lowers it, each wrapping within 0 to 3.
                        ++rotation;

                        if (rotation > 3) {

                            rotation = 0;
                        }

                    } else if (midlet.keyPressed[6]) {

                        --rotation;

                        if (rotation < 0) {

                            rotation = 3;
                        }

                    } else {

                        k = 0;
                    }

                    if (k != 0) {

                        computeCenters();
                        scroll       = super.randomBelow(48);
                        redrawView();
                        speed2 = 0;
                    }
                }


                midlet.consumeKeys();
            }
            break;

            case 5: {
                // The result shows for up to 96 frames or until a key; a win then moves to screen
                // 4.
                if (frameCount > 96 || midlet.consumeKeys()) {

                    changeScreen((byte) 4);
                }
            }
            break;

            case 6: {
                sprites5[10].frameIndex = lostFrames[frameCount % lostFrames.length];

                if (frameCount > 96 || midlet.consumeKeys()) {

                    // A loss goes on to the next try through advanceStage.
                    advanceStage();
                }
            }
            break;
        }
    }

    /**
     * Places the viewpoint at the middle of the target cell and sets angle from rotation. Board
     * cells are 18 pixels wide starting at 18, so column 2 gives 3 * 18 + 9 = 63 before the shift
     * to 16.16.
     */
    protected void computeCenters () {

        int x       = (targetCell >> 4) & 0x0f,
                y       = targetCell & 0x0f;


        centerX = ((x + 1) * 18) + (18 / 2);
        centerY = ((y + 1) * 18) + (18 / 2);

        // The view angle looks opposite to the direction in which moveTarget steps for each
        // rotation value.
        switch (rotation) {
            case 0: angle = 180; break;
            case 1: angle = 270; break;
            case 2: angle = 0; break;
            case 3: angle = 90; break;
        }

        // The shift makes centerX and centerY 16.16 fixed point for fixedMul in renderView and
        // drawMarkers.
        centerX <<= 16;
        centerY <<= 16;
    }

    /**
     * Chooses a direction different from the current one, steps the target one cell that way, then
     * adopts the direction; advanceStage calls computeCenters after it.
     */
    protected void pickRotation () {

        byte  newRotation = rotation;

        while (newRotation == rotation) {

            newRotation = (byte) super.randomBelow(4);
        }

        moveTarget(newRotation, false);

        rotation = newRotation;
    }

    /**
     * Steps targetCell one cell in the given direction on a grid that wraps at both edges: 0 is
     * up, 1 right, 2 down, 3 left, and reverse turns the step around. Example: cell 0x30 with
     * direction 1 becomes 0x00.
     */
    protected void moveTarget (int newRotation, boolean reverse) {

        int x = (targetCell >> 4) & 0x0f,
                y = targetCell & 0x0f;


        if (reverse) {

            if (newRotation == 0) {
                newRotation = 2;
            } else if (newRotation == 2) {
                newRotation = 0;
            } else if (newRotation == 1) {
                newRotation = 3;
            } else if (newRotation == 3) {
                newRotation = 1;
            }
        }

        switch (newRotation) {
            case 0: if (--y < 0) y = 3; break;
            case 1: if (++x > 3) x = 0; break;
            case 2: if (++y > 3) y = 0; break;
            case 3: if (--x < 0) x = 3; break;
        }

        targetCell = (byte) (((x << 4) & 0xf0) | (y & 0x0f));
    }

    /**
     * Moves to the next try after a loss, or to screen 4 after the third.
     */
    protected void advanceStage () {

        int stage = (speed >> 24) & 0xff;


        ++stage;
        // There are three stages (stage = 0..2). After the third, the game goes to screen 4.
        if (stage > 2) {

            changeScreen((byte) 4);

        }
        else {

            // Keeps the result bytes and replaces only the top byte with the new try number.
            speed = (speed & 0x00ffffff) | (stage << 24);

            // The new try starts in the look phase with a moved target, a new direction, a new
            // backdrop scroll and an empty timer.
            pickRotation();
            computeCenters();

            scroll       = super.randomBelow(48);
            redrawView();
            scrollPosition = 0;
            flags |= 0x01;

            // screenState is set directly, so the setup in changeScreen does not run for this
            // return to the round.
            screenState = 3;
        }
    }


    /**
     * Draws the current screen between super.paint and super.paintOverlay.
     */
    public void paint (Graphics g) {

        super.paint(g);


        DirectGraphics direct = DirectUtils.getDirectGraphics(g);

        g.setClip(0, 0, 128, 128);

        switch (screenState) {
            case 1: {

                // The icon turns through a full 360 degrees every 31 frames.
                drawTimerIcon(g, direct, -((frameCount * 360) / 31));
            }
            break;

            case 2:
            case 4: {
                // phase counts down from 50 by 5 per paint: the top phase rows still show the
                // timer icon, and the clip then moves to the rows below, so the area where the
                // prompt sprites appear grows by 5 rows each paint. Screen 4 starts with phase 0
                // and shows the sprites at once.
                if (phase > 0) {

                    g.setClip(39, 54, 50, phase);
                    drawTimerIcon(g, direct, 360);
                    g.setClip(39, 54 + phase, 50, 50 - phase);

                    phase -= 5;

                }
                menuSprites[0].draw(direct, 43, 66, 0);
                menuSprites[1].draw(direct, 53, 80, 0);
            }
            break;

            case 3: {

                g.setColor(/* WHITE */ 0xffffff);
                g.fillRect(0, 0, 128, 128);

                drawBackground(g);

                // In the look phase the top view is drawn first and the view frame over it; in the
                // cursor phase the frame comes first and the top view and cursor on top.
                if ((flags & 0x01) != 0) {
                    drawGrid(g);
                    drawFrame(g, 2, 2, 80, 80);
                } else {
                    drawFrame(g, 2, 2, 80, 80);
                    drawGrid(g);
                    drawCursor(g);
                }
                drawCounter(direct);
                drawTimerBar(g);
            }
            break;

            // round result
            case 5:
            case 6: {

                drawBackground(g);
                drawGrid(g);
                drawCursor(g);
                drawCounter(direct);
                drawTimerBar(g);


                g.setColor(/* WHITE */ 0xffffff);
                // The view window is whitened and the result sprites are drawn over it; drawFrame
                // then shows the view only inside a window that shrinks by 2 pixels on each side
                // per frame and is gone from frameCount 20 on.
                g.fillRect(2, 2, 80, 80);
                sprites5[12].draw(direct, 18, 18, 0);
                // On a win sprite 11 animates with nextFrame; on a loss it is held at frame 0 and
                // sprite 10 is drawn below it.
                if (screenState != 6) {

                    sprites5[11].draw(direct, 34, 18, 0);
                    sprites5[11].nextFrame();

                } else {

                    sprites5[11].frameIndex = 0;
                    sprites5[11].draw(direct, 34, 18, 0);
                    sprites5[10].draw(direct, 34, 28, 0);
                }
                drawFrame(g, 2 + (frameCount << 1), 2 + (frameCount << 1), 80 - (frameCount << 2), 80 - (frameCount << 2));
            }
            break;
        }


        super.paintOverlay(g);
    }

    /**
     * Draws three frames of sprites5[9] side by side from x 88, one per try, each frame index
     * being that try's result byte: 0 not yet played, 1 lost, 2 won.
     */
    protected void drawCounter (DirectGraphics direct) {

        sprites5[9].frameIndex = (speed & 0xff);

        sprites5[9].draw(direct, 88, 11, 0);

        sprites5[9].frameIndex = (speed >> 8) & 0xff;

        sprites5[9].draw(direct, 88 + sprites5[9].frameWidth, 11, 0);

        sprites5[9].frameIndex = (speed >> 16) & 0xff;

        sprites5[9].draw(direct, 88 + (sprites5[9].frameWidth << 1), 11, 0);
    }

    /**
     * Copies the header panel to y 111 and fills the bar inside its white box. At a full timer of
     * 65536, len is (28672 * 65536) >> 24 = 112, so the fill reaches x 122 just inside the box
     * edge, and the red level rises from 140 to 252.
     */
    protected void drawTimerBar (Graphics g) {

        g.drawImage(images4[0][1], 0, 111, Graphics.TOP | Graphics.LEFT);

        final int len = (28672 * scrollPosition) >> 24;
        // red component grows with the bar
        g.setColor((0xff000000 | ((140 + len) << 16)) & ~0xffff);
        g.fillRect(11, 119, len, 5);
        g.setColor(/* WHITE */ 0xffffff);
        // A 2-pixel white marker outlined in black sits at the end of the bar.
        g.fillRect(10 + len, 117, 2, 8);
        g.setColor(/* BLACK */ 0);
        g.drawRect(10 + len, 117, 2, 8);
    }




    /**
     * Rebuilds the 80 by 80 view: sky, ground bands, backdrop, white fill down to the horizon at
     * row 54, the horizon piece for the current rotation, then the perspective ground and its
     * point sprites.
     */
    protected void redrawView () {


        DirectGraphics direct   = DirectUtils.getDirectGraphics(buffer);


        buffer.setColor(0x33bbee /* sky */);
        buffer.fillRect(0, 0, 80, 54);

        // ground
        buffer.setColor(0x336622);
        // These bands show wherever renderView leaves transparent pixels, which is where the view
        // falls outside the board.
        buffer.fillRect(0, 54, 80, 2);
        buffer.setColor(0x447722);
        buffer.fillRect(0, 56, 80, 5);
        buffer.setColor(0x448833);
        buffer.fillRect(0, 61, 80, 8);
        buffer.setColor(0x449933);
        buffer.fillRect(0, 69, 80, 11);


        sprites5[0].draw(direct,
                -scroll, 5,
                0);


        buffer.setColor(0xffffff);

        // fill below the backdrop up to the horizon
        buffer.fillRect(0, 5 + sprites5[0].frameStride, 80, 54 - (5 + sprites5[0].frameStride));


        // The piece's bottom sits on row 54, and its shift comes from pieceOffsets for the same
        // rotation.
        sprites5[pieceOrder[rotation] + 1].draw(direct,
                -pieceOffsets[rotation], 54 - sprites5[pieceOrder[rotation] + 1].frameStride,
                0);


        // renderView must run first, since drawMarkers projects the points it collects.
        renderView();
        drawMarkers();
    }

    /**
     * Casts a ray for each of the 80 by 26 ground pixels back onto the board, samples the board
     * there and records special pixels through addPoint, then smooths the result and draws it at
     * row 54.
     */
    protected void renderView () {

        int   index,
                rowX,
                rowY,
                depth,
                scale;

        int   cosA = cos(angle) << 6,
                sinA = sin(angle) << 6;


        // 1/35 in 16.16: fixedDiv(65536, 35 * 65536) gives 1872, about 65536 / 35.
        scale = fixedDiv(65536, 35 * 65536);


        for (int i = 0; i < points.length; ++i) {

            points[i] = 0;
        }
        pointCount = 0;

        index = 0;


        // ground rows below the horizon

        for (int y = 54; y < 80; ++y) {

            // Distance grows toward the horizon: row 54 gives 88 / 0.5 - 4 = 172 board pixels, row
            // 79 gives 88 / 25.5 - 4, about -0.55.
            depth = fixedDiv(88 * 65536, ((y - 54) * 0x10000) + 0x8000) - 4 * 65536;
            rowX = centerX + fixedMul(cosA, depth);
            rowY = centerY + fixedMul(sinA, depth);

            // calculate x for each point

            for (int x = 0; x < 80; ++x) {

                // Sideways offset from the ray through column 40.5, widened with distance as (x -
                // 40.5) * (depth + 5) / 35; ix and iy then step that far across the view direction
                // from the row's centre point.
                int   lateral = fixedMul(fixedMul((x * 0x10000) - (40 * 0x10000 + 0x8000), depth + (5 * 0x10000)), scale),
                        ix = rowX - fixedMul(sinA, lateral),
                        iy = rowY + fixedMul(cosA, lateral);


                ix >>= 16;
                iy >>= 16;

                // Rays that leave the 108 by 108 board get 0, a fully transparent 4444 pixel.
                if ((ix < 0 || ix >= 108) || (iy < 0 || iy >= 108)) {

                    groundPixels[index] = 0;
                }
                else {

                    for (int i = 0; i < 4; ++i) {

                        if (marks[i] == -1) {

                            break;
                        }
                        if (marks[i * 3] == ix && marks[i * 3 + 1] == iy) {

                            addPoint(ix, iy, (short) 0xff00);
                        }
                    }

                    // 0xf280, 0xf420 and 0xf660 pixels are recorded for sprites in drawMarkers;
                    // opaque white 0xffff is stored as 0x0fff, the same colour with alpha 0.
                    short pixel = board.getPixel(ix, iy);

                    switch (pixel) {
                        case (short) 0xf280:
                        case (short) 0xf420:
                        case (short) 0xf660:

                            addPoint(ix, iy, pixel);

                            break;

                        case (short) 0xffff:

                            pixel = 0x0fff;

                            break;
                    }

                    groundPixels[index] = pixel;
                }
                ++index;

            }

        }


        // average each pixel with its four neighbours
        for (int y = 0; y < 26; ++y) {

            // Each nibble of the four neighbours is averaged on its own. Example: alpha nibbles f,
            // f, 0 and 0 give (0xf000 * 2) >> 2 = 0x7800, masked to 0x7000. The pixel itself is
            // not counted, neighbours outside the array count as 0, and since the update is in
            // place the left and upper ones are already smoothed.
            int rowBase = y * 80;

            for (int x = 0; x < 80; ++x) {

                short l = 0,
                        r = 0,
                        up = 0,
                        down = 0;

                int n = rowBase + x - 1;
                if (n >= 0 && n < groundPixels.length) {

                    l = groundPixels[n];
                }
                n = rowBase + x + 1;
                if (n >= 0 && n < groundPixels.length) {

                    r = groundPixels[n];
                }
                n = rowBase + x - 80;
                if (n >= 0 && n < groundPixels.length) {

                    up = groundPixels[n];
                }
                n = rowBase + x + 80;
                if (n >= 0 && n < groundPixels.length) {

                    down = groundPixels[n];
                }

                groundPixels[rowBase + x] =
                        (short) (((((l & 0xf000) + (r & 0xf000) + (up & 0xf000) + (down & 0xf000)) >> 2) & 0xf000)
                        + ((((l & 0x0f00) + (r & 0x0f00) + (up & 0x0f00) + (down & 0x0f00)) >> 2) & 0x0f00)
                        + ((((l & 0x00f0) + (r & 0x00f0) + (up & 0x00f0) + (down & 0x00f0)) >> 2) & 0x00f0)
                        + ((((l & 0x000f) + (r & 0x000f) + (up & 0x000f) + (down & 0x000f)) >> 2) & 0x000f));
            }
        }


        // Offset 0 and scan length 80, drawn at (0, 54) as 80 by 26 with transparency on, so alpha
        // 0 pixels leave the ground bands visible.
        DirectUtils.getDirectGraphics(buffer).drawPixels(groundPixels, true, 0, 80, 0, 54, 80, 26, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

    }

    /**
     * Appends one point at pointCount, stepping by 4; since the array starts at 128 ints and grows
     * by 128, pointCount reaches its length exactly and the array is enlarged before the next call
     * writes past it.
     */
    protected void addPoint (int x, int y, int color) {

        points[pointCount] = x;
        points[pointCount + 1] = y;
        points[pointCount + 2] = color;

        pointCount += 4;
        if (pointCount == points.length) {

            int   grown[] = new int[points.length + 128];

            System.arraycopy(points, 0, grown, 0, points.length);

            points = grown;
        }
    }

    /**
     * Projects each recorded board point into the view and draws a sprite sized by its distance,
     * using the inverse of renderView's mapping: row 54 + 88 / (depth + 4) and column 40.5 - side
     * * 35 / (depth + 5).
     */
    protected void drawMarkers () {

        DirectGraphics direct = DirectUtils.getDirectGraphics(buffer);


        int   side,
                screenY,
                screenX,
                depth,
                frame,
                lastX = -999,
                lastY = -999;

        int   cosA = cos(angle) << 6,
                sinA = sin(angle) << 6;


        for (int i = 0, count = pointCount >> 2; i < count; ++i) {


            int ix = 0,
                    iy = 0;
            ix = points[i << 2] << 16;
            iy = points[(i << 2) + 1] << 16;
            short color = ((short) points[(i << 2) + 2]);


            // The point becomes 16.16 and relative to the viewpoint before it is rotated into the
            // view.
            ix -= centerX;
            iy -= centerY;


            // project the point into view space
            side    = fixedMul(ix, sinA) - fixedMul(iy, cosA);
            depth   = fixedMul(ix, cosA) + fixedMul(iy, sinA) - 0x8000;
            screenY = 54 + (fixedDiv(88 * 65536, depth + (4 * 65536)) >> 16);
            screenX = ((40 * 65536 + 0x8000) - fixedDiv(fixedMul(side, 35 * 65536), depth + (5 * 65536))) >> 16;



            // A point is skipped only when both screen coordinates equal those of the previous
            // drawn point, so consecutive hits on the same spot draw one sprite.
            if (screenX != lastX || screenY != lastY) {

                // pick a smaller frame the farther away the point is
                frame = screenY - 54;
                // 80 / 13 is 6 in integer division, so rows below the horizon map as 0 or less to
                // frame 5, 1 to 6 to frame 4, up to 12 to 3, up to 18 to 2, up to 24 to 1, and
                // beyond to 0. Example: screenY 60 gives 6 and frame 4.
                if (frame <= 0) {

                    frame = 5;
                } else if (frame <= 80 / 13) {

                    frame = 4;
                } else if (frame <= (80 / 13) * 2) {

                    frame = 3;
                } else if (frame <= (80 / 13) * 3) {

                    frame = 2;
                } else if (frame <= (80 / 13) * 4) {

                    frame = 1;
                } else if (frame > (80 / 13) * 4) {

                    frame = 0;
                }



                SpriteSheet sp;


                switch (color) {
                    case (short) 0xff00:
                        // marker
                        sp = sprites5[8];

                        // Marker sprites use frames 0 to 3: 0 and 1 become 0, 2 to 4 drop by one,
                        // 5 becomes 3.
                        if (frame == 0 || frame == 1) {
                            frame = 0;
                        } else
                        if (frame == 2 || frame == 3 || frame == 4) {
                            frame--;
                        } else {
                            frame = 3;
                        }

                    break;

                    case (short) 0xf420:
                        sp = sprites5[6];

                        break;

                    case (short) 0xf660:
                        sp = sprites5[7];

                        break;

                    // Any other colour, 0xf280 included, uses sprites5[5].
                    default:

                        sp = sprites5[5];
                }

                sp.frameIndex = frame;
                // Each sprite is centred on screenX and stands on screenY.
                sp.draw(direct,
                        (screenX - (sp.frameWidth >> 1)), (screenY - sp.frameStride),
                        0);


                lastX = screenX;
                lastY = screenY;
            }

        }
    }

    /**
     * Draws the top view: the board at (36, 19) clipped to 72 by 72 at (54, 37), so board pixels
     * 18 to 89, the four by four cells, are visible.
     */
    protected void drawGrid (Graphics g) {

        g.setClip(54, 37, 18 * 4, 18 * 4);
        board.draw(DirectUtils.getDirectGraphics(g), 36, 19, 0);

        g.setClip(0, 0, 128, 128);

        g.setColor(0);

        // outline the markers that lie inside the visible board part
        for (int i = 0; i < 4 && marks[i] != -1; ++i) {

            int l = i * 3;
            // Only marks whose colour entry holds the marker value and that lie strictly inside
            // the visible part get a 3 by 3 outline; board x maps to screen x + 36.
            if (marks[l + 2] == (short) 0xff00
                    && (marks[l] > 18 && marks[l] < 18 + (18 * 4))
                    && (marks[l + 1] > 18 && marks[l + 1] < 18 + (18 * 4))) {

                int x = marks[l] + 54 - 18,
                    y = marks[l + 1] + 37 - 18;


                g.drawLine(x - 1, y - 1, x + 1, y - 1);
                g.drawLine(x + 1, y - 1, x + 1, y + 1);
                g.drawLine(x + 1, y + 1, x - 1, y + 1);
                g.drawLine(x - 1, y + 1, x - 1, y - 1);
            }
        }

        g.setColor(/* GRAY */ 0x8cccca);
        // grid
        int x = gridOffset >> 16,
            y = gridOffset & 0x0000ffff;

        // Lines repeat every 55 pixels from the offsets in gridOffset while below 108.
        for (; x < 108; x += 55) {

            g.drawLine(x + 54, 37, x + 54, 108);
        }
        for (; y < 108; y += 55) {

            g.drawLine(53, y + 37, 125, y + 37);
        }

        // border
        g.setColor(/* BLACK */ 0);
        g.drawLine(53, 36, 126, 36);
        g.drawLine(53, 36, 53, 109);

    }

    /**
     * Outlines the cursor cell, placed 18 pixels per column and row from x 54 and y 36, with a red
     * square between two white ones.
     */
    protected void drawCursor (Graphics g) {

        final int x = (cursor >> 4) & 0x0f,
                y = cursor & 0x0f;

        int left = 54 + (x * 18),
                top = 36 + (y * 18);


        g.setColor(/* WHITE */ 0xffffff);

        // cursor
        g.drawRect(left - 2, top - 2, 18 + 4, 18 + 4);
        g.drawRect(left - 0, top - 0, 18 - 0, 18 - 0);

        g.setColor(/* RED */ 0xff0000);
        g.drawRect(left - 1, top - 1, 18 + 2, 18 + 2);
    }

    /**
     * The black edge and grey shadow lines are at fixed places; only the clip for the view image
     * uses x, y, width and height, and a zero or negative size draws no image.
     */
    protected void drawFrame (Graphics g, int x, int y, int width, int height) {


        g.setColor(/* BLACK */ 0);

        g.drawLine(1 + 81, 1, 1 + 81, 81 + 1);
        g.drawLine(1, 1 + 81, 81 + 1, 81 + 1);


        // shadow
        g.setColor(/* GRAY */ 0x99aabb);
        g.drawLine(1 + 82, 1 + 1, 1 + 82, 82 + 1);
        g.drawLine(1 + 1, 1 + 82, 82 + 1, 82 + 1);
        g.drawLine(1 + 82 + 1, 1 + 1 + 1, 1 + 82 + 1, 82 + 1 + 1);
        g.drawLine(1 + 1 + 1, 1 + 82 + 1, 82 + 1 + 1, 82 + 1 + 1);


        if (width > 0 && height > 0) {

            g.setClip(x, y, width, height);
            g.drawImage(images4[1][0], 2, 2, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 128, 128);
        }
    }

    /**
     * Fills the light panel around the play area and copies two corner parts of images4[0][0]
     * through clips before drawing the black outline.
     */
    protected void drawBackground (Graphics g) {


        g.setColor(0xe6e6e6);
        g.fillRect(1, 1, 115, 98);
        g.fillRect(12, 99, 114, 10);
        g.fillRect(115, 12, 12, 97);


        g.setClip(2, 99, 10, 10);
        g.drawImage(images4[0][0], -23, 78, Graphics.TOP | Graphics.LEFT);

        g.setClip(116, 1, 10, 11);
        g.drawImage(images4[0][0], 81, -19, Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 0, 128, 128);


        g.setColor(0 /* black */);
        g.drawLine(1, 1, 115, 1);
        g.drawLine(1, 1, 1, 98);
        g.drawLine(126, 12, 126, 109);
        g.drawLine(12, 109, 126, 109);
    }

    /**
     * Multiplies two 16.16 numbers through a long so the product cannot overflow before the shift.
     * Example: fixedMul(3 << 16, 1 << 15) = 98304, which is 1.5 in 16.16.
     */
    public static final int fixedMul (int a, int b) {

        return (int) (((long) a * (long) b) >> 16);
    }

    /**
     * Divides 16.16 numbers: a << 32 fits a long for any int, and the quotient is shifted back by
     * 16. Example: fixedDiv(88 << 16, 1 << 15) = 176 << 16, since 88 / 0.5 = 176. A zero b throws
     * ArithmeticException.
     */
    public static final int fixedDiv (int a, int b) {

        return (int) ((((long) a << 32) / b) >> 16);
    }
}
