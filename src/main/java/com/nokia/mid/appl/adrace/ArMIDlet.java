/*
 * Runs a menu-driven racing game on a 128×128 canvas, where the byte `state` selects what
 * `buildScreen` constructs, what `paint` draws and what `update` advances on each tick of a
 * `GameScreen2` timer task that runs every 83 ms. Packed resource files are loaded one at a time
 * into the static `resourceData` by `loadResource`, read through the offset-based helpers, and
 * released with index -1, so every read must follow the matching load. A game runs as a chain of
 * states: 11 plays a race in one of four screen kinds, 13 scores it, 14 starts the next race, 16
 * animates the standings, and 15 shows the final podium. Progress and options are kept in the
 * record stores "ADR" and "OPT" through the shared `input`/`output` streams, each record starting
 * with the marker 22. `commandAction` turns list selections and soft commands into new states, and
 * each change goes through `buildScreen`.
 */
package com.nokia.mid.appl.adrace;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.GameScene;
import unnamed.GameScreen;
import unnamed.GameScreen2;
import unnamed.GridCanvas;
import unnamed.KeyInputCanvas;
import unnamed.Localizer;
import unnamed.PuzzleScreen;
import unnamed.RaceScreen;
import unnamed.SpriteSheet;

/**
 * Acting as its own `CommandListener`, the MIDlet receives every command from the lists, help
 * forms and grid screens it builds, and dispatches on the current `state` and the command object.
 */
public class ArMIDlet extends MIDlet implements CommandListener {
   public KeyInputCanvas canvas; public GameScene gameScene; public GameScreen gameScreen;
   public RaceScreen raceScreen; public PuzzleScreen puzzleScreen;
   /**
    * `standingsShown` marks a stage paused on the standings screen (state 16, or mode byte 5 in a
    * save) and counts as a game in `hasGame`. `needsRedraw` asks `paint` to draw the static
    * standings rows once. `paint` spins while `busy` or `painting` is set.
    */
   public boolean standingsShown; public boolean needsRedraw; public volatile boolean painting;
   public volatile boolean busy; private GameScreen2 timerTask; private Timer timer;
   /**
    * `keyPressed` holds 14 flags that `consumeKeys` clears. `update` reads slots 5, 12 and 13
    * directly. `loadedResource` is the index whose bytes are in `resourceData`, or -1 after a
    * release.
    */
   private Display display; public boolean[] keyPressed; public static byte loadedResource = -1;
   /**
    * `bestScores` holds one value per stage, stored in "OPT". `ranking` holds six (score, racer)
    * pairs, with the player's pair in slots 0 and 1.
    */
   public int[] bestScores; public int[] ranking;
   /**
    * `progress` packs the race index into the high nibble and the round into the low nibble.
    * `standings` holds six rows of (racer, score, slide offset). `state` stays -1 until the first
    * `startApp`.
    */
   public byte stage; public byte progress; public int[] standings; public byte state = -1; public boolean paused = true;
   /**
    * `input` and `output` are shared by the read/write helpers, so only one record is read or
    * written at a time. `frame` counts calls to `update` that are not paused.
    */
   public ByteArrayInputStream input; public ByteArrayOutputStream output; public int frame;
   /**
    * `screen` holds the LCDUI screen built for the current state. It stays null for states drawn
    * on `canvas`.
    */
   public Image[] images; private Command[] commands; private Displayable screen;
   private GridCanvas gridScreen;
   /**
    * `chosenRacer` is the racer picked in the options grid and saved in "OPT". It is copied into
    * `playerRacer` only when a new game starts in state 11.
    */
   public byte playerRacer; private byte chosenRacer; public static Font[] fonts;
   // Help topics: non-negative entries are text ids, negative entries select an animated demo
   private int helpPage; private byte helpTopic; private byte lastHelpTopic; public static int[][] helpPages = {{13, 14, 15, 16, 17, 18, 10, 11, 12}, {37, 38, 39, -5, 1, 2, 3, -6}, {19, 20, 21, 22, 23, 24, -1, 25, 26, 27, -2}, {28, 29, 30, 31, 32, 33, -3, 34, 35, 36, -4}, {4, 5, 6, 7, 8, 9, -7}}; public byte[] anim;
   /**
    * `animTick` counts ticks of the current help demo and `animStep` indexes its (tick, hint)
    * pairs. `colorsFrom` holds the two source colours that `recolorImage` and `recolorSprite`
    * replace. `colorsTo` holds one pair of target colours per racer.
    */
   public int animTick; public int animStep; public static short[] colorsTo; public static short[] colorsFrom;
   /**
    * `speed` sets how far the best-score sprite moves: `update` adds `speed >> 1` to `scroll` each
    * tick. `digitFont` holds three bytes per glyph, 11 glyphs in its 33 bytes, with glyph 10 left
    * blank.
    */
   public byte speed; public int scroll; public SpriteSheet[] sprites; public static byte[] digitFont;
   /**
    * Scratch space for `drawScore`: five pixel rows times three digit pairs.
    */
   public byte[] packed = new byte[15];
   /**
    * `digits` holds the six digits of a score and `rows` its five pixel rows, both as scratch for
    * `drawScore`. `racesPerRound` gives the number of races between standings screens for each
    * stage.
    */
   public int[] digits = new int[6]; public int[] rows = new int[5]; public static byte[] racesPerRound;
   /**
    * `levelPlan[stage][race]` picks the screen kind (0 to 3) for each race. `resourceSizes` gives
    * the exact byte length of each resource, used by `loadResource` to size `resourceData`.
    * `cheerFrames` and `leftCheerFrames` are frame sequences for the podium.
    */
   public static byte[][] levelPlan; public static byte[] resourceData; public static int[] resourceSizes = {2780, 13251, 2701, 27273, 24326, 32196, 14904, 532, 2725, 3478}; public static byte[] cheerFrames; public static byte[] leftCheerFrames;
   /**
    * `frames` holds one frame sequence per podium slot, set in state 15. It is null when the
    * player finished outside the top three, and `paint` and `update` test for that.
    */
   public static byte[] idleFrames; public byte[][] frames; private Sound[] sounds;
   /**
    * `playingSound` is the index of the sound last started, or -1 before any has played.
    * `soundTable` holds (offset, length) pairs.
    */
   private byte playingSound; private static int[] soundTable;
   static {
      // Resource 9 must be loaded before any read helper runs, because all of them read
      // `resourceData`. The other classes' `loadTables` calls also run while it is still loaded.
      loadResource((byte)9);
      // The table ranges lie back to back in resource 9: 0–36, 36–40, 40–73, 73–76, 76–100,
      // 100–140, 140–164, 164–168, 168–193, 193–273 and 273–293. So 36 bytes give 18 colour shorts
      // (nine racer pairs), and 80 bytes give 20 ints, which are ten sound pairs.
      colorsTo = readShorts(0, 36); colorsFrom = readShorts(36, 4);
      digitFont = readBytes(40, 33); racesPerRound = readBytes(73, 3);
      levelPlan = readByteTables(76, 24); cheerFrames = readBytes(100, 40); leftCheerFrames = readBytes(140, 24);
      idleFrames = readBytes(164, 4); soundTable = readInts(193, 80);
      GameScreen2.pixelIndices = readBytes(273, 20); GridCanvas.panelData = readBytes(168, 25);
      GameScene.loadTables(); GameScreen.loadTables(); RaceScreen.loadTables();
      PuzzleScreen.loadTables(); loadResource((byte)-1);
   }

   /**
    * Reads big-endian 16-bit values, with `length` counted in bytes and expected to be even. For
    * example, the bytes 0x01 0x02 give 258.
    */
   public static short[] readShorts(int offset, int length) {
      short[] values = new short[length >> 1];

      // `& 255` stops a negative byte from sign-extending into the high bits of the sum.
      for (int i = 0; i < length; i += 2) values[i >> 1] = (short)(((resourceData[i + offset] & 255) << 8) + (resourceData[i + offset + 1] & 255));
      return values;
   }

   /**
    * Reads big-endian 32-bit values, with `length` counted in bytes as a multiple of four. For
    * example, 0, 0, 1, 0 gives 256.
    */
   public static int[] readInts(int offset, int length) {
      int[] values = new int[length >> 2];

      for (int i = 0; i < length; i += 4) values[i >> 2] = ((resourceData[i + offset] & 255) << 24) + ((resourceData[i + offset + 1] & 255) << 16) + ((resourceData[i + offset + 2] & 255) << 8) + (resourceData[i + offset + 3] & 255);
      return values;
   }

   /**
    * Layout is a count byte, then for each table a size byte (in ints) followed by size × 4 bytes.
    * `offset` is advanced locally past each table as it is read.
    */
   public static int[][] readIntTables(int offset, int length) {
      byte count = resourceData[offset++];
      int [][] tables = new int[count][];

      for (int i = 0; i < tables.length; i++) {
         byte size = resourceData[offset++];

         tables[i] = readInts(offset, size << 2); offset += size << 2;
      }

      return tables;
   }

   /**
    * Copies `length` bytes starting at `offset`, so the result keeps its data after `resourceData`
    * is released.
    */
   public static byte[] readBytes(int offset, int length) {
      byte[] values = new byte[length]; System.arraycopy(resourceData, offset, values, 0, length);
      return values;
   }

   /**
    * Layout is a count byte, then for each table a size byte followed by that many bytes. For
    * `levelPlan`, table i lists the screen kinds of stage i in race order.
    */
   public static byte[][] readByteTables(int offset, int length) {
      byte count = resourceData[offset++];
      byte [][] tables = new byte[count][];

      for (int i = 0; i < tables.length; i++) {
         byte size = resourceData[offset++];

         tables[i] = readBytes(offset, size); offset += size;
      }

      return tables;
   }

   public ArMIDlet() {
      // Each of the 14 slots is a key flag, cleared by `consumeKeys`.
      this.keyPressed = new boolean[14];
   }

   /**
    * `buildScreen` calls this after dropping the previous screen's images and sprites, so their
    * memory can be reclaimed before new art loads.
    */
   public void collectGarbage() {
      System.gc();
   }

