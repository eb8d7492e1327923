import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host, as the emulator starts
 * it, and plays it with key codes.
 */
final class Player {

  static void start() {
    if (MainCanvas.instance != null) return;
    Thread host = new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameLauncher" }));
    host.setDaemon(true);
    host.start();
    waitFor(() -> MainCanvas.instance != null && MainCanvas.instance.screen != null, 20000);
  }

  /**
   * From the start to the main menu.
   */
  static void toMenu() {
    start();
    waitFor(() -> Engine.state == 1, 20000);
    while (Engine.state != 64) {
      press(53);
      // the new state is taken at the start of the next frame
      nextFrame();
    }
    waitFor(() -> CupScreen.instance != null && CupScreen.instance.vars != null && CupScreen.instance.vars[64] == 0
        && CupScreen.instance.vars[51] == 7, 10000);
  }

  /**
   * The menu page shown (the menu script keeps it in vars[64]).
   */
  static int page() {
    return CupScreen.instance.vars[64];
  }

  /**
   * Waits for a menu page. Its enter script sets vars[64] first; the rest of it is done when the
   * frame ends.
   */
  static void waitForPage(int page) {
    waitFor(() -> Engine.state == 64 && CupScreen.instance.vars != null && page() == page, 20000);
    nextFrame();
  }

  static void keys(int... keys) {
    for (int key : keys) press(key);
  }

  /**
   * A tap: the key is down for exactly one frame.
   */
  static void press(int key) {
    nextFrame();
    MainCanvas.instance.keyPressed(key);
    nextFrame();
    MainCanvas.instance.keyReleased(key);
    // the screen's scripts and state changes follow a frame later
    nextFrame();
    nextFrame();
  }

  static void nextFrame() {
    int frame = Engine.frame;
    waitFor(() -> Engine.frame != frame, 5000);
  }

  static void waitFor(BooleanSupplier condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      // a short poll, so that a tap lands early in the frame's pause and the next tick sees it
      sleep(1);
    }
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException err) {
      throw new AssertionError(err);
    }
  }
}
