/*
 * Plays whole turns through the running loop. walk places a hero and rigs the die through dice;
 * waitFor then watches the state the turn reaches: 14 at a prompt, 13 at a station, 6 when the
 * turn ends, 9 or 10 when held, 2 or 3 at the end. FIRE answers each prompt. walk passes steps -
 * 1, so a draw of v walks v + 1 cells.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * A turn of the player's hero, or of the phone's, through the running game. The player is hero 0
 * unless said; it starts each game at (2,2), the others at (9,2), (2,9) and (9,9).
 */
public class TurnTest {
   @Test
   public void choosesAHeroAndStartsAGame() {
      GameCanvas game = Phone.newGame(2);
      assertEquals(2, game.playerHero);
      assertEquals(2, game.heroIndex);
      assertEquals(1, game.dayNumber);
      // These are the four 'S' cells of the board.
      int[][] starts = { { 2, 2 }, { 9, 2 }, { 2, 9 }, { 9, 9 } };
      for (int hero = 0; hero < 4; ++hero) {
         assertTrue(Phone.at(game.heroes[hero], starts[hero][0], starts[hero][1]));
         assertEquals(0, game.heroes[hero].state);
         assertEquals(50000, game.heroes[hero].cash);
      }
      int lots = 0;
      for (int index = 0; index < game.pieces.length; ++index) {
         lots += game.pieces[index].positionY == 2 ? 1 : 0;
      }
      assertEquals(15, lots);
      // All street base prices start at 1000; index 4 is the street of column 1's lots.
      assertEquals(1000, game.randomDelays[4]);
   }

   @Test
   public void rollsAndWalksRoundTheCorner() {
      GameCanvas game = Phone.newGame(0);
      // Facing 0 walks down column 2 from row 8 to row 9, then turns onto row 9 to (3,9) and
      // (4,9), now facing 2.
      Player2 hero = Phone.walk(game.heroes[0], 2, 8, 0, 3);
      // Down column 2 to its end at row 9, then along row 9.
      assertTrue(Phone.at(hero, 4, 9));
      assertEquals(2, hero.facing);
   }

   @Test
   public void buysAnEmptyLot() {
      GameCanvas game = Phone.newGame(0);
      // One step from (2,2) reaches (2,3), beside the empty lot (1,3); popupType 1 is the buy
      // prompt.
      Player2 hero = Phone.walk(game.heroes[0], 2, 2, 0, 1);
      assertEquals(1, hero.popupType);
      assertEquals("十亿购买需花费：750", hero.message);
      Phone.press(Canvas.FIRE);
      Phone.waitFor("the turn's end", () -> hero.state == 6);
      // 50000 - 750 = 49250, and properties 1 is hero 0 plus one, as Phone.own stores owners.
      assertEquals(49250, hero.cash);
      assertEquals(1, Phone.lot(1, 3).properties);
   }

   @Test
   public void declinesALotOrLacksTheCash() {
      GameCanvas game = Phone.newGame(0);
      Player2 hero = Phone.walk(game.heroes[0], 2, 2, 0, 1);
      // UP turns buildMode off, which moves the prompt's highlight to the second answer, so FIRE
      // then declines.
      Phone.press(Canvas.UP);
      assertFalse(hero.buildMode);
      Phone.press(Canvas.FIRE);
      Phone.waitFor("the turn's end", () -> hero.state == 6);
      assertEquals(50000, hero.cash);
      assertEquals(0, Phone.lot(1, 3).properties);

      game = Phone.newGame(0);
      Player2 poor = game.heroes[0];
      // Cash equal to the price still counts as too little: the message says so and nothing is
      // bought.
      poor.cash = 750;
      Phone.walk(poor, 2, 2, 0, 1);
      assertEquals("购买需花费：750金钱不足", poor.message);
      Phone.press(Canvas.FIRE);
      Phone.waitFor("the turn's end", () -> poor.state == 6);
      assertEquals(750, poor.cash);
      assertEquals(0, Phone.lot(1, 3).properties);
   }

