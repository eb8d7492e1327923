/*
 * Runs one match as a state machine keyed on soundOn. update loads match resources one step per
 * call, tick advances play or the current transition, menu, replay or shootout, and paint draws
 * the frame for the same state. The 19 pieces live in static arrays shared with the piece class,
 * and ballState records which piece the ball follows. Restarts go through setupSetPiece, which
 * stores its code in cursor.command; a countdown state later hands that code to handleEvent, which
 * starts the next set piece, kickoff, replay, shootout or match end. Pausing saves the state and
 * frame into settings 271 and 267 and runs a menu script until the player resumes or quits.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One match: 19 pieces on a scrolling pitch, set pieces, replay, the pause menu and the shootout
 * sequence. Slot layout that every loop here relies on: 0 and 1 are fixed pieces with command 3, 2
 * is the ball, 3 and 11 are keeperA and keeperB, 4–10 and 12–18 are the other members of the
 * two teams.
 */
public final class BattleScreen extends Engine {
   static final int pieceCount = 19;
   /**
    * Number of visible pieces in each 4-pixel bucket of map y (y >> 2). buildVisibleList fills it
    * and clearRowIndex zeroes the range it used.
    */
   public static byte[] rowCounts;
   /**
    * Eight index slots per bucket, starting at bucket << 3, so one bucket holds at most eight
    * pieces.
    */
   public static byte[] rowItems;
   /**
    * Visible piece indexes in increasing bucket order; only the first visibleCount entries are
    * valid. drawPieces walks it in order, so pieces further down the map draw over those above
    * them.
    */
   public static byte[] sortedIndices;
   public static int visibleCount;
   /**
    * Range of the buckets touched by the last buildVisibleList. clearRowIndex resets it to 32 and
    * 0.
    */
   public int minRow;
   public int maxRow;
   /**
    * Corners of the 11 × 21 pitch quads, eight shorts per quad (x,y of top-left, top-right,
    * bottom-left, bottom-right), 1848 shorts in all, built by buildGrid.
    */
   public static short[] gridTable;
   /**
    * Ball event seen on the previous call. handlePendingAction reacts only when the event changes
    * from 0.
    */
   public int lastEvent;
   /**
    * Calls per clock cell, set by resetStepCounters. advanceTurnTimer moves to the next cell when
    * timer reaches it.
    */
   public int count;
   /**
    * Source offset of the current 19-pixel cell in the clock sheet images[4]. clockX and clockY
    * each run from 0 to 76.
    */
   public int clockX;
   public int clockY;
   public int timer;
   /**
    * Match period. It starts at 0 and advanceTurnTimer raises it at each period end; a tie at
    * period 3 starts the shootout.
    */
   public int period;
   /**
    * Always 0 or 1. It flips at each period change and is added to kickoff codes 36, 38 and 40, so
    * the teams take turns kicking off.
    */
   public int toggle;
   /**
    * Copy of setting 219; when it is 1, renderState adds the minimap.
    */
   public int mode;
   /**
    * Which piece the ball follows, per updateStateMachine: none in 0 and 1 (1 while
    * Piece.ballLoose is 1), selected in 4 and 8, secondary in 5 and 9, keeperA in 6 and 10,
    * keeperB in 7 and 11. States 4–7 pass true to follow and 8–11 pass false. Values of 6 and
    * above also stop the checks in runAIDecision.
    */
   public static int ballState;
   public static Piece[] pieces;
   public static Piece ball;
   /**
    * Team-0 piece under control. While team 0 does not hold the ball, assignTargets moves control
    * to the field player nearest the aim point.
    */
   public static Piece selected;
   /**
    * Team-1 counterpart of selected. pickMoveAction chooses its actions.
    */
   public static Piece secondary;
   public static Piece keeperA;
   public static Piece keeperB;
   /**
    * Extra piece with index -1 that is not in pieces. Its command holds the pending event code
    * that handleEvent reads. In set-piece states it is also the aiming marker, which
    * moveCursorToward glides to its target.
    */
   public static Piece cursor;
   /**
    * Four bytes per route: signed x and y offsets, then unsigned width and height. clipRect and
    * findTargetPiece multiply each by 512.
    */
   public static byte[] rectTable;
   /**
    * Left, top, right and bottom of the last clipRect. setupSetPiece places the receiver from it
    * and updateCursorInput clamps the cursor to it.
    */
   public static int[] rectBuffer;
   /**
    * One 512-byte record from section 1. pickMoveAction reads (action, weight) byte pairs from
    * 64-byte blocks chosen by the piece's roll.
    */
   public static byte[] weightTable;
   /**
    * Scratch bounds for collides, one array per piece. Entries 0–2 are compared as positions and
    * entries 3–5 are added together as extents.
    */
   public static int[] boundsMin;
   public static int[] boundsMax;
   /**
    * Tackle animation codes in 16-byte groups, one group per level. Each result has 8 bytes: the
    * first 4 are defender codes and the next 4 attacker codes. A value of -1 means no animation.
    */
   public static byte[] moveTable;
   /**
    * Record 0 or 1 of section 6, picked at random. resolveTackle reads four bytes per level: the
    * chance of a foul, of a single hit and of a double hit, each out of 128.
    */
   public byte[] chanceTable;
   public static byte[] formations;
   public int stageIndexA;
   public int stageIndexB;
   /**
    * Code of the set piece in progress, or 0. While it is non-zero, setBallState can put both
    * teams back in their stage formations.
    */
   public int pendingCode;
   /**
    * Set by startRound when open play begins. onPause opens the menu only while it is true;
    * kickoff setup and the end-of-match messages clear it.
    */
   public boolean active;
   public byte[] script;
   public int selectedIndex;
   public int menuPage;
   public int optionCount;
   /**
    * Five-byte record picked by setting 247. Bytes 0 and 1 give team 1's formation index and byte
    * 4 picks the weight record. Update step 2 nulls it and step 4 allocates it again before steps
    * 5 and 6 read it.
    */
   public byte[] stageBytes;
   public static byte[] moveData;
   /**
    * Six tinted colors: entries 0–3 are the pitch checker, 4 the lines and 5 the surround.
    */
   public static int[] palette;
   public int scoreA;
   public int scoreB;
   /**
    * Incremented on every tick with ballState 4 or 5. finishMatch turns these counts into
    * percentages.
    */
   public int possessionA;
   public int possessionB;
   /**
    * Shootout taker and the keeper facing it, both set by startShootout.
    */
   public Piece currentPiece;
   public Piece partnerPiece;
   /**
    * Shootout step, 0 to 4, for updateSequence. A value of -1 means the shootout images are not
    * loaded, so the next startShootout loads them. loadMessage gives the -4 and -3 codes text only
    * while this is negative.
    */
   public int subPhase;
   /**
    * Number of shootout kicks marked on the panel. Its bits pick the column and row of the mark,
    * and reaching 10 ends the regular round.
    */
   public int side;
   /**
    * Whether the last shootout kick went a different way from the keeper, which counts as a goal.
    */
   public boolean moved;
   public int teamId;
   public String message;
   /**
    * Ring of 24 frames of (scrollX, scrollY). It matches the 96-short piece trails, which use four
    * shorts per frame.
    */
   public static short[] scrollHistory;
   /**
    * Index into scrollHistory. It steps by 2 and wraps at 48; historyLen counts stored frames, up
    * to 24.
    */
   public int historyPos;
   public int historyLen;
   /**
    * A 24-bit value shifted left by 8. Image loads add it to their index, and tints use seed >> 8.
    */
   public static int themeSeed;
   public int scrollX;
   public int scrollY;
   /**
    * Colors used only by drawLoading; the last loading step releases it.
    */
   public byte[] tileData;
   /**
    * 361 entries, one per whole degree. Callers shift the products right by 7.
    */
   public static short[] sinTable;
   public static short[] cosTable;
   public Graphics hudGraphics;
   public Graphics panelGraphics;
   public boolean dimmed;
   /**
    * Cleared while drawMenu repaints the scene underneath, which stops drawMenuCursor from drawing
    * its icon during that pass.
    */
   public static boolean drawOverlay = true;
   /**
    * Last state other than the menu. drawMenu puts it back into soundOn while repainting so the
    * scene under the menu looks as before.
    */
   public int previousState;

   public BattleScreen() {
      progress = 0;
      this.hudGraphics = null;
      this.panelGraphics = null;
   }

   /**
    * Runs one loading step per call, indexed by the shared progress counter, and returns -2 until
    * step 21 starts the opening countdown and returns -1. Steps 12 and 20 have no case and only
    * advance progress. Order matters: steps 1–2 use moveData and steps 3 and 5 use formations from
    * initStage, step 5 reads stageBytes from step 4, step 6 reads its byte 4, and step 8 writes
    * settings 260 and 261 for steps 9 and 10.
    */
   public final int update() {
      // The player's team slot, 0 or 1, read from setting 248. saveResult and setTeamState use it
      // to pick the team setting.
      int teamSlot = readBits(248, 1);

      switch(progress) {
      case 0 -> {
         System.gc();
         this.active = false;
         this.dimmed = false;
         GameTextRenderer.loadSection(84 + readBits(224, 1), 0);
         this.mode = readBits(219, 1);
         this.teamId = readBits(246 + teamSlot, 1);
         this.period = 0;
         this.scoreA = 0;
         this.scoreB = 0;
         writeBits(262, 1, 0);
         // Clock length is 48 × (1 + setting 203) calls per cell; for example, setting 1 gives 96.
         this.resetStepCounters(48 * (1 + readBits(203, 1)));
         this.resetCounters();
         this.resetPieces();
         this.loadThemeAndPalette();
         this.loadTileData();
      }
      case 1 -> this.loadPieceStats(0);
      case 2 -> {
         this.loadPieceStats(1);
         this.stageBytes = null;
      }
      case 3 -> this.loadStageIndex();
      case 4 -> this.loadRandomBytes();
      case 5 -> this.selectStage();
      case 6 -> this.loadWeights();
      case 7 -> this.loadRandomChances();
      case 8 -> this.saveResult(teamSlot);
      case 9 -> this.scheduleAction(0, 18, 13, 0);
      case 10 -> this.scheduleAction(1, 20, 13, 0);
      case 11 -> this.scheduleAction(0, 19, 15, -1);
      case 13 -> loadImage(22, 14, this.teamId + themeSeed);
      case 14 -> loadImage(10, 17, themeSeed);
      case 15 -> loadImage(11, 12, themeSeed);
      case 16 -> loadImage(9, 35, themeSeed);
      // The three background steps build images[23], copy it into images[24], then decorate both,
      // in that order.
      case 17 -> loadBackground(themeSeed, 3, 1);
      case 18 -> loadBackground(themeSeed, 3, 2);
      case 19 -> loadBackground(themeSeed, 3, 4);
      case 21 -> {
         // Kickoff setup. The player's team gets state 1 and control starts on the first field
         // player of each team. Sides are drawn at random, and toggle picks kickoff code 36 or 37
         // for the countdown in state -17.
         this.setTeamState(teamSlot, 1);
         selected = pieces[4];
         secondary = pieces[12];
         this.setSideFlags(nextRandom() & 1);
         this.toggle = nextRandom() & 1;
         this.setStateDirect(-17, 36 + this.toggle);
         // Only drawLoading reads tileData, and loading is finished by this step.
         this.tileData = null;
         loadImage(8, 37, 0);
         loadPlayers();
         return -1;
      }
      default -> {
      }
      }

      ++progress;
      return -2;
   }

   /**
    * Besides the base images, drops the tackle chance table and closes and clears each entry of
    * players.
    */
   public final void clearImages() {
      super.clearImages();
      this.chanceTable = null;
      if (players != null) {
         for(int i = 0; i < players.length; ++i) {
            if (players[i] != null) {
               players[i].close();
               players[i] = null;
            }
         }

         players = null;
      }

   }

   /**
    * Advances one frame. The switch runs the logic of the current state: countdowns, script menu,
    * message transitions, replay, shootout, set-piece aiming (51–69), open play (100) and the wait
    * before play resumes (101). The simulation below then runs for every state of 0 and up.
    */
   public final void tick() {
      boolean refresh = false;
      switch(soundOn) {
      case -17:
      case -14:
      case -8:
      case 58:
         this.updateCountdown();
         break;
      case -16:
         this.runScriptStep();
         break;
      case -15:
      case -11:
      case -10:
      case -9:
      case 52:
      case 53:
         this.updateTransition();
         refresh = true;
         break;
      case -13:
      case -12:
         this.updateReplay();
         break;
      case -4:
      case -3:
         this.updateSequence();
         break;
      case 51:
         this.moveCursorToward();
         break;
      case 60:
      case 61:
         this.updateCursorInput(1);
         break;
      case 62:
      case 63:
         this.updateCursorInput(27);
         break;
      case 64:
      case 65:
         this.updateCursorInput(29);
         break;
      case 66:
      case 67:
         this.updateCursorInput(29);
         break;
      case 68:
      case 69:
         this.updateCursorInput(21);
         break;
      case 100:
         this.assignTargets();
         this.assignSelectedAction();
         // Order matters. assignTargets first picks the controlled pieces. assignSelectedAction and
         // pickMoveAction then give those pieces actions, and planMove rewrites both teams' flags
         // from the resulting ballState.
         this.pickMoveAction();
         this.updateFormation();
         this.advanceTurnTimer();
         this.planMove();
         pressState = 1;
         break;
      case 101:
         // Play resumes only once no piece holds the ball (ballState 0 or 1).
         if (ballState <= 1) {
            this.startRound();
         }
         break;
      default:
      }

      if (soundOn >= 0) {
         // Pieces think first. updateStateMachine then moves the ball with its holder before the
         // save, pickup and tackle checks run.
         this.tickAllPieces();
         this.updateStateMachine();
         // AI and ball events run only in play states (100 and up) and while no keeper holds the
         // ball (ballState below 6).
         if (soundOn >= 100 && ballState < 6) {
            this.runAIDecision();
            this.handlePendingAction();
         }

         if (refresh) {
            ball.refreshStats();
         }

         // After a holder lets go, updateActiveTurn frees the ball. Then pieces step, the camera
         // follows, and the frame is recorded for replays before the draw list is rebuilt from the
         // new scroll.
         this.updateActiveTurn();
         this.tickPieces();
         this.focusOnCursor();
         this.recordHistory();
         this.buildVisibleList();
      }

      // Event 12 opens the pause menu from any state except the menu itself.
      if (soundOn != -16 && pendingEvent == 12) {
         this.openMenu();
      }

   }

   /**
    * When paused during play, dims the scene and opens the menu unless it is already open.
    */
   public final void onPause() {
      if (this.active) {
         this.dimmed = true;
         if (soundOn != -16) {
            this.openMenu();
         }
      }

   }

   /**
    * Draws the scene for the current state, then its overlay. In the menu state the scene comes
    * from the state saved in setting 271, read back as a signed byte (239 becomes -17). Only saved
    * states of 100 and up get a scene; any other saved state gets a black fill while dimmed.
    */
   public final void paint(Graphics g) {
      if (soundOn > -16) {
         this.renderState(g, soundOn);
      } else if (soundOn == -16) {
         int savedState;
         if ((savedState = readBits(271, 1)) > 127) {
            savedState -= 256;
         }

         if (savedState >= 100) {
            this.renderState(g, savedState);
         } else if (this.dimmed) {
            fillRectColor(g, 0, 0, screenWidth, screenHeight, 0xff000000);
         }
      }

      switch(soundOn) {
      case -17:
      case -14:
      case -8:
      case 58:
         this.drawTransition(g);
         break;
      case -16:
         this.drawMenu(g);
         break;
      case -15:
      case -11:
      case -10:
      case -9:
      case 52:
      case 53:
         this.drawMessage(g);
         break;
      case 62:
      case 64:
      case 66:
      case 68:
         this.drawCursor(g, cursor.mapX - this.scrollX - 9, cursor.mapY - this.scrollY - 8, 1);
         break;
      case 100:
         this.drawStatusBar(g);
         break;
      default:
      }

      if (soundOn != -16) {
         // Kept for drawMenu, which repaints the scene in this state under the menu.
         this.previousState = soundOn;
      }

      this.drawMenuCursor(g, soundOn == -16);
   }

   /**
    * States of 0 and up draw the pitch. States below -11 draw the pitch through drawReplay, whose
    * replay icon appears only in -13 and -12. States -11 to -1 draw the shootout scene.
    */
   public final void renderState(Graphics g, int state) {
      if (state >= 0) {
         this.drawBackground(g);
         this.drawPieces(g);
         if (this.mode == 1) {
            this.drawMinimap(g);
         }
      } else if (state < -11) {
         this.drawReplay(g);
      } else {
         this.drawIntro(g);
      }

   }

