/*
 * Looks up localized strings by numeric id in a resource named after the device locale, falling
 * back to /lang.xx, and substitutes placeholders. The stream stays open across calls: it is marked
 * at byte 0 and reset after each lookup so the next lookup starts at the offset table again. If
 * reset is unsupported or fails, the stream is closed and reopened on the next call. A missing
 * resource gives "X" and a read error gives "E".
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Localizer {
  private static Localizer instance = null;

  private static DataInputStream stream = null;

  public static final String locale = System.getProperty("microedition.locale");

  private Localizer() {
  }

  /**
   * Rescans from the start after every substitution until the target no longer occurs.
   */
  public static String replaceAll(String string, String target, String replacement) {
    int idx;

    do {
      idx = string.indexOf(target);

      if (idx >= 0) {
        string = string.substring(0, idx) + replacement + string.substring(idx + target.length());
      }
    } while (idx >= 0);

    return string;
  }

  public static synchronized String getString(int stringId) {
    return getFormattedString(stringId, null);
  }

  public static synchronized String getFormattedString(int stringId, String[] args) {
    try {
      if (instance == null) {
        instance = new Localizer();
      }

      if (stream == null) {
        InputStream is = instance.getClass().getResourceAsStream("/lang." + locale);

        if (is == null) {
          is = instance.getClass().getResourceAsStream("/lang.xx");
        }

        if (is == null) {
          return "X";
        }

        stream = new DataInputStream(is);

        stream.mark(512);
      }

      // The file starts with a table of offsets, one short per string
      stream.skipBytes(stringId * 2);

      short offset = stream.readShort();

      // The offset counts from the start of the file. For id 3 with offset 40, 8 bytes have
      // already been read, so 32 more are skipped to land on byte 40.
      stream.skipBytes(offset - stringId * 2 - 2);

      String result = stream.readUTF();

      if (!stream.markSupported()) {
        stream.close();
        stream = null;
      } else {
        try {
          stream.reset();
        } catch (IOException exception) {
          stream.close();
          stream = null;
        }
      }

      // A single argument fills %U, while several arguments fill %0U, %1U and so on by position.
      if (args != null) {
        if (args.length == 1) {
          result = replaceAll(result, "%U", args[0]);
        } else {
          for (int i = 0; i < args.length; i++) {
            result = replaceAll(result, "%" + i + "U", args[i]);
          }
        }
      }

      return result;
    } catch (IOException exception) {
      try {
        stream.close();
      } catch (IOException closeException) {
      }
      stream = null;

      return "E";
    }
  }
}
