import java.io.IOException;

/**
 * The menu script that CupScreen runs (/MENU_DATA_SCRIPT_MidRes.raw, also resource 52) and the
 * team data it reads (53-55, 110).
 *
 * Script layout (CupScreen.buildNodes, seekTo): two bytes, then a u16 offset per tab. A tab
 * starts with a u16 pointing (from the tab start) at its node count byte and a u16 index of its
 * first page's scripts; then a u16 self-relative offset per script and one past the last; the
 * count byte and the node offsets (self-relative) follow, then the scripts and the nodes. Page p
 * of a tab runs scripts 3p (enter), 3p + 1 (every frame) and 3p + 2 (leave).
 */
final class MenuScript {

  static void write() throws IOException {
    byte[] script = tab(new byte[0][], new byte[][] { {}, {}, {} });
    DataWriter.Bytes out = new DataWriter.Bytes().u16(1).u16le(4).all(script);
    DataWriter.write(52, out.toByteArray());
    DataWriter.write("MENU_DATA_SCRIPT_MidRes.raw", out.toByteArray());
    teams();
    // 110: the version, drawn after the glyph 'v'
    DataWriter.write(110, "1.0".getBytes());
  }

  /**
   * One tab at offset 4 of the file: its nodes and its scripts.
   */
  static byte[] tab(byte[][] nodes, byte[][] scripts) {
    int entries = scripts.length + 1;
    int countAt = 4 + entries * 2;
    int scriptsAt = countAt + 1 + nodes.length * 2;
    DataWriter.Bytes out = new DataWriter.Bytes().u16le(countAt).u16le(0);
    int position = scriptsAt;
    for (int i = 0; i < entries; i++) {
      out.u16le(position - (4 + i * 2));
      if (i < scripts.length) position += scripts[i].length;
    }
    out.u8(nodes.length);
    int nodeAt = position;
    for (int i = 0; i < nodes.length; i++) {
      out.u16le(nodeAt - (countAt + 1 + i * 2));
      nodeAt += nodes[i].length;
    }
    for (byte[] script : scripts) out.all(script);
    for (byte[] node : nodes) out.all(node);
    return out.toByteArray();
  }

  /**
   * 54: per team defense, attack, speed and stamina; 55: awareness, style (0 defensive, 1
   * balanced, 2 attacking) and the strength weight used when other matches are simulated; 53:
   * the team pools the league and the cup draw from.
   */
  static void teams() throws IOException {
    DataWriter.Bytes first = new DataWriter.Bytes();
    DataWriter.Bytes second = new DataWriter.Bytes();
    for (int t = 0; t < MatchData.TEAMS; t++) {
      int level = t < 16 ? 3 + (t * 7) % 5 : 8;
      first.all(level + (t & 1), level + ((t >> 1) & 1), level - (t % 3 == 0 ? 1 : 0), level);
      second.all(level, t % 3, 10 + level * 4);
    }
    DataWriter.write(54, first.toByteArray());
    DataWriter.write(55, second.toByteArray());
    DataWriter.Bytes pools = new DataWriter.Bytes();
    for (int t = 0; t < MatchData.TEAMS; t++) pools.u8(t);
    DataWriter.write(53, pools.toByteArray());
  }
}
