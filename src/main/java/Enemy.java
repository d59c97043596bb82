import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Enemy extends Sprite {
   byte direction = 0;
   int speed = 7;
   int phase = 0;
   int health = 100;
   int type = 0;

   public Enemy(Image image, int frameWidth, int frameHeight, GameScreen game) {
      super(image, frameWidth, frameHeight);
      // ">>> 1" clears the sign bit, so the modulo is never negative and the direction is 0 or 1.
      this.direction = (byte)((game.random.nextInt() >>> 1) % 2);
      if (this.direction == 0) {
         // The enemy starts off screen on the right or at -30 on the left, with y from 0 to 211.
         // Left-side enemies are mirrored to face the other way.
         this.setPosition(270, (game.random.nextInt() >>> 1) % 212);
      } else {
         this.setPosition(-30, (game.random.nextInt() >>> 1) % 212);
         this.setTransform(TRANS_MIRROR);
      }

   }
}
