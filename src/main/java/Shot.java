/*
 * Spawns a shot of a given kind at a point and gives it a fixed per-step velocity aimed at where
 * the player stands when it is created.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Shot extends Sprite {
   byte kind = 0;
   byte direction = 0;
   int velocityX = 0;
   int velocityY = 0;
   int age = 0;

   public Shot(Image image, int x, int y, int type, GameScreen game) {
      super(image, 10, 10);
      this.setPosition(x, y);
      this.kind = (byte)type;
      this.age = 0;
      // aim at the player, slower over longer distances
      this.velocityX = -((this.getX() - game.player.getX()) / (15 + Math.abs(this.getX() - game.player.getX()) / 20 - 1));
      this.velocityY = -(this.getY() - game.player.getY()) / (15 + Math.abs(this.getY() - game.player.getY()) / 20);
   }
}
