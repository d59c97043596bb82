/*
 * Drives a full-screen dialog for sending a message, held entirely in static fields. paint draws
 * whichever of seven numbered states is current, and keyPressed moves between them. run, started
 * on a new thread when sending begins, records the attempt and picks the result state. paint and
 * keyPressed both return false and do nothing until loadState finds a non-zero stored byte and
 * sets active; reset clears it again. text must be a non-empty string before state 1 is painted,
 * because its first character is read.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SendCanvas implements Runnable {
   private static int screenWidth;
   private static int screenHeight;
   /**
    * 1 prompt, 2 sending with progress bar, 3 success, 4 failure, 5 failure reasons, 6 cancelled,
    * 7 altered-text notice.
    */
   private static byte state = 1;
   private static boolean active = false;
   private static byte retries = 0;
   /**
    * The attempt count: set by loadState, raised and saved in run, and shown in place of StC.
    */
   private static byte retryCount = 0;
   private static byte errorCode = 0;
   private static int sendIndex = 0;
   /**
    * When true, the next state 1 paint rebuilds lines from text. setPath and a finished send set
    * it.
    */
   private static boolean needsLayout = true;
   private static String text = null;
   private static String wrappedText = null;
   private static String[] lines = null;
   private static String rmsKey = "OnePay";
   private static byte mode = -1;
   private static Font font;
   private static String path = "";
   private static int progress = 0;

   static {
      // Copies the reference once, at class initialisation, so TextUtils.font must be ready by
      // then and later reassignments are not seen here.
      font = TextUtils.font;
   }

   public static final void initScreenSize() {
      screenWidth = 240;
      screenHeight = 320;
   }

   private static void setPath(String newPath) {
      // Compares references, not contents, so an equal string from another source still counts as
      // a change and forces a relayout.
      if (path != newPath) {
         path = newPath;
         needsLayout = true;
      }
   }

   public static final void setRmsKey(byte type, String key) {
      // The key is also compared by reference, and type is not read. mode is set to 0 just before
      // the switch, so the path becomes /index.class_.
      if (mode != 0 || rmsKey != key) {
         mode = 0;
         rmsKey = key;
         switch(mode) {
         case 0:
            setPath("/index.class_");
            break;
         case 1:
            setPath("/index2.class_");
            break;
         }

      }
   }

   protected static final boolean paint(Graphics graphics) {
      if (!active) {
         return false;
      } else {
         int nscPos;
         int color;
         switch(state) {
         case 1:
            color = 16777215;
            graphics.setColor(color);
            graphics.setStrokeStyle(0);
            TextUtils.drawSlashPattern(graphics, 0, 0, screenWidth, screenHeight, 1);
            graphics.setColor(16493811);
            // Layout runs only after a change, so the placeholder scan and line splitting are not
            // repeated every frame.
            if (needsLayout) {
               String layoutText = text;
               // sendIndex is zeroed first, so the TC placeholder below becomes 0.
               sendIndex = 0;
               // strip a leading byte order mark
               if (layoutText.charAt(0) == '\ufeff') {
                  layoutText = layoutText.substring(1, layoutText.length());
               }

               // replace the placeholders with their current values
               nscPos = layoutText.indexOf("NSC");
               if (nscPos != -1) {
                  layoutText = layoutText.substring(0, nscPos) + 0 + layoutText.substring(nscPos + 3, layoutText.length());
               }

               // Only the first occurrence of each placeholder is replaced, working on the text
               // already changed above. For example, with retryCount 2, "Tries: StC" becomes
               // "Tries: 2".
               int stcPos = layoutText.indexOf("StC");
               if (stcPos != -1) {
                  layoutText = layoutText.substring(0, stcPos) + retryCount + layoutText.substring(stcPos + 3, layoutText.length());
               }

               int ecPos = layoutText.indexOf("EC");
               if (ecPos != -1) {
                  layoutText = layoutText.substring(0, ecPos) + 0 + layoutText.substring(ecPos + 2, layoutText.length());
               }

               int tcPos = layoutText.indexOf("TC");
               if (tcPos != -1) {
                  layoutText = layoutText.substring(0, tcPos) + sendIndex + layoutText.substring(tcPos + 2, layoutText.length());
               }

               wrappedText = layoutText;
               // Lines are wrapped to the screen width less a 20-pixel margin.
               lines = TextUtils.splitLines(layoutText, screenWidth - 20, TextUtils.font);
               needsLayout = false;
            }

            for(int lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
               // Shift binds more loosely than minus, so x is (screenWidth - width) / 2. Rows are
               // 25 pixels apart and the block is centred: three lines on the 320-pixel screen
               // start at (320 - 75) >> 1 = 122, then 147 and 172.
               TextUtils.drawOutlinedString(graphics, lines[lineIndex], screenWidth - font.stringWidth(lines[lineIndex]) >> 1, lineIndex * 25 + (screenHeight - lines.length * 25 >> 1), 0, 16777215, 0);
            }

            // The left label goes with key -6, which starts the send, and the right one with key
            // -7, which closes the dialog.
            TextUtils.drawOutlinedString(graphics, "发送", 3, screenHeight - 23, 0, 16777215, 0);
            TextUtils.drawOutlinedString(graphics, "退出", screenWidth - 3 - font.stringWidth("退出"), screenHeight - 23, 0, 16777215, 0);
            break;
         case 2:
            color = 0;
            graphics.setColor(color);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            color = 16777215;
            graphics.setColor(color);
            // Anchor 17 is HCENTER plus TOP. Below, 40 is RIGHT plus BOTTOM and 36 is LEFT plus
            // BOTTOM.
            graphics.drawString("正在发送信息...", screenWidth / 2, screenHeight / 2 - 8, 17);
            // On the 240-pixel screen the 100 by 4 bar sits at x 70, y 310.
            int barX = (screenWidth - 100) / 2;
            int barY = screenHeight - 10;
            // the bar starts over once the progress passes 100
            int barFill = progress <= 100 ? progress : 0;
            graphics.setColor(16777200);
            graphics.fillRect(barX, barY, 100, 4);
            graphics.setColor(16777215);
            graphics.fillRect(barX, barY, 100, 4);
            graphics.setColor(15896053);
            graphics.drawRect(barX, barY, 100, 4);
            graphics.setColor(16711680);
            // The red fill is inset 2 pixels and barFill - 3 wide, so for progress up to 3 the
            // width is zero or negative and nothing is drawn. At 100 it spans 97 pixels.
            graphics.fillRect(barX + 2, barY + 2, barFill - 3, 1);
            // Progress advances once per paint, so how fast the bar fills follows the repaint
            // rate.
            ++progress;
            break;
         case 3:
            color = 0;
            graphics.setColor(color);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            color = 16777215;
            graphics.setColor(color);
            graphics.drawString("发送成功", screenWidth / 2, screenHeight / 2, 17);
            graphics.drawString("返回", screenWidth - 2, screenHeight - 2, 40);
            break;
         case 4:
            color = 0;
            graphics.setColor(color);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            color = 16777215;
            graphics.setColor(color);
            graphics.drawString("发送失败", screenWidth / 2, screenHeight / 2 - graphics.getFont().getHeight() / 2, 17);
            graphics.drawString("更多", 2, screenHeight - 2, 36);
            graphics.drawString("返回", screenWidth - 2, screenHeight - 2, 40);
            break;
         case 5:
            color = 0;
            graphics.setColor(color);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            color = 16777215;
            graphics.setColor(color);
            drawWrappedText(graphics, "导致发送失败的原因有可能是:手机卡过期,非移动的电话卡,或余额不足订购费用,您可以联系客服咨询.", screenWidth - 20);
            graphics.drawString("返回", screenWidth - 2, screenHeight - 2, 40);
            break;
         case 6:
            color = 0;
            graphics.setColor(color);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            color = 16777215;
            graphics.setColor(color);
            drawWrappedText(graphics, "由于您取消了发送信息,与目标端口失去连接,如果您想付费需要重新启动一次游戏!", screenWidth - 20);
            graphics.drawString("返回", screenWidth - 2, screenHeight - 2, 40);
            break;
         case 7:
            color = 0;
            graphics.setColor(color);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            color = 16777215;
            graphics.setColor(color);
            // Overwrites text, so the next state 1 layout shows this notice instead of the earlier
            // prompt.
            sendIndex = 0;
            text = "文本中的指令及端口被修改,导致无法付费,请务必还原文本中的内容,多谢您的合作!";
            drawWrappedText(graphics, text, screenWidth - 20);
            graphics.drawString("返回", screenWidth - 2, screenHeight - 2, 40);
         }

         return active;
      }
   }

   protected static final boolean keyPressed(int keyCode) {
      if (!active) {
         return false;
      } else {
         // While active, every key is consumed, even one the current state ignores, because true
         // is returned after the switch.
         switch(state) {
         case 1:
            switch(keyCode) {
            case -7:
               reset();
               break;
            case -6:
               // Compares the port and command settings with a fixed string. A match on either
               // shows state 7 instead of sending.
               if (!RmsUtil.matchesPort("密文不对,请更正")) {
                  if (RmsUtil.matchesCommand("密文不对,请更正")) {
                     state = 7;
                  } else {
                     // Sending runs on a new thread with a fresh instance. run touches only static
                     // fields, so the instance carries no state.
                     state = 2;
                     (new Thread(new SendCanvas())).start();
                  }
               } else {
                  state = 7;
               }
            // Falls through to the empty default and then to case 2's break, so nothing more
            // happens.
            default:
            }
         case 2:
         default:
            break;
         case 3:
            if (keyCode == -7) {
               reset();
            }
            break;
         case 4:
            if (keyCode == -6) {
               state = 5;
            } else if (keyCode == -7) {
               state = 1;
            }
            break;
         // Key -7 sets state 1 and then falls into case 6, which sets it again. Other keys change
         // nothing.
         case 5:
            switch(keyCode) {
            case -7:
               state = 1;
            default:
            }
         case 6:
            if (keyCode == -7) {
               state = 1;
            }
            break;
         case 7:
            if (keyCode == -7) {
               state = 1;
            }
         }

         return true;
      }
   }

   /**
    * Returns true when there is nothing to show. A non-zero stored byte becomes the retry count
    * and activates the dialog. With the shown loadByte returning 0, this returns true.
    */
   public static final boolean loadState() {
      byte stored = RmsUtil.loadByte(rmsKey);
      if (stored == 0) {
         return true;
      } else {
         retryCount = stored;
         active = true;
         return false;
      }
   }

   public final void run() {
      // The stored mode picks the outcome: 0 takes the success path, 1 shows failure state 4, 2
      // shows cancelled state 6. With the shown RmsUtil only case 0 is taken.
      byte result = RmsUtil.getStoredMode();
      byte stored;
      switch(result) {
      case 0:
         // retryCount is raised before saving, so the first attempt stores 1.
         RmsUtil.saveByte(rmsKey, ++retryCount);
         stored = RmsUtil.loadByte(rmsKey);
         // Zero read back means success (state 3), and mode 1 also deletes the stored record. Any
         // other value shows the prompt again.
         if (stored == 0) {
            state = 3;
            if (mode == 1) {
               RmsUtil.deleteRecord(rmsKey);
            }
         } else {
            state = 1;
         }

         // Forces the prompt to be rebuilt so that StC shows the new count.
         needsLayout = true;
         break;
      case 1:
         state = 4;
         break;
      case 2:
         state = 6;
      }

   }

   /**
    * Setting state 1 here means the prompt shows first when the dialog is next activated.
    */
   private static final void reset() {
      state = 1;
      active = false;
   }

   /**
    * Draws the message centred, breaking it into rows by adding up single-character widths against
    * maxWidth.
    */
   private static void drawWrappedText(Graphics graphics, String message, int maxWidth) {
      Font textFont = graphics.getFont();
      int length = message.length();
      int width = 0;
      int row = 0;
      int start = 0;
      // The row count is estimated from the total width, for vertical centring. A 500-pixel
      // message in 220 gives 500 / 220 + 1 = 3 rows, and with a 16-pixel font the 20-pixel rows
      // start at (320 - 60) >> 1 = 130.
      int rowCount = textFont.stringWidth(message) / maxWidth + 1;
      int lineHeight = textFont.getHeight() + 4;

      for(int index = 0; index < length; ++index) {
         width += textFont.stringWidth(message.substring(index, index + 1));
         // On overflow the row ends before the current character, which starts the next row
         // because start becomes index. On the last character, count is raised by one so that
         // character is included.
         if (width >= maxWidth || index == length - 1) {
            int count = index - start;
            if (index == length - 1) {
               ++count;
            }

            String line = message.substring(start, start + count);
            int lineWidth = textFont.stringWidth(line);
            graphics.drawSubstring(line, 0, line.length(), screenWidth - lineWidth >> 1, (screenHeight - rowCount * lineHeight >> 1) + lineHeight * row, 0);
            start = index;
            width = 0;
            ++row;
         }
      }

   }
}
