import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into the folder given as the first argument (the build runs it
 * into target/classes). Numbered resource n is the file "n.bin". Art is blank: transparent PNGs
 * of the size the code cuts regions from.
 *
 * Formats (ResourceLoader and ImageLoader read them):
 * - key tables 41, 42, 48: Engine.loadTables;
 * - image bank: u8 image count, then per image u16 length and a PNG;
 * - bit stream: u16 code count, u8 code width, then the codes, most significant bit first;
 * - counted table: u16 row count, then the rows;
 * - section: fixed-size records one after another;
 * - text pack: u8 font record, u16 record count n, n + 1 u16 start offsets, then glyph codes
 *   (GameTextRenderer.getRecordOffset); glyph font 56: GameTextRenderer.selectRecord;
 * - MIDI 7-9: an int length and a MIDI file.
 */
public final class DataWriter {

  static File folder;

  public static void main(String[] args) throws IOException {
    folder = new File(args[0]);
    folder.mkdirs();
    keys();
    for (int id = 7; id <= 9; id++) write(id, lengthPrefixed(silentMidi()));
    fonts();
    Texts.write();
    images();
    MatchData.write();
    MenuScript.write();
  }

  // ---------------------------------------------------------------- output

  static void write(int id, byte[] data) throws IOException {
    write(id + ".bin", data);
  }