   @Test
   public void upgradesAnOwnLotUpToTheTopLevel() {
      GameCanvas game = Phone.newGame(0);
      Player3 land = Phone.own(1, 3, 0, 1);
      Player2 hero = Phone.walk(game.heroes[0], 2, 2, 0, 1);
      // popupType 2 is the upgrade prompt; raising level 1 to 2 costs 1750.
      assertEquals(2, hero.popupType);
      Phone.press(Canvas.FIRE);
      Phone.waitFor("the turn's end", () -> hero.state == 6);
      assertEquals(2, land.cash);
      assertEquals(50000 - 1750, hero.cash);

      game = Phone.newGame(0);
      // Level 4 is the top: the hero is told so and nothing is charged.
      Player3 top = Phone.own(1, 3, 0, 4);
      Player2 rich = Phone.walk(game.heroes[0], 2, 2, 0, 1);
      assertEquals("房屋已到顶级", rich.message);
      Phone.press(Canvas.FIRE);
      Phone.waitFor("the turn's end", () -> rich.state == 6);
      assertEquals(4, top.cash);
      assertEquals(50000, rich.cash);
   }

   @Test
   public void paysRentForTheOwnersBuiltLotsOfTheStreet() {
      GameCanvas game = Phone.newGame(0);
      Phone.own(1, 3, 1, 1);
      Phone.own(1, 4, 1, 2);
      Phone.own(1, 6, 2, 3);
      Phone.own(3, 1, 1, 4);
      // Only (1,3) and (1,4) are hero 1's lots on street 4. (1,6) belongs to hero 2 and (3,1) lies
      // on street 1, and the rent of 2500 moves from hero 0 to hero 1.
      Player2 hero = Phone.walk(game.heroes[0], 2, 2, 0, 1);
      assertEquals("付给彪哥2500元", hero.message);
      Phone.press(Canvas.FIRE);
      Phone.waitFor("the turn's end", () -> hero.state == 6);
      assertEquals(47500, hero.cash);
      assertEquals(52500, game.heroes[1].cash);
   }

   @Test
   public void paysHalfThePriceOnAnEmptyLot() {
      GameCanvas game = Phone.newGame(0);
      Phone.own(1, 3, 1, 0);
      Player2 hero = Phone.walk(game.heroes[0], 2, 2, 0, 1);
      Phone.press(Canvas.FIRE);
      Phone.waitFor("the turn's end", () -> hero.state == 6);
      // An owned lot at level 0 costs half of street 4's base price: 1000 / 2 = 500.
      assertEquals(49500, hero.cash);
      assertEquals(50500, game.heroes[1].cash);
   }

   @Test
   public void passesFreeWhileTheOwnerIsHeld() {
      String[] notes = { "彪哥病了，免费通过", "彪哥在服刑，免费通过" };
      for (int held = 9; held <= 10; ++held) {
         GameCanvas game = Phone.newGame(0);
         Phone.own(1, 3, 1, 2);
         // State 9 is the hospital and 10 is prison, and notes is indexed by held - 9.
         game.heroes[1].state = held;
         Player2 hero = Phone.walk(game.heroes[0], 2, 2, 0, 1);
         assertEquals(notes[held - 9], hero.message);
         Phone.press(Canvas.FIRE);
         Phone.waitFor("the turn's end", () -> hero.state == 6);
         assertEquals(50000, hero.cash);
         assertEquals(50000, game.heroes[1].cash);
      }
   }

   @Test
   public void goesBankruptAndLeavesTheGame() {
      GameCanvas game = Phone.newGame(0);
      Phone.own(1, 3, 1, 1);
      Player3 built = Phone.own(3, 1, 0, 2);
      Player3 empty = Phone.own(4, 1, 0, 0);
      Player2 hero = game.heroes[0];
      hero.cash = 100;
      Phone.walk(hero, 2, 2, 0, 1);
      Phone.press(Canvas.FIRE);
      // Both conditions are awaited, so the checks below see the hero's lots already released.
      Phone.waitFor("the out screen", () -> hero.state == 3 && empty.properties == 0);
      // A rent of 1000 against 100 in hand leaves 100 - 1000 = -900; cash may go below zero.
      assertEquals(-900, hero.cash);
      // The built lot loses its owner but keeps level 2, and previousOwner records hero 0 as 1.
      // The empty lot records 0.
      assertEquals(0, built.properties);
      assertEquals(2, built.cash);
      assertEquals(1, built.previousOwner);
      assertEquals(0, empty.properties);
      assertEquals(0, empty.previousOwner);
      Phone.press(Canvas.FIRE);
      // With the player out, FIRE on the out screen ends the game and returns to the menu.
      Phone.waitFor("the menu", () -> !game.inGame);
   }

