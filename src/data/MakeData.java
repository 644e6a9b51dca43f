// MakeData writes the game's data files into one folder: the resources /a .. /j and the string
// table /lang.xx. The art is placeholder art (flat colour blocks); the key colours, marker pixels,
// sizes, frame counts, the tables in /j, the sounds and the strings are the exact values the game
// logic reads. The layout of every file is described in DATA.md.
//
// Usage: java src/data/MakeData.java <outdir>

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntBinaryOperator;
import java.util.function.IntUnaryOperator;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Every builder throws IllegalStateException when a size, offset or palette rule fails, so a
 * broken layout stops the run instead of producing a file.
 */
public class MakeData {

    // Key colours (ARGB4444) that recolorSprite replaces with a racer's colours.
    static final int MAIN = 0xFF0F, SHADE = 0xF808;

    // ---- Tables that also decide where sheets are placed ----

    static final int[] SOUND_TABLE = {0, 14, 14, 22, 36, 16, 52, 13, 65, 17, 82, 20, 102, 14, 116, 13, 129, 11, 140, 13};
    /**
     * Each string is whitespace-separated hex bytes, and its byte count must equal the length at
     * SOUND_TABLE[2i+1] (resH checks this). For example, sound 0 has 14 bytes for window (0, 14).
     */
    static final String[] SOUNDS = {
        "02 4a 3a 40 04 00 0a 98 f3 10 2b 02 2c 00",
        "02 4a 3a 40 04 00 14 a8 f2 2c 26 c2 ac 2c c3 0c 34 c3 8c 22 80 00",
        "02 4a 3a 40 04 00 0c a8 f2 2c 2a c3 0c 22 80 00",
        "02 4a 3a 40 04 00 08 b8 f3 54 2b 40 00",
        "02 4a 3a 40 04 00 0e 98 f3 0c 2c c2 ac 26 c2 24 00",
        "02 4a 3a 40 04 00 12 a8 f2 2c 22 c3 0c 30 c3 4c 34 c3 04 00",
        "02 4a 3a 40 04 00 0a b8 f2 b0 31 02 2c 00",
        "02 4a 3a 40 04 00 08 98 f2 ac 22 80 00",
        "02 4a 3a 40 04 00 06 b8 f3 48 00",
        "02 4a 3a 40 04 00 08 b8 f2 30 2b 00 00"};

    // 11 glyphs x 3 bytes, 4x5 pixels: one nibble per row, bit 3 is the leftmost column.
    static final int[] DIGIT_FONT = {
        0x69, 0x99, 0x60, 0x26, 0x22, 0x70, 0xE1, 0x68, 0xF0, 0xE1, 0x61, 0xE0, 0x99, 0xF1, 0x10,
        0xF8, 0xE1, 0xE0, 0x68, 0xE9, 0x60, 0xF1, 0x24, 0x40, 0x69, 0x69, 0x60, 0x69, 0x71, 0x60,
        0x00, 0x00, 0x00};

    // (offset, length) pairs; GameScene.mainSpriteCoords in /d, sideSpriteCoords = GameScreen.itemOffsets in /c.
    // Runner sheet 3 sits apart at (6255, 2356): the Top-scores screen reads the same window.
    static final int[] COORDS_A = pairs(17, k -> k < 3 ? 1024 * k : k == 3 ? 6255 : 8704 + 1024 * (k - 4),
                                        k -> k == 3 ? 2356 : 1024);
    /**
     * The last window is 256 + 128 * 16 = 2304 to 2432, inside the 2701-byte /c. It starts after
     * the backdrop at 0..204.
     */
    static final int[] COORDS_B = pairs(17, k -> 256 + 128 * k, k -> 128);
    /**
     * The last window is 1536 * 11 = 16896 to 18432, inside the 24326-byte /e.
     */
    static final int[] HEADER_OFFSETS = pairs(12, k -> 1536 * k, k -> 1536);        // GameScreen, /e
    /**
     * Windows 5 and 6 start at 22016, exactly where COORDS_A's last window (20992 + 1024) ends in
     * /d. resF leaves those two windows of /f empty. The last window, 1280 * 23 = 29440 + 1280,
     * ends inside the 32196-byte /f.
     */
    static final int[] SPRITE_POSITIONS = pairs(24, i -> i == 5 ? 22016 : i == 6 ? 22528 : 1280 * i,
                                                i -> i == 5 || i == 6 ? 512 : 1280); // RaceScreen, /f and /d
    /**
     * These start at 768 to clear the picture and overlay at 0..741 of /g. The last window is 6400
     * + 512 = 6912, below the first board at 7168.
     */
    static final int[] SPRITE_OFFSETS = pairs(12, k -> 768 + 512 * k, k -> 512);     // PuzzleScreen sprites5[1..12], /g
    /**
     * The three boards end at 12288 + 2560 = 14848, inside the 14904-byte /g.
     */
    static final int[] LEVEL_COORDS = {7168, 2560, 9728, 2560, 12288, 2560};          // PuzzleScreen boards, /g

    // RaceScreen hero hit box (x, y, w, h) per tilt phase; sheet 0 of /f draws the same boxes.
    static final int[][] BOX = {{14, 0, 10, 22}, {13, 0, 12, 22}, {12, 0, 14, 22}, {11, 0, 16, 23}};

    // ---- Sprite-sheet frames ----

    /** A frame rectangle inside the sheet's box, with one ARGB4444 colour per pixel, row-major. */
    record Frame(int x, int y, int w, int h, int[] px) {}

    /**
     * colourAt receives (column, row) relative to the frame, not to the sheet's box.
     */
    static Frame frame(int x, int y, int w, int h, IntBinaryOperator colourAt) {
        int[] px = new int[w * h];
        for (int r = 0; r < h; r++)
            for (int c = 0; c < w; c++) px[r * w + c] = colourAt.applyAsInt(c, r);
        return new Frame(x, y, w, h, px);
    }

    static Frame flat(int x, int y, int w, int h, int colour) {
        return frame(x, y, w, h, (c, r) -> colour);
    }

    /** Main key colour on top, shade key colour on the last h/3 rows. */
    static Frame racer(int x, int y, int w, int h) {
        // For example, with h = 32, h / 3 = 10, so rows 0..21 are MAIN and rows 22..31 are SHADE.
        // With h = 3 only the last row is SHADE.
        return frame(x, y, w, h, (c, r) -> r < h - h / 3 ? MAIN : SHADE);
    }

    static Frame racer(int[] box) {
        return racer(box[0], box[1], box[2], box[3]);
    }

