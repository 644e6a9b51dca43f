/*
 * Loads sprite sheets from a stream holding a frame table, a palette and run-length encoded
 * frames, decodes the frames into 16-bit 4444 ARGB pixel arrays and draws them through
 * DirectGraphics. Multi-frame sheets decode every frame once in prepareBuffers and keep a buffer
 * per frame. Other sheets share one static buffer sized for the largest frame seen and decode the
 * current frame at each draw. A sheet is loaded, given buffers by prepareBuffers, then drawn, with
 * nextFrame cycling frameIndex. replaceColor and tint record (index, colour) pairs in
 * paletteBackup, which restorePalette writes back.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

public class SpriteSheet {
  /**
   * Colours in 4444 ARGB, the pixel type draw passes to drawPixels.
   */
  public short[] palette;

  public short[] paletteBackup;

  public boolean tinted;

  /**
   * Set when the palette has at most 16 entries; it selects the 4-bit-index encoding in
   * decodeFrame.
   */
  public boolean compactPalette;

  public boolean multiFrame;

  public byte[][] frameData;

  public int[] frameRects;

  /**
   * Holds one buffer per frame for multi-frame sheets; otherwise it holds a single entry pointing
   * at sharedPixels.
   */
  public short[][] pixelBuffers;

  /**
   * The array decodeFrame writes into and that getPixel and setPixel address.
   */
  public short[] currentPixels;

  public static short[] sharedPixels;

  public int frameCount;

  /**
   * Width of the whole sheet; draw uses it to mirror a frame's x offset when flipping
   * horizontally.
   */
  public int frameWidth;

  public int frameStride;

  /**
   * Largest frame width and height over all single-frame sheets read so far; these values only
   * grow.
   */
  public static int maxFrameWidth;

  public static int maxFrameHeight;

  public int frameIndex;

  private int spriteId;

  private static int nextSpriteId = 1;

  private SpriteSheet(boolean multiFrame) {
    this.multiFrame = multiFrame;
  }

  public void nextFrame() {
    if (++this.frameIndex >= this.frameCount) {
      this.frameIndex = 0;
    }
  }

  public void readFrameTable(DataInputStream stream) throws Exception {
    this.frameCount = stream.readInt();
    this.frameWidth = stream.readInt();
    this.frameStride = stream.readInt();

    // Four ints per frame: x offset, y offset, width, height
    frameRects = new int[this.frameCount << 2];
    for (int i = 0; i < this.frameCount << 2; i++) {
      frameRects[i] = stream.readInt();
    }

    // Only single-frame sheets decode into sharedPixels, so only they widen its size.
    if (!multiFrame) {
      for (int i = 0; i < this.frameCount; i++) {
        if (frameRects[(i << 2) + 2] > maxFrameWidth) {
          maxFrameWidth = frameRects[(i << 2) + 2];
        }

        if (frameRects[(i << 2) + 3] > maxFrameHeight) {
          maxFrameHeight = frameRects[(i << 2) + 3];
        }
      }
    }
  }

  public void readPalette(DataInputStream stream) throws Exception {
    // The count is one unsigned byte, so there are at most 255 colours.
    int length = stream.readUnsignedByte();
    this.palette = new short[length];

    for (int i = 0; i < length; i++) {
      this.palette[i] = stream.readShort();
    }

    if (length > 16) {
      this.compactPalette = false;
    } else {
      this.compactPalette = true;
    }
  }

  public void readFrameData(DataInputStream stream) throws Exception {
    this.frameData = new byte[this.frameCount][];
    for (int i = 0; i < this.frameCount; i++) {
      int length = stream.readInt();
      this.frameData[i] = new byte[length];

      stream.readFully(this.frameData[i]);
    }
  }

  /**
   * Each call appends one (index, old colour) pair to paletteBackup for restorePalette. With
   * several matches only the lowest index is kept in the pair, and with none the index stays -1,
   * which restorePalette skips.
   */
  public void replaceColor(short oldColor, short newColor) {
    if (this.paletteBackup == null) {
      this.paletteBackup = new short[2];
    } else {
      short[] oldBackup = this.paletteBackup;
      this.paletteBackup = new short[oldBackup.length + 2];

      for (int i = 0; i < oldBackup.length; i++) {
        this.paletteBackup[i] = oldBackup[i];
      }
    }

    this.paletteBackup[this.paletteBackup.length - 2] = -1;
    int i = this.palette.length;

    while (--i >= 0) {
      if (this.palette[i] == oldColor) {
        this.palette[i] = newColor;

        this.paletteBackup[this.paletteBackup.length - 2] = (short) i;
        this.paletteBackup[this.paletteBackup.length - 1] = oldColor;
      }
    }
  }

  /**
   * Writes the recorded pairs back in order and clears the tinted flag so tint can run again.
   */
  public void restorePalette() {
    if (this.paletteBackup != null) {
      for (int i = 0; i < this.paletteBackup.length >> 1; i++) {
        if (this.paletteBackup[i << 1] >= 0) {
          this.palette[this.paletteBackup[i << 1]] = this.paletteBackup[(i << 1) + 1];
        }
      }

      this.paletteBackup = null;
    }

    if (this.tinted) {
      this.tinted = false;
    }
  }

  /**
   * Recolours every entry once and records every index first so restorePalette can undo it. A
   * second call before restorePalette does nothing, which keeps the original colours in the
   * backup. This overwrites any pairs replaceColor had recorded. Alpha is kept. Code -1 and the
   * three listed colours become -1, all bits set. Other colours get a full blue nibble, and with
   * darken their red and green nibbles are also halved; for example, red 0xA becomes 0x5.
   */
  public void tint(boolean darken) {
    if (this.tinted) {
      return;
    }

    this.tinted = true;

    if (this.paletteBackup == null || this.paletteBackup.length != this.palette.length << 1) {
      this.paletteBackup = new short[this.palette.length << 1];
    }

    int i = this.palette.length;

    while (--i >= 0) {
      this.paletteBackup[i << 1] = (short) i;
      this.paletteBackup[(i << 1) + 1] = this.palette[i];

      if (this.palette[i] == -72) {
        this.palette[i] = -1;
      } else if (this.palette[i] == -1 || this.palette[i] == -530 || this.palette[i] == -2355) {
        this.palette[i] = -1;
      } else {
        if (darken) {
          this.palette[i] = (short) ((this.palette[i] & 0xF000) | ((this.palette[i] & 0xF00) >> 1 & 0xF00) | ((this.palette[i] & 0xF0) >> 1 & 0xF0) | 0xF);
        } else {
          this.palette[i] = (short) ((this.palette[i] & 0xFFF0) | 0xF);
        }
      }
    }
  }

  /**
   * Reads the frame table, palette and frame data in that order. Any exception is swallowed and
   * the sheet is still returned, holding whatever had been read.
   */
  public static SpriteSheet loadSprite(DataInputStream stream, boolean multiFrame) {
    SpriteSheet sprite = null;

    try {
      sprite = create(multiFrame);
      sprite.readFrameTable(stream);
      sprite.readPalette(stream);
      sprite.readFrameData(stream);
    } catch (Exception exception) {
    }

    return sprite;
  }

  public static SpriteSheet create(boolean multiFrame) {
    SpriteSheet sprite = new SpriteSheet(multiFrame);

    // Ids come from a counter starting at 1.
    sprite.spriteId = nextSpriteId++;

    return sprite;
  }

  public static SpriteSheet loadSprite(DataInputStream stream) {
    return loadSprite(stream, false);
  }

  /**
   * Frame data and frame rectangles are shared with the source, while the palette and any backup
   * are copied, so a copy can be recoloured on its own. Pixel buffers and the tinted flag are not
   * copied, so the copy needs prepareBuffers before drawing.
   */
  public static SpriteSheet copy(SpriteSheet source) {
    SpriteSheet copy = create(source.multiFrame);
    copy.frameCount = source.frameCount;
    copy.frameWidth = source.frameWidth;
    copy.frameStride = source.frameStride;
    copy.frameIndex = source.frameIndex;
    copy.compactPalette = source.compactPalette;

    copy.frameData = source.frameData;
    copy.frameRects = source.frameRects;

    copy.palette = new short[source.palette.length];

    for (int i = 0; i < copy.palette.length; i++) {
      copy.palette[i] = source.palette[i];
    }

    if (source.paletteBackup != null) {
      copy.paletteBackup = new short[source.paletteBackup.length];

      for (int i = 0; i < copy.paletteBackup.length; i++) {
        copy.paletteBackup[i] = source.paletteBackup[i];
      }
    }

    return copy;
  }

  /**
   * Must run before draw, mirror, getPixel or setPixel.
   */
  public void prepareBuffers() {
    if (this.multiFrame) {
      if (this.pixelBuffers == null || this.pixelBuffers.length != this.frameCount) {
        this.pixelBuffers = new short[this.frameCount][];
      }

      // frameIndex serves as the loop counter because decodeFrame reads it; it is reset to 0 once
      // all frames are decoded.
      this.frameIndex = 0;

      while (this.frameIndex < this.frameCount) {
        int frameWidth = this.frameRects[(this.frameIndex << 2) + 2];
        int frameHeight = this.frameRects[(this.frameIndex << 2) + 3];

        if (this.pixelBuffers[this.frameIndex] == null || this.pixelBuffers[this.frameIndex].length != frameWidth * frameHeight) {
          this.pixelBuffers[this.frameIndex] = new short[frameWidth * frameHeight];
        }

        this.currentPixels = this.pixelBuffers[this.frameIndex];
        decodeFrame();
        this.frameIndex++;
      }
    } else {
      // Single-frame sheets share one buffer sized for the largest frame
      if (sharedPixels == null || sharedPixels.length != maxFrameWidth * maxFrameHeight) {
        sharedPixels = new short[maxFrameWidth * maxFrameHeight];
      }

      if (this.pixelBuffers == null) {
        this.pixelBuffers = new short[1][];
      }

      this.pixelBuffers[0] = sharedPixels;
    }

    this.frameIndex = 0;
  }

  /**
   * draw and mirror need prepareBuffers again after this.
   */
  public void releaseBuffers() {
    this.pixelBuffers = (short[][]) null;
  }

  // Run-length decodes the current frame into currentPixels; the high bit of a
  // header byte marks a run whose length follows as 7-bit groups.
  private void decodeFrame() {
    int pixelIndex = 0;
    int dataIndex = 0;
    byte[] data = this.frameData[this.frameIndex];

    if (this.compactPalette) {
      while (dataIndex < data.length) {
        byte runHeader = data[dataIndex++];
        short color = this.palette[runHeader & 0xF];
        int count = 1;

        // In the compact form, bits 4-6 give a run of 1 to 7; for example, header 0xB3 paints 3
        // pixels of palette[3]. When those bits are zero, the length follows in 7-bit groups, low
        // group first, so 0x82 0x85 0x01 paints 5 + 128 = 133 pixels of palette[2].
        if ((runHeader & 0x80) != 0) {
          if ((runHeader & 0x70) != 0) {
            count = (runHeader & 0x70) >> 4;
          } else {
            count = 0;
            int shift = 0;
            byte continuationByte;

            do {
              continuationByte = data[dataIndex++];
              count |= (continuationByte & 0x7F) << shift;
              shift += 7;
            } while ((continuationByte & 0x80) != 0);
          }
        }

        while (count-- > 0) {
          this.currentPixels[pixelIndex++] = color;
        }
      }
    } else {
      while (dataIndex < data.length) {
        byte runHeader = data[dataIndex++];
        // Wide palettes take a 7-bit index, so a set run bit always means a grouped length
        // follows; without it, one pixel is written.
        short color = this.palette[runHeader & 0x7F];
        int count = 1;

        if ((runHeader & 0x80) != 0) {
          count = 0;
          int shift = 0;
          byte continuationByte;

          do {
            continuationByte = data[dataIndex++];
            count |= (continuationByte & 0x7F) << shift;
            shift += 7;
          } while ((continuationByte & 0x80) != 0);
        }

        while (count-- > 0) {
          this.currentPixels[pixelIndex++] = color;
        }
      }
    }
  }

  /**
   * Decodes the current frame into buffer 0 and flips it in place. A horizontal flip swaps columns
   * x and width-1-x in each row, leaving the middle column of an odd width alone. A vertical flip
   * swaps whole rows the same way.
   */
  public void mirror(int axis) {
    int width = this.frameRects[(this.frameIndex << 2) + 2];
    int height = this.frameRects[(this.frameIndex << 2) + 3];
    this.currentPixels = this.pixelBuffers[0];

    decodeFrame();

    if (axis == DirectGraphics.FLIP_HORIZONTAL) {
      int y = height;

      while (--y >= 0) {
        int rowOffset = y * width;
        int x = width >> 1;

        while (--x >= 0) {
          short temp = this.currentPixels[rowOffset + x];
          this.currentPixels[rowOffset + x] = this.currentPixels[rowOffset + (width - x - 1)];
          this.currentPixels[rowOffset + (width - x - 1)] = temp;
        }
      }
    } else if (axis == DirectGraphics.FLIP_VERTICAL) {
      int y = height >> 1;

      while (--y >= 0) {
        int topRow = y * width;
        int bottomRow = (height - y - 1) * width;
        int x = width;

        while (--x >= 0) {
          short temp = this.currentPixels[topRow + x];
          this.currentPixels[topRow + x] = this.currentPixels[bottomRow + x];
          this.currentPixels[bottomRow + x] = temp;
        }
      }
    }
  }

  /**
   * Rows are frame width apart, as decodeFrame writes them.
   */
  public short getPixel(int x, int y) {
    int width = this.frameRects[(this.frameIndex << 2) + 2];

    return this.currentPixels[y * width + x];
  }

  /**
   * For single-frame sheets, draw decodes again, so a change made here is gone at the next draw.
   */
  public void setPixel(int x, int y, short color) {
    int width = this.frameRects[(this.frameIndex << 2) + 2];
    this.currentPixels[y * width + x] = color;
  }

  /**
   * A horizontal flip mirrors the frame's x offset within the sheet width: a 10-pixel frame at
   * offset 5 in a 40-wide sheet is placed at 25. Single-frame sheets decode into the shared buffer
   * on every call, replacing whatever another sheet left there.
   */
  public void draw(DirectGraphics gfx, int x, int y, int orientation) {
    int frameOffset = this.frameIndex << 2;
    int frameWidth = this.frameRects[frameOffset + 2];
    int frameHeight = this.frameRects[frameOffset + 3];
    int offsetX = this.frameRects[frameOffset];
    int offsetY = this.frameRects[frameOffset + 1];

    if (orientation == DirectGraphics.FLIP_HORIZONTAL) {
      offsetX = this.frameWidth - (frameWidth + offsetX);
    }

    if (this.multiFrame) {
      this.currentPixels = this.pixelBuffers[this.frameIndex];
    } else {
      this.currentPixels = this.pixelBuffers[0];
      decodeFrame();
    }

    // Rows are frameWidth apart, and the alpha channel is honoured.
    gfx.drawPixels(this.currentPixels, true, 0, frameWidth, x + offsetX, y + offsetY, frameWidth, frameHeight, orientation, DirectGraphics.TYPE_USHORT_4444_ARGB);
  }
}
