import java.io.IOException;

/**
 * The match's tables: BattleScreen reads them while loading, Piece reads its own (21, 22, 25-28).
 * World units as in Piece; 20 teams.
 */
final class MatchData {

  static final int TEAMS = 20;

  static void write() throws IOException {
    pieceTables();
    // 32: the sine quarter, 128 times sin of 0 to 90 degrees
    int[] sine = new int[91];
    for (int i = 0; i <= 90; i++) sine[i] = (int) Math.round(128 * Math.sin(Math.toRadians(i)));
    DataWriter.write(32, DataWriter.bitStream(8, sine));
    // 0: loading colours (3-3-2 RGB codes), 7 per loading step and 5 for the dots
    int[] loading = new int[82];
    for (int i = 0; i < loading.length; i++) loading[i] = i < 5 ? 0xFC - i * 0x20 : (i % 7 == 6 ? 0x08 : 0x10 + (i % 7) * 0x04);
    DataWriter.write(0, DataWriter.bitStream(8, loading));
    // 2: stadium tint seeds (0xFFFFFF leaves colours as they are)
    DataWriter.write(2, DataWriter.bitStream(24, new int[] { 0xFFFFFF, 0xFFE0C0, 0xC0E0FF, 0xE0FFE0 }));
    // 3: six palette codes per team: four grass shades, the lines, the surroundings
    int[] palettes = new int[TEAMS * 6];
    for (int t = 0; t < TEAMS; t++) {
      int[] row = { 0x14 + (t & 1) * 4, 0x18, 0x10 + (t & 1) * 4, 0x14, 0xFF, 0x6D };
      System.arraycopy(row, 0, palettes, t * 6, 6);
    }
    DataWriter.write(3, DataWriter.bitStream(8, palettes));
    // 23: stat increments of the keepers, the ball and the goals (strength, armor, agility,
    // stamina)
    DataWriter.write(23, new DataWriter.Bytes().all(10, 10, 10, 10, 5, 5, 5, 5, 3, 3, 3, 3).toByteArray());
    // 30: player types (strength, armor, agility, stamina)
    DataWriter.Bytes types = new DataWriter.Bytes();
    for (int i = 0; i < 16; i++) types.all(4 + (i & 3) * 2, 4 + (i >> 2) * 2, 3 + (i * 5 & 7), 4 + (i * 3 & 7));
    DataWriter.write(30, DataWriter.counted(4, types.toByteArray()));
    DataWriter.Bytes teams = new DataWriter.Bytes();
    DataWriter.Bytes opponents = new DataWriter.Bytes();
    DataWriter.Bytes kits = new DataWriter.Bytes();
    for (int t = 0; t < TEAMS; t++) {
      // 11: per team the player type of each of its 8 pieces, at every second byte
      for (int p = 0; p < 11; p++) teams.all(p < 8 ? (t + p * 3) % 16 : 0, 0);
      // 10: formation, tactics, two unused bytes and the weight table of the team as opponent
      opponents.all(t % 3, (t / 3) % 3, 0, 0, t % 3);
      // 4: per opponent the kits of both teams: a second kit when the two would look alike
      for (int o = 0; o < TEAMS; o++) kits.all(0, (t + o) & 1);
    }
    DataWriter.write(11, teams.toByteArray());
    DataWriter.write(10, opponents.toByteArray());
    DataWriter.write(4, kits.toByteArray());
    // 6: foul, yellow and red card chances out of 128 per tackle level
    DataWriter.Bytes chances = new DataWriter.Bytes();
    for (int record = 0; record < 2; record++) {
      int[][] levels = { { 8, 30, 2 }, { 16, 50, 4 }, { 28, 50, 8 }, { 48, 70, 16 }, { 64, 90, 30 } };
      for (int[] level : levels) chances.all(level[0] + record * 4, level[1], level[2], 0);
      chances.all(new byte[12]);
    }
    DataWriter.write(6, chances.toByteArray());
    // 24: tackle animations per level and result: 4 for the defender, 4 for the attacker
    DataWriter.Bytes moves = new DataWriter.Bytes();
    for (int level = 0; level < 5; level++) {
      moves.all(-1, -1, -1, -1, 13, 17, -1, 13);
      moves.all(level >= 2 ? 13 : 17, -1, -1, 17, -1, -1, -1, -1);
    }
    DataWriter.write(24, DataWriter.counted(16, moves.toByteArray()));
    weights();
    DataWriter.write(29, DataWriter.counted(4, routes()));
    DataWriter.write(31, DataWriter.counted(32, formations()));
    DataWriter.write(5, pauseMenu());
  }

