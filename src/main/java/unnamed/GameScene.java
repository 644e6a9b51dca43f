/*
 * Runs a side-scrolling race screen: a staged loader spreads asset loading over many frames, then
 * handleInput runs one update step per frame according to screenState and paint draws the same
 * state. Per-frame state is kept in int fields, several of them packed (flags as a bitmask,
 * cursor, notes, hits, buttonState, inputState), and changeScreen sets up each state as it is
 * entered. updatePlayer moves the player between animation phases as speed crosses the thresholds
 * table, while updateNotes, updateMeter and advanceDistance spawn and collide notes, drain or
 * refill the meter and advance along the course. During the duel states, updateButtons moves an
 * opponent whose position depends on the gap between the player's speed and its own power. setMode
 * acts only once the loader has set ready, and saveState and readState must keep the same field
 * order.
 */
package unnamed;

import com.nokia.mid.appl.adrace.ArMIDlet;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields such as speed, screenState, frameCount, scrollPosition, phase and level are inherited,
 * and most of the state machine reads and writes them directly.
 */
public class GameScene extends GameScreen2 {
    /**
     * The 17 main sheets. animIndex chooses the player's sheet, and indices 10 to 16 are markers,
     * overlays and the type-0 note sprite drawn at fixed places.
     */
    public SpriteSheet sprites4[];
    /**
     * The 17 side sheets. Indices 0 to 2 are scrolling background layers, index 3 is cut into
     * particle tiles and then dropped, and note type t is drawn from index 3 + t.
     */
    public SpriteSheet sideSprites[];
    /**
     * The two opponent sheets, copied from sprites4[4] and sprites4[5] and recoloured with the
     * opponent colour kept in buttonState. buttonIndex picks the one in use.
     */
    public SpriteSheet buttons[];
    /**
     * frames[0][0] is a 128x35 image the HUD strip is drawn into once and then patched.
     * frames[0][1] is the image drawTimer reads.
     */
    public Image frames[][];

    /**
     * The player's animation phase, from 0 to 9. It chooses animIndex in updatePlayer and the row
     * of frameOffsets used for the hit test.
     */
    public byte phaseKind;
    public int animIndex;
    public int spriteX;
    public int spriteY;
    /**
     * Phase requested through speed, or -1 for none. updatePlayer pushes speed toward
     * thresholds[pendingPhase] until phaseKind matches it.
     */
    public byte pendingPhase = -1;
    /**
     * In phases 1 and 2, frames of the player sheet advance only while this is true, and it is
     * cleared once the animation reaches its last frame.
     */
    public boolean holding;
    public int phaseTimer;
    /**
     * Vertical offset added to the wave height for the player. It moves one unit toward targetLane
     * on each frame the player animation steps.
     */
    public int lane;
    /**
     * Amount taken off speed each frame while phase 4 lasts. It is set on a hit as (speed - 8192)
     * / 15, so speed 38192 gives 2000.
     */
    public int pullSpeed;
    public int targetLane;
    public int buttonX;

    /**
     * Lane slot values. laneIndex indexes this table, and notes store the chosen slot's value, not
     * its index.
     */
    public static int lanePositions[];
    public static int laneOffsets[];
    public static int laneWidths[];
    public static int yOffsets[];

    public int notes[];
    /**
     * Packs a marker frame in the high 16 bits and the marker's x as a signed short in the low 16.
     * It holds the start marker while bit 1 of flags is set and the finish marker while bit 2 is
     * set.
     */
    public int cursor;
    /**
     * Index of the lanePositions slot within 5 of lane, recomputed each frame. It equals
     * lanePositions.length when lane lies between slots.
     */
    public int laneIndex;
    /**
     * Meter gain still owed from a type-0 pickup, paid out 1500 per updateMeter call.
     */
    public int bonus;
    /**
     * Bits: 1 start marker, 2 finish marker, 4 flag animation running, 8 draws sheets 12 and 13,
     * 0x10 bonus in progress, 0x20 set after the first note spawn, 0x40 opponent shown, 0x80 sheet
     * 14 shown, 0x100 opponent HUD markers, 0x200 sheet 11 shown, 0x800 sheets released by
     * pauseSprites.
     */
    public int flags;
    /**
     * scrollPosition the course must pass before the next note may spawn.
     */
    public int spawnLimit;
    /**
     * Fixed-point gauge from 0 to 65536, drained by speed and refilled at low speed and by
     * bonuses. An empty meter requests phase 6.
     */
    public int meter;
    /**
     * The high 16 bits count spawned notes, one 65536 per spawn, and the low 16 bits count hits on
     * non-type-0 notes. Screen 12 turns the difference into score.
     */
    public int hits;

    public GameScene(ArMIDlet midlet) {
        super(midlet);
    }

    /**
     * Fills the static lookup tables from the resource at fixed offsets. The instance methods
     * below index these tables, so they stay null until this has run.
     */
    public static void loadTables() {
        mainSpriteCoords = ArMIDlet.readInts(293, 136);
        sideSpriteCoords = ArMIDlet.readInts(429, 136);
        lanePositions = ArMIDlet.readInts(565, 12);
        thresholds = ArMIDlet.readInts(577, 40);
        frameOffsets = ArMIDlet.readByteTables(617, 128);
        demoHints = ArMIDlet.readByteTables(745, 57);
        animIndices = ArMIDlet.readInts(802, 16);
        laneOffsets = ArMIDlet.readInts(818, 48);
        laneWidths = ArMIDlet.readInts(866, 48);
        yOffsets = ArMIDlet.readInts(914, 56);
    }

    /**
     * Once loading is done, mode 0 starts a new level and mode 1 resumes a saved one. Before that,
     * the sheet arrays are allocated and screen 1 is entered, and the loader's last phase reads
     * mode and makes the same choice.
     */
    public void setMode(byte newMode) {
        mode = newMode;
        if (ready) {
            if (mode == 0) {
                initLevel();
            } else if (mode == 1) {
                advanceState();
            }
        } else {
            sprites4 = new SpriteSheet[17];
            frames = new Image[1][];
            sideSprites = new SpriteSheet[17];
            buttons = new SpriteSheet[2];
            changeScreen((byte) 1);
        }
    }

