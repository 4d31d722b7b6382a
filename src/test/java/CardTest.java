/*
 * Plays each card from the item menu with the Phone helpers and checks what it changes in hero and
 * lot fields. Each test starts a fresh game, sets up lots with own and the hero's cell with place,
 * then opens the menu with soft right, steps to the card and presses FIRE. Effects that land on a
 * later tick are polled with waitFor; the rest are read at once. Every test also expects the
 * played card's count to fall from one to zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The item menu and the ten cards, played by the player's hero (hero 0 unless said) through the
 * keys. Every hero starts with one card of each kind.
 */
public class CardTest {
   // Opens the item menu on the first card held, moves right to the card and plays it.
   private static void play(int card) {
      // Soft right is key -7, which the canvas turns into backPressed; from state 0 the tests
      // expect it to open the item menu (state 8) on the first card held.
      Phone.key(Phone.SOFT_RIGHT);
      for (int step = 0; step < card; ++step) {
         // Each RIGHT moves to the next card held, so with every count at one, k presses reach
         // card k.
         Phone.press(Canvas.RIGHT);
      }
      Phone.press(Canvas.FIRE);
   }

   @Test
   public void browsesTheItemMenuAndGoesBack() {
      Player2 hero = Phone.newGame(0).heroes[0];
      // With card 1 at zero the menu skips it: one RIGHT from card 0 lands on card 2.
      hero.itemCounts[1] = 0;
      Phone.key(Phone.SOFT_RIGHT);
      assertEquals(8, hero.state);
      assertEquals(0, hero.selectedItem);
      Phone.press(Canvas.RIGHT);
      assertEquals(2, hero.selectedItem);
      // UP steps back from 2 to 0, then wraps from the first card to the last one, card 9.
      Phone.press(Canvas.UP);
      Phone.press(Canvas.UP);
      assertEquals(9, hero.selectedItem);
      // A second soft right closes the menu and returns the hero to state 0 without playing
      // anything.
      Phone.key(Phone.SOFT_RIGHT);
      assertEquals(0, hero.state);
   }

   @Test
   public void saysSoWhenNoCardIsLeft() {
      Player2 hero = Phone.newGame(0).heroes[0];
      Arrays.fill(hero.itemCounts, 0);
      hero.itemCounts[6] = 1;
      // Card 6 is the only one held, so the menu opens on it and play(0) needs no RIGHT.
      play(0);
      assertEquals(0, hero.itemCounts[6]);
      // With nothing held the menu does not open: the hero stays in state 0 and
      // noTargetMessages[3] becomes its message.
      Phone.key(Phone.SOFT_RIGHT);
      assertEquals(GameData.noTargetMessages[3], hero.message);
      assertEquals(0, hero.state);
   }

   @Test
   public void missileLowersAVisibleBuiltLot() {
      Player2 hero = Phone.newGame(0).heroes[0];
      Player3 land = Phone.own(1, 3, 1, 2);
      // The remote dice's menu, left at once, must not leave its six entries behind.
      play(2);
      Phone.key(Phone.SOFT_RIGHT);
      play(0);
      // Only hero 1's built lot at (1,3) is offered, so there is one candidate and its y is that
      // lot's y.
      assertEquals(11, hero.state);
      assertEquals(1, hero.candidateCount);
      assertEquals(land.y, hero.candidateY[0]);
      Phone.press(Canvas.FIRE);
      Phone.press(Canvas.FIRE);
      // The level drops from 2 to 1 on a later tick, so the test polls for it.
      Phone.waitFor("the strike", () -> land.cash == 1);
      assertEquals(0, hero.itemCounts[0]);
   }

   @Test
   public void buyLotCardTakesTheLotBeside() {
      Player2 hero = Phone.newGame(0).heroes[0];
      Player3 land = Phone.own(1, 3, 1, 2);
      // At (2,3) the hero sits at x -16, y 40 and the lot at (1,3) at x -32, y 32, which is 16
      // across and 8 up, as findPieceAt needs.
      Phone.place(hero, 2, 3, 0);
      play(1);
      assertEquals(1, land.properties);
      // Taking the lot from hero 1 costs 1500: 50000 - 1500 = 48500.
      assertEquals(48500, hero.cash);
      assertEquals(0, hero.itemCounts[1]);
   }

   @Test
   public void remoteDiceWalksTheChosenSteps() {
      Player2 hero = Phone.newGame(0).heroes[0];
      play(2);
      // Two RIGHT presses move the highlight from "1" to "3". Three steps from the start (2,2)
      // down column 2 reach (2,5), a station cell, so the ride prompt follows.
      Phone.press(Canvas.RIGHT);
      Phone.press(Canvas.RIGHT);
      Phone.press(Canvas.FIRE);
      assertEquals(0, hero.itemCounts[2]);
      Phone.waitFor("the ride prompt", () -> hero.state == 13);
      assertTrue(Phone.at(hero, 2, 5));
   }

