import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Every menu page reached and used with keys, as a player does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

  static final int FIRE = -5, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  @BeforeClass
  public static void toMenu() {
    Player.toMenu();
  }

  static int page() {
    return CupScreen.instance.vars[64];
  }

  static void keys(int... keys) {
    for (int key : keys) Player.press(key);
  }

  @Test
  public void aMainMenuMovesAndConfirms() {
    assertEquals(0, page());
    keys(DOWN, DOWN);
    assertEquals(2, CupScreen.instance.vars[50]);
    keys(UP, FIRE);
    assertEquals(5, page());
    keys(BACK);
    assertEquals(0, page());
  }

  @Test
  public void aOptionsChangeAndAreSaved() throws Exception {
    keys(DOWN, FIRE);
    assertEquals(5, page());
    // sound off, time 4 minutes, 6 teams, level 2, radar off, control scheme B
    keys(LEFT, DOWN, RIGHT, DOWN, RIGHT, DOWN, RIGHT, DOWN, LEFT, DOWN, RIGHT, RIGHT, BACK);
    assertEquals(0, page());
    int[] saved = { 0, 1, 6, 1, 0, 2 };
    int[] bytes = { 200, 203, 211, 204, 219, 202 };
    byte[] record = javax.microedition.rms.RecordStore.openRecordStore("Rms", false).getRecord(1);
    for (int i = 0; i < bytes.length; i++) {
      assertEquals(saved[i], Engine.readBits(bytes[i], 1));
      assertEquals(saved[i], record[bytes[i]]);
    }
  }

  @Test
  public void aPagesOfOptionsLanguageAndControls() {
    keys(DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
    assertEquals(6, page());
    keys(FIRE);
    assertEquals(5, page());
    assertEquals(100, Engine.readBits(199, 1));
    keys(UP, FIRE);
    assertEquals(7, page());
    keys(BACK, BACK);
    assertEquals(0, page());
  }

  @Test
  public void aTrophyRoomAndHelp() {
    keys(DOWN, DOWN, FIRE);
    assertEquals(8, page());
    // no result yet: "N/A"
    assertEquals(3, CupScreen.instance.textBuffer[32]);
    assertEquals('N', CupScreen.instance.textBuffer[33]);
    keys(BACK, DOWN, DOWN, DOWN, FIRE);
    assertEquals(9, page());
    keys(RIGHT, RIGHT);
    assertEquals(2, CupScreen.instance.vars[56]);
    keys(LEFT, LEFT, LEFT);
    assertEquals(13, CupScreen.instance.vars[56]);
    keys(BACK);
    assertEquals(0, page());
  }

  @Test
  public void bModeTeamOpponentTacticsStartAFriendly() {
    keys(FIRE);
    assertEquals(1, page());
    keys(FIRE);
    assertEquals(2, page());
    // team 1 is free; team 0 is locked
    keys(RIGHT);
    assertEquals(0, CupScreen.instance.vars[37]);
    keys(LEFT);
    assertEquals(1, CupScreen.instance.vars[37]);
    keys(RIGHT, FIRE);
    assertEquals(3, page());
    keys(RIGHT, RIGHT, FIRE);
    assertEquals(4, page());
    keys(RIGHT, FIRE);
    Player.waitFor(() -> Engine.state == 32, 5000);
    assertEquals(1, Engine.readBits(246, 1));
    assertEquals(2, Engine.readBits(247, 1));
    assertEquals(1, Engine.readBits(208, 1));
  }
}