  /**
   * 1: weight tables, 8 rows of four 16-byte parts of (action, weight) pairs: the AI holder free,
   * the AI holder pressed, tackling the player's holder, and meeting a ball in flight. Actions 0-4
   * are passes, 8 shot, 9 lob, 10 run at the goal, 11 chase, 12 slide, 13 charge, 31 press.
   */
  static void weights() throws IOException {
    DataWriter.Bytes out = new DataWriter.Bytes();
    for (int style = 0; style < 3; style++) {
      for (int row = 0; row < 8; row++) {
        int bold = style * 8 + row;
        part(out, 10, 40 + bold, 0, 24, 1, 16, 3, 16, 8, 8 + (bold >> 2), 4, 8, 9, 4, 10, 127);
        part(out, 1, 40, 0, 30, 10, 20 + bold, 4, 10, 8, 10, 9, 4, 3, 10, 10, 127);
        part(out, 31, 60 - bold, 12, 24 + bold, 13, 24, 31, 127, 31, 127, 31, 127, 31, 127, 31, 127);
        part(out, 11, 127, 11, 127, 11, 127, 11, 127, 11, 127, 11, 127, 11, 127, 11, 127);
      }
    }
    DataWriter.write(1, out.toByteArray());
  }

  static void part(DataWriter.Bytes out, int... pairs) {
    out.all(pairs);
  }

  /**
   * 29: rectangles relative to a piece, in units of 512: signed x and y, unsigned width and
   * height. 0-9 the AI's passes by kind and side, 10-18 the player's pass by direction, 18 and 19
   * throw-ins, 20-23 corners, 24-27 goal-line restarts, 28-31 free kicks, 32 and 33 kickoffs.
   */
  static byte[] routes() {
    int[][] rows = { { -8, -24, 48, 48 }, { -40, -24, 48, 48 }, { -24, -24, 48, 48 }, { -24, -24, 48, 48 },
        { -40, -24, 40, 48 }, { 0, -24, 40, 48 }, { 16, -40, 80, 80 }, { -96, -40, 80, 80 }, { 24, -30, 60, 60 },
        { -84, -30, 60, 60 } };
    DataWriter.Bytes out = new DataWriter.Bytes();
    for (int[] row : rows) out.all(row);
    int[] dx = { 0, 20, 28, 20, 0, -20, -28, -20 };
    int[] dy = { 28, 20, 0, -20, -28, -20, 0, 20 };
    for (int d = 0; d < 8; d++) out.all(dx[d] - 20, dy[d] - 20, 40, 40);
    int[][] more = { { -20, -40, 40, 36 }, { -20, 4, 40, 36 }, { 5, 10, 20, 40 }, { 5, -50, 20, 40 }, { -25, 10, 20, 40 },
        { -25, -50, 20, 40 }, { 8, -10, 40, 40 }, { 8, -30, 40, 40 }, { -48, -10, 40, 40 }, { -48, -30, 40, 40 },
        { -50, -25, 40, 50 }, { 10, -25, 40, 50 }, { -20, -50, 40, 40 }, { -20, 10, 40, 40 }, { -12, 2, 8, 8 },
        { 4, 2, 8, 8 } };
    for (int[] row : more) out.all(row);
    return out.toByteArray();
  }

