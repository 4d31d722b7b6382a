/*
 * Entry point of the MIDlet: the constructor stores the instance and its Display in public static
 * fields, then shows the GameCanvas singleton; startApp, pauseApp and destroyApp do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ElfForever extends MIDlet {
        
        public static Display display;
        public static MIDlet midlet;
        
        protected void startApp() throws MIDletStateChangeException {
          
        }
        
        protected void pauseApp() {
          
        }
        
        public ElfForever() {
                super();  
                midlet = this;
                display = Display.getDisplay(this);
                // The canvas is set once here, not on each startApp.
                display.setCurrent(GameCanvas.getInstance());
        }
        protected void destroyApp(boolean unconditional)
                        throws MIDletStateChangeException { 
        }
}
