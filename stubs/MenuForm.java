import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the carrier's purchase form, which is outside code. It shows a Form with the given
 * title and a command back to the game, and never grants anything.
 */
public final class MenuForm implements CommandListener {
  private Form form;
  private Display display;
  private Displayable previous;
  private Command back = new Command("\u8fd4\u56de", Command.BACK, 1);

  public static MenuForm create(MIDlet midlet) {
    return new MenuForm();
  }

  public void setup(int width, int height, String prefix, String suffix, Display display, String title, int point) {
    this.display = display;
    previous = display.getCurrent();
    form = new Form(title);
    form.addCommand(back);
    form.setCommandListener(this);
    display.setCurrent(form);
  }

  public void setStyle(Font font, int color, boolean visible) {
  }

  public void commandAction(Command command, Displayable displayable) {
    display.setCurrent(previous);
  }
}
