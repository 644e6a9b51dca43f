/*
 * Full-screen canvas that maps raw key codes to 14 key slots, raises the midlet's keyPressed flags
 * on press and tracks which slots are held. Each release is appended to a six-entry ring buffer,
 * which matchCombo compares against two fixed key sequences. Painting centres a 128-pixel area and
 * hands the graphics to the midlet. hideNotify sends the midlet to screen 1 when the canvas loses
 * the display in states 11 or 16.
 */
package unnamed;

import com.nokia.mid.appl.adrace.ArMIDlet;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class KeyInputCanvas extends FullCanvas {
  public final ArMIDlet midlet;

  /**
   * One flag per slot, true while the key is up. Every flag starts true, so clearPressed can clear
   * any slot before a key is touched.
   */
  public boolean[] keyUp;

  public int[] keyHistory;

  private int[] recentKeys;

  public int historyPos;

  /**
   * Each row is a six-slot sequence with the oldest release first. matchCombo returns the row
   * index plus one.
   */
  private static final int[][] combos = {
      {5, 2, 2, 7, 8, 4},
      {7, 8, 3, 8, 4, 3}
  };

  public KeyInputCanvas(ArMIDlet midlet) {
    this.midlet = midlet;
    this.keyUp = new boolean[14];

    for (int i = 0; i < 14; i++) {
      this.keyUp[i] = true;
    }

    this.keyHistory = new int[6];
    this.recentKeys = new int[6];
  }

  public void paint(Graphics g) {
    try {
      // Subtraction binds before the shift, so this is half the spare width; for example, a
      // 176-pixel-wide screen gives 24.
      int centerX = this.getWidth() - 128 >> 1;
      int centerY = this.getHeight() - 128 >> 1;

      // translate is relative, so subtracting the current translation sets the origin absolutely
      // and repeated paints do not drift.
      g.translate(centerX - g.getTranslateX(), centerY - g.getTranslateY());

      this.midlet.paint(g);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Only released slots lose their pressed flag, so a key still held keeps reporting pressed.
   */
  public void clearPressed() {
    for (int i = 0; i < 14; i++) {
      if (this.keyUp[i]) {
        this.midlet.keyPressed[i] = false;
      }
    }

    repaint();
  }

  /**
   * Code -5 and FIRE share slot 5 with the 5 key, and the directional game actions reuse digit
   * slots 2, 4, 6 and 8. Codes with no slot are ignored.
   */
  private void handleKey(int code, boolean isPress) {
    int keyIndex = -1;

    if (code == KEY_NUM0) {
      keyIndex = 0;
    } else if (code == KEY_NUM1) {
      keyIndex = 1;
    } else if (code == KEY_NUM2) {
      keyIndex = 2;
    } else if (code == KEY_NUM3) {
      keyIndex = 3;
    } else if (code == KEY_NUM4) {
      keyIndex = 4;
    } else if (code == KEY_NUM5) {
      keyIndex = 5;
    } else if (code == KEY_NUM6) {
      keyIndex = 6;
    } else if (code == KEY_NUM7) {
      keyIndex = 7;
    } else if (code == KEY_NUM8) {
      keyIndex = 8;
    } else if (code == KEY_NUM9) {
      keyIndex = 9;
    } else if (code == KEY_POUND) {
      keyIndex = 11;
    } else if (code == KEY_STAR) {
      keyIndex = 10;
    } else if (code == -6) {
      keyIndex = 12;
    } else if (code == -7) {
      keyIndex = 13;
    } else if (code == -5) {
      keyIndex = 5;
    } else {
      int gameAction = this.getGameAction(code);

      if (gameAction == UP) {
        keyIndex = 2;
      } else if (gameAction == LEFT) {
        keyIndex = 4;
      } else if (gameAction == RIGHT) {
        keyIndex = 6;
      } else if (gameAction == DOWN) {
        keyIndex = 8;
      } else if (gameAction == FIRE) {
        keyIndex = 5;
      }
    }

    if (keyIndex != -1) {
      if (isPress) {
        // A release leaves the flag set, so a press and release between two clearPressed calls is
        // still seen once.
        this.midlet.keyPressed[keyIndex] = true;
      }

      // keyUp is true when released, false while held.
      this.keyUp[keyIndex] = !isPress;

      // Released keys are recorded in a ring buffer for combo detection
      if (this.keyUp[keyIndex]) {
        // The position advances before the write, so historyPos always points at the newest entry,
        // wrapping from 5 to 0.
        this.historyPos = (this.historyPos + 1) % this.keyHistory.length;
        this.keyHistory[this.historyPos] = keyIndex;
      }
    }
  }

  /**
   * Gathers the six newest releases, oldest first, into recentKeys and returns the first matching
   * combo as 1 or 2, or 0 for no match. On a match the history is filled with -1, so the same
   * presses cannot match again. For example, releasing 7, 8, 3, 8, 4, 3 in order returns 2.
   */
  public int matchCombo() {
    int idx = this.historyPos;

    for (int i = 0; i < 6; i++) {
      this.recentKeys[6 - i - 1] = this.keyHistory[idx];

      idx--;

      if (idx < 0) {
        idx = this.keyHistory.length - 1;
      }
    }

    int combo = 0;

    for (int i = 0; i < combos.length; i++) {
      combo = i + 1;

      for (int j = 0; j < 6; j++) {
        if (this.recentKeys[j] != combos[i][j]) {
          combo = 0;

          break;
        }
      }

      if (combo != 0) {
        break;
      }
    }

    if (combo != 0) {
      for (int i = 0; i < 6; i++) {
        this.keyHistory[i] = -1;
      }
    }

    return combo;
  }

  protected void hideNotify() {
    // The host also calls this when the canvas is set again while shown; only a real switch counts.
    if (!isShown() && (this.midlet.state == 11 || this.midlet.state == 16)) {
      this.midlet.showScreen((byte) 1);
    }
  }

  protected void keyPressed(int code) {
    handleKey(code, true);
  }

  protected void keyReleased(int code) {
    handleKey(code, false);
  }
}
