import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The host: a full-screen canvas with one game thread. A state change is taken at the start of a
 * frame; the new screen's update() runs until it returns -1, then every frame runs tick() and
 * paint. States: 3 logo, 0 loading, 1 title, 64 menu, 32 match, 256 SMS purchase, 128 end.
 */
public final class MainCanvas extends Canvas implements Runnable {
  public static MainCanvas instance;
  // Milliseconds per frame.
  public static int delay = 100;
  public static SmsPurchaseScreen smsScreen;
  public static boolean smsMode;
  public int value;
  public Engine screen;
  private int nextState = -1;
  private boolean running;
  private boolean loading;

  public MainCanvas() {
    setFullScreenMode(true);
    instance = this;
  }

  public final void start() {
    Engine.startEngine(getWidth(), getHeight(), this);
    smsScreen = SmsPurchaseScreen.getInstance();
    nextState = 3;
    running = true;
    new Thread(this).start();
  }

  public final void stop() {
    running = false;
  }

  public final void pause() {
    if (screen != null) screen.onPause();
  }

  public final void changeState(int newState) {
    nextState = newState;
  }

  public static final void setSmsMode(boolean on) {
    smsMode = on;
  }

  public final void run() {
    while (running) {
      long start = System.currentTimeMillis();
      if (nextState != -1) enterState();
      if (!running) return;
      if (smsMode) {
        smsScreen.update();
      } else if (screen != null) {
        screen.tick();
      }
      repaint();
      serviceRepaints();
      Engine.frame++;
      long rest = delay - (System.currentTimeMillis() - start);
      try {
        Thread.sleep(rest > 0 ? rest : 1);
      } catch (InterruptedException err) {
      }
    }
  }

  private void enterState() {
    int newState = nextState;
    nextState = -1;
    if (newState == 256) {
      smsScreen = SmsPurchaseScreen.getInstance();
      smsMode = true;
      return;
    }
    if (screen instanceof CupScreen) {
      ((CupScreen) screen).release();
    } else if (screen != null) {
      screen.clearImages();
    }
    if (screen != null) screen.reset();
    if (newState == 128) {
      running = false;
      GameLauncher.instance.destroyApp(true);
      GameLauncher.instance.notifyDestroyed();
      return;
    }
    Engine next;
    if (newState == 64) {
      next = new CupScreen(52);
    } else if (newState == 32) {
      next = new BattleScreen();
      // Bank 0 serves title and menus; the match uses the bank of the control scheme.
      Engine.setTableBank(1 + Engine.readBits(202, 1));
    } else {
      next = new SplashScreen();
    }
    next.setState(newState);
    screen = next;
    loading = true;
    while (next.update() != -1) {
      if (next instanceof BattleScreen) {
        repaint();
        serviceRepaints();
      }
    }
    loading = false;
  }

  public final void paint(Graphics g) {
    if (smsMode) {
      smsScreen.paint(g);
    } else if (screen != null) {
      if (loading) {
        // Only the match draws while it loads, once its loading colours are read.
        if (screen instanceof BattleScreen && ((BattleScreen) screen).tileData != null) ((BattleScreen) screen).drawLoading(g);
        return;
      }
      screen.paint(g);
      screen.drawOverlay(g);
    }
  }

  protected final void keyPressed(int keyCode) {
    if (smsMode) {
      smsKey(keyCode);
      return;
    }
    Engine.lookupCode(keyCode);
    Engine.setPressed(keyCode);
  }

  protected final void keyReleased(int keyCode) {
    Engine.releaseKey();
  }

  private void smsKey(int keyCode) {
    if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
      smsScreen.setResult(true, false);
    } else if (keyCode == -7 || keyCode == -11) {
      smsScreen.setResult(false, true);
    }
  }

  protected final void hideNotify() {
    pause();
    // A key's release goes to what is shown then, so a press ends when the canvas is hidden.
    Engine.releaseKey();
  }
}
