/*
 * Loads one match by jumping to state 32 and waiting for Engine.soundOn 58, then stalls the game
 * loop so that tests call BattleScreen and Piece methods directly. All tests share that match,
 * ball and pieces, and they run in name order. Each test sets the fields it reads first. The
 * z-prefixed tests change period, scores and the shootout, so they run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the match rests on, with the game loop held still inside a loaded match.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchRulesTest {

  static BattleScreen match;
  static Piece ball;

  @BeforeClass
  public static void loadedMatch() {
    Player.start();
    Player.waitFor(() -> Engine.state == 1, 20000);
    MainCanvas.instance.changeState(32);
    Player.waitFor(() -> Engine.state == 32 && Engine.soundOn == 58, 20000);
    // With so long a delay the loop sleeps after its current frame, so match state moves only when
    // a test moves it.
    MainCanvas.delay = 100000;
    // the frame under way ends; then the loop sleeps
    Player.nextFrame();
    match = (BattleScreen) MainCanvas.instance.screen;
    ball = BattleScreen.ball;
  }

  @Test
  public void outOfPlayCodes() {
    // Each row holds fixedX, fixedY and the code checkEvent must return; for example, x 55040
    // gives 0 at y 18560, 1 at y 5000 and 5 at y 37000.
    int[][] cases = { { 55040, 18560, 0 }, { 55040, 5000, 1 }, { 55040, 37000, 5 }, { 19000, 10000, 16 },
        { 19000, 30000, 17 }, { 91000, 10000, 18 }, { 91000, 30000, 19 }, { 19000, 18560, 20 }, { 91000, 18560, 21 } };
    for (int[] c : cases) {
      // setCoords first sets a whole position with zero altitude; then only the fixed coordinates
      // are overwritten.
      ball.setCoords(50000, 18000, 0);
      ball.fixedX = c[0];
      ball.fixedY = c[1];
      assertEquals(c[2], ball.checkEvent());
    }
    // Raised 3000 high at x 19000, with y nudged by 10, the ball still returns 16.
    ball.setCoords(19000, 18000, 3000);
    ball.fixedY += 10;
    assertEquals(16, ball.checkEvent());
    ball.setCoords(30000, 18560, 0);
    assertEquals(-1, ball.checkEvent());
  }

  @Test
  public void theProjectionPutsTheGoalsOnTheDrawnGoalLines() {
    for (int i = 0; i < 2; i++) {
      Piece goal = BattleScreen.pieces[i];
      int mapX = goal.mapX;
      goal.setCoords(goal.fixedX, goal.fixedY, 0);
      assertEquals(164, goal.mapY);
      assertTrue(Math.abs(goal.mapX - mapX) <= 8);
    }
  }

  @Test
  public void pickupsSavesAndTackles() {
    Piece player = BattleScreen.pieces[5];
    player.setCoords(40000, 18000, 0);
    player.available = true;
    ball.resetTo(40100, 18000);
    BattleScreen.ballState = 0;
    assertTrue(match.checkPickup(player));
    assertEquals(player, Piece.leader);
    // a ball far away or flying high is not picked up
    ball.resetTo(48000, 18000);
    assertFalse(match.checkPickup(player));
    // a slow ball is caught by the keeper
    Piece keeper = BattleScreen.keeperA;
    // The keeper stands 192 behind a ball that has moved from prevX 21000 to 20900, matching
    // velocityX -100 toward it.
    keeper.setCoords(20708, 18560, 0);
    ball.resetTo(20900, 18560);
    ball.prevX = 21000;
    Piece.velocityX = -100;
    Piece.velocityY = 0;
    assertTrue(match.checkSave(keeper));
    assertEquals(keeper, Piece.leader);
    // a defender in the same place as the holder wins or loses the ball, never both
    Piece defender = BattleScreen.pieces[13];
    defender.setCoords(40000, 18000, 0);
    defender.available = true;
    int result = match.resolveTackle(player, defender);
    assertTrue(result == 0 || result == 1);
    // an airborne holder always keeps it
    player.altitude = 500;
    assertEquals(1, match.resolveTackle(player, defender));
    player.altitude = 0;
  }

  @Test
  public void wonTacklesSometimesFoulAndBookThePlayer() {
    Piece holder = BattleScreen.pieces[12];
    Piece defender = BattleScreen.pieces[4];
    boolean fouled = false;
    // Fouls come only sometimes, so up to 400 tries run. Each try clears hits, soundOn and
    // command, so that a foul shows afresh as soundOn 52 with a command from 24 to 29.
    for (int i = 0; i < 400 && !fouled; i++) {
      defender.hits = 0;
      Engine.soundOn = 100;
      BattleScreen.cursor.command = 0;
      match.resolveTackle(holder, defender);
      int code = BattleScreen.cursor.command;
      fouled = Engine.soundOn == 52 && code >= 24 && code <= 29;
      // Command 28 or 29 expects hits of 2 or more, compared as 4; 26 or 27 expects 1; 24 or 25
      // expects 0.
      if (fouled) assertEquals(code >= 28 ? 4 : code >= 26 ? 1 : 0, defender.hits >= 2 ? 4 : defender.hits);
    }
    assertTrue(fouled);
  }

  @Test
  public void theClockRunsToHalfTime() {
    match.resetStepCounters(1);
    match.period = 0;
    Engine.soundOn = 100;
    ball.resetTo(55040, 18560);
    // Twenty-five timer steps leave play running; the twenty-sixth shows the half-time message and
    // moves period to 1.
    for (int i = 0; i < 25; i++) match.advanceTurnTimer();
    assertEquals(100, Engine.soundOn);
    match.advanceTurnTimer();
    assertEquals(52, Engine.soundOn);
    assertTrue(BattleScreen.cursor.command == 38 || BattleScreen.cursor.command == 39);
    assertEquals(1, match.period);
  }

  @Test
  public void zLevelAtFullTimeGoesToExtraTimeThenTheShootout() {
    // With save byte 205 cleared and the score level at 1-1, periods 1 and 2 end with message 40
    // or 41, and period 3 ends with 30 or 31.
    Engine.writeBits(205, 1, 0);
    match.scoreA = match.scoreB = 1;
    for (int turn = 1; turn <= 3; turn++) {
      match.resetStepCounters(1);
      match.period = turn;
      Engine.soundOn = 100;
      ball.resetTo(55040, 18560);
      for (int i = 0; i < 26; i++) match.advanceTurnTimer();
      int command = BattleScreen.cursor.command;
      if (turn < 3) assertTrue(command == 40 || command == 41);
      else assertTrue(command == 30 || command == 31);
    }
    assertEquals(1, Engine.readBits(262, 1));
    // the shootout: kicks in turn until one side leads
    match.subPhase = -1;
    match.startShootout(-4);
    int kicks = 0;
    // Kick events, nine values changing every sixteen ticks, go in only while subPhase is 1. With
    // the loop stalled, pendingEvent and Engine.frame are advanced by hand.
    for (int i = 0; i < 3000 && Engine.soundOn != 52; i++) {
      if (match.subPhase == 1) {
        Engine.pendingEvent = (i >> 4) % 9;
        kicks++;
      }
      match.tick();
      Engine.pendingEvent = -1;
      Engine.frame++;
    }
    assertTrue(BattleScreen.cursor.command == 54 || BattleScreen.cursor.command == 55);
    assertTrue(match.scoreA != match.scoreB);
    assertTrue(kicks >= 6);
  }

  @Test
  public void zzEndedBeforeEitherSideHeldTheBall() {
    // With neither side's possession counted, save bytes 253 and 254 both read 50.
    match.possessionA = match.possessionB = 0;
    match.finishMatch(54);
    assertEquals(50, Engine.readBits(253, 1));
    assertEquals(50, Engine.readBits(254, 1));
  }

  @Test
  public void theReplayShowsTheLastFrames() {
    match.resetHistory();
    Piece player = BattleScreen.pieces[6];
    for (int i = 0; i < 30; i++) {
      player.setCoords(30000 + i * 1000, 18000, 0);
      match.recordHistory();
    }
    player.setCoords(10, 10, 0);
    match.startReplay();
    // 24 frames are kept, so the replay starts 24 frames back
    player.setCoords(30000 + 6 * 1000, 18000, 0);
    int expected = player.mapX;
    match.restoreHistory();
    assertEquals(expected, player.mapX);
  }
}