   /**
    * Loading animation of concentric rings and five mirrored pairs of dots orbiting the centre.
    * base steps through eleven 7-byte color records in tileData as progress grows; progress 3
    * gives 26. radius is 72/128 of the shorter screen side, 135 for a 240 × 320 screen.
    */
   public final void drawLoading(Graphics g) {
      int base = 5 + progress % 11 * 7;
      int minSide = screenWidth > screenHeight ? screenHeight : screenWidth;
      int radius = minSide * 72 >> 7;
      fillRectColor(g, 0, 0, screenWidth, screenHeight, ResourceLoader.paletteColor(this.tileData[base + 6], 0));

      // Rings run from the outermost (radius + 3) to the innermost (radius - 17), so each smaller
      // ring paints over the last.
      for(int ring = 5; ring >= 0; --ring) {
         ResourceLoader.fillCircle(g, screenWidth >> 1, screenHeight >> 1, radius - (17 - (ring << 2)),
             ResourceLoader.paletteColor(this.tileData[base + ring], 0));
      }

      // Dots start at progress × 32 degrees and sit 14 degrees apart on an orbit 84/128 of the
      // ring radius. Dot radius grows from 6 to 10 as the loop counts down, and each dot has a
      // twin on the opposite side of the centre.
      int angle = progress << 5;
      int orbit = radius * 84 >> 7;

      for(int dot = 4; dot >= 0; --dot) {
         // Keeps the table index inside 0–359 while the angle grows by 14 per dot.
         angle %= 360;
         int dx = orbit * sinTable[angle];
         int dy = orbit * cosTable[angle];
         angle += 14;
         ResourceLoader.fillCircle(g,
             (screenWidth >> 1) + (dx >> 7),
             (screenHeight >> 1) + (dy >> 7), 10 - dot,
             ResourceLoader.paletteColor(this.tileData[dot], 0));
         ResourceLoader.fillCircle(g,
             (screenWidth >> 1) - (dx >> 7),
             (screenHeight >> 1) - (dy >> 7), 10 - dot,
             ResourceLoader.paletteColor(this.tileData[dot], 0));
      }

      GameTextRenderer.drawShadowText(g, "载入中...",
          screenWidth - Font.getDefaultFont().stringWidth("载入中...") >> 1,
          (screenHeight >> 1) - 9, 16748800);
   }

   /**
    * Draws the 430 × 31 band from row 8 of one half image. Outside the menu, on frames with bit 1
    * clear, it adds up to three jittering strips copied from the other half image. Strip widths
    * run 117, 117, 135, because width grows by (n + 1 >> 1) × 18 after each strip.
    */
   public final void drawHud(Graphics g, int imageIndex, int x, int y) {
      drawImageRegion(g, images[imageIndex], x, y, 0, 8, 430, 31, 0);
      if (soundOn != -16 && (frame & 2) == 0) {
         int width = 117;
         int destOffset;
         int srcX;
         // Even indexes step the destination left and the source right; odd indexes do the
         // reverse.
         if ((imageIndex & 1) == 0) {
            destOffset = 300;
            srcX = 13;
         } else {
            destOffset = 13;
            srcX = 300;
         }

         int flashes = nextRandom() & 3;

         for(int n = 0; n < flashes; ++n) {
            drawImageRegion(g, images[23 + (24 - imageIndex)], x + destOffset - 2 + (frame & 3),
                y - (frame + n & 3), srcX, 8, width, 15, 0);
            width += (n + 1 >> 1) * 18;
            if ((imageIndex & 1) == 0) {
               destOffset -= 13 + width - 1;
               srcX += 131;
            } else {
               destOffset += 131;
               srcX -= 13 + width - 1;
            }
         }
      }

   }

   /**
    * Builds the pitch mesh in 16.16 fixed point. Each of the 12 point rows has a left x and a y
    * step. Its 22 points run evenly from x to 860 - x (56360960 is 860 << 16), so the row with x
    * 120 spans 120 to about 740 in steps of about 29.5. The y steps add up to 259, and rows widen
    * toward the bottom.
    */
   public static final void buildGrid() {
      byte[] rows = new byte[]{120, 2, 112, 17, 103, 18, 94, 19, 85, 20, 74, 22, 64, 23, 52, 24, 40, 25, 27, 28, 13, 29, -2, 32};
      int[] points = new int[528];
      int y = 0;
      int pos = 0;

      for(int row = 0; row < 12; ++row) {
         int idx = row << 1;
         int x = rows[idx] << 16;
         y += rows[idx + 1];
         // Step is (860 - 2x) / 21 in fixed point, so the 22nd point lands close to 860 - x.
         int step = (56360960 - x - x) / 21;

         for(int col = 0; col < 22; ++col) {
            points[pos] = x;
            points[pos + 1] = y;
            pos += 2;
            x += step;
         }
      }

      // Quad corners are points p, p + 1, p + 22 and p + 23, stored as whole pixels. The extra
      // ++point after each row skips the last column, so no quad joins the end of one row to the
      // start of the next.
      gridTable = new short[1848];
      int point = 0;
      int out = 0;

      for(int row = 0; row < 11; ++row) {
         for(int col = 0; col < 21; ++col) {
            int p0 = point * 2;
            gridTable[out] = (short)(points[p0] >> 16);
            gridTable[out + 1] = (short)points[p0 + 1];
            int p1 = (point + 1) * 2;
            gridTable[out + 2] = (short)(points[p1] >> 16);
            gridTable[out + 3] = (short)points[p1 + 1];
            int p2 = (point + 22) * 2;
            gridTable[out + 4] = (short)(points[p2] >> 16);
            gridTable[out + 5] = (short)points[p2 + 1];
            int p3 = (point + 22 + 1) * 2;
            gridTable[out + 6] = (short)(points[p3] >> 16);
            gridTable[out + 7] = (short)points[p3 + 1];
            out += 8;
            ++point;
         }

         ++point;
      }

   }

   /**
    * Fills the 231 quads offset by (x, y), picking palette[0..3] from row and column parity for a
    * checker pattern. Then it draws the 115 × 66 centre ellipse around x + 429, where drawLayout's
    * two halves meet.
    */
   public final void drawBoard(Graphics g, int x, int y) {
      int pos = 0;

      for(int row = 0; row < 11; ++row) {
         for(int col = 0; col < 21; ++col) {
            fillQuad(g,
                 x + gridTable[pos],
                 y + gridTable[pos + 1],
                 x + gridTable[pos + 2],
                 y + gridTable[pos + 3],
                 x + gridTable[pos + 4],
                 y + gridTable[pos + 5],
                 x + gridTable[pos + 6],
                 y + gridTable[pos + 7],
                 palette[((row & 1) << 1) + (col & 1)]);
            pos += 8;
         }
      }

      g.setColor(palette[4]);
      g.drawArc(x + 372, y + 76, 115, 66, 0, 360);
   }

   /**
    * Draws one half's markings: outline, large box, small box, box arc, corner arcs, and a
    * surround-colored triangle over the corner outside the trapezoid. Half 1 repeats half 0 with
    * each x replaced by 429 - x; drawBackground draws it at offset 430.
    */
   public final void drawLayout(Graphics g, int x, int y, int half) {
      g.setColor(palette[4]);
      if (half == 0) {
         int goalTopX = x + 134;
         int goalTopY = y + 4;
         int goalBottomX = x + 22;
         int goalBottomY = y + 250;
         int midTopX = x + 429;
         int midTopY = y + 4;
         int midBottomX = x + 429;
         int midBottomY = y + 250;
         g.drawLine(goalTopX, goalTopY, midTopX, midTopY);
         g.drawLine(goalBottomX, goalBottomY, midBottomX, midBottomY);
         g.drawLine(goalTopX, goalTopY, goalBottomX, goalBottomY);
         g.drawLine(midTopX, midTopY, midBottomX, midBottomY);
         int boxBackTopX = x + 118;
         int boxBackTopY = y + 40;
         int boxBackBottomX = x + 50;
         int boxBackBottomY = y + 189;
         int boxFrontTopX = x + 211;
         int boxFrontTopY = y + 40;
         int boxFrontBottomX = x + 164;
         int boxFrontBottomY = y + 189;
         g.drawLine(boxBackTopX, boxBackTopY, boxFrontTopX, boxFrontTopY);
         g.drawLine(boxBackBottomX, boxBackBottomY, boxFrontBottomX, boxFrontBottomY);
         g.drawLine(boxFrontTopX, boxFrontTopY, boxFrontBottomX, boxFrontBottomY);
         int areaBackTopX = x + 103;
         int areaBackTopY = y + 72;
         int areaBackBottomX = x + 69;
         int areaBackBottomY = y + 147;
         int areaFrontTopX = x + 137;
         int areaFrontTopY = y + 72;
         int areaFrontBottomX = x + 104;
         int areaFrontBottomY = y + 147;
         g.drawLine(areaBackTopX, areaBackTopY, areaFrontTopX, areaFrontTopY);
         g.drawLine(areaBackBottomX, areaBackBottomY, areaFrontBottomX, areaFrontBottomY);
         g.drawLine(areaFrontTopX, areaFrontTopY, areaFrontBottomX, areaFrontBottomY);
         g.drawArc(x + 98, y + 76, 115, 66, 295, 110);
         g.drawArc(x + 126, y - 6, 15, 15, 260, 80);
         g.drawArc(x + 18, y + 244, 15, 15, 10, 80);
         fillTriangle(g, x, y, x + 120, y, x, y + 260 - 1, palette[5]);
         return;
      }

      int goalTopX = x + 295;
      int goalTopY = y + 4;
      int goalBottomX = x + 407;
      int goalBottomY = y + 250;
      int midTopX = x + 0;
      int midTopY = y + 4;
      int midBottomX = x + 0;
      int midBottomY = y + 250;
      g.drawLine(goalTopX, goalTopY, midTopX, midTopY);
      g.drawLine(goalBottomX, goalBottomY, midBottomX, midBottomY);
      g.drawLine(goalTopX, goalTopY, goalBottomX, goalBottomY);
      g.drawLine(midTopX, midTopY, midBottomX, midBottomY);
      int boxBackTopX = x + 311;
      int boxBackTopY = y + 40;
      int boxBackBottomX = x + 379;
      int boxBackBottomY = y + 189;
      int boxFrontTopX = x + 218;
      int boxFrontTopY = y + 40;
      int boxFrontBottomX = x + 265;
      int boxFrontBottomY = y + 189;
      g.drawLine(boxBackTopX, boxBackTopY, boxFrontTopX, boxFrontTopY);
      g.drawLine(boxBackBottomX, boxBackBottomY, boxFrontBottomX, boxFrontBottomY);
      g.drawLine(boxFrontTopX, boxFrontTopY, boxFrontBottomX, boxFrontBottomY);
      int areaBackTopX = x + 326;
      int areaBackTopY = y + 72;
      int areaBackBottomX = x + 360;
      int areaBackBottomY = y + 147;
      int areaFrontTopX = x + 292;
      int areaFrontTopY = y + 72;
      int areaFrontBottomX = x + 325;
      int areaFrontBottomY = y + 147;
      g.drawLine(areaBackTopX, areaBackTopY, areaFrontTopX, areaFrontTopY);
      g.drawLine(areaBackBottomX, areaBackBottomY, areaFrontBottomX, areaFrontBottomY);
      g.drawLine(areaFrontTopX, areaFrontTopY, areaFrontBottomX, areaFrontBottomY);
      g.drawArc(x + 215, y + 76, 115, 66, 136, 110);
      g.drawArc(x + 288, y - 6, 15, 15, 192, 80);
      g.drawArc(x + 395, y + 244, 15, 15, 80, 80);
      fillTriangle(g, x + 860 - 1 - 430, y, x + 860 - 1 - 430 - 120, y, x + 860 - 1 - 430, y + 260 - 1, palette[5]);
   }

   /**
    * The map is 860 wide and the pitch quads start 35 pixels down. The left half covers x 0–429
    * and the right half 430–859. Each half's HUD band, markings and bottom strip at y 315 are
    * drawn only when that half overlaps the view.
    */
   public final void drawBackground(Graphics g) {
      fillRectColor(g, 0, 0, screenWidth, screenHeight, palette[5]);
      if (this.scrollY < 35) {
         if (this.scrollX < 430) {
            this.drawHud(g, 23, -this.scrollX, -this.scrollY);
         }

         if (this.scrollX + screenWidth >= 430) {
            this.drawHud(g, 24, 430 - this.scrollX, -this.scrollY);
         }
      }

      this.drawBoard(g, -this.scrollX, 35 - this.scrollY);
      if (this.scrollX < 430) {
         this.drawLayout(g, -this.scrollX, 35 - this.scrollY, 0);
      }

      if (this.scrollX + screenWidth >= 430) {
         this.drawLayout(g, 430 - this.scrollX, 35 - this.scrollY, 1);
      }

      if (this.scrollY + screenHeight >= 295) {
         if (this.scrollX < 430) {
            drawImageRegion(g, images[23], -this.scrollX, 315 - this.scrollY, 0, 0, 430, 8, 0);
         }

         if (this.scrollX + screenWidth >= 430) {
            drawImageRegion(g, images[24], 430 - this.scrollX, 315 - this.scrollY, 0, 0, 430, 8, 0);
         }
      }

   }

   /**
    * Static loader that runs one step per call on the shared progress counter and returns 0 until
    * step 23 returns 1; step 8 has no case. createPieces must run before allocBuffers, which gives
    * the pieces their trails. update relies on moveData, formations, weightTable and palette made
    * here.
    */
   public static final int initStage() {
      switch(progress) {
      case 0 -> GameTextRenderer.init(56);
      case 1 -> buildGrid();
      case 2 -> loadImage(2, 43, 0);
      case 3 -> loadImage(3, 39, 0);
      case 4 -> loadImage(0, 38, 0);
      case 5 -> loadImage(4, 33, 0);
      case 6 -> loadImage(5, 34, 0);
      case 7 -> loadImage(1, 40, 0);
      // 135 × 18 scoreboard surface. drawScoreboard redraws it, and drawStatusBar and
      // drawTimerPanel show it.
      case 9 -> images[7] = Image.createImage(135, 18);
      case 10 -> Piece.loadSpriteTable();
      case 11 -> Piece.loadFrameTable();
      case 12 -> Piece.loadAnimTable();
      case 13 -> Piece.loadDirectionTable();
      case 14 -> Piece.loadKickTable();
      case 15 -> loadSinCos();
      case 16 -> Piece.loadSlotTable();
      case 17 -> loadRectTable();
      case 18 -> loadMoveTable();
      case 19 -> loadFormations();
      case 20 -> loadMoveData();
      case 21 -> createPieces();
      case 22 -> allocBuffers();
      case 23 -> {
         boundsMin = new int[6];
         boundsMax = new int[6];
         palette = new int[6];
         rowCounts = new byte[128];
         rowItems = new byte[1024];
         sortedIndices = new byte[pieceCount];
         weightTable = new byte[512];
         return 1;
      }
      default -> {
      }
      }

      ++progress;
      return 0;
   }

   /**
    * Each trail holds 24 frames of four shorts, matching the 24-frame scrollHistory. Fixed pieces
    * 0 and 1 get no trail, and recordHistory skips them.
    */
   public static final void allocBuffers() {
      scrollHistory = new short[48];

      for(int i = 2; i < pieceCount; ++i) {
         pieces[i].trail = new short[96];
      }

   }

   /**
    * Team 0 is slots 3–10 (command 0, direction 2) and team 1 is slots 11–18 (command 1, direction
    * 6). The keepers' command 4 and sprite are set after the team loops, so they override the loop
    * values. Pieces 0 and 1 sit at map x 73 and 780; their sprite indexes come from piece 1's
    * slot, set only after initPieceStats.
    */
   public static final void createPieces() {
      pieces = new Piece[pieceCount];

      for(int i = 0; i < pieceCount; ++i) {
         pieces[i] = new Piece(i);
      }

      int i;
      for(i = 3; i <= 10; ++i) {
         pieces[i].command = 0;
         pieces[i].direction = 2;
      }

      keeperA = pieces[3];
      keeperA.command = 4;
      keeperA.spriteId = 19;

      for(i = 11; i <= 18; ++i) {
         pieces[i].command = 1;
         pieces[i].direction = 6;
      }

      keeperB = pieces[11];
      keeperB.command = 4;
      keeperB.spriteId = 19;
      ball = pieces[2];
      Piece.leader = pieces[2];
      ball.spriteId = 11;
      ball.command = 2;
      pieces[0].fixedX = 19684;
      pieces[0].fixedY = 20992;
      pieces[0].mapX = 73;
      pieces[0].mapY = 164;
      pieces[0].command = 3;
      pieces[0].spriteId = 10;
      pieces[1].fixedX = 90596;
      pieces[1].fixedY = 20992;
      pieces[1].mapX = 780;
      pieces[1].mapY = 164;
      pieces[1].command = 3;
      pieces[1].spriteId = 10;
      initPieceStats();
      pieces[0].spriteIndex = pieces[1].slot;
      pieces[1].spriteIndex = 1 + pieces[1].slot;
      cursor = new Piece(-1);
   }

   /**
    * 4-byte stat rows, which loadPieceStats assigns as strength, armor, agility and stamina.
    */
   public static final void loadMoveData() {
      int rows;
      moveData = new byte[(rows = ResourceLoader.readCount(30)) * 4];
      ResourceLoader.readTable(moveData, rows, 4);
   }

