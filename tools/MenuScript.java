import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The menu script that CupScreen runs (/MENU_DATA_SCRIPT_MidRes.raw, also resource 52) and the
 * team data it reads (53-55, 110).
 *
 * Script layout (CupScreen.buildNodes, seekTo): two bytes, then a u16 offset per tab. A tab
 * starts with a u16 pointing (from the tab start) at its node count byte and a u16 index of its
 * first page's scripts; then a u16 self-relative offset per script and one past the last; the
 * count byte and the node offsets (self-relative) follow, then the scripts and the nodes. Page p
 * runs scripts 3p (enter), 3p + 1 (every frame) and 3p + 2 (leave); called scripts follow the
 * pages. Operands: literal v is v << 1, vars[i] is i << 2 | 1 (destinations i << 2). A packed
 * position holds per axis a mode (0 from the edge, 1 from the far edge, 2 centred) and a
 * 13-bit offset biased by 4096.
 */
class MenuScript {

  // pages
  static final int MAIN = 0, MODE = 1, TEAM = 2, OPPONENT = 3, TACTICS = 4, OPTIONS = 5, LANGUAGE = 6, CONTROLS = 7,
      TROPHY = 8, HELP = 9, EXIT = 10, CONTINUE = 11, RESULT = 12, LEAGUE = 13, SEASON_END = 14, CUP = 15, PAGES = 16;
  // called scripts
  static final int NAV = PAGES * 3, CLAMP_NAV = NAV + 1, HIGHLIGHT = NAV + 2, CLEAR = NAV + 3, TEAM_INFO = NAV + 4,
      OPTION_TEXTS = NAV + 5, HELP_TEXT = NAV + 6, SCRIPTS = NAV + 7;
  // key bits (CupScreen.tick): up 0, down 1, left 2, right 3, confirm 4, back 9
  static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3, CONFIRM = 4, BACK = 9;
  // nodes
  static final int BG = 0, D0 = 4, S0 = 9, LOGO = 11, TITLE = 15, HELPBOX = 16, D1 = 17, S1 = 23, MARK = 28, OK = 29,
      BACKLABEL = 30, T0 = 31, PANEL = 36, FLAG = 37, D7 = 38, BAR0 = 39, LOCK = 44, D2 = 18, D3 = 19, D4 = 20,
      D5 = 21, D6 = 22;
  // script variables: 50 selection, 51 item count, 52 highlight y, 53-58 work
  static final int SEL = 50, COUNT = 51, MARK_Y = 52, W = 53, W2 = 54, TEAM_SEL = 55, HELP_PAGE = 56, ASK = 57,
      BASE_Y = 59, VIEW = 60, W3 = 61, LAST = 62, REFRESH = 63;

  static void write() throws IOException {
    List<byte[]> scripts = new ArrayList<>();
    for (int i = 0; i < SCRIPTS; i++) scripts.add(new byte[0]);
    Pages.build(scripts);
    byte[] script = tab(nodes(), scripts.toArray(new byte[0][]));
    DataWriter.Bytes out = new DataWriter.Bytes().u16(1).u16le(4).all(script);
    DataWriter.write(52, out.toByteArray());
    DataWriter.write("MENU_DATA_SCRIPT_MidRes.raw", out.toByteArray());
    teams();
    // 110: the version, drawn after the glyph 'v'
    DataWriter.write(110, "1.0".getBytes());
  }

