import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The constructor publishes the static instance and runs SendCanvas.initScreenSize() before
 * startApp builds the first GameScreen.
 */
public class MainMIDlet extends MIDlet
{
    // Static instance of the MIDlet
    static MainMIDlet instance = null;
    
    // Game screen and display
    private GameScreen canvas = null;
    private Display display = null;
    
    // Constructor
    public MainMIDlet() 
    {
        display = Display.getDisplay(this);
        instance = this;
        SendCanvas.initScreenSize();
    }
    
    // MIDlet lifecycle methods
    protected void startApp()
    {
        // startApp can run again after pauseApp, and each call builds and shows a new GameScreen.
        canvas = new GameScreen();
        display.setCurrent(canvas);
    }

    protected void pauseApp()
    {
        // Empty method
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        // Empty method
    }
    
    // Stops the game screen and exits the application
    protected final void exitApp() 
    {
        try 
        {
            // Requires startApp to have run, because canvas is null until then.
            canvas.running = false;
            destroyApp(true);
        } 
        catch (MIDletStateChangeException ex)
        {
            ex.printStackTrace();
        }
        // Runs even if destroyApp throws.
        notifyDestroyed();
    }
}
