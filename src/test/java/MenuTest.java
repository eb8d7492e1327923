import static org.junit.Assert.assertArrayEquals;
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



  @Test
  public void aMainMenuMovesAndConfirms() {
    assertEquals(0, Player.page());
    Player.keys(DOWN, DOWN);
    assertEquals(2, CupScreen.instance.vars[50]);
    Player.keys(UP, FIRE);
    assertEquals(5, Player.page());
    Player.keys(BACK);
    assertEquals(0, Player.page());
  }

  @Test
  public void aOptionsChangeAndAreSaved() throws Exception {
    Player.keys(DOWN, FIRE);
    assertEquals(5, Player.page());
    // sound off, time 4 minutes, 6 teams, level 2, radar off, control scheme B
    Player.keys(LEFT, DOWN, RIGHT, DOWN, RIGHT, DOWN, RIGHT, DOWN, LEFT, DOWN, RIGHT, RIGHT, BACK);
    assertEquals(0, Player.page());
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
    Player.keys(DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
    assertEquals(6, Player.page());
    Player.keys(FIRE);
    assertEquals(5, Player.page());
    assertEquals(100, Engine.readBits(199, 1));
    Player.keys(UP, FIRE);
    assertEquals(7, Player.page());
    Player.keys(BACK, BACK);
    assertEquals(0, Player.page());
  }

  /**
   * The x and y of a menu node as CupScreen lays it out.
   */
  static int[] place(int node) throws Exception {
    return new int[] { item(node, 2), item(node, 3) };
  }

  /**
   * One field of a menu node: 1 its place in the draw order (below 0 when hidden), 13 a box's height.
   */
  static int item(int node, int field) throws Exception {
    java.lang.reflect.Field items = CupScreen.class.getDeclaredField("itemData");
    items.setAccessible(true);
    return ((int[]) items.get(CupScreen.instance))[node << 4 | field];
  }

  @Test
  public void aPlacesOfTrophyValuesAndLockedHelp() throws Exception {
    // the trophy room's first value (node 32) on a first and a second visit
    Player.keys(DOWN, DOWN, FIRE);
    assertEquals(8, Player.page());
    int[] first = place(32);
    Player.keys(BACK, DOWN, DOWN, FIRE);
    assertArrayEquals(first, place(32));
    // team 19 is a locked reward team: its help box (node 16) shows, and no label (17-22) in its lines
    Player.keys(BACK, FIRE, FIRE, LEFT);
    assertEquals(2, Player.page());
    assertTrue(item(16, 1) >= 0);
    int top = item(16, 3), bottom = top + item(16, 13);
    for (int node = 17; node <= 22; node++) {
      int y = item(node, 3);
      assertTrue(item(node, 1) < 0 || y + GameTextRenderer.cellHeight <= top || y >= bottom);
    }
    Player.keys(BACK, BACK);
    assertEquals(0, Player.page());
  }

  @Test
  public void aSeasonPageLeavesTheModePageInPlace() throws Exception {
    Player.keys(FIRE);
    assertEquals(1, Player.page());
    int[] first = place(9);
    // a league's fixtures page moves node 9 to the top
    Player.keys(DOWN, FIRE, RIGHT, FIRE);
    assertEquals(13, Player.page());
    Player.keys(BACK, FIRE);
    assertEquals(11, Player.page());
    Player.keys(DOWN, FIRE);
    assertEquals(1, Player.page());
    assertArrayEquals(first, place(9));
    Player.keys(BACK);
    assertEquals(0, Player.page());
  }

  @Test
  public void aTrophyRoomAndHelp() {
    Player.keys(DOWN, DOWN, FIRE);
    assertEquals(8, Player.page());
    // no result yet: "N/A"
    assertEquals(3, CupScreen.instance.textBuffer[32]);
    assertEquals('N', CupScreen.instance.textBuffer[33]);
    Player.keys(BACK, DOWN, DOWN, DOWN, FIRE);
    assertEquals(9, Player.page());
    Player.keys(RIGHT, RIGHT);
    assertEquals(2, CupScreen.instance.vars[56]);
    Player.keys(LEFT, LEFT, LEFT);
    assertEquals(13, CupScreen.instance.vars[56]);
    Player.keys(BACK);
    assertEquals(0, Player.page());
  }

  @Test
  public void bModeTeamOpponentTacticsStartAFriendly() {
    Player.keys(FIRE);
    assertEquals(1, Player.page());
    Player.keys(FIRE);
    assertEquals(2, Player.page());
    // team 1 is free; team 0 is locked
    Player.keys(RIGHT);
    assertEquals(0, CupScreen.instance.vars[37]);
    Player.keys(LEFT);
    assertEquals(1, CupScreen.instance.vars[37]);
    Player.keys(RIGHT, FIRE);
    assertEquals(3, Player.page());
    Player.keys(RIGHT, RIGHT, FIRE);
    assertEquals(4, Player.page());
    Player.keys(RIGHT, FIRE);
    Player.waitFor(() -> Engine.state == 32, 5000);
    assertEquals(1, Engine.readBits(246, 1));
    assertEquals(2, Engine.readBits(247, 1));
    assertEquals(1, Engine.readBits(208, 1));
  }
}