   /**
    * Records in a section are read in order. Reading through index teamId leaves that record
    * in the buffer. opponent is the other team's setting, and it selects a byte pair at opponent *
    * 2.
    */
   public final void saveResult(int teamSlot) {
      // The opponent's setting selects the byte pair; opponent 3 reads bytes 6 and 7 of record
      // teamId.
      int opponent = readBits(247 - teamSlot, 1);
      ResourceLoader.beginSection(4);
      byte[] record = new byte[40];

      for(int i = 0; i <= this.teamId; ++i) {
         ResourceLoader.readBytes(record, 0);
      }

      ResourceLoader.endSection();
      byte first = record[opponent << 1];
      byte second = record[(opponent << 1) + 1];
      // The pair is crossed by teamSlot: the first byte goes to setting 260 + teamSlot and the
      // second to the other team's setting. scheduleAction reads these as 260 + team.
      writeBits(260 + teamSlot, 1, first);
      writeBits(261 - teamSlot, 1, second);
   }

   /**
    * Loads image slot from resource kind for one team. For every kind except 15, the index packs
    * four variants per team setting: setting × 4 + shift + result byte × 2, so setting 3, shift 0
    * and byte 1 give 14. themeSeed is added in all cases.
    */
   public final void scheduleAction(int team, int slot, int kind, int shift) {
      int index = readBits(246 + team, 1);
      if (kind != 15) {
         index = (index << 2) + shift + (readBits(260 + team, 1) << 1);
      }

      loadImage(slot, kind, index + themeSeed);
   }

   /**
    * Reads section 11 records up to the team's setting so the buffer keeps that record. Each of
    * the team's eight pieces, keeper included, gets the four stats of moveData entry stats[2i], so
    * every second byte is skipped. A byte of 5 reads moveData 20–23.
    */
   public final void loadPieceStats(int team) {
      int record = readBits(246 + team, 1);
      ResourceLoader.beginSection(11);
      byte[] stats = new byte[22];

      for(int i = 0; i <= record; ++i) {
         ResourceLoader.readBytes(stats, 0);
      }

      ResourceLoader.endSection();
      int first;
      if (team == 0) {
         first = 3;
      } else {
         first = 11;
      }

      int pos = 0;

      for(int i = 0; i < 8; ++i) {
         int offset = stats[pos + 0] << 2;
         Piece piece;
         (piece = pieces[first + i]).strength = moveData[offset + 0];
         piece.armor = moveData[offset + 1];
         piece.agility = moveData[offset + 2];
         piece.stamina = moveData[offset + 3];
         pos += 2;
      }

   }

   public final void loadStageIndex() {
      // Formation index = setting 208 * 3 + setting 209, e.g. 2 and 1 give 7. It selects a 32-byte
      // row of formations.
      this.stageIndexA = readBits(208, 1) * 3;
      this.stageIndexA += readBits(209, 1);
      this.setPieceSlots(0, this.stageIndexA);
   }

   /**
    * Reads section 10 records up to team 1's setting (247) and keeps that record.
    */
   public final void loadRandomBytes() {
      int record = readBits(247, 1);
      ResourceLoader.beginSection(10);
      this.stageBytes = new byte[5];

      for(int i = 0; i <= record; ++i) {
         ResourceLoader.readBytes(this.stageBytes, 0);
      }

      ResourceLoader.endSection();
   }

   /**
    * Team 1's formation index is byte 0 × 3 + byte 1, the same rule loadStageIndex uses for
    * settings.
    */
   public final void selectStage() {
      this.stageIndexB = this.stageBytes[0] * 3 + this.stageBytes[1];
      this.setPieceSlots(1, this.stageIndexB);
   }

   public final void loadTileData() {
      ImageLoader loader = new ImageLoader(0);
      this.tileData = loader.decode(loader.readHeader());
   }

   /**
    * Reads a quarter table of unsigned 8-bit values and unfolds it into two 361-entry tables. Each
    * quadrant is the stored quarter read forward or backward, with the sign the code gives it; cos
    * is built on its own rather than shifted from sin. Entries 90, 180 and 270 are written more
    * than once, and the later write in loop order stands. The stored table needs at least 91
    * entries.
    */
   public static final void loadSinCos() {
      int count;
      short[] table = new short[count = ResourceLoader.readLength(32)];

      for(int i = 0; i < count; ++i) {
         table[i] = (short)(ResourceLoader.readBitsValue(8) & 255);
      }

      sinTable = new short[361];
      cosTable = new short[361];

      for(int i = 0; i <= 90; ++i) {
         sinTable[i] = table[i];
         sinTable[90 + i] = (short)(-table[90 - i]);
         sinTable[180 + i] = (short)(-table[i]);
         sinTable[270 + i] = table[90 - i];
         cosTable[i] = (short)(-table[90 - i]);
         cosTable[90 + i] = (short)(-table[i]);
         cosTable[180 + i] = table[90 - i];
         cosTable[270 + i] = table[i];
      }

   }

   /**
    * stageBytes[4] is the record index, read as a signed byte. Records up to it pass through
    * weightTable and the last one stays.
    */
   public final void loadWeights() {
      byte record = this.stageBytes[4];
      ResourceLoader.beginSection(1);

      for(int i = 0; i <= record; ++i) {
         ResourceLoader.readBytes(weightTable, 0);
      }

      ResourceLoader.endSection();
   }

   /**
    * Formation rows of 32 bytes: eight pieces × four bytes, as setPieceSlots reads them.
    */
   public static final void loadFormations() {
      int rows;
      formations = new byte[(rows = ResourceLoader.readCount(31)) * 32];
      ResourceLoader.readTable(formations, rows, 32);
   }

   /**
    * Tackle animation rows of 16 bytes; resolveTackle indexes them by level × 16.
    */
   public static final void loadMoveTable() {
      int rows;
      moveTable = new byte[(rows = ResourceLoader.readCount(24)) * 16];
      ResourceLoader.readTable(moveTable, rows, 16);
   }

   /**
    * Route rectangles of 4 bytes each. rectBuffer holds the clipped result of clipRect.
    */
   public static final void loadRectTable() {
      int rows;
      rectTable = new byte[(rows = ResourceLoader.readCount(29)) * 4];
      ResourceLoader.readTable(rectTable, rows, 4);
      rectBuffer = new int[4];
   }

   /**
    * The deltas accumulate across the three reads. Per stat, deltas 10, 5 and 3 give the keepers
    * 10, ball 15, and pieces 0 and 1 18. The bytes are unsigned.
    */
   public static final void initPieceStats() {
      ResourceLoader.beginSection(23);
      int[] vals = new int[4];
      byte[] deltas;
      ResourceLoader.readBytes(deltas = new byte[4], 0);

      for(int i = 0; i < 4; ++i) {
         vals[i] += deltas[i] & 255;
      }

      pieces[3].setStats(vals);
      pieces[11].setStats(vals);
      ResourceLoader.readBytes(deltas, 0);

      for(int i = 0; i < 4; ++i) {
         vals[i] += deltas[i] & 255;
      }

      pieces[2].setStats(vals);
      ResourceLoader.readBytes(deltas, 0);

      for(int i = 0; i < 4; ++i) {
         vals[i] += deltas[i] & 255;
      }

      pieces[0].setStats(vals);
      pieces[1].setStats(vals);
      ResourceLoader.endSection();
   }

   /**
    * Keeps record 0 or 1 of section 6, chosen at random, for resolveTackle.
    */
   public final void loadRandomChances() {
      int roll = nextRandom() & 1;
      ResourceLoader.beginSection(6);
      this.chanceTable = new byte[32];

      for(int i = 0; i <= roll; ++i) {
         ResourceLoader.readBytes(this.chanceTable, 0);
      }

      ResourceLoader.endSection();
   }

   /**
    * A formation is 32 bytes: 8 pieces × (x, y, followAttacking, followDefending). x and y are
    * unsigned and shifted left by 8.
    */
   public final void setPieceSlots(int team, int stage) {
      // A formation starts at byte stage × 32, so stage 7 starts at 224. Team 0 fills slots 3–10
      // and team 1 slots 11–18, keeper first.
      int pos = stage << 5;
      int first;
      if (team == 0) {
         first = 3;
      } else {
         first = 11;
      }

      for(int i = 0; i < 8; ++i) {
         Piece piece = pieces[first + i];
         piece.setPosition((formations[pos + 0] & 255) << 8,
              (formations[pos + 1] & 255) << 8);
         piece.followAttacking = formations[pos + 2] & 255;
         piece.followDefending = formations[pos + 3] & 255;
         pos += 4;
      }

   }

   /**
    * Resets only the 14 field players: sprite by team (18 or 20), no hits or shots, action 14, and
    * available again. Keepers keep their state.
    */
   public final void resetPieces() {
      int i;
      for(i = 4; i <= 10; ++i) {
         pieces[i].spriteId = 18;
         pieces[i].hits = 0;
         pieces[i].action = 14;
         pieces[i].shots = 0;
         pieces[i].available = true;
      }

      for(i = 12; i <= 18; ++i) {
         pieces[i].spriteId = 20;
         pieces[i].hits = 0;
         pieces[i].action = 14;
         pieces[i].shots = 0;
         pieces[i].available = true;
      }

   }

   /**
    * Passes state to all eight pieces of a team, keeper included.
    */
   public final void setTeamState(int team, int state) {
      int first;
      if (team == 0) {
         first = 3;
      } else {
         first = 11;
      }

      for(int i = 0; i < 8; ++i) {
         pieces[first + i].setTeam(state);
      }

   }

   /**
    * Picks the camera target from ballState: the ball while loose or in states 3, 9 and 11, the
    * holder in 4–7, and the cursor for any other value, including 2, 8 and 10.
    */
   public final void focusOnCursor() {
      Piece cur;
      switch(ballState) {
      case 0:
      case 1:
      case 3:
      case 9:
      case 11:
         cur = ball;
         break;
      case 4:
         cur = selected;
         break;
      case 5:
         cur = secondary;
         break;
      case 6:
         cur = keeperA;
         break;
      case 7:
         cur = keeperB;
         break;
      default:
         cur = cursor;
         break;
      }

      this.clampCamera(cur.mapX, cur.mapY);
   }

   /**
    * Steps pieces 2–18; the two fixed pieces are not stepped.
    */
   public final void tickPieces() {
      for(int i = 2; i < pieceCount; ++i) {
         pieces[i].step();
      }

   }

   /**
    * Centres the view on (x, y) and clamps it to the 860 × 321 map. For example, x 100 on a
    * 240-wide screen gives -20, which is raised to 0.
    */
   public final void clampCamera(int x, int y) {
      this.scrollX = x - (screenWidth >> 1);
      this.scrollY = y - (screenHeight >> 1);
      if (this.scrollX < 0) {
         this.scrollX = 0;
      } else if (this.scrollX + screenWidth > 860) {
         this.scrollX = 860 - screenWidth;
      }

      if (this.scrollY < 0) {
         this.scrollY = 0;
      } else if (this.scrollY + screenHeight > 321) {
         this.scrollY = 321 - screenHeight;
      }

   }

   /**
    * Zeroes only the buckets of the last range used. Starting at 32 and 0 leaves the range empty
    * when nothing is visible. If every visible bucket is above 32, minRow stays 32; the extra
    * buckets in 32..maxRow still count 0, because buckets are only ever filled inside a recorded
    * range and each such range is cleared here.
    */
   public final void clearRowIndex() {
      for(int row = this.minRow; row <= this.maxRow; ++row) {
         rowCounts[row] = 0;
      }

      this.minRow = 32;
      this.maxRow = 0;
   }

   // Collects the visible pieces, bucketed by screen row so they draw back to front.
   public final void buildVisibleList() {
      this.clearRowIndex();
      byte[] sprites = Piece.spriteTable;

      for(int i = 0; i < pieceCount; ++i) {
         Piece p = pieces[i];
         int x = p.mapX;
         int y = p.mapY;
         // A piece is visible when its map point lies inside the view widened by its sprite's half
         // width (byte 2 of its 16-byte sprite record) and height (byte 3). It goes into bucket y
         // >> 2; y 164 uses bucket 41 at rowItems 328–335.
         int offset = p.spriteIndex << 4;
         byte halfWidth = sprites[offset + 2];
         byte height = sprites[offset + 3];
         int left = this.scrollX - halfWidth;
         int top = this.scrollY - height;
         int right = this.scrollX + screenWidth + halfWidth;
         int bottom = this.scrollY + screenHeight + height;
         // With top clamped to 0, pieces at negative map y are never listed, which also keeps y >>
         // 2 from giving a negative bucket.
         if (top < 0) {
            top = 0;
         }

         if (x >= left && x <= right && y >= top && y <= bottom) {
            int row = y >> 2;
            byte used = rowCounts[row];
            rowCounts[row]++;
            rowItems[(row << 3) + used] = (byte)i;
            if (row < this.minRow) {
               this.minRow = row;
            }

            if (row > this.maxRow) {
               this.maxRow = row;
            }
         }
      }

      visibleCount = 0;

      for(int row = this.minRow; row <= this.maxRow; ++row) {
         byte used = rowCounts[row];
         int base = row << 3;

         for(int k = 0; k < used; ++k) {
            sortedIndices[visibleCount++] = rowItems[base + k];
         }
      }

   }

   /**
    * Source row is kind × 32 plus 16 on odd frames, a two-frame blink for each marker kind.
    */
   public final void drawCursor(Graphics g, int x, int y, int kind) {
      drawImageRegion(g, images[9], x, y, 0, (kind << 5) + ((frame & 1) << 4), 20, 13, 0);
   }

   /**
    * Draws every shadow, then the control marker under selected (skipped in states below 0 or
    * while selected is keeperA), then every sprite, so no shadow covers a sprite.
    */
   public final void drawPieces(Graphics g) {
      for(int i = 0; i < visibleCount; ++i) {
         byte index = sortedIndices[i];
         pieces[index].drawShadow(g, this.scrollX, this.scrollY);
      }

      if (soundOn >= 0 && selected != keeperA) {
         this.drawCursor(g, selected.mapX - this.scrollX - 9, selected.mapY - this.scrollY - 8, 0);
      }

      for(int i = 0; i < visibleCount; ++i) {
         byte index = sortedIndices[i];
         pieces[index].draw(g, this.scrollX, this.scrollY);
      }

   }

   /**
    * Draws a 71 × 31 map centred at the bottom, with a dot for each piece of each team in that
    * team's color. The ball is a black plus with a 2 × 2 centre in the holding team's color
    * (states 4 and 6 team 0, 5 and 7 team 1) or black. Its position is its fixed offset from
    * (19684, 5204) shifted right by 10; fixedX 55040 maps to 34.
    */
   public final void drawMinimap(Graphics g) {
      int x = screenWidth - 71 >> 1;
      int y = screenHeight - 31;
      drawImageRegion(g, images[3], x, y - 1, 0, 0, 71, 31, 0);
      g.setColor(16711680);

      for(int i = 3; i <= 10; ++i) {
         pieces[i].drawMinimapDot(g, x, y);
      }

      g.setColor(19199);

      for(int i = 11; i <= 18; ++i) {
         pieces[i].drawMinimapDot(g, x, y);
      }

      int ballX = x + (ball.fixedX - 19684 >> 10);
      int ballY = y + (ball.fixedY - 5204 >> 10);
      int color;
      switch(ballState) {
      case 4:
      case 6:
         color = 16711680;
         break;
      case 5:
      case 7:
         color = 19199;
         break;
      default:
         color = 0;
         break;
      }

      g.setColor(-16777216);
      g.fillRect(ballX - 1, ballY, 4, 2);
      g.fillRect(ballX, ballY - 1, 2, 4);
      g.setColor(color);
      g.fillRect(ballX, ballY, 2, 2);
      g.setColor(-16777216);
   }

   public final void resetStepCounters(int steps) {
      this.count = steps;
      this.clockX = 0;
      this.clockY = 0;
      this.timer = 0;
   }

   /**
    * True while the ball is inside the end zone of the half it is in (x 80100–90596 beyond 55040,
    * else 19684–30180; y 10196–28628), or when reachedGoal says so. advanceTurnTimer holds the
    * clock on its last cell while this is true.
    */
   public final boolean checkGoalReached() {
      if (ball.fixedX > 55040) {
         if (ball.inZone(80100, 10196, 90596, 28628)) {
            return true;
         }
      } else if (ball.inZone(19684, 10196, 30180, 28628)) {
         return true;
      }

      return ball.reachedGoal();
   }

