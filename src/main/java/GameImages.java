/*
 * Holds one image per game asset, each left null until one of the two load methods fills it.
 * loadMenuImages and loadGameImages cover separate fields, so they can be called in either order
 * and more than once. Each checks its fields and calls loadImage only for those still null, so a
 * later call loads nothing again but retries any image that failed before. loadImage turns a short
 * name into a resource path and returns null when the image cannot be created, so any field may
 * still be null after loading.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

// Lazily loaded game images
public final class GameImages 
{
    
    // Game assets - all initialized to null for lazy loading
    Image back1Image = null;
    Image back2Image = null;
    Image back3Image = null;
    Image buttonImage = null;
    Image splashImage = null;
    Image roleImage = null;
    Image companionImage = null;
    Image tankBulletImage = null;
    Image airshipImage = null;
    Image explodeImage = null;
    Image highwayImage = null;
    Image hitImage = null;
    Image lifeBarImage = null;
    Image lifeImage = null;
    Image numberImage = null;
    Image helicopterImage = null;
    Image planeImage = null;
    Image carImage = null;
    Image failImage = null;
    Image superImage = null;
    Image splashImgImage = null;
    Image logoImage = null;
    Image flagImage = null;
    Image mainImage = null;
    Image gameImage = null;
    Image pickupImage = null;
    Image drifterImage = null;
    Image passImage = null;
    Image winImage = null;
    
    /**
     * Load all menu-related images for title screen
     */
    protected final void loadMenuImages()
    {
        // Each null check skips images that are already loaded, so calling this again costs almost
        // nothing and only retries failed loads.
        if (buttonImage == null) 
        {
            buttonImage = loadImage("button");
        }
        
        if (splashImage == null) 
        {
            splashImage = loadImage("splash");
        }
        
        if (splashImgImage == null) 
        {
            splashImgImage = loadImage("splashimg");
        }
        
        if (logoImage == null) 
        {
            logoImage = loadImage("logo");
        }
        
        if (flagImage == null) 
        {
            flagImage = loadImage("flag");
        }
        
        if (mainImage == null) 
        {
            mainImage = loadImage("main");
        }
    }
    
    /**
     * Load all game-related images
     */
    protected final void loadGameImages()
    {
        // Needs nothing from loadMenuImages; no field here is shared with the menu set.
        if (back1Image == null) 
        {
            back1Image = loadImage("back1");
        }
        if (back2Image == null) 
        {
            back2Image = loadImage("back2");
        }
        if (back3Image == null) 
        {
            back3Image = loadImage("back3");
        }
        
        if (roleImage == null) 
        {
            roleImage = loadImage("role");
        }
        if (companionImage == null) 
        {
            // The resource name differs from the field name, so a search for the field name will
            // not find this file.
            companionImage = loadImage("rolefire");
        }
        
        // Enemy and projectile images
        if (tankBulletImage == null) 
        {
            tankBulletImage = loadImage("tankBullet");
        }
        if (airshipImage == null) 
        {
            airshipImage = loadImage("airship");
        }
        if (explodeImage == null) 
        {
            explodeImage = loadImage("explode");
        }
        if (highwayImage == null) 
        {
            highwayImage = loadImage("highway");
        }
        
        // Effect and UI images
        if (hitImage == null) 
        {
            hitImage = loadImage("hit");
        }
        if (lifeBarImage == null) 
        {
            lifeBarImage = loadImage("lifeBar");
        }
        if (lifeImage == null) 
        {
            lifeImage = loadImage("life");
        }
        if (numberImage == null) 
        {
            numberImage = loadImage("number");
        }
        
        // More enemy vehicles
        if (helicopterImage == null) 
        {
            helicopterImage = loadImage("helicopter");
        }
        if (planeImage == null) 
        {
            planeImage = loadImage("plane");
        }
        if (carImage == null) 
        {
            carImage = loadImage("car");
        }
        
        // Status and special images
        if (failImage == null) 
        {
            failImage = loadImage("fail");
        }
        if (superImage == null) 
        {
            superImage = loadImage("super");
        }
        
        if (gameImage == null) 
        {
            gameImage = loadImage("game");
        }
        if (pickupImage == null) 
        {
            // Here too the resource name ("tool") does not match the field name.
            pickupImage = loadImage("tool");
        }
        if (drifterImage == null) 
        {
            // Resource "tree" is stored in drifterImage; the names do not match.
            drifterImage = loadImage("tree");
        }
        if (passImage == null) 
        {
            passImage = loadImage("pass");
        }
        if (winImage == null) 
        {
            winImage = loadImage("win");
        }
    }
    
    // Loads a PNG from /image/, or returns null on failure
    private static Image loadImage(String name)
    {
        Image img = null;
        try 
        {
            // For example, name "back1" gives "/image/back1.png"; the leading slash makes it an
            // absolute resource name.
            img = Image.createImage("/image/" + name + ".png");
        } 
        catch (IOException ex) 
        {
            // The error is only printed; img stays null, and the caller stores that null, so the
            // next load call tries this image again.
            ex.printStackTrace();
        }
        return img;
    }
}
