import javax.microedition.lcdui.Graphics;

/**
 * One piece of the match: a player (command 0 or 1), a keeper (4), the ball (2), a goal (3) or
 * the set-piece cursor (index -1, whose command holds the pending event code).
 *
 * World units: the pitch is 19684..90596 by 5204..36692, centre x 55040. map y is y >> 7; map x
 * spreads x over the touchlines that drawLayout draws at that row. A player's anchor x is its
 * distance from its own goal line. Distances are squared.
 *
 * stepCount counts the frames of the current action. While a kick winds up it holds the kick's
 * code instead (4 a pass, 8 a shot), so a second press in that time makes a long pass or a lob.
 */
public final class Piece {

  public static int aimX;
  public static int aimY;
  public static int activeIndex;
  public static int ballLoose;
  public static int velocityX;
  public static int velocityY;
  public static Piece leader;
  public static byte[] spriteTable;
  public static byte[] frameTable;
  public static byte[] animTable;
  public static byte[] directionTable;
  public static byte[] kickTable;
  public static byte[] slotTable;

  public int index;
  public int slot;
  public int command;
  public int direction;
  public int spriteId;
  public int spriteIndex;
  public int fixedX;
  public int fixedY;
  public int mapX;
  public int mapY;
  public int prevX;
  public int prevY;
  public int anchorX;
  public int anchorY;
  public int altitude;
  public int strength;
  public int armor;
  public int agility;
  public int stamina;
  public int followAttacking;
  public int followDefending;
  public int hits;
  public int shots;
  public int action;
  public boolean available = true;
  public int side;
  public int attackGoalX;
  public Piece target;
  public int stage;
  public int stepCount;
  public int phase;
  public int penalty;
  public int frameBase;
  public short[] trail;

  private int anim;
  private int animFrame;
  private int lock;
  private int lastAction = -1;
  private int releaseFrames;
  private int lastDirection = -1;
  private boolean sprinting;
  private boolean dribbling;
  private boolean paused;
  private boolean attacking;
  private int mood;
  private int windup;
  private int kickAction;
  private int cooldown;
  private int speedX;
  private int speedY;
  private int speedZ;

  public Piece(int index) {
    this.index = index;
  }

  /**
   * Sprites: 16 bytes each, transform, 0, half width, height, source x, y, width, height.
   */
  public static final void loadSpriteTable() {
    spriteTable = readTable(21, 16);
  }

  /**
   * Frames: one row of 32 sprite numbers per animation, 4 frames for each of the 8 directions.
   */
  public static final void loadFrameTable() {
    frameTable = readTable(22, 32);
  }

  /**
   * Animations: 4 bytes each, loops (1) or holds its last frame (0), frames the piece is locked,
   * the phase it sets (255 keeps the phase), speed in eighths of a world unit per frame.
   */
  public static final void loadAnimTable() {
    animTable = readTable(25, 4);
  }

  /**
   * Directions 0 to 8: signed x and y steps of length 64 (0 is +y, 2 is +x, 8 is none).
   */
  public static final void loadDirectionTable() {
    directionTable = readTable(26, 2);
  }

  /**
   * Kicks by action: kind (0 none, 1 to the target, 2 forward, 3 at the goal), speed in 16ths,
   * lift in 16ths, and the phase the kicker takes.
   */
  public static final void loadKickTable() {
    kickTable = readTable(27, 4);
  }

  /**
   * First sprite of each spriteId.
   */
  public static final void loadSlotTable() {
    slotTable = readTable(28, 1);
  }

  private static byte[] readTable(int id, int width) {
    int rows = ResourceLoader.readCount(id);
    byte[] table = new byte[rows * width];
    ResourceLoader.readTable(table, rows, width);
    return table;
  }

  public final void setStats(int[] stats) {
    strength = stats[0];
    armor = stats[1];
    agility = stats[2];
    stamina = stats[3];
    slot = slotTable[spriteId] & 255;
    spriteIndex = slot;
  }

  public final void setTeam(int value) {
    mood = value;
  }

  public final void setFlag(int flag) {
    attacking = flag == 1;
  }

  public final void setPosition(int x, int y) {
    anchorX = x;
    anchorY = y;
  }

