/*
 * Starts the MIDlet and works the main menu. DOWN reaches the canvas as rightPressed and flips
 * menuChoice from 0 to 1; key 5 then takes "quit", which calls notifyDestroyed and unloads the
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
   @Test
   public void startsToTheMenuAndQuits() {
      GameCanvas game = Phone.start();
      assertFalse(game.inGame);
      assertEquals(0, game.menuChoice);
      Phone.press(Canvas.DOWN);
      assertEquals(1, game.menuChoice);
      Phone.key(Canvas.KEY_NUM5);
      Phone.waitFor("the phone's launcher", () -> MIDletBridge.getCurrentMIDlet() != ElfForever.midlet);
      assertFalse(game.inGame);
   }
}
