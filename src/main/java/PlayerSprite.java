import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Player sprite that carries game.companion along with it. gunPosition stays within 0..2.
 */
public final class PlayerSprite extends Sprite 
{
    // Player attributes - group related values
    byte gunPosition = 0;
    int lives = 4;
    int reserveLives = 4;
    
    // Game state
    boolean frozen = false;      // Whether player input is ignored
    boolean shielded = true;
    
    // Timers and counters
    int respawnTimer = 0;
    int shieldTimer = 0;
    int bulletDamage = 20;
    
    // Game reference
    private GameScreen game = null;
    
    private int moveSpeed = 6;
    
    /**
     * Constructor initializes the player sprite
     * 
     * @param img Sprite image
     * @param frameWidth Width of sprite frame
     * @param frameHeight Height of sprite frame
     * @param game Game screen reference
     */
    public PlayerSprite(Image img, int frameWidth, int frameHeight, GameScreen game) 
    {
        super(img, frameWidth, frameHeight);
        this.game = game;
        
        // Set initial position at bottom of screen
        this.setPosition(0, 285);
        
        // Initialize companion position
        placeCompanion(gunPosition);
    }
    
    /**
     * Handles player movement based on key input
     * 
     * @param keyCode The key code from input
     */
    protected final void handleKey(int keyCode) 
    {
        // Prevent movement if player is frozen
        if (frozen) 
        {
            return;
        }
        
        switch (keyCode) 
        {
            case -3: // Left key
                // Check left boundary before moving
                if (this.getX() > 0) 
                {
                    // Move player and companion
                    this.move(-moveSpeed, 0);
                    // The companion moves by the same step, which keeps its offset from the
                    // player.
                    game.companion.move(-moveSpeed, 0);
                }
                break;
                
            case -4: // Right key
                // Check right boundary before moving
                if (this.getX() < 240 - this.getWidth()) 
                {
                    // Move player and companion
                    this.move(moveSpeed, 0);
                    game.companion.move(moveSpeed, 0);
                }
                break;
                
            case -1: // Up key
            case -2: // Down key
                // Changing the gun position always clears fireReady.
                game.fireReady = false;
                
                // Change gun position based on key
                if (keyCode == -2 && gunPosition < 2) 
                {
                    gunPosition++;
                } 
                else if (keyCode == -1 && gunPosition > 0) 
                {
                    gunPosition--;
                }
                
                // Position companion based on new gun position
                placeCompanion(gunPosition);
                break;
        }
    }
    
    /**
     * Sets the companion sprite's frame and position for the gun position
     * 
     * @param gunPos Current gun position (0-2)
     */
    protected final void placeCompanion(byte gunPos) 
    {
        switch (gunPos) 
        {
            // The companion frame runs opposite to the gun position, and its offset from the
            // player grows from position 0 to 2.
            case 0:
                game.companion.setFrame(2);
                game.companion.setPosition(this.getX() + 25, this.getY() - 3);
                break;
                
            case 1:
                game.companion.setFrame(1);
                game.companion.setPosition(this.getX() + 31, this.getY());
                break;
                
            case 2:
                game.companion.setFrame(0);
                game.companion.setPosition(this.getX() + 34, this.getY() + 5);
                break;
                
            default:
                // Invalid gun position, do nothing
                break;
        }
    }
}