  public final void setCoords(int x, int y, int z) {
    fixedX = prevX = x;
    fixedY = prevY = y;
    altitude = z;
    project();
  }

  public final void resetTo(int x, int y) {
    setCoords(x, y, 0);
    speedX = speedY = speedZ = 0;
    if (this == BattleScreen.ball) {
      velocityX = velocityY = 0;
      ballLoose = 0;
      leader = this;
    }
  }

  public final void clampTo(int left, int top, int right, int bottom) {
    fixedX = fixedX < left ? left : fixedX > right ? right : fixedX;
    fixedY = fixedY < top ? top : fixedY > bottom ? bottom : fixedY;
  }

  public final void setTargetAction(Piece piece, int value) {
    target = piece;
    action = value;
    // A piece given a part in the set piece no longer waits for play.
    paused = false;
  }

  public final void clearState() {
    paused = false;
    setCoords(homeX(), homeY(), 0);
    speedX = speedY = 0;
    action = 14;
    lock = windup = cooldown = 0;
    playAnim(3);
  }

  public final void setPaused(boolean value) {
    paused = value;
    windup = 0;
  }

  public final int roll() {
    return Engine.nextRandom() + agility;
  }

  /**
   * The squared distance. Past 1 << 29 it grows 16 times slower, so across the whole pitch it
   * stays below 1 << 30 and keeps its order (findNearestPiece always finds a piece).
   */
  public final int distanceTo(int x, int y) {
    long dx = fixedX - x;
    long dy = fixedY - y;
    long square = dx * dx + dy * dy;
    return (int) (square < 536870912L ? square : 536870912L + (square - 536870912L >> 4));
  }

  public final boolean inZone(int left, int top, int right, int bottom) {
    return fixedX >= left && fixedX <= right && fixedY >= top && fixedY <= bottom;
  }

  public final boolean isAdjacent(Piece piece) {
    return distanceTo(piece.fixedX, piece.fixedY) < 150994944;
  }

  public final boolean isFacing(int first, int second) {
    int turn = (first - second) & 7;
    return turn >= 3 && turn <= 5;
  }

  /**
   * A holder is idle once the ball is no longer his.
   */
  public final boolean isIdle() {
    return leader != this;
  }

  /**
   * The 8-way direction from this piece to the point.
   */
  public final int angleTo(int x, int y) {
    return directionOf(x - fixedX, y - fixedY);
  }

  /**
   * Degrees 0..359 of the vector, 0 up (-y) and 90 right (+x), found by halving the quarter
   * steps times against the sine table.
   */
  public final int angleOf(int dx, int dy, int steps) {
    int ax = dx < 0 ? -dx : dx;
    int ay = dy < 0 ? -dy : dy;
    int low = 0;
    int high = 90;
    for (int i = 0; i < steps && low < high; i++) {
      int middle = low + high >> 1;
      int cos = BattleScreen.cosTable[middle];
      if (BattleScreen.sinTable[middle] * ay < (cos < 0 ? -cos : cos) * ax) low = middle + 1;
      else high = middle;
    }
    if (dx >= 0) return dy <= 0 ? low : 180 - low;
    return dy > 0 ? 180 + low : (360 - low) % 360;
  }

  private static int directionOf(int dx, int dy) {
    int ax = dx < 0 ? -dx : dx;
    int ay = dy < 0 ? -dy : dy;
    if (ax == 0 && ay == 0) return 8;
    // Diagonal when the smaller side is at least 5/12 of the larger.
    if (ax * 12 < ay * 5) return dy > 0 ? 0 : 4;
    if (ay * 12 < ax * 5) return dx > 0 ? 2 : 6;
    if (dx > 0) return dy > 0 ? 1 : 3;
    return dy > 0 ? 7 : 5;
  }

  /**
   * Centre (x, y, z) and half sizes. A piece that cannot touch the ball now gives false.
   */
  public final boolean getBounds(int[] box) {
    box[0] = fixedX;
    box[1] = fixedY;
    if (command == 2) {
      box[2] = altitude + 256;
      box[3] = box[4] = 384;
      box[5] = 256;
      return true;
    }
    if (!available || cooldown > 0 || anim == 13) return false;
    int reach = command == 4 ? 1536 : 768;
    box[2] = command == 4 && anim == 14 ? 1024 : 1536;
    box[3] = reach;
    box[4] = reach >> 1;
    box[5] = 1536;
    return true;
  }

