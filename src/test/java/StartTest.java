/*
 * Launches the game, records each distinct Engine.state until it reaches 1 or 20 seconds pass,
 * then expects the key 53 presses to lead to the cup screen and an "Rms" record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {

  @Test
  public void logoLoadingTitleThenMenuOnConfirm() throws Exception {
    Player.start();
    List<Integer> states = new ArrayList<>();
    long end = System.currentTimeMillis() + 20000;
    while (Engine.state != 1 && System.currentTimeMillis() < end) {
      // Only changes are appended, so the list holds the states in order, e.g. 3, 0, 1.
      if (states.isEmpty() || states.get(states.size() - 1) != Engine.state) states.add(Engine.state);
      Player.sleep(5);
    }
    // The last state is added even on timeout, so a stall shows up in the failing list.
    states.add(Engine.state);
    assertEquals(List.of(3, 0, 1), states);
    assertTrue(MainCanvas.instance.screen instanceof SplashScreen);
    Player.press(53);
    assertEquals(1, Engine.state);
    Player.press(53);
    Player.waitFor(() -> Engine.state == 64, 5000);
    assertTrue(MainCanvas.instance.screen instanceof CupScreen);
    assertTrue(List.of(RecordStore.listRecordStores()).contains("Rms"));
  }
}
