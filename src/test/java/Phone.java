import static org.junit.Assert.fail;

import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts ElfForever in headless MicroEmulator, as the phone does, then drives its canvas by keys
 * and waits for the states that follow. Surefire gives each test class a JVM, so a phone, of its own.
 */
public class Phone {
   public static final int SOFT_LEFT = -6;
   public static final int SOFT_RIGHT = -7;

   public static GameCanvas start() {
      if (ElfForever.midlet == null) {
         Headless.main(new String[] { "--appclassloader", "system", "ElfForever" });
      }
      waitFor("the canvas on screen", () -> ElfForever.display.getCurrent() == GameCanvas.getInstance());
      return GameCanvas.getInstance();
   }

   // Leaves any game and starts a new one from the menu as the given hero.
   public static GameCanvas newGame(int hero) {
      GameCanvas game = start();
      game.inGame = false;
      press(Canvas.FIRE);
      for (int step = 0; step < 4 && game.playerHero != hero; ++step) {
         press(Canvas.RIGHT);
      }
      press(Canvas.FIRE);
      waitFor("a new game", () -> game.inGame);
      return game;
   }

   public static void press(int gameAction) {
      key(GameCanvas.getInstance().getKeyCode(gameAction));
   }

   // Presses a key and waits, a second at most, for a tick to read it and act.
   public static void key(int keyCode) {
      GameCanvas game = GameCanvas.getInstance();
      game.keyPressed(keyCode);
      long end = System.currentTimeMillis() + 1000;
      while ((game.okPressed || game.upPressed || game.rightPressed || game.backPressed || game.softLeftPressed)
            && System.currentTimeMillis() < end) {
         pause(5);
      }
      pause(30);
   }

   public static void waitFor(String what, BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 20000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            fail("waited in vain for " + what);
         }
         pause(5);
      }
   }

   // The next draws of random.nextInt(), then random ones.
   public static void dice(final int... values) {
      GameCanvas.getInstance().random = new Random() {
         private int next;

         public int nextInt() {
            return this.next < values.length ? values[this.next++] : super.nextInt();
         }
      };
   }

   public static int x(int col, int row) {
      return col * 16 - row * 16;
   }

   public static int y(int col, int row) {
      return 8 * row + 8 * col;
   }

   public static void place(Player2 hero, int col, int row, int facing) {
      hero.x = x(col, row);
      hero.y = y(col, row);
      hero.facing = facing;
   }

   public static boolean at(Entity entity, int col, int row) {
      return entity.x == x(col, row) && entity.y == y(col, row);
   }

   public static Player3 lot(int col, int row) {
      Player3[] pieces = GameCanvas.getInstance().pieces;
      for (int index = 0; index < pieces.length; ++index) {
         if (pieces[index].positionY == 2 && at(pieces[index], col, row)) {
            return pieces[index];
         }
      }
      throw new AssertionError("no lot at " + col + "," + row);
   }

   public static Player3 own(int col, int row, int owner, int level) {
      Player3 land = lot(col, row);
      land.properties = owner + 1;
      land.cash = level;
      return land;
   }

   // Places the hero, rolls the given count with 5 and waits until the walk has ended.
   public static Player2 walk(Player2 hero, int col, int row, int facing, int steps) {
      place(hero, col, row, facing);
      dice(steps - 1);
      key(Canvas.KEY_NUM5);
      waitFor("the end of the walk", () -> hero.state != 0 && hero.state != 7 && hero.state != 4);
      // A tick or two more, for the prompt that follows to fill in its message.
      pause(250);
      return hero;
   }

   // A new game's heroes start with "", and null marks a tile event not yet run.
   public static boolean hasMessage(Player2 hero) {
      return hero.message != null && hero.message.length() > 0;
   }

   public static void pause(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }
}