  public final void attachTo(Piece piece) {
    leader = piece;
    activeIndex = piece.index;
  }

  /**
   * The ball: follow(null) sets it free. Otherwise it goes to the piece's feet, or over its head
   * when not on the ground, as long as the piece holds it or it lies still within reach.
   */
  public final void follow(Piece piece, boolean ground) {
    if (piece == null) {
      leader = this;
      return;
    }
    if (leader == this && !(ballLoose == 0 && piece.canReach())) return;
    if (leader != piece) attachTo(piece);
    prevX = fixedX;
    prevY = fixedY;
    fixedX = piece.fixedX + (directionTable[piece.direction << 1] << 4);
    fixedY = piece.fixedY + (directionTable[(piece.direction << 1) + 1] << 3) + 64;
    altitude = ground ? 0 : 2048;
    velocityX = velocityY = speedZ = 0;
  }

  private boolean canReach() {
    Piece ball = BattleScreen.ball;
    return leader == this || (leader == ball && ballLoose == 0 && ball.altitude < 1024
        && distanceTo(ball.fixedX, ball.fixedY) < 4194304);
  }

  public final void kick(int x, int y, int z) {
    velocityX = x;
    velocityY = y;
    speedZ = z;
    if (x != 0 || y != 0 || z != 0) ballLoose = 1;
  }

  /**
   * Out-of-play codes of the ball: 0 in play, 1 and 5 over a touchline, 16 to 19 over a goal line
   * (left top, left bottom, right top, right bottom), 20 and 21 a goal in the left or right goal,
   * -2 a post, -1 when the ball did not move.
   */
  public final int checkEvent() {
    if (fixedX == prevX && fixedY == prevY) return -1;
    boolean mouth = fixedY >= 16640 && fixedY <= 20992 && altitude < 2048;
    if (fixedX < 19684 || fixedX > 90596) {
      int right = fixedX > 90596 ? 1 : 0;
      if ((prevX >= 19684 && prevX <= 90596) && (fixedY - 16640 >>> 8 == 0 || fixedY - 20992 + 255 >>> 8 == 0)
          && altitude < 2048) return -2;
      if (mouth) return 20 + right;
      return 16 + (right << 1) + (fixedY < 18560 ? 0 : 1);
    }
    if (fixedY < 5204) return 1;
    if (fixedY > 36692) return 5;
    return 0;
  }

  public final boolean reachedGoal() {
    return (fixedX < 19684 || fixedX > 90596) && fixedY >= 16640 && fixedY <= 20992 && altitude < 2048;
  }

  public final void moveToward(int x, int y, int speed) {
    direction = directionOf(x - fixedX, y - fixedY) & 7;
    fixedX += (x - fixedX) * speed >> 4;
    fixedY += (y - fixedY) * speed >> 4;
    project();
  }

  public final void prepare() {
    stepCount = 0;
    windup = 0;
    if (target != null) face(target.fixedX, target.fixedY);
  }

  private void face(int x, int y) {
    int dir = directionOf(x - fixedX, y - fixedY);
    if (dir != 8) direction = dir;
  }

  private int homeX() {
    int x = side == 0 ? 19684 + anchorX : 90596 - anchorX;
    Piece ball = BattleScreen.ball;
    return x + ((ball.fixedX - 55040) * (attacking ? followAttacking : followDefending) >> 8);
  }

  private int homeY() {
    Piece ball = BattleScreen.ball;
    return anchorY + ((ball.fixedY - 18560) * (attacking ? followAttacking : followDefending) >> 9);
  }

