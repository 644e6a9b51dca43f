/*
 * Draws 4444 pixel arrays and flipped images onto a MIDP Graphics, and reads pixels back from
 * mutable images.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI API (not served by any registry): pixel drawing in format 4444
 * (one short 0xARGB per pixel) with flips and counter-clockwise rotations, on a MIDP 2.0 Graphics.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * format is ignored: every array is read as 4444, while the Nokia API also takes other pixel
     * formats.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            int sy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
            for (int col = 0; col < width; col++) {
                int sx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                int c = pixels[offset + sy * scanlength + sx];
                int a = transparency ? (c >> 12 & 15) * 0x11 : 0xFF;
                argb[row * width + col] = a << 24 | (c >> 8 & 15) * 0x110000 | (c >> 4 & 15) * 0x1100 | (c & 15) * 0x11;
            }
        }
        int w = width;
        int h = height;
        for (int turns = (manipulation & 0x1FF) / 90; turns > 0; turns--) {
            // One quarter turn counter-clockwise: pixel (col, row) goes to (row, w - 1 - col).
            int[] turned = new int[w * h];
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    turned[(w - 1 - col) * h + row] = argb[row * w + col];
                }
            }
            argb = turned;
            int t = w;
            w = h;
            h = t;
        }
        g.drawImage(Image.createRGBImage(argb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Reads back from an off-screen mutable image. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        int[] argb = new int[width * height];
        try {
            Image image = (Image) g.getClass().getMethod("getImage").invoke(g);
            image.getRGB(argb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((c >>> 28) << 12 | (c >> 20 & 15) << 8 | (c >> 12 & 15) << 4 | (c >> 4 & 15));
            }
        }
    }

    /**
     * Only pure flips are mapped; any other manipulation, rotations included, draws the image
     * unturned, unlike the Nokia API.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = 0;
        if (manipulation == FLIP_HORIZONTAL) {
            transform = 2; // Sprite.TRANS_MIRROR
        } else if (manipulation == FLIP_VERTICAL) {
            transform = 1; // Sprite.TRANS_MIRROR_ROT180
        } else if (manipulation == (FLIP_HORIZONTAL | FLIP_VERTICAL)) {
            transform = 3; // Sprite.TRANS_ROT180
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