  /**
   * The nodes, ordered so that each text pack takes the resource slot of its dictionary
   * (GameTextRenderer.screenMode): 57 slot 3, 75 slot 8, 66 slot 14.
   */
  static byte[][] nodes() {
    List<byte[]> nodes = new ArrayList<>();
    nodes.add(rect(0x000055, pos(0, 0, 0, 0), pos(1, 0, 1, 0), 120));
    for (int id : new int[] { 106, 44, 43 }) nodes.add(image(id, pos(0, 0, 0, 0), 127));
    nodes.add(text(5, 57, 0, pos(2, 0, 0, 50), 10));
    for (int id : new int[] { 37, 99, 103, 105 }) nodes.add(image(id, pos(0, 0, 0, 0), 127));
    nodes.add(text(5, 75, 0, pos(2, 0, 0, 50), 10));
    nodes.add(image(96, pos(0, 0, 0, 0), 127));
    nodes.add(image(51, pos(2, 0, 0, 8), 90));
    for (int id : new int[] { 49, 38, 35 }) nodes.add(image(id, pos(0, 0, 0, 0), 127));
    nodes.add(text(5, 66, 0, pos(2, 0, 0, 10), 10));
    nodes.add(box(84, 0, pos(0, 8, 0, 116), pos(1, 8, 1, 24), 10));
    for (int i = 1; i <= 6; i++) nodes.add(text(5, 57, 0, pos(2, 0, 0, 50 + 20 * i), 10));
    for (int i = 1; i <= 5; i++) nodes.add(text(5, 75, 0, pos(2, 0, 0, 50 + 20 * i), 10));
    nodes.add(rect(0x2060A0, pos(0, 20, 0, 46), pos(1, 20, 0, 64), 60));
    nodes.add(text(5, 57, 141, pos(0, 4, 1, 6), 10));
    nodes.add(text(5, 57, 142, pos(1, 4, 1, 6), 10));
    for (int i = 0; i < 5; i++) nodes.add(text(7, 57, i, pos(2, 0, 0, 50 + 20 * i), 10));
    nodes.add(panel(1, pos(0, 0, 0, 24), pos(1, 0, 1, 24), 20));
    nodes.add(region(106, pos(1, 12, 0, 30), 0, 0, 20, 16, 12));
    nodes.add(text(5, 57, 0, pos(2, 0, 0, 190), 10));
    for (int i = 0; i < 5; i++) nodes.add(rect(0xFF9100, pos(0, 84, 0, 77 + 20 * i), pos(0, 84, 0, 83 + 20 * i), 12));
    nodes.add(rect(0xC00000, pos(0, 8, 0, 30), pos(0, 20, 0, 42), 12));
    return nodes.toArray(new byte[0][]);
  }

  // ---------------------------------------------------------------- encoding

  static int literal(int v) {
    return v << 1;
  }

  static int var(int i) {
    return i << 2 | 1;
  }

  /**
   * A packed position: per axis a mode and an offset (literal, or a variable when given as
   * var(i) through posVar).
   */
  static int pos(int xMode, int x, int yMode, int y) {
    return packed(xMode, literal(x), yMode, literal(y));
  }

  static int posVar(int xMode, int x, int yMode, int yVar) {
    return packed(xMode, literal(x), yMode, var(yVar));
  }

  static int packed(int xMode, int xRaw, int yMode, int yRaw) {
    return xMode << 30 | yMode << 28 | ((xRaw + 0x1000) & 0x1fff) << 13 | ((yRaw + 0x1000) & 0x1fff);
  }

  static byte[] image(int id, int position, int depth) {
    return new DataWriter.Bytes().u8(0).u16le(id).s32le(position).u8(depth).toByteArray();
  }

  static byte[] region(int id, int position, int x, int y, int w, int h, int depth) {
    return new DataWriter.Bytes().u8(1).u16le(id).s32le(position).u8(depth).all(x - 127, y - 127, w - 127, h - 127)
        .toByteArray();
  }

  static byte[] rect(int color, int topLeft, int bottomRight, int depth) {
    return new DataWriter.Bytes().u8(4).u16le(color).u8(color >> 16).s32le(topLeft).s32le(bottomRight).u8(depth).toByteArray();
  }

  static byte[] text(int type, int pack, int record, int position, int depth) {
    return new DataWriter.Bytes().u8(type).u16le(pack).u8(record).s32le(position).u8(depth).toByteArray();
  }

  static byte[] box(int pack, int record, int topLeft, int bottomRight, int depth) {
    return new DataWriter.Bytes().u8(6).u16le(pack).u8(record).s32le(topLeft).s32le(bottomRight).u8(depth).toByteArray();
  }

  static byte[] panel(int kind, int topLeft, int bottomRight, int depth) {
    return new DataWriter.Bytes().u8(8).u8(kind).s32le(topLeft).s32le(bottomRight).u8(depth).toByteArray();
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
   * the pools the league draws opponents from by level (0-9, 10-19, 20-34).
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
    for (int i = 0; i < 35; i++) pools.u8(i < 10 ? i : i < 20 ? i - 4 : (i - 20) % 16 + (i >= 30 ? 4 : 0));
    DataWriter.write(53, pools.toByteArray());
  }
}