  /**
   * Decides this frame's movement and kicks from the action.
   */
  public final void think() {
    if (!available) {
      // Sent off: the player leaves the pitch.
      setCoords(55040, 45000, 0);
      speedX = speedY = 0;
      return;
    }
    Piece ball = BattleScreen.ball;
    if (cooldown > 0) cooldown--;
    if (lock > 0) {
      lock--;
      return;
    }
    if (paused) {
      if (Engine.soundOn != 100) {
        runTo(homeX(), homeY(), 4);
        return;
      }
      paused = false;
    }
    if (action != lastAction) {
      if (action == 30) sprinting = !sprinting;
      stepCount = 0;
    } else if (windup == 0) {
      stepCount++;
    }
    int current = action;
    lastAction = action;
    if (windup > 0) {
      // A second press of the same key while the kick winds up: pass 1 or 3 becomes 4, shot 8
      // becomes 9.
      if (current == 4 || current == 9) kickAction = current;
      if (--windup == 0) kickNow(kickAction);
      return;
    }
    // The computer's holder decides again every 12 frames.
    if (this == BattleScreen.secondary && stepCount >= 12) stage = 1;
    switch (current) {
      case -1:
        if (lastDirection >= 0) releaseFrames++;
        stand();
        return;
      case 0:
      case 30: {
        int dir = Engine.pendingEvent;
        if (current == 30) dir = phase >= 1 && phase <= 2 || phase == 6 ? direction : 8;
        if (dir < 0 || dir > 7) {
          stand();
          return;
        }
        if (dir != lastDirection) dribbling = false;
        else if (releaseFrames > 0 && releaseFrames < 4) dribbling = true;
        releaseFrames = 0;
        lastDirection = dir;
        direction = dir;
        run(dribbling && leader == this ? 10 : sprinting ? 9 : 4);
        return;
      }
      case 11:
      case 20:
        runTo(aimX, aimY, command == 4 || sprinting ? 9 : 4);
        return;
      case 10:
        // Near the goal the run ends in a shot.
        if (leader == this && (fixedX - attackGoalX) * (long) (fixedX - attackGoalX) < 256000000L) {
          action = 8;
          return;
        }
        runTo(attackGoalX, 18560, leader == this ? 10 : 4);
        return;
      case 31:
      case 19:
        runTo(ball.fixedX, ball.fixedY, sprinting ? 9 : 4);
        return;
      case 14:
        if (distanceTo(homeX(), homeY()) > 1048576) runTo(homeX(), homeY(), 4);
        else {
          face(ball.fixedX, ball.fixedY);
          stand();
        }
        return;
      case 18: {
        // Keepers keep between the ball and the middle of their goal.
        int goalX = fixedX > 55040 ? 89572 : 20708;
        int y = 18560 + (ball.fixedY - 18560 >> 2);
        runTo(goalX, y, 4);
        return;
      }
      case 12:
      case 16:
        face(ball.fixedX, ball.fixedY);
        burst(6, 5);
        return;
      case 13:
      case 15:
        face(ball.fixedX, ball.fixedY);
        burst(7, 3);
        return;
      case 17:
      case 24:
      case 25:
      case 26:
      case 28:
        if (target != null) face(target.fixedX, target.fixedY);
        stand();
        return;
      default:
        if ((kickTable[current << 2] & 255) != 0) {
          if (canReach()) {
            kickAction = current;
            // Wind up: the player's own kicks give a moment for a second press.
            windup = this == BattleScreen.selected ? 3 : 1;
            stepCount = (kickTable[current << 2] & 255) == 3 ? 8 : 4;
            speedX = speedY = 0;
            Engine.pendingEvent = -1;
          } else {
            runTo(ball.fixedX, ball.fixedY, sprinting ? 9 : 4);
          }
          return;
        }
        stand();
    }
  }

