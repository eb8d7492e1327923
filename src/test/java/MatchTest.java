import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A friendly from the menu: moving, passing, the pause menu, the match played by keys through half
 * time to full time, its result saved and shown; then a second friendly quit from the pause menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {

  static final int FIRE = -5, BACK = -7, RIGHT_KEY = 54, PASS = 35, SHOT = 48;
  // the messages shown in this match, whichever test was playing then
  static final Set<Integer> messages = new HashSet<>();

  @BeforeClass
  public static void kickOff() {
    Player.toMenu();
    startFriendly();
  }

  /**
   * From the main menu: a friendly, team 1 against team 2, default tactics, until play runs.
   */
  static void startFriendly() {
    for (int key : new int[] { FIRE, FIRE, -4, FIRE, -4, -4, FIRE, FIRE }) Player.press(key);
    Player.waitFor(() -> Engine.state == 32, 20000);
    Player.waitFor(() -> {
      if (Engine.soundOn == 100) return true;
      bot();
      return false;
    }, 20000);
  }

  static BattleScreen match() {
    return (BattleScreen) MainCanvas.instance.screen;
  }

  /**
   * Plays as a person would: takes set pieces with a pass, shoots when holding the ball, picks
   * a corner in the shootout.
   */
  static void bot() {
    if (Engine.soundOn == 52) messages.add(BattleScreen.cursor.command);
    int key = -1;
    if (Engine.soundOn >= 60 && Engine.soundOn <= 69 && (Engine.soundOn & 1) == 0) key = PASS;
    else if (Engine.soundOn == 100 && BattleScreen.ballState == 4) key = SHOT;
    else if (Engine.soundOn == -4 || Engine.soundOn == -3) key = 50;
    if (key != -1) Player.press(key);
    else Player.nextFrame();
  }

  /**
   * The bot at a fast pace: the bot does not chase the ball, and a goal's replay sets the normal
   * pace back when it ends.
   */
  static void fastBot() {
    MainCanvas.delay = 2;
    bot();
  }

  @Test
  public void aTheHolderRunsWithTheBallAndPasses() {
    Player.waitFor(() -> {
      if (Engine.soundOn == 100 && BattleScreen.ballState == 4) return true;
      fastBot();
      return false;
    }, 60000);
    MainCanvas.delay = 100;
    Piece holder = BattleScreen.selected;
    int x = holder.fixedX;
    MainCanvas.instance.keyPressed(RIGHT_KEY);
    for (int i = 0; i < 4; i++) Player.nextFrame();
    MainCanvas.instance.keyReleased(RIGHT_KEY);
    if (BattleScreen.ballState == 4) {
      assertTrue(holder.fixedX > x);
      assertEquals(2, holder.direction);
      // held for two frames, so that a whole frame sees it
      MainCanvas.instance.keyPressed(PASS);
      Player.nextFrame();
      Player.nextFrame();
      MainCanvas.instance.keyReleased(PASS);
      for (int i = 0; i < 4; i++) Player.nextFrame();
      assertTrue(Piece.leader != holder);
    }
  }

  @Test
  public void bPauseMenuResumesAndChangesSettings() {
    Player.waitFor(() -> {
      bot();
      return Engine.soundOn == 100;
    }, 30000);
    Player.press(BACK);
    assertEquals(-16, Engine.soundOn);
    // settings: radar on
    Player.press(56);
    Player.press(FIRE);
    assertEquals(1, match().menuPage);
    int radar = Engine.readBits(219, 1);
    Player.press(radar == 0 ? RIGHT_KEY : 52);
    assertEquals(1 - radar, Engine.readBits(219, 1));
    Player.press(BACK);
    assertEquals(0, match().menuPage);
    Player.press(50);
    Player.press(FIRE);
    assertEquals(100, Engine.soundOn);
    assertEquals(1 - radar, match().mode);
  }

  @Test
  public void cHalfTimeAndFullTimeSaveTheResultAndShowIt() {
    BattleScreen match = match();
    // A level friendly goes on to extra time and the shootout, so the wait is long.
    Player.waitFor(() -> {
      if (Engine.state == 64) return true;
      fastBot();
      return false;
    }, 480000);
    assertTrue(messages.contains(38) || messages.contains(39));
    // full time: a win, a loss, or extra time
    assertTrue(messages.contains(54) || messages.contains(55) || messages.contains(40) || messages.contains(41));
    MainCanvas.delay = 100;
    Player.waitForPage(12);
    assertEquals(match.scoreA, Engine.readBits(249, 1));
    assertEquals(match.scoreB, Engine.readBits(250, 1));
    assertEquals(100, Engine.readBits(253, 1) + Engine.readBits(254, 1));
    // the result page's score line: "AAA-BBB: a-b"
    assertEquals('-', CupScreen.instance.textBuffer[4]);
    Player.press(FIRE);
    assertEquals(0, CupScreen.instance.vars[64]);
  }

  @Test
  public void dQuitFromThePauseMenuSavesALoss() {
    startFriendly();
    Player.keys(BACK, 50, FIRE, FIRE);
    // a 0-4 loss (57) is saved and shown
    Player.waitForPage(12);
    assertEquals(57, CupScreen.instance.vars[62]);
    assertEquals(0, Engine.readBits(249, 1));
    assertEquals(4, Engine.readBits(250, 1));
  }
}