   /**
    * The clock steps through a 5×5 sheet of 19-pixel cells. Each cell lasts count + 1 calls and
    * clockX and clockY each run from 0 to 76.
    */
   public final void advanceTurnTimer() {
      // Each cell lasts count + 1 calls; after the last cell of the sheet comes the period end.
      if (this.timer == this.count) {
         this.timer = 0;
         this.clockX += 19;
         if (this.clockX == 95) {
            this.clockX = 0;
            this.clockY += 19;
            if (this.clockY == 95) {
               // At the end of the sheet, if the ball is in a zone, the clock parks on its last
               // cell with timer equal to count, so the next call checks again instead of counting
               // on.
               if (this.checkGoalReached()) {
                  this.timer = this.count;
                  this.clockX = 76;
                  this.clockY -= 19;
                  return;
               }

               int steps = 48;
               int next = -1;
               // After period 0 comes code 38. Later, a leading team ends the match with 54 or 55,
               // setting 205 at 1 ends a tie with 56, and a tie at period 3 starts the shootout.
               // Any other tie plays an extra period with 16-step cells and code 40; a tie after
               // period 1 with setting 205 at 0 gives period 2 and code 40 or 41.
               if (this.period == 0) {
                  next = 38;
               } else if (this.scoreA > this.scoreB) {
                  this.setStateAndMessage(54, 52);
               } else if (this.scoreB > this.scoreA) {
                  this.setStateAndMessage(55, 52);
               } else if (readBits(205, 1) == 1) {
                  this.setStateAndMessage(56, 52);
               } else if (this.period == 3) {
                  writeBits(262, 1, 1);
                  // Setting 262 at 1 marks a real shootout for resolveShot, loadMessage and
                  // drawIntro.
                  this.setStateAndMessage(30 + selected.side, 52);
               } else {
                  steps = 16;
                  next = 40;
               }

               if (next != -1) {
                  ++this.period;
                  this.resetStepCounters(steps * (1 + readBits(203, 1)));
                  // toggle flips so the other team kicks off next. handleEvent also swaps sides
                  // for codes 38–41.
                  this.toggle = 1 - this.toggle;
                  this.setStateAndMessage(next + this.toggle, 52);
               }

               return;
            }
         }
      }

      ++this.timer;
   }

   /**
    * Builds the route rectangle around piece in rectBuffer. Offsets and sizes are multiplied by
    * 512, so bytes (-4, 2, 10, 6) give left x - 2048, top y + 1024, width 5120 and height 3072. On
    * each axis, a low side past the pitch bound is raised to it; only if it is not does the high
    * side get lowered to the other bound.
    */
   public final void clipRect(Piece piece, int route) {
      int offset = route << 2;
      rectBuffer[0] = piece.fixedX + (rectTable[offset] << 9);
      rectBuffer[1] = piece.fixedY + (rectTable[offset + 1] << 9);
      rectBuffer[2] = rectBuffer[0] + ((rectTable[offset + 2] & 255) << 9);
      rectBuffer[3] = rectBuffer[1] + ((rectTable[offset + 3] & 255) << 9);
      if (rectBuffer[0] < 19684) {
         rectBuffer[0] = 19684;
      } else if (rectBuffer[2] > 90596) {
         rectBuffer[2] = 90596;
      }

      if (rectBuffer[1] < 5204) {
         rectBuffer[1] = 5204;
      } else if (rectBuffer[3] > 36692) {
         rectBuffer[3] = 36692;
      }

   }

   /**
    * Redraws the 135 × 18 scoreboard surface, with names and scores ordered by selected.side.
    * Scores are padded to two digits, so 3 and 12 become 03-12, and five bytes are drawn. The
    * surface keeps what was last drawn, so it is redrawn at kickoff setup and after shootout
    * goals.
    */
   public final void drawScoreboard() {
      if (this.hudGraphics == null) {
         this.hudGraphics = images[7].getGraphics();
      }

      this.hudGraphics.setColor(255);
      this.hudGraphics.fillRect(0, 0, 135, 18);
      int nameA = readBits(246 + selected.side, 1);
      int nameB = readBits(247 - selected.side, 1);
      int left;
      int right;
      if (selected.side == 0) {
         left = this.scoreA;
         right = this.scoreB;
      } else {
         left = this.scoreB;
         right = this.scoreA;
      }

      StringBuffer sbuf = new StringBuffer(32);
      if (left < 10) {
         sbuf.append('0');
      }
      sbuf.append(left);

      sbuf.append('-');
      if (right < 10) {
         sbuf.append('0');
      }
      sbuf.append(right);

      GameTextRenderer.drawLabel(this.hudGraphics, images[2], 2, 5, GameTextRenderer.glyphData, 70 + nameA, "dico");
      GameTextRenderer.drawBytes(this.hudGraphics, images[2], 53, 4, sbuf.toString().getBytes(), 0, 5);
      GameTextRenderer.drawLabel(this.hudGraphics, images[2], 86, 5, GameTextRenderer.glyphData, 70 + nameB, "dico");
   }

   /**
    * Draws the scoreboard, the current clock cell and a 22 × 21 frame over the clock.
    */
   public final void drawStatusBar(Graphics g) {
      drawImageRegion(g, images[7], 22, 1, 0, 0, 135, 18, 0);
      drawImageRegion(g, images[4], 2, 2, this.clockX, this.clockY, 19, 19, 0);
      drawImageRegion(g, images[5], 1, 1, 0, 0, 22, 21, 0);
   }

   /**
    * Pieces i and i + 8 are counterparts on opposite teams. Each team gets its own side and goal x
    * in attackGoalX.
    */
   public final void setSideFlags(int side) {
      // Goal x 92644 lies past the right bound 90596 and 17636 past the left bound 19684. With
      // side 0, team 0 gets the value past the right bound.
      int otherSide = 1 - side;
      int goalA;
      int goalB;
      if (side == 0) {
         goalA = 92644;
         goalB = 17636;
      } else {
         goalA = 17636;
         goalB = 92644;
      }

      for(int i = 3; i <= 10; ++i) {
         pieces[i].side = side;
         pieces[i + 8].side = otherSide;
         pieces[i].attackGoalX = goalA;
         pieces[i + 8].attackGoalX = goalB;
      }

   }

   /**
    * Returns the team's field player nearest the point, or -1 if none qualifies. The loop starts
    * at first + 1, so the keeper is skipped, and negative distances are ignored. The starting best
    * is 1 << 30.
    */
   public static final int findNearestPiece(int team, int axisX, int axisY) {
      int first;
      int last;
      if (team == 0) {
         first = 3;
         last = 10;
      } else {
         first = 11;
         last = 18;
      }

      int best = 1073741824;
      int found = -1;

      for(int i = first + 1; i <= last; ++i) {
         int dist;
         if ((dist = pieces[i].distanceTo(axisX, axisY)) < best && dist >= 0) {
            best = dist;
            found = i;
         }
      }

      return found;
   }

   /**
    * Sets ballState. During a set piece it puts both teams back in their stage formations once
    * play moves on: codes 60–63 when a loose ball is taken into 4–7, 64 when it goes to state 5 or
    * 7, 65 when it goes to 4 or 6, and 66–69 once the ball is loose. Entering 6 or above zeroes
    * frame, which assignRoleAction uses to time the keeper's hold.
    */
   public final void setBallState(int next) {
      if (this.pendingCode != 0) {
         boolean restore = false;
         switch(this.pendingCode) {
         case 60:
         case 61:
         case 62:
         case 63:
            if (ballState == 0 || ballState == 1) {
               if (next >= 4 && next <= 7) {
                  restore = true;
               }
            }
            break;
         case 64:
            if (next == 7 || next == 5) {
               restore = true;
            }
            break;
         case 65:
            if (next == 6 || next == 4) {
               restore = true;
            }
            break;
         case 66:
         case 67:
         case 68:
         case 69:
            if (next == 1 || next == 0) {
               restore = true;
            }
            break;
         default:
            break;
         }

         if (restore) {
            this.setPieceSlots(0, this.stageIndexA);
            this.setPieceSlots(1, this.stageIndexB);
            this.pendingCode = 0;
         }
      }

      ballState = next;
      if (next >= 6) {
         frame = 0;
      }

   }

   /**
    * Sets each team's flag. While a keeper holds the ball (6 and up), even states give team 0 the
    * 1 and odd states give it to team 1. Otherwise chooseSide decides, using Piece.activeIndex.
    */
   public final void planMove() {
      if (ballState >= 6) {
         if ((ballState & 1) == 0) {
            this.setTeamSides(1, 0);
            return;
         }

         this.setTeamSides(0, 1);
         return;
      }

      this.chooseSide(Piece.activeIndex);
   }

   /**
    * Rolls 0–3 from the ball. Roll 0 gives the flag to team 1 when selected.side is 0 and to team
    * 0 when it is 1; roll 3 does the reverse. Rolls 1 and 2 give it to the team of index, with
    * indexes below 11 meaning team 0.
    */
   public final void chooseSide(int index) {
      int roll = ball.roll() & 3;
      int teamSide = selected.side;
      switch(roll) {
      case 0:
         if (teamSide == 0) {
            this.setTeamSides(0, 1);
            return;
         }

         this.setTeamSides(1, 0);
         return;
      case 3:
         if (teamSide == 1) {
            this.setTeamSides(0, 1);
            return;
         }

         this.setTeamSides(1, 0);
         return;
      default:
         if (index < 11) {
            this.setTeamSides(1, 0);
            return;
         }

         this.setTeamSides(0, 1);
         return;
      }
   }

   public final void setTeamSides(int flagA, int flagB) {
      for(int i = 3; i <= 10; ++i) {
         pieces[i].setFlag(flagA);
      }

      for(int i = 11; i <= 18; ++i) {
         pieces[i].setFlag(flagB);
      }

   }

   /**
    * For pieces 3–18, clear resets their state and false pauses them. setupKickoff and the
    * non-corner end-line restarts pass true.
    */
   public final void updateAllPieces(boolean clear) {
      for(int i = 3; i < pieceCount; ++i) {
         if (clear) {
            pieces[i].clearState();
         } else {
            pieces[i].setPaused(true);
         }
      }

   }

   public final void startRound() {
      this.setAllMode(14);
      pressState = 1;
      soundOn = 100;
      this.active = true;
   }

   public final void setAllMode(int action) {
      for(int i = 3; i < pieceCount; ++i) {
         pieces[i].action = action;
      }

   }

   /**
    * Gives control of each team to its field player nearest the shared aim point, except for a
    * team holding the ball (state 4 for team 0, 5 for team 1). The piece losing control gets
    * action 14 and the new one stage 1.
    */
   public final void assignTargets() {
      int aimX = Piece.aimX;
      int aimY = Piece.aimY;
      if (ballState != 4) {
         int current = selected.index;
         int nearest;
         if ((nearest = findNearestPiece(0, aimX, aimY)) != current) {
            selected.action = 14;
            selected = pieces[nearest];
            selected.stage = 1;
         }
      }

      if (ballState != 5) {
         int current = secondary.index;
         int nearest;
         if ((nearest = findNearestPiece(1, aimX, aimY)) != current) {
            secondary.action = 14;
            secondary = pieces[nearest];
            secondary.stage = 1;
         }
      }

   }

   /**
    * Maps input to selected's action by ballState: states 0 and 1 use the loose-ball mapping, 5
    * the defending one, and 4 the with-ball one. States 6 and 7 set 14, and other states leave the
    * action alone.
    */
   public final void assignSelectedAction() {
      switch(ballState) {
      case 0:
      case 1:
      case 5:
         if (ballState == 5) {
            this.chooseActionDefending();
            return;
         }

         this.chooseActionLooseBall();
         break;
      case 4:
         this.chooseActionWithBall();
         return;
      case 6:
      case 7:
         selected.action = 14;
         return;
      default:
         break;
      }

   }

   /**
    * Events -1 and 12 give -1 and event 20 gives 30. Event 21 clears the target; at stepCount 4 it
    * gives 4 with no search. Otherwise it looks for an unmarked teammate in route 10 + direction,
    * giving 1 with that target, or 3 if none is found. Event 22 gives 9 at stepCount 8 and 8
    * otherwise; any other event gives 0.
    */
   public final void chooseActionWithBall() {
      int action;
      switch(pendingEvent) {
      case -1:
      case 12:
         action = -1;
         break;
      case 20:
         action = 30;
         break;
      case 21:
         selected.target = null;
         if (selected.stepCount != 4) {
            int found;
            if ((found = this.findTargetPiece(0, selected, 10 + selected.direction)) != -1) {
               selected.target = pieces[found];
               action = 1;
               break;
            }

            action = 3;
            break;
         }

         action = 4;
         break;
      case 22:
         if (selected.stepCount == 8) {
            action = 9;
            break;
         }

         action = 8;
         break;
      default:
         action = 0;
         break;
      }

      selected.action = action;
   }

   /**
    * Same event mapping for the defending side: events 21 and 22 give 13 and 12, and other events
    * give 31.
    */
   public final void chooseActionDefending() {
      int action;
      switch(pendingEvent) {
      case -1:
      case 12:
         action = -1;
         break;
      case 20:
         action = 30;
         break;
      case 21:
         action = 13;
         break;
      case 22:
         action = 12;
         break;
      default:
         action = 31;
         break;
      }

      selected.action = action;
   }

   /**
    * Event 21 gives 15 and sets a target only when an unmarked teammate is found, otherwise
    * keeping the old target. Event -1 has no case here, so it gives 11 like any other unlisted
    * event.
    */
   public final void chooseActionLooseBall() {
      int action;
      switch(pendingEvent) {
      case 12:
         action = -1;
         break;
      case 20:
         action = 30;
         break;
      case 21:
         int found;
         if ((found = this.findTargetPiece(0, selected, 10 + selected.direction)) != -1) {
            selected.target = pieces[found];
         }

         action = 15;
         break;
      case 22:
         action = 16;
         break;
      default:
         action = 11;
         break;
      }

      selected.action = action;
   }

   // Picks the opposing piece's next action from the weighted table.
   public final void pickMoveAction() {
      // chance is 0–127. In state 5 the table is used only at stage 1: offset 16 when secondary
      // touches selected, else 0. States 6 and 7 set 14. Otherwise the default is 14 while team 0
      // holds the ball and 11 when it is loose. Offset 32 applies when team 0 holds it and
      // secondary is next to the ball; offset 48 applies in state 1 when secondary is within
      // 4194304 of the aim point.
      int aimX = Piece.aimX;
      int aimY = Piece.aimY;
      int tableOffset = -1;
      int chance = nextRandom() & 127;
      int action = -1;
      switch(ballState) {
      case 5:
         if (secondary.stage == 1) {
            if (secondary.isAdjacent(selected)) {
               tableOffset = 16;
               break;
            }

            tableOffset = 0;
         }
         break;
      case 6:
      case 7:
         action = 14;
         break;
      default:
         if (ballState == 4) {
            action = 14;
         } else {
            action = 11;
         }

         if (secondary.isAdjacent(ball)) {
            if (ballState == 4) {
               tableOffset = 32;
               break;
            }

            if (ballState == 1 && secondary.distanceTo(aimX, aimY) <= 4194304) {
               tableOffset = 48;
            }
         }
         break;
      }

      // Weighted pick inside the 64-byte block at (roll & 7) × 64 + offset: weights add up pair by
      // pair until the sum reaches chance. Weights 40 and 50 with chance 70 pick the second
      // action. If the eight weights never reach chance, the default chosen above stays.
      if (tableOffset >= 0) {
         int roll = secondary.roll();
         int sum = 0;
         int pos = ((roll & 7) << 6) + tableOffset;

         for(int i = 0; i < 8; ++i) {
            if ((sum += weightTable[pos + 1]) >= chance) {
               action = weightTable[pos];
               break;
            }

            pos += 2;
         }

         // Actions below 5 become pass results through resolveAction, or -1 when there is no
         // receiver. Action 12 is dropped when selected already faces the angle from secondary to
         // the aim point.
         if (action < 5) {
            action = this.resolveAction(action);
         } else if (action == 12) {
            int angle = secondary.angleTo(aimX, aimY);
            if (selected.direction == angle) {
               action = -1;
            }
         }
      }

      secondary.action = action;
      // Only an action of 0 or above restarts secondary's stage and prepares it.
      if (action >= 0) {
         secondary.stage = 0;
         secondary.prepare();
      }

   }

   /**
    * Kinds 3 and 4 return 2 and other kinds return 1. Kind 4 picks the route side from height: 0
    * when fixedY is above 18560, else 1. The route is kind × 2 + side, so kind 1 on side 0 uses
    * route 2. Returns -1 when no unmarked teammate is in the route.
    */
   public final int resolveAction(int kind) {
      int teamSide = secondary.side;
      int result;
      switch(kind) {
      case 3:
         result = 2;
         break;
      case 4:
         if (secondary.fixedY > 18560) {
            teamSide = 0;
            result = 2;
            break;
         }

         teamSide = 1;
         result = 2;
         break;
      default:
         result = 1;
         break;
      }

      int found;
      if ((found = this.findTargetPiece(1, secondary, (kind << 1) + teamSide)) != -1) {
         secondary.target = pieces[found];
         return result;
      }

      return -1;
   }

   /**
    * Walks down from index through the team's field slots (4–10 when index ≤ 10, else 12–18),
    * wrapping from the lowest slot to the highest, and returns the first available one; index 3
    * starts at 10. At least one slot in the range must be available for the loop to end.
    */
   public final int findFreePiece(int index) {
      int first;
      int last;
      if (index <= 10) {
         first = 4;
         last = 10;
      } else {
         first = 12;
         last = 18;
      }

      while(true) {
         if (index < first) {
            index = last;
         }

         if (pieces[index].available) {
            return index;
         }

         --index;
      }
   }

