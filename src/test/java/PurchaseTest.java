/*
 * Opens the team page and drives the SMS purchase flow, which shows through MainCanvas.smsMode.
 * buy taps fire to open it and the left soft key to choose, reports the send as sent when asked,
 * waits a second and confirms. After the screen closes it steps right, then left. The tests share
 * state in name order: unpaid tries unlock nothing, then paid ones unlock the team and the cup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Buying a team and the cup by SMS: the emulator's send fails, so nothing unlocks unless the
 * test itself reports the send as sent.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

  static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, DOWN = -2, UP = -1;

  @BeforeClass
  public static void toTeams() {
    Player.toMenu();
    Player.press(FIRE);
    Player.press(FIRE);
    assertEquals(2, CupScreen.instance.vars[64]);
  }

  static void buy(boolean paid) {
    Player.press(FIRE);
    Player.waitFor(() -> MainCanvas.smsMode, 5000);
    Player.press(LEFT_SOFT);
    if (paid) SmsPurchaseScreen.setSent(true);
    Player.sleep(1000);
    Player.press(FIRE);
    Player.waitFor(() -> !MainCanvas.smsMode, 5000);
    Player.press(-4);
    Player.press(-3);
  }

  @Test
  public void aLockedTeamStaysLockedUnpaidOrDeclined() {
    assertEquals(1, CupScreen.instance.vars[37]);
    buy(false);
    assertEquals(1, CupScreen.instance.vars[37]);
    // The value read at 314 stays 0 while nothing is paid.
    assertEquals(0, Engine.readBits(314, 3));
    Player.press(FIRE);
    Player.waitFor(() -> MainCanvas.smsMode, 5000);
    // The right soft key declines, and the team page stays shown.
    Player.press(RIGHT_SOFT);
    Player.waitFor(() -> !MainCanvas.smsMode, 5000);
    assertEquals(2, CupScreen.instance.vars[64]);
  }

  @Test
  public void bAPaidSendUnlocksTheTeamAndTheCup() {
    buy(true);
    assertEquals(0, CupScreen.instance.vars[37]);
    assertEquals(1, Engine.readBits(314, 3));
    Player.press(RIGHT_SOFT);
    Player.press(DOWN);
    Player.press(DOWN);
    // The cup item's vars[36] goes from 0 to 1 on payment, and 1<<21 is added to the value at 314.
    assertEquals(0, CupScreen.instance.vars[36]);
    buy(true);
    assertEquals(1, CupScreen.instance.vars[36]);
    assertEquals(1 << 21 | 1, Engine.readBits(314, 3));
  }

  @Test
  public void cHiddenItemsOpenTheLinkAndTheForm() {
    Player.press(RIGHT_SOFT);
    assertEquals(0, CupScreen.instance.vars[64]);
    for (int i = 0; i < 6; i++) Player.press(DOWN);
    assertEquals(6, CupScreen.clickCount);
    // as on the device: the key goes down on the canvas, and its release goes to the form
    Player.nextFrame();
    MainCanvas.instance.keyPressed(FIRE);
    Player.waitFor(() -> GameLauncher.display.getCurrent() instanceof Form, 5000);
    CupScreen.dialog.commandAction(null, null);
    Player.waitFor(() -> GameLauncher.display.getCurrent() == MainCanvas.instance, 5000);
    // Five more frames confirm that the canvas stays shown; UP then moves vars[50] to 5.
    for (int i = 0; i < 5; i++) Player.nextFrame();
    assertTrue(GameLauncher.display.getCurrent() == MainCanvas.instance);
    Player.press(UP);
    assertEquals(5, CupScreen.instance.vars[50]);
  }
}