  /**
   * 31: formations, 8 pieces of x, y, followAttacking (how far it follows the ball when its team
   * attacks) and followDefending (when it defends). x is the distance from the own goal line >> 8,
   * y the world y >> 8. Rows 0-8: formation * 3 + tactics; 25 throw-ins, 27 and 28 the defending
   * and attacking team at a corner, 30-32 free kicks.
   */
  static byte[] formations() {
    DataWriter.Bytes out = new DataWriter.Bytes();
    for (int row = 0; row < 33; row++) {
      int shape = row < 9 ? row / 3 : 1;
      int push = row < 9 ? (row % 3 - 1) * 12 : row == 30 ? 20 : row == 31 ? 40 : 0;
      int[][] pieces = {
          { 5, 72, 8, 4 },
          { 40 + push, 36, 64, 48 }, { 36 + push, 72, 64, 48 }, { 40 + push, 108, 64, 48 },
          { 86 + push, 28 + shape * 4, 127, 112 }, { 80 + push, 72, 127, 112 }, { 86 + push, 116 - shape * 4, 127, 112 },
          { 128 + push - shape * 16, 72, 160, 176 } };
      if (row == 27) pieces = packed(28, 38);
      if (row == 28) pieces = packed(225, 244);
      for (int[] piece : pieces) out.all(piece);
    }
    return out.toByteArray();
  }

  static int[][] packed(int near, int far) {
    int[][] pieces = new int[8][];
    pieces[0] = new int[] { 5, 72, 8, 4 };
    for (int i = 1; i < 8; i++) pieces[i] = new int[] { i % 2 == 0 ? near : far, 48 + i * 7, 16, 16 };
    return pieces;
  }

  /**
   * 5: the pause menu: the page record offsets, then per page its parent, option count, the
   * options' dicoTexts ids and per option kind (-2 skipped, -1 a setting, a page, 100 resume, 101
   * quit), value count and setting key. Pages: 0 main, 1 settings, 2 quit, 3 controls.
   */
  static byte[] pauseMenu() {
    int[][] pages = {
        { 0, 4, 0, 1, 39, 4, 100, 0, 0, 1, 0, 0, 3, 0, 0, 2, 0, 0 },
        { 0, 3, 35, 104, 110, -1, 2, 200, -1, 2, 219, -1, 6, 202 },
        { 0, 2, 23, 24, 101, 0, 0, 0, 0, 0 },
        { 0, 4, 39, 40, 46, 52, 0, 0, 0, -2, 0, 0, -2, 0, 0, -2, 0, 0 } };
    DataWriter.Bytes out = new DataWriter.Bytes();
    int offset = pages.length;
    for (int[] page : pages) {
      out.u8(offset);
      offset += page.length;
    }
    for (int[] page : pages) out.all(page);
    return out.toByteArray();
  }

