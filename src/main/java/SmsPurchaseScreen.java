/*
 * Shows a paid-unlock prompt, sends one text message on confirmation and reports the outcome.
 * `getInstance` resets the shared instance and loads text and labels for the current
 * `purchasePoint`. The caller then feeds key presses through `setResult` and calls `update` and
 * `paint` each frame. The screen moves from asking to sending to done. The send runs on a worker
 * thread that reports back through the static `isSent`/`isFailed` flags, which `pollState` polls.
 * A confirmed success unlocks content through `applyPurchase`.
 */
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsPurchaseScreen {
  private String                           message;
  /**
   * Static so the anonymous sender thread can set it through `setSent`; a new `setTarget` or
   * `reset` clears it along with `isFailed`.
   */
  private static boolean                   isSent;
  private static boolean                   isFailed;
  private String                           address;
  private static SmsPurchaseScreen         instance;
  /**
   * Frame counter for the scroll speed; a byte that `pollState` keeps from going negative.
   */
  public  static byte                      pollCount = 0;
  /**
   * One of `STATE_ASK`, `STATE_SENDING` or `STATE_DONE`; it chooses both what `pollState` does and
   * what `paintPanel` draws.
   */
  private byte                             state;
  
  public  String[]                         lines;
  public  String                           leftLabel;
  public  String                           rightLabel;
  private short                            lineCount;
  private short                            scrollY;
  private short                            areaHeight;
  
  private boolean                          confirmed;
  private boolean                          declined;
  /**
   * Must be set before `getInstance` so that `reset` shows matching text: 1–20 is a team, 21 the
   * cup mode, 22 a cup match restart; other values load no text.
   */
  public  short                            purchasePoint;
  
  public static final String[][] purchaseTexts = new String[][]{
    { "想使用这支", "世界级球队", "进行比赛吗？", "购买球队收费2元。", "(带*号的为免费球队)" },
    { "想加入冠军杯的", "争夺战吗？", "您可以在赛场上", "与其余的15只", "绿茵豪门纵横拼搏了，", "去试试吧！", "开启杯赛2元。" },
    { "被淘汰了？", "冠军杯即在眼前，", "不能放弃!!!!", "来吧，按左边", "“重赛”键", "就可以重拾冠军之梦。", "重赛将收取2元。" },
  };
  public  static final String[] buttonLabels = new String[] {
    "取消", "确定", "开启杯赛", "重赛"
  };
  
  private static final byte STATE_ASK = 33;
  private static final byte STATE_SENDING = 50;
  private static final byte STATE_DONE = 84;
  public static       String            suffixCode = "206052";
  public static       String            prefixCode = "99E";
  
  /**
   * Both paths end in `reset`, so each call discards the last prompt's state and reloads content
   * for the current `purchasePoint`.
   */
  public static final SmsPurchaseScreen getInstance() {
    if (instance == null) {
      instance = new SmsPurchaseScreen();
    } else {
      instance.reset();
    }
    return instance;
  }
  
  private SmsPurchaseScreen() { reset(); }
  
	public final void send(String text) {
		setTarget(GameLauncher.smsNumber, text);
	}
  
  /**
   * Clears both result flags so a result left from an earlier send cannot end the next wait early.
   */
  public final synchronized void setTarget(String destPhone, String message) {
    address =  new StringBuffer().append("sms://").append(destPhone).toString();
    this.message = message;
    System.out.println(new StringBuffer().append("[SMS] ").append(message).toString());
    isSent = false;
    isFailed = false;
  }
  
  /**
   * Runs from the constructor too, when `purchasePoint` is still 0, so no text is loaded. `send`
   * then still fills in `address` and `message` again.
   */
  private void reset() {
    isSent = false;
    isFailed = false;
    address = null;
    message = null;
    state = STATE_ASK;
    if (lines != null) {
      for (int i = 0; i < lines.length; i++) {
        lines[i] = null;
      }
      lines = null;
    }
    rightLabel = null;
    leftLabel = null;
    lineCount = 0;
    scrollY = 0;
    System.gc();
   
    this.setPurchasePoint(this.purchasePoint);
  }

  /**
   * Returns 0 while the screen stays open, 1 for a confirmed successful send, and -1 when the user
   * declines or confirms a failed send.
   */
  public final byte pollState(boolean isConfirmed, boolean isDeclined) {
    byte rc = 0;
    switch (this.state) {
      case STATE_ASK:
        {
          // Scrolls 4 pixels on every other call. After 127 the byte wraps to -128, which is even
          // and negative, so it is reset to 0. A negative odd value is never reached.
          pollCount++;
          if (pollCount % 2 == 1) {
            this.scrollY = (short)(this.scrollY - 4);
          } else if (pollCount < 0) {
            pollCount = 0;
          }
          // The state changes before the thread starts, so the next poll waits rather than
          // starting a second send.
          if (isConfirmed) {
            System.out.println("SMS_STATE_ASK  isconfirmed = true");
            this.state = STATE_SENDING;
            // the SMS is sent on its own thread; the result is picked up in STATE_SENDING
            Thread t;
            (t = new Thread(new Runnable() {
              public final void run() {
                	MessageConnection conn = null;
                	try {
              		System.out.println("[]     send success -0");  
                		conn = (MessageConnection) Connector.open(SmsPurchaseScreen.getAddress(SmsPurchaseScreen.this));
                    TextMessage txtMsg = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
                    System.out.println("[]     send success 0");  
                    txtMsg.setPayloadText(SmsPurchaseScreen.getMessage(SmsPurchaseScreen.this));
                    conn.send(txtMsg);
                  System.out.println("[]     send success 1");  
                    SmsPurchaseScreen.setSent(true);
                  } catch(Exception e) {
                	  System.out.println("[]     send fail");
                	  SmsPurchaseScreen.setFailed(true);
                  } finally {
                	  if (conn != null) {
                		  try { conn.close(); } catch (IOException e) { e.printStackTrace(); }
                	  }
                  }
                }
            })).start();
          } else if (isDeclined) {
            System.out.println("SMS_STATE_ASK  isconfirmed = false");
            rc = -1;
          }
        }
        break;
      case STATE_SENDING:
        System.out.println("SMS_STATE_SENDING");
        // Leaves the waiting state only once the worker thread has set one of the flags. Until
        // then it sleeps 200 ms to slow the polling.
        if (isSent || isFailed) {
          this.state = STATE_DONE;
        } else {
          try { Thread.sleep(200L); } catch (InterruptedException e) {}
          break;
        }
        break;
      case STATE_DONE:
        {
          // The result stays on screen until the user confirms; only then is the outcome returned.
          if (isConfirmed) {
            rc = isSent ? (byte)1 : -1;
          }
        }
        break;
    }
    return rc;
  }
  
  /**
   * Copies the lines and starts the scroll at `areaHeight`, just below the visible area. The third
   * argument becomes `leftLabel` and the fourth `rightLabel`.
   */
  public final void setContent(String[] itextLines, int areaHeight, String inRightLabel, String leftLabel)
  {
    this.lines = new String[itextLines.length];
    System.arraycopy(itextLines, 0, this.lines, 0, this.lines.length);
    this.lineCount = (short)itextLines.length;
    this.areaHeight = (short)areaHeight;
    this.scrollY = (short)areaHeight;
    this.leftLabel = inRightLabel;
    this.rightLabel = leftLabel;
  }
  
  public final void paintPanel(Graphics g, int width, int height)
  {
    g.setClip(0, 0, width, height);
    g.setColor(0);
    g.fillRect(0, 0, width, height);
    Font font;
    // Two pixels of spacing per line; all layout below uses this height.
    int lineHeight = (font = g.getFont()).getHeight() + 2;
    switch (this.state) {
    case STATE_ASK:
      {
        if ((this.lines != null) && (this.lines.length > 0)) {
          // Keeps the last line above the label bar clear of scrolling text.
          g.setClip(0, 0, width, this.areaHeight - lineHeight);
          for (int y = this.scrollY + 0, line = 0; line < this.lineCount; line++) {
            // Lines whose bottom is above the top edge are skipped, but `y` still advances so
            // later lines keep their place.
            if (y + lineHeight <= 0)
            {
              if (line == this.lineCount - 1) break;
              y += lineHeight;
            }
            else
            {
              int textWidth;
                textWidth = font.stringWidth(this.lines[line]);
                g.setColor(0);
                // Each string is drawn twice: black, then white one pixel left, to give a shadow.
                // Shift binds after minus, so x is (width − textWidth) / 2. Anchor 20 is TOP|LEFT
                // and 24 is TOP|RIGHT.
                g.drawString(this.lines[line], width - textWidth >> 1, y, 20);
                g.setColor(16777215);
                g.drawString(this.lines[line], width - textWidth - 2 >> 1, y - 1, 20);
              y += lineHeight;
            }
          }
          // text scrolled out at the top: start again from below
          if (this.scrollY + this.lines.length * lineHeight <= 0) this.scrollY = (short)(this.areaHeight - (lineHeight << 1));
        }
        // With 14-pixel lines and five lines, the text wraps once `scrollY` ≤ −70 and restarts at
        // 180 − 28 = 152.
        g.setClip(0, height - lineHeight, width, lineHeight);
        if ((this.rightLabel != null) && (this.rightLabel.length() > 0)) {
          g.setColor(0);
          g.drawString(this.rightLabel, width - 2, height - lineHeight, 24);
          g.setColor(16777215);
          g.drawString(this.rightLabel, width - 3, height - lineHeight, 24);
        }
        if ((this.leftLabel != null) && (this.leftLabel.length() > 0)) {
          g.setColor(0);
          g.drawString(this.leftLabel, 3, height - lineHeight, 20);
          g.setColor(16777215);
          g.drawString(this.leftLabel, 2, height - lineHeight, 20);
        }
      } break;
    case STATE_SENDING:
      {
        // Centers the two message lines vertically.
        int y = height - (lineHeight << 1) >> 1;
        String str;
        int textWidth = font.stringWidth(str = "正在发送短消息");
        g.setColor(0);
        g.drawString(str, width - textWidth >> 1, y, 20);
        g.setColor(16777215);
        g.drawString(str, width - textWidth - 2 >> 1, y, 20);
        y = y + lineHeight;
        textWidth = font.stringWidth(str = "请稍候...");
        g.setColor(0);
        g.drawString(str, width - textWidth >> 1, y, 20);
        g.setColor(16777215);
        g.drawString(str, width - textWidth - 2 >> 1, y, 20);
      } break;
    case STATE_DONE:
      {
        int y = height - lineHeight >> 1;
        String str = isSent ? "短信发送成功" : "短信发送失败";
        int textWidth = font.stringWidth(str);
        g.setColor(0);
        g.drawString(str, width - textWidth >> 1, y, 20);
        g.setColor(16777215);
        g.drawString(str, width - textWidth - 2 >> 1, y, 20);
        g.setColor(0);
        g.drawString("确定", 3, height - lineHeight, 20);
        g.setColor(16777215);
        g.drawString("确定", 2, height - lineHeight, 20);
      } break;
    }
  }
  
  /**
   * The team case sets bit `purchasePoint` − 1 in the value from `Engine.readBits(314, 3)`, so
   * team 5 sets bit 4, which is 16. The cup case sets bit 21 and also writes `CupScreen` state.
   * The restart case writes only `CupScreen` vars and does not persist.
   */
  private void applyPurchase()
  {
    int data = Engine.readBits(314, 3);
    System.out.println(":: load SMS data = " + data);
    if ((this.purchasePoint > 0) && (this.purchasePoint <= 20)) {
      System.out.println("=> bought team " + this.purchasePoint);
      data |= 1 << this.purchasePoint - 1;
      Engine.writeBits(314, 3, data);
    } else if (21 == this.purchasePoint) {
      System.out.println("=> bought CUP mode");
      data |= 1 << 21;
      CupScreen.instance.vars[36] = 1;
      Engine.writeBits(314, 3, data);
    } else if (22 == this.purchasePoint) {
      System.out.println("=> bought restart CUP match， set tabsVar[VAR_RESTART_CUP_MATCH] = 1");
      CupScreen.instance.vars[35] = 1;
      CupScreen.instance.vars[200] = 7;
    }
  }
  
  /**
   * Runs on -1, covering both a decline and a confirmed failure. Only the restart case needs its
   * `CupScreen` vars set back.
   */
  private void undoRestart() {
    if (22 == this.purchasePoint) {
      System.out.println("=> no restart CUP match");
      CupScreen.instance.vars[35] = 0;
      CupScreen.instance.vars[200] = 8;
    }
  }
  
  private void setPurchasePoint(short point) {
    System.out.println(new StringBuffer().append("[DBG] set purchase point = ").append(point).toString());
    if ((point > 0) && (point <= 20)) {
      setContent(purchaseTexts[0], 180, buttonLabels[1], buttonLabels[0]);
    } else {
      if (21 == point) setContent(purchaseTexts[1], 180, buttonLabels[2], buttonLabels[0]);
      if (22 == point) setContent(purchaseTexts[2], 180, buttonLabels[3], buttonLabels[0]);
    }
    // The same message goes out for every purchase point.
    send(new StringBuffer().append("BXBY20 ").append(prefixCode).append(suffixCode).append(" IF12").toString());
  }
  
  /**
   * Latches key input until the next `update`.
   */
  public final void setResult(boolean inconfirmed, boolean isDecline)
  {
    this.confirmed = inconfirmed;
    this.declined = isDecline;
  }
  
  /**
   * After a nonzero result it pauses 200 ms and leaves SMS mode. The flags are cleared each call,
   * so a key press counts for one poll only.
   */
  public final void update()
  {
    byte rc = pollState(this.confirmed, this.declined);
    if (1 == rc) applyPurchase(); else if (-1 == rc) undoRestart();
    if (rc != 0) {
      try { Thread.sleep(200L); } catch (InterruptedException e) { e.printStackTrace(); }
      MainCanvas.setSmsMode(false);
    }
    this.declined = (this.confirmed = false);
  }
 
  public final void paint(Graphics g)
  {
    paintPanel(g, Engine.screenWidth, Engine.screenHeight);
  }
  
	/**
	 * Used by the anonymous sender thread to reach the outer instance's fields.
	 */
	public final  static String getAddress(SmsPurchaseScreen inst) {
		return inst.address;			// indirect access to private member
	}

	public final static String getMessage(SmsPurchaseScreen inst) {
		return inst.message;			// indirect access to private member
	}
	
	public final static void setSent(boolean sent) {
		isSent = sent;					// indirect access to private member
	}
	
	public final static void setFailed(boolean failed) {
		isFailed = failed;			// indirect access to private member
	}
}
