/*
 * Shows a paid-SMS confirmation dialog, sends the text message on a background thread, and then
 * records or reverts the purchase in game data once the user acknowledges the outcome. The caller
 * sets purchasePoint, then getInstance resets the singleton; through setupPurchase this picks the
 * dialog text and prepares the message. setConfirmation stores key input, update feeds it to
 * checkResult to move through the ask, sending and result states, and paint draws whichever state
 * is current. The sending thread reports back only through the static sendSuccess and sendFinished
 * flags, which checkResult polls.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsDialog {
   /**
    * Written by the sending thread. Success sets only sendSuccess and failure sets only
    * sendFinished, so either one ends the sending state.
    */
   private static boolean sendSuccess;
   private static boolean sendFinished;
   private static SmsDialog instance;
   /**
    * Counts update calls in the ask state so that the text scrolls on every other call only.
    */
   public static byte toggleCount = 0;
   private String smsAddress;
   private String smsText;
   // 33: asking for confirmation, 50: sending, 84: showing the result
   private byte state;
   public String[] pages;
   private short pageCount;
   /**
    * Y position of the first text line. It starts at areaHeight and decreases as the text scrolls
    * up.
    */
   private short scrollY;
   private short areaHeight;
   public String leftLabel;
   public String rightLabel;
   private boolean confirmed;
   private boolean cancelled;
   /**
    * 1 to 20 buys a team, 21 opens cup mode and 22 restarts a cup match. reset, applyPurchase and
    * revertPurchase all read it, so it must be set before getInstance is called.
    */
   public short purchasePoint;
   
   // Dialog labels and button texts
   public static final String[][] dialogTexts = new String[][]{
      new String[]{"想使用这支", "世界级球队", "进行比赛吗？", "购买球队收费2元。"},
      new String[]{"想加入冠军杯的", "争夺战吗？", "您可以在赛场上", "与其余的15只", "绿茵豪门纵横拼搏了，", "去试试吧！", "开启杯赛2元。"},
      new String[]{"被淘汰了？", "冠军杯即在眼前，", "不能放弃!!!!", "来吧，按右边", "“重赛”键", "就可以重拾冠军之梦。", "重赛将收取2元。"}
   };
   public static final String[] buttonLabels = new String[]{"取消", "确定", "开启杯赛", "重赛"};
   public static String codePrefix = "000000";
   public static String codeSuffix = "99E";

   /**
    * A reused instance is reset here, which rebuilds the content from the current purchasePoint.
    */
   public static final SmsDialog getInstance() {
      if (instance == null) {
         instance = new SmsDialog();
      } else {
         instance.reset();
      }

      return instance;
   }

   private SmsDialog() {
      this.reset();
   }

   public final void send(String text) {
      this.setupSms(GameLauncher.smsNumber, text);
   }

   public final synchronized void setupSms(String number, String text) {
      this.smsAddress = new StringBuffer("sms://").append(number).toString();
      this.smsText = text;
      System.out.println(new StringBuffer("[SMS] ").append(text).toString());
      sendSuccess = false;
      sendFinished = false;
   }

   /**
    * Returns to the ask state and clears the text, then rebuilds it through setupPurchase. During
    * construction purchasePoint is still 0, so no text is set, but the message is still prepared.
    */
   private void reset() {
      sendSuccess = false;
      sendFinished = false;
      this.smsAddress = null;
      this.smsText = null;
      this.state = 33;
      if (this.pages != null) {
         for(int i = 0; i < this.pages.length; ++i) {
            this.pages[i] = null;
         }

         this.pages = null;
      }

      this.rightLabel = null;
      this.leftLabel = null;
      this.pageCount = (short)0;
      this.scrollY = (short)0;
      System.gc();
      this.setupPurchase(this.purchasePoint);
   }

   /**
    * Returns 0 while the dialog is still in progress, -1 on cancel or on an acknowledged failure,
    * and 1 on an acknowledged success.
    */
   public final byte checkResult(boolean confirm, boolean cancel) {
      byte result = 0;
      switch(this.state) {
         case 33:
            // toggleCount is a byte. After 127 it wraps to -128, which is even, so the else branch
            // resets it to 0 and scrolling keeps its every-other-call rhythm.
            if (++toggleCount % 2 == 1) {
               this.scrollY -= 4;
            } else if (toggleCount < 0) {
               toggleCount = 0;
            }

            if (confirm) {
               System.out.println("SMS_STATE_ASK  isconfirmed = true");
               this.state = 50;
               (new Thread(new Runnable() {
                  public final void run() {
                     MessageConnection connection = null;

                     try {
                        System.out.println("[]     send success -0");
                        connection = (MessageConnection)Connector.open(SmsDialog.getSmsAddress(SmsDialog.this));
                        TextMessage message = (TextMessage)connection.newMessage("text");
                        System.out.println("[]     send success 0");
                        message.setPayloadText(SmsDialog.getSmsText(SmsDialog.this));
                        connection.send(message);
                        System.out.println("[]     send success 1");
                        SmsDialog.setSendSuccess(true);
                     } catch (Exception e) {
                        System.out.println("[]     send fail");
                        // sendSuccess stays false here, so the result screen shows failure and
                        // confirm returns -1.
                        SmsDialog.setSendFinished(true);
                     } finally {
                        if (connection != null) {
                           try {
                              connection.close();
                           } catch (IOException e) {
                              e.printStackTrace();
                           }
                        }

                     }

                  }
               })).start();
            } else if (cancel) {
               System.out.println("SMS_STATE_ASK  isconfirmed = false");
               result = -1;
            }
            break;
         case 50:
            System.out.println("SMS_STATE_SENDING");
            // While neither flag is set, each call sleeps 200 ms and returns 0, which paces the
            // polling.
            if (!sendSuccess && !sendFinished) {
               try {
                  Thread.sleep(200L);
               } catch (InterruptedException e) {
                  ;
               }
            } else {
               this.state = 84;
            }
            break;
         case 84:
            // The result screen waits for confirm only; cancel is ignored here.
            if (confirm) {
               result = (byte)(sendSuccess ? 1 : -1);
            }
      }

      return result;
   }

   /**
    * scrollY starts at height, so the first line begins at the bottom of the area and scrolls
    * upward.
    */
   public final void setContent(String[] lines, int height, String left, String right) {
      this.pages = new String[lines.length];
      System.arraycopy(lines, 0, this.pages, 0, this.pages.length);
      this.pageCount = (short)lines.length;
      this.areaHeight = (short)height;
      this.scrollY = (short)height;
      this.leftLabel = left;
      this.rightLabel = right;
   }

   public final void paintDialog(Graphics g, int width, int height) {
      g.setClip(0, 0, width, height);
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      Font font = g.getFont();
      // Two pixels of spacing are added between lines.
      int lineHeight = font.getHeight() + 2;
      switch(this.state) {
         case 33:
            if (this.pages != null && this.pages.length > 0) {
               // The clip stops one line short of areaHeight so the scrolling text stays out of
               // the bottom row.
               g.setClip(0, 0, width, this.areaHeight - lineHeight);
               int y = this.scrollY;

               for(int i = 0; i < this.pageCount; ++i) {
                  // Lines that are fully above the top are not drawn, but y still advances so the
                  // lines below keep their spacing.
                  if (y + lineHeight <= 0) {
                     if (i == this.pageCount - 1) {
                        break;
                     }

                     y += lineHeight;
                  } else {
                     int textWidth = font.stringWidth(this.pages[i]);
                     g.setColor(0);
                     // Each string is drawn in black, then in white one pixel up and left. For
                     // example, with width 176 and textWidth 100, the black text goes at x 38 and
                     // the white at x 37; anchor 20 is TOP|LEFT.
                     g.drawString(this.pages[i], width - textWidth >> 1, y, 20);
                     g.setColor(16777215);
                     g.drawString(this.pages[i], width - textWidth - 2 >> 1, y - 1, 20);
                     y += lineHeight;
                  }
               }

               // Once the whole block has scrolled off the top, it restarts lower down. For
               // example, with areaHeight 180 and lineHeight 14, scrollY becomes 152.
               if (this.scrollY + this.pages.length * lineHeight <= 0) {
                  this.scrollY = (short)(this.areaHeight - (lineHeight << 1));
               }
            }

            // The soft-key labels sit in the last line-height row of the screen.
            g.setClip(0, height - lineHeight, width, lineHeight);
            if (this.rightLabel != null && this.rightLabel.length() > 0) {
               g.setColor(0);
               // Anchor 24 is TOP|RIGHT, so the right label ends near the right edge.
               g.drawString(this.rightLabel, width - 2, height - lineHeight, 24);
               g.setColor(16777215);
               g.drawString(this.rightLabel, width - 3, height - lineHeight, 24);
            }

            if (this.leftLabel != null && this.leftLabel.length() > 0) {
               g.setColor(0);
               g.drawString(this.leftLabel, 3, height - lineHeight, 20);
               g.setColor(16777215);
               g.drawString(this.leftLabel, 2, height - lineHeight, 20);
            }
            break;
         case 50:
            // Centers the two-line block vertically: (height - 2 * lineHeight) >> 1.
            int sendingY = height - (lineHeight << 1) >> 1;
            String sendingText = "正在发送短消息";
            int sendingWidth = font.stringWidth(sendingText);
            g.setColor(0);
            g.drawString(sendingText, width - sendingWidth >> 1, sendingY, 20);
            g.setColor(16777215);
            g.drawString(sendingText, width - sendingWidth - 2 >> 1, sendingY, 20);
            sendingY += lineHeight;
            sendingText = "请稍候...";
            sendingWidth = font.stringWidth(sendingText);
            g.setColor(0);
            g.drawString(sendingText, width - sendingWidth >> 1, sendingY, 20);
            g.setColor(16777215);
            g.drawString(sendingText, width - sendingWidth - 2 >> 1, sendingY, 20);
            break;
         case 84:
            int resultY = height - lineHeight >> 1;
            String resultText = sendSuccess ? "短信发送成功" : "短信发送失败";
            int resultWidth = font.stringWidth(resultText);
            g.setColor(0);
            g.drawString(resultText, width - resultWidth >> 1, resultY, 20);
            g.setColor(16777215);
            g.drawString(resultText, width - resultWidth - 2 >> 1, resultY, 20);
            resultText = "确定";
            resultWidth = font.stringWidth(resultText);
            g.setColor(0);
            // Right-aligns the confirm label under a TOP|LEFT anchor by subtracting its width.
            g.drawString(resultText, width - resultWidth - 3, height - lineHeight, 20);
            g.setColor(16777215);
            g.drawString(resultText, width - resultWidth - 2, height - lineHeight, 20);
      }

   }

   /**
    * Reads the stored value through Engine.readBits, ORs in the flag for this purchase and writes
    * it back. For example, purchasePoint 5 adds 1 << 4 = 16.
    */
   private void applyPurchase() {
      int saved = Engine.readBits(314, 3);
      System.out.println(new StringBuffer(":: load SMS data = ").append(saved).toString());
      if (this.purchasePoint > 0 && this.purchasePoint <= 20) {
         System.out.println(new StringBuffer("=> bought team ").append(this.purchasePoint).toString());
         int updated = saved | 1 << this.purchasePoint - 1;
         Engine.writeBits(314, 3, updated);
      } else if (21 == this.purchasePoint) {
         System.out.println("=> bought CUP mode");
         // Adds a fixed flag above the team range and also sets the cup screen variable.
         int updated = saved | 2097152;
         CupScreen.instance.vars[36] = 1;
         Engine.writeBits(314, 3, updated);
      } else if (22 == this.purchasePoint) {
         System.out.println("=> bought restart CUP match， set tabsVar[VAR_RESTART_CUP_MATCH] = 1");
         // A restart purchase only changes CupScreen variables; the stored value is left
         // unchanged.
         CupScreen.instance.vars[35] = 1;
         CupScreen.instance.vars[200] = 7;
      }

   }

   /**
    * Only the restart purchase has state to undo when the result is -1.
    */
   private void revertPurchase() {
      if (22 == this.purchasePoint) {
         System.out.println("=> no restart CUP match");
         CupScreen.instance.vars[35] = 0;
         CupScreen.instance.vars[200] = 8;
      }

   }

   /**
    * A point outside 1 to 22 leaves the dialog text unset, but the message is prepared either way.
    */
   private void setupPurchase(short point) {
      System.out.println(new StringBuffer("[DBG] set purchase point = ").append(point).toString());
      if (point > 0 && point <= 20) {
         this.setContent(dialogTexts[0], 180, buttonLabels[0], buttonLabels[1]);
      } else {
         if (21 == point) {
            this.setContent(dialogTexts[1], 180, buttonLabels[0], buttonLabels[2]);
         }

         if (22 == point) {
            this.setContent(dialogTexts[2], 180, buttonLabels[0], buttonLabels[3]);
         }
      }

      // The message text is built the same way for every purchase point.
      this.send(new StringBuffer("BXBY20 ").append(codeSuffix).append(codePrefix).append(" IF12").toString());
   }

   public final void setConfirmation(boolean confirmed, boolean cancelled) {
      this.confirmed = confirmed;
      this.cancelled = cancelled;
   }

   /**
    * The stored key flags are cleared after each call, so one key press is handled only once.
    */
   public final void update() {
      byte result = this.checkResult(this.confirmed, this.cancelled);
      if (1 == result) {
         this.applyPurchase();
      } else if (-1 == result) {
         this.revertPurchase();
      }

      // A short pause runs before SMS mode is switched off, whatever the result.
      if (result != 0) {
         try {
            Thread.sleep(200L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         MainCanvas.setSmsMode(false);
      }

      this.cancelled = false;
      this.confirmed = false;
   }

   public final void paint(Graphics g) {
      this.paintDialog(g, Engine.screenWidth, Engine.screenHeight);
   }

   public static final String getSmsAddress(SmsDialog dialog) {
      return dialog.smsAddress;
   }

   public static final String getSmsText(SmsDialog dialog) {
      return dialog.smsText;
   }

   public static final void setSendSuccess(boolean success) {
      sendSuccess = success;
   }

   public static final void setSendFinished(boolean finished) {
      sendFinished = finished;
   }
}