  private void kickNow(int kind) {
    Piece ball = BattleScreen.ball;
    if (!canReach()) return;
    int row = kind << 2;
    int power = (kickTable[row + 1] & 255) << 4;
    int lift = (kickTable[row + 2] & 255) << 4;
    int x;
    int y;
    switch (kickTable[row] & 255) {
      case 1:
        if (target != null) {
          x = target.fixedX;
          y = target.fixedY;
          // Passes are paced by distance: about 16 frames to arrive.
          int reach = distance(x - ball.fixedX, y - ball.fixedY) >> 3;
          if (reach < power) power = reach > 256 ? reach : 256;
          break;
        }
      case 2:
        x = ball.fixedX + (directionTable[direction << 1] << 8);
        y = ball.fixedY + (directionTable[(direction << 1) + 1] << 8);
        break;
      default:
        x = attackGoalX;
        y = 18560 + (Engine.nextRandom() % 4096) - 2048;
        shots++;
        break;
    }
    int dx = x - ball.fixedX;
    int dy = y - ball.fixedY;
    int length = distance(dx, dy);
    if (length == 0) length = 1;
    face(x, y);
    leader = ball;
    ball.kick((int) ((long) dx * power / length), (int) ((long) dy * power / length), lift);
    // A set piece that was waiting is in play once the ball is kicked.
    if (BattleScreen.ballState == 2 || BattleScreen.ballState == 3) BattleScreen.ballState = 1;
    cooldown = 4;
    playAnim(5);
    phase = kickTable[row + 3];
    stage = 1;
    lastAction = action = 14;
  }

  private static int distance(int dx, int dy) {
    long square = (long) dx * dx + (long) dy * dy;
    int root = 0;
    for (int bit = 1 << 17; bit != 0; bit >>= 1) {
      if ((long) (root + bit) * (root + bit) <= square) root += bit;
    }
    return root;
  }

  private void stand() {
    speedX = speedY = 0;
    if (anim != 3) playAnim(3);
    phase = 0;
  }

  private void run(int runAnim) {
    int speed = ((animTable[(runAnim << 2) + 3] & 255) << 3) + (agility << 3) + (mood << 4);
    if (runAnim == 9) speed += stamina << 2;
    speedX = directionTable[direction << 1] * speed >> 6;
    speedY = directionTable[(direction << 1) + 1] * speed >> 6;
    if (anim != runAnim) playAnim(runAnim);
  }

  private void runTo(int x, int y, int runAnim) {
    int dx = x - fixedX;
    int dy = y - fixedY;
    if (dx * (long) dx + dy * (long) dy < 262144) {
      stand();
      return;
    }
    direction = directionOf(dx, dy);
    run(runAnim);
  }

  private void burst(int burstAnim, int frames) {
    if (stepCount > 0) return;
    playAnim(burstAnim);
    int speed = (animTable[(burstAnim << 2) + 3] & 255) << 3;
    speedX = directionTable[direction << 1] * speed >> 6;
    speedY = directionTable[(direction << 1) + 1] * speed >> 6;
    lock = frames;
  }

  /**
   * Moves the piece by its speed (the ball by its velocity, falling and rolling to a stop), keeps
   * players on the pitch and updates the map position, sprite and aim point.
   */
  public final void step() {
    if (command == 2) {
      if (leader == this) {
        prevX = fixedX;
        prevY = fixedY;
        fixedX += velocityX;
        fixedY += velocityY;
        altitude += speedZ;
        if (altitude > 0) {
          speedZ -= 96;
          velocityX -= velocityX >> 6;
          velocityY -= velocityY >> 6;
        } else {
          altitude = 0;
          speedZ = speedZ < -384 ? -speedZ >> 1 : 0;
          velocityX -= velocityX >> 4;
          velocityY -= velocityY >> 4;
          if (velocityX * (long) velocityX + velocityY * (long) velocityY < 160000) ballLoose = 0;
          if (velocityX < 16 && velocityX > -16) velocityX = 0;
          if (velocityY < 16 && velocityY > -16) velocityY = 0;
        }
        // The net stops a ball in the goal.
        if (reachedGoal()) {
          fixedX = fixedX < 55040 ? (fixedX < 18404 ? 18404 : fixedX) : (fixedX > 91876 ? 91876 : fixedX);
          velocityX = velocityY = 0;
        }
        spriteIndex = slot + ((fixedX + fixedY >> 9) & 3);
      }
      // The aim point leads the ball by 4 frames and stays on the pitch.
      aimX = Math.max(19684, Math.min(90596, fixedX + (velocityX << 2)));
      aimY = Math.max(5204, Math.min(36692, fixedY + (velocityY << 2)));
      project();
      return;
    }
    if (index < 0 || command == 3) {
      project();
      return;
    }
    prevX = fixedX;
    prevY = fixedY;
    fixedX += speedX;
    fixedY += speedY;
    if (lock == 0 && anim != 6 && anim != 7 && speedX == 0 && speedY == 0 && penalty > 0) penalty--;
    clampTo(16384, 3072, 93952, 38912);
    project();
    advanceFrame();
  }