    /**
     * All n slots hold the same Frame and the same px array. This works because nothing writes to
     * px after frame() fills it.
     */
    static Frame[] times(int n, Frame f) {
        Frame[] fs = new Frame[n];
        Arrays.fill(fs, f);
        return fs;
    }

    /** Sheet whose palette is 0x0000 followed by the frame colours in order of appearance. */
    static byte[] sheet(int fw, int fs, Frame... frames) throws IOException {
        // Index 0 is reserved for 0x0000, so a frame pixel of 0x0000 maps to it and is not added
        // twice. More than 16 colours switches rle to the long form. More than 128 fails in the
        // other overload.
        List<Integer> pal = new ArrayList<>(List.of(0));
        for (Frame f : frames)
            for (int c : f.px) if (!pal.contains(c)) pal.add(c);
        return sheet(fw, fs, pal.stream().mapToInt(Integer::intValue).toArray(), frames);
    }

    /** Sprite-sheet format read by SpriteSheet.loadSprite. */
    static byte[] sheet(int fw, int fs, int[] pal, Frame... frames) throws IOException {
        // The palette count is written as one byte. A bare RLE index must also keep bit 7 clear,
        // so indices stay below 128.
        if (pal[0] != 0 || pal.length > 128) throw new IllegalStateException("bad palette");
        Map<Integer, Integer> index = new LinkedHashMap<>();
        for (int i = 0; i < pal.length; i++)
            if (index.put(pal[i], i) != null) throw new IllegalStateException("duplicate palette colour");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: s32 frame count, s32 fw, s32 fs, then s32 x, y, w, h per frame. After that comes
        // an s8 palette size, one s16 per colour, and then each frame as an s32 byte length
        // followed by its RLE bytes.
        out.writeInt(frames.length);
        out.writeInt(fw);
        out.writeInt(fs);
        for (Frame f : frames) {
            out.writeInt(f.x); out.writeInt(f.y); out.writeInt(f.w); out.writeInt(f.h);
        }
        out.writeByte(pal.length);
        for (int c : pal) out.writeShort(c);
        for (Frame f : frames) {
            int[] idx = new int[f.px.length];
            for (int i = 0; i < idx.length; i++) {
                Integer k = index.get(f.px[i]);
                if (k == null) throw new IllegalStateException("colour not in palette");
                idx[i] = k;
            }
            // The compact form packs the index into 4 bits, so it is only valid when every index
            // is below 16.
            byte[] rle = rle(idx, pal.length <= 16);
            out.writeInt(rle.length);
            out.write(rle);
        }
        return bytes.toByteArray();
    }

