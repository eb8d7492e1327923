/*
 * Opens menu page 10 with four down taps and fire, leaves it with down and fire, then reopens it
 * and picks the exit answer.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {

  @Test
  public void exitAsksThenEndsTheMidlet() {
    Player.toMenu();
    for (int i = 0; i < 4; i++) Player.press(-2);
    Player.press(-5);
    assertEquals(10, CupScreen.instance.vars[64]);
    Player.press(-2);
    Player.press(-5);
    assertEquals(0, CupScreen.instance.vars[64]);
    for (int i = 0; i < 4; i++) Player.press(-2);
    Player.press(-5);
    // yes: the game ends, so no frame follows the tap
    Player.nextFrame();
    MainCanvas.instance.keyPressed(-5);
    Player.nextFrame();
    MainCanvas.instance.keyReleased(-5);
    // After a second's grace, Engine.frame must not move for half a second, which shows the loop
    // has stopped.
    Player.sleep(1000);
    int frame = Engine.frame;
    Player.sleep(500);
    assertEquals(frame, Engine.frame);
  }
}
