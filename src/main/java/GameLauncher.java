import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp starts the engine and the host canvas; later calls only show the
 * canvas again.
 */
public final class GameLauncher extends MIDlet {
  public static GameLauncher instance;
  public static Display display;
  // Destination of the purchase messages that SmsPurchaseScreen sends.
  public static String smsNumber = "10669588";

  public GameLauncher() {
    instance = this;
  }

  public void startApp() {
    display = Display.getDisplay(this);
    if (MainCanvas.instance == null) {
      new MainCanvas().start();
    }
    display.setCurrent(MainCanvas.instance);
  }

  public void pauseApp() {
    MainCanvas.instance.pause();
  }

  public void destroyApp(boolean unconditional) {
    MainCanvas.instance.stop();
  }
}
