import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ItemSprite extends Sprite {
   private GameScreen game = null;
   byte heading = 0;
   private int mode = 0;

   public ItemSprite(Image image, int x, int y, GameScreen game, int mode) {
      super(image, 10, 10);
      this.game = game;
      this.mode = mode;
      // Creating the item already changes the player's bulletDamage. Modes other than 0 and 1
      // change nothing and keep frame 0.
      switch(this.mode) {
      case 0:
         this.game.player.bulletDamage = 30;
         this.setFrame(0);
         break;
      case 1:
         this.game.player.bulletDamage = 50;
         this.setFrame(2);
      default:
      }
   }
}
