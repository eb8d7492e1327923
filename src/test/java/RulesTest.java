import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the start rests on: key lookup, press and release, save bits, glyph text and the
 * resource readers.
 */
public class RulesTest {

  @BeforeClass
  public static void tables() {
    ResourceLoader.initialize();
    Engine.loadTables();
  }

  static int event(int state, int bank, int key) {
    Engine.state = state;
    Engine.setTableBank(bank);
    Engine.pendingEvent = -1;
    Engine.lookupCode(key);
    return Engine.pendingEvent;
  }

  @Test
  public void keysGiveTheEventsOfTheirBank() {
    assertEquals(11, event(1, 0, 53));
    assertEquals(4, event(64, 0, -1));
    assertEquals(12, event(64, 0, -11));
    assertEquals(-1, event(64, 0, 48));
    // control scheme 0: 5 sprint, 0 shot, # pass; scheme 3: 5 shot, 0 pass, # sprint
    assertEquals(20, event(32, 1, 53));
    assertEquals(22, event(32, 1, 48));
    assertEquals(21, event(32, 1, 35));
    assertEquals(22, event(32, 4, 53));
    assertEquals(21, event(32, 4, 48));
    assertEquals(20, event(32, 4, 35));
    assertEquals(-1, event(32, 1, 42));
    assertEquals(1, event(32, 1, 57));
  }

  @Test
  public void anEventLastsFromPressToRelease() {
    Engine.state = 1;
    Engine.setTableBank(0);
    Engine.lookupCode(53);
    Engine.setPressed(53);
    assertEquals(11, Engine.pendingEvent);
    Engine.releaseKey();
    assertEquals(-1, Engine.pendingEvent);
    // a key with no entry after a release drops what is pending
    Engine.pendingEvent = 4;
    Engine.lookupCode(1000);
    Engine.setPressed(1000);
    assertEquals(-1, Engine.pendingEvent);
  }

  @Test
  public void saveBitsAreBigEndianAndByteAligned() {
    byte[] data = new byte[4];
    ResourceLoader.writeBits(data, 8, 24, 0x2A0081);
    assertArrayEquals(new byte[] { 0, 0x2A, 0, (byte) 0x81 }, data);
    assertEquals(0x81, ResourceLoader.readBits(data, 24, 8));
    assertEquals(0x2A0081, ResourceLoader.readBits(data, 8, 24));
    ResourceLoader.writeBits(data, 3, 3, 5);
    assertEquals(5, ResourceLoader.readBits(data, 3, 3));
    assertEquals(0x14, data[0]);
    // a negative value keeps its low bits
    ResourceLoader.writeBits(data, 0, 8, -16);
    assertEquals(240, ResourceLoader.readBits(data, 0, 8));
  }

  @Test
  public void glyphCodesAndWrappedPages() {
    Engine.saveData = new byte[318];
    GameTextRenderer.init(56);
    // a character missing from the second font's table is drawn as a space
    GameTextRenderer.selectRecord(1);
    assertEquals(45, GameTextRenderer.encodeChar('$'));
    GameTextRenderer.selectRecord(0);
    // "AAA AAA AAA" (glyph A is 10, space 45) in 4 and then 12 cells of 6 pixels
    byte[] words = { 10, 10, 10, 45, 10, 10, 10, 45, 10, 10, 10 };
    GameTextRenderer.wrapLines(24, 100, words, 0, words.length);
    assertEquals(3, GameTextRenderer.lineTable[1]);
    GameTextRenderer.wrapLines(72, 100, words, 0, words.length);
    assertEquals(1, GameTextRenderer.lineTable[1]);
    // seven one-letter lines of 10 pixels, three to a 30-pixel page
    byte[] letters = { 10, 45, 10, 45, 10, 45, 10, 45, 10, 45, 10, 45, 10 };
    GameTextRenderer.wrapLines(12, 30, letters, 0, letters.length);
    assertEquals(7, GameTextRenderer.lineTable[1]);
    assertEquals(3, GameTextRenderer.lineTable[2]);
    assertEquals(3, GameTextRenderer.lineTable[0]);
  }

  @Test
  public void resourceReadersFollowTheirFormats() {
    ImageLoader sine = new ImageLoader(32);
    assertEquals(91, sine.readHeader());
    assertEquals(0, sine.nextCode());
    byte[] codes = sine.decode(90);
    assertEquals(128, codes[89] & 255);
    assertEquals(91, ResourceLoader.readLength(32));
    assertEquals(0, ResourceLoader.readBitsValue(8));
    assertEquals(2, ResourceLoader.readBitsValue(8));
    int rows = ResourceLoader.readCount(30);
    byte[] table = new byte[rows * 4];
    ResourceLoader.readTable(table, rows, 4);
    assertEquals(16, rows);
    ResourceLoader.beginSection(23);
    byte[] record = new byte[4];
    ResourceLoader.readBytes(record, 0);
    ResourceLoader.readBytes(record, 0);
    ResourceLoader.endSection();
    assertEquals(5, record[0]);
  }
}
