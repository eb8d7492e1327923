import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Reads a numbered resource from its first bit on, most significant bit first, and loads the
 * image banks.
 *
 * Formats: open() reads big-endian ints and bytes. A bit stream (new ImageLoader(id)) starts with
 * a 16-bit code count and an 8-bit code width, then the codes. An image bank is an 8-bit image
 * count, then per image a 16-bit length and that many bytes of PNG.
 */
public final class ImageLoader {

  public static Hashtable cache = new Hashtable();
  public byte[] data;
  public int position;
  public int codeWidth;

  public ImageLoader(final int id) {
    data = ResourceLoader.load(id);
  }

  public static final ImageLoader open(final int id) {
    return new ImageLoader(id);
  }

  public final int readBits(final int count) {
    int value = ResourceLoader.readBits(data, position, count);
    position += count;
    return value;
  }

  public final int readInt() {
    return readBits(32);
  }

  public final int readByte() {
    return readBits(8);
  }

  public final int[] readInts(final int count) {
    int[] values = new int[count];
    for (int i = 0; i < count; i++) values[i] = readInt();
    return values;
  }

  public final byte[] readBytes(final int count) {
    byte[] values = new byte[count];
    for (int i = 0; i < count; i++) values[i] = (byte) readByte();
    return values;
  }

  public final int readHeader() {
    position = 0;
    int count = readBits(16);
    codeWidth = readBits(8);
    return count;
  }

  public final int nextCode() {
    return readBits(codeWidth);
  }

  public final byte[] decode(final int count) {
    byte[] codes = new byte[count];
    for (int i = 0; i < count; i++) codes[i] = (byte) nextCode();
    return codes;
  }

  /**
   * The low 8 bits of index pick the bank's image; the bits above are the tint seed, which
   * ResourceLoader.tint applies to every pixel.
   */
  public static final Image loadImage(final int bank, final int index) {
    String key = bank + ":" + index;
    Image image = (Image) cache.get(key);
    if (image != null) return image;
    ImageLoader reader = new ImageLoader(bank);
    int count = reader.readByte();
    for (int i = 0; i < (index & 255) % count; i++) reader.position += reader.readBits(16) << 3;
    int length = reader.readBits(16);
    image = Image.createImage(reader.data, reader.position >> 3, length);
    int seed = index >> 8;
    if (seed != 0) {
      int[] rgb = new int[image.getWidth() * image.getHeight()];
      image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      for (int i = 0; i < rgb.length; i++) rgb[i] = ResourceLoader.tint(rgb[i], seed);
      image = Image.createRGBImage(rgb, image.getWidth(), image.getHeight(), true);
    }
    cache.put(key, image);
    return image;
  }

  public static final void releaseAll() {
    cache.clear();
  }
}