   @Test
   public void aPhoneHeroGoesBankruptAndTheTurnSkipsTheOut() {
      GameCanvas game = Phone.newGame(0);
      Player2 phone = game.heroes[1];
      phone.cash = 100;
      game.heroes[2].state = 3;
      Phone.own(10, 3, 0, 0);
      // The player rolls 1 to a plain cell, then hero 1 rolls 1 to the player's lot.
      Phone.place(game.heroes[0], 2, 8, 0);
      // The first draw moves the player from (2,8) to (2,9); the second moves hero 1 one cell from
      // (9,2), beside hero 0's empty lot at (10,3).
      Phone.dice(0, 0);
      Phone.key(Canvas.KEY_NUM5);
      Phone.waitFor("hero 1's rent", () -> phone.state == 14 && Phone.hasMessage(phone));
      // Even the phone's hero waits at its prompt until FIRE.
      Phone.press(Canvas.FIRE);
      Phone.waitFor("hero 1 out", () -> phone.state == 3);
      // Hero 0 gets the full 500 for the empty lot, although hero 1 had only 100.
      assertEquals(50500, game.heroes[0].cash);
      Phone.press(Canvas.FIRE);
      // After hero 1 goes out, hero 2 is skipped because it is already out, so the turn goes to
      // hero 3.
      Phone.waitFor("hero 3's turn", () -> game.heroIndex == 3);
   }

   @Test
   public void winsWhenTheOtherThreeAreOut() {
      GameCanvas game = Phone.newGame(1);
      game.heroes[0].state = 3;
      game.heroes[2].state = 3;
      game.heroes[3].state = 3;
      // The loop itself notices that the other three are out; no key is needed.
      Phone.waitFor("the winner's screen", () -> game.heroes[1].state == 2);
      // Soft left is key -6, which sets softLeftPressed; on the win screen it leads back to the
      // menu.
      Phone.key(Phone.SOFT_LEFT);
      Phone.waitFor("the menu", () -> !game.inGame);
      assertEquals(0, game.menuChoice);
   }

   @Test
   public void landsOnAnEventSquare() {
      // Hospital for 4 days.
      GameCanvas game = Phone.newGame(0);
      Player2 hero = game.heroes[0];
      Phone.place(hero, 4, 2, 2);
      // Facing 2 walks along row 2, so the first draw moves the hero one cell from (4,2) to the
      // '?' cell at (5,2). The second draw picks the kind of event: 0 hospital, 1 prison, 2 cash,
      // 3 street price. The third picks the entry.
      Phone.dice(0, 0, 1);
      Phone.key(Canvas.KEY_NUM5);
      Phone.waitFor("the event", () -> hero.nextState == 9);
      assertEquals(GameData.jailEvents[1], hero.message);
      assertEquals(4, hero.timer);
      assertEquals(Phone.x(5, 4), hero.x);
      // (5,4) is the board's 'h' cell; the hero is drawn 16 pixels above it.
      assertEquals(Phone.y(5, 4) - 16, hero.y);
      Phone.press(Canvas.FIRE);
      Phone.waitFor("the hold", () -> hero.state == 9);

      // Prison for 5 days.
      game = Phone.newGame(0);
      Player2 prisoner = game.heroes[0];
      Phone.place(prisoner, 4, 2, 2);
      Phone.dice(0, 1, 2);
      Phone.key(Canvas.KEY_NUM5);
      Phone.waitFor("the event", () -> prisoner.nextState == 10);
      assertEquals(GameData.prisonEvents[2], prisoner.message);
      // (5,7) is the board's 'p' cell.
      assertEquals(Phone.x(5, 7), prisoner.x);

      // Cash: +500.
      game = Phone.newGame(0);
      Player2 lucky = game.heroes[0];
      Phone.place(lucky, 4, 2, 2);
      Phone.dice(0, 2, 1);
      Phone.key(Canvas.KEY_NUM5);
      Phone.waitFor("the event", () -> Phone.hasMessage(lucky));
      assertEquals(50500, lucky.cash);
      assertEquals(GameData.tileEvents[1] + 500, lucky.message);
      Phone.press(Canvas.FIRE);
      Phone.waitFor("the turn's end", () -> lucky.state == 6);

      // Street price: the street of piece 1 (rank 1) falls by 50 or 100.
      GameCanvas market = Phone.newGame(0);
      Player2 trader = market.heroes[0];
      Phone.place(trader, 4, 2, 2);
      Phone.dice(0, 3, 1);
      Phone.key(Canvas.KEY_NUM5);
      Phone.waitFor("the event", () -> Phone.hasMessage(trader));
      // The message tells which drop was drawn: marketEvents[0] means 50, and any other means 100.
      int drop = trader.message.equals(GameData.marketEvents[0]) ? 50 : 100;
      assertEquals(1000 - drop, market.randomDelays[1]);
      assertEquals(1000, market.randomDelays[2]);
   }