   // Finds a teammate inside the route area who is not closely marked.
   public final int findTargetPiece(int team, Piece piece, int route) {
      // Uses the same route rectangle as clipRect, without clamping. The first teammate in index
      // order that is inside it, and whose nearest opposing field player is farther than 2359296
      // by distanceTo, is returned.
      int ownIndex = piece.index;
      int offset = route << 2;
      int left = piece.fixedX + (rectTable[offset] << 9);
      int top = piece.fixedY + (rectTable[offset + 1] << 9);
      int right = left + ((rectTable[offset + 2] & 255) << 9);
      int bottom = top + ((rectTable[offset + 3] & 255) << 9);
      int first;
      int last;
      int otherTeam;
      if (team == 0) {
         first = 4;
         last = 10;
         otherTeam = 1;
      } else {
         first = 12;
         last = 18;
         otherTeam = 0;
      }

      for(int i = first; i <= last; ++i) {
         if (i != ownIndex && pieces[i].inZone(left, top, right, bottom)) {
            int x = pieces[i].fixedX;
            int y = pieces[i].fixedY;
            int marker = findNearestPiece(otherTeam, x, y);
            if (pieces[marker].distanceTo(x, y) > 2359296) {
               return i;
            }
         }
      }

      return -1;
   }

   /**
    * Once the piece the ball follows goes idle, the ball is freed (state 0). If that piece ended
    * in phase 3 during open play, maybeMoveTowardTarget checks its team's nearest player.
    */
   public final void updateActiveTurn() {
      Piece piece;
      switch(ballState) {
      case 4:
      case 8:
         piece = selected;
         break;
      case 5:
      case 9:
         piece = secondary;
         break;
      case 6:
      case 10:
         piece = keeperA;
         break;
      case 7:
      case 11:
         piece = keeperB;
         break;
      default:
         return;
      }

      if (piece.isIdle()) {
         this.setBallState(0);
         if (piece.phase == 3 && soundOn == 100) {
            if (piece.index < 11) {
               this.maybeMoveTowardTarget(0);
               return;
            }

            this.maybeMoveTowardTarget(1);
         }
      }

   }

   /**
    * Finds the x range of the other team's field players, then takes the team's field player
    * nearest the aim point. If that piece is not the one in control and stands past every opponent
    * (beyond the highest x for side 0, below the lowest x for side 1), event 42 + team is raised
    * and the ball moves to it. handleEvent then gives the other team a restart at that spot.
    */
   public final void maybeMoveTowardTarget(int team) {
      int minX = 110080;
      int maxX = 0;
      int first;
      int last;
      int current;
      if (team == 0) {
         first = 12;
         last = 18;
         current = selected.index;
      } else {
         first = 4;
         last = 10;
         current = secondary.index;
      }

      for(int i = first; i <= last; ++i) {
         int x;
         if ((x = pieces[i].fixedX) > maxX) {
            maxX = x;
         }

         if (x < minX) {
            minX = x;
         }
      }

      int nearest;
      if ((nearest = findNearestPiece(team, Piece.aimX, Piece.aimY)) != current) {
         Piece piece;
         int x = (piece = pieces[nearest]).fixedX;
         int teamSide = piece.side;
         boolean beyond = false;
         if (teamSide == 0) {
            if (x > maxX) {
               beyond = true;
            }
         } else if (x < minX) {
            beyond = true;
         }

         if (beyond) {
            this.setStateAndMessage(42 + team, 52);
            ball.setPosition(piece.fixedX, piece.fixedY);
         }
      }

   }

   /**
    * Picks which keeper acts from the ball's half, split at x 55040, and selected.side. In the
    * right half with side 0, or the left half with side 1, keeperB acts against selected;
    * otherwise keeperA acts against secondary. The other keeper gets 14.
    */
   public final void updateFormation() {
      boolean rule = false;
      if (ball.fixedX > 55040) {
         if (selected.side == 0) {
            rule = true;
         }
      } else if (selected.side == 1) {
         rule = true;
      }

      if (!rule) {
         this.assignRoleAction(0, keeperA, secondary);
         keeperB.action = 14;
         return;
      }

      this.assignRoleAction(1, keeperB, selected);
      keeperA.action = 14;
   }

   /**
    * Keeper action is 18 unless the keeper is next to the ball. A loose ball gives 20. When the
    * other team's carrier is within 24920064 of its attack point (attackGoalX, 18560), a keeper
    * within 3686400 of the carrier gives 19; otherwise the keeper gives 11 with penalty 5, but
    * only while secondary's phase is at most 1. A keeper-held ball gives 24 for the first 16
    * frames, then a random route 6 + side (22) or side (23), or 22 when no teammate is free.
    */
   public final void assignRoleAction(int team, Piece piece, Piece opponent) {
      int action = 18;
      if (piece.isAdjacent(ball)) {
         switch(ballState) {
         case 0:
         case 1:
            action = 20;
            break;
         case 4:
         case 5:
            if (team != (ballState & 1) && opponent.distanceTo(opponent.attackGoalX, 18560) < 24920064) {
               if (piece.distanceTo(opponent.fixedX, opponent.fixedY) < 3686400) {
                  action = 19;
                  break;
               }

               if (secondary.phase <= 1) {
                  action = 11;
                  piece.penalty = 5;
               }
            }
            break;
         case 6:
         case 7:
            if (frame < 16) {
               action = 24;
               break;
            }

            int route = 0;
            int chosen = 23;
            if ((nextRandom() & 1) == 0) {
               route = 6;
               chosen = 22;
            }

            int found;
            if ((found = this.findTargetPiece(team, piece, route + piece.side)) != -1) {
               piece.target = pieces[found];
            } else {
               chosen = 22;
            }

            action = chosen;
            break;
         default:
            break;
         }
      }

      piece.action = action;
   }

   /**
    * Pieces 3–18 think in ascending order while team 0 holds the ball and in descending order
    * otherwise, so possession decides which team reacts first within a frame.
    */
   public final void tickAllPieces() {
      if (ballState == 4) {
         for(int i = 3; i <= 18; ++i) {
            pieces[i].think();
         }

         return;
      }

      for(int i = 18; i >= 3; --i) {
         pieces[i].think();
      }

   }

   /**
    * Checks one keeper per call, keeperA first. With a loose or kicked ball (state 3 or below) the
    * keeper must pass checkSave. With a carrier, the keeper must touch the opposing controlled
    * piece, which then plays animation 13. Then, while no keeper holds the ball, selected gets a
    * loose ball before secondary on the same frame, and a held ball can change hands through
    * resolveTackle when the two controlled pieces touch.
    */
   public final void runAIDecision() {
      if (keeperA.isAdjacent(ball)) {
         if (ballState <= 3) {
            if (this.checkSave(keeperA)) {
               this.setBallState(6);
            }
         } else if (this.collides(keeperA, secondary)) {
            secondary.playAnim(13);
            this.setBallState(6);
         }
      } else if (keeperB.isAdjacent(ball)) {
         if (ballState <= 3) {
            if (this.checkSave(keeperB)) {
               this.setBallState(7);
            }
         } else if (this.collides(keeperB, selected)) {
            selected.playAnim(13);
            this.setBallState(7);
         }
      }

      if (ballState <= 5) {
         if (ballState <= 3) {
            if (this.checkPickup(selected)) {
               this.setBallState(4);
               selected.stage = 1;
               return;
            }

            if (this.checkPickup(secondary)) {
               this.setBallState(5);
               secondary.stage = 1;
               return;
            }
         } else if (this.collides(selected, secondary)) {
            if (ballState == 4) {
               if (this.resolveTackle(selected, secondary) == 0) {
                  this.setBallState(5);
                  return;
               }
            } else if (this.resolveTackle(secondary, selected) == 0) {
               this.setBallState(4);
            }
         }
      }

   }

   /**
    * When the piece touches the ball in state 1, it takes pose 25 if the ball is above altitude
    * 896 and 26 otherwise, and Piece.ballLoose is cleared. The ball is then attached to the piece
    * and stopped.
    */
   public final boolean checkPickup(Piece piece) {
      if (this.collides(piece, ball)) {
         if (ballState == 1) {
            if (ball.altitude > 896) {
               piece.setPose(25);
            } else {
               piece.setPose(26);
            }

            int base = piece.frameBase;
            Piece.ballLoose = 0;
            piece.spriteIndex = Piece.frameTable[base + 0] & 255;
         }

         ball.attachTo(piece);
         ball.kick(0, 0, 0);
         return true;
      }

      return false;
   }

