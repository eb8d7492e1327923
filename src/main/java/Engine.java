/*
 * Holds the shared game state, key-to-event mapping, save data, fonts, drawing helpers, random
 * numbers and MIDI players as static fields and methods that every screen subclass reads and
 * overrides. startEngine must run first: it loads the lookup tables and the save record and sets
 * up the fonts that the later calls depend on. Key codes pass through lookupCode into
 * pendingEvent, which setPressed and releaseKey later clear. Save data is one byte array that is
 * read and written by byte offset and kept as record 1 of the "Rms" record store.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Engine {

  /**
   * Current screen state; setState also resets frame to -1 and reseeds the random generator.
   */
  public static int state;
  public static int soundOn;
  public static int frame;
  public static int screenWidth;
  public static int screenHeight;
  public static Image[] images;
  public static byte[] saveData;
  public static int[] codes;
  public static byte[] codeIndexes;
  public static byte[] sequenceTable;
  public static int tableOffset;
  /**
   * Event for the current key, or -1 when none; an unmapped key also yields -1, because loadTables
   * fills empty table entries with -1.
   */
  public static int pendingEvent;
  /**
   * 0 right after lookupCode maps a key, 1 once setPressed runs, 2 after releaseKey.
   */
  public static int pressState;
  public static int progress;
  public static MainCanvas host;
  public static int randomA;
  public static int randomB;
  public static Font[] fonts;
  public static Player[] players;
  public static int lastSound = -1;

  /**
   * The order is required: the loaders and tables come before the save, and the save must be
   * loaded before its marker byte is checked and the record written back.
   */
  public final static void startEngine(final int width, final int height, final MainCanvas gameHost) {
    screenWidth = width;
    screenHeight = height;
    host = gameHost;
    pendingEvent = -1;
    images = new Image[29];
    ResourceLoader.initialize();
    ResourceLoader.prepare();
    loadTables();
    saveData = new byte[318];
    loadSave();
    // readBits(199, 1) reads the single byte at offset 199; any value other than 100 clears byte
    // 224 before the record is saved.
    if (readBits(199, 1) != 100) writeBits(224, 1, 0);
    saveRecord();
    fonts = new Font[4];
    fonts[1] = Font.getFont(0, 1, 8);
    fonts[2] = Font.getFont(0, 1, 8);
    fonts[3] = Font.getFont(0, 1, 8);
    // Slot 0 is the active font, so selectFont(3) copies preset 3 into it.
    selectFont(3);
  }

  /**
   * Default hooks do nothing and are meant to be overridden by each screen subclass.
   */
  public int update() {
    return -1;
  }

  public void paint(Graphics context) {
  }

  public void drawOverlay(Graphics context) {
  }

  public void tick() {
  }

  public void onPause() {
  }

  /**
   * Each resource starts with a byte length, which is read before its data.
   */
  public final static void loadTables() {
    ImageLoader reader;

    reader = ImageLoader.open(42);
    // The length is in bytes, so shifting it right by 2 gives the int count; 88 bytes give 22
    // codes.
    codes = reader.readInts(reader.readInt() >> 2);
    reader = ImageLoader.open(48);
    codeIndexes = reader.readBytes(reader.readInt());
    reader = ImageLoader.open(41);
    reader.readInt();
    sequenceTable = new byte[504];
    // Entries that no pair sets stay -1, which means no event.
    for (int i = 0; i < 504; i++) sequenceTable[i] = -1;
    // eight banks of 63 entries, each stored as (index, value) pairs
    int code = 0;
    for (int i = 0; i < 8; i++) {
      int count = reader.readByte() & 255;
      for (int j = 0; j < count; j++) {
        // In bank 2 (code 126), a pair (5, 9) stores 9 at sequenceTable[131].
        sequenceTable[code + (reader.readByte() & 255)] = (byte) (reader.readByte() & 255);
      }

      code += 63;
    }
  }

  /**
   * Bank 3 starts at entry 189; lookupCode adds this offset to each key's column.
   */
  public final static void setTableBank(final int bank) {
    tableOffset = bank * 63;
  }

  /**
   * Matches the key against the first 22 codes, then looks up the event for that code's column in
   * the current bank.
   */
  public final static void lookupCode(int key) {
    if ((key == 42) && (state == 32)) {
      return;
    }
    if ((key == 48) && (state == 64)) {
      return;
    }
    // Key -11 is handled exactly like key -7.
    if (key == -11) key = -7;
    for (int entryIndex = 0; entryIndex < 22; entryIndex++) {
      if (codes[entryIndex] == key) {
        // The byte is masked to 0..255 so columns above 127 do not turn negative.
        pendingEvent = sequenceTable[tableOffset + (codeIndexes[entryIndex] & 255)];
        pressState = 0;
        return;
      }
    }
  }

  /**
   * If the key was already released (state 2), the pending event is dropped; otherwise the key is
   * marked as held.
   */
  public final static void setPressed(final int key) {
    if (pressState == 2) {
      pendingEvent = -1;
    } else {
      pressState = 1;
    }
  }

  /**
   * A key that was held has its event cleared on release, so a mapped event lasts from lookup
   * until the key is released.
   */
  public final static void releaseKey() {
    if (pressState == 1) pendingEvent = -1;
    pressState = 2;
  }

  public final void setState(final int value) {
    state = value;
    frame = -1;
    resetTimer();
  }

  public final void requestState(int newState) {
    host.changeState(newState);
  }

  /**
   * Clears the timing and input state so a new screen starts with no pending event, then releases
   * the images the loader keeps.
   */
  public final void reset() {
    frame = -1;
    progress = 0;
    pressState = 2;
    pendingEvent = -1;
    ImageLoader.releaseAll();
  }

  /**
   * Slots 0 to 8 are kept and slots 9 to 28 are dropped; the save record is written afterwards.
   */
  public void clearImages() {
    for (int imageIndex = 9; imageIndex < 29; imageIndex++) {
      images[imageIndex] = null;
    }

    saveRecord();
  }

  public final static void setHostValue(final int value) {
    host.value = value;
  }

  public final static void selectFont(final int preset) {
    fonts[0] = fonts[preset];
  }

  public final void applyFont(Graphics context) {
    context.setFont(fonts[0]);
  }

  public final int measureText(final String text) {
    return fonts[0].stringWidth(text);
  }

  public final int fontHeight() {
    return fonts[0].getHeight();
  }

  public final static void loadImage(final int slot, final int bank, final int index) {
    images[slot] = ImageLoader.loadImage(bank, index);
  }

  /**
   * Offsets and counts are in bytes and become bits by shifting left by 3, so (199, 1) reads bits
   * 1592 to 1599.
   */
  public final static int readBits(final int index, final int count) {
    return ResourceLoader.readBits(saveData, index << 3, count << 3);
  }

  public final static void writeBits(final int index, final int count, final int value) {
    ResourceLoader.writeBits(saveData, index << 3, count << 3, value);
  }

  /**
   * An empty store receives the current saveData as record 1; otherwise record 1 replaces saveData
   * in full, so its length comes from the store.
   */
  public final static void loadSave() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("Rms", true);
      if (store.getNumRecords() == 0) {
        store.addRecord(saveData, 0, saveData.length);
      } else {
        saveData = store.getRecord(1);
      }

      store.closeRecordStore();
    } catch (RecordStoreException err) {
      // A failed read or write still closes the store it opened.
      try {
        if (store != null) store.closeRecordStore();
      } catch (RecordStoreException closed) {
      }
    }

  }

  /**
   * Writes saveData as record 1, adding the record if the store is empty, then asks the VM to
   * collect garbage.
   */
  public final static void saveRecord() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("Rms", true);
      if (store.getNumRecords() == 0) {
        store.addRecord(saveData, 0, saveData.length);
      } else {
        store.setRecord(1, saveData, 0, saveData.length);
      }

      store.closeRecordStore();
    } catch (RecordStoreException err) {
      // A failed read or write still closes the store it opened.
      try {
        if (store != null) store.closeRecordStore();
      } catch (RecordStoreException closed) {
      }
    }

    System.gc();
  }

  public final void fillRectColor(Graphics g, int x, int y, int w, int h, int rgb) {
    g.setColor(rgb);
    g.fillRect(x, y, w, h);
  }

  public final void drawText(Graphics g, String s, int x, int y, int rgb) {
    g.setColor(rgb);
    g.drawString(s, x, y, 0);
  }

  public final void fillTriangle(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2, int rgb) {
    g.setColor(rgb);
    g.fillTriangle(x0, y0, x1, y1, x2, y2);
  }

  /**
   * Two triangles share the edge from point 1 to point 2, so points 0 and 3 must lie on opposite
   * sides of that diagonal.
   */
  public final void fillQuad(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3, int rgb) {
    g.setColor(rgb);
    g.fillTriangle(x0, y0, x1, y1, x2, y2);
    g.fillTriangle(x1, y1, x3, y3, x2, y2);
  }

  public final static void drawImageRegion(Graphics g, Image image, int x, int y, int sx, int sy, int w, int h, int transform) {
    int clipX;
    int clipY;
    int clipW;
    int clipH;

    clipX = g.getClipX();
    clipY = g.getClipY();
    clipW = g.getClipWidth();
    clipH = g.getClipHeight();
    // draw only when the region overlaps the clip
    if ((x < clipX + clipW) && (x + w >= clipX) && (y < clipY + clipH) && (y + h >= clipY)) {
      if (sx >= 4000) sx = 120;
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the region's top-left corner.
      g.drawRegion(image, sx, sy, w, h, transform, x, y, 20);
    }
  }

  /**
   * Each state change reseeds the generator from the clock, with randomB set 33 above randomA.
   */
  public final void resetTimer() {
    randomA = (int) System.currentTimeMillis();
    randomB = randomA + 33;
  }

  public final static int nextRandom() {
    randomA += randomB;
    randomA += randomB >> 2;
    randomB ^= randomA;
    randomB += randomA >> 1;
    // The mask keeps the low 27 bits, so results always fall in 0 to 134217727.
    return randomA & 0x7FFFFFF;
  }

  public final int abs(final int value) {
    return value < 0 ? -value : value;
  }

  /**
   * Players 0 to 2 come from resources 7 to 9, so a sound id minus 7 gives its slot; a player
   * whose creation fails is left null.
   */
  public static final void loadPlayers() {
    ImageLoader reader;

    players = new Player[3];
    for (int i = 0; i < 3; i++) {
      reader = ImageLoader.open(7 + i);
      try {
        players[i] = Manager.createPlayer(new ByteArrayInputStream(reader.readBytes(reader.readInt())), "audio/midi");
        players[i].setLoopCount(1);
        players[i].realize();
        players[i].prefetch();
      } catch (Exception err) {
      }

    }
  }

  /**
   * Does nothing unless byte 200 of the save is 1.
   */
  public static final void playSound(final int id) {
    if (readBits(200, 1) != 1) return;
    try {
      // The player is stopped before it starts, unless id 8 repeats right after id 8, so that
      // track keeps playing rather than restarting.
      if ((id != 8) || (id == 8 && lastSound != 8)) {
        if (players[id - 7] != null) {
          players[id - 7].stop();
        }
      }
      players[id - 7].start();
      lastSound = id;
    } catch (Exception err) {
    }
  }

  public static final void stopAllSounds() {
    if (readBits(200, 1) != 1 || players == null) return;
    for (int i = 0; i < players.length; i++) {
      if (players[i] != null) {
        try {
          players[i].stop();
        } catch (Exception err) {
        }

      }
    }
  }

  public static final void playMusic(final int id) {
    // Only ids 7 to 9 have a MIDI player; any other id silences the music.
    if ((id >= 7) && (id <= 9)) playSound(id);
    else stopAllSounds();
  }

  public static final void setAudioState(final int audioState) {
    // 2 stops the players and frees their data (Player.REALIZED), 3 prefetches them so the next
    // sound starts at once (Player.PREFETCHED).
    if (readBits(200, 1) != 1 || players == null) return;
    for (int i = 0; i < players.length; i++) {
      try {
        if (players[i] == null) continue;
        if (audioState == 2) players[i].deallocate();
        else if (audioState == 3) players[i].prefetch();
      } catch (Exception err) {
      }
    }
  }

  public static final void dimScreen(Graphics g) {
    // Every second row is blacked out.
    g.setColor(0);
    for (int y = 0; y < screenHeight; y += 2) g.fillRect(0, y, screenWidth, 1);
  }

  public static final void setFrameDelay(final int ms) {
    MainCanvas.delay = ms;
  }
}