  static void pieceTables() throws IOException {
    // 21: sprites. 0-79 players: pose * 8 + direction in a 16 by 24 grid; 240-243 the ball
    // rolling; 244 the shootout strike; 248 and 249 the goals.
    DataWriter.Bytes sprites = new DataWriter.Bytes();
    for (int s = 0; s < 256; s++) {
      if (s >= 240 && s < 244) sprites.all(0, 0, 4, 8, (s - 240) * 8, 0, 8, 8);
      else if (s == 248 || s == 249) sprites.all(0, 0, 12, 48, (s - 248) * 24, 0, 24, 48);
      else {
        int pose = s < 80 ? s / 8 : s == 244 ? 3 : 0;
        int dir = s < 80 ? s % 8 : s == 244 ? 4 : 0;
        sprites.all(0, 0, 8, 24, dir * 16, pose * 24, 16, 24);
      }
      sprites.all(new byte[8]);
    }
    DataWriter.write(21, DataWriter.counted(16, sprites.toByteArray()));
    // 22: frames. Poses: 0 stand, 1-2 run, 3 kick, 4 slide, 5 fall, 6 header, 7 dive, 9 throw.
    int[][] poses = new int[40][];
    int[][] anims = new int[40][];
    for (int a = 0; a < 40; a++) {
      poses[a] = new int[] { 0, 0, 0, 0 };
      anims[a] = new int[] { 1, 0, a < 3 ? a : 0, 0 };
    }
    // animation: poses, then loops, lock frames, phase (255 keeps it), speed / 8
    setAnim(poses, anims, 4, new int[] { 1, 2, 1, 2 }, 1, 0, 1, 50);
    setAnim(poses, anims, 9, new int[] { 1, 2, 1, 2 }, 1, 0, 2, 72);
    setAnim(poses, anims, 10, new int[] { 1, 2, 1, 2 }, 1, 0, 6, 44);
    setAnim(poses, anims, 38, new int[] { 1, 2, 1, 2 }, 1, 0, 1, 0);
    setAnim(poses, anims, 5, new int[] { 3, 3, 3, 0 }, 0, 0, 255, 0);
    setAnim(poses, anims, 6, new int[] { 4, 4, 4, 4 }, 0, 0, 5, 90);
    setAnim(poses, anims, 7, new int[] { 1, 1, 2, 2 }, 0, 0, 7, 80);
    setAnim(poses, anims, 8, new int[] { 9, 9, 9, 3 }, 0, 0, 255, 0);
    setAnim(poses, anims, 13, new int[] { 5, 5, 5, 5 }, 0, 8, 8, 0);
    setAnim(poses, anims, 14, new int[] { 7, 7, 7, 7 }, 0, 6, 8, 60);
    setAnim(poses, anims, 17, new int[] { 5, 0, 0, 0 }, 0, 4, 0, 0);
    setAnim(poses, anims, 25, new int[] { 6, 6, 6, 0 }, 0, 2, 255, 0);
    setAnim(poses, anims, 26, new int[] { 0, 3, 0, 0 }, 0, 2, 255, 0);
    setAnim(poses, anims, 39, new int[] { 3, 3, -1, 3 }, 0, 0, 4, 0);
    DataWriter.Bytes frames = new DataWriter.Bytes();
    DataWriter.Bytes info = new DataWriter.Bytes();
    for (int a = 0; a < 40; a++) {
      for (int dir = 0; dir < 8; dir++) {
        for (int pose : poses[a]) frames.u8(pose < 0 ? 244 : pose * 8 + dir);
      }
      info.all(anims[a]);
    }
    DataWriter.write(22, DataWriter.counted(32, frames.toByteArray()));
    DataWriter.write(25, DataWriter.counted(4, info.toByteArray()));
    // 26: the direction steps
    DataWriter.write(26, DataWriter.counted(2, new DataWriter.Bytes()
        .all(0, 64, 45, 45, 64, 0, 45, -45, 0, -64, -45, -45, -64, 0, -45, 45, 0, 0).toByteArray()));
    // 27: kicks by action: kind (1 to the target, 2 forward, 3 at the goal), speed / 16, lift /
    // 16, phase
    int[] kicks = new int[32 * 4];
    int[][] rows = { { 1, 1, 100, 0, 3 }, { 2, 1, 160, 50, 3 }, { 3, 2, 100, 0, 3 }, { 4, 1, 160, 60, 3 },
        { 8, 3, 180, 12, 4 }, { 9, 3, 120, 90, 4 }, { 21, 1, 160, 50, 3 }, { 22, 1, 180, 80, 3 }, { 23, 1, 100, 0, 3 },
        { 27, 1, 100, 30, 3 }, { 29, 1, 150, 50, 3 } };
    for (int[] row : rows) System.arraycopy(row, 1, kicks, row[0] * 4, 4);
    DataWriter.write(27, DataWriter.counted(4, new DataWriter.Bytes().all(kicks).toByteArray()));
    // 28: the first sprite of each spriteId: 10 goals, 11 the ball
    int[] slots = new int[32];
    slots[10] = 248;
    slots[11] = 240;
    DataWriter.write(28, DataWriter.counted(1, new DataWriter.Bytes().all(slots).toByteArray()));
  }

  static void setAnim(int[][] poses, int[][] anims, int anim, int[] frames, int loop, int lock, int phase, int speed) {
    poses[anim] = frames;
    anims[anim] = new int[] { loop, lock, phase, speed };
  }
}