   // Goalkeeper save: catches the ball when the shot power is below its skill limit.
   public final boolean checkSave(Piece keeper) {
      // power is the ball speed along its own direction of travel, (|vx × sin| + |vy × cos|) >> 7,
      // or 0 if the ball did not move. Both limits drop 64 for each skill point below 15, so skill
      // 10 gives a catch limit of 1680 and a parry limit of 980.
      if (this.collides(keeper, ball)) {
         int skill = keeper.strength;
         int speedX = abs(Piece.velocityX);
         int speedY = abs(Piece.velocityY);
         int power = 0;
         if (ball.fixedX != ball.prevX || ball.fixedY != ball.prevY) {
            int angle = ball.angleOf(ball.fixedX - ball.prevX, ball.fixedY - ball.prevY, 8);
            power = abs(speedX * sinTable[angle]) + abs(speedY * cosTable[angle]) >> 7;
         }

         int catchLimit = 2000 - (15 - skill << 6);
         int parryLimit = 1300 - (15 - skill << 6);
         if (power < catchLimit) {
            // A keeper early in its move (stepCount below 5) is first pulled toward the ball's
            // last position.
            if (keeper.stepCount < 5) {
               keeper.moveToward(ball.prevX, ball.prevY, 10);
               keeper.syncFrame();
            }

            ball.attachTo(keeper);
            // Between the two limits, three times in four the ball is knocked back at half speed
            // with x reversed, and the method reports no save.
            if (power > parryLimit && (nextRandom() & 3) != 0) {
               ball.kick(-(Piece.velocityX >> 1), Piece.velocityY >> 1, 256);
               return false;
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Two pieces touch when, on each of the three axes, the gap between centres is at most the sum
    * of their extents. If getBounds returns false for either piece, there is no contact.
    */
   public final boolean collides(Piece first, Piece second) {
      if (first.getBounds(boundsMin) && second.getBounds(boundsMax)) {
         for(int i = 0; i < 3; ++i) {
            if (abs(boundsMin[0 + i] - boundsMax[0 + i]) > boundsMin[3 + i] + boundsMax[3 + i]) {
               return false;
            }
         }

         return true;
      }

      return false;
   }

   // Returns 0 when the defender wins the ball, 1 otherwise.
   public final int resolveTackle(Piece attacker, Piece defender) {
      // A tackle on an attacker in the air always fails. Otherwise attack starts from armor and
      // defense from strength; a penalty lowers each by 1, and phase adjusts each. The defender
      // wins when a roll in 0 .. 2(attack + defense) - 1 is below 2 × defense, a chance of defense
      // / (attack + defense); attack 8 against defense 5 gives 5 in 13.
      if (attacker.altitude == 0) {
         int attack = attacker.armor;
         int defense = defender.strength;
         if (attacker.penalty > 0) {
            --attack;
         }

         switch(attacker.phase) {
         case 0:
            attack -= 2;
            break;
         case 3:
            attack += 2;
            break;
         case 4:
            attack += 2;
            break;
         case 6:
            attack += 3;
            break;
         default:
            break;
         }

         if (defender.penalty > 0) {
            --defense;
         }

         switch(defender.phase) {
         case 3:
            ++defense;
            break;
         case 5:
            ++defense;
            break;
         default:
            break;
         }

         int roll;
         int result;
         if ((roll = nextRandom() % (attack + defense << 1)) < defense << 1) {
            result = 0;
         } else {
            result = 1;
         }

         // level selects the animation and foul rows: 0, or 2 for a defender in phase 5 (3 when
         // facing the attacker), plus 1 for a penalty.
         int level = 0;
         switch(defender.phase) {
         case 3:
            level = 0;
            break;
         case 5:
            level = 2;
            if (defender.isFacing(defender.direction, attacker.direction)) {
               level = 3;
            }
            break;
         default:
            break;
         }

         if (defender.penalty > 0) {
            ++level;
         }

         // Within a level's 16 bytes, result × 8 picks the half, +4 selects the attacker's four
         // entries, and a random 0–3 picks the entry. Level 2 with result 0 uses defender entries
         // 32–35 and attacker entries 36–39.
         int defenderRow = (level << 4) + (result << 3) + (nextRandom() & 3);
         int attackerRow = (level << 4) + ((result << 3) + 4) + (nextRandom() & 3);
         byte defenderMove = moveTable[defenderRow];
         byte attackerMove;
         if ((attackerMove = moveTable[attackerRow]) != -1) {
            attacker.playAnim(attackerMove);
         }

         if (defenderMove != -1) {
            defender.playAnim(defenderMove);
         }

         if (result == 0) {
            // A won tackle can be a foul. Byte 0 of the level's four is the chance of any foul out
            // of 128. Then byte 2 gives two hits and code 28 + team; failing that, byte 1 gives
            // one hit and code 26 + team; failing both, only code 24 + team is raised. team is the
            // defender's command.
            int row = level << 2;
            if ((nextRandom() & 127) < this.chanceTable[row + 0]) {
               int team = defender.command;
               int code = 24 + team;
               if ((nextRandom() & 127) < this.chanceTable[row + 2]) {
                  defender.hits += 2;
                  code = 28 + team;
               } else if ((nextRandom() & 127) < this.chanceTable[row + 1]) {
                  ++defender.hits;
                  // A second hit jumps to 4, which finishMatch counts as a send-off and both
                  // hits.
                  if (defender.hits >= 2) {
                     defender.hits = 4;
                     code = 28 + team;
                  } else {
                     code = 26 + team;
                  }
               }

               this.setStateAndMessage(code, 52);
            }
         }

         return result;
      }

      return 1;
   }

   /**
    * The scoring team comes from selected.side and the parity of cursor.command: with side 0, an
    * even code scores for team 1. A goal from level scores sets the scorer's team to state 1, and
    * an equaliser sets the other team to -1. For example, at 1-0 a team-1 goal gives team 0 state
    * -1.
    */
   public final void scoreGoal() {
      int scorer = 0;
      if (selected.side == 0) {
         if ((cursor.command & 1) == 0) {
            scorer = 1;
         }
      } else if ((cursor.command & 1) == 1) {
         scorer = 1;
      }

      if (this.scoreA == this.scoreB) {
         this.setTeamState(scorer, 1);
      }

      if (scorer == 0) {
         ++this.scoreA;
      } else {
         ++this.scoreB;
      }

      if (this.scoreA == this.scoreB) {
         this.setTeamState(1 - scorer, -1);
      }

   }

   /**
    * Writes the result code to setting 220 and the match stats to settings 249–258, then resets
    * progress and requests state 64. Code 57 writes a fixed 0–4 result with 0 and 100 percent and
    * no other stats.
    */
   public final void finishMatch(int result) {
      writeBits(220, 1, result);
      if (result != 57) {
         writeBits(249, 1, this.scoreA);
         writeBits(250, 1, this.scoreB);
         int total = this.possessionA + this.possessionB;
         // Example: 300 and 200 give 60 and 40. Before either side has held the ball it is 50-50.
         int percent = total == 0 ? 50 : this.possessionA * 100 / total;
         writeBits(253, 1, percent);
         writeBits(254, 1, 100 - percent);
         int shotsA = 0;
         int hitsA = 0;
         int sentOffA = 0;
         int shotsB = 0;
         int hitsB = 0;
         int sentOffB = 0;

         // Hits of 2 or more count as one send-off, and the remainder counts as hits: 4 gives a
         // send-off and 2 hits, 3 a send-off and 1 hit.
         for(int i = 4; i <= 10; ++i) {
            shotsA += pieces[i].shots;
            int hits;
            if ((hits = pieces[i].hits) >= 2) {
               ++sentOffA;
               hits -= 2;
            }

            hitsA += hits;
         }

         for(int i = 12; i <= 18; ++i) {
            shotsB += pieces[i].shots;
            int hits;
            if ((hits = pieces[i].hits) >= 2) {
               ++sentOffB;
               hits -= 2;
            }

            hitsB += hits;
         }

         writeBits(251, 1, shotsA);
         writeBits(255, 1, hitsA);
         writeBits(257, 1, sentOffA);
         writeBits(252, 1, shotsB);
         writeBits(256, 1, hitsB);
         writeBits(258, 1, sentOffB);
      } else {
         writeBits(249, 1, 0);
         writeBits(250, 1, 4);
         writeBits(253, 1, 0);
         writeBits(254, 1, 100);
         writeBits(251, 1, 0);
         writeBits(252, 1, 0);
         writeBits(255, 1, 0);
         writeBits(256, 1, 0);
         writeBits(257, 1, 0);
         writeBits(258, 1, 0);
      }

      progress = 0;
      requestState(64);
   }

   /**
    * Moves the ball with its holder on each tick and counts possession only in states 4 and 5. The
    * loose states are recomputed from Piece.ballLoose, which switches between 0 and 1.
    */
   public final void updateStateMachine() {
      switch(ballState) {
      case 0:
      case 1:
         ball.follow(null, true);
         if (Piece.ballLoose == 1) {
            ballState = 1;
            return;
         }

         ballState = 0;
         return;
      case 4:
         ++this.possessionA;
         ball.follow(selected, true);
         return;
      case 5:
         ++this.possessionB;
         ball.follow(secondary, true);
         return;
      case 6:
         ball.follow(keeperA, true);
         return;
      case 7:
         ball.follow(keeperB, true);
         return;
      case 8:
         ball.follow(selected, false);
         return;
      case 9:
         ball.follow(secondary, false);
         return;
      case 10:
         ball.follow(keeperA, false);
         return;
      case 11:
         ball.follow(keeperB, false);
         break;
      default:
         break;
      }

   }

   /**
    * A checkEvent result of -1 means nothing new, and the old event is kept. Only a change away
    * from event 0 acts. Event -2 while a piece holds the ball pushes holder and ball back by the
    * ball's last x movement, plays animation 17, and sends the ball off loose at 1.25 times that
    * distance with a random y of ±512. Any other non-zero event shows its message in state 52.
    */
   public final void handlePendingAction() {
      int previous = this.lastEvent;
      this.lastEvent = ball.checkEvent();
      if (this.lastEvent == -1) {
         this.lastEvent = previous;
         return;
      }

      if (previous == 0) {
         if (this.lastEvent == -2) {
            if (ballState >= 4) {
               int shift = ball.prevX - ball.fixedX;
               int owner = Piece.activeIndex;
               pieces[owner].fixedX += shift;
               pieces[owner].playAnim(17);
               this.setBallState(0);
               ball.fixedX += shift;
               ball.kick(shift + (shift >> 2), 1 - ((nextRandom() & 1) << 1) << 9, 0);
            }

            this.lastEvent = 0;
            return;
         }

         if (this.lastEvent != 0) {
            this.setStateAndMessage(this.lastEvent, 52);
         }
      }

   }

   /**
    * In state 51 the cursor glides to its target by up to 768 per axis per call, without
    * overshooting; a gap of 2000 takes steps of 768, 768 and 464. On arrival play waits in state
    * 101, the cursor returns to its anchor and the target gets the cursor's action.
    */
   public final void moveCursorToward() {
      int x = cursor.fixedX;
      int y = cursor.fixedY;
      int targetX = cursor.target.fixedX;
      int targetY = cursor.target.fixedY;
      if (x == targetX && y == targetY) {
         soundOn = 101;
         cursor.setCoords(cursor.anchorX, cursor.anchorY, 0);
         cursor.target.action = cursor.action;
         return;
      }

      if (x > targetX) {
         x -= 768;
         if (x < targetX) {
            x = targetX;
         }
      } else if (x < targetX) {
         x += 768;
         if (x > targetX) {
            x = targetX;
         }
      }

      if (y > targetY) {
         y -= 768;
         if (y < targetY) {
            y = targetY;
         }
      } else if (y < targetY) {
         y += 768;
         if (y > targetY) {
            y = targetY;
         }
      }

      cursor.setCoords(x, y, 0);
      cursor.step();
   }

   /**
    * After a foul the ball returns to its anchor. If that spot is inside the end zone the piece's
    * side attacks (the right end for side 0), code is used, and 30 or 31 starts a spot kick
    * through startShootout. Outside the zone, the miss code gives a free restart for team chosen &
    * 1.
    */
   public final void resumePlay(Piece piece, int code, int leftMissCode, int rightMissCode) {
      int chosen = code;
      ball.resetTo(ball.anchorX, ball.anchorY);
      if (piece.side == 0) {
         if (!ball.inZone(80100, 10196, 90596, 28628)) {
            chosen = rightMissCode;
         }
      } else if (!ball.inZone(19684, 10196, 30180, 28628)) {
         chosen = leftMissCode;
      }

      switch(chosen) {
      case 30:
      case 31:
         this.startShootout(-4 + (chosen & 1));
         return;
      default:
         this.setupRestart(chosen & 1, ball.anchorX, ball.anchorY);
         return;
      }
   }

   /**
    * Corner for team: the taking team lines up in formation 28 and the other in 27. Each corner
    * code 16–19 sets the ball and kicker spots and route 20–23, and the set-piece code is 64 +
    * team.
    */
   public final void setupCorner(int team, int corner) {
      int slotsA = 28;
      int slotsB = 28;
      if (team == 0) {
         slotsB = 27;
      } else {
         slotsA = 27;
      }

      int ballX;
      int ballY;
      int kickerX;
      int kickerY;
      int route;
      switch(corner) {
      case 16:
         ballX = 20388;
         ballY = 5588;
         kickerX = 17316;
         kickerY = 5332;
         route = 20;
         break;
      case 17:
         ballX = 20388;
         ballY = 36180;
         kickerX = 17316;
         kickerY = 36180;
         route = 21;
         break;
      case 18:
         ballX = 89892;
         ballY = 5588;
         kickerX = 92964;
         kickerY = 5332;
         route = 22;
         break;
      default:
         ballX = 89892;
         ballY = 36180;
         kickerX = 92964;
         kickerY = 36180;
         route = 23;
         break;
      }

      this.setupSetPiece(team, 7 + (team << 3), -1, 17, slotsA, slotsB, ballX, ballY, 2 + team, kickerX, kickerY, route, 64 + team, false);
   }

   /**
    * Free restart at (x, y) for team. Both teams use formation 32, but the other team takes 30
    * once x is past 55040 (above it for side 0, below it for side 1) and 31 once past 80100 or
    * 30180. Routes 29 and 28 put the kicker 3600 to one side of the ball along x. In the 31 case,
    * routes 31 and 30 move it 2918 in y instead; side 0 at x 85000, y 15000 gives formation 31,
    * route 31 and kicker y 12082.
    */
   public final void setupRestart(int team, int x, int y) {
      int slotsA = 32;
      int slotsB = 32;
      int kickerX = x;
      int kickerY = y;
      int slots = 32;
      int teamSide;
      if (team == 0) {
         teamSide = selected.side;
      } else {
         teamSide = secondary.side;
      }

      int route;
      if (teamSide == 0) {
         route = 29;
         if (x > 55040) {
            if (x >= 80100) {
               slots = 31;
            } else {
               slots = 30;
            }
         }
      } else {
         route = 28;
         if (x < 55040) {
            if (x <= 30180) {
               slots = 31;
            } else {
               slots = 30;
            }
         }
      }

      if (slots == 31) {
         if (y < 18560) {
            route = 31;
         } else {
            route = 30;
         }
      }

      if (team == 0) {
         slotsB = slots;
      } else {
         slotsA = slots;
      }

      switch(route) {
      case 28:
         kickerX += 3600;
         break;
      case 29:
         kickerX -= 3600;
         break;
      case 30:
         kickerY += 2918;
         break;
      case 31:
         kickerY -= 2918;
         break;
      default:
         break;
      }

      this.setupSetPiece(team, 7 + (team << 3), -1, 17, slotsA, slotsB, x, y, 2 + team, kickerX, kickerY, route, 66 + team, false);
   }

   /**
    * Kickoff for team: the scoreboard is refreshed, both stage formations are used, the ball is at
    * (55040, 19584) and the kicker at (55040, 18560), with route 32 + side and code 60 + team, and
    * all pieces are cleared. mode -2 keeps a real receiver even for team 0.
    */
   public final void setupKickoff(int team) {
      int teamSide;
      if ((team & 1) == 0) {
         teamSide = selected.side;
      } else {
         teamSide = secondary.side;
      }

      this.drawScoreboard();
      this.setupSetPiece(team, 10 + (team << 3), -2, 28, this.stageIndexA, this.stageIndexB, 55040, 19584, 4 + team, 55040, 18560, 32 + teamSide, 60 + team, true);
   }

   /**
    * Restart from the goal at goalSide, at x 23268 or 87012. The team whose side matches goalSide
    * takes it and gets the flag. Code 100 is not below 68, so the kicker is slot 3 + team × 8
    * itself, and after the countdown play goes straight to state 100 with no message.
    */
   public final void setupGoalRestart(int goalSide) {
      int team;
      if (selected.side == goalSide) {
         team = 0;
         this.setTeamSides(1, 0);
      } else {
         team = 1;
         this.setTeamSides(0, 1);
      }

      int x;
      if (goalSide == 0) {
         x = 23268;
      } else {
         x = 87012;
      }

      this.setupSetPiece(team, 3 + (team << 3), -1, 24, this.stageIndexA, this.stageIndexB, x, 18560, 6 + team, x, 18560, 6 + goalSide, 100, false);
   }

   /**
    * Dispatches the code in cursor.command when the -17 countdown ends. team is the team opposite
    * the piece at Piece.activeIndex.
    */
   public final void handleEvent() {
      int activeIndex = Piece.activeIndex;
      int code = cursor.command;
      int team;
      if (activeIndex < 11) {
         team = 1;
      } else {
         team = 0;
      }

      switch(code) {
      // Codes 1 and 5 restart from the ball's anchor with the kicker at y 5076 or 36820, formation
      // 25 for both teams and code 62 + team.
      case 1:
         this.setupSetPiece(team, 7 + (team << 3), -1, 26, 25, 25, ball.anchorX, ball.anchorY, 8 + team, ball.anchorX, 5076, 19, 62 + team, false);
         return;
      case 5:
         this.setupSetPiece(team, 7 + (team << 3), -1, 26, 25, 25, ball.anchorX, ball.anchorY, 8 + team, ball.anchorX, 36820, 18, 62 + team, false);
         return;
      // Codes 16 and 17 give a corner when the active piece's side is 0, and 18 and 19 when it is
      // 1. Otherwise slot 3 + team × 8 restarts from a fixed spot at that end with code 68 + team.
      case 16:
         if (pieces[activeIndex].side == 0) {
            this.setupCorner(team, 16);
            return;
         }

         this.setupSetPiece(team, 3 + (team << 3), -1, 28, this.stageIndexA, this.stageIndexB, 23268, 14196, 2 + team, 19172, 14196, 24, 68 + team, true);
         return;
      case 17:
         if (pieces[activeIndex].side == 0) {
            this.setupCorner(team, 17);
            return;
         }

         this.setupSetPiece(team, 3 + (team << 3), -1, 28, this.stageIndexA, this.stageIndexB, 23268, 23604, 2 + team, 19172, 23604, 25, 68 + team, true);
         return;
      case 18:
         if (pieces[activeIndex].side == 1) {
            this.setupCorner(team, 18);
            return;
         }

         this.setupSetPiece(team, 3 + (team << 3), -1, 28, this.stageIndexA, this.stageIndexB, 87012, 14196, 2 + team, 91108, 14196, 26, 68 + team, true);
         return;
      case 19:
         if (pieces[activeIndex].side == 1) {
            this.setupCorner(team, 19);
            return;
         }

         this.setupSetPiece(team, 3 + (team << 3), -1, 28, this.stageIndexA, this.stageIndexB, 87012, 23604, 2 + team, 91108, 23604, 27, 68 + team, true);
         return;
      // Codes 20 and 21 score and show the replay first. Codes 22 and 23 score and go straight to
      // a kickoff; the kicking team is picked by comparing selected.side with the code's parity.
      case 20:
      case 21:
         this.scoreGoal();
         this.startReplay();
         return;
      case 22:
      case 23: {
         this.scoreGoal();
         int next;
         if (selected.side == (cursor.command & 1)) {
            next = 36;
         } else {
            next = 37;
         }

         this.setupKickoff(next & 1);
         return;
      }
      // Codes 28 and 29 first mark pieces with two or more hits unavailable, free the ball and
      // reassign control, then fall through to the handling of 24–27.
      case 28:
      case 29:
         this.refreshPieceFlags();
         ballState = 0;
         this.assignTargets();
      case 24:
      case 25:
      case 26:
      case 27:
         // Even codes restart through secondary with codes 31, 33 and 35; odd codes go through
         // selected with 30, 32 and 34.
         if ((code & 1) == 0) {
            this.resumePlay(secondary, 31, 33, 35);
            return;
         }

         this.resumePlay(selected, 30, 32, 34);
         return;
      case 30:
      case 31:
         this.startShootout(-4 + (code & 1));
         return;
      // Codes 38–41 swap both teams' sides, then fall through to the kickoff of 36 and 37.
      case 38:
      case 39:
      case 40:
      case 41:
         this.setSideFlags(1 - selected.side);
      case 36:
      case 37:
         this.active = false;
         this.setupKickoff(code & 1);
         return;
      case 42:
      case 43:
         // Codes 42 and 43 give the other team a restart at the ball's anchor.
         this.setupRestart(1 - (code & 1), ball.anchorX, ball.anchorY);
         return;
      case 44:
      case 45:
         this.setupGoalRestart(code & 1);
         break;
      case 54:
      case 55:
      case 56:
      case 57:
         System.gc();
         this.finishMatch(code);
         return;
      default:
         break;
      }

   }

   /**
    * Enters state with code in cursor.command, plus its message and sound. frame restarts for the
    * banner and the ball is pinned where it is. Moving from open play into state 52 gives every
    * piece from slot 3 action 25.
    */
   public final void setStateAndMessage(int code, int state) {
      frame = 0;
      setAudioState(3);
      ball.setPosition(ball.fixedX, ball.fixedY);
      if (state == 52 && soundOn == 100) {
         this.setAllMode(25);
      }

      cursor.command = code;
      this.loadMessage(code);
      soundOn = state;
   }

   /**
    * Picks the dicoTexts entry and sound for code. Unlisted codes return with an empty message, so
    * drawMessage only counts frames. Match-end codes 54–57 clear active. The -4 and -3 codes get
    * text, chosen by setting 262, only while subPhase is negative, which holds until the first -9
    * transition ends.
    */
   public final void loadMessage(int code) {
      int sound = -1;
      this.message = "";
      int textId;
      switch(code) {
      case -13:
      case -12:
         textId = 138;
         break;
      case -4:
      case -3:
         if (this.subPhase >= 0) {
            return;
         }

         if (readBits(262, 1) == 0) {
            textId = 125;
         } else {
            textId = 130;
         }

         sound = 9;
         break;
      case 20:
      case 21:
      case 22:
      case 23:
         sound = 7;
         textId = 121;
         break;
      case 24:
      case 25:
         sound = 9;
         textId = 131;
         break;
      case 26:
      case 27:
         sound = 9;
         textId = 127;
         break;
      case 28:
      case 29:
         sound = 9;
         textId = 128;
         break;
      case 38:
      case 39:
         sound = 7;
         textId = 129;
         break;
      case 40:
      case 41:
         sound = 7;
         textId = 126;
         break;
      case 42:
      case 43:
         sound = 9;
         textId = 137;
         break;
      case 54:
         this.active = false;
         textId = 134;
         break;
      case 55:
      case 57:
         this.active = false;
         textId = 135;
         break;
      case 56:
         this.active = false;
         textId = 136;
         break;
      case 60:
      case 61:
         sound = 7;
         textId = 122;
         break;
      case 62:
      case 63:
         sound = 9;
         textId = 123;
         break;
      case 64:
      case 65:
         sound = 9;
         textId = 124;
         break;
      case 66:
      case 67:
         sound = 9;
         textId = 132;
         break;
      case 68:
      case 69:
         sound = 9;
         textId = 133;
         break;
      default:
         return;
      }

      this.message = GameTextRenderer.dicoTexts[textId];
      if (sound != -1) {
         playSound(sound);
      }

   }

   /**
    * After 16 frames of a message: -11 first frees the shootout images, and -11, -10 and 52 then
    * run the -17 countdown, which hands cursor.command to handleEvent. Any other state, such as
    * -15, -9 or 53, switches straight to state cursor.command. -9 first sets subPhase 0 and, once
    * side reaches 10, clears it and redraws the panel names.
    */
   public final void updateTransition() {
      if (frame > 16) {
         switch(soundOn) {
         case -11:
            images[12] = null;
            images[14] = null;
            images[13] = null;
            images[16] = null;
            images[15] = null;
            images[17] = null;
            break;
         case -10:
         case 52:
            break;
         case -9:
            this.subPhase = 0;
            if (this.side == 10) {
               this.side = 0;
               this.updatePanel(0);
            }
         default:
            frame = 0;
            soundOn = cursor.command;
            return;
         }

         this.setStateDirect(-17, cursor.command);
      }
   }

   /**
    * Banner height rises by 8 per frame up to frame 11 and falls afterwards; once taller than the
    * font it is capped at fontHeight + 5. With a 16-pixel font, frames 0–3 give 0, 8, 16 and 21.
    * The band darkens as it grows, 255 - (height + 8) × 8, floored at 0. The text appears once the
    * band is taller than the font, with colors alternating each frame; with no message, only frame
    * advances.
    */
   public final void drawMessage(Graphics g) {
      if (this.message.length() == 0) {
         ++frame;
         return;
      }

      dimScreen(g);
      int height;
      if (frame < 12) {
         height = frame << 3;
      } else {
         height = 16 - frame << 3;
      }

      if (height > fontHeight()) {
         height = fontHeight() + 5;
      }

      int top = screenHeight - height >> 1;
      int shade;
      if ((shade = 255 - (height + 8 << 3)) < 0) {
         shade = 0;
      }

      int outlineColor;
      int textColor;
      if ((frame & 1) == 0) {
         outlineColor = -1;
         textColor = -19200;
      } else {
         outlineColor = -256;
         textColor = -38144;
      }

      fillRectColor(g, 0, top, screenWidth, height, shade << 16 | shade << 8 | shade);
      if (height > fontHeight()) {
         ResourceLoader.drawOutlinedText(g, this.message, screenWidth - measureText(this.message) >> 1,
             screenHeight - fontHeight() >> 1, textColor, outlineColor);
      }

   }

   /**
    * Switches state without a message or sound change and restarts frame.
    */
   public final void setStateDirect(int state, int code) {
      frame = 0;
      cursor.command = code;
      soundOn = state;
   }

   /**
    * After 12 frames, -17 hands cursor.command to handleEvent and resets progress. States -14, -8
    * and 58 show the code's message in -15, -9 and 53.
    */
   public final void updateCountdown() {
      if (frame > 12) {
         switch(soundOn) {
         case -17:
            this.handleEvent();
            progress = 0;
            return;
         case -14:
            this.setStateAndMessage(cursor.command, -15);
            return;
         case -8:
            this.setStateAndMessage(cursor.command, -9);
            return;
         default:
            this.setStateAndMessage(cursor.command, 53);
            break;
         }
      }

   }

   /**
    * In -17, black bars close in from top and bottom at 16 pixels per frame. In -14, -8 and 58
    * they open from the middle. Over the 12-frame countdown each bar moves 192 pixels.
    */
   public final void drawTransition(Graphics g) {
      switch(soundOn) {
      case -17:
         fillRectColor(g, 0, 0, screenWidth, frame << 4, -16777216);
         fillRectColor(g, 0, screenHeight - (frame << 4), screenWidth, frame << 4, -16777216);
         break;
      case -14:
      case -8:
      case 58:
         fillRectColor(g, 0, 0, screenWidth, (screenHeight >> 1) - (frame << 4), -16777216);
         fillRectColor(g, 0, (screenHeight >> 1) + (frame << 4), screenWidth, (screenHeight >> 1) - (frame << 4), -16777216);
         return;
      default:
         break;
      }

   }

   /**
    * Order matters. Formations are set, then the ball is placed, then ballState (which may restore
    * formations) is set, then the flags. clipRect must run before the receiver is placed and
    * before updateCursorInput clamps to rectBuffer. pendingCode lets setBallState restore the stage
    * formations later, and the history is cleared so a replay never shows frames from before the
    * set piece.
    */
   public final void setupSetPiece(int team, int startIndex, int mode, int action, int slotsA, int slotsB, int ballX, int ballY,
         int nextState, int kickerX, int kickerY, int route, int code, boolean clear) {
      this.setPieceSlots(0, slotsA);
      this.setPieceSlots(1, slotsB);
      ball.resetTo(ballX, ballY);
      this.setBallState(nextState);
      // Formation 25 is the edge restart, where chooseSide decides the flag. Otherwise the team
      // taking the set piece gets flag 1.
      if (slotsA == 25) {
         this.chooseSide(startIndex);
      } else if (team == 0) {
         this.setTeamSides(1, 0);
      } else {
         this.setTeamSides(0, 1);
      }

      frame = 0;
      Piece kicker;
      Piece receiver;
      // Codes below 68 take the first available piece at or below startIndex as kicker and the
      // next available piece below it as receiver. Codes 68 and up use startIndex itself as
      // kicker, so a keeper slot can take it.
      if (code < 68) {
         kicker = pieces[this.findFreePiece(startIndex)];
         receiver = pieces[this.findFreePiece(kicker.index - 1)];
      } else {
         kicker = pieces[startIndex];
         receiver = pieces[this.findFreePiece(kicker.index)];
      }

      if (team == 0) {
         selected = kicker;
         // With mode -1, team 0's receiver is the cursor, which the player aims in the set-piece
         // states.
         if (mode == -1) {
            receiver = cursor;
         }
      } else {
         secondary = kicker;
      }

      this.updateAllPieces(clear);
      kicker.setCoords(kickerX, kickerY, 0);
      kicker.setTargetAction(receiver, action);
      this.clipRect(kicker, route);
      // The receiver starts at the middle of the clipped rectangle; x 20000–30000 gives 25000.
      receiver.setCoords(rectBuffer[0] + rectBuffer[2] >> 1, rectBuffer[1] + rectBuffer[3] >> 1, 0);
      receiver.step();
      // State 58 counts down, shows the code's message in state 53, and then switches to state
      // code.
      this.setStateDirect(58, code);
      this.pendingCode = code;
      this.resetHistory();
   }

   /**
    * Even states belong to team 0. Directions 0–7 move the cursor 384 per axis per call, and
    * events 21 and 22 aim the cursor at selected with action and start the glide in state 51,
    * after which selected gets that action. The cursor stays inside the set piece's route
    * rectangle. Odd states belong to team 1, which acts after 16 frames.
    */
   public final void updateCursorInput(int action) {
      if ((soundOn & 1) == 0) {
         switch(pendingEvent) {
         case 0:
            cursor.fixedY += 384;
            break;
         case 1:
            cursor.fixedY += 384;
            cursor.fixedX += 384;
            break;
         case 2:
            cursor.fixedX += 384;
            break;
         case 3:
            cursor.fixedY -= 384;
            cursor.fixedX += 384;
            break;
         case 4:
            cursor.fixedY -= 384;
            break;
         case 5:
            cursor.fixedY -= 384;
            cursor.fixedX -= 384;
            break;
         case 6:
            cursor.fixedX -= 384;
            break;
         case 7:
            cursor.fixedY += 384;
            cursor.fixedX -= 384;
            break;
         case 21:
         case 22:
            cursor.setPosition(cursor.fixedX, cursor.fixedY);
            cursor.setTargetAction(selected, action);
            soundOn = 51;
            break;
         default:
            break;
         }

         cursor.clampTo(rectBuffer[0], rectBuffer[1], rectBuffer[2], rectBuffer[3]);
         cursor.step();
         return;
      }

      if (frame >= 16) {
         secondary.action = action;
         soundOn = 101;
      }

   }

   /**
    * Saves frame in 4 bytes at setting 267 and the state in 1 byte at setting 271, for
    * handleMenuChoice and paint, then enters state -16 with the menu script.
    */
   public final void openMenu() {
      setAudioState(2);
      writeBits(267, 4, frame);
      writeBits(271, 1, soundOn);
      playMusic(0);
      soundOn = -16;
      this.script = ResourceLoader.load(5);
      pressState = 1;
   }

   /**
    * script[page] is the page's offset. At that offset the first byte is the page to go back to
    * and the second is the option count, followed by one text id per option and then three bytes
    * per option. The first of the three is the type: -2 not selectable, -1 a value option (byte 1
    * the number of choices, byte 2 the setting key), or a page number or 100/101. optionCount
    * comes from drawMenu for the page shown.
    */
   public final void runScriptStep() {
      int offset = this.currentOptionOffset();
      switch(pendingEvent) {
      case 0:
         // Moves the selection with wraparound and skips type -2 entries, so the page must have at
         // least one other option.
         do {
            ++this.selectedIndex;
            if (this.selectedIndex > this.optionCount - 1) {
               this.selectedIndex = 0;
            }
         } while(this.script[this.currentOptionOffset()] == -2);
         break;
      // Event 2 raises the option's setting up to choices - 1, so with 3 choices a value of 2
      // stays 2. Event 6 lowers it to no less than 0.
      case 2:
         if (this.script[offset] == -1) {
            int key;
            int value = readBits(key = this.script[offset + 2] & 255, 1);
            ++value;
            if (value > this.script[offset + 1] - 1) {
               value = this.script[offset + 1] - 1;
            }

            writeBits(key, 1, value);
         }
         break;
      case 4:
         do {
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
               this.selectedIndex = this.optionCount - 1;
            }
         } while(this.script[this.currentOptionOffset()] == -2);
         break;
      case 6:
         if (this.script[offset] == -1) {
            int key;
            int value = readBits(key = this.script[offset + 2] & 255, 1);
            if (--value < 0) {
               value = 0;
            }

            writeBits(key, 1, value);
         }
         break;
      // Event 10 ends the match at once with a random score of 1–7 against 0 and code 54.
      case 10:
         this.scoreA = nextRandom() % 7 + 1;
         this.scoreB = 0;
         this.setStateAndMessage(54, 52);
         break;
      // Selecting an option opens the page named by its type byte (with option 1 selected on page
      // 1), or passes 100 and 101 to handleMenuChoice.
      case 11:
         if (this.script[offset] != -2 && this.script[offset] != -1) {
            if (this.script[offset] != 100 && this.script[offset] != 101) {
               this.menuPage = this.script[offset];
               this.selectedIndex = 0;
               if (this.menuPage == 1) {
                  this.selectedIndex = 1;
               }
               break;
            }

            this.handleMenuChoice(this.script[offset]);
         }
         break;
      // Event 12 stores the current page in setting 198 and goes to the page named by its back
      // byte.
      case 12:
         writeBits(198, 1, this.menuPage);
         this.menuPage = this.script[this.script[this.menuPage]];
         break;
      default:
         break;
      }

      pressState = 1;
   }

   /**
    * Choice 100 resumes play: music is picked from the saved state (shootout music for -11 to -3),
    * the state and frame are restored from settings, and mode and team 0's formation are read
    * again from settings 219, 208 and 209. Choice 101 quits with code 57, through -11 during the
    * shootout and 52 otherwise. The script is released afterwards.
    */
   public final void handleMenuChoice(int choice) {
      int savedState;
      if ((savedState = readBits(271, 1)) > 127) {
         savedState -= 256;
      }

      boolean inShootout = savedState >= -11 && savedState <= -3;
      switch(choice) {
      case 100:
         this.dimmed = false;
         if (inShootout) {
            playMusic(7);
         } else {
            playMusic(1 + readBits(202, 1));
         }

         soundOn = (byte)savedState;
         this.mode = readBits(219, 1);
         this.loadStageIndex();
         frame = readBits(267, 4);
         pressState = 1;
         break;
      case 101:
         setFrameDelay(100);
         if (inShootout) {
            this.setStateAndMessage(57, -11);
            break;
         }

         this.setStateAndMessage(57, 52);
         break;
      default:
         break;
      }

      this.script = null;
   }

   /**
    * Paints the underlying scene first by calling the canvas with soundOn set back to
    * previousState and drawOverlay off. It then restores -16 and draws the title tab, two panels
    * and the options of menuPage. Rows are 19 pixels apart and centred in 80: three options start
    * (80 - 57) / 2 = 11 below the font line.
    */
   public final void drawMenu(Graphics g) {
      soundOn = this.previousState;
      drawOverlay = false;
      g.setClip(0, 0, screenWidth, screenHeight);
      MainCanvas.instance.paint(g);
      drawOverlay = true;
      soundOn = -16;
      int left = screenWidth - 144 >> 1;
      int top = screenHeight - 100 >> 1;
      int pos = this.script[this.menuPage];
      this.optionCount = this.script[pos + 1];
      pos += 2;
      int optionBase = pos + this.optionCount;
      dimScreen(g);
      String title = GameTextRenderer.dicoTexts[139];
      ResourceLoader.drawPanel(g, left + 4, top - 5, measureText(title) + 18, 80, -1, 8621, 2);
      drawText(g, title, left + 12, top + 4 - 2 + 1 - 5 - 1, -16777216);
      drawText(g, title, left + 11, top + 3 - 2 + 1 - 5 - 1, 16767488);
      ResourceLoader.drawPanel(g, left, top + 20 - 5, 140, 80, -1, 8621, 2);
      ResourceLoader.drawPanel(g, left + 4, top + fonts[0].getHeight() - 5, 140, 80, 27647, 9737471, 2);
      int y = top + (fonts[0].getHeight() + (80 - this.optionCount * 19 >> 1));

      for(int n = 0; n < this.optionCount; ++n) {
         // A value option shows its text id plus the current setting, so its labels sit at
         // consecutive ids. On page 3, every row after the first also adds setting 202.
         int textId = this.script[pos + n];
         if (this.script[optionBase + n * 3] == -1) {
            textId += readBits(this.script[optionBase + n * 3 + 2] & 255, 1);
         }

         if (this.menuPage == 3 && n != 0) {
            textId += readBits(202, 1);
         }

         // Label width is the glyph record length × 6. The highlighted row gets a bar 8 pixels
         // wider on each side and, for value options, the two arrows from images[8].
         int width = GameTextRenderer.getRecordLength(GameTextRenderer.glyphData, textId) * 6;
         int x = (screenWidth - width >> 1) + 2;
         if (n == this.selectedIndex) {
            ResourceLoader.drawHighlight(g, x - 8, y + this.selectedIndex * 19 - 5, width + 16, 19, 8621);
            int[] arrows = new int[]{x - 9 - 3, x + width + 3};
            if (this.script[optionBase + this.selectedIndex * 3] == -1) {
               for(int k = 0; k < 2; ++k) {
                  drawImageRegion(g, images[8], arrows[k], y + this.selectedIndex * 19, 0, 80 + k * 10, 9, 10, 0);
               }
            }
         }

         int textX = (screenWidth - width >> 1) + 2;
         GameTextRenderer.drawLabel(g, images[2], textX, y + n * 19 - 1, GameTextRenderer.glyphData, textId, "dico");
      }

   }

   /**
    * The bottom-right icon, blinking through four 9-pixel frames in the menu, is hidden during
    * messages 52–57, the -17 countdown, the menu's first page and drawMenu's repaint. A filled
    * circle at bottom left marks menu pages 0, 2 and 4.
    */
   public final void drawMenuCursor(Graphics g, boolean blink) {
      int x = screenWidth - 9 - 1;
      int frameOffset = 0;
      if (blink) {
         frameOffset = (frame & 3) * 9;
      }

      if (((soundOn < 52 || soundOn > 57) && soundOn != -17 && soundOn != -16 || this.menuPage != 0 && soundOn == -16) && drawOverlay) {
         drawImageRegion(g, images[0], x, screenHeight - 11 - 1, 0 + frameOffset, 0, 9, 11, 0);
      }

      if (soundOn == -16 && (this.menuPage == 0 || this.menuPage == 2 || this.menuPage == 4)) {
         g.setColor(-16776961);
         g.fillArc(1, screenHeight - 13 - 1, 13, 13, 0, 360);
      }

   }

   /**
    * Offset of the selected option's three-byte entry: page offset + 2 header bytes + one text id
    * per option + 3 per earlier option.
    */
   public final int currentOptionOffset() {
      return this.script[this.menuPage] + 2 + this.optionCount + this.selectedIndex * 3;
   }

   /**
    * Sets up one spot kick: kind -4 is team 0 against keeperB and -3 is team 1 against keeperA.
    * The first call after resetCounters loads the images; in a real shootout (setting 262) it also
    * builds the name panel in images[15].
    */
   public final void startShootout(int kind) {
      if (this.subPhase == -1) {
         playMusic(7);
         loadImage(12, 18, themeSeed);
         loadImage(13, 20, 0);
         loadImage(16, 16, this.teamId + themeSeed);
         loadImage(17, 19, themeSeed);
         if (readBits(262, 1) == 1) {
            images[10] = null;
            images[15] = Image.createImage(120, 35);
            this.updatePanel(0);
         }
      }

      int key;
      // Takers rotate downward. Setting 263 or 264 holds the next index to try and is written back
      // as the taker's index - 1; a stored 10 picks slot 10 if it is available and stores 9.
      int last = readBits(key = 263 + (kind & 1), 1);
      this.currentPiece = pieces[this.findFreePiece(last)];
      writeBits(key, 1, this.currentPiece.index - 1);
      if (kind == -4) {
         this.partnerPiece = keeperB;
      } else {
         this.partnerPiece = keeperA;
      }

      // The shootout scene uses screen coordinates with scroll 0. Fixed values are pixels × 128,
      // so screenWidth << 6 is the centre and the taker stands 18 pixels to its left.
      this.scrollX = 0;
      this.scrollY = 0;
      ball.resetTo(screenWidth << 6, screenHeight - 90 + 71 << 7);
      ball.direction = 0;
      ball.playAnim(0);
      Piece.activeIndex = this.currentPiece.index;
      this.partnerPiece.fixedX = screenWidth << 6;
      this.partnerPiece.fixedY = screenHeight - 90 + 39 << 7;
      this.partnerPiece.direction = 0;
      this.partnerPiece.playAnim(1);
      this.currentPiece.fixedX = (screenWidth << 6) - 2304;
      this.currentPiece.fixedY = screenHeight - 90 + 75 << 7;
      this.currentPiece.direction = 0;
      this.currentPiece.playAnim(38);
      this.animateShootout();
      this.setStateDirect(-8, kind);
   }

   /**
    * Events 0–8 pick one of nine target cells and start taker animation 39.
    */
   public final void readShootoutInput() {
      if (pendingEvent >= 0 && pendingEvent <= 8) {
         cursor.direction = pendingEvent;
         this.currentPiece.playAnim(39);
         ++this.subPhase;
         frame = 0;
      }

   }

   /**
    * The guess is random (0–8) when a roll below strength + armor lands under armor + 2, and
    * copies the player's pick otherwise; strength 8 with armor 6 gives a random guess 8 times in
    * 14. When team 0 shoots, the ball goes to the pick and the keeper to the guess; when team 1
    * shoots, the ball goes to the guess and the keeper to the pick.
    */
   public final void rollShootoutDirections() {
      int roll;
      int guess;
      if ((roll = nextRandom() % (this.partnerPiece.strength + this.currentPiece.armor)) < this.currentPiece.armor + 2) {
         guess = nextRandom() % 72 >> 3;
      } else {
         guess = cursor.direction;
      }

      if (soundOn == -4) {
         ball.direction = cursor.direction;
         this.partnerPiece.direction = guess;
         return;
      }

      ball.direction = guess;
      this.partnerPiece.direction = cursor.direction;
   }

   /**
    * At the taker's sprite 244 the directions are rolled, and a keeper direction different from
    * the ball's counts as a goal. After 16 frames, a spot kick during play (setting 262 at 0) ends
    * with code 23 - side for a goal or 45 - side otherwise. In the shootout, a goal adds to the
    * score of the team shooting.
    */
   public final void resolveShot() {
      if (this.currentPiece.spriteIndex == 244) {
         this.rollShootoutDirections();
         this.partnerPiece.playAnim(14);
         this.moved = this.partnerPiece.direction != ball.direction;
         if (this.moved) {
            ball.playAnim(1);
            return;
         }

         ball.playAnim(2);
         return;
      }

      if (frame >= 16) {
         if (readBits(262, 1) == 0) {
            this.resetCounters();
            if (this.moved) {
               this.setStateAndMessage(23 - this.currentPiece.side, -11);
               return;
            }

            this.setStateAndMessage(45 - this.currentPiece.side, -11);
            return;
         }

         if (this.moved) {
            if (soundOn == -4) {
               ++this.scoreA;
            } else {
               ++this.scoreB;
            }

            this.drawScoreboard();
         }

         ++this.subPhase;
         frame = 0;
      }

   }

   /**
    * Syncs and then advances the frames of the three shootout pieces, keeper first.
    */
   public final void animateShootout() {
      this.partnerPiece.syncFrame();
      this.currentPiece.syncFrame();
      ball.syncFrame();
      this.partnerPiece.advanceFrame();
      this.currentPiece.advanceFrame();
      ball.advanceFrame();
   }

   /**
    * Part 0 clears the panel and writes both team names from section 75 + setting 224. Part 1
    * stamps the mark for kick side at column side >> 1 (columns 9 pixels apart) and row side & 1,
    * from source x 80, or 96 for a goal; kick 5 lands at x 91, y 22.
    */
   public final void updatePanel(int part) {
      if (this.panelGraphics == null) {
         this.panelGraphics = images[15].getGraphics();
      }

      switch(part) {
      case 0: {
         this.panelGraphics.setColor(255);
         this.panelGraphics.fillRect(0, 0, 120, 35);
         int nameA = readBits(246 + selected.side, 1);
         int nameB = readBits(247 - selected.side, 1);
         byte[] names = GameTextRenderer.loadSection(75 + readBits(224, 1), 0);
         GameTextRenderer.drawLabel(this.panelGraphics, images[2], 4, 4, names, 4 + nameA, "dicos");
         GameTextRenderer.drawLabel(this.panelGraphics, images[2], 4, 22, names, 4 + nameB, "dicos");
         return;
      }
      case 1: {
         int offset;
         if (this.moved) {
            offset = 16;
         } else {
            offset = 0;
         }

         drawImageRegion(this.panelGraphics, images[13], 88 + (this.side >> 1) * 9 - 15, 4 + (this.side & 1) * 18, 72 + offset + 8, 0, 8, 8, 0);
         break;
      }
      default:
         break;
      }

   }

   /**
    * Resets shootout bookkeeping: next takers 10 and 18, 5 rounds counted down in setting 265, and
    * 1 extra round in setting 266 until ten kicks are taken.
    */
   public final void resetCounters() {
      playMusic(1 + readBits(202, 1));
      this.subPhase = -1;
      this.side = 0;
      writeBits(263, 1, 10);
      writeBits(264, 1, 18);
      writeBits(265, 1, 5);
      writeBits(266, 1, 1);
   }

   /**
    * Runs one shootout step per frame: waits 16 frames in steps -1 and 0, reads the aim in 1,
    * plays the shot in 2, marks the panel and counts the kick in 3, and in 4 queues the other
    * team's kick (state -4 gives 31, -3 gives 30).
    */
   public final void updateSequence() {
      switch(this.subPhase) {
      case -1:
      case 0:
         if (frame >= 16) {
            ++this.subPhase;
            frame = 0;
         }
         break;
      case 1:
         this.readShootoutInput();
         break;
      case 2:
         this.resolveShot();
         break;
      case 3:
         if (frame >= 16) {
            this.updatePanel(1);
            ++this.side;
            if (this.side == 10) {
               writeBits(266, 1, 0);
            }

            ++this.subPhase;
            frame = 0;
         }
         break;
      case 4: {
         int next = 30 + (1 - (soundOn & 1));
         // After each pair of kicks, the match ends when the lead reaches the rounds left (at
         // least 1) plus the extra round. Starting from 5, the lead needed after pairs 1–4 is 5,
         // 4, 3 and 2, so 3-0 after three pairs wins. From the fifth pair on, with setting 266
         // cleared at ten kicks, a lead of 1 wins.
         if ((this.side & 1) == 0) {
            int lead = this.scoreA - this.scoreB;
            int remaining = readBits(265, 1) - 1;
            int extra = readBits(266, 1);
            if (remaining <= 1) {
               remaining = 1;
            }

            if (lead <= -(remaining + extra)) {
               next = 55;
            }

            if (lead >= remaining + extra) {
               next = 54;
            }

            writeBits(265, 1, remaining);
         }

         this.setStateAndMessage(next, -10);
         break;
      }
      default:
         break;
      }

      this.animateShootout();
   }

   /**
    * Shootout scene: backdrop, pieces, the name panel in a real shootout, the nine target icons
    * while waiting in step 0, and the blinking mark of the current kick in step 3.
    */
   public final void drawIntro(Graphics g) {
      this.drawBackdrop(g);
      this.drawPieceLayer(g);
      if (readBits(262, 1) == 1) {
         this.drawTimerPanel(g);
      }

      switch(this.subPhase) {
      case 0:
         this.drawIntroDots(g);
         return;
      case 3:
         this.drawSelector(g);
         break;
      default:
         break;
      }

   }

   /**
    * Draws images[16] twice, the second with transform 2, as a 176-pixel strip at the bottom, then
    * the tinted top bar and the 84 × 36 images[12] above it.
    */
   public final void drawBackdrop(Graphics g) {
      drawImageRegion(g, images[16], screenWidth - 176 >> 1, screenHeight - 90, 0, 0, 88, 90, 0);
      drawImageRegion(g, images[16], (screenWidth - 176 >> 1) + 88, screenHeight - 90, 0, 0, 88, 90, 2);
      drawTopBar(g, screenHeight - 90, ResourceLoader.tint(-9726721, themeSeed >> 8));
      drawImageRegion(g, images[12], screenWidth - 84 >> 1, screenHeight - 36 - 56, 0, 0, 84, 36, 0);
   }

   /**
    * Shadows come first. From ball.stepCount 5 on, the keeper is drawn over the ball instead of
    * under it. The taker is drawn last.
    */
   public final void drawPieceLayer(Graphics g) {
      this.partnerPiece.drawShadow(g, this.scrollX, this.scrollY);
      ball.drawShadow(g, this.scrollX, this.scrollY);
      this.currentPiece.drawShadow(g, this.scrollX, this.scrollY);
      if (ball.stepCount < 5) {
         this.partnerPiece.draw(g, this.scrollX, this.scrollY);
         ball.draw(g, this.scrollX, this.scrollY);
      } else {
         ball.draw(g, this.scrollX, this.scrollY);
         this.partnerPiece.draw(g, this.scrollX, this.scrollY);
      }

      this.currentPiece.draw(g, this.scrollX, this.scrollY);
   }

   /**
    * On 2 frames of every 4, shows nine 8 × 8 icons in a 3 × 3 grid, 36 pixels apart across and 13
    * down, from source x 0 to 64.
    */
   public final void drawIntroDots(Graphics g) {
      if ((frame & 3) < 2) {
         int srcX = 0;

         for(int dy = 2; dy <= 28; dy += 13) {
            for(int dx = 2; dx <= 74; dx += 36) {
               drawImageRegion(g, images[13], (screenWidth - 84 >> 1) + dx, screenHeight - 36 - 56 + dy, 0 + srcX, 0, 8, 8, 0);
               srcX += 8;
            }
         }
      }
   }

   /**
    * Draws the name panel, the scoreboard below it, and a 3-frame animated marker on row side & 1.
    */
   public final void drawTimerPanel(Graphics g) {
      drawImageRegion(g, images[15], screenWidth - 120 >> 1, 0, 0, 0, 120, 35, 0);
      drawImageRegion(g, images[7], screenWidth - 135 >> 1, 35, 0, 0, 135, 18, 0);
      drawImageRegion(g, images[13], (screenWidth - 120 >> 1) + 74 - 15, 4 + (this.side & 1) * 18, 104 + (frame % 3 << 3), 0, 8, 8, 0);
   }

   /**
    * Blinking form of the mark that updatePanel stamps, at the same spot.
    */
   public final void drawSelector(Graphics g) {
      int offset;
      if (this.moved) {
         offset = 16;
      } else {
         offset = 0;
      }

      drawImageRegion(g, images[13], (screenWidth - 120 >> 1) + 88 + (this.side >> 1) * 9 - 15, 4 + (this.side & 1) * 18,
          72 + offset + ((frame & 1) << 3), 0, 8, 8, 0);
   }

   public final void resetHistory() {
      this.historyPos = 0;
      this.historyLen = 0;
   }

   /**
    * Writes this frame at historyPos: the scroll into scrollHistory and each moving piece's state
    * at historyPos × 2 in its trail. Once the ring is full, historyPos points at the oldest frame.
    */
   public final void recordHistory() {
      scrollHistory[this.historyPos + 0] = (short)this.scrollX;
      scrollHistory[this.historyPos + 1] = (short)this.scrollY;

      for(int i = 2; i < pieceCount; ++i) {
         pieces[i].saveHistory(this.historyPos << 1);
      }

      this.historyPos += 2;
      if (this.historyPos >= 48) {
         this.historyPos = 0;
      }

      ++this.historyLen;
      if (this.historyLen >= 24) {
         this.historyLen = 24;
      }

   }

   /**
    * Picks -12 or -13 from the scoring side, then rewinds to the oldest frame. With fewer than 24
    * frames the ring has not wrapped since resetHistory, so historyPos - historyLen × 2 is 0; with
    * 24 frames, historyPos already points at the oldest.
    */
   public final void startReplay() {
      int next;
      if (selected.side == (cursor.command & 1)) {
         next = -12;
      } else {
         next = -13;
      }

      if (this.historyLen < 24) {
         this.historyPos -= this.historyLen << 1;
      }

      this.restoreHistory();
      this.setStateDirect(-14, next);
   }

   /**
    * Puts the scroll and pieces back to the frame at historyPos and rebuilds the draw list for it.
    */
   public final void restoreHistory() {
      this.scrollX = scrollHistory[this.historyPos + 0];
      this.scrollY = scrollHistory[this.historyPos + 1];

      for(int i = 2; i < pieceCount; ++i) {
         pieces[i].loadHistory(this.historyPos << 1);
      }

      this.buildVisibleList();
   }

   /**
    * Plays one stored frame per tick with frame delay 200, and any key except 12 skips the rest.
    * Afterwards the delay returns to 100 and the -17 countdown leads to kickoff code 36 after -12
    * or 37 after -13.
    */
   public final void updateReplay() {
      if (pendingEvent >= 0 && pendingEvent != 12) {
         this.historyLen = 0;
      }

      if (this.historyLen > 0) {
         setFrameDelay(200);
         this.restoreHistory();
         this.historyPos += 2;
         if (this.historyPos >= 48) {
            this.historyPos = 0;
         }

         --this.historyLen;
         return;
      }

      setFrameDelay(100);
      this.setStateDirect(-17, 36 + (soundOn & 1));
   }

   public final void drawReplay(Graphics g) {
      this.drawBackground(g);
      this.drawPieces(g);
      if (soundOn >= -13 && (frame & 3) < 2) {
         drawImageRegion(g, images[1], 4, 4, (frame & 1) * 24, 0, 24, 21, 0);
      }

   }

   /**
    * Reads seedCount + 1 theme values and keeps the last as themeSeed. Then it reads teamId + 1
    * groups of six color codes and keeps the last group, each tinted by themeSeed >> 8.
    */
   public final void loadThemeAndPalette() {
      int seedCount = ResourceLoader.readSeed();
      ImageLoader themes;
      (themes = new ImageLoader(2)).readHeader();

      for(int i = 0; i <= seedCount; ++i) {
         themeSeed = themes.readBits(24) << 8;
      }

      ImageLoader colors;
      (colors = new ImageLoader(3)).readHeader();

      for(int i = 0; i <= this.teamId; ++i) {
         for(int k = 0; k < 6; ++k) {
            palette[k] = ResourceLoader.tint(ResourceLoader.paletteColor(colors.nextCode(), 0), themeSeed >> 8);
         }
      }

   }

   /**
    * Pieces with two or more hits, keepers included, are marked unavailable, and findFreePiece
    * skips them.
    */
   public final void refreshPieceFlags() {
      for(int i = 3; i <= 18; ++i) {
         pieces[i].available = pieces[i].hits < 2;
      }

   }

   /**
    * Tiles a 39-pixel band from images[23] ending at y, fills the screen above it with color, and
    * tiles images[17] 26 pixels higher.
    */
   public static final void drawTopBar(Graphics g, int y, int color) {
      int barY = y - 39;
      ResourceLoader.drawImageTiles(g, images[23], 0, barY, screenWidth, barY, 31, 0, 152, 39, 0);
      g.setColor(color);
      g.fillRect(0, 0, screenWidth, barY);
      g.setColor(-16777216);
      barY -= 26;
      ResourceLoader.drawImageTiles(g, images[17], 0, barY, screenWidth, barY, 0, 0,
          images[17].getWidth(), images[17].getHeight(), 0);
   }

   /**
    * parts is a bit mask: bit 1 builds the 430 × 39 images[23], bit 2 copies it into images[24]
    * with transform 2, and bit 4 adds the side decor. Bit 2 needs the image built by bit 1. The
    * fill is an eight-color dither indexed by (y × 430 + x) & 7, so each row is shifted by 6;
    * pixel (0, 1) uses color 6.
    */
   public static final void loadBackground(int seed, int decor, int parts) {
      if ((parts & 1) == 1) {
         Image source = ImageLoader.loadImage(46, seed);
         images[23] = Image.createImage(430, 39);
         Graphics g = images[23].getGraphics();
         int[] colors = new int[8];
         colors[0] = 14342826;
         colors[2] = 7171498;
         colors[3] = 4737109;
         colors[4] = 9540010;
         colors[5] = 14333610;
         colors[6] = 11955541;
         colors[7] = 14324053;

         for(int i = 0; i < colors.length; ++i) {
            colors[i] = ResourceLoader.tint(colors[i], seed >> 8);
         }

         int width = source.getWidth();
         int height = source.getHeight();
         g.setColor(colors[0]);
         g.fillRect(0, 0, width, 1);

         for(int x = 0; x < 430; ++x) {
            for(int y = 0; y < 39; ++y) {
               g.setColor(colors[y * 430 + x & colors.length - 1]);
               g.fillRect(x, y, 1, 1);
            }
         }

         drawImageRegion(g, source, 430 - width, 0, 0, 0, width, height, 0);
         ResourceLoader.drawImageTiles(g, source, 0, 0, 262, 0, 0, 0, 131, height, 0);
      }

      if ((parts & 2) == 2) {
         ResourceLoader.copyImageRegion(23, 24, 0, 0, 430, 39, 2);
      }

      if ((parts & 4) == 4) {
         drawSideDecor(decor, seed);
      }

   }

   /**
    * With decor bit 0 set, lays eleven 38 × 10 tiles along the bottom of both halves, alternating
    * between two source rows. On images[23] they run leftward from x 373, and on images[24]
    * rightward from x 19, at mirrored positions.
    */
   public static final void drawSideDecor(int decor, int seed) {
      Image source = ImageLoader.loadImage(47, seed);
      if ((decor & 1) == 1) {
         for(int i = 0; i < 11; ++i) {
            drawImageRegion(images[23].getGraphics(), source, 373 - i * 38, images[23].getHeight() - 10,
                0, 43 + (i & 1) * 10, 38, 10, 0);
            drawImageRegion(images[24].getGraphics(), source, 19 + i * 38, images[24].getHeight() - 10,
                0, 43 + (i & 1) * 10, 38, 10, 0);
         }
      }

   }
}