   /**
    * Returns true if any key flag was set since the last call, and clears all of them. States use
    * this as "any key skips" and to discard presses carried over from the previous screen.
    */
   public boolean consumeKeys() {
      boolean any = false;

      for (int i = 0; i < 14; i++) {
         any |= this.keyPressed[i]; this.keyPressed[i] = false;
      }

      return any;
   }

   /**
    * Full setup runs only on the first start (`state` -1). Later calls after `pauseApp` only clear
    * `paused`, and `pauseApp` has already moved to the menu.
    */
   public void startApp() {
      if (this.state == -1) {
         this.display = Display.getDisplay(this);
         this.canvas = new KeyInputCanvas(this);
         this.timer = new Timer();
         this.timerTask = new GameScreen2(this);
         this.commands = new Command[5];
         // How the commands are used: 0 goes back, 1 returns from a help page to the topic grid, 2
         // exits, 3 moves to the next help page, and 4 confirms a grid choice.
         this.commands[0] = new Command(Localizer.getString(43), Command.CANCEL, 2);
         this.commands[1] = new Command(Localizer.getString(53), Command.OK, 1);
         this.commands[2] = new Command(Localizer.getString(45), Command.EXIT, 1);
         this.commands[3] = new Command(Localizer.getString(52), Command.OK, 1);
         this.commands[4] = new Command(Localizer.getString(54), Command.OK, 1);
         // Fonts are proportional and plain in small, medium and large sizes, used by index elsewhere.
         fonts = new Font[3]; fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM); fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
         // `bestScores` must exist before `loadOptions` fills it. Otherwise the write fails, and
         // the failure is swallowed with the options left unread.
         this.bestScores = new int[3]; this.ranking = new int[12];
         // `loadProgress` may replace the `standings` and `ranking` arrays allocated here. It
         // returns null for an empty array in the record.
         this.standings = new int[18]; this.loadOptions();
         this.loadProgress(); this.loadSounds();
         // Sets the backlight to full level (100 on the 0–100 scale).
         DeviceControl.setLights(0, 100);
         // The first run starts immediately and later runs follow every 83 ms. `showScreen(0)`
         // runs afterwards and builds the splash.
         this.timer.schedule(this.timerTask, 0L, 83L);
         this.showScreen((byte)0); this.display.setCurrent(this.canvas);
      }