    /**
     * Composes the static HUD strip into frames[0][0] from clipped regions of one sheet image. It
     * needs frames[0][0], which loader phase 0 creates on the frame before.
     */
    public void drawLoadingScreen(Image image) {
        Graphics graphics = frames[0][0].getGraphics();

        drawHeader(graphics, image);
        drawScoreBanner(graphics, image, 84);
        drawSlider(graphics, image);

        // Each setClip that follows limits the next drawImage to one region of the sheet, so only
        // that piece is copied.
        graphics.setColor(0xff55ee16);
        graphics.fillRect(26, 2, 54, 6);
        graphics.setColor(0xff000000);
        graphics.drawRect(26, 2, 54, 6);
        graphics.setClip(26, 3, 44, 5);
        graphics.drawImage(image, 11, 3, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(6, 0, 16, 11);
        graphics.drawImage(image, 6, 0, Graphics.LEFT | Graphics.TOP);

        graphics.setColor(0xff000000);
        graphics.setClip(26, 12, 55, 7);
        graphics.drawRect(26, 12, 54, 6);
        graphics.setClip(27, 13, 53, 6);

        // The last argument selects the bar style. Screen 8 redraws it with 1 when the duel
        // starts, and updateButtons redraws it with 0 when the duel ends.
        drawGradientBar(graphics, 27, 13, 54, 0);

        graphics.setClip(3, 11, 19, 9);
        graphics.drawImage(image, 3, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Builds eight particle tiles, each one eighth of the width of side sheet 3 and twice its
     * frameStride high. For example, a frameWidth of 64 gives 8-pixel-wide tiles. Each tile stacks
     * two randomly chosen slices of the sheet and is saved as 4444 ARGB pixels, so the sheet can
     * be dropped afterward (loader phase 9 does so).
     */
    public void cacheSpritePixels() {
        int w = sideSprites[3].frameWidth / 8;
        int h = sideSprites[3].frameStride * 2;
        particleFrames = new short[8][];
        // Width is packed into the high 16 bits and height into the low 16.
        particleSize = (w & 0xffff) << 16 | h & 0xffff;

        for (int i = 0; i < 8; i++) {
            Graphics graphics = ArMIDlet.createPixelImage(w, h, 0).getGraphics();
            DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
            // A negative x of w times a random slice number shifts that slice of the sheet under
            // the tile's left edge.
            sideSprites[3].draw(dg, -w * randomBelow(8), 0, 0);
            sideSprites[3].draw(dg, -w * randomBelow(8), sideSprites[3].frameStride,
                    180);

            particleFrames[i] = new short[w * h];
            dg.getPixels(particleFrames[i], 0, w, 0, 0, w, h, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    /**
     * Clearing ready makes the next setMode run the full staged loader again. The screen change
     * comes before the arrays are dropped.
     */
    public void releaseResources() {
        ready = false;
        changeScreen((byte) 0);
        sideSprites = null;
        frames = null;
        sprites4 = null;
        particles = null;
        images = null;
        waveHeights = null;
    }

    /**
     * Releases the buffers of the sheets listed in animIndices. Bit 0x800 makes repeated calls do
     * nothing until resumeSprites runs.
     */
    public void pauseSprites() {
        if ((flags & 0x800) == 0) {
            for (int i = 0; i < animIndices.length; i++) {
                if (sprites4[animIndices[i]] != null) {
                    sprites4[animIndices[i]].releaseBuffers();
                }
            }
            flags |= 0x800;
        }
    }

    /**
     * Rebuilds the buffers released by pauseSprites and returns true. It returns false when
     * nothing was paused, and callers then prepare sheet 4 themselves.
     */
    public boolean resumeSprites() {
        if ((flags & 0x800) != 0) {
            for (int i = 0; i < animIndices.length; i++) {
                if (sprites4[animIndices[i]] != null) {
                    sprites4[animIndices[i]].prepareBuffers();
                }
            }
            flags &= ~0x800;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resets the course, the meter, the score and the notes, and places the start marker at x 74
     * with bits 1 and 8 set. It then spaces the duel and bonus marks along the course from 0 to
     * 65535 and enters screen 2.
     */
    public void initLevel() {
        allocWaveBuffers();
        initWave();
        allocSegments();
        buildSegments();
        meter = 65536;
        raceScore = 0;
        hits = 0;
        flags = 0;
        flags |= 1;
        notes = new int[32];
        cursor = 74;
        sprites4[12].frameIndex = 0;
        sprites4[13].frameIndex = 0;
        flags |= 8;
        spawnLimit = 256;

        // Number of marks is 1 + randomBelow(scale), so it grows with the low four bits of
        // progress and with stage.
        int scale = (midlet.progress & 0xf) + 2 + midlet.stage;
        int gaps = 1 + randomBelow(scale);
        duelMarks = new int[gaps];

        // Marks are spread about evenly. With 3 marks, w is 16383, and each mark is the previous
        // one plus 16383 plus randomBelow(4095) minus 4095.
        for (int i = 0; i < gaps; i++) {
            int w = 65535 / (gaps + 1);
            duelMarks[i] = (i == 0 ? 0 : duelMarks[i - 1]) + w + (randomBelow(w >> 2) - (w >> 2));
        }

        gaps = 1 + randomBelow(scale);
        bonusMarks = new int[gaps];

        for (int i = 0; i < gaps; i++) {
            int w = 65535 / (gaps + 1);
            bonusMarks[i] = (i == 0 ? 0 : bonusMarks[i - 1]) + w + (randomBelow(w >> 2) - (w >> 2));
        }
        changeScreen((byte) 2);
    }

    /**
     * Resumes from the saved level. Level 1 restarts the level, and levels 2 and 4 re-enter their
     * screens. Any other level recolours the player sheet and restores screenState directly, so
     * the per-screen setup in changeScreen is not run again, and visible holds play until
     * handleInput sees a key.
     */
    void advanceState() {
        if (level == 1) {
            initLevel();
        } else if (level == 2 || level == 4) {
            changeScreen((byte) level);
            if (!resumeSprites()) {
                sprites4[4].prepareBuffers();
            }
        } else {
            visible = true;
            resetAnimation();
            sprites4[4].restorePalette();
            midlet.recolorSprite(sprites4[4], midlet.playerRacer);
            if (!resumeSprites()) {
                sprites4[4].prepareBuffers();
            }
            screenState = level;
        }
    }

    /**
     * Reads fields in exactly the order saveState writes them. Any change to one must be matched
     * in the other, or every later field is read out of place.
     */
    public void readState() {
        level = (byte) super.loadScreenState();
        super.loadState();
        animIndex = midlet.readInt();
        buttonIndex = midlet.readInt();
        spriteX = midlet.readInt();
        spriteY = midlet.readInt();
        depth = midlet.readInt();
        lane = midlet.readInt();
        targetLane = midlet.readInt();
        phase3 = midlet.readInt();
        buttonX = midlet.readInt();
        buttonY = midlet.readInt();
        buttonPos = midlet.readInt();
        buttonState = midlet.readInt();
        buttonVelocity = midlet.readInt();
        buttonTarget = midlet.readInt();
        inputState = midlet.readInt();
        duelMarks = midlet.readIntArray();
        bonusMarks = midlet.readIntArray();
        phaseKind = (byte) midlet.readUnsignedByte();
        pendingPhase = (byte) midlet.readUnsignedByte();
        pullSpeed = midlet.readInt();
        laneIndex = midlet.readInt();
        holding = midlet.readUnsignedByte() == 1;
        phaseTimer = midlet.readInt();
        flags = midlet.readInt();
        notes = midlet.readIntArray();
        cursor = midlet.readInt();
        spawnLimit = midlet.readInt();
        meter = midlet.readInt();
        bonus = midlet.readInt();
        hits = midlet.readInt();
    }

    public void saveState() {
        // level records the current screen so that advanceState can return to it after a load.
        level = screenState;
        super.saveState();
        midlet.writeInt(animIndex);
        midlet.writeInt(buttonIndex);
        midlet.writeInt(spriteX);
        midlet.writeInt(spriteY);
        midlet.writeInt(depth);
        midlet.writeInt(lane);
        midlet.writeInt(targetLane);
        midlet.writeInt(phase3);
        midlet.writeInt(buttonX);
        midlet.writeInt(buttonY);
        midlet.writeInt(buttonPos);
        midlet.writeInt(buttonState);
        midlet.writeInt(buttonVelocity);
        midlet.writeInt(buttonTarget);
        midlet.writeInt(inputState);
        midlet.writeIntArray(duelMarks);
        midlet.writeIntArray(bonusMarks);
        midlet.writeByte(phaseKind);
        midlet.writeByte(pendingPhase);
        midlet.writeInt(pullSpeed);
        midlet.writeInt(laneIndex);
        midlet.writeByte(holding ? 1 : 0);
        midlet.writeInt(phaseTimer);
        midlet.writeInt(flags);
        midlet.writeIntArray(notes);
        midlet.writeInt(cursor);
        midlet.writeInt(spawnLimit);
        midlet.writeInt(meter);
        midlet.writeInt(bonus);
        midlet.writeInt(hits);
    }

    /**
     * Switches the inherited screen and then runs the setup for the new one. The first switch
     * frees memory before the base change, and the second initialises state after it.
     */
    public boolean changeScreen(byte screen) {
        switch (screen) {
            case 4:
                // Screen 4 draws only sheet 4, so it keeps sheets 3 and 4 and drops the other main
                // sheets, the segments and the HUD image.
                segments = null;
                frames = null;
                for (int i = 0; i < sprites4.length; i++) {
                    if (i != 4 && i != 3) {
                        sprites4[i] = null;
                    }
                }
                break;
            default:
                break;
        }

        super.changeScreen(screen);

        switch (screen) {
            case 5:
                speed = 0;
                phaseKind = 0;
                // The intro state starts the player at rest at lane 20, with no phase request.
                pendingPhase = -1;
                lane = 20;
                targetLane = 20;
                break;
            case 9:
                // The opponent's power will climb toward a target between 40960 and 51199.
                buttonTarget = 40960 + randomBelow(10240);
                midlet.playSound(1, 1);
                break;
            // Screen 2 starts the reveal at 50 and falls into screen 4's setup. Screen 4 sets
            // phase to 0 instead and drops any pending phase, whose sheets it has freed.
            case 2:
                phase = 50;
            case 4:
                if (screen == 4) {
                    phase = 0;
                    pendingPhase = -1;
                }
                sprites4[4].tint(false);
                sprites4[4].prepareBuffers();
                animIndex = 4;
                speed = 32768;
                phaseKind = 8;
                depth = 63;
                break;
            case 8:
                // Prepares the opponent off-screen at x -32 with power 40960, in sub-state 8.
                buttonIndex = 0;
                flags &= ~0x40;

                sprites4[14].frameIndex = 0;
                flags &= ~0x80;
                buttonX = -32;
                buttonVelocity = 0;
                buttonPos = 40960;

                // pick a colour different from the player's
                int colorIndex2 = randomBelow(ArMIDlet.colorsTo.length >> 1);
                while (colorIndex2 == midlet.playerRacer) {
                    colorIndex2 = randomBelow(ArMIDlet.colorsTo.length >> 1);
                }
                buttons[0].restorePalette();
                buttons[1].restorePalette();
                midlet.recolorSprite(buttons[0], colorIndex2);
                midlet.recolorSprite(buttons[1], colorIndex2);
                buttons[0].prepareBuffers();
                buttons[1].prepareBuffers();

                // The opponent colour goes in the high 16 bits and the sub-state (8 or 9) in the
                // low 16.
                buttonState = (colorIndex2 & 0xffff) << 16 | 8;
                break;
            case 3:
                sprites4[4].restorePalette();
                midlet.recolorSprite(sprites4[4], midlet.playerRacer);
                sprites4[4].prepareBuffers();
                break;
            case 6:
                speed = 256;
                midlet.playSound(8, 1);
                break;
            case 10:
                // buttonX moves left as the player outpaces the opponent. Leaving past x 128
                // requests phase 6 with a vibration, and leaving past -32 requests phase 8 and
                // adds 30000 split across the duel marks, so 3 marks give 10000.
                midlet.stopSound();
                if (buttonX > 128) {
                    pendingPhase = 6;
                    midlet.vibrate(1200);
                } else {
                    pendingPhase = 8;
                    midlet.playSound(9, 1);
                    raceScore += 30000 / duelMarks.length;
                }
                // The duel ends back in the running state. The fall-through into case 7 clears the
                // duel and start-display bits.
                screenState = 7;
            case 7:
                flags &= ~0x100;
                flags &= ~0x40;
                flags &= ~0x80;
                flags &= ~8;

                break;
            case 11:
                // The finish run holds speed at 32768, asks for phase 8 and steers to lane 15.
                speed = 32768;
                pendingPhase = 8;
                targetLane = 15;
                break;
            case 12:
                midlet.playSound(2, 1);
                speed = 0;
                // The final score adds meter left (65536 gives 10000), avoided notes ((spawned -
                // hits) * 10000 / (spawned + 1), so 10 spawned and 2 hit gives 7272) and time left
                // ((599 - timerTicks) * 83), then divides the sum by 10.
                int i1 = (meter * 10000) >> 16;
                raceScore += i1;
                i1 = hits >> 16;
                i1 = ((i1 - (hits & 0xffff)) * 10000) / (i1 + 1);
                raceScore += i1;
                i1 = (599 - timerTicks) * 83;
                raceScore += i1;
                raceScore /= 10;
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Keys 6 and 4 raise or lower speed by 1024 a frame, clamped to the range 0 to 65536.
     */
    public void adjustPower() {
        if (midlet.keyPressed[6]) {
            speed += 1024;
            if (speed > 65536) {
                speed = 65536;
            }
        }
        if (midlet.keyPressed[4]) {
            speed -= 1024;
            if (speed < 0) {
                speed = 0;
            }
        }
    }

    /**
     * Duel input: switching direction adds 2000 / streak to speed, where streak counts the frames
     * since the last switch. Holding one direction instead takes 200 * streak whenever streak % 6
     * == 5. For example, alternating every frame adds 2000 a frame, and holding costs 1000 at
     * streak 5 and 2200 at streak 11. Pressing both keys or neither counts as a third direction.
     * inputState keeps the streak above the low byte and the last direction in it.
     */
    public void updateInput() {
        int last = inputState & 0xff;
        int streak = inputState >> 8;
        int dir;
        if (midlet.keyPressed[4] && !midlet.keyPressed[6]) {
            dir = 0;
        } else if (!midlet.keyPressed[4] && midlet.keyPressed[6]) {
            dir = 1;
        } else {
            dir = 2;
        }
        streak++;
        if (dir == last) {
            if (streak % 6 == 5) {
                speed -= 200 * streak;
            }
        } else {
            speed += 2000 / streak;
            streak = 0;
        }
        if (speed > 65536) {
            speed = 65536;
        }
        if (speed < 0) {
            speed = 0;
        }
        inputState = (streak << 8) + (dir & 0xff);
    }

    /**
     * Steps one slot up (key 2) or down (key 8) from laneIndex, clamped to the table. targetLane
     * changes only when the slot changes, so updatePlayer then eases lane toward it.
     */
    public void updateLane() {
        int idx = laneIndex;
        if (midlet.keyPressed[2] && --idx < 0) {
            idx = 0;
        }
        if (midlet.keyPressed[8]) {
            idx++;
            if (idx >= lanePositions.length) {
                idx = lanePositions.length - 1;
            }
        }
        if (idx != laneIndex) {
            targetLane = lanePositions[idx];
        }
    }

    public void handleInput() {
        super.handleInput();
        // While visible is set, input only waits for a key, which clears it and lets updates run.
        if (visible) {
            if (midlet.consumeKeys()) {
                visible = false;
            }
        } else {
            switch (screenState) {
                case 1:
                    // The loader does one step per frame, so the display stays live. extraCount
                    // walks the 17 sheets in phases 3, 5, 8 and 10.
                    if (phase == 0) {
                        frames[0] = new Image[2];
                        frames[0][0] = ArMIDlet.createPixelImage(128, 35, 0xffffff);
                        frames[0][1] = ArMIDlet.loadImage(12906, 345);
                        phase++;
                    } else if (phase == 1) {
                        Image image = ArMIDlet.loadImage(11546, 1360);
                        drawLoadingScreen(image);
                        image = null;
                        phase++;
                    } else if (phase == 2) {
                        ArMIDlet.loadResource((byte) 2);
                        extraCount = 0;
                        phase++;
                    } else if (phase == 3) {
                        sideSprites[extraCount] = SpriteSheet.loadSprite(ArMIDlet.openStream(sideSpriteCoords[extraCount << 1], sideSpriteCoords[(extraCount << 1) + 1]), true);
                        extraCount++;
                        if (extraCount >= 17) {
                            extraCount = 0;
                            phase++;
                        }
                    } else if (phase == 4) {
                        ArMIDlet.loadResource((byte) 3);
                        phase++;
                    } else if (phase == 5) {
                        // 131071 has its low 17 bits set, so the mask test passes for every sheet
                        // index.
                        sprites4[extraCount] = SpriteSheet.loadSprite(ArMIDlet.openStream(mainSpriteCoords[extraCount << 1], mainSpriteCoords[(extraCount << 1) + 1]), (131071 >> extraCount & 1) == 1);
                        midlet.recolorSprite(sprites4[extraCount], midlet.playerRacer);
                        extraCount++;
                        if (extraCount >= 17) {
                            extraCount = 0;
                            phase++;
                        }
                    } else if (phase == 6) {
                        // The opponent sheets are copies of player sheets 4 and 5, taken before
                        // they are recoloured in phase 11.
                        buttons[0] = SpriteSheet.copy(sprites4[4]);
                        phase++;
                    } else if (phase == 7) {
                        buttons[1] = SpriteSheet.copy(sprites4[5]);
                        ArMIDlet.loadResource((byte) -1);
                        phase++;
                    } else if (phase == 8) {
                        sideSprites[extraCount].prepareBuffers();
                        extraCount++;
                        if (extraCount >= 17) {
                            extraCount = 0;
                            phase++;
                        }
                    } else if (phase == 9) {
                        // Must run before side sheet 3 is dropped on the next line, because the
                        // particle tiles are cut from it.
                        cacheSpritePixels();
                        sideSprites[3] = null;
                        phase++;
                    } else if (phase == 10) {
                        sprites4[extraCount].prepareBuffers();
                        extraCount++;
                        if (extraCount >= 17) {
                            phase++;
                        }
                    } else if (phase == 11) {
                        // On a resumed save, buttonState still holds the opponent colour, so the
                        // opponent sheets are recoloured with it.
                        int colorIndex = buttonState >> 16;
                        buttons[0].restorePalette();
                        buttons[1].restorePalette();
                        midlet.recolorSprite(buttons[0], colorIndex);
                        midlet.recolorSprite(buttons[1], colorIndex);
                        phase++;
                    } else if (phase == 12) {
                        buttons[0].prepareBuffers();
                        buttons[1].prepareBuffers();
                        ready = true;
                        if (mode == 0) {
                            initLevel();
                        } else if (mode == 1) {
                            advanceState();
                        }
                    }
                    break;
                case 2:
                case 4:
                    updatePlayer();
                    break;
                case 3:
                    changeScreen((byte) 5);
                    break;
                case 5:
                    // The intro runs for 24 frames before the race state 6 begins.
                    if (frameCount > 24) {
                        changeScreen((byte) 6);
                    }
                    updatePlayer();
                    updateBackground();
                    if ((frameCount & 1) == 0) {
                        sprites4[10].nextFrame();
                    }
                    break;
                // The running state with duel marks. It falls into case 6 for the shared race
                // update.
                case 7:
                    adjustPower();
                    // Each duelMarks mark that scroll passes is cleared to -1 and opens screen 8, so
                    // each fires once.
                    for (int k = 0; k < duelMarks.length; k++) {
                        if (duelMarks[k] != -1 && scrollPosition > duelMarks[k]) {
                            duelMarks[k] = -1;
                            changeScreen((byte) 8);
                        }
                    }
                    // While running fast (phase 7 or above), the player's x drifts left one pixel
                    // a frame, down to 24.
                    if (depth > 24 && phaseKind >= 7) {
                        depth--;
                    }
                case 6:
                    laneIndex = 0;
                    // Finds the slot within 5 of lane. If none matches, laneIndex ends at the
                    // table length.
                    while (laneIndex < lanePositions.length && (lane < lanePositions[laneIndex] - 5 || lane > lanePositions[laneIndex] + 5)) {
                        laneIndex++;
                    }
                    updateLane();
                    // The start marker scrolls left by speed >> 13 a frame (8 pixels at full
                    // speed) and stops being drawn once its x is below 0.
                    if ((flags & 1) != 0) {
                        int frame = cursor >> 16 & 0xffff;
                        short x = (short) ((short) (cursor & 0xffff) - (speed >> 13));
                        cursor = (frame << 16) + x;
                        if (x < 0) {
                            flags &= ~1;
                        }
                    }
                    updatePlayer();
                    updateNotes();
                    updateBackground();
                    updateWave();
                    updateParticles();
                    tickClock();
                    updateMeter();
                    advanceDistance();
                    if ((frameCount & 1) == 0) {
                        sprites4[10].nextFrame();
                    }
                    break;
                case 8:
                    // The duel begins only after every note has left the screen. Until then the
                    // race goes on with notes but without spawning.
                    boolean noteActive = false;
                    for (int l = 0; l < 16; l++) {
                        if ((notes[l << 1] & 0x80000000) != 0) {
                            noteActive = true;
                            break;
                        }
                    }
                    laneIndex = 0;
                    while (laneIndex < lanePositions.length && (lane < lanePositions[laneIndex] - 5 || lane > lanePositions[laneIndex] + 5)) {
                        laneIndex++;
                    }
                    if (depth < 64) {
                        depth++;
                    }
                    if (noteActive) {
                        adjustPower();
                        updateLane();
                        updateNotes();
                    }
                    if (!noteActive && (flags & 0x80) == 0) {
                        flags |= 0x80;
                    }
                    // With no notes left, the player is steered to slot 0 and asked into phase 8.
                    // The duel starts once both have happened.
                    if (!noteActive && lane != lanePositions[0]) {
                        targetLane = lanePositions[0];
                    }
                    if (!noteActive && phaseKind != 8) {
                        pendingPhase = 8;
                    }
                    if (!noteActive && laneIndex == 0 && phaseKind == 8 && (flags & 0x40) == 0) {
                        flags |= 0x40;
                        // Redraws the HUD bar in its duel style and turns on the opponent HUD
                        // markers.
                        Graphics graphics = frames[0][0].getGraphics();
                        graphics.setClip(27, 13, 53, 6);
                        drawGradientBar(graphics, 27, 13, 54, 1);
                        flags |= 0x100;
                    }
                    // The opponent slides in at 2 pixels a frame until it stands 16 pixels left of
                    // the player.
                    if ((flags & 0x40) != 0 && buttonX < spriteX - 16) {
                        buttonX += 2;
                        if (buttonX > spriteX - 16) {
                            buttonX = spriteX - 16;
                        }
                    }
                    // Once the opponent is in place and the player is back at x 64, sheet 14 steps
                    // every 12 frames. Its last frame opens the duel proper (screen 9).
                    if ((flags & 0x80) != 0 && (flags & 0x40) != 0 && buttonX == spriteX - 16 && depth >= 64 && frameCount % 12 == 0) {
                        sprites4[14].nextFrame();
                        if (sprites4[14].frameIndex == sprites4[14].frameCount - 1) {
                            changeScreen((byte) 9);
                        }
                    }
                    // Places the opponent on the wave at the last lane slot, bottom-aligned using
                    // the current sheet's frame height.
                    buttonY = getWaveHeight(buttonX) + lanePositions[lanePositions.length - 1] - sprites4[buttonIndex].frameStride;
                    updateButtons();
                    updatePlayer();
                    updateBackground();
                    updateWave();
                    updateParticles();
                    tickClock();
                    break;
                case 9:
                    updateInput();
                    if ((flags & 0x80) != 0 && sprites4[14].frameIndex == sprites4[14].frameCount - 1 && frameCount % 12 == 0) {
                        flags &= ~0x80;
                    }
                    updateButtons();
                    updatePlayer();
                    updateBackground();
                    updateWave();
                    updateParticles();
                    tickClock();
                    break;
                case 11:
                    if ((frameCount & 1) == 0) {
                        sprites4[10].nextFrame();
                    }
                    // Once the player has reached lane 15 and no phase is pending, the finish
                    // marker appears at x 191 and sheet 11 starts animating.
                    if ((flags & 2) == 0 && targetLane == lane && pendingPhase == -1) {
                        flags |= 2;
                        cursor = 191;
                        flags |= 0x200;
                        sprites4[11].frameIndex = 0;
                    }
                    if ((flags & 0x200) != 0 && (frameCount & 1) == 0) {
                        sprites4[11].nextFrame();
                    }
                    if ((flags & 2) != 0) {
                        // cursor: high half is the flag frame, low half the x position
                        int frame = cursor >> 16 & 0xffff;
                        short x = (short) (cursor & 0xffff);
                        // When the finish marker's x comes within half a sprite width of depth,
                        // bit 4 starts the flag animation from frame 0 (frame is -1 then
                        // incremented). The finish screen 12 starts at x 24 or less.
                        if ((flags & 4) == 0 && x <= depth + (sprites4[4].frameWidth >> 1)) {
                            flags |= 4;
                            frame = -1;
                        }
                        if ((flags & 4) != 0 && frame < sprites4[16].frameCount - 1) {
                            frame++;
                        }
                        // Within 110 pixels of the finish, the player switches to phase 3 when the
                        // current animation wraps to frame 0.
                        if (x <= 110 && sprites4[animIndex].frameIndex == 0 && phaseKind != 3) {
                            phaseKind = 3;
                        }
                        x = (short) (x - (speed >> 13));
                        cursor = (frame << 16) + x;
                        if (x <= 24) {
                            changeScreen((byte) 12);
                        }
                    }
                    updatePlayer();
                    updateNotes();
                    updateBackground();
                    updateWave();
                    updateParticles();
                    break;
                case 12:
                    if ((frameCount & 1) == 0) {
                        sprites4[10].nextFrame();
                    }
                    // The finish screen moves the player right 4 pixels a frame. Screen 4 starts
                    // once the player is two sprite widths past x 128.
                    depth += 4;
                    int frame = cursor >> 16 & 0xffff;
                    if ((flags & 4) != 0 && frame < sprites4[16].frameCount - 1) {
                        frame++;
                        cursor = ((frame << 16) & ~0xffff) + (cursor & 0xffff);
                    }
                    if ((flags & 0x200) != 0 && (frameCount & 1) == 0) {
                        sprites4[11].nextFrame();
                    }
                    if (depth >= 128 + (sprites4[animIndex].frameWidth << 1)) {
                        changeScreen((byte) 4);
                    }
                    updatePlayer();
                    updateBackground();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Switches the opponent between sheet 0 (sub-state 8) and sheet 1 (sub-state 9), with power
     * 49152 as the crossover. A switch happens only when the current sheet is on its last frame,
     * and the other sheet then restarts from frame 0.
     */
    protected void updateButtons() {
        switch (buttonState & 0xffff) {
            case 9:
                buttonIndex = 1;
                if (buttonPos < 49152 && buttons[buttonIndex].frameIndex == buttons[buttonIndex].frameCount - 1) {
                    buttonState = (buttonState & ~0xffff) | 8;
                    buttons[0].frameIndex = 0;
                }
                break;
            default:
                buttonIndex = 0;
                if (buttonPos > 49152 && buttons[buttonIndex].frameIndex == buttons[buttonIndex].frameCount - 1) {
                    buttonState = (buttonState & ~0xffff) | 9;
                    buttons[1].frameIndex = 0;
                }
                break;
        }

        // In the duel, power climbs 400 a frame to buttonTarget. On frames where frameCount % 4
        // matches a random draw, it also moves by randomBelow(400) - 200.
        if (screenState == 9) {
            if (buttonPos < buttonTarget) {
                buttonPos += 400;
                if (buttonPos > buttonTarget) {
                    buttonPos = buttonTarget;
                }
            }
            if (frameCount % 4 == randomBelow(4)) {
                buttonPos += randomBelow(400) - 200;
            }
        }

        if (buttonPos > 65536) {
            buttonPos = 65536;
        }
        if (buttonPos < 0) {
            buttonPos = 0;
        }
        // The opponent position pulls buttonVelocity by the gap between the player's speed and
        // buttonPos. Its top 12 bits move buttonX, so a faster player pushes it left.
        if (screenState == 9) {
            // For example, speed 50000 against power 45000 adds 5000 a frame. After about 210
            // frames the velocity reaches 1 << 20, and the opponent then falls back one pixel a
            // frame.
            buttonVelocity = buttonVelocity + (speed - buttonPos);
            buttonX = buttonX - (buttonVelocity >> 20);
        }

        buttonY = getWaveHeight(buttonX) + lanePositions[lanePositions.length - 1] - buttons[buttonIndex].frameStride;
        buttons[buttonIndex].nextFrame();

        // Leaving the screen on either side ends the duel. The HUD bar is restored to style 0
        // first, and screen 10 decides the result from which side it left on.
        if (buttonX > 128 || buttonX < -32) {
            Graphics graphics = frames[0][0].getGraphics();
            graphics.setClip(27, 13, 53, 6);
            drawGradientBar(graphics, 27, 13, 54, 0);
            changeScreen((byte) 10);
        }
    }

    /**
     * Picks the player's sheet from phaseKind and moves phaseKind along its ladder as speed
     * crosses the thresholds table. Most changes wait until the current animation ends or wraps to
     * frame 0. Then, on frames that step, it handles the pending phase and lane easing. Finally it
     * places the sprite on the wave at x depth.
     */
    protected void updatePlayer() {

        boolean stepFrame = true;
        switch (phaseKind) {
            case 0:
                animIndex = 0;
                if ((frameCount & 1) == 1) {
                    stepFrame = false;
                }
                // Leaving rest: speed jumps to thresholds[5], and the start sequence in phase 5
                // begins.
                if (speed > 0 && isAnimDone()) {
                    speed = thresholds[5];
                    phaseKind = 5;
                    animIndex = 1;
                    sprites4[1].frameIndex = 0;
                }
                break;
            case 1:
                animIndex = 8;
                // A hold starts only when skyOffset is 0. While holding, notes and particles
                // advance at a fixed speed of 10240 with real speed saved and then restored.
                if (holding || skyOffset != 0) {
                } else {
                    holding = true;
                }
                phaseTimer++;
                stepFrame = holding;
                if (holding) {
                    int savedSpeed = speed;
                    speed = 10240;
                    updateParticles();
                    updateNotes();
                    speed = savedSpeed;
                }
                if (isAnimDone()) {
                    holding = false;
                }
                if (speed <= 0 && sprites4[animIndex].frameIndex == 0) {
                    phaseKind = 2;
                    phaseTimer = 0;
                    sprites4[9].frameIndex = 0;
                } else if (speed > thresholds[6] && sprites4[animIndex].frameIndex == 0) {
                    phaseKind = 6;
                    sprites4[2].frameIndex = 0;
                }
                break;
            case 2:
                animIndex = 9;
                phaseTimer++;
                // At rest, holds start after a random wait of 0 to 9 dozen frames.
                if (phaseTimer > randomBelow(10) * 12) {
                    phaseTimer = 0;
                    holding = true;
                }
                stepFrame = holding;
                if (holding) {
                    if (isAnimDone()) {
                        holding = false;
                    }
                }
                if (speed > 0 && sprites4[animIndex].frameIndex == 0) {
                    phaseKind = 1;
                    sprites4[8].frameIndex = 0;
                }
                break;
            case 3:
                animIndex = 6;
                break;
            case 4:
                animIndex = 7;
                // After a hit, speed falls by pullSpeed a frame until thresholds[4]. When the
                // animation ends, play resumes in phase 6 at thresholds[6].
                if (speed < thresholds[4]) {
                    speed = thresholds[4];
                } else if (speed > thresholds[4]) {
                    speed -= pullSpeed;
                }
                if (isAnimDone()) {
                    speed = thresholds[6];
                    phaseKind = 6;
                    sprites4[2].frameIndex = 2;
                }
                break;
            case 5:
                // Sheets 12 and 13 step one frame per call, each step with a vibration, while
                // speed climbs 1535 a frame.
                if (sprites4[12].frameIndex < sprites4[12].frameCount - 1) {
                    sprites4[12].nextFrame();
                    midlet.vibrate(100);
                } else if (sprites4[13].frameIndex < sprites4[13].frameCount - 1) {
                    sprites4[13].nextFrame();
                    midlet.vibrate(300);
                }
                speed += 1535;
                // At frame 2 of sheet 1, the player switches to sheet 3 and is steered to slot 1.
                if (animIndex == 1 && sprites4[animIndex].frameIndex == 2) {
                    animIndex = 3;
                    sprites4[3].frameIndex = 0;
                    targetLane = lanePositions[1];
                    laneIndex = 1;
                }
                if (animIndex == 3 && speed > thresholds[7] && isAnimDone()) {
                    phaseKind = 7;
                    sprites4[3].frameIndex = 0;
                    if (screenState != 7) {
                        changeScreen((byte) 7);
                    }
                }
                break;
            case 6:
                // Phases 6, 7, 8 and 9 form the speed ladder. Each moves up past thresholds[7],
                // [8] or [9] and back down below them once its animation ends.
                animIndex = 2;
                if (speed > thresholds[7] && isAnimDone()) {
                    phaseKind = 7;
                    sprites4[3].frameIndex = 0;
                }
                if (speed < thresholds[6] && sprites4[animIndex].frameIndex == 3) {
                    phaseKind = 1;
                    sprites4[8].frameIndex = 0;
                }
                break;
            case 7:
                animIndex = 3;
                if (speed > thresholds[8] && isAnimDone()) {
                    phaseKind = 8;
                    sprites4[4].frameIndex = 0;
                } else if (speed < thresholds[7] && isAnimDone()) {
                    phaseKind = 6;
                    sprites4[2].frameIndex = 0;
                }
                break;
            case 9:
                animIndex = 5;
                if (speed < thresholds[9] && isAnimDone()) {
                    phaseKind = 8;
                    sprites4[4].frameIndex = 0;
                }
                break;
            default:
                animIndex = 4;
                if (speed > thresholds[9] && isAnimDone()) {
                    phaseKind = 9;
                    sprites4[5].frameIndex = 0;
                } else if (speed < thresholds[8] && isAnimDone()) {
                    phaseKind = 7;
                    sprites4[3].frameIndex = 0;
                }
                break;
        }
        // Lane easing, pending-phase nudging and frame stepping are skipped on frames where stepFrame
        // is false. Phase 0 skips odd frames, and phases 1 and 2 step only while holding.
        if (stepFrame) {
            if (pendingPhase != -1) {
                if (pendingPhase < phaseKind) {
                    // A pending phase nudges speed by about 1535 a frame toward
                    // thresholds[pendingPhase]. It snaps to one above that threshold when the next
                    // step would cross it, and is cleared once phaseKind equals the request.
                    speed = speed - 1538 < thresholds[pendingPhase] ? thresholds[pendingPhase] + 1 : speed - 1535;
                } else if (pendingPhase > phaseKind) {
                    speed = speed + 1538 > thresholds[pendingPhase] ? thresholds[pendingPhase] + 1 : speed + 1535;
                } else {
                    pendingPhase = -1;
                }
            }
            if (targetLane < lane) {
                lane--;
            } else if (targetLane > lane) {
                lane++;
            }
            sprites4[animIndex].nextFrame();
        }
        int k = depth;
        int l = getWaveHeight(k);
        // spriteX centres the sheet on depth, and spriteY puts the sprite's bottom on the wave
        // plus lane.
        spriteX = k - (sprites4[animIndex].frameWidth >> 1);
        spriteY = l + lane - sprites4[animIndex].frameStride;
    }

    /**
     * True while the current player sheet is on its last frame.
     */
    public final boolean isAnimDone() {
        return sprites4[animIndex].frameIndex == sprites4[animIndex].frameCount - 1;
    }

    // notes holds 16 pairs: word 0 packs active (bit 31), hit (bit 30), anim frame (bits 24-29),
    // type (bits 16-23) and lane (bits 8-15); word 1 is the x position in 8.8 fixed point
    protected void updateNotes() {
        // Finds the first two free slots (i and j) and the first active type-0 note (k).
        int i = -1;
        int j = -1;
        int k = -1;
        for (int l = 0; l < 16; l++) {
            if ((notes[l << 1] & 0x80000000) == 0) {
                if (i == -1) {
                    i = l;
                } else if (j == -1) {
                    j = l;
                }
            }
            if ((notes[l << 1] & 0x80000000) != 0 && k == -1 && (notes[l << 1] >> 16 & 0xff) == 0) {
                k = l;
            }
        }
        int i1 = midlet.progress >> 4 & 0xf;
        int j1 = midlet.progress & 0xf;
        // Notes spawn only in the racing states, and each spawn pushes spawnLimit on by 1024 plus
        // a random amount that grows with both nibbles of progress.
        if (i != -1 && screenState != 11 && screenState != 8 && screenState != 9 && screenState != 10 && scrollPosition > spawnLimit) {
            hits += 65536;
            spawnLimit += 1024 + randomBelow(1024 + j1 * 512 + i1 * 512);
            int k1 = randomBelow(14);
            // A bonusMarks mark that scroll has passed forces a type-0 note. This happens only when no
            // type-0 note or bonus is active, and each mark is cleared to -1 so it fires once.
            if ((flags & 0x10) == 0 && k == -1) {
                for (int l1 = 0; l1 < bonusMarks.length; l1++) {
                    if (bonusMarks[l1] != -1 && scrollPosition > bonusMarks[l1]) {
                        bonusMarks[l1] = -1;
                        k1 = 0;
                    }
                }
            }
            // While a bonus is running or a type-0 note is on screen, the type is re-rolled until
            // it is not 0.
            if ((flags & 0x10) != 0 || k != -1) {
                while (k1 == 0) {
                    k1 = randomBelow(14);
                }
            }
            int i2 = randomBelow(lanePositions.length);
            // Only the first spawn of a level avoids slot 1, because bit 0x20 is set after any
            // spawn.
            if ((flags & 0x20) == 0) {
                for (; i2 == 1; i2 = randomBelow(lanePositions.length)) {
                }
            }
            byte byte0 = (byte) lanePositions[i2];
            notes[i << 1] = 0x80000000 + ((k1 & 0xff) << 16) + ((byte0 & 0xff) << 8);
            // New notes start at x 127 in 8.8 fixed point, at the right edge.
            notes[(i << 1) + 1] = 127 << 8;
            // About a quarter of later spawns, when a second slot is free, add a note of the next
            // type in the next slot. The type wraps from 13 to 1, skipping type 0.
            if ((flags & 0x20) != 0 && randomBelow(1024) > 768 && j != -1) {
                k1++;
                if (k1 == 14) {
                    k1 = 1;
                }
                i2++;
                if (i2 == lanePositions.length) {
                    i2 = 0;
                }
                byte byte1 = (byte) lanePositions[i2];
                notes[j << 1] = 0x80000000 + ((k1 & 0xff) << 16) + ((byte1 & 0xff) << 8);
                notes[(j << 1) + 1] = 127 << 8;
            }
            flags |= 0x20;
        }
        for (int j2 = 0; j2 < 16; j2++) {
            if ((notes[j2 << 1] & 0x80000000) != 0) {
                int type = notes[j2 << 1] >> 16 & 0xff;
                int x = notes[(j2 << 1) + 1];
                int frame = notes[j2 << 1] >> 24 & 0x3f;
                byte noteLane = (byte) (notes[j2 << 1] >> 8 & 0xff);
                if (type == 0) {
                    if (++frame > 11) {
                        frame = 0;
                    }
                    if ((flags & 0x10) != 0) {
                        // While a bonus is running, the collected type-0 note rises 4 units a
                        // frame.
                        noteLane = (byte) (noteLane - 4);
                    }
                }
                // speed >> 5 in 8.8 fixed point is 8 pixels a frame at full speed. Notes are
                // cleared once more than 32 pixels off the left edge.
                x -= speed >> 5;
                if (x >> 8 < -32) {
                    notes[j2 << 1] = 0;
                    notes[(j2 << 1) + 1] = 0;
                } else {
                    // Repacks the moved note, keeping its active and hit bits.
                    notes[j2 << 1] = (notes[j2 << 1] & 0xc0000000) | ((frame & 0x3f) << 24) | ((type & 0xff) << 16) | ((noteLane & 0xff) << 8);
                    notes[(j2 << 1) + 1] = x;
                }
                int pixelX = x >> 8;
                if ((notes[j2 << 1] & 0x40000000) == 0 && phaseKind != 4) {
                    // A note is hit when it shares the player's lane slot and the player's contact
                    // point (spriteX plus that frame's offset) lies within 8 pixels right of the
                    // note's x. The hit bit stops a second hit, and phase 4 ignores notes.
                    if (lanePositions[laneIndex] == noteLane && spriteX + frameOffsets[phaseKind][sprites4[animIndex].frameIndex] >= pixelX
                            && spriteX + frameOffsets[phaseKind][sprites4[animIndex].frameIndex] <= pixelX + 8) {
                        notes[j2 << 1] |= 0x40000000;
                        if (type == 0) {
                            flags |= 0x10;
                            // A pickup grants a random 16384 to 32767 of meter, which updateMeter
                            // pays out gradually.
                            bonus = 16384 + randomBelow(16384);
                            midlet.playSound(3, 1);
                        } else {
                            pullSpeed = (speed - 8192) / 15;
                            phaseKind = 4;
                            sprites4[7].frameIndex = 0;
                            hits++;
                            midlet.playSound(0, 1);
                            midlet.vibrate(400);
                        }
                    }
                }
            }
        }

    }

    /**
     * Speed >> 9 is at most 128 a step, so a full course at top speed takes 512 frames. Reaching
     * the end opens the finish run.
     */
    protected void advanceDistance() {
        scrollPosition += speed >> 9;
        if (scrollPosition > 65536) {
            scrollPosition = 65536;
            changeScreen((byte) 11);
        }
    }

    protected void updateMeter() {
        int p = 0;
        // Below speed 10240 the meter refills, by 20 a frame at a standstill.
        if (speed < 10240) {
            int l = 10240 - speed;
            p = l >> 9;
        } else {
            int n = speed / 350;
            // The drain is speed / 350, changed by segmentSlope. At speed 35000 on slope -32, n is
            // 100, less 25 gives 75, and phases 8 and 9 halve that to 38. A slope above 16
            // increases the drain instead.
            if (segmentSlope < -16) {
                int i1 = (n << 8) / (-segmentSlope >> 4);
                n -= i1 >> 9;
                if (phaseKind == 8 || phaseKind == 9) {
                    n -= n >> 1;
                }
            } else if (segmentSlope > 16) {
                int j1 = (n << 8) / (segmentSlope >> 4);
                n += j1 >> 9;
                if (phaseKind == 8 || phaseKind == 9) {
                    n += n >> 1;
                }
            }
            p = -n;
        }
        meter += p;

        if ((flags & 0x10) != 0) {
            // The bonus pays 1500 a frame. The final remainder also clears bit 0x10 and
            // deactivates the first type-0 note still on screen.
            if (bonus < 1500) {
                meter += bonus;
                bonus = 0;
                flags &= ~0x10;
                int k = -1;
                for (int k1 = 0; k1 < 16; k1++) {
                    if ((notes[k1 << 1] & 0x80000000) != 0 && (notes[k1 << 1] >> 16 & 0xff) == 0) {
                        k = k1;
                        break;
                    }
                }
                if (k >= 0) {
                    notes[k << 1] &= 0x7fffffff;
                }
            } else {
                meter += 1500;
                bonus -= 1500;
            }
        }
        if (meter < 0) {
            meter = 0;
        }
        if (meter > 65536) {
            meter = 65536;
        }

        // An empty meter requests phase 6 through pendingPhase, which pulls speed toward that
        // threshold.
        if (meter == 0 && phaseKind != 6) {
            pendingPhase = 6;
        }
    }

    /**
     * Draws by screenState inside a 128x128 clip. The inherited paint runs first, and paintOverlay
     * runs last.
     */
    public void paint(Graphics g) {
        super.paint(g);
        DirectGraphics graphics = DirectUtils.getDirectGraphics(g);
        g.setClip(0, 0, 128, 128);
        switch (screenState) {
            case 1:
                // The loader icon turns a full circle every 76 frames.
                drawTimerIcon(g, graphics, -(frameCount * 360 / 76));
                break;

            case 2:
                if (phase > 0) {
                    // The intro reveal clips the icon to a band that shrinks by 5 pixels each
                    // paint from 50, then falls through to draw the player at a fixed spot.
                    g.setClip(39, 54, 50, phase);
                    drawTimerIcon(g, graphics, 360);
                    g.setClip(39, 54 + phase, 50, 50 - phase);
                    phase -= 5;
                }
            case 4:
                sprites4[animIndex].draw(graphics, 46, 62, 0);
                break;

            default:
                drawBackground(g, graphics);
                drawParticles(graphics);

                drawWave(g, 0xffa98348);
                int k = -1;
                short s = 0;

                if ((flags & 1) != 0) {
                    s = (short) (cursor & 0xffff);
                    k = getWaveHeight(s) + 1;
                    drawCursor(g, graphics, s, k);
                }
                if ((flags & 2) != 0) {
                    s = (short) (cursor & 0xffff);
                    k = getWaveHeight(s) + 8;
                    drawCursor(g, graphics, s, k);
                    sprites4[16].frameIndex = (cursor >> 16) & 0xffff;
                    sprites4[16].draw(graphics, s - 10, k - 28, 0);
                }

                // Notes at or above the player's lane are drawn behind the player, and those from
                // lane + 1 up to 30 are drawn in front, so lower notes overlap the sprite.
                drawNotes(g, graphics, -40, lane + 1);

                sprites4[animIndex].draw(graphics, spriteX, spriteY, 0);
                drawNotes(g, graphics, lane + 1, 30);

                // The marker's foreground post is drawn after the player and the notes, at the
                // position taken from the marker block above.
                if ((flags & 1) != 0) {
                    drawCursor(g, graphics, s - 24, k + 27);
                }
                if ((flags & 2) != 0) {
                    drawCursor(g, graphics, s - 13, k + 13);
                }

                if ((flags & 8) != 0) {
                    sprites4[12].draw(graphics, 1, 23, 0);
                    if (sprites4[12].frameIndex != 0) {
                        sprites4[13].draw(graphics, 7, 26, 0);
                    }
                }
                if ((flags & 0x80) != 0) {
                    sprites4[14].draw(graphics, 1, 23, 0);
                }
                if ((flags & 0x200) != 0) {
                    sprites4[11].draw(graphics, 1, 23, 0);
                }
                if ((flags & 0x40) != 0) {
                    buttons[buttonIndex].draw(graphics, buttonX, buttonY, 0);
                }
                drawHud(g);
                break;
        }
        super.paintOverlay(g);
    }

    /**
     * Three layers each scroll by their own 8.8 offset. Each is drawn at -offset and again 128
     * pixels to the right, so the strip wraps.
     */
    protected void drawBackground(Graphics g, DirectGraphics dg2) {
        g.setColor(0xff33bbee);
        g.fillRect(0, 22, 128, 19);
        int i1 = starOffset >> 8;
        sideSprites[0].draw(dg2, -i1, 22, 0);
        sideSprites[0].draw(dg2, 128 - i1, 22, 0);
        g.setColor(0xffffffff);
        g.fillRect(0, 41, 128, 28);
        int j1 = cloudOffset >> 8;
        sideSprites[1].draw(dg2, -j1, 28, 0);
        sideSprites[1].draw(dg2, 128 - j1, 28, 0);
        int k1 = hillOffset >> 8;
        sideSprites[2].draw(dg2, -k1, 56, 0);
        sideSprites[2].draw(dg2, 128 - k1, 56, 0);
        g.setColor(0xff77aa66);
        g.fillRect(0, 70, 128, 58);
    }

    protected void drawHud(Graphics g) {
        drawFooter(g, frames[0][0]);
        // (25600 * scrollPosition) >> 24 maps 0 to 65536 onto 0 to 100 pixels of progress bar.
        // Further down, 13312 gives a range of 0 to 52 for the meter, opponent and speed markers.
        int i1 = (25600 * scrollPosition) >> 24;
        g.setColor(0xff00bbee);
        g.fillRect(11, 121, i1, 5);
        g.setColor(0xffffffff);
        g.fillRect(11 - 1 + i1, 121 - 2, 2, 8);
        g.setColor(0xff000000);
        g.drawRect(11 - 1 + i1, 121 - 2, 2, 8);
        i1 = (13312 * meter) >> 24;
        g.setColor(0xffffffff);
        g.fillRect(26 + i1, 1, 2, 8);
        g.setColor(0xff000000);
        g.drawRect(26 + i1, 1, 2, 8);

        if ((flags & 0x100) != 0) {
            i1 = (13312 * buttonPos) >> 24;
            int k1 = (buttonState >> 16) & 0xffff;
            short s = ArMIDlet.colorsTo[k1 << 1];
            // Expands a 12-bit colour entry to a 32-bit ARGB colour by moving each 4-bit channel
            // into the top of its 8-bit channel.
            g.setColor(0xff000000 | ((s & 0xf00) << 12) | ((s & 0xf0) << 8) | ((s & 0xf) << 4));
            g.fillRect(26 + i1, 11, 2, 8);
            g.setColor(0xff000000);
            g.drawRect(26 + i1, 11, 2, 8);
        }

        i1 = (13312 * speed) >> 24;
        if ((flags & 0x100) != 0) {
            short s1 = ArMIDlet.colorsTo[midlet.playerRacer << 1];
            g.setColor(0xff000000 | ((s1 & 0xf00) << 12) | ((s1 & 0xf0) << 8) | ((s1 & 0xf) << 4));
        } else {
            g.setColor(0xffffffff);
        }
        g.fillRect(26 + i1, 11, 2, 8);
        g.setColor(0xff000000);
        g.drawRect(26 + i1, 11, 2, 8);
        drawTimer(g, frames[0][1], 84);
    }

    /**
     * Draws a type-0 note at animation frame k. A shadow bar of width laneWidths[k] is drawn and
     * the sprite bobs by laneOffsets[k], except while a bonus runs, when there is no bar and no
     * bob.
     */
    protected void drawNote(Graphics g, DirectGraphics dg, int x, int y, int k) {
        int i1 = laneOffsets[k];
        if ((flags & 0x10) == 0) {
            g.setColor(0xff8c6939);
            g.fillRect(x - (laneWidths[k] >> 1) + 1, y - 2, laneWidths[k] - 2, 3);
            g.drawLine(x - (laneWidths[k] >> 1), y - 1, x + (laneWidths[k] >> 1), y - 1);
        } else {
            i1 = 0;
        }
        sprites4[15].frameIndex = k % 6;
        sprites4[15].draw(dg, x - (sprites4[15].frameWidth >> 1), y - 36 + i1, 0);
    }

    /**
     * Draws active notes whose lane is in the range minLane (inclusive) to maxLane (exclusive),
     * bottom-aligned to the wave using yOffsets by type. Types 1 to 13 use side sheets 4 to 16.
     */
    protected void drawNotes(Graphics g, DirectGraphics dg, int minLane, int maxLane) {
        for (int k1 = 0; k1 < 16; k1++) {
            if ((notes[k1 << 1] & 0x80000000) != 0) {
                byte noteLane = (byte) (notes[k1 << 1] >> 8 & 0xff);
                if (noteLane < minLane || noteLane >= maxLane) {
                    continue;
                }
                int x = notes[(k1 << 1) + 1] >> 8;
                int type = notes[k1 << 1] >> 16 & 0xff;
                int frame = notes[k1 << 1] >> 24 & 0x3f;
                int y = noteLane + getWaveHeight(x) - yOffsets[type];
                if (type == 0) {
                    drawNote(g, dg, x, y, frame);
                } else {
                    sideSprites[3 + type].draw(dg, x, y, 0);
                }
            }
        }
    }

    /**
     * A 2-pixel, 48-high post rising from y, topped with sheet 10.
     */
    protected void drawCursor(Graphics g, DirectGraphics dg, int x, int y) {
        g.setColor(0xffffffff);
        g.fillRect(x, y - 48, 2, 48);
        g.setColor(0xff000000);
        g.drawRect(x, y - 48, 2, 48);
        sprites4[10].draw(dg, x - 11, y - 48, 0);
    }

    public static int mainSpriteCoords[];
    public static int sideSpriteCoords[];
    /**
     * Index into buttons for the opponent's current sheet, 0 or 1.
     */
    public int buttonIndex;
    /**
     * The player's centre x in pixels. It starts at 63, drifts to 24 at speed, returns to 64 for
     * the duel, and runs off-screen in screen 12.
     */
    public int depth;
    public int phase3;
    public int buttonY;
    /**
     * The opponent's power, from 0 to 65536, compared against the player's speed.
     */
    public int buttonPos;
    public int buttonState;
    /**
     * Running sum of speed minus buttonPos. Its bits above 20 move buttonX each duel frame.
     */
    public int buttonVelocity;
    public int buttonTarget;
    public int inputState;
    /**
     * Speed thresholds indexed by phase number, read by updatePlayer's ladder and by the
     * pending-phase nudge.
     */
    public static int thresholds[];
    /**
     * For each phase and frame, the x offset from spriteX of the point used in the note hit test.
     */
    public static byte frameOffsets[][];

    public static byte demoHints[][];
    /**
     * Course positions at which a duel starts, each set to -1 once used.
     */
    public int[] duelMarks;
    /**
     * Course positions at which the next spawn is a type-0 note, each set to -1 once used.
     */
    public int[] bonusMarks;
    /**
     * Main sheet indices whose buffers pauseSprites releases and resumeSprites rebuilds.
     */
    public static int animIndices[];
}