   @Test
   public void mineSendsTheHeroWhoStepsOnItToHospital() {
      GameCanvas game = Phone.newGame(0);
      Player2 hero = game.heroes[0];
      Phone.place(hero, 2, 3, 0);
      play(3);
      // The first free slot after the 15 lots.
      Player3 mine = game.pieces[15];
      // positionY 4 marks a mine; paint draws these as red dots.
      assertEquals(4, mine.positionY);
      // x(2,2) = 2 * 16 - 2 * 16 = 0.
      assertEquals(Phone.x(2, 2), mine.x);
      // Facing 1 is the reverse of facing 0, which walks down the column. One step from (2,3)
      // therefore goes up onto (2,2).
      Phone.walk(hero, 2, 3, 1, 1);
      Phone.waitFor("the hospital", () -> hero.state == 9);
      // The slot returns to positionY 0, so findFreePiece can hand it out again.
      assertEquals(0, mine.positionY);
      // This is the spot the hospital event uses in TurnTest: 16 pixels above cell (5,4).
      assertEquals(Phone.y(5, 4) - 16, hero.y);
   }

   @Test
   public void monsterFlattensTheStreet() {
      Player2 hero = Phone.newGame(0).heroes[0];
      Player3 land = Phone.own(1, 3, 1, 2);
      Player3 street = Phone.own(1, 6, 2, 3);
      Player3 other = Phone.own(3, 1, 1, 2);
      Phone.place(hero, 2, 3, 0);
      play(4);
      // (1,3) and (1,6) both lie on street 4, the 'd' cells of TileMapTest's board, so both drop
      // to level 0 whoever owns them. (3,1), on street 1, keeps level 2.
      assertEquals(0, land.cash);
      assertEquals(0, street.cash);
      assertEquals(0, land.rank);
      assertEquals(2, other.cash);
      assertEquals(0, hero.itemCounts[4]);
   }

   @Test
   public void equalWealthForHeroTwoOnTheFirstEntry() {
      GameCanvas game = Phone.newGame(2);
      Player2 hero = game.heroes[2];
      game.heroes[0].cash = 80000;
      play(5);
      // The target list leaves out the hero itself, so for hero 2 its first entry, which FIRE
      // takes, is hero 0.
      assertEquals(11, hero.state);
      Phone.press(Canvas.FIRE);
      assertEquals(80000, hero.cash);
      assertEquals(0, hero.itemCounts[5]);
   }

   @Test
   public void turnRoundReversesTheFacing() {
      Player2 hero = Phone.newGame(0).heroes[0];
      play(6);
      assertEquals(1, hero.facing);
      assertEquals(0, hero.itemCounts[6]);
   }

   @Test
   public void staySettlesTheCellUnderfoot() {
      Player2 hero = Phone.newGame(0).heroes[0];
      Phone.place(hero, 2, 3, 0);
      play(7);
      Phone.waitFor("the lot prompt", () -> hero.state == 14);
      assertEquals(5, hero.nextState);
      // The hero never leaves (2,3), yet it reaches the lot prompt for the lot beside it, just as
      // a walk ending there would.
      assertTrue(Phone.at(hero, 2, 3));
      assertEquals(0, hero.itemCounts[7]);
   }

   @Test
   public void taxForHeroTwoOnTheFirstEntry() {
      GameCanvas game = Phone.newGame(2);
      Player2 hero = game.heroes[2];
      Phone.own(1, 3, 0, 1);
      Phone.own(3, 1, 0, 3);
      play(8);
      // FIRE takes hero 0, the first entry. Hero 0 owns both built lots and pays 400 of its 50000.
      Phone.press(Canvas.FIRE);
      assertEquals("查的税款400元", hero.message);
      assertEquals(49600, game.heroes[0].cash);
      assertEquals(0, hero.itemCounts[8]);
   }

   @Test
   public void builderRaisesTheLotBeside() {
      Player2 hero = Phone.newGame(0).heroes[0];
      Player3 land = Phone.own(1, 3, 1, 1);
      Phone.place(hero, 2, 3, 0);
      // UP from card 0 wraps to the last card, 9.
      Phone.key(Phone.SOFT_RIGHT);
      Phone.press(Canvas.UP);
      Phone.press(Canvas.FIRE);
      assertEquals(2, land.cash);
      assertEquals(0, hero.itemCounts[9]);
   }
}
