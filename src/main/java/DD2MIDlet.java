/*
 * MIDlet entry point: builds one GameCanvas, shows it on start, and clears the static
 * GameCanvas.running flag on destroy; quit() ends the app through the saved instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DD2MIDlet extends MIDlet {
    
    //Attributes
    private GameCanvas screen = null;
    public static Display display;
    static DD2MIDlet instance;
    
    //Constructor
    public DD2MIDlet() {
        instance = this;
        display = Display.getDisplay(this);
        screen = new GameCanvas(display);
    }
    
    public void startApp() {
        display.setCurrent(screen);
    }
    
    public void pauseApp() {
    }
    
    public void destroyApp(boolean unconditional) {
        GameCanvas.running = false;
    }
    
    public static void quit() {
        // The platform does not call destroyApp when a MIDlet calls notifyDestroyed itself, so
        // cleanup runs here first.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
    
}
