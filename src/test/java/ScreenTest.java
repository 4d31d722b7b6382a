/*
 * Paints the menu, the choice of hero and a dozen in-game screens onto an off-screen image,
 * setting hero 0's fields directly between paints, then checks how a long message is cut into
 * lines. No pixel is asserted, so a paint that throws is what fails the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScreenTest {
   @Test
   public void paintsEveryScreen() {
      GameCanvas game = Phone.start();
      Graphics g = Image.createImage(game.screenWidth, game.screenHeight).getGraphics();
      game.paint(g);
      Phone.press(Canvas.FIRE);
      game.paint(g);
      Phone.press(Canvas.FIRE);
      Phone.waitFor("a new game", () -> game.inGame);

      Player2 hero = game.heroes[0];
      Phone.own(1, 3, 1, 2);
      // pieces[15] is the first slot after the 15 lots; positionY 4 makes paint draw it as a mine.
      game.pieces[15].positionY = 4;
      game.heroes[1].speech = GameData.dialogues[1][0];
      hero.candidateCount = 1;
      hero.candidateX[0] = Phone.x(1, 3);
      hero.candidateY[0] = Phone.y(1, 3);
      // state, popupType, selectedItem: held (timer 0: released at once, the turn stays), roll hint,
      // dice, ride, buy and upgrade prompts, item menu, the target menus of cards 0, 2 and 5, won, out.
      int[][] screens = { { 9, 0, 0 }, { 0, 0, 0 }, { 7, 0, 0 }, { 13, 0, 0 }, { 14, 1, 0 }, { 14, 2, 0 },
            { 8, 0, 4 }, { 11, 0, 0 }, { 11, 0, 2 }, { 11, 0, 5 }, { 2, 0, 0 }, { 3, 0, 0 } };
      for (int index = 0; index < screens.length; ++index) {
         // nextState 5 together with a nonzero popupType is what paint needs to show the buy and
         // upgrade prompts of state 14.
         hero.nextState = 5;
         hero.popupType = screens[index][1];
         hero.selectedItem = screens[index][2];
         hero.state = screens[index][0];
         game.paint(g);
      }

      hero.message = GameData.cardDescriptions[3];
      game.paint(g);
      assertTrue(game.messageLines.length > 1);
      // cut drops characters only at a '\n', so with none in the text the joined lines give back
      // the whole message.
      assertEquals(hero.message, String.join("", game.messageLines));
   }
}
