/*
 * Builds a two-frame, 3 by 2 sprite sheet in memory in the format SpriteSheet.loadSprite reads,
 * then loads and prepares it. The tests check three things: a stream that delivers two bytes per
 * read still yields whole frames, flips and pixel access step rows by the width, and
 * restorePalette undoes colour replacements.
 */
package tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

import unnamed.SpriteSheet;

/** The sprite sheet reader and its pixel and palette edits, on a sheet of 3x2 frames. */
public class SpriteSheetTest {
    private static final short[] PALETTE = {(short) 0xF111, (short) 0xF222, (short) 0xF333};
    private static final byte[][] FRAMES = {{0, 1, 2, 0, 1, 2}, {2, 2, 1, 1, 0, 0}};

    private static byte[] sheet() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header is the frame count, the width 3 and the height 2, each written as an int.
        out.writeInt(FRAMES.length);
        out.writeInt(3);
        out.writeInt(2);
        for (byte[] frame : FRAMES) {
            // Sixteen header bytes per frame precede the palette. Here bytes 11 and 15 hold 3 and
            // 2.
            out.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 2});
        }
        // The colour count is one byte, followed by two bytes per 4444 colour.
        out.writeByte(PALETTE.length);
        for (short color : PALETTE) {
            out.writeShort(color);
        }
        for (byte[] frame : FRAMES) {
            out.writeInt(frame.length); // one byte per pixel: colour index below 0x80
            out.write(frame);
        }
        return bytes.toByteArray();
    }

    private static SpriteSheet load() throws IOException {
        SpriteSheet sprite = SpriteSheet.loadSprite(new DataInputStream(new ByteArrayInputStream(sheet())), true);
        sprite.prepareBuffers();
        return sprite;
    }

    @Test
    public void aStreamThatHandsOverFewBytesAtATimeGivesTheWholeSheet() throws Exception {
        DataInputStream trickle = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(sheet())) {
            public int read(byte[] b, int off, int len) throws IOException {
                // Capping each read at 2 bytes means the loader must keep reading until each block
                // is full; one read per block would leave frames short.
                return super.read(b, off, Math.min(len, 2));
            }
        });
        SpriteSheet sprite = SpriteSheet.loadSprite(trickle, true);
        assertEquals(2, sprite.frameCount);
        assertArrayEquals(FRAMES[0], sprite.frameData[0]);
        assertArrayEquals(FRAMES[1], sprite.frameData[1]);
    }

    @Test
    public void rowsOfAFrameWiderThanHighAreWidthApart() throws Exception {
        SpriteSheet sprite = load();
        // Horizontal flip of frame 0: each row {0, 1, 2} becomes {2, 1, 0}.
        sprite.mirror(8192);
        assertArrayEquals(new short[] {PALETTE[2], PALETTE[1], PALETTE[0], PALETTE[2], PALETTE[1], PALETTE[0]}, sprite.currentPixels);
        sprite.frameIndex = 1;
        // Vertical flip of frame 1 swaps its rows {2, 2, 1} and {1, 0, 0}. The expected result
        // only holds if rows are 3 (the width) apart, not 2.
        sprite.mirror(16384);
        assertArrayEquals(new short[] {PALETTE[1], PALETTE[0], PALETTE[0], PALETTE[2], PALETTE[2], PALETTE[1]}, sprite.currentPixels);
        sprite.mirror(0);
        // Unflipped, (1, 1) is index 1 * 3 + 1 = 4, and frame 1 holds index 0 there.
        assertEquals(PALETTE[0], sprite.getPixel(1, 1));
        sprite.setPixel(2, 1, (short) 0xFFFF);
        // (2, 1) is index 1 * 3 + 2 = 5 of currentPixels.
        assertEquals((short) 0xFFFF, sprite.currentPixels[5]);
    }

    @Test
    public void restoringAfterReplacingAnAbsentColourKeepsThePalette() throws Exception {
        SpriteSheet sprite = load();
        sprite.replaceColor(PALETTE[1], (short) 0xF0F0);
        // 0xF444 is not in the palette, so this replacement must leave nothing that restorePalette
        // would restore wrongly.
        sprite.replaceColor((short) 0xF444, (short) 0xF555);
        sprite.restorePalette();
        assertArrayEquals(PALETTE, sprite.palette);
    }
}
