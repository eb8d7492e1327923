import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A league played round by round to its end, and the cup bought, won, and lost with its restart
 * offer. Matches end from the pause menu: quit (a 0-4 loss) or the end-match key (a win).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SeasonTest {

  static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, DOWN = -2, RIGHT = -4, UP_KEY = 50;

  @BeforeClass
  public static void toMenu() {
    Player.toMenu();
  }



  /**
   * From the tactics page: the match, ended from the pause menu, then its result page.
   */
  static void playMatch(boolean win) {
    Player.waitFor(() -> {
      if (Engine.state == 32) return true;
      if (Player.page() == 4) Player.press(FIRE);
      Player.sleep(500);
      return false;
    }, 20000);
    if (!win) {
      playMatchFromPlay(RIGHT_SOFT, UP_KEY, FIRE, FIRE);
      return;
    }
    playMatchFromPlay(RIGHT_SOFT);
    // The pause menu's end-match event: its key, '*', is ignored in matches, so it is given here.
    Player.nextFrame();
    Engine.pendingEvent = 10;
    Player.waitForPage(12);
  }

  @Test
  public void aLeagueRoundByRoundToItsEnd() {
    Player.keys(FIRE, DOWN, FIRE, RIGHT, FIRE);
    assertEquals(13, Player.page());
    assertEquals(1, Engine.readBits(0, 1));
    // the table: of three teams level on points, the two with a win stand above three draws
    Player.keys(RIGHT);
    byte[] save = Engine.saveData;
    save[10] = save[11] = save[13] = 3;
    save[21] = save[23] = 1;
    save[30] = 3;
    for (int i = 0; i < 5; i++) Player.nextFrame();
    // the last of the three rows drawn: 0 wins, 3 draws
    assertEquals('0', CupScreen.instance.textBuffer[68]);
    assertEquals('3', CupScreen.instance.textBuffer[78]);
    save[10] = save[11] = save[13] = save[21] = save[23] = save[30] = 0;
    for (int round = 1; round <= 6; round++) {
      Player.keys(FIRE);
      assertEquals(4, Player.page());
      playMatch(round % 2 == 0);
      Player.keys(FIRE);
      assertEquals(round, Engine.readBits(210, 1));
      int points = 0;
      for (int team = 0; team < 4; team++) points += Engine.saveData[10 + team];
      // a win gives 3 points and a draw 2 between them, two matches a round
      assertTrue(points >= round * 4 && points <= round * 6);
    }
    assertEquals(14, Player.page());
    int rank = Engine.readBits(212, 1);
    assertTrue(rank >= 1 && rank <= 4);
    Player.keys(FIRE);
    assertEquals(0, Player.page());
    assertEquals(rank, Engine.readBits(240, 1));
    assertEquals(0, Engine.readBits(221, 1));
  }

  @Test
  public void bTheCupIsWonRoundByRound() {
    // the cup stays locked until the test's own purchase call
    Player.keys(FIRE, DOWN, DOWN, FIRE);
    Player.waitFor(() -> MainCanvas.smsMode, 5000);
    Player.press(LEFT_SOFT);
    SmsPurchaseScreen.setSent(true);
    Player.sleep(1000);
    Player.press(FIRE);
    Player.waitFor(() -> !MainCanvas.smsMode, 5000);
    Player.keys(FIRE, RIGHT, FIRE);
    assertEquals(15, Player.page());
    for (int round = 1; round <= 4; round++) {
      assertEquals(round, Engine.readBits(222, 1));
      Player.keys(FIRE);
      playMatch(true);
      Player.keys(FIRE);
    }
    assertEquals(14, Player.page());
    assertEquals(5, Engine.readBits(243, 1));
    Player.keys(FIRE);
    assertEquals(0, Player.page());
    assertEquals(0, Engine.readBits(222, 1));
  }

  @Test
  public void cOutOfTheCupTheRestartOffer() {
    Player.keys(FIRE, DOWN, DOWN, FIRE, RIGHT, FIRE);
    assertEquals(15, Player.page());
    Player.keys(FIRE);
    playMatch(false);
    Player.keys(FIRE);
    assertEquals(14, Player.page());
    // yes: the restart is asked for; unpaid, the cup ends
    Player.keys(FIRE);
    Player.waitFor(() -> MainCanvas.smsMode, 5000);
    Player.press(LEFT_SOFT);
    Player.sleep(1000);
    Player.press(FIRE);
    Player.waitFor(() -> !MainCanvas.smsMode && Player.page() == 0, 5000);
    assertEquals(0, Engine.readBits(222, 1));
    // a paid restart plays the match again
    Player.keys(FIRE, DOWN, DOWN, FIRE, RIGHT, FIRE, FIRE);
    playMatch(false);
    Player.keys(FIRE, FIRE);
    Player.waitFor(() -> MainCanvas.smsMode, 5000);
    Player.press(LEFT_SOFT);
    SmsPurchaseScreen.setSent(true);
    Player.sleep(1000);
    Player.press(FIRE);
    Player.waitFor(() -> Engine.state == 32, 10000);
  }

  @Test
  public void dASeasonInProgressIsOfferedAgain() {
    Player.waitFor(() -> Engine.state == 32 && Engine.soundOn >= 0, 20000);
    playMatchFromPlay(RIGHT_SOFT, UP_KEY, FIRE, FIRE);
    // out of the cup again: no restart this time
    Player.keys(FIRE, DOWN, FIRE);
    assertEquals(0, Player.page());
    Player.keys(FIRE, DOWN, FIRE, RIGHT, FIRE);
    assertEquals(13, Player.page());
    Player.keys(RIGHT_SOFT, FIRE);
    assertEquals(11, Player.page());
    Player.keys(FIRE);
    assertEquals(13, Player.page());
    Player.keys(RIGHT_SOFT, FIRE, DOWN, FIRE);
    assertEquals(1, Player.page());
    assertEquals(0, Engine.readBits(221, 1));
  }

  /**
   * Once play runs, the keys end the match from the pause menu; then the result page.
   */
  static void playMatchFromPlay(int... keys) {
    Player.waitFor(() -> {
      if (Engine.soundOn == 100) return true;
      if (Engine.soundOn >= 60 && Engine.soundOn <= 69 && (Engine.soundOn & 1) == 0) Player.press(35);
      else Player.nextFrame();
      return false;
    }, 20000);
    Player.keys(keys);
    if (keys.length > 1) Player.waitForPage(12);
  }
}