    /**
     * Canonical run-length encoder (SpriteSheet.decodeFrame). A run of 1 is the bare index; in the
     * compact form (palette of at most 16) a run of 2..7 is one byte 0x80|n<<4|c; any longer run is
     * 0x80|c followed by the count in little-endian 7-bit groups.
     */
    static byte[] rle(int[] idx, boolean compact) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Runs never cross frame boundaries, because each frame is encoded on its own.
        for (int i = 0; i < idx.length; ) {
            int c = idx[i], n = 1;
            while (i + n < idx.length && idx[i + n] == c) n++;
            i += n;
            if (n == 1) {
                out.write(c);
            } else if (compact && n <= 7) {
                // For example, 5 pixels of index 3 become 0x80 | 0x50 | 3 = 0xD3. Because n >= 2,
                // bits 4-6 are never zero, which tells this byte apart from a long-run marker.
                out.write(0x80 | n << 4 | c);
            } else {
                // In the compact form the marker 0x80 | c has bits 4-6 clear because c < 16. A run
                // of 8 or more, or any run of 2+ in the long form, uses this path.
                out.write(0x80 | c);
                // Low groups go first, with bit 7 set while more groups follow. For example, a run
                // of 300 of index 2 becomes 0x82 0xAC 0x02.
                for (; n >= 0x80; n >>>= 7) out.write(n & 0x7F | 0x80);
                // The final group is below 0x80, and its clear bit 7 ends the count.
                out.write(n);
            }
        }
        return out.toByteArray();
    }

    // ---- PNG ----

    static final int CLEAR = -1;  // a transparent PNG pixel

    /** Indexed PNG: bit depth 8, PLTE, tRNS (alpha 0) if any pixel is CLEAR, filter 0 on every row. */
    static byte[] png(int w, int h, IntBinaryOperator colourAt) throws IOException {
        // This PNG palette is separate from sprite palettes. Entries are RGB, with no alpha except
        // through tRNS.
        List<Integer> pal = new ArrayList<>();  // 0xRRGGBB or CLEAR, in order of appearance
        // The row stride is w + 1 because PNG puts a filter-type byte before each row. That byte
        // stays 0 (no filter).
        byte[] raw = new byte[(w + 1) * h];     // each row: filter byte 0, then w palette indices
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int c = colourAt.applyAsInt(x, y);
                if (!pal.contains(c)) pal.add(c);
                raw[y * (w + 1) + 1 + x] = (byte) pal.indexOf(c);
            }
        ByteArrayOutputStream plte = new ByteArrayOutputStream(), trns = new ByteArrayOutputStream();
        for (int c : pal) {
            // CLEAR (-1) becomes black in PLTE. Its transparency comes only from the alpha-0 entry
            // in tRNS.
            int rgb = Math.max(c, 0);
            plte.write(rgb >> 16); plte.write(rgb >> 8 & 0xFF); plte.write(rgb & 0xFF);
        }
        // tRNS covers entries up to the last CLEAR one. By the PNG rules, later palette entries
        // default to opaque (255).
        for (int i = 0; i <= pal.lastIndexOf(CLEAR); i++) trns.write(pal.get(i) == CLEAR ? 0 : 255);

        // Level 9 is the maximum compression, which keeps each PNG inside its fixed-size window.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) zlib.write(buf, 0, deflater.deflate(buf));
        deflater.end();

        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(ihdr);
        header.writeInt(w);
        header.writeInt(h);
        header.write(new byte[] {8, 3, 0, 0, 0});  // depth 8, colour type 3 (indexed), deflate, filter 0, no interlace

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // This is the fixed 8-byte PNG signature.
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "PLTE", plte.toByteArray());
        if (trns.size() > 0) chunk(out, "tRNS", trns.toByteArray());
        chunk(out, "IDAT", zlib.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        // The CRC covers the chunk type and data but not the length field, as PNG requires.
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        // The cast keeps the low 32 bits of the unsigned CRC value.
        out.writeInt((int) crc.getValue());
    }

    static byte[] flatPng(int w, int h, int rgb) throws IOException {
        return png(w, h, (x, y) -> rgb);
    }

    // ---- Resource files ----

    /** A resource file of fixed size; every item goes at the start of its own window. */
    static final class Res {
        /**
         * Bytes of a window beyond its item's length stay 0.
         */
        final byte[] data;
        final boolean[] used;

        Res(int size) {
            data = new byte[size];
            used = new boolean[size];
        }

        Res put(int off, int len, byte[] item) {
            // An item shorter than its window is allowed; the rest of the window stays zero.
            if (item.length > len) throw new IllegalStateException("item of " + item.length + " bytes overflows window " + off + "+" + len);
            if (off + len > data.length) throw new IllegalStateException("window " + off + "+" + len + " ends outside the file");
            // The whole window is marked as used, not just the item's bytes, so neighbouring
            // windows may not share slack.
            for (int i = off; i < off + len; i++) {
                if (used[i]) throw new IllegalStateException("window " + off + "+" + len + " overlaps another");
                used[i] = true;
            }
            System.arraycopy(item, 0, data, off, item.length);
            return this;
        }

        /** Places sheet k at window (pairs[2k], pairs[2k+1]). */
        Res put(int[] pairs, int k, byte[] item) {
            return put(pairs[2 * k], pairs[2 * k + 1], item);
        }
    }

    static byte[] resA() throws IOException {
        // The PNG must compress to at most 2780 bytes, or put throws.
        return new Res(2780).put(0, 2780, flatPng(96, 64, 0x2060C0)).data;
    }

    static byte[] resB() throws IOException {
        // The windows below run back to back with no gap: 0 + 272 = 272, ... 12906 + 345 = 13251,
        // the file size.
        Res b = new Res(13251);
        b.put(0, 272, sheet(96, 12, flat(0, 0, 96, 12, 0xF14A)));              // title
        b.put(272, 377, sheet(40, 26, racer(20, 1, 16, 24)));                 // racer grid tile
        // The atlas must be at most 1110 bytes after compression.
        b.put(649, 1110, png(38, 30, MakeData::atlas));                       // header corner, digit cell, medals, racer icon
        b.put(1759, 307, png(11, 12, (x, y) -> CLEAR));                       // corner pieces
        int[] icon = {0xFD44, 0xF4D4, 0xF48F, 0xFDD4, 0xF888};                // game-type icons
        Frame[] icons = new Frame[5];
        for (int k = 0; k < 5; k++) icons[k] = flat(1, 0, 28, 26, icon[k]);
        b.put(2066, 848, sheet(30, 26, icons));
        b.put(2914, 463, sheet(36, 46, flat(2, 14, 32, 32, 0xFDDD)));         // stopwatch
        b.put(3377, 269, flatPng(100, 32, 0x4080C0));                         // result header
        // Three grey steps: the middle one is x 51..75 from row 77, the left x 31..50 from row 81,
        // and the right x 76..95 from row 84. Everything else is transparent.
        b.put(3646, 1025, png(128, 96, (x, y) ->                              // podium
            (x >= 51 && x <= 75 && y >= 77) || (x >= 31 && x <= 50 && y >= 81) || (x >= 76 && x <= 95 && y >= 84) ? 0x808080 : CLEAR));
        // The same bytes go into three windows of different length, so the sheet must fit the
        // smallest one (1080).
        byte[] podiumPlayer = sheet(20, 32, racer(0, 2, 20, 30), racer(0, 0, 20, 30));
        b.put(4671, 1897, podiumPlayer);                                      // 1st
        b.put(6568, 1383, podiumPlayer);                                      // 2nd
        b.put(7951, 1080, podiumPlayer);                                      // 3rd
        b.put(9031, 719, sheet(20, 32, racer(0, 2, 20, 30)));                 // other podium racers
        b.put(9750, 322, sheet(16, 16, racer(6, 6, 4, 4), racer(3, 3, 10, 10), racer(0, 0, 16, 16)));  // bursts
        byte[] number = sheet(3, 5, flat(0, 0, 3, 5, 0xFFFF));
        // put returns the Res, so placements can be chained.
        b.put(10072, 48, number).put(10120, 45, number).put(10165, 43, number);  // podium numbers 1/2/3
        b.put(10208, 177, sheet(16, 12, racer(0, 0, 16, 12)));                // loss scene
        b.put(10385, 194, sheet(32, 16, racer(0, 0, 32, 16)));
        b.put(10579, 827, sheet(20, 40, racer(0, 2, 20, 38), racer(0, 0, 20, 38)));
        int[] medal = {0xFFCC00, 0xC0C0C0, 0xC07030};
        // Three bands, each 3 px wide: x / 3 selects 0, 1 or 2.
        b.put(11406, 140, png(9, 3, (x, y) -> medal[x / 3]));                 // medal pieces
        b.put(11546, 1360, png(64, 32, (x, y) -> CLEAR));                     // HUD atlas
        // 110 px wide means ten 11-px cells, so only digits 0..9 of DIGIT_FONT are drawn here.
        b.put(12906, 345, png(110, 11, MakeData::timerDigit));                // timer digits
        return b.data;
    }

    /** The 38x30 atlas at /b 649: pixels are read back, so the key colours must be exact. */
    static int atlas(int x, int y) {
        // These are the 8-bit forms of the ARGB4444 keys: MAIN 0xFF0F widens to 0xFF00FF and SHADE
        // 0xF808 to 0x880088. Checks run in order, so an earlier region wins.
        if (x >= 18 && y >= 16) return y <= 25 ? 0xFF00FF : 0x880088;  // racer icon: main key, shade key
        if (x >= 15 && x <= 27 && y <= 15) return 0x203040;           // digit cell
        if (x >= 28 && x <= 36 && y <= 13) return 0xFFCC00;           // medal 1
        if (x <= 8 && y >= 16) return 0xC0C0C0;                       // medal 2
        if (x >= 9 && x <= 17 && y >= 16) return 0xC07030;            // medal 3
        return 0x4D7FB0;                                              // header corner and the rest
    }

    /** Digit d in an 11-px cell at x = 11d, drawn from digitFont at 2x scale with a (2,1) margin. */
    static int timerDigit(int x, int y) {
        // The glyph area is c 0..7 and r 0..9, which is the 4x5 font doubled in both directions.
        int d = x / 11, c = x % 11 - 2, r = y - 1;
        if (c < 0 || c >= 8 || r < 0 || r >= 10) return CLEAR;
        // Font row r / 2 lives in byte (r / 2) / 2 = r / 4 of the glyph. For example, pixel (25,
        // 7) gives d = 2, c = 1, r = 6, byte index 7, low nibble (row 3 is odd), bit 3.
        int b = DIGIT_FONT[3 * d + r / 4];
        int nibble = (r / 2) % 2 == 0 ? b >> 4 : b & 15;
        return (nibble >> (3 - c / 2) & 1) != 0 ? 0x000000 : CLEAR;
    }

    static byte[] resC() throws IOException {
        Res c = new Res(2701);
        // The backdrop takes 0..204, below COORDS_B's first window at 256.
        c.put(0, 204, sheet(128, 33, flat(0, 20, 128, 13, 0xF9AB)));        // PuzzleScreen backdrop
        byte[] obstacle = sheet(8, 8, flat(0, 0, 8, 8, 0xF840));
        for (int k = 0; k < 17; k++)
            c.put(COORDS_B, k, switch (k) {
                case 0 -> sheet(128, 19, flat(8, 3, 32, 6, 0xFFFF));          // sky layer
                case 1 -> sheet(128, 13, flat(72, 2, 24, 5, 0xFFFF));         // far layer
                case 2 -> sheet(128, 14, flat(0, 7, 128, 7, 0xF7A6));         // hills
                case 3 -> sheet(64, 7, flat(0, 0, 64, 7, 0xF482));            // particle source
                // Windows 4..16 all receive the same obstacle bytes.
                default -> obstacle;                                          // obstacles
            });
        return c.data;
    }

    static byte[] resD() throws IOException {
        Res d = new Res(27273);
        // The runner frame is 12 wide at x 6 in a 24-wide box.
        Frame runner = racer(6, 0, 12, 32);
        for (int k = 0; k < 17; k++)
            d.put(COORDS_A, k, switch (k) {
                case 7 -> sheet(24, 32, times(16, runner));                   // stumble
                case 10 -> sheet(22, 12, flat(11, 0, 11, 8, 0xFF00));         // flag on the poles
                case 11 -> sheet(20, 12, flat(0, 0, 20, 12, 0xF000));         // finish icon
                case 12 -> sheet(24, 12, flat(0, 0, 6, 12, 0xFF00), flat(0, 0, 12, 12, 0xFF00),
                                 flat(0, 0, 18, 12, 0xFF00), flat(0, 0, 24, 12, 0xFF00));  // launch lights
                case 13 -> sheet(12, 6, flat(0, 0, 12, 6, 0xF444), flat(0, 0, 12, 6, 0xF444),
                                 flat(0, 0, 12, 6, 0xF0F0));                  // "go" light
                case 14 -> sheet(24, 12, flat(0, 0, 24, 12, 0xFF80), flat(0, 0, 18, 12, 0xFF80),
                                 flat(0, 0, 12, 12, 0xFF80), flat(0, 0, 6, 12, 0xFF80));   // duel countdown
                case 15 -> sheet(12, 16, times(6, flat(2, 2, 8, 12, 0xF4DF)));  // bonus pickup
                case 16 -> sheet(20, 20, times(6, flat(0, 0, 20, 12, 0xFFFF)));  // finish flag
                default -> sheet(24, 32, times(8, runner));                   // runner sheets 0..9
            });
        // Two RaceScreen sheets live here too.
        d.put(SPRITE_POSITIONS, 5, sheet(8, 8, flat(0, 0, 8, 8, 0xF888), flat(0, 0, 8, 8, 0xFF00),
                                         flat(0, 0, 8, 8, 0xFFA0), flat(0, 0, 8, 8, 0xF0F0)));
        d.put(SPRITE_POSITIONS, 6, sheet(10, 8, flat(0, 0, 10, 8, 0xFFFF)));
        return d.data;
    }

    static byte[] resE() throws IOException {
        Res e = new Res(24326);
        int[] lean = {-3, -1, 1, 3, 3, 1, -1, -3};
        Frame[] body = new Frame[40];
        // The lean repeats every 8 frames. For example, f = 11 uses lean[3] = 3, so x = 7 and the
        // 16-wide frame ends at 22, inside the 24-wide box.
        for (int f = 0; f < 40; f++) body[f] = racer(4 + lean[f % 8], 4, 16, 36);
        Frame[] lamp = new Frame[12];
        // Frames 0..3, 4..7 and 8..11 each share one colour.
        for (int f = 0; f < 12; f++) lamp[f] = flat(0, 0, 14, 3, f < 4 ? 0xFF00 : f < 8 ? 0xFFA0 : 0xF0F0);
        byte[][] sheets = {
            sheet(24, 43, body),                                                         // 0 body
            sheet(28, 3, times(5, racer(0, 0, 28, 3))),                                  // 1 arms
            sheet(10, 4, flat(0, 0, 10, 3, 0xF333), flat(0, 0, 10, 3, 0xF333), flat(0, 1, 10, 3, 0xF333)),  // 2 skates
            sheet(24, 43, times(10, racer(4, 6, 16, 36))),                               // 3 idle
            sheet(42, 50, racer(13, 11, 16, 36), racer(13, 5, 16, 36)),                  // 4 finish cheer
            sheet(24, 43, times(16, racer(2, 14, 20, 26))),                              // 5 downhill
            sheet(32, 40, times(7, racer(0, 28, 32, 12))),                               // 6 crash
            sheet(11, 8, flat(0, 0, 11, 7, 0xFF00), flat(0, 1, 11, 7, 0xFF00)),          // 7 pole pennant
            sheet(26, 9, flat(0, 0, 26, 9, 0xFFFF), flat(0, 0, 26, 9, 0xF000)),          // 8 finish panel
            sheet(26, 9, times(4, flat(0, 0, 26, 9, 0xF444))),                           // 9 start panel
            sheet(14, 3, lamp),                                                          // 10 start lamp
            sheet(20, 12, flat(0, 0, 20, 4, 0xFFFF), flat(0, 4, 12, 4, 0xFFFF), flat(0, 8, 8, 4, 0xFFFF)),  // 11 finish tape
        };
        for (int k = 0; k < 12; k++) {
            // This rejects a header window that starts at 17817 (0x4599).
            if (HEADER_OFFSETS[2 * k] == 0x4599) throw new IllegalStateException("offset 17817 would read /d");
            e.put(HEADER_OFFSETS, k, sheets[k]);
        }
        return e.data;
    }

    static byte[] resF() throws IOException {
        Res f = new Res(32196);
        Frame[] hero = new Frame[41];
        // Frames 0-9 use BOX[0], 10-19 BOX[1], 20-29 BOX[2], and 30-40 (11 frames) BOX[3].
        for (int i = 0; i < 41; i++) hero[i] = racer(BOX[Math.min(i / 10, 3)]);
        for (int i = 0; i < 24; i++) {
            // Leaving these windows unplaced keeps /f's bytes there zero.
            if (i == 5 || i == 6) continue;  // these two are in /d
            f.put(SPRITE_POSITIONS, i, switch (i) {
                case 0 -> sheet(38, 38, hero);                                       // hero craft
                case 1 -> sheet(38, 38, times(24, flat(16, 8, 6, 6, 0xF333)));       // rider
                case 2, 3 -> sheet(38, 38, racer(BOX[0]));                           // start / finish pose
                case 4 -> sheet(4, 10, flat(0, 0, 4, 10, 0xFF00));                   // posts
                case 7 -> sheet(12, 10, flat(0, 0, 12, 10, 0xFFF0));                 // boost pad
                case 8, 9, 10, 11 -> sheet(14, 14, flat(1, 1, 12, 12, 0xF888));      // rocks
                // The fixed three-entry palette means weir may only return those colours; any
                // other colour throws "colour not in palette". The frame starts at y = -4, so
                // frame row y is box row y - 4.
                case 12 -> sheet(98, 20, new int[] {0x0000, 0xF888, 0xFFF0}, frame(0, -4, 98, 24, MakeData::weir));
                case 13 -> sheet(12, 12, flat(4, 4, 4, 4, 0xFCFF), flat(2, 2, 8, 8, 0xFCFF),
                                 flat(0, 0, 12, 12, 0xFCFF), flat(2, 2, 8, 8, 0xFCFF));  // one-shot decoration
                case 14, 15, 16, 17, 18 -> sheet(16, 16, flat(0, 0, 16, 16, 0xF4A4));   // bank decorations
                // 0x0000 maps to palette index 0, so these 1x1 frames are transparent.
                case 19, 20, 21 -> sheet(1, 1, flat(0, 0, 1, 1, 0x0000));            // foreground parts
                case 22 -> sheet(14, 14, flat(0, 0, 14, 14, 0xF444));                // under-layer of type 11
                default -> sheet(12, 10, flat(0, 0, 12, 10, 0xFFFF));                // 23 boost pad after a hit
            });
        }
        return f.data;
    }

    /** Weir pixel at frame column x, frame row y; Y = y - 4 is the row in the sheet's box. */
    static int weir(int x, int y) {
        int Y = y - 4;
        if ((x >= 1 && x <= 12 && Y >= -2 && Y <= 7) || (x >= 85 && x <= 96 && Y >= -4 && Y <= 5)) return 0xFFF0;
        if (((x >= 13 && x <= 24) || (x >= 69 && x <= 80)) && Y >= 3 && Y <= 14) return 0xF888;
        return 0x0000;
    }

    static byte[] resG() throws IOException {
        Res g = new Res(14904);
        g.put(0, 447, sheet(40, 30, flat(0, 0, 40, 30, 0xF4A4)));                    // intro/result picture
        g.put(447, 294, sheet(16, 12, flat(0, 0, 16, 12, 0xFF80), flat(0, 0, 16, 12, 0xF840)));  // overlay
        int[] strip = {0xF777, 0xF559, 0xF975, 0xF597};
        int[] landmark = {0xF060, 0xF840, 0xF880};
        // Sheet n goes to window n - 1 of SPRITE_OFFSETS.
        for (int n = 1; n <= 12; n++)
            g.put(SPRITE_OFFSETS, n - 1, switch (n) {
                case 1, 2, 3, 4 -> sheet(128, 16, flat(0, 0, 128, 16, strip[n - 1]));   // horizon strips
                case 5, 6, 7 -> sheet(16, 24, shrinking(16, 24, landmark[n - 5],
                                      16, 24, 13, 20, 10, 15, 8, 11, 6, 8, 4, 5));      // landmarks
                case 8 -> sheet(9, 14, shrinking(9, 14, 0xFF00, 9, 14, 7, 10, 5, 7, 3, 4));  // marker
                case 9 -> sheet(10, 10, flat(0, 0, 10, 10, 0xF999), flat(0, 0, 10, 10, 0xFF00),
                                flat(0, 0, 10, 10, 0xF0C0));                            // round icons
                case 10 -> sheet(24, 16, times(2, racer(0, 0, 24, 16)));                // lost animation
                case 11 -> sheet(16, 24, times(2, racer(0, 0, 16, 24)));                // player figure
                default -> sheet(48, 48, flat(0, 0, 48, 48, 0xFEEE));                   // result panel
            });
        for (int v = 0; v < 3; v++) g.put(LEVEL_COORDS, v, board(v));
        return g.data;
    }

    /** Frames of one colour, bottom-centred in a fw x fs box, with sizes (w, h) pairs. */
    static Frame[] shrinking(int fw, int fs, int colour, int... sizes) {
        Frame[] frames = new Frame[sizes.length / 2];
        for (int j = 0; j < frames.length; j++) {
            int w = sizes[2 * j], h = sizes[2 * j + 1];
            // The x offset rounds down. For example, fw 16, fs 24 and size 13x20 give x = 1, y =
            // 4.
            frames[j] = flat((fw - w) / 2, fs - h, w, h, colour);
        }
        return frames;
    }

    static final int[] CELL = {0xF00F, 0xF0FF, 0xFF0F, 0xFF80, 0xF0C8, 0xF080, 0xF8F0, 0xF088,
                               0xF800, 0xF888, 0xF444, 0xFCCC, 0xFFC8, 0xF8CF, 0xFFF0, 0xF048};

    /** Puzzle board v: 108x108, two markers, six landmark blocks, 4x4 cells of distinct colours. */
    static byte[] board(int v) throws IOException {
        // 6 + 16 = 22 colours is more than 16, so the boards use the long RLE form.
        int[] pal = concat(new int[] {0x0000, 0xFFFF, 0xFF00, 0xF280, 0xF420, 0xF660}, CELL);  // 22 entries: 7-bit RLE
        int[][] blocks = {{8, 8, 0xF280}, {96, 96, 0xF280}, {98, 10, 0xF420}, {54, 6, 0xF420}, {10, 97, 0xF660}, {4, 52, 0xF660}};
        return sheet(108, 108, pal, frame(0, 0, 108, 108, (x, y) -> {
            // Markers are checked first, so they win over a cell underneath.
            if ((x == 40 && y == 30) || (x == 75 && y == 70)) return 0xFF00;  // markers (at most 4)
            for (int[] b : blocks)
                if (Math.abs(x - b[0]) <= 1 && Math.abs(y - b[1]) <= 1) return b[2];
            if (x >= 18 && x <= 89 && y >= 18 && y <= 89)
                return CELL[(4 * ((y - 18) / 18) + (x - 18) / 18 + 5 * v) % 16];
            return 0xFFFF;                                                    // empty ground
        }));
    }

    static byte[] resH() throws IOException {
        Res h = new Res(532);
        for (int i = 0; i < SOUNDS.length; i++) {
            byte[] tone = hex(SOUNDS[i]);
            // The hex string and the table must agree, because the same table is written to /j as
            // soundTable.
            if (tone.length != SOUND_TABLE[2 * i + 1]) throw new IllegalStateException("sound " + i + " length");
            h.put(SOUND_TABLE, i, tone);
        }
        return h.data;
    }

    static byte[] resI() throws IOException {
        Res i = new Res(2725);
        // Hint arrow pointing right; the code rotates it for the other directions.
        i.put(0, 73, sheet(9, 9, frame(0, 0, 9, 9, (x, y) -> x <= 2 * Math.min(y, 8 - y) ? 0xF000 : 0x0000)));
        // The windows run back to back up to 2152 + 573 = 2725, the file size.
        i.put(73, 464, sheet(64, 70, flat(0, 0, 64, 70, 0xFD96)));     // demos -1/-2
        i.put(537, 1220, sheet(78, 64, flat(0, 0, 78, 64, 0xF9D6)));   // demos -5/-6
        i.put(1757, 395, sheet(36, 44, flat(0, 0, 36, 44, 0xF69D)));   // demos -3/-4
        i.put(2152, 573, sheet(52, 52, flat(0, 0, 52, 52, 0xFD9D)));   // demo -7
        return i.data;
    }

    // ---- Resource 9: the tables ----

    /**
     * Writes the tables back to back. Every table names the offset and length its reader uses (the
     * static initializer of ArMIDlet and the loadTables methods), and writing fails if the running
     * offset or the written length differs.
     */
    static final class Tables {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buf);
        int start;

        void at(int off) {
            // Tables must be written in file order with no gap, or this fails.
            if (buf.size() != off) throw new IllegalStateException("table expected at " + off + " starts at " + buf.size());
            start = off;
        }

        void done(int len) {
            if (buf.size() - start != len)
                throw new IllegalStateException("table at " + start + " is " + (buf.size() - start) + " bytes, expected " + len);
        }

        void shorts(int off, int len, int... v) throws IOException { at(off); for (int x : v) out.writeShort(x); done(len); }

        void ints(int off, int len, int... v) throws IOException { at(off); for (int x : v) out.writeInt(x); done(len); }

        void bytes(int off, int len, int... v) throws IOException { at(off); for (int x : v) aByte(x); done(len); }

        /** s8 count, then count x (s8 size, size x s8). */
        void byteTables(int off, int len, int[]... tables) throws IOException {
            at(off);
            count(tables.length);
            for (int[] t : tables) {
                count(t.length);
                for (int x : t) aByte(x);
            }
            done(len);
        }

        /** s8 count, then count x (s8 size, size x s32). */
        void intTables(int off, int len, int[]... tables) throws IOException {
            at(off);
            count(tables.length);
            for (int[] t : tables) {
                count(t.length);
                for (int x : t) out.writeInt(x);
            }
            done(len);
        }

        void aByte(int x) throws IOException {
            // Values may be given signed or unsigned, because writeByte keeps the low 8 bits.
            if (x < -128 || x > 255) throw new IllegalStateException(x + " does not fit a byte");
            out.writeByte(x);
        }

        /** Counts and sizes are read as signed bytes. */
        void count(int n) throws IOException {
            if (n > 127) throw new IllegalStateException("count " + n + " does not fit a signed byte");
            out.writeByte(n);
        }
    }

    static byte[] resJ() throws IOException {
        // Offsets below run back to back. For example, 1834 + 24 = 1858 = 0x742, and the last
        // table ends at 0xD56 + 64 = 3478.
        Tables t = new Tables();
        // ArMIDlet
        t.shorts(0, 36, 0xFF44, 0xFA00, 0xF48F, 0xF00A, 0xF4F4, 0xF0A0, 0xFFF4, 0xFAA0, 0xFFA4, 0xFC60,
                 0xFC6F, 0xF80A, 0xF4FF, 0xF0AA, 0xFEEE, 0xF999, 0xF963, 0xF531);    // colorsTo: (main, shade) x 9 racers
        // The order is SHADE, then MAIN.
        t.shorts(36, 4, SHADE, MAIN);                                                  // colorsFrom
        t.bytes(40, 33, DIGIT_FONT);                                                   // digitFont
        t.bytes(73, 3, 4, 4, 4);                                                       // racesPerRound
        // Size = 1 + (1 + 4) + (1 + 8) + (1 + 8) = 24.
        t.byteTables(76, 24, new int[] {0, 1, 2, 3}, new int[] {1, 0, 3, 2, 2, 3, 0, 1},
                     new int[] {2, 3, 1, 0, 3, 1, 2, 0});                              // levelPlan
        t.bytes(100, 40, repeat(4, fill(5, 0), fill(5, 1)));                           // cheerFrames
        t.bytes(140, 24, repeat(2, fill(6, 0), fill(6, 1)));                           // leftCheerFrames
        t.bytes(164, 4, 0, 0, 0, 0);                                                   // idleFrames
        // 5 records of 5 bytes = 25.
        t.bytes(168, 25, 6, 20, 2, 6, 4, 47, 20, 2, 6, 1, 88, 20, 2, 6, 0,
                26, 68, 2, 6, 2, 68, 68, 2, 6, 3);                                     // GridCanvas.panelData
        // This is the same array that placed the sounds in /h, so table and file agree.
        t.ints(193, 80, SOUND_TABLE);                                                  // soundTable
        t.bytes(273, 20, 30, 31, 32, 39, 40, 41, 48, 49, 50, 4, 13, 22, 5, 14, 23, 42, 43, 44, 38, 58);  // GameScreen2.pixelIndices
        // GameScene
        t.ints(293, 136, COORDS_A);                                                    // mainSpriteCoords
        t.ints(429, 136, COORDS_B);                                                    // sideSpriteCoords
        t.ints(565, 12, 6, 14, 22);                                                    // lanePositions
        t.ints(577, 40, 0, 0, 0, 0, 8192, 8192, 8192, 20480, 28672, 45056);            // thresholds
        int[][] foot = new int[10][];
        // Size = 1 + 9 x (1 + 12) + (1 + 9) = 128.
        for (int r = 0; r < 10; r++) foot[r] = fill(r == 4 ? 9 : 12, 12);
        t.byteTables(617, 128, foot);                                                  // frameOffsets
        // Size = 1 + (1 + 26) + (1 + 28) = 57.
        t.byteTables(745, 57,
            new int[] {0, 6, 6, 0, 12, 1, 18, 0, 21, 2, 27, 0, 30, 1, 36, 0, 39, 2, 45, 0, 54, 3, 63, 4, 75, 0},
            new int[] {0, 6, 6, 0, 12, 1, 16, 2, 20, 1, 24, 2, 28, 1, 32, 2, 36, 1, 40, 2, 44, 1, 48, 2, 52, 0, 64, 0});  // GameScene.demoHints: demos -1, -2
        t.ints(802, 16, 4, 5, 6, 7);                                                   // animIndices (never 3)
        t.ints(818, 48, 20, 19, 18, 17, 16, 16, 16, 17, 18, 19, 20, 20);               // laneOffsets
        t.ints(866, 48, 12, 11, 10, 9, 8, 8, 8, 9, 10, 11, 12, 12);                    // laneWidths
        // 1 + 13 ints = 56 bytes.
        t.ints(914, 56, concat(new int[] {0}, fill(13, 8)));                           // yOffsets
        // GameScreen
        t.ints(970, 96, HEADER_OFFSETS);                                               // headerOffsets
        t.ints(1066, 136, COORDS_B);                                                   // itemOffsets = sideSpriteCoords
        t.ints(1202, 12, 1, 15, 29);                                                   // noteTable
        int[][] track = new int[12][];
        // Rows 0..7 hold 3072 + 448r twice (row 7 gives 6208). Size = 1 + 8 x 9 + 3 x 9 + 13 =
        // 113.
        for (int r = 0; r < 12; r++) track[r] = r < 8 ? fill(2, 3072 + 448 * r) : fill(r < 11 ? 2 : 3, 2560);
        t.intTables(1214, 113, track);                                                 // trackTable
        t.byteTables(1327, 39,
            new int[] {0, 6, 6, 0, 12, 1, 20, 0, 28, 2, 36, 0, 44, 1, 52, 0, 64, 0},
            new int[] {0, 6, 6, 0, 12, 3, 20, 0, 30, 4, 38, 0, 48, 3, 56, 0, 68, 0});  // GameScreen.demoHints: demos -5, -6
        // A 9x9 plus shape, one s16 per cell, 81 x 2 = 162 bytes.
        int[] flash = new int[81];
        for (int row = 0; row < 9; row++)
            for (int col = 0; col < 9; col++)
                if ((col >= 3 && col <= 5 && row >= 1 && row <= 7) || (row >= 3 && row <= 5 && col >= 1 && col <= 7))
                    flash[row * 9 + col] = 0xFFF0;
        t.shorts(1366, 162, flash);                                                    // digitPixels
        t.bytes(1528, 20, repeat(5, new int[] {1, 40, 13, 40}));                       // laneOffsets (skates)
        // Size = 1 + 5 + 5 + 7 = 18.
        t.byteTables(1548, 18, new int[] {-2, 2, -4, 1}, new int[] {-3, 1, -5, 2}, new int[] {-2, 0, -4, 2, -6, 1});  // hitPointsA
        t.byteTables(1566, 16, new int[] {-2, 2, -4, 1}, new int[] {-3, 1, -5, 2}, new int[] {-2, 0, -4, 2});         // hitPointsB
        t.ints(1582, 20, fill(5, 0));                                                  // legOffsets
        t.ints(1602, 52, fill(13, 8));                                                 // dropOffsets
        // PuzzleScreen
        t.bytes(1654, 20, repeat(2, fill(5, 0), fill(5, 1)));                          // promptFrames
        t.bytes(1674, 40, repeat(4, fill(5, 0), fill(5, 1)));                          // lostFrames
        t.ints(1714, 96, SPRITE_OFFSETS);                                              // spriteOffsets
        t.ints(1810, 24, LEVEL_COORDS);                                                // boardOffsets
        t.bytes(1834, 24, 0, 6, 6, 0, 12, 1, 18, 0, 24, 5, 32, 6, 33, 0, 40, 4, 46, 0, 52, 5, 60, 6, 61, 0);  // PuzzleScreen.demoHints: demo -7
        // RaceScreen
        t.ints(0x742, 0xC0, SPRITE_POSITIONS);                                         // spritePositions
        t.ints(0x802, 40, repeat(5, new int[] {4, 8}));                                // spawnOffsetsR
        t.ints(0x82A, 40, repeat(5, new int[] {12, 8}));                               // spawnOffsets
        t.bytes(0x852, 28, fill(28, 0));                                               // frameMap
        t.ints(0x86E, 64, concat(BOX));                                                // boxOffsets
        int[][] masks = new int[4][];
        // Each box gets 2h entries with its w low bits set. For example, BOX[3] gives 46 x 0xFFFF.
        // Size = 1 + 3 x 177 + 185 = 717.
        for (int p = 0; p < 4; p++) masks[p] = fill(2 * BOX[p][3], (1 << BOX[p][2]) - 1);
        t.intTables(0x8AE, 717, masks);                                                // maskTable: 2 rows per box row
        t.ints(0xB7B, 80, concat(new int[] {0, 0, 12, 10}, repeat(4, new int[] {0, 0, 14, 14})));  // boxSizes
        // Each rock pattern is 14 ints: 0, then 12 rows with bits 1..12 set, then 0.
        int[] rock = concat(new int[] {0}, fill(12, 0x1FFE), new int[] {0});
        // Size = 1 + (1 + 40) + 4 x (1 + 56) = 270.
        t.intTables(0xBCB, 270, fill(10, 0xFFF), rock, rock, rock, rock);              // patternTable
        t.shorts(0xCD9, 12, 0xFFFF, 0xFEEF, 0xFDDF, 0xFCCF, 0xFBBF, 0xFAAF);           // particleColors
        t.bytes(0xCE5, 6, fill(6, 0));                                                 // iconOffsets
        int[] tape = new int[52];
        // There are 13 groups of 4 bytes. The last group is 120, 4, 125, 4, which still fits a
        // byte.
        for (int k = 0; k < 13; k++) System.arraycopy(new int[] {10 * k, 4, 10 * k + 5, 4}, 0, tape, 4 * k, 4);
        t.bytes(0xCEB, 52, tape);                                                      // linePoints
        t.byteTables(0xD1F, 55,
            new int[] {0, 6, 6, 0, 12, 1, 22, 0, 30, 2, 40, 0, 48, 1, 56, 0, 64, 2, 72, 0, 80, 1, 88, 0, 100, 0},
            new int[] {0, 6, 6, 0, 14, 2, 24, 0, 32, 2, 40, 0, 50, 1, 60, 0, 68, 1, 76, 0, 84, 2, 92, 0, 104, 0});  // RaceScreen.demoHints: demos -3, -4
        t.ints(0xD56, 64, fill(16, 0));                                                // drawOffsets
        // This asserts that the file is exactly 3478 bytes.
        t.at(3478);                                                                    // the file ends here
        return t.buf.toByteArray();
    }

    // ---- /lang.xx ----

    static final String[] STRINGS = new String[55];
    static {
        // Ids that are never assigned stay empty and share one record.
        Arrays.fill(STRINGS, "");
        STRINGS[0] = "Mini Race Series";
        STRINGS[1] = "On downhill stretches obstacles come towards you. Press %0U and %1U to switch lanes and avoid them.";
        STRINGS[4] = "You are shown the view from one square of the map. Find that square before the time runs out. You have three tries.";
        STRINGS[7] = "Turn the view with %0U and %1U. Press %4U to switch to the map.";
        STRINGS[8] = "Move the cursor with %2U, %3U, %0U and %1U and press %4U on the square you are looking for.";
        STRINGS[10] = "Your best total for each stage is kept under Top scores.";
        STRINGS[13] = "Race against five rivals through a series of mini-games. Every race adds points to your total, and the rivals score too.";
        STRINGS[14] = "The standings are shown after each round. At the end of a stage the three best racers stand on the podium.";
        STRINGS[16] = "Pick the colours of your racer under Choose racer.";
        STRINGS[17] = "A soft key during a race takes you to the main menu, and the race is saved. Choose Continue to go on.";
        STRINGS[19] = "Run to the finish line. The bar at the top is your stamina: it drains while you run fast and refills when you slow down.";
        STRINGS[22] = "Press %1U to run faster and %0U to slow down. Use %2U and %3U to change lane, dodge the blocks and collect the floating bonuses.";
        STRINGS[25] = "When a rival runs up beside you, press %0U and %1U in turn as fast as you can to leave it behind.";
        STRINGS[28] = "Race down the river to the finish. Rocks stop you, yellow pads give you a boost.";
        STRINGS[31] = "Press %0U and %1U in turn to paddle forward.";
        STRINGS[34] = "Pressing the same key twice turns your craft: %0U twice or %1U twice.";
        STRINGS[37] = "Watch the swing bar above your racer. Press %1U when the marker reaches the right end and %0U when it reaches the left end.";
        STRINGS[38] = "Well-timed presses build up speed, early or late ones slow you down.";
        String[] menu = {"Choose racer", "Racer selected", "Stage %U", "Back", "Continue", "Exit", "Top scores",
                         "Top scores", "Instructions", "Instructions", "New game", "Select stage", "Next", "Done", "Select"};
        // 15 entries fill ids 40..54, the end of the table.
        System.arraycopy(menu, 0, STRINGS, 40, menu.length);
    }

    /** 55 s16 record offsets, then writeUTF records; all empty ids share one record. */
    static byte[] lang() throws IOException {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(records);
        int[] offset = new int[STRINGS.length];
        int empty = -1;
        for (int i = 0; i < STRINGS.length; i++) {
            String s = STRINGS[i];
            // Printable ASCII keeps writeUTF's modified UTF-8 at exactly one byte per character.
            if (!s.chars().allMatch(ch -> ch >= 0x20 && ch < 0x7F)) throw new IllegalStateException("string " + i + " is not ASCII");
            if (s.isEmpty() && empty >= 0) {
                offset[i] = empty;
                continue;
            }
            // Offsets count from the file start, where the 2 x 55 = 110 bytes of the offset table
            // come first. Each record is an s16 length followed by its bytes.
            offset[i] = 2 * STRINGS.length + records.size();
            if (s.isEmpty()) empty = offset[i];
            out.writeUTF(s);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(file);
        // writeShort keeps only the low 16 bits of each offset.
        for (int o : offset) f.writeShort(o);
        f.write(records.toByteArray());
        // Help screens look up negative ids, which read pairs of string 0's characters as a length;
        // that length must run past the end of the file (DATA.md 1.5).
        if (file.size() >= 0x2020 || STRINGS[0].length() < 14) throw new IllegalStateException("/lang.xx breaks the negative-id lookup");
        return file.toByteArray();
    }

    // ---- Small helpers ----

    static int[] pairs(int n, IntUnaryOperator off, IntUnaryOperator len) {
        // For example, pairs(3, k -> 10k, k -> 5) gives {0, 5, 10, 5, 20, 5}.
        int[] p = new int[2 * n];
        for (int k = 0; k < n; k++) {
            p[2 * k] = off.applyAsInt(k);
            p[2 * k + 1] = len.applyAsInt(k);
        }
        return p;
    }

    static int[] fill(int n, int v) {
        int[] a = new int[n];
        Arrays.fill(a, v);
        return a;
    }

    static int[] concat(int[]... parts) {
        return Arrays.stream(parts).flatMapToInt(Arrays::stream).toArray();
    }

    /**
     * For example, repeat(2, {1}, {2, 3}) gives {1, 2, 3, 1, 2, 3}.
     */
    static int[] repeat(int n, int[]... parts) {
        int[] once = concat(parts);
        int[][] copies = new int[n][];
        Arrays.fill(copies, once);
        return concat(copies);
    }

    static byte[] hex(String s) {
        String[] parts = s.trim().split("\\s+");
        byte[] b = new byte[parts.length];
        // The cast keeps the low byte, so "f3" is stored as -13.
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(parts[i], 16);
        return b;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java src/data/MakeData.java <outdir>");
            System.exit(2);
        }
        Path dir = Path.of(args[0]);
        Files.createDirectories(dir);
        // All ten resources are built before anything is written, so a failed check in any of them
        // writes no resource file.
        byte[][] resources = {resA(), resB(), resC(), resD(), resE(), resF(), resG(), resH(), resI(), resJ()};
        for (int i = 0; i < resources.length; i++)
            Files.write(dir.resolve(String.valueOf((char) ('a' + i))), resources[i]);
        // lang() runs after /a../j are written, so if its check fails those ten files are already
        // on disk.
        Files.write(dir.resolve("lang.xx"), lang());
    }
}