  private void project() {
    mapY = fixedY >> 7;
    int half = 295 + ((mapY - 39) * 112) / 246;
    mapX = 430 + (int) ((long) (fixedX - 55040) * half / 35456);
  }

  public final void playAnim(int value) {
    setPose(value);
    animFrame = 0;
    stepCount = 0;
    lock = animTable[(value << 2) + 1] & 255;
    int next = animTable[(value << 2) + 2] & 255;
    if (next != 255) phase = next;
    syncFrame();
  }

  public final void setPose(int value) {
    anim = value;
    frameBase = (value << 5) + ((direction & 7) << 2);
  }

  public final void syncFrame() {
    if (command == 2 || command == 3) return;
    frameBase = (anim << 5) + ((direction & 7) << 2);
    spriteIndex = slot + (frameTable[frameBase + animFrame] & 255);
  }

  /**
   * The next animation frame; looping ones wrap, the others hold their last frame. In the shootout
   * the ball flies and the keeper dives by their direction.
   */
  public final void advanceFrame() {
    stepCount++;
    if (command == 2) {
      if (phase == 1 || phase == 2) {
        if (stepCount < 9) {
          fixedY -= 384;
          fixedX += directionTable[(direction % 9) << 1] * 6;
        }
      }
      return;
    }
    if (command == 3) return;
    if (animFrame < 3) animFrame++;
    else if (animTable[anim << 2] == 1) animFrame = 0;
    if (anim == 14 && stepCount < 6) fixedX += directionTable[(direction % 9) << 1] * 6;
    if (anim == 38 && BattleScreen.ball != null && distanceTo(BattleScreen.ball.fixedX, BattleScreen.ball.fixedY) > 262144) {
      fixedX += BattleScreen.ball.fixedX - fixedX >> 2;
      fixedY += BattleScreen.ball.fixedY - fixedY >> 2;
    }
    syncFrame();
  }

  public final void refreshStats() {
    project();
    if (command != 2) syncFrame();
  }

  public final void saveHistory(int position) {
    trail[position] = (short) mapX;
    trail[position + 1] = (short) mapY;
    trail[position + 2] = (short) spriteIndex;
    trail[position + 3] = (short) altitude;
  }

  public final void loadHistory(int position) {
    mapX = trail[position];
    mapY = trail[position + 1];
    spriteIndex = trail[position + 2];
    altitude = trail[position + 3];
  }

  /**
   * The shootout draws flat: map position is world >> 7 there.
   */
  private int screenX(int scrollX) {
    return (Engine.soundOn >= -11 && Engine.soundOn <= -3 ? fixedX >> 7 : mapX) - scrollX;
  }

  private int screenY(int scrollY) {
    return (Engine.soundOn >= -11 && Engine.soundOn <= -3 ? fixedY >> 7 : mapY) - scrollY;
  }

  public final void draw(Graphics g, int scrollX, int scrollY) {
    if (!available) return;
    int row = (spriteIndex & 255) << 4;
    int half = spriteTable[row + 2];
    int height = spriteTable[row + 3];
    Engine.drawImageRegion(g, Engine.images[spriteId], screenX(scrollX) - half, screenY(scrollY) - height - (altitude >> 7),
        spriteTable[row + 4] & 255, spriteTable[row + 5] & 255, spriteTable[row + 6] & 255, spriteTable[row + 7] & 255,
        spriteTable[row]);
  }

  public final void drawShadow(Graphics g, int scrollX, int scrollY) {
    if (!available || command == 3) return;
    int half = spriteTable[((spriteIndex & 255) << 4) + 2];
    g.setColor(0x204020);
    g.fillArc(screenX(scrollX) - half, screenY(scrollY) - 2, half << 1, 4, 0, 360);
  }

  public final void drawMinimapDot(Graphics g, int x, int y) {
    if (available) g.fillRect(x + (fixedX - 19684 >> 10), y + (fixedY - 5204 >> 10), 2, 2);
  }
}
