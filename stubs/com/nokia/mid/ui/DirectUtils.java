package com.nokia.mid.ui;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI API (not served by any registry), on MicroEmulator's MIDP 2.0 classes.
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }

    /** A mutable image filled with argb; its pixels keep their alpha. */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        BufferedImage pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels.setRGB(x, y, argb);
            }
        }
        try {
            // MicroEmulator's mutable images are opaque: give this one a backing image with alpha.
            Field field = image.getClass().getDeclaredField("img");
            field.setAccessible(true);
            field.set(image, pixels);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return image;
    }
}