      this.paused = false;
   }

   /**
    * Dropping to the menu also runs `buildScreen`'s save step, so a race or standings screen is
    * written to "ADR" before the app pauses.
    */
   public synchronized void pauseApp() {
      if (!this.paused) {
         this.paused = true; this.showScreen((byte)1);
      }
   }

   public synchronized void destroyApp(boolean unconditional) {
      // The timer is cancelled first so that no further tick runs `update` while the state is
      // being saved.
      this.timer.cancel();
      // Moving to the menu saves progress when leaving a race or the standings, and saves options
      // when leaving the options grid.
      if (this.state != 1) this.showScreen((byte)1);
      this.notifyDestroyed();
   }

   /**
    * Restores a saved stage. The store is opened without creating it, so a missing "ADR" throws
    * and is caught, leaving the defaults from `startApp`. Fields read before a failure keep their
    * new values.
    */
   public void loadProgress() {
      try {
         RecordStore store = RecordStore.openRecordStore("ADR", false);

         // The save always writes record 1, the only record in the store.
         this.input = new ByteArrayInputStream(store.getRecord(1)); store.closeRecordStore();
         // A record that does not start with the marker 22 is ignored entirely.
         if (this.readUnsignedByte() == 22) {
            this.stage = (byte)this.readUnsignedByte();
            this.progress = (byte)this.readUnsignedByte();
            this.playerRacer = (byte)this.readUnsignedByte();
            this.standings = this.readIntArray();
            this.ranking = this.readIntArray();
            // The mode byte matches `saveProgress`: 1 to 4 rebuild one race screen and let it read
            // its own bytes, 5 marks a stage paused on the standings, and 0 restores nothing.
            switch (this.readUnsignedByte()) {
               case 1:
                  this.gameScene = new GameScene(this);
                  this.gameScene.readState();
                  break;
               case 2:
                  this.gameScreen = new GameScreen(this);
                  this.gameScreen.readState();
                  break;
               case 3:
                  this.raceScreen = new RaceScreen(this);
                  this.raceScreen.readState();
                  break;
               case 4:
                  this.puzzleScreen = new PuzzleScreen(this);
                  this.puzzleScreen.readState();
                  break;
               case 5:
                  this.standingsShown = true;
            }
         }

         this.input.close();
      } catch (Exception e) {
      }

   }

   /**
    * Reads the "OPT" record (marker, chosen racer, three best scores). A missing store or a bad
    * marker leaves the defaults.
    */
   public void loadOptions() {
      try {
         RecordStore store = RecordStore.openRecordStore("OPT", false);

         this.input = new ByteArrayInputStream(store.getRecord(1)); store.closeRecordStore();
         if (this.readUnsignedByte() == 22) {
            this.chosenRacer = (byte)this.readUnsignedByte();

            for (int i = 0; i < 3; i++)
               this.bestScores[i] = this.readInt();
         }

         this.input.close();
      } catch (Exception e) {
      }

   }

   /**
    * A read past the end returns -1, and `& 255` turns that into 255. Stream exceptions give 0.
    */
   public int readUnsignedByte() {
      int value = 0;

      try {
         value = this.input.read() & 255;
      } catch (Exception e) {
      }

      return value;
   }

   public int readInt() {
      // Four unsigned bytes, high byte first, mirroring `writeInt`. For example, 0, 0, 1, 44 gives
      // 300.
      return this.readUnsignedByte() << 24 | this.readUnsignedByte() << 16 | this.readUnsignedByte() << 8 | this.readUnsignedByte();
   }

   public int[] readIntArray() {
      // The leading count mirrors `writeIntArray`. A count of zero or less returns null, so an
      // empty array saved as 0 comes back as null.
      int[] values = null; int count = this.readInt();
      if (count > 0) {
         values = new int[count];

         for (int i = 0; i < count; i++)
            values[i] = this.readInt();
      }

      return values;
   }

   /**
    * The record layout must mirror loadProgress: marker 22, stage, progress, playerRacer,
    * standings, ranking, mode byte, then the active screen's own state.
    */
   public void saveProgress() {
      // If any step throws, the code below closes and deletes "ADR", so `loadProgress` finds no
      // record rather than a partial one.
      boolean failed = false; RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("ADR", true);
         this.output = new ByteArrayOutputStream();
         this.writeByte(22); this.writeByte(this.stage);
         this.writeByte(this.progress); this.writeByte(this.playerRacer);
         this.writeIntArray(this.standings); this.writeIntArray(this.ranking);
         // Only the first non-null screen in this order is saved. Mode 5 records a pause on the
         // standings, and 0 means nothing to resume.
         if (this.gameScene != null) {
            this.writeByte(1); this.gameScene.saveState();
         } else if (this.gameScreen != null) {
            this.writeByte(2); this.gameScreen.saveState();
         } else if (this.raceScreen != null) {
            this.writeByte(3); this.raceScreen.saveState();
         } else if (this.puzzleScreen != null) {
            this.writeByte(4); this.puzzleScreen.saveState();
         } else if (this.state == 16) {
            this.writeByte(5);
         } else this.writeByte(0);

         this.output.close();
         byte[] data = this.output.toByteArray();
         // In an empty store, the first `addRecord` gets id 1, which later saves overwrite and
         // `loadProgress` reads.
         if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
         else store.setRecord(1, data, 0, data.length);
         store.closeRecordStore();
      } catch (Exception e) {
         failed = true;
      }

      if (failed && store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }

         try {
            RecordStore.deleteRecordStore("ADR");
         } catch (Exception e) {
         }
      }

   }

   /**
    * Writes 14 bytes: marker 22, `chosenRacer`, and three 4-byte best scores. On failure the store
    * is deleted, like in `saveProgress`.
    */
   public void saveOptions() {
      boolean failed = false; RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("OPT", true);
         this.output = new ByteArrayOutputStream();
         this.writeByte(22); this.writeByte(this.chosenRacer);

         for (int i = 0; i < 3; i++)
            this.writeInt(this.bestScores[i]);

         this.output.close();
         byte[] data = this.output.toByteArray();
         if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
         else store.setRecord(1, data, 0, data.length);
         store.closeRecordStore();
      } catch (Exception e) {
         failed = true;
      }

      if (failed && store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }

         try {
            RecordStore.deleteRecordStore("OPT");
         } catch (Exception e) {
         }
      }

   }

   /**
    * `ByteArrayOutputStream.write` keeps only the low 8 bits, so callers can pass shifted ints or
    * signed bytes unmasked.
    */
   public void writeByte(int value) {
      try {
         this.output.write(value);
      } catch (Exception e) {
      }

   }

   public void writeInt(int value) {
      // High byte first. For example, 0x01020304 is written as 1, 2, 3, 4 because each call keeps
      // only the low byte.
      this.writeByte(value >> 24); this.writeByte(value >> 16); this.writeByte(value >> 8);
      this.writeByte(value);
   }

   public void writeIntArray(int[] values) {
      // A null array is written as count 0, which `readIntArray` turns back into null.
      if (values != null) {
         this.writeInt(values.length);

         for (int i = 0; i < values.length; i++)
            this.writeInt(values[i]);
      } else this.writeInt(0);

   }

   public void showScreen(byte next) {
      this.buildScreen(next, true);
   }

   /**
    * Drops the previous screen's resources, then builds the screen for `next` and sets `state`.
    * When `show` is false, the caller shows the result later. Several cases rewrite `next` before
    * it is stored.
    */
   public void buildScreen(byte next, boolean show) {
      // When leaving the options grid, the options are saved. The racer is set in `commandAction`
      // before this call, so the save picks up the new choice.
      if (this.state == 4) this.saveOptions();
      this.screen = null; this.frame = 0; this.images = null;
      this.sprites = null; this.gridScreen = null; this.collectGarbage();
      // Resetting `frameCount` makes each screen's timeout (36, 720, 1440 or 360) count from
      // entry. The unpacked values, for example progress 0x21, give race 2 and round 1.
      GameScreen2.frameCount = 0; int race = this.progress >> 4 & 15;
      // Presses left over from the previous screen are discarded.
      int round = this.progress & 15; this.consumeKeys();
      switch (next) {
         case 0:
            this.images = new Image[1];

            try {
               // Resource 0 is the whole splash image, so its length equals `resourceSizes[0]`. A
               // decode failure leaves `images[0]` null.
               loadResource((byte)0); this.images[0] = loadImage(0, 2780);
            } catch (Exception e) {
            }
            break;
         case 1:
            // Leaving race play (11) or the standings (16) saves the stage so the menu can offer
            // to resume it.
            if ((this.state == 11 || this.state == 16) && next != 15) this.saveProgress();
            List menu = new List(Localizer.getString(0), List.IMPLICIT);
            // The resume entry is added only when `hasGame` is true. `commandAction` shifts the
            // selected index to match.
            if (this.hasGame()) menu.append(Localizer.getString(44), null);
            menu.append(Localizer.getString(50), null);
            menu.append(Localizer.getString(46), null);
            menu.append(Localizer.getString(40), null);
            menu.append(Localizer.getString(48), null);
            // The preselected entry is the one that led to the screen just left: options → 3,
            // scores (5–8) → 2, help → 4. These indices assume the resume entry is present.
            int selected = 0;
            switch (this.state) {
               case 4:
                  selected = 3; break;
               case 5:
               case 6:
               case 7:
               case 8:
                  selected = 2; break;
               case 10:
                  selected = 4; break;
            }

            // Without the resume entry every index moves down one. For example, returning from
            // help gives 3 instead of 4.
            if (!this.hasGame() && selected > 0) --selected;
            menu.setSelectedIndex(selected, true);
            menu.addCommand(this.commands[2]); this.screen = menu;
            break;
         case 2:
            List stageList = new List(Localizer.getString(51), List.IMPLICIT);
            // The three stage entries are built from format string 42. The selected index becomes
            // `stage` in state 2.
            stageList.append(Localizer.getFormattedString(42, new String[] {"1"}), null);
            stageList.append(Localizer.getFormattedString(42, new String[] {"2"}), null);
            stageList.append(Localizer.getFormattedString(42, new String[] {"3"}), null);
            stageList.setSelectedIndex(0, true);
            stageList.addCommand(this.commands[0]); this.screen = stageList;
            break;
         case 3:
         case 9:
         default:
            break;
         case 4:
            // The active race screen is paused before the options grid takes the display.
            this.stopActive();
            // The grid opens with its cursor on `chosenRacer`.
            this.gridScreen = new GridCanvas(this, this.chosenRacer, true);
            this.gridScreen.addCommand(this.commands[4]);
            this.gridScreen.addCommand(this.commands[0]); this.screen = this.gridScreen;
            break;
         case 5:
            // Each entry leads to state 6 + index, the best-score screen for that stage.
            List scoreList = new List(Localizer.getString(47), List.IMPLICIT);
            scoreList.append(Localizer.getFormattedString(42, new String[] {"1"}), null);
            scoreList.append(Localizer.getFormattedString(42, new String[] {"2"}), null);
            scoreList.append(Localizer.getFormattedString(42, new String[] {"3"}), null);
            scoreList.setSelectedIndex(0, true);
            scoreList.addCommand(this.commands[0]); this.screen = scoreList;
            break;
         case 6:
         case 7:
         case 8:
            this.stopActive();
            // A loaded `gameScene` lends its sprite and sets `speed` 5. Otherwise the sprite is
            // loaded from resource 3, recoloured for `playerRacer`, and `speed` is 8.
            this.sprites = new SpriteSheet[1];
            if (this.gameScene != null && this.gameScene.ready) {
               this.sprites[0] = this.gameScene.sprites4[3];
               this.speed = 5;
            } else {
               this.speed = 8; loadResource((byte)3);
               this.sprites[0] = SpriteSheet.loadSprite(openStream(6255, 2356), false);
               recolorSprite(this.sprites[0], this.playerRacer);
               this.sprites[0].prepareBuffers();
            }

            // The title sprite is drawn once into the transparent `images[1]`, so `paint` can draw
            // it as an ordinary image. It has already been read from its stream, which is why the
            // resource can be released before it is drawn.
            this.images = new Image[2]; loadResource((byte)1);
            SpriteSheet titleSprite = SpriteSheet.loadSprite(openStream(0, 272), false);
            this.images[0] = loadImage(649, 1110);
            this.images[1] = createPixelImage(titleSprite.frameWidth, titleSprite.frameStride, 0);
            loadResource((byte)-1); titleSprite.prepareBuffers();
            titleSprite.draw(DirectUtils.getDirectGraphics(this.images[1].getGraphics()), 0, 0, 0);
            // The sprite starts just off the left edge and walks right.
            titleSprite = null; this.scroll = -this.sprites[0].frameWidth;
            GameScreen2.lastFrameTime = 0;
            this.display.setCurrent(this.canvas);
            break;
         case 10:
            this.stopActive();
            if (this.helpTopic == -1) {
               // With no topic chosen, the topic grid is shown with its cursor on the last topic
               // visited.
               this.gridScreen = new GridCanvas(this, this.lastHelpTopic, false);
               this.gridScreen.addCommand(this.commands[4]);
               this.gridScreen.addCommand(this.commands[0]);
               this.screen = this.gridScreen; this.helpPage = 0; break;
            }

            this.consumeKeys();
            // Non-negative entries become a text form. Negative entries run a demo on the canvas.
            if (helpPages[this.helpTopic][this.helpPage] >= 0) {
               Form form = new Form(Localizer.getString(49));
               String text = Localizer.getString(helpPages[this.helpTopic][this.helpPage]);
               // Each listed text has placeholders %0U, %1U, and so on. They are replaced by the
               // device's names for the keys of these game actions, in array order.
               switch (helpPages[this.helpTopic][this.helpPage]) {
                  case 1:
                  case 2:
                  case 3:
                     text = replaceKeyNames(text, new int[] {Canvas.UP, Canvas.DOWN}); break;
                  case 7:
                  case 8:
                  case 9:
                     text = replaceKeyNames(text, new int[] {Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN, Canvas.FIRE}); break;
                  case 22:
                  case 23:
                  case 24:
                     text = replaceKeyNames(text, new int[] {Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN}); break;
                  case 25:
                  case 26:
                  case 27:
                  case 31:
                  case 32:
                  case 33:
                     text = replaceKeyNames(text, new int[] {Canvas.LEFT, Canvas.RIGHT}); break;
                  case 34:
                  case 35:
                  case 36:
                  case 37:
                  case 38:
                  case 39:
                     text = replaceKeyNames(text, new int[] {Canvas.LEFT, Canvas.RIGHT});
               }

               form.append(text); this.screen = form;
               boolean hasMore = false;
               // Only the last five pages are checked for a non-empty follower; earlier pages
               // always offer "next", and turnHelpPage skips empty pages when moving.
               if (this.helpPage >= helpPages[this.helpTopic].length - 5) {
                  for (int nextPage = this.helpPage + 1; nextPage < helpPages[this.helpTopic].length; ++nextPage) {
                     if (!Localizer.getString(helpPages[this.helpTopic][nextPage]).trim().equals("")) {
                        hasMore = true; break;
                     }
                  }
               } else hasMore = true;

               // `commands[3]` offers the next page. When no later page has text, `commands[1]`
               // returns to the topic grid instead.
               if (hasMore) this.screen.addCommand(this.commands[3]);
               else this.screen.addCommand(this.commands[1]);
               this.screen.addCommand(this.commands[0]); break;
            }

            // Each demo entry picks its hint script from the owning screen class and a sprite at a
            // fixed offset and length in resource 8.
            int entry = helpPages[this.helpTopic][this.helpPage];
            switch (entry) {
               case -7:
                  // Entry -7 uses the whole `PuzzleScreen.demoHints` table, and `startAnimation`
                  // receives 7.
                  this.anim = PuzzleScreen.demoHints; this.startAnimation(-entry, 2152, 573); break;
               case -6:
               case -5:
                  // Entries -5 and -6 map to demoHints[0] and [1]; the other pairs map the same way
                  // onto their own tables.
                  this.anim = GameScreen.demoHints[-entry - 5]; this.startAnimation(-entry, 537, 1220); break;
               case -4:
               case -3:
                  // Entry -3 uses `demoHints[0]` and -4 uses `demoHints[1]`.
                  this.anim = RaceScreen.demoHints[-entry - 3]; this.startAnimation(-entry, 1757, 395); break;
               case -2:
               case -1:
                  this.anim = GameScene.demoHints[-entry - 1]; this.startAnimation(-entry, 73, 464);
            }

            this.display.setCurrent(this.canvas);
            break;
         case 11:
            this.gameScene = null; this.gameScreen = null;
            this.raceScreen = null; this.puzzleScreen = null;
            // `race` starts at -1 so that the `++race` in case 14 makes the first race index 0.
            // The player's score in `ranking[0]` restarts at zero.
            race = -1; round = 0;
            this.ranking[0] = 0;
            // The player's racer becomes both slot 1 of ranking and playerRacer, which later code
            // uses as the player's racer id.
            this.ranking[1] = this.playerRacer = this.chosenRacer;
            // Give the five opponents distinct random racers other than the player's
            int[] pool = new int[9];
            for (int racer = 0; racer < 9; racer++)
               pool[racer] = racer;

            // Marking the player's racer as taken leaves eight free ids for five opponents, so
            // each draw loop below ends. Opponent k uses `ranking[2k]` for its score and
            // `ranking[2k+1]` for its racer.
            pool[this.playerRacer] = -1;
            for (int racer = 1; racer < 6; racer++) {
               this.ranking[racer << 1] = 0;
               int pick;
               while ((pick = pool[GameScreen2.randomBelow(9)]) == -1)
                  ;

               this.ranking[(racer << 1) + 1] = pick;
               pool[pick] = -1;
            }
            // fall through to start the first race
         case 14:
            // The race index advances and `progress` is repacked. For example, race 1 and round 0
            // give 16.
            ++race; this.progress = (byte)((race << 4) + round);
            // The stage's plan entry for this race picks which of the four screen kinds to create,
            // each started in mode 0.
            switch (levelPlan[this.stage][race]) {
               case 0:
                  this.gameScene = new GameScene(this); this.gameScene.setMode((byte)0); break;
               case 1:
                  this.gameScreen = new GameScreen(this); this.gameScreen.setState((byte)0); break;
               case 2:
                  this.raceScreen = new RaceScreen(this); this.raceScreen.setMode((byte)0); break;
               case 3:
                  this.puzzleScreen = new PuzzleScreen(this); this.puzzleScreen.setState((byte)0);
            }

            // Every race screen runs in state 11 on the canvas.
            next = 11; this.display.setCurrent(this.canvas); break;
         case 12:
            // Resumes the saved screen in mode 1. A pause on the standings reloads their header
            // art and goes to 16. With nothing to resume, the state is 11 with no screen.
            next = 11;
            if (this.gameScene != null) {
               this.gameScene.setMode((byte)1);
            } else if (this.gameScreen != null) {
               this.gameScreen.setState((byte)1);
            } else if (this.raceScreen != null) {
               this.raceScreen.setMode((byte)1);
            } else if (this.puzzleScreen != null) {
               this.puzzleScreen.setState((byte)1);
            } else if (this.standingsShown) {
               this.loadStandingsHeader();
               next = 16;
            }

            this.display.setCurrent(this.canvas); break;
         case 13:
            // A finished race adds the screen's `raceScore` to the player's total and releases
            // that screen. The plan entry tells which field holds it.
            switch (levelPlan[this.stage][race]) {
               case 0:
                  this.ranking[0] += this.gameScene.raceScore; this.gameScene.releaseResources();
                  this.gameScene = null; break;
               case 1:
                  this.ranking[0] += this.gameScreen.raceScore; this.gameScreen.release();
                  this.gameScreen = null; break;
               case 2:
                  this.ranking[0] += this.raceScreen.raceScore; this.raceScreen.release();
                  this.raceScreen = null; break;
               case 3:
                  this.ranking[0] += this.puzzleScreen.raceScore; this.puzzleScreen.release();
                  this.puzzleScreen = null;
            }

            for (int opponent = 1; opponent < 6; opponent++) {
               int carId = this.ranking[(opponent << 1) + 1];

               // Each opponent earns (racer id + 1) × 1000 plus `randomBelow(1000) - 500`. For
               // example, racer 4 gets 5000 plus that random term, so higher ids tend to score
               // more.
               this.ranking[opponent << 1] += (carId + 1) * 1000 + (GameScreen2.randomBelow(1000) - 500);
            }
            break;
         case 15:
            // A stage total above the stored best replaces it and is saved at once.
            if (this.ranking[0] > this.bestScores[this.stage]) {
               this.bestScores[this.stage] = this.ranking[0];
               this.saveOptions();
            }

            try {
               // The finished stage can no longer be resumed, because its "ADR" record is deleted.
               RecordStore.deleteRecordStore("ADR");
            } catch (Exception e) {
            }

            this.images = new Image[2]; this.sprites = new SpriteSheet[9];
            loadResource((byte)1); int[] sorted = this.sortedScores();
            this.images[0] = loadImage(3646, 1025); this.images[1] = loadImage(11406, 140);
            int place;
            // Finds the player's place by racer id in the sorted pairs. The result is 0 to 2 for
            // the podium, and 3 or more otherwise.
            for (place = 0; place < 6 && sorted[(place << 1) + 1] != this.playerRacer; ++place)
               ;

            // Each set gives slot 0, 1 and 2 a frame sequence. The player's place decides which
            // slot cheers.
            byte[][] framesFirst = new byte[][]{cheerFrames, idleFrames, idleFrames};
            byte[][] framesSecond = new byte[][]{idleFrames, leftCheerFrames, idleFrames};
            byte[][] framesThird = new byte[][]{idleFrames, idleFrames, cheerFrames};
            byte[][] framesOther = new byte[][]{idleFrames};
            // Slots 3–5 and 6–8 hold podium scenery. Slots 7 and 8 are copies of 6, so each can
            // show its own frame.
            this.sprites[3] = SpriteSheet.loadSprite(openStream(10072, 48));
            this.sprites[4] = SpriteSheet.loadSprite(openStream(10120, 45));
            this.sprites[5] = SpriteSheet.loadSprite(openStream(10165, 43));
            this.sprites[6] = SpriteSheet.loadSprite(openStream(9750, 322));
            this.sprites[7] = SpriteSheet.copy(this.sprites[6]);
            this.sprites[8] = SpriteSheet.copy(this.sprites[6]);
            if (place == 0) {
               this.sprites[0] = SpriteSheet.loadSprite(openStream(4671, 1897));
               this.sprites[1] = SpriteSheet.loadSprite(openStream(9031, 719));
               this.sprites[2] = SpriteSheet.copy(this.sprites[1]); this.frames = framesFirst;
            } else if (place == 1) {
               this.sprites[0] = SpriteSheet.loadSprite(openStream(9031, 719));
               this.sprites[1] = SpriteSheet.loadSprite(openStream(6568, 1383));
               this.sprites[2] = SpriteSheet.copy(this.sprites[0]); this.frames = framesSecond;
            } else if (place == 2) {
               this.sprites[0] = SpriteSheet.loadSprite(openStream(9031, 719));
               this.sprites[1] = SpriteSheet.copy(this.sprites[0]);
               this.sprites[2] = SpriteSheet.loadSprite(openStream(7951, 1080)); this.frames = framesThird;
            } else {
               // A finish off the podium uses a separate four-sprite scene, and slot 3 is reused
               // for it. `frames` null marks this case for `paint` and `update`.
               this.sprites[0] = SpriteSheet.loadSprite(openStream(10385, 194));
               this.sprites[1] = SpriteSheet.loadSprite(openStream(10208, 177));
               this.sprites[2] = SpriteSheet.loadSprite(openStream(10579, 827));
               this.sprites[3] = SpriteSheet.copy(this.sprites[2]); this.frames = null;
            }

            if (place <= 2) {
               for (int slot = 0; slot < 9; ++slot)
                  if (this.sprites[slot] != null) this.sprites[slot].prepareBuffers();

               for (int col = 0; col < 3; ++col) {
                  // Slots 0, 3 and 6 take the winner's colours (`sorted[1]`), slots 1, 4 and 7 the
                  // second's, and slots 2, 5 and 8 the third's.
                  recolorSprite(this.sprites[col * 3 + 0], sorted[1]);
                  recolorSprite(this.sprites[col * 3 + 1], sorted[3]);
                  recolorSprite(this.sprites[col * 3 + 2], sorted[5]);
               }

               // Each slot starts at a random point in its frame sequence.
               this.sprites[0].frameIndex = this.frames[0][GameScreen2.randomBelow(this.frames[0].length)];
               this.sprites[1].frameIndex = this.frames[1][GameScreen2.randomBelow(this.frames[1].length)];
               this.sprites[2].frameIndex = this.frames[2][GameScreen2.randomBelow(this.frames[2].length)];
               this.sprites[6].frameIndex = GameScreen2.randomBelow(this.sprites[6].frameCount);
               this.sprites[7].frameIndex = GameScreen2.randomBelow(this.sprites[6].frameCount);
               this.sprites[8].frameIndex = GameScreen2.randomBelow(this.sprites[6].frameCount);
               this.playSound(5, 1);
            } else {
               // The four sprites of this scene are recoloured to the player's racer.
               this.sprites[2].frameIndex = GameScreen2.randomBelow(this.sprites[2].frameCount);
               this.sprites[3].frameIndex = GameScreen2.randomBelow(this.sprites[3].frameCount);

               for (int slot = 0; slot < 4; ++slot) {
                  recolorSprite(this.sprites[slot], this.playerRacer);
                  this.sprites[slot].prepareBuffers();
               }

               this.playSound(4, 1);
            }

            loadResource((byte)-1);
            break;
         case 16:
            // The round advances when the standings open. For example, race 2 and round 0 become
            // progress 0x21.
            this.standingsShown = true; this.loadStandingsHeader();
            this.progress = (byte)((race << 4) + ++round);
            int[] order = this.sortedScores();

            // Each standings row stores (racer, score, slide offset). The offsets are 18 × (7 −
            // rank), from 126 for first place down to 36 for sixth. All are multiples of 3, so
            // each later reaches exactly 0.
            for (int rank = 0; rank < 6; ++rank) {
               this.standings[rank * 3] = order[(rank << 1) + 1];
               this.standings[rank * 3 + 1] = order[rank << 1];
               this.standings[rank * 3 + 2] = 18 * (7 - rank);
            }

            GameScreen2.lastFrameTime = 0;
            this.display.setCurrent(this.canvas);
      }

      // The state is set before the screen is shown, so the canvas's hideNotify already sees it.
      this.state = next;
      // Only LCDUI screens get the listener here, because canvas states leave `screen` null.
      if (this.screen != null) {
         this.screen.setCommandListener(this);
         if (show) this.display.setCurrent(this.screen);
      }
   }

   /**
    * Tells any loaded race screen to pause or drop its sprites before a non-race screen takes
    * over. Each call is guarded by that screen's `ready` flag.
    */
   public void stopActive() {
      if (this.raceScreen != null && this.raceScreen.ready) this.raceScreen.resetHero();

      if (this.gameScene != null && this.gameScene.ready) this.gameScene.pauseSprites();

      if (this.gameScreen != null && this.gameScreen.ready) this.gameScreen.releaseFirstSprite();
   }

   public boolean hasGame() {
      // True when there is a stage that the menu's resume entry can restore.
      return this.gameScene != null || this.gameScreen != null || this.raceScreen != null || this.puzzleScreen != null || this.standingsShown;
   }

   // Sorts the (score, racer) pairs by score, highest first
   public int[] sortedScores() {
      // Works on a copy, so `ranking` keeps its order. The bubble sort moves whole pairs, and the
      // strict `>` keeps tied pairs in their original order.
      int[] array = new int[12];

      for (int i = 0; i < array.length; ++i)
         array[i] = this.ranking[i];

      for (int i = 0; i < 5; ++i) {
         for (int j = 0; j < 5 - i; ++j) {
            // Precedence makes `j + 1 << 1` equal to (j + 1) × 2. For example, j = 0 compares the
            // score at index 2 with the score at index 0.
            if (array[j + 1 << 1] > array[j << 1]) {

               int score = array[j << 1];
               int racer = array[(j << 1) + 1];
               array[j << 1] = array[j + 1 << 1];
               array[(j << 1) + 1] = array[(j + 1 << 1) + 1];
               array[j + 1 << 1] = score;
               array[(j + 1 << 1) + 1] = racer;
            }
         }
      }

      return array;
   }

   /**
    * Loads the same header art as the best-score screen, but with the title sprite flag set to
    * true. It then asks `paint` to redraw the static standings rows once.
    */
   public void loadStandingsHeader() {
      loadResource((byte)1); this.images = new Image[2];
      this.images[0] = loadImage(649, 1110); SpriteSheet titleSprite = SpriteSheet.loadSprite(openStream(0, 272), true);
      titleSprite.prepareBuffers(); this.images[1] = createPixelImage(titleSprite.frameWidth, titleSprite.frameStride, 0);
      titleSprite.draw(DirectUtils.getDirectGraphics(this.images[1].getGraphics()), 0, 0, 0);
      titleSprite = null; this.needsRedraw = true; loadResource((byte)-1);
   }

   public void commandAction(Command cmd, Displayable d) {
      // Exit stops the timer and saves any stage through `destroyApp`.
      if (cmd == this.commands[2]) {
         this.destroyApp(true); this.notifyDestroyed();
      } else if (cmd == this.commands[4]) {
         // In the options grid, the racer under the cursor becomes `chosenRacer`. A confirmation
         // alert is then shown over the menu.
         if (this.state == 4) {
            this.chosenRacer = this.gridScreen.getCursorIndex();
            Alert alert = new Alert("");
            alert.setTimeout(1500);
            alert.setType(AlertType.CONFIRMATION);
            alert.setString(Localizer.getString(41));
            // The chosen racer's tile is copied into a 22x27 image and made immutable from its
            // pixels, because an Alert needs an immutable image (the host's own copy of a mutable
            // image fails on current Java).
            Image img = Image.createImage(22, 27); int[] argb = new int[22 * 27];
            // Drawing at x -19 makes the 22-pixel-wide image show the tile's columns 19 to 40.
            img.getGraphics().drawImage(this.gridScreen.createTileImage(this.chosenRacer), -19, 0, Graphics.TOP | Graphics.LEFT);
            img.getRGB(argb, 0, 22, 0, 0, 22, 27);
            alert.setImage(Image.createRGBImage(argb, 22, 27, false)); img = null;
            // The menu is built without being shown, so that `setCurrent(alert, menu)` shows the
            // alert first. `state` is still 4, so `buildScreen` saves the new racer.
            this.gridScreen = null; this.buildScreen((byte)1, false);
            this.display.setCurrent(alert, this.screen);
         } else if (this.gridScreen != null && this.helpTopic == -1 && this.helpPage == 0) {
            this.helpTopic = this.gridScreen.getCursorIndex();
            this.lastHelpTopic = this.helpTopic; this.helpPage = 0; this.gridScreen = null;
            this.showScreen((byte)10);
         }
      } else if (cmd == this.commands[0]) {
         switch (this.state) {
            // Back on a help page turns one page back. Back on the topic grid returns to the menu.
            case 10:
               if (this.helpTopic == -1) this.showScreen((byte)1);
               else {
                  this.turnHelpPage(false); this.showScreen((byte)10);
               }
               break;
            default:
               this.showScreen((byte)1);
         }
      } else if (cmd == this.commands[3]) {
         if (this.turnHelpPage(true)) this.showScreen((byte)10);
         else this.showScreen((byte)1);
      } else if (cmd == this.commands[1]) {
         this.helpTopic = -1; this.showScreen((byte)10);
      } else if (cmd == List.SELECT_COMMAND) {
         int index = ((List)d).getSelectedIndex();
         if (this.state == 1) {
            // With the resume entry present, it becomes index -1, so the remaining entries keep
            // the same indices either way: new game, scores, options, help.
            if (this.hasGame()) --index;
            if (index == -1) this.showScreen((byte)12);
            else if (index == 0) this.showScreen((byte)2);
            else if (index == 1) this.showScreen((byte)5);
            else if (index == 2) this.showScreen((byte)4);
            else if (index == 3) {
               this.helpPage = 0; this.helpTopic = -1;
               this.lastHelpTopic = 0; this.showScreen((byte)10);
            }
         } else if (this.state == 2) {
            // The stage list index becomes `stage` and starts a new game.
            this.stage = (byte)index; this.showScreen((byte)11);
         } else if (this.state == 3) {
            this.showScreen((byte)4);
         } else if (this.state == 5) {
            // The score list index selects the best-score screen 6, 7 or 8.
            this.showScreen((byte)(6 + index));
         }
      }

   }

   /**
    * Replaces only the first occurrence of `token`. For example, ("%0U/%0U", "%0U", "4") gives
    * "4/%0U".
    */
   private static String replaceText(String text, String token, String replacement) {
      int pos = text.indexOf(token);
      if (pos >= 0) text = text.substring(0, pos) + replacement + text.substring(pos + token.length());

      return text;
   }

   /**
    * Placeholder %iU takes the device's key name for `keys[i]`. For example, {LEFT, RIGHT} fills
    * %0U and %1U.
    */
   private String replaceKeyNames(String text, int[] keys) {
      for (int i = 0; i < keys.length; ++i) {
         text = replaceText(text, "%" + i + "U", this.canvas.getKeyName(this.canvas.getKeyCode(keys[i])));
      }

      return text;
   }

   /**
    * Moves one page and skips pages with empty text, but never skips a demo page. Running past the
    * end or before the start sets `helpTopic` -1, so the next `showScreen(10)` shows the topic
    * grid. Each shown path returns true.
    */
   public boolean turnHelpPage(boolean forward) {
      if (this.helpTopic == -1) return true;
      if (forward) ++this.helpPage;
      else --this.helpPage;
      if (this.helpPage < helpPages[this.helpTopic].length && this.helpPage >= 0) {
         // Skip pages whose text is empty
         do {
            if (helpPages[this.helpTopic][this.helpPage] < 0) {
               break;
            }

            String text = Localizer.getString(helpPages[this.helpTopic][this.helpPage]);
            if (text != null && !text.trim().equals("")) {
               break;
            }

            if (forward) ++this.helpPage;
            else --this.helpPage;
         } while (this.helpPage < helpPages[this.helpTopic].length && this.helpPage >= 0);

         if (this.helpPage >= helpPages[this.helpTopic].length) {
            this.helpTopic = -1; return true;
         }

         return true;
      }

      this.helpTopic = -1; return true;
   }

   /**
    * Loads the demo sprite from resource 8 at the given offset. It also loads an arrow sprite and
    * a copy of it with one colour replaced, which `drawHint` draws one pixel lower and to the
    * right as a shadow.
    */
   public void startAnimation(int topic, int offset, int length) {
      loadResource((byte)8); this.sprites = new SpriteSheet[3];
      this.sprites[0] = SpriteSheet.loadSprite(openStream(offset, length), true);
      this.sprites[1] = SpriteSheet.loadSprite(openStream(0, 73), false);
      this.sprites[2] = SpriteSheet.copy(this.sprites[1]);
      this.sprites[2].replaceColor((short)-4096, (short)-1912);

      for (int i = 0; i < 3; ++i)
         this.sprites[i].prepareBuffers();

      // Counters restart so the hint script plays from its first step.
      loadResource((byte)-1); this.animTick = 0;
      this.animStep = 0;
   }

   /**
    * `anim` holds (start tick, hint) pairs. The step advances when `animTick` equals the next
    * pair's start tick, and reaching the last pair turns to the next help page.
    */
   public void tickAnimation() {
      if (this.anim == null) return;
      GameScreen2.lastFrameTime = 0;
      // For example, a 6-byte script has 3 pairs, so the demo ends on reaching step 2.
      if (this.animStep == (this.anim.length >> 1) - 1) {
         this.turnHelpPage(true); this.showScreen((byte)10);
         this.anim = null;
      } else {
         ++this.animTick;
         if (this.animTick == this.anim[this.animStep + 1 << 1]) ++this.animStep;
      }
   }

   public void paintHelpDemo(Graphics graphics, DirectGraphics dg) {
      // The bounds check lets painting run safely while `helpTopic` is -1 or a page index is out
      // of range.
      if (this.helpTopic >= 0 && this.helpTopic < helpPages.length && this.helpPage >= 0 && this.helpPage < helpPages[this.helpTopic].length) {
         // Each demo kind draws its sprite at a fixed spot inside a framed box. The -3/-4 demos
         // also fill a backing rectangle first.
         switch (helpPages[this.helpTopic][this.helpPage]) {
            case -7:
               this.sprites[0].draw(dg, 38, 38, 0);
               this.drawFrame(graphics, 36, 36, 54, 54);
               break;
            case -6:
            case -5:
               this.sprites[0].draw(dg, 25, 32, 0);
               this.drawFrame(graphics, 23, 30, 81, 67);
               break;
            case -4:
            case -3:
               graphics.setColor(-14527113);
               graphics.fillRect(40, 41, 43, 44);
               this.sprites[0].draw(dg, 46, 41, 0);
               this.drawFrame(graphics, 38, 39, 46, 47);
               break;
            case -2:
            case -1:
               this.sprites[0].draw(dg, 32, 26, 0);
               this.drawFrame(graphics, 30, 24, 67, 73);
         }

         if (this.anim != null) {
            // The current step's hint byte chooses the drawing: 0 clears the four hint areas, 6
            // blanks the whole screen, and any other value draws a key hint.
            byte hint = this.anim[(this.animStep << 1) + 1];
            if (hint == 0) this.drawHint(graphics, dg, 0, true);
            else if (hint == 6) {
               graphics.setColor(-1);
               graphics.fillRect(0, 0, 128, 128);
            } else this.drawHint(graphics, dg, hint, false);
         }

      }
   }

   /**
    * Draws a rectangle outline, then a second line one pixel right and below along the right and
    * bottom edges as a shadow.
    */
   public void drawFrame(Graphics graphics, int x, int y, int width, int height) {
      graphics.setColor(-16777216);
      graphics.drawLine(x, y, x + width, y);
      graphics.drawLine(x, y, x, y + height);
      graphics.drawLine(x, y + height, x + width, y + height);
      graphics.drawLine(x + width, y, x + width, y + height);
      graphics.setColor(-8355712);
      graphics.drawLine(x + width + 1, y + 1, x + width + 1, y + height + 1);
      graphics.drawLine(x + 1, y + height + 1, x + width + 1, y + height + 1);
   }

   public void drawHint(Graphics g, DirectGraphics dg, int hint, boolean clear) {
      if (clear) {
         g.setColor(-1);
         // The four cleared rectangles cover the hint areas at the right, bottom, left and top
         // edges.
         g.fillRect(108, 40, 15, 31);
         g.fillRect(41, 106, 31, 15);
         g.fillRect(5, 40, 15, 31);
         g.fillRect(41, 4, 31, 15);
      } else {
         // Hints need the arrow sprite and its shadow from `startAnimation`.
         if (this.sprites == null || this.sprites.length < 3) {
            return;
         }

         g.setFont(fonts[1]);
         switch (hint) {
            case 1:
               // Hints 1 to 4 draw the key name and an arrow rotated toward left, right, up or
               // down. The shadow copy is drawn first at one pixel offset. Hint 5 shows only the
               // fire key's name.
               g.drawString("" + this.canvas.getKeyName(this.canvas.getKeyCode(Canvas.LEFT)), 17, 56, Graphics.BOTTOM | Graphics.RIGHT);
               this.sprites[2].draw(dg, 6, 57, DirectGraphics.ROTATE_180);
               this.sprites[1].draw(dg, 5, 56, DirectGraphics.ROTATE_180);
               break;
            case 2:
               g.drawString("" + this.canvas.getKeyName(this.canvas.getKeyCode(Canvas.RIGHT)), 108, 54, Graphics.BOTTOM | Graphics.LEFT);
               this.sprites[2].draw(dg, 109, 57, 0);
               this.sprites[1].draw(dg, 108, 56, 0);
               break;
            case 3:
               g.drawString("" + this.canvas.getKeyName(this.canvas.getKeyCode(Canvas.UP)), 55, 4, Graphics.TOP | Graphics.RIGHT);
               this.sprites[2].draw(dg, 58, 5, DirectGraphics.ROTATE_90);
               this.sprites[1].draw(dg, 57, 4, DirectGraphics.ROTATE_90);
               break;
            case 4:
               g.drawString("" + this.canvas.getKeyName(this.canvas.getKeyCode(Canvas.DOWN)), 55, 106, Graphics.TOP | Graphics.RIGHT);
               this.sprites[2].draw(dg, 58, 107, DirectGraphics.ROTATE_270);
               this.sprites[1].draw(dg, 57, 106, DirectGraphics.ROTATE_270);
               break;
            case 5:
               g.drawString("" + this.canvas.getKeyName(this.canvas.getKeyCode(Canvas.FIRE)), 12, 6, Graphics.TOP | Graphics.HCENTER);
         }
      }

   }

   public void paint(Graphics g) {
      // Waits until no other paint is running and `busy` is clear, then claims painting. The flags
      // are volatile, so the spin sees changes from other threads.
      while (this.busy || this.painting) {
      }

      this.painting = true;
      // All drawing assumes a 128×128 area.
      g.setClip(0, 0, 128, 128);
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      switch (this.state) {
         case 0:
            g.setColor(-1);
            g.fillRect(0, 0, 128, 128);
            // Precedence gives `(128 - width) >> 1`. For example, an image 100 wide is drawn at x
            // 14, which centres it.
            g.drawImage(this.images[0], 128 - this.images[0].getWidth() >> 1, 128 - this.images[0].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            break;
         case 6:
         case 7:
         case 8:
            this.drawHeader(g, this.images[0], this.images[1]);
            g.setColor(-13404030);
            g.fillRect(0, 88, 128, 16);
            g.setColor(-16777216);
            g.drawLine(0, 87, 128, 87);
            g.drawLine(0, 104, 128, 104);
            GameScreen2.drawFlakes(dg);
            // States 6–8 show the stored best of stage 0–2.
            int best = this.bestScores[this.state - 6];
            // The 96-frame cycle slides the score: frames 0–31 shift it from -31 to 0, frames
            // 32–63 hold it, and frames 64–95 shift it from 0 to 31. The x position (128 − 97) >>
            // 1 = 15 centres the 97-pixel score area.
            drawScore(g, this.images[0], 128 - 97 >> 1, 88, best, this.frame % 96 < 32 ? this.frame % 96 - 31 : (this.frame % 96 < 64 ? 0 : this.frame % 96 - 64), true);
            g.setClip(0, 0, 128, 128);
            // The sprite's feet rest on the line at y 87.
            this.sprites[0].draw(DirectUtils.getDirectGraphics(g), this.scroll, 87 - this.sprites[0].frameStride, 0);
            break;
         case 9:
         case 12:
         case 13:
         case 14:
         default:
            break;
         case 10:
            this.paintHelpDemo(g, dg);
            break;
         case 11:
            // Only one race screen is non-null at a time. It is painted in the same order `update`
            // uses.
            if (this.gameScene != null) {
               this.gameScene.paint(g);
            } else if (this.raceScreen != null) this.raceScreen.paint(g);
            else if (this.gameScreen != null) this.gameScreen.paint(g);
            else if (this.puzzleScreen != null) this.puzzleScreen.paint(g);
            break;
         case 15:
            g.setColor(-16777216);
            g.fillRect(0, 0, 128, 128);
            int flip;
            // Null `frames` marks a finish off the podium, which uses the small four-sprite scene.
            if (this.frames == null) {
               this.sprites[0].draw(dg, 42, 80, 0);
               this.sprites[1].draw(dg, 55, 67, 0);
               this.sprites[2].draw(dg, 44, 63, 0);
               this.sprites[3].draw(dg, 65, 63, DirectGraphics.FLIP_HORIZONTAL);
            } else {
               g.drawImage(this.images[0], 128 - this.images[0].getWidth() >> 1, 32, Graphics.TOP | Graphics.LEFT);
               this.sprites[3].draw(dg, 58, 114, 0);
               this.sprites[4].draw(dg, 38, 118, 0);
               this.sprites[5].draw(dg, 78, 121, 0);
               this.sprites[6].draw(dg, 59, 26, 0);
               this.sprites[7].draw(dg, 43, 30, 0);
               this.sprites[8].draw(dg, 75, 35, 0);
               GameScreen2.drawFlakes(dg);
               // Small 3×3 pieces of `images[1]` are drawn at fixed podium spots through tight
               // clips.
               g.setClip(43, 87, 3, 3); g.drawImage(this.images[1], 40, 87, Graphics.TOP | Graphics.LEFT);
               g.setClip(81, 90, 3, 3); g.drawImage(this.images[1], 75, 90, Graphics.TOP | Graphics.LEFT);
               // Only the second-place set has an idle slot 0 and a cheering slot 1, so the winner
               // is mirrored to face them.
               if (this.frames[0] == idleFrames && this.frames[1] != idleFrames) {
                  g.setClip(61, 83, 3, 3); g.drawImage(this.images[1], 61, 83, Graphics.TOP | Graphics.LEFT);
                  flip = DirectGraphics.FLIP_HORIZONTAL;
               } else {
                  g.setClip(63, 83, 3, 3); g.drawImage(this.images[1], 63, 83, Graphics.TOP | Graphics.LEFT);
                  flip = 0;
               }

               g.setClip(0, 0, 128, 128);
               // Podium figures are centred on x 63, 43 and 83, with their feet at y 109, 113 and
               // 116.
               this.sprites[0].draw(dg, 63 - (this.sprites[0].frameWidth >> 1), 109 - this.sprites[0].frameStride, flip);
               flip = 0; this.sprites[1].draw(dg, 43 - (this.sprites[1].frameWidth >> 1), 113 - this.sprites[1].frameStride, flip);
               // Third place is mirrored unless it is the cheering slot, which happens only when
               // the player came third.
               if (this.frames[2] == idleFrames) flip = DirectGraphics.FLIP_HORIZONTAL;
               else flip = 0;
               this.sprites[2].draw(dg, 83 - (this.sprites[2].frameWidth >> 1), 116 - this.sprites[2].frameStride, flip);
            }
            break;
         case 16:
            // The static pass runs once after `loadStandingsHeader`. Rows whose slide has already
            // ended, such as after resuming from a save, are drawn in full here.
            if (this.needsRedraw) {
               this.needsRedraw = false; this.drawHeader(g, this.images[0], this.images[1]);
               for (int rank = 0; rank < 6; ++rank) {
                  // Rows are 18 pixels apart from y 21, so sixth place sits at y 111.
                  int rowY = 21 + rank * 18;
                  g.setClip(0, 0, 128, 128);
                  g.setColor(-13404030);
                  g.fillRect(0, rowY, 128, 16);
                  g.setClip(1, rowY, 13, 16); g.drawImage(this.images[0], -14, rowY, Graphics.TOP | Graphics.LEFT);
                  if (this.standings[rank * 3 + 2] < 0) {
                     drawDigits(g, this.images[0], this.standings[rank * 3 + 1], 44, rowY, 0);
                     this.drawSlot(g, rank, rowY);
                  }
               }
            }

            // Each row's score is drawn at its current slide offset. When the offset reaches
            // exactly 0, the place, icon and medal are drawn once.
            for (int rank = 0; rank < 6; ++rank) {
               int rowY = 21 + rank * 18;
               if (this.standings[rank * 3 + 2] >= 0) {
                  drawDigits(g, this.images[0], this.standings[rank * 3 + 1], 44, rowY, this.standings[rank * 3 + 2]);
                  if (this.standings[rank * 3 + 2] == 0) {
                     this.drawSlot(g, rank, rowY);
                  }
               }

               if (this.standings[rank * 3 + 2] < 0) {
                  // The player's place number blinks
                  int blink;
                  // `frameCount & 7` above 4 means the place number is blanked for 3 of every 8
                  // ticks, only on the player's row.
                  if (this.standings[rank * 3] == this.playerRacer && (GameScreen2.frameCount & 7) > 4) blink = 1;
                  else blink = 0;

                  if (blink != 0) {
                     g.setClip(1, rowY, 13, 16);
                     g.drawImage(this.images[0], -14, rowY, Graphics.TOP | Graphics.LEFT);
                  } else {
                     drawGlyph(g, 1, rowY, rank + 1);
                  }
               }
            }
      }

      this.painting = false;
   }

   /**
    * Draws a row's place digit, the racer icon cut from `images[0]` and recoloured to that row's
    * racer, and for the top three a 9×14 medal piece. Each of the three places takes a different
    * piece of `images[0]`.
    */
   void drawSlot(Graphics graphics, int index, int yOff) {
      graphics.setClip(0, 0, 128, 128);
      drawGlyph(graphics, 1, yOff, index + 1);
      graphics.setClip(15, yOff + 1, 20, 14);
      // A fresh mutable image is needed because `recolorImage` rewrites its pixels.
      Image icon = Image.createImage(20, 14);
      icon.getGraphics().drawImage(this.images[0], -18, -16, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(recolorImage(icon, this.standings[index * 3]), 15, yOff + 1, Graphics.TOP | Graphics.LEFT);
      if (index < 3) {
         graphics.setClip(34, yOff + 1, 9, 14);
      }

      if (index == 0) {
         graphics.drawImage(this.images[0], 6, yOff + 1, Graphics.TOP | Graphics.LEFT);
      } else if (index == 1) {
         graphics.drawImage(this.images[0], 34, yOff + 1 - 16, Graphics.TOP | Graphics.LEFT);
      } else if (index == 2) {
         graphics.drawImage(this.images[0], 25, yOff + 1 - 16, Graphics.TOP | Graphics.LEFT);
      }

   }

   public void update() {
      // The timer keeps calling this while paused, but no state advances.
      if (this.paused) return;
      // Race and round are unpacked from `progress`, as in `buildScreen`.
      int race = this.progress >> 4 & 15;
      int round = this.progress & 15;
      ++this.frame;
      switch (this.state) {
         case 0:
            // The splash ends on any key or once `frameCount` passes 36.
            if (this.consumeKeys() || GameScreen2.frameCount > 36) this.showScreen((byte)1);
            break;
         case 6:
         case 7:
         case 8:
            // With `speed` 8 the sprite moves 4 pixels per tick, and with 5 it moves 2. Past x 128
            // it reappears off the left edge.
            this.scroll += this.speed >> 1;
            if (this.scroll > 128) this.scroll = -this.sprites[0].frameWidth;

            this.sprites[0].nextFrame();
            GameScreen2.updateFlakes();
            GameScreen2.spawnFlakes(GameScreen2.randomBelow(96) + 16,
                                    GameScreen2.randomBelow(30) + 30,
                                    (short)(61440 + ((GameScreen2.randomBelow(8) + 8) << 8) +
                                            ((GameScreen2.randomBelow(8) + 8) << 4) +
                                            GameScreen2.randomBelow(16)));
            // Any key, or a `frameCount` above 720, returns to the menu.
            if (this.consumeKeys() || GameScreen2.frameCount > 720) this.showScreen((byte)1);
            break;
         case 9:
         default:
            break;
         case 10:
            // Key flag 13 pages back and flag 5 pages forward. The demo script advances only while
            // the canvas is shown, not while a text form is.
            if (this.keyPressed[13]) {
               this.turnHelpPage(false); this.showScreen((byte)10);
            } else if (this.keyPressed[5]) {
               this.turnHelpPage(true); this.showScreen((byte)10);
            } else if (this.display.getCurrent() == this.canvas) {
               this.tickAnimation();
            }
            break;
         case 11:
            if (this.gameScene != null) {
               this.gameScene.handleInput();
            } else if (this.raceScreen != null) this.raceScreen.handleInput();
            else if (this.gameScreen != null) this.gameScreen.handleInput();
            else if (this.puzzleScreen != null) this.puzzleScreen.handleInput();
            break;
         case 12:
            break;
         case 13:
            // After a race, the next race starts unless race + 1 hits a round boundary,
            // `racesPerRound × (round + 1)`, which opens the standings. For example, with 3 per
            // round in round 0, races 0 and 1 go to 14 and race 2 goes to 16.
            if (race + 1 <= levelPlan[this.stage].length && race + 1 != racesPerRound[this.stage] * (round + 1)) this.showScreen((byte)14);
            else this.showScreen((byte)16);
            break;
         case 14:
            break;
         case 15:
            if (this.frames == null) {
               this.sprites[2].nextFrame(); this.sprites[3].nextFrame();
               if (GameScreen2.frameCount % 10 == 0) {
                  this.sprites[1].nextFrame();
               }
            } else {
               for (int i = 0; i < 3; ++i) {
                  if (this.sprites[i] != null) {
                     // Each slot steps through its sequence with a phase offset of `i`, so the
                     // three figures do not move in step.
                     this.sprites[i].frameIndex = this.frames[i][(i + GameScreen2.frameCount) % this.frames[i].length];
                  }

                  if (this.sprites[i + 6] != null) this.sprites[i + 6].nextFrame();
               }

               GameScreen2.updateFlakes();
               GameScreen2.spawnFlakes(GameScreen2.randomBelow(96) + 16,
                                       GameScreen2.randomBelow(60) + 8,
                                       (short)(61440 + ((GameScreen2.randomBelow(8) + 8) << 8) +
                                               ((GameScreen2.randomBelow(8) + 8) << 4) +
                                               GameScreen2.randomBelow(16)));
            }

            // Any key, or a `frameCount` above 1440, ends the podium. A total equal to the stage
            // best, newly set or tied, shows that stage's best-score screen; otherwise the menu
            // opens.
            if (this.consumeKeys() || GameScreen2.frameCount > 1440) {
               if (this.ranking[0] == this.bestScores[this.stage]) {
                  this.showScreen((byte)(6 + this.stage));
               } else {
                  this.showScreen((byte)1);
               }
            }
            break;
         case 16:
            // Key flags 12 and 13 leave the standings for the menu. Otherwise each row's offset
            // falls by 3 per tick and stops at -3, the first value at or below -2.
            if (!this.keyPressed[12] && !this.keyPressed[13]) {
               for (int i = 0; i < 6; ++i) {
                  if (this.standings[i * 3 + 2] > -2) this.standings[i * 3 + 2] -= 3;
               }

               if (this.consumeKeys() || GameScreen2.frameCount > 360) {
                  this.standingsShown = false;
                  // After the stage's last race the podium opens; otherwise the next race starts.
                  if (race + 1 >= levelPlan[this.stage].length) {
                     this.showScreen((byte)15);
                  } else {
                     this.showScreen((byte)14);
                  }
               }

               GameScreen2.lastFrameTime = 0; break;
            }

            this.showScreen((byte)1);
      }

   }

   public void repaintCanvas() {
      // Acts only while the canvas is the current screen.
      if (this.display.getCurrent() == this.canvas) this.canvas.clearPressed();
   }

   /**
    * Fills the screen, draws a title band from y 2 to 17 with the title centred in it, and adds
    * 15×16 corner art on both sides.
    */
   public void drawHeader(Graphics graphics, Image imgBg, Image imgTitle) {
      graphics.setColor(-13415583);
      graphics.fillRect(0, 0, 128, 128);
      graphics.setColor(-13382480);
      graphics.drawLine(0, 1, 128, 1);
      graphics.drawLine(0, 19, 128, 19);
      graphics.setColor(-1);
      graphics.fillRect(0, 2, 128, 16);
      // For example, a title 10 pixels high is placed at y 2 + 3 = 5.
      graphics.drawImage(imgTitle, 128 - imgTitle.getWidth() >> 1, 2 + (16 - imgTitle.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 2, 15, 16); graphics.drawImage(imgBg, 0, 2, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(113, 2, 15, 16);
      // Flipping both ways mirrors the left-corner art for the right corner.
      DirectUtils.getDirectGraphics(graphics).drawImage(imgBg, 90, -12, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
      graphics.setClip(0, 0, 128, 128);
   }

   /**
    * Draws six digit cells 14 pixels apart. Each cell is first repainted from `src` columns 15–27,
    * and its digit is drawn `off` pixels lower, so digits slide up as `off` falls. Cells with
    * `off` of 16 or more stay blank.
    */
   public void drawDigits(Graphics target, Image src, int value, int x, int y, int off) {
      int divisor = 100000; boolean leading = true;
      for (int col = 0; col < 84; col += 14) {
         target.setClip(x + col, y, 13, 16); target.drawImage(src, x + col - 15, y, Graphics.TOP | Graphics.LEFT);
         // Leading zeros stay blank. For example, 4250 draws only the last four cells, and 0 draws
         // none.
         int digit = value / divisor;
         if (leading && digit != 0) leading = false;
         if (!leading && off < 16) drawGlyph(target, x + col, y + off, digit);
         value -= digit * divisor; divisor /= 10;
      }

   }

   // Each glyph byte holds two pixel rows: the high nibble and then the low nibble
   public void drawGlyph(Graphics graphics, int x, int y, int digit) {
      graphics.setColor(-17373);
      // Pixels are 2×2 squares on a 3-pixel pitch, so a 4-pixel glyph row spans 11 pixels.
      int px = x + 1; int py = y + 1; int glyphStart = digit * 3;
      int row;
      int bit;
      for (row = 0; row < 3; ++row) {
         for (bit = 0; bit < 4; ++bit) {
            if ((digitFont[glyphStart + row] >> 7 - bit & 1) == 1) {
               graphics.fillRect(px, py, 2, 2);
            }

            px += 3;
         }

         px = x + 1; py += 3; int lowX = x + 1;
         for (bit = 0; bit < 4; ++bit) {
            if ((digitFont[glyphStart + row] >> 3 - bit & 1) == 1) {
               graphics.fillRect(lowX, py, 2, 2);
            }

            lowX += 3;
         }

         py += 3;
      }

   }

   /**
    * Turns a six-digit value into five 32-bit pixel rows and draws them bit by bit. `shift` slides
    * the rows horizontally for the in and out animation.
    */
   public void drawScore(Graphics graphics, Image image, int x, int y, int value, int shift, boolean shiftOnly) {
      graphics.setColor(-17373);
      int divisor = 100000;
      boolean leading = true; int padding = 0;

      int i;
      for (i = 0; i < 6; ++i) {
         int digit = value / divisor;
         // A value of 0 never enters this branch, so all six digits stay 0 and no padding is
         // added.
         if (value > 0) {
            if (leading && digit != 0) leading = false;
            else if (leading) {
               // Leading zeros use the blank glyph 10
               padding += 2; digit = 10;
            }
         }

         this.digits[i] = digit;
         // The blank glyph 10 subtracts nothing. For example, 4250 gives 10, 10, 4, 2, 5, 0 with
         // padding 4.
         value -= (digit > 9 ? 0 : digit) * divisor;
         divisor /= 10;
      }

      for (i = 0; i < 3; ++i) {
         int pair = i << 1;

         // `packed[r × 3 + i]` holds pixel row r of digit pair i, with the first digit in the high
         // nibble. Rows 0 to 4 come from glyph bytes 0, 0, 1, 1 and 2, taking the high nibble and
         // then the low nibble.
         this.packed[i] = (byte)((digitFont[this.digits[pair] * 3] & 240) + ((digitFont[this.digits[pair + 1] * 3] & 240) >> 4));
         this.packed[i + 3] = (byte)(((digitFont[this.digits[pair] * 3] & 15) << 4) + (digitFont[this.digits[pair + 1] * 3] & 15));
         this.packed[i + 6] = (byte)((digitFont[this.digits[pair] * 3 + 1] & 240) + ((digitFont[this.digits[pair + 1] * 3 + 1] & 240) >> 4));
         this.packed[i + 9] = (byte)(((digitFont[this.digits[pair] * 3 + 1] & 15) << 4) + (digitFont[this.digits[pair + 1] * 3 + 1] & 15));
         this.packed[i + 12] = (byte)((digitFont[this.digits[pair] * 3 + 2] & 240) + ((digitFont[this.digits[pair + 1] * 3 + 2] & 240) >> 4));
      }

      // Eight background cells are repainted from `image` before the digits are drawn over them.
      for (i = 0; i < 8; ++i) {
         graphics.setClip(x + i * 12, y, 13, 16);
         graphics.drawImage(image, x + i * 12 - 15, y, Graphics.TOP | Graphics.LEFT);
      }

      // 32 bits on a 3-pixel pitch span 96 pixels, so a 97-pixel clip holds one row.
      graphics.setClip(x, y, 97, 16); graphics.setColor(-17373);
      int py = y + 1;
      int px = x + 1;

      for (int row = 0; row < 5; ++row) {
         int base = row * 3;
         // Each digit takes four bits followed by an empty bit, which leaves a one-pixel column
         // between digits. The top nibble starts at bit 30 and the last nibble ends at bit 2.
         this.rows[row] = ((this.packed[base] & 240) << 23) + ((this.packed[base] & 15) << 22) + ((this.packed[base + 1] & 240) << 13) + ((this.packed[base + 1] & 15) << 12) + ((this.packed[base + 2] & 240) << 3) + ((this.packed[base + 2] & 15) << 2);
         // Each leading blank rotates the row left two bits, moving the remaining digits about
         // half of their five-bit cell to centre the number.
         this.rows[row] = rotateLeft(this.rows[row], padding);
         // With `shiftOnly`, bits pushed off the edge are lost and zeros enter. Otherwise they
         // wrap around to the other side.
         if (!shiftOnly) {
            if (shift < 0) this.rows[row] = rotateLeft(this.rows[row], -shift);
            else this.rows[row] = rotateRight(this.rows[row], shift);
         } else if (shift < 0) this.rows[row] <<= -shift;
         else this.rows[row] >>>= shift;

         // Bit 31 is the leftmost pixel.
         for (int bit = 31; bit >= 0; --bit) {
            if ((this.rows[row] >> bit & 1) == 1) {
               graphics.fillRect(px, py, 2, 2);
            }

            px += 3;
         }

         px = x + 1; py += 3;
      }

   }

   public static final int rotateLeft(int value, int count) {
      // For example, `rotateLeft(1, 4)` sets count to 28 and returns 1 << 4 | 1 >> 28, which is
      // 16.
      count = 32 - count & 31; return value << 32 - count | value >> count;
   }

   public static final int rotateRight(int value, int count) {
      // For example, `rotateRight(16, 4)` returns 16 << 28, which overflows to 0, OR 16 >> 4,
      // which is 1.
      count &= 31; return value << 32 - count | value >> count;
   }

   /**
    * The image is sized to the string's width and the font's height, so `fonts` must already be
    * set up by `startApp`.
    */
   public static Image renderText(String text, int fontIndex, int background, int foreground) {
      Image image = Image.createImage(fonts[fontIndex].stringWidth(text), fonts[fontIndex].getHeight());
      Graphics graphics = image.getGraphics(); graphics.setFont(fonts[fontIndex]);
      graphics.setColor(background); graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
      graphics.setColor(foreground); graphics.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
      return image;
   }

   /**
    * Changes the mutable image in place and returns it. `colorsFrom[0]` becomes racer `index`'s
    * second colour and `colorsFrom[1]` its first. `index` must be 0 to 8 to stay inside
    * `colorsTo`.
    */
   public static Image recolorImage(Image image, int index) {
      int width = image.getWidth(); int height = image.getHeight();
      short[] line = new short[width];
      DirectGraphics dg = DirectUtils.getDirectGraphics(image.getGraphics());

      for (int y = 0; y < height; ++y) {
         // The row buffer is cleared before each read.
         for (int i = 0; i < line.length; ++i) line[i] = 0;

         dg.getPixels(line, 0, width, 0, y, width, 1, DirectGraphics.TYPE_USHORT_4444_ARGB);

         for (int x = 0; x < width; ++x) {
            if (line[x] == colorsFrom[0]) line[x] = colorsTo[(index << 1) + 1];
            else if (line[x] == colorsFrom[1]) {
               line[x] = colorsTo[index << 1];
            }
         }

         dg.drawPixels(line, true, 0, width, 0, y, width, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
      }

      return image;
   }

   public SpriteSheet recolorSprite(SpriteSheet sprite, int index) {
      // Uses the same colour mapping as `recolorImage`, applied to a sprite sheet's colour data.
      sprite.replaceColor(colorsFrom[0], colorsTo[(index << 1) + 1]);
      sprite.replaceColor(colorsFrom[1], colorsTo[index << 1]);
      return sprite;
   }

   public static Image loadImage(int offset, int length) {
      // Decodes image bytes from the loaded resource, so the matching `loadResource` call must
      // come first.
      return Image.createImage(resourceData, offset, length);
   }

   public static Image createPixelImage(int width, int height, int argb) {
      // An ARGB fill of 0 leaves the new image fully transparent, ready for a sprite to be drawn
      // on it.
      return DirectUtils.createImage(width, height, argb);
   }

   // Resources are stored as /a, /b, ... by index; -1 releases the loaded data
   public static void loadResource(byte resourceIndex) {
      if (resourceIndex == -1) {
         resourceData = null;
      } else if (loadedResource != resourceIndex) {
         // The array is sized exactly from `resourceSizes`, so the table must match each file's
         // length.
         resourceData = new byte[resourceSizes[resourceIndex]];
         final String path = "/" + (char)(97 + resourceIndex);
         try {
            // The path is absolute, so it resolves from the root of the application's resources
            // whichever class loads it.
            final DataInputStream resourceStream =
                    new DataInputStream("".getClass().getResourceAsStream(path));

            // The stream may hand the data over in several chunks; a file shorter than
            // resourceSizes gives leaves the rest of the array zero.
            try {
               resourceStream.readFully(resourceData);
            } finally {
               resourceStream.close();
            }
         } catch (IOException e) {
         }

      }
      // The index is recorded even when reading failed, and a failed read leaves the array
      // zero-filled.
      loadedResource = resourceIndex;
   }

   public static DataInputStream openStream(int offset, int length) {
      // Returns a stream over one slice of `resourceData` that can be read after a later release,
      // because the stream keeps the array.
      return new DataInputStream(new ByteArrayInputStream(resourceData, offset, length));
   }

   // soundTable holds (offset, length) pairs into resource 7
   public void loadSounds() {
      // Resource 7 holds the tone data, and `soundTable`'s 20 ints give ten sounds.
      loadResource((byte)7); this.sounds = new Sound[soundTable.length >> 1];

      for (int i = 0; i < this.sounds.length; i++) {
         byte[] data = new byte[soundTable[(i << 1) + 1]];

         System.arraycopy(resourceData, soundTable[i << 1], data, 0, data.length);
         // Each sound copies its bytes out of the resource before the resource is released. The
         // gain is set to 180.
         this.sounds[i] = new Sound(data, Sound.FORMAT_TONE); this.sounds[i].setGain(180);
      }

      this.playingSound = -1; loadResource((byte)-1);
   }

   /**
    * A new sound starts only when the last one started has stopped. A request made during playback
    * is dropped, not queued.
    */
   public void playSound(int index, int loops) {
      if (this.playingSound == -1 || this.sounds[this.playingSound].getState() != Sound.SOUND_PLAYING) {
         this.sounds[index].play(loops);
         this.playingSound = (byte)index;
      }

   }

   public void stopSound() {
      // Only the last sound started is checked and stopped.
      if (this.playingSound != -1 && this.sounds[this.playingSound].getState() == Sound.SOUND_PLAYING) {
         this.sounds[this.playingSound].stop();
      }

   }

   public void vibrate(int duration) {
      try {
         // Vibrates at level 80 for `duration` milliseconds. Any exception, such as on a device
         // without vibration, is ignored.
         DeviceControl.startVibra(80, duration);
      } catch (Exception e) {
      }

   }

}
