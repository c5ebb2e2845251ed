/*
 * Nokia full-screen canvas that passes painting, show/hide and key events on to Main. Before each
 * paint it may turn the backlight on.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas {
   private final Main game;
   private long lastKeyTime = 0L;

   public GameCanvas(Main game) {
      this.game = game;
   }

   public final void paint(Graphics graphics) {
      this.autoBacklight();
      this.game.paintScreen(graphics, this.getWidth(), this.getHeight());
   }

   public final void showNotify() {
      Main.onShowNotify();
   }

   public final void hideNotify() {
      Main.onHideNotify();
   }

   public final void keyPressed(int keyCode) {
      // Records the time of the key press so autoBacklight waits 5 seconds before it touches the
      // lights again.
      this.lastKeyTime = System.currentTimeMillis();
      Main.onKeyPressed(keyCode);
   }

   public final void keyReleased(int keyCode) {
      Main.onKeyReleased(keyCode);
   }

   public final void requestRepaint() {
      this.repaint();
   }

   private final void autoBacklight() {
      long now = Main.currentTime();
      // Acts at most once every 5 s. It turns the lights on while Main has no positive input time,
      // or while the last input was less than a minute ago.
      if(now - this.lastKeyTime >= 5000L) {
         long lastInput = Main.lastInputTime();
         if(lastInput <= 0L || now - lastInput < 60000L) {
            DeviceControl.setLights(0, 100);
            this.lastKeyTime = now;
         }

      }
   }
}