   @Test
   public void landsOnACardSquare() {
      GameCanvas game = Phone.newGame(0);
      Player2 hero = game.heroes[0];
      Phone.place(hero, 7, 2, 2);
      // One step from (7,2) reaches the '$' cell (8,2). There the second draw, 3, picks the mine
      // card, raising its count from 1 to 2.
      Phone.dice(0, 3);
      Phone.key(Canvas.KEY_NUM5);
      Phone.waitFor("the card", () -> Phone.hasMessage(hero));
      assertEquals(2, hero.itemCounts[3]);
      assertEquals("得到 地雷卡", hero.message);
      Phone.press(Canvas.FIRE);
      Phone.waitFor("the turn's end", () -> hero.state == 6);
   }

   @Test
   public void heldHeroesPassTheirTurnsThenLeaveOnTheExitTile() {
      // Hero 1 is held one more day: its turn passes to hero 2.
      GameCanvas game = Phone.newGame(0);
      Player2 held = game.heroes[1];
      held.state = 9;
      held.timer = 1;
      // The player's walk ends its turn; hero 1's turn then only counts its timer down from 1 to 0
      // and passes on.
      Phone.walk(game.heroes[0], 2, 8, 0, 1);
      Phone.waitFor("hero 2's turn", () -> game.heroIndex == 2);
      assertEquals(9, held.state);
      assertEquals(0, held.timer);

      // The player's time in prison is up: it leaves on tile 7.
      Player2 prisoner = Phone.newGame(0).heroes[0];
      prisoner.timer = 0;
      // state is set after timer, so the loop never sees state 10 with an old timer.
      prisoner.state = 10;
      Phone.waitFor("the release", () -> prisoner.state == 0);
      // (5,9) is the board's 'P' cell.
      assertTrue(Phone.at(prisoner, 5, 9));
   }

   @Test
   public void ridesBetweenTheStationsFor400() {
      GameCanvas game = Phone.newGame(0);
      // One step from (9,4) reaches the station 'A' at (9,5). Riding takes the hero to the other
      // station 'B' at (2,5), now facing 1, for 400.
      Player2 hero = Phone.walk(game.heroes[0], 9, 4, 0, 1);
      assertEquals(13, hero.state);
      Phone.press(Canvas.FIRE);
      Phone.waitFor("the ride", () -> hero.state == 6 && hero.facing == 1);
      assertTrue(Phone.at(hero, 2, 5));
      assertEquals(49600, hero.cash);

      game = Phone.newGame(0);
      Player2 walker = Phone.walk(game.heroes[0], 9, 4, 0, 1);
      // RIGHT moves the highlight to the second answer, so the hero stays at (9,5) and pays
      // nothing.
      Phone.press(Canvas.RIGHT);
      Phone.press(Canvas.FIRE);
      Phone.waitFor("the turn's end", () -> walker.state == 6);
      assertTrue(Phone.at(walker, 9, 5));
      assertEquals(50000, walker.cash);
   }

   @Test
   public void thePhonesHeroesTakeTheirTurns() {
      GameCanvas game = Phone.newGame(0);
      Player2 phone = game.heroes[1];
      // The player ends on a plain cell, then hero 1 rolls 4 and reaches a lot.
      Phone.place(game.heroes[0], 2, 8, 0);
      // Four steps from (9,2) down column 9 bring hero 1 to (9,6), beside the lot (10,6).
      Phone.dice(0, 3);
      Phone.key(Canvas.KEY_NUM5);
      Phone.waitFor("hero 1's prompt", () -> phone.state == 14);
      assertTrue(Phone.at(phone, 9, 6));
      Phone.press(Canvas.FIRE);
      Phone.waitFor("hero 2's turn", () -> game.heroIndex == 2);
      assertEquals(2, Phone.lot(10, 6).properties);
      // Hero 1 buys the lot for 750: properties 2 is hero 1 plus one, and 50000 - 750 = 49250.
      assertEquals(49250, phone.cash);
   }
}
