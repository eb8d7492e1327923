import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Numbered resources and the drawing helpers the screens share. Resource id n is the file
 * "/n.bin" in the jar; ImageLoader states the formats of the files read here.
 */
public final class ResourceLoader {

  public static String prefix;
  public static DataInputStream section;
  public static ImageLoader bitStream;

  public static final void initialize() {
    prefix = "/";
  }

  public static final void prepare() {
    // No section or bit stream is open when the engine starts.
    close();
    bitStream = null;
  }

  public static final InputStream open(final int id) {
    return ResourceLoader.class.getResourceAsStream(prefix + id + ".bin");
  }

  /**
   * The whole resource, or null when the jar has no such resource.
   */
  public static final byte[] load(final int id) {
    try {
      InputStream in = open(id);
      if (in == null) return null;
      byte[] buffer = new byte[1024];
      int length = 0;
      int n;
      while ((n = in.read(buffer, length, buffer.length - length)) > 0) {
        length += n;
        if (length == buffer.length) {
          byte[] grown = new byte[length << 1];
          System.arraycopy(buffer, 0, grown, 0, length);
          buffer = grown;
        }
      }
      in.close();
      byte[] data = new byte[length];
      System.arraycopy(buffer, 0, data, 0, length);
      return data;
    } catch (IOException err) {
      return null;
    }
  }

  public static final void close() {
    try {
      if (section != null) section.close();
    } catch (IOException err) {
    }
    section = null;
  }

  /**
   * A section is a run of fixed-size records; readBytes reads the next one into the buffer.
   */
  public static final void beginSection(final int id) {
    close();
    section = new DataInputStream(open(id));
  }

  public static final void readBytes(final byte[] record, final int offset) {
    try {
      section.readFully(record, offset, record.length - offset);
    } catch (IOException err) {
    }
  }

  public static final void endSection() {
    close();
  }

  /**
   * A counted table: a 16-bit row count, then the rows. readTable reads them and closes.
   */
  public static final int readCount(final int id) {
    beginSection(id);
    try {
      return section.readUnsignedShort();
    } catch (IOException err) {
      return 0;
    }
  }

  public static final void readTable(final byte[] table, final int rows, final int width) {
    readBytes(table, 0);
    endSection();
  }

  public static final int readLength(final int id) {
    bitStream = new ImageLoader(id);
    return bitStream.readHeader();
  }

  public static final int readBitsValue(final int count) {
    return bitStream.readBits(count);
  }

  /**
   * Picks one of the theme seeds of resource 2 at random.
   */
  public static final int readSeed() {
    return Engine.nextRandom() % new ImageLoader(2).readHeader();
  }

  /**
   * Bits are numbered from the top bit of data[0] on, so a byte-aligned 8-bit read is the
   * unsigned byte and longer values are big-endian.
   */
  public static final int readBits(final byte[] data, final int offset, final int count) {
    int value = 0;
    for (int bit = offset; bit < offset + count; bit++) {
      value = (value << 1) | ((data[bit >> 3] >> (7 - (bit & 7))) & 1);
    }
    return value;
  }

  public static final void writeBits(final byte[] data, final int offset, final int count, final int value) {
    for (int bit = offset + count - 1, v = value; bit >= offset; bit--, v >>= 1) {
      int mask = 1 << (7 - (bit & 7));
      if ((v & 1) != 0) data[bit >> 3] |= mask;
      else data[bit >> 3] &= ~mask;
    }
  }

  /**
   * A palette code is a 3-3-2 RGB byte; each shade step darkens the colour by an eighth.
   */
  public static final int paletteColor(final int code, final int shade) {
    int r = ((code >> 5) & 7) * 255 / 7;
    int g = ((code >> 2) & 7) * 255 / 7;
    int b = (code & 3) * 255 / 3;
    int keep = 8 - shade;
    return ((r * keep >> 3) << 16) | ((g * keep >> 3) << 8) | (b * keep >> 3);
  }

  /**
   * Multiplies each channel by the seed's channel; a seed of 0 leaves the colour as it is.
   */
  public static final int tint(final int color, final int seed) {
    if (seed == 0) return color;
    int result = color & 0xff000000;
    for (int shift = 0; shift < 24; shift += 8) {
      result |= ((((color >> shift) & 255) * (((seed >> shift) & 255) + 1)) >> 8) << shift;
    }
    return result;
  }

  public static final void fillCircle(Graphics g, int x, int y, int radius, int color) {
    g.setColor(color);
    g.fillArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
  }

  public static final void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outline) {
    g.setColor(outline);
    g.drawString(text, x - 1, y, 20);
    g.drawString(text, x + 1, y, 20);
    g.drawString(text, x, y - 1, 20);
    g.drawString(text, x, y + 1, 20);
    g.setColor(color);
    g.drawString(text, x, y, 20);
  }

  public static final void drawPanel(Graphics g, int x, int y, int width, int height, int fill, int border, int thickness) {
    g.setColor(border);
    g.fillRect(x, y, width, height);
    g.setColor(fill);
    g.fillRect(x + thickness, y + thickness, width - (thickness << 1), height - (thickness << 1));
  }

  public static final void drawHighlight(Graphics g, int x, int y, int width, int height, int color) {
    g.setColor(color);
    g.fillRoundRect(x, y, width, height, height >> 1, height >> 1);
  }

  /**
   * Repeats the region (sx, sy, w, h) from (x, y) up to (toX, toY): along x when the two x
   * differ, else along y.
   */
  public static final void drawImageTiles(Graphics g, Image image, int x, int y, int toX, int toY, int sx, int sy, int w, int h, int transform) {
    if (w <= 0 || h <= 0) return;
    do {
      Engine.drawImageRegion(g, image, x, y, sx, sy, w, h, transform);
      if (x < toX) x += w;
      else y += h;
    } while (x < toX || y < toY);
  }

  /**
   * Engine.images[to] becomes a mutable copy of a region of Engine.images[from].
   */
  public static final void copyImageRegion(int from, int to, int x, int y, int w, int h, int transform) {
    Image copy = Image.createImage(w, h);
    copy.getGraphics().drawRegion(Engine.images[from], x, y, w, h, transform, 0, 0, 20);
    Engine.images[to] = copy;
  }
}