  static void write(String name, byte[] data) throws IOException {
    try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
      out.write(data);
    }
  }

  static final class Bytes extends ByteArrayOutputStream {
    Bytes u8(int v) {
      write(v);
      return this;
    }

    Bytes u16(int v) {
      write(v >> 8);
      write(v);
      return this;
    }

    Bytes u16le(int v) {
      write(v);
      write(v >> 8);
      return this;
    }

    Bytes s32(int v) {
      u16(v >>> 16);
      return u16(v);
    }

    Bytes s32le(int v) {
      u16le(v);
      return u16le(v >>> 16);
    }

    Bytes all(int... values) {
      for (int v : values) write(v);
      return this;
    }

    Bytes all(byte[] values) {
      write(values, 0, values.length);
      return this;
    }
  }

  static byte[] lengthPrefixed(byte[] data) {
    return new Bytes().s32(data.length).all(data).toByteArray();
  }

  static byte[] counted(int width, byte[] rows) {
    return new Bytes().u16(rows.length / width).all(rows).toByteArray();
  }

  static byte[] bitStream(int width, int[] codes) {
    Bytes out = new Bytes().u16(codes.length).u8(width);
    long bits = 0;
    int held = 0;
    for (int code : codes) {
      bits = (bits << width) | (code & ((1L << width) - 1));
      held += width;
      while (held >= 8) {
        out.u8((int) (bits >> (held - 8)));
        held -= 8;
      }
    }
    if (held > 0) out.u8((int) (bits << (8 - held)));
    return out.toByteArray();
  }

  static byte[] png(int width, int height) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
    return out.toByteArray();
  }

  /**
   * A bank of blank images; sizes are width, height pairs.
   */
  static void bank(int id, int... sizes) throws IOException {
    Bytes out = new Bytes().u8(sizes.length / 2);
    for (int i = 0; i < sizes.length; i += 2) {
      byte[] image = png(sizes[i], sizes[i + 1]);
      out.u16(image.length).all(image);
    }
    write(id, out.toByteArray());
  }

  // ---------------------------------------------------------------- keys

  /**
   * Key codes 0 to 21 and the bank index each one reads: digits 0-9, '*', '#', up, down, left,
   * right, fire, left soft, right soft.
   */
  static final int[] KEY_CODES = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -1, -2, -3, -4, -5, -6, -7, 0, 0, 0 };
  static final int UP = 12, DOWN = 13, LEFT = 14, RIGHT = 15, FIRE = 16, LEFT_SOFT = 17, RIGHT_SOFT = 18, STAR = 10, HASH = 11;

  static void keys() throws IOException {
    Bytes codes = new Bytes().s32(KEY_CODES.length * 4);
    for (int code : KEY_CODES) codes.s32(code);
    write(42, codes.toByteArray());
    Bytes indexes = new Bytes().s32(KEY_CODES.length);
    for (int i = 0; i < KEY_CODES.length; i++) indexes.u8(i);
    write(48, indexes.toByteArray());
    // Bank 0 serves title and menus, banks 1 to 6 the match in control schemes 0 to 5.
    Bytes banks = new Bytes();
    for (int bank = 0; bank < 8; bank++) {
      int[][] pairs = bankPairs(bank);
      banks.u8(pairs.length);
      for (int[] pair : pairs) banks.u8(pair[0]).u8(pair[1]);
    }
    byte[] table = banks.toByteArray();
    write(41, new Bytes().s32(table.length).all(table).toByteArray());
  }

  /**
   * Events: 0-7 directions (0 down, 2 right, 4 up, 6 left, odd diagonal), 8 centre, 10 end the
   * match from the pause menu (on '*', which Engine.lookupCode ignores in the match), 11 confirm,
   * 12 back and pause, 20 sprint, 21 pass or charge, 22 shot or slide tackle.
   */
  static int[][] bankPairs(int bank) {
    int[][] directions = { { 2, 4 }, { UP, 4 }, { 8, 0 }, { DOWN, 0 }, { 4, 6 }, { LEFT, 6 }, { 6, 2 }, { RIGHT, 2 },
        { 1, 5 }, { 3, 3 }, { 7, 7 }, { 9, 1 } };
    if (bank == 0) {
      return concat(directions, new int[][] { { 5, 11 }, { FIRE, 11 }, { LEFT_SOFT, 11 }, { RIGHT_SOFT, 12 }, { 0, 8 } });
    }
    if (bank > 6) return new int[0][];
    // The keys 5, 0 and # of each scheme, as GameTextRenderer.applyMark shows them.
    String keyChars = "550#0#0#55#0#0#0550#0#0550#55#0";
    int scheme = bank - 1;
    return concat(directions, new int[][] { { keyIndex(keyChars.charAt(scheme)), 20 },
        { keyIndex(keyChars.charAt(scheme + 6)), 22 }, { keyIndex(keyChars.charAt(scheme + 12)), 21 },
        { FIRE, 11 }, { LEFT_SOFT, 11 }, { RIGHT_SOFT, 12 }, { STAR, 10 } });
  }

  static int keyIndex(char key) {
    return key == '#' ? HASH : key - '0';
  }

  static int[][] concat(int[][] a, int[][] b) {
    int[][] all = new int[a.length + b.length][];
    System.arraycopy(a, 0, all, 0, a.length);
    System.arraycopy(b, 0, all, a.length, b.length);
    return all;
  }

  // ---------------------------------------------------------------- sound

  /**
   * A format 0 MIDI file of one quarter note's rest.
   */
  static byte[] silentMidi() {
    Bytes track = new Bytes().all(0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20, 0x83, 0x60, 0xFF, 0x2F, 0x00);
    byte[] events = track.toByteArray();
    return new Bytes().all('M', 'T', 'h', 'd').s32(6).u16(0).u16(1).u16(96)
        .all('M', 'T', 'r', 'k').s32(events.length).all(events).toByteArray();
  }

  // ---------------------------------------------------------------- glyph fonts

  /**
   * Characters of the glyph codes 36-91 and 118-226 (GameTextRenderer.decodeChar); code 45 is the
   * space. Unused codes stay 0; a byte 255 ends the table (GameTextRenderer.encodeChar).
   */
  static final String GLYPH_CHARS = ".,:;-/!?'\u0000()*+%#<>=&\"_@";
  static final int[] FONT_IMAGES = { 43, 44 };

  static void fonts() throws IOException {
    int count = FONT_IMAGES.length;
    Bytes out = new Bytes();
    int recordSize = 6 + 165 * 2 + 1;
    for (int i = 0; i < count; i++) out.u16le(count * 2 + i * recordSize);
    for (int i = 0; i < count; i++) {
      out.u16le(FONT_IMAGES[i]).u8(6).u8(6).u8(8).u8(10);
      for (int entry = 0; entry < 165; entry++) out.u16le(entry < GLYPH_CHARS.length() ? GLYPH_CHARS.charAt(entry) : 0);
      out.u8(255);
    }
    write(56, out.toByteArray());
  }

  /**
   * The glyph code of a character: digits 0-9, capitals 10-35, small letters 92-117, space 45,
   * the rest from GLYPH_CHARS.
   */
  static int glyph(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'A' && c <= 'Z') return c - 'A' + 10;
    if (c >= 'a' && c <= 'z') return c - 'a' + 92;
    int entry = GLYPH_CHARS.indexOf(c);
    if (c == ' ' || entry < 0) return 45;
    return entry + 36 > 91 ? entry + 36 + 26 : entry + 36;
  }

  static byte[] glyphs(String text) {
    byte[] codes = new byte[text.length()];
    for (int i = 0; i < codes.length; i++) codes[i] = (byte) glyph(text.charAt(i));
    return codes;
  }

  static byte[] textPack(int font, String[] records) {
    Bytes data = new Bytes();
    Bytes out = new Bytes().u8(font).u16(records.length);
    for (String record : records) {
      out.u16(data.size());
      data.all(glyphs(record));
    }
    out.u16(data.size());
    return out.all(data.toByteArray()).toByteArray();
  }

  // ---------------------------------------------------------------- images

  static void images() throws IOException {
    write("infusio.png", png(100, 40));
    write("INTERFACE_IMAGE_TITLE_MidRes.png", png(150, 60));
    write("MENU_IMAGE_FLAGS_LowRes_MidRes.png", png(160, 96));
    // title logo
    bank(49, 128, 48);
    // glyph atlases: 46 cells of 6 by 8 in 5 rows
    for (int id : FONT_IMAGES) bank(id, 276, 40);
    // menu panels: scrollbar thumb, bracket box, key icons, team flags (14 of 20 by 16 a row)
    bank(99, 8, 59);
    bank(103, 110, 44);
    bank(105, 65, 14);
    bank(106, 280, 32);
    // match: menu cursor, replay mark, minimap, clock cells, clock frame, cursor marks, menu arrows
    bank(38, 36, 11);
    bank(40, 48, 21);
    bank(39, 71, 31);
    bank(33, 95, 95);
    bank(34, 22, 21);
    bank(35, 20, 64);
    bank(37, 9, 100);
    // goals, ball, team kits and keepers: 8 directions of 16 by 24 in 10 poses
    bank(17, 48, 48);
    bank(12, 32, 8);
    bank(13, 128, 240);
    bank(15, 128, 240);
    bank(14, 16, 16);
    // stadium strip and its decor, shootout stand, marks, crowd and roof
    bank(46, 131, 39);
    bank(47, 38, 63);
    bank(18, 84, 36);
    bank(20, 128, 8);
    bank(16, 88, 90);
    bank(19, 44, 26);
  }
}
