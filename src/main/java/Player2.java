/**
 * One hero of the board game. Each call to updateState or updateStateLite advances a state machine
 * held in state; nextState names where a confirmation or tile event leads. The screen position is
 * x and y on an isometric grid: the tile at column c, row r sits at x = 16c -
 * 16r, y = 8r + 8c. Lots store their owner as hero index + 1, with 0 for unowned.
 */
public class Player2 extends Entity {
   /**
    * The shared GameCanvas. Every hero reads and writes its heroes, pieces, map, key flags, the
    * per-group price table randomDelays, heroIndex and dayNumber through this one reference, so a
    * change made by one hero is seen by all of them.
    */
   private GameCanvas arena;
   /**
    * Screen x positions of the lots that item 0 offers. handleItemMenu fills them, and
    * updateAction reads them back at candidateIndex. Each entry pairs with the entry of the same
    * index in candidateY.
    */
   public int[] candidateX;
   public int[] candidateY;
   /**
    * Number of entries the target menu cycles through. For item 0 it is the number of collected
    * lots. Items 2, 5 and 8 set it to a fixed 6, 3 and 3 instead.
    */
   public int candidateCount;
   /**
    * Cursor in the target menu. handleTargetMenu wraps it at both ends, so pressing up at 0 moves
    * it to candidateCount - 1.
    */
   public int candidateIndex;
   /**
    * Yes/no answer in the buy, upgrade and ride prompts; true means accept. The up or right key
    * flips it. It is set back to true whenever a walk starts, so each prompt opens on yes.
    */
   public boolean buildMode;
   /**
    * Index into itemCounts of the highlighted item, or -1 when none is chosen. The same number
    * selects the line in GameData.dialogues[positionY].
    */
   public int selectedItem;
   public int cash;
   /**
    * Counter with several uses. It counts calls spent in states 6 and 7, and days left while held
    * in states 9 and 10. States 6 and 7 reset it on exit, and states 9 and 10 only leave once it
    * reaches 0.
    */
   public int timer;
   /**
    * Counts calls in states 9 and 10. On every second call it returns to 0 and one day comes off
    * timer.
    */
   public int stepCounter;
   /**
    * Selects the timed action that state 12 runs. 0 lowers a lot chosen with item 0; 10 follows
    * stepping on a marker and ends by holding the hero in state 9.
    */
   public int actionType;
   /**
    * State codes as used here: 0 waits for a roll or the item menu, 2 end screen once the others
    * are out, 3 out of the game, 4 walking, 5 settle the lot underfoot, 6 hand over the turn, 7
    * wait before walking, 8 item menu, 9 and 10 held in place for timer turns, 11 target menu, 12
    * timed action, 13 ride prompt, 14 message or prompt that continues to nextState, 15 tile
    * event.
    */
   public int state;
   /**
    * State entered once state 14 or 15 is confirmed. 5 settles the lot underfoot, 6 ends the turn,
    * 0 returns to waiting, and 12 runs the timed action.
    */
   public int nextState;
   /**
    * Kind of prompt shown in state 14: 1 while a purchase is offered, 2 while an upgrade is
    * offered, 0 otherwise. State 6 clears it on every call.
    */
   public int popupType;
   /**
    * Item counts, indexed by item number 0 to 9. An item can be highlighted in the menu only while
    * its count is above 0.
    */
   public int[] itemCounts;
   /**
    * Tiles still to walk. State 4 takes one off each time it finds the hero standing, and settles
    * the tile once it reaches 0.
    */
   public int moveTimer;
   /**
    * Calls left before updateAction acts. Action 0 acts once this drops below 0; action 10 acts
    * once it reaches 0 or below.
    */
   public int actionDelay;
   /**
    * Screen destination of the current one-tile slide. It equals x and y while the hero stands
    * still.
    */
   public int targetX;
   public int targetY;
   public boolean paused;
   /**
    * In updatePosition, 0 means standing and 1 means sliding toward targetX and targetY. Other
    * states also write 2, 3, 9, 10 or 12 here. State 4 counts a step only when it reads 0.
    */
   public int phase;
   /**
    * Text of this hero's speech bubble, picked from per-hero tables in GameData by positionY.
    */
   public String speech;
   /**
    * Text shown with prompts and events. In state 15, null means the tile event has not been
    * applied yet.
    */
   public String message;
   /**
    * Display variant set alongside outcomes. 1 goes with gains, a free pass or release from a
    * hold; 2 goes with losses, high rent or being held; 0 is restored when the turn passes.
    */
   public int visualMode;
   /**
    * Rent worked out for the lot underfoot. The state 14 preview and payRent both use it, and
    * payRent clears it before and after paying.
    */
   private int rentDue;

   /**
    * startState is the first state and startFacing the first walking direction. Every field the
    * state machine reads is set here, so none relies on a default value.
    */
   public Player2(GameCanvas parent, int heroId, int startX, int startY, int startState, int startFacing) {
      this.message = "";
      this.selectedItem = -1;
      this.candidateCount = 0;
      this.candidateIndex = 0;
      this.arena = parent;
      // The hero index is kept in positionY. Lot owners are compared against positionY + 1, and a
      // lot's owner is found as heroes[properties - 1].
      this.positionY = heroId;
      this.visualMode = 0;
      this.x = startX;
      this.y = startY;
      this.targetX = this.x;
      this.targetY = this.y;
      this.timer = 0;
      this.stepCounter = 0;
      this.state = startState;
      // Facing 0 steps by (-16, +8), 1 by (+16, -8), 2 by (+16, +8) and 3 by (-16, -8), so 0/1 and
      // 2/3 are opposites.
      this.facing = startFacing;
      // Ten items, one of each at the start. The index order must match the item cases in
      // handleItemMenu and handleTargetMenu and the GameData.cardTitles entries.
      this.itemCounts = new int[10];
      this.itemCounts[0] = 1;
      this.itemCounts[1] = 1;
      this.itemCounts[2] = 1;
      this.itemCounts[3] = 1;
      this.itemCounts[4] = 1;
      this.itemCounts[5] = 1;
      this.itemCounts[6] = 1;
      this.itemCounts[7] = 1;
      this.itemCounts[8] = 1;
      this.itemCounts[9] = 1;
      // Every hero starts with 50000.
      this.cash = 50000;
      this.actionDelay = 0;
      this.actionType = 0;
      this.paused = false;
      this.buildMode = true;
      // Twenty slots for item 0 targets. clearCandidates then fills the first itemCounts.length of
      // them with -50.
      this.candidateX = new int[20];
      this.candidateY = new int[20];
      this.clearCandidates();
   }

   // A non-positive value rolls a random count from 1 to 6.
   private void resetMoveTimer(int steps) {
      // nextInt() % 6 lies between -5 and 5, so its absolute value plus one covers 1 to 6. For
      // example, -13 % 6 = -1 gives 2. A positive argument is used as the exact step count.
      if (steps <= 0) {
         this.moveTimer = Math.abs(this.arena.random.nextInt() % 6) + 1;
      } else {
         this.moveTimer = steps;
      }

   }

   // Phase 0 picks the next tile to walk to, phase 1 slides towards it.
   private void updatePosition() {
      // Each direction first tries to go straight on, then turns to one side or the other, and
      // never reverses. For facing 0 the order is row + 1, then column - 1, then column + 1. If
      // all three are blocked, phase stays 0 and the hero stays put, but state 4 still counts that
      // call as a step.
      if (this.phase == 0) {
         switch (this.facing) {
            case 0:
               if (this.canMoveRight()) {
                  this.phase = 1;
                  this.facing = 0;
                  this.targetX = this.x - 16;
                  this.targetY = this.y + 8;
               } else if (this.canMoveUp()) {
                  this.phase = 1;
                  this.facing = 3;
                  this.targetX = this.x - 16;
                  this.targetY = this.y - 8;
               } else if (this.canMoveDown()) {
                  this.phase = 1;
                  this.facing = 2;
                  this.targetX = this.x + 16;
                  this.targetY = this.y + 8;
               }
               break;
            case 1:
               if (this.canMoveLeft()) {
                  this.phase = 1;
                  this.facing = 1;
                  this.targetX = this.x + 16;
                  this.targetY = this.y - 8;
               } else if (this.canMoveUp()) {
                  this.phase = 1;
                  this.facing = 3;
                  this.targetX = this.x - 16;
                  this.targetY = this.y - 8;
               } else if (this.canMoveDown()) {
                  this.phase = 1;
                  this.facing = 2;
                  this.targetX = this.x + 16;
                  this.targetY = this.y + 8;
               }
               break;
            case 2:
               if (this.canMoveDown()) {
                  this.phase = 1;
                  this.facing = 2;
                  this.targetX = this.x + 16;
                  this.targetY = this.y + 8;
               } else if (this.canMoveRight()) {
                  this.phase = 1;
                  this.facing = 0;
                  this.targetX = this.x - 16;
                  this.targetY = this.y + 8;
               } else if (this.canMoveLeft()) {
                  this.phase = 1;
                  this.facing = 1;
                  this.targetX = this.x + 16;
                  this.targetY = this.y - 8;
               }
               break;
            case 3:
               if (this.canMoveUp()) {
                  this.phase = 1;
                  this.facing = 3;
                  this.targetX = this.x - 16;
                  this.targetY = this.y - 8;
               } else if (this.canMoveRight()) {
                  this.phase = 1;
                  this.facing = 0;
                  this.targetX = this.x - 16;
                  this.targetY = this.y + 8;
               } else if (this.canMoveLeft()) {
                  this.phase = 1;
                  this.facing = 1;
                  this.targetX = this.x + 16;
                  this.targetY = this.y - 8;
               }
         }
      } else if (this.phase == 1) {
         // Moves 4 pixels in x and 2 in y per call, so a 16 by 8 tile step takes exactly 4 calls
         // and both axes arrive together. The clamps stop x and y from passing the target.
         if (this.x < this.targetX) {
            this.x += 4;
            if (this.x >= this.targetX) {
               this.x = this.targetX;
            }
         } else if (this.x > this.targetX) {
            this.x -= 4;
            if (this.x <= this.targetX) {
               this.x = this.targetX;
            }
         }

         if (this.y < this.targetY) {
            this.y += 2;
            if (this.y >= this.targetY) {
               this.y = this.targetY;
            }
         } else if (this.y > this.targetY) {
            this.y -= 2;
            if (this.y <= this.targetY) {
               this.y = this.targetY;
            }
         }

         // Arriving sets phase back to 0. State 4 reads that as one tile walked.
         if (this.x == this.targetX && this.y == this.targetY) {
            this.phase = 0;
         }
      }

   }

   /**
    * Price is (500 + group price × (level + 1)) / 2, where the group price is randomDelays[rank]
    * and the level is land.cash. For example, group price 1000 on a level 0 lot gives (500 + 1000)
    * / 2 = 750. Cash must be strictly above the price. Either way the turn then ends with state 6.
    */
   public void buyHouse(Player3 land) {
      if (this.cash > (500 + this.arena.randomDelays[land.rank] * (land.cash + 1)) / 2) {
         this.cash -= (500 + this.arena.randomDelays[land.rank] * (land.cash + 1)) / 2;
         land.properties = this.positionY + 1;
         this.state = 6;
         this.phase = 0;
      } else {
         this.state = 6;
         this.phase = 0;
         this.message = this.arena.getCampName(this.positionY) + "没钱买地";
      }

   }

   /**
    * Same formula as buying, but with level + 2. For example, group price 1000 at level 1 gives
    * (500 + 3000) / 2 = 1750. The state 14 prompts lead here only when the level is below 4, and
    * the level never rises past 4.
    */
   public void upgradeHouse(Player3 land) {
      if (this.cash > (500 + this.arena.randomDelays[land.rank] * (land.cash + 2)) / 2) {
         this.cash -= (500 + this.arena.randomDelays[land.rank] * (land.cash + 2)) / 2;
         if (land.cash < 4) {
            ++land.cash;
         }

         this.state = 6;
         this.phase = 0;
      } else {
         this.state = 6;
         this.phase = 0;
         this.message = this.arena.getCampName(this.positionY) + "没钱升级";
      }

   }

   /**
    * Rent on a built lot adds (level × group price) / 2 + 500 for every built lot of the same
    * owner in the same group. For example, group price 1000 with lots at levels 1 and 2 gives 1000
    * + 1500 = 2500. An unbuilt lot charges half the group price. The landed lot has a nonzero
    * level, so the loop counts it as well.
    */
   public void payRent(Player3 land) {
      this.rentDue = 0;
      if (land.cash != 0) {
         for (int index = 0; index < this.arena.pieces.length; ++index) {
            if (this.arena.pieces[index].rank == land.rank && this.arena.pieces[index].cash != 0 && this.arena.pieces[index].properties == land.properties) {
               this.rentDue += (this.arena.pieces[index].cash * this.arena.randomDelays[land.rank] >> 1) + 500;
               // Every counted lot, like the landed lot below, is given stepCount 11.
               this.arena.pieces[index].stepCount = 11;
            }
         }
      } else {
         this.rentDue = this.arena.randomDelays[land.rank] / 2;
      }

      land.stepCount = 11;
      this.cash -= this.rentDue;
      // Money goes straight to the owner found through properties - 1. Callers reach here only
      // when the lot is neither unowned nor the payer's own.
      this.arena.heroes[land.properties - 1].cash += this.rentDue;
      this.state = 6;
      this.phase = 0;
      // Cash at or below zero puts the payer out at once. The full rent has already been paid,
      // even if that leaves cash negative.
      if (this.cash <= 0) {
         this.releaseHouses(this);
      }

      this.rentDue = 0;
   }

   /**
    * Puts the hero out with state 3, which the turn loops skip and othersAreOut counts. Its
    * lots return to unowned but keep their levels; previousOwner is recorded only on lots with a
    * level above 0.
    */
   private void releaseHouses(Player2 hero) {
      hero.phase = 3;
      hero.state = 3;

      for (int index = 0; index < this.arena.pieces.length; ++index) {
         Player3 land = this.arena.pieces[index];
         if (land.properties == hero.positionY + 1) {
            land.properties = 0;
            if (land.cash > 0) {
               land.previousOwner = hero.positionY + 1;
            }
         }
      }

   }

   public void applyRandomEvent() {
      // abs(nextInt()) % 5 picks one of five equally likely outcomes. 0 and 1 move the hero to a
      // marked cell and hold it there, 2 changes cash, and 3 and 4 shift one group's price.
      // Outcomes 2 to 4 set nextState 6, so confirming ends the turn. Outcomes 0 and 1 set
      // nextState to the holding state instead.
      switch (Math.abs(this.arena.random.nextInt()) % 5) {
         case 0:
            // Scans every cell for overlay 15. If several match, the hero ends on the last one in
            // scan order, with a fresh roll for each match. The hero is placed 16 pixels above the
            // cell's grid y. If nothing matches, nothing changes, message stays null, and state 15
            // calls this method again on its next update.
            for (int row = 0; row < this.arena.map.height; ++row) {
               for (int col = 0; col < this.arena.map.width; ++col) {
                  if (this.arena.map.overlays[col][row] == 15) {
                     this.x = col * 16 - row * 16;
                     this.y = 8 * row + 8 * col - 16;
                     // The hold lasts 3, 4 or 5 days, each with its own message. phase and
                     // nextState 9 send the confirmation into state 9, which counts timer down.
                     switch (Math.abs(this.arena.random.nextInt()) % 3) {
                        case 0:
                           this.timer = 3;
                           this.message = GameData.jailEvents[0];
                           break;
                        case 1:
                           this.timer = 4;
                           this.message = GameData.jailEvents[1];
                           break;
                        case 2:
                           this.timer = 5;
                           this.message = GameData.jailEvents[2];
                     }

                     this.phase = 9;
                     this.nextState = 9;
                  }
               }
            }

            return;
         case 1:
            for (int row = 0; row < this.arena.map.height; ++row) {
               for (int col = 0; col < this.arena.map.width; ++col) {
                  // Same as outcome 0, but with overlay 25, the prisonEvents texts and holding
                  // state 10.
                  if (this.arena.map.overlays[col][row] == 25) {
                     this.x = col * 16 - row * 16;
                     this.y = 8 * row + 8 * col - 16;
                     switch (Math.abs(this.arena.random.nextInt()) % 3) {
                        case 0:
                           this.timer = 3;
                           this.message = GameData.prisonEvents[0];
                           break;
                        case 1:
                           this.timer = 4;
                           this.message = GameData.prisonEvents[1];
                           break;
                        case 2:
                           this.timer = 5;
                           this.message = GameData.prisonEvents[2];
                     }

                     this.phase = 10;
                     this.nextState = 10;
                  }
               }
            }

            return;
         case 2:
            // Nine equally likely amounts. Cases 0 to 3 add 200, 500, 800 or 1200; cases 4 to 8
            // take 500, 100, 300, 600 or 1000. Each message is the table text with the amount
            // appended. Case 7 leaves visualMode as it was, while the other losses set 2. Cash may
            // go below zero here without the hero being put out.
            switch (Math.abs(this.arena.random.nextInt()) % 9) {
               case 0:
                  this.cash += 200;
                  this.message = GameData.tileEvents[0] + 200;
                  this.visualMode = 1;
                  break;
               case 1:
                  this.cash += 500;
                  this.message = GameData.tileEvents[1] + 500;
                  this.visualMode = 1;
                  break;
               case 2:
                  this.cash += 800;
                  this.message = GameData.tileEvents[2] + 800;
                  this.visualMode = 1;
                  break;
               case 3:
                  this.cash += 1200;
                  this.message = GameData.tileEvents[3] + 1200;
                  this.visualMode = 1;
                  break;
               case 4:
                  this.cash -= 500;
                  this.message = GameData.tileEvents[4] + 500;
                  this.visualMode = 2;
                  break;
               case 5:
                  this.cash -= 100;
                  this.message = GameData.tileEvents[5] + 100;
                  this.visualMode = 2;
                  break;
               case 6:
                  this.cash -= 300;
                  this.message = GameData.tileEvents[6] + 300;
                  this.visualMode = 2;
                  break;
               case 7:
                  this.cash -= 600;
                  this.message = GameData.tileEvents[7] + 600;
                  break;
               case 8:
                  this.cash -= 1000;
                  this.message = GameData.tileEvents[8] + 1000;
                  this.visualMode = 2;
            }

            this.nextState = 6;
            this.phase = 0;
            return;
         case 3:
            // Pick a random piece other than the first one and change the price of its group.
            if (this.arena.frameCount % 2 == 0) {
               int picked;
               // The empty loop redraws until the index is not 0, so index 0 is never picked.
               // pieces must hold at least two entries, or the loop never ends.
               for (picked = 0; picked == 0; picked = Math.abs(this.arena.random.nextInt()) % this.arena.pieces.length) {
               }

               // Every piece sharing the picked rank gets stepCount 11. The group price then drops
               // by 50 on even frames or by 100 on odd ones.
               for (int index = 0; index < this.arena.pieces.length; ++index) {
                  if (this.arena.pieces[index].rank == this.arena.pieces[picked].rank) {
                     this.arena.pieces[index].stepCount = 11;
                  }
               }

               this.arena.randomDelays[this.arena.pieces[picked].rank] -= 50;
               this.message = GameData.marketEvents[0];
               this.nextState = 6;
               this.phase = 0;
            } else {
               int picked;
               for (picked = 0; picked == 0; picked = Math.abs(this.arena.random.nextInt()) % this.arena.pieces.length) {
               }

               for (int index = 0; index < this.arena.pieces.length; ++index) {
                  if (this.arena.pieces[index].rank == this.arena.pieces[picked].rank) {
                     this.arena.pieces[index].stepCount = 11;
                  }
               }

               this.arena.randomDelays[this.arena.pieces[picked].rank] -= 100;
               this.message = GameData.marketEvents[1];
               this.nextState = 6;
               this.phase = 0;
            }
            break;
         case 4:
            // Same as outcome 3, but the group price rises by 60 on even frames or by 120 on odd
            // ones. Later buy, upgrade and rent amounts for that group use the new price.
            if (this.arena.frameCount % 2 == 0) {
               int picked;
               for (picked = 0; picked == 0; picked = Math.abs(this.arena.random.nextInt()) % this.arena.pieces.length) {
               }

               for (int index = 0; index < this.arena.pieces.length; ++index) {
                  if (this.arena.pieces[index].rank == this.arena.pieces[picked].rank) {
                     this.arena.pieces[index].stepCount = 11;
                  }
               }

               this.arena.randomDelays[this.arena.pieces[picked].rank] += 60;
               this.message = GameData.marketEvents[2];
               this.nextState = 6;
               this.phase = 0;
            } else {
               int picked;
               for (picked = 0; picked == 0; picked = Math.abs(this.arena.random.nextInt()) % this.arena.pieces.length) {
               }

               for (int index = 0; index < this.arena.pieces.length; ++index) {
                  if (this.arena.pieces[index].rank == this.arena.pieces[picked].rank) {
                     this.arena.pieces[index].stepCount = 11;
                  }
               }

               this.arena.randomDelays[this.arena.pieces[picked].rank] += 120;
               this.message = GameData.marketEvents[3];
               this.nextState = 6;
               this.phase = 0;
            }
      }

   }

   public void grantRandomItem() {
      // The remainder is taken before abs, so it lies between -9 and 9 and the index always falls
      // between 0 and 9.
      int item = Math.abs(this.arena.random.nextInt() % this.itemCounts.length);
      ++this.itemCounts[item];
      this.message = "得到 " + GameData.cardTitles[item];
   }

   /**
    * Up and right move the highlight through the items the hero still holds, OK uses the
    * highlighted item, and back closes the menu. Only one key is handled per call, and its flag is
    * cleared so one press acts once.
    */
   public void handleItemMenu() {
      int item;
      if (this.arena.upPressed) {
         this.arena.upPressed = false;
         item = this.selectedItem;

         // Steps back, wrapping from 0 to the last item, until it reaches an item with a positive
         // count. The loop ends only if some count is positive, and state 0 opens this menu only
         // then. For example, if only items 2 and 7 are held and 2 is highlighted, up moves to 7.
         do {
            --item;
            if (item < 0) {
               item = this.itemCounts.length - 1;
            }
         } while(this.itemCounts[item] <= 0);

         this.selectedItem = item;
      } else if (this.arena.rightPressed) {
         this.arena.rightPressed = false;
         item = this.selectedItem;

         do {
            ++item;
            if (item >= this.itemCounts.length) {
               item = 0;
            }
         } while(this.itemCounts[item] <= 0);

         this.selectedItem = item;
      } else {
         Player3 land;
         int cost;
         if (this.arena.okPressed) {
            this.arena.okPressed = false;
            switch (this.selectedItem) {
               case 0:
                  // Collect the visible, built houses that belong to someone else.
                  this.candidateCount = 0;
                  for (int index = 0; index < this.arena.pieces.length; ++index) {
                     land = this.arena.pieces[index];
                     // A lot qualifies when its position plus the map scroll lies on screen, more
                     // than 16 below the top and clear of 32 on the right and 40 at the bottom. It
                     // must also have positionY 2, the test items 4 and 9 use, a level above 0,
                     // and an owner other than this hero. Unowned lots that still keep a level
                     // qualify too.
                     if (land.x + this.arena.map.offsetX > 0 && land.y + this.arena.map.offsetY > 16 && land.x + this.arena.map.offsetX < this.arena.screenWidth - 32 && land.y + this.arena.map.offsetY < this.arena.screenHeight - 40 && land.positionY == 2 && land.cash > 0 && land.properties != this.positionY + 1) {
                        this.candidateX[this.candidateCount] = land.x;
                        this.candidateY[this.candidateCount] = land.y;
                        ++this.candidateCount;
                     }
                  }

                  this.candidateIndex = 0;
                  this.state = 11;
                  // With no target, the menu closes into a message that returns to state 0 once
                  // confirmed, and the item is not used up. Otherwise state 11 lets the player
                  // choose a lot, and the item is counted down only when updateAction finds that
                  // lot.
                  if (this.candidateCount <= 0) {
                     this.selectedItem = -1;
                     this.candidateCount = 0;
                     this.clearCandidates();
                     this.state = 14;
                     this.nextState = 0;
                     this.message = GameData.noTargetMessages[0];
                     this.phase = 12;
                  }
                  break;
               case 1:
                  // Takes over the lot underfoot for (level × group price) / 2 + 500, the same as
                  // one rent term. For example, level 2 with group price 1000 costs 1500. It is
                  // refused when there is no lot, the lot is already this hero's, or the cost is
                  // not below cash. The previous owner receives nothing.
                  land = this.arena.findPieceAt(this);
                  if (land == null) {
                     this.message = GameData.noTargetMessages[0];
                     this.state = 14;
                     this.nextState = 0;
                     this.phase = 12;
                  } else if (land.properties == this.positionY + 1) {
                     this.message = GameData.noTargetMessages[1];
                     this.state = 14;
                     this.nextState = 0;
                     this.phase = 12;
                  } else {
                     cost = (land.cash * this.arena.randomDelays[land.rank] >> 1) + 500;
                     if (cost >= this.cash) {
                        this.message = GameData.noTargetMessages[2];
                        this.state = 14;
                        this.nextState = 0;
                        this.phase = 12;
                     } else {
                        land.properties = this.positionY + 1;
                        this.cash -= cost;
                        this.speech = GameData.reactions[this.positionY];
                        // The state returns to 0, so the hero can still roll this turn.
                        this.state = 0;
                        this.speech = GameData.dialogues[this.positionY][this.selectedItem];
                        this.phase = 12;
                        --this.itemCounts[1];
                     }
                  }
                  break;
               case 2:
                  // Six choices; handleTargetMenu turns choice n into a walk of exactly n + 1
                  // tiles.
                  this.candidateCount = 6;
                  this.candidateIndex = 0;
                  this.state = 11;
                  this.speech = GameData.dialogues[this.positionY][this.selectedItem];
                  this.phase = 12;
                  break;
               case 3:
                  // Places a marker on a cell next to the hero. The item is counted down even when
                  // placeMarker finds no cell.
                  this.placeMarker();
                  this.state = 0;
                  this.speech = GameData.dialogues[this.positionY][this.selectedItem];
                  this.phase = 12;
                  --this.itemCounts[3];
                  break;
               case 4:
                  // Every positionY 2 lot in the group of the lot underfoot drops to level 0. The
                  // lot itself then moves to group 0, so its later prices use randomDelays[0].
                  land = this.arena.findPieceAt(this);
                  if (land == null) {
                     this.message = GameData.noTargetMessages[0];
                     this.state = 14;
                     this.nextState = 0;
                     this.phase = 0;
                  } else {
                     for (int index = 0; index < this.arena.pieces.length; ++index) {
                        if (this.arena.pieces[index].positionY == 2 && this.arena.pieces[index].rank == land.rank) {
                           this.arena.pieces[index].cash = 0;
                        }
                     }

                     land.rank = 0;
                     this.speech = GameData.dialogues[this.positionY][this.selectedItem];
                     this.state = 0;
                     this.phase = 12;
                     --this.itemCounts[4];
                  }
                  break;
               case 5:
                  // The three choices are the other heroes; handleTargetMenu maps a choice to a
                  // hero index.
                  this.candidateCount = 3;
                  this.candidateIndex = 0;
                  this.state = 11;
                  this.speech = GameData.dialogues[this.positionY][this.selectedItem];
                  this.phase = 12;
                  break;
               case 6:
                  // Swaps 0 with 1 and 2 with 3, so the next walk heads back the way the hero
                  // came.
                  if (this.facing == 3) {
                     this.facing = 2;
                  } else if (this.facing == 2) {
                     this.facing = 3;
                  } else if (this.facing == 1) {
                     this.facing = 0;
                  } else if (this.facing == 0) {
                     this.facing = 1;
                  }

                  this.state = 0;
                  this.speech = GameData.dialogues[this.positionY][this.selectedItem];
                  --this.itemCounts[6];
                  this.phase = 12;
                  break;
               case 7:
                  // With moveTimer at 0, the next state 4 update settles the tile underfoot
                  // without walking.
                  this.moveTimer = 0;
                  this.state = 4;
                  --this.itemCounts[7];
                  this.speech = GameData.dialogues[this.positionY][this.selectedItem];
                  this.phase = 12;
                  break;
               case 8:
                  // Three choices, the other heroes, for the tax applied in handleTargetMenu.
                  this.candidateCount = 3;
                  this.candidateIndex = 0;
                  this.state = 11;
                  this.speech = GameData.dialogues[this.positionY][this.selectedItem];
                  this.phase = 12;
                  break;
               case 9:
                  // Raises the positionY 2 lot underfoot by one level and refuses at 4. A lot of
                  // any other kind changes nothing, and the menu stays open.
                  land = this.arena.findPieceAt(this);
                  if (land == null) {
                     this.message = GameData.noTargetMessages[0];
                     this.state = 14;
                     this.nextState = 0;
                     this.phase = 0;
                  } else if (land.positionY == 2) {
                     if (land.cash == 4) {
                        this.message = GameData.noTargetMessages[3];
                        this.state = 14;
                        this.nextState = 0;
                        this.phase = 12;
                     } else {
                        ++land.cash;
                        --this.itemCounts[9];
                        this.state = 0;
                        this.phase = 12;
                        this.speech = GameData.dialogues[this.positionY][this.selectedItem];
                     }
                  }
            }
         } else if (this.arena.backPressed) {
            // Back leaves the menu without using an item.
            this.arena.backPressed = false;
            this.state = 0;
            this.phase = 0;
         }

      }
   }

   /**
    * The cursor wraps both ways. OK carries out selectedItem on the chosen entry; back returns to
    * state 0 without using the item.
    */
   public void handleTargetMenu() {
      if (this.arena.upPressed) {
         this.arena.upPressed = false;
         --this.candidateIndex;
         if (this.candidateIndex < 0) {
            this.candidateIndex = this.candidateCount - 1;
         }
      } else if (this.arena.rightPressed) {
         this.arena.rightPressed = false;
         ++this.candidateIndex;
         if (this.candidateIndex >= this.candidateCount) {
            this.candidateIndex = 0;
         }
      } else if (this.arena.okPressed) {
         this.arena.okPressed = false;
         switch (this.selectedItem) {
            case 0:
               // The chosen lot is lowered after a 30-call countdown in updateAction. The state 14
               // bubble must be confirmed before that countdown starts.
               this.actionType = 0;
               this.actionDelay = 30;
               this.state = 14;
               this.speech = GameData.dialogues[this.positionY][this.selectedItem];
               this.nextState = 12;
               break;
            case 2:
               // Cursor 0 to 5 becomes a fixed walk of 1 to 6 tiles, which starts after the usual
               // wait in state 7.
               this.moveTimer = this.candidateIndex + 1;
               this.state = 7;
               --this.itemCounts[2];
               break;
            case 5:
               // The list skips the current hero, so shift indices at or after it.
               if (this.candidateIndex >= this.positionY) {
                  ++this.candidateIndex;
               }

               // Both heroes end up with the larger cash. For example, 3000 against 8000 leaves
               // both at 8000.
               if (this.cash > this.arena.heroes[this.candidateIndex].cash) {
                  this.arena.heroes[this.candidateIndex].cash = this.cash;
               } else {
                  this.cash = this.arena.heroes[this.candidateIndex].cash;
               }

               --this.itemCounts[5];
               this.state = 0;
               break;
            case 8:
               // The same shift applies here. For hero 2, entries 0, 1 and 2 map to heroes 0, 1
               // and 3.
               if (this.candidateIndex >= this.positionY) {
                  ++this.candidateIndex;
               }

               int tax = 0;

               // Tax is 200 per level over every lot the target owns, and the target loses half of
               // it. For example, levels 1 and 3 give 800, so the target loses 400. Nothing is
               // added to this hero's cash.
               for (int index = 0; index < this.arena.pieces.length; ++index) {
                  Player3 land = this.arena.pieces[index];
                  if (land.properties == this.candidateIndex + 1) {
                     tax += land.cash * 200;
                  }
               }

               this.arena.heroes[this.candidateIndex].cash -= tax / 2;
               --this.itemCounts[8];
               this.state = 14;
               this.nextState = 0;
               this.message = "查的税款" + tax / 2 + "元";
               break;
            default:
               break;
         }
      } else if (this.arena.backPressed) {
         this.arena.backPressed = false;
         this.state = 0;
         this.phase = 0;
      }

   }

   /**
    * State 12 calls this once per update to run the countdown of the timed action.
    */
   public void updateAction() {
      Player3 land;
      switch (this.actionType) {
         case 0:
            // Acts once the delay drops below zero, so starting from 30 it acts on the 31st call.
            // The chosen lot is looked up by its stored screen position and loses one level. The
            // item is spent only if a lot is found there.
            --this.actionDelay;
            if (this.actionDelay < 0) {
               land = this.findEntityAt(this.candidateX[this.candidateIndex], this.candidateY[this.candidateIndex]);
               if (land != null) {
                  --land.cash;
                  this.selectedItem = -1;
                  this.candidateCount = 0;
                  this.clearCandidates();
                  this.state = 0;
                  --this.itemCounts[0];
               } else {
                  this.state = 0;
               }
            }
            break;
         case 10:
            // After 6 calls, the hero moves to the overlay 15 cell with the same 16-pixel lift as
            // random outcome 0. It is held for 3 days in state 9.
            --this.actionDelay;
            if (this.actionDelay <= 0) {
               for (int row = 0; row < this.arena.map.height; ++row) {
                  for (int col = 0; col < this.arena.map.width; ++col) {
                     if (this.arena.map.overlays[col][row] == 15) {
                        this.x = col * 16 - row * 16;
                        this.y = 8 * row + 8 * col - 16;
                        this.timer = 3;
                     }
                  }
               }

               this.visualMode = 2;
               this.state = 9;
               this.speech = GameData.exclamations[this.positionY];
            }
            break;
         default:
            break;
      }
   }

   /**
    * Advances this hero by one step of its state machine per call, reading the canvas key flags
    * and clearing the ones it handles.
    */
   public void updateState() {
      int turns;
      int next;
      switch (this.state) {
         case 0:
            this.visualMode = 0;
            // The end check comes before any input, so once three heroes are out, state 2 waits
            // for OK.
            if (this.othersAreOut()) {
               this.state = 2;
               this.phase = 2;
               this.visualMode = 1;
            } else if (this.arena.okPressed) {
               this.arena.okPressed = false;
               // OK rolls 1 to 6, then waits in state 7 before walking.
               this.resetMoveTimer(-1);
               this.state = 7;
            } else if (this.arena.backPressed) {
               this.arena.backPressed = false;
               this.state = 8;

               // Back opens the item menu on the first item still held. If none is held, a message
               // is shown and the state stays 0.
               this.selectedItem = -1;
               for (int item = 0; item < this.itemCounts.length; ++item) {
                  if (this.itemCounts[item] >= 1) {
                     this.selectedItem = item;
                     break;
                  }
               }

               if (this.selectedItem == -1) {
                  this.message = GameData.noTargetMessages[3];
                  this.state = 0;
               }
            } else if (this.arena.buttonPressed) {
               // This key is cleared here so the press does not carry into a later state.
               this.arena.buttonPressed = false;
            }
            break;
         case 2:
            // OK or the left soft key leaves the game by setting menuChoice 0 and inGame false;
            // state 3 below does the same.
            if (this.arena.okPressed || this.arena.softLeftPressed) {
               this.arena.okPressed = false;
               this.arena.softLeftPressed = false;
               this.arena.menuChoice = 0;
               this.arena.inGame = false;
            }
            break;
         case 3:
            if (this.arena.okPressed || this.arena.softLeftPressed) {
               this.arena.okPressed = false;
               this.arena.softLeftPressed = false;
               this.arena.menuChoice = 0;
               this.arena.inGame = false;
            }
            break;
         case 4:
            // moveTimer at 0 means the walk is over and the tile gets settled. A marker here comes
            // first, then a lot, then terrain types 1 to 3, then the ride on tiles 47, 48 and 54;
            // otherwise the turn ends.
            if (this.moveTimer == 0) {
               if (this.consumeMarker()) {
                  this.state = 12;
                  this.actionType = 10;
                  this.actionDelay = 6;
               } else {
                  this.state = 14;
                  // A lot leads first to the prompt in state 14; nothing is charged until state 5.
                  if (this.arena.findPieceAt(this) != null) {
                     this.nextState = 5;
                     this.phase = 0;
                  } else if (this.arena.getTerrainType(this) <= 3 && this.arena.getTerrainType(this) > 0) {
                     this.state = 15;
                     this.message = null;
                     this.phase = 0;
                     this.nextState = 6;
                  } else {
                     int tile = this.getTileAt(this.x, this.y);
                     this.state = tile == 47 || tile == 48 || tile == 54 ? 13 : 6;
                  }
               }
            } else {
               this.updatePosition();
            }

            // A step counts only while standing, so a roll of 3 takes three completed slides. The
            // settle branch also runs with phase 0, which leaves moveTimer at -1 until the next
            // roll sets it.
            if (this.phase == 0) {
               --this.moveTimer;
            }
            break;
         case 5: {
            // Settles after the prompt: the hero's own lot is upgraded, an unowned lot is bought,
            // and another owner's lot charges rent. Each of these ends in state 6. With no lot
            // underfoot the state stays 5.
            Player3 land = this.arena.findPieceAt(this);
            if (land != null) {
               if (land.properties == this.positionY + 1) {
                  this.upgradeHouse(land);
               } else if (land.properties == 0) {
                  this.buyHouse(land);
               } else {
                  this.payRent(land);
               }
            }
            break;
         }
         case 6:
            // On the first call the turn passes to the next hero. After more than 10 calls this
            // hero returns to state 0 to wait for its next turn.
            ++this.timer;
            this.visualMode = 0;
            if (this.timer == 1) {
               // Pass the turn to the next hero that is not bankrupt.
               turns = 0;

               // heroIndex steps forward and wraps from 4 to 0, skipping heroes in state 3. At
               // most five steps are taken, so it stops even if every hero is out. For example,
               // from 3 it tries 0, and if hero 0 is out it moves on to 1.
               do {
                  next = this.arena.heroIndex + 1;
                  this.arena.heroIndex = next;
                  if (next == 4) {
                     this.arena.heroIndex = 0;
                  }

                  ++turns;
               } while(turns <= 4 && this.arena.heroes[this.arena.heroIndex].state == 3);

               // A day passes each time the turn comes round to playerHero.
               if (this.arena.heroIndex == this.arena.playerHero) {
                  ++this.arena.dayNumber;
               }

               // Both message sources are cleared so the next hero starts without old text.
               this.arena.messageLines = null;
               this.message = null;
            }

            if (this.timer > 10) {
               this.state = 0;
               this.phase = 0;
               this.timer = 0;
            }

            this.popupType = 0;
            break;
         case 7:
            ++this.timer;
            // The hero waits 36 calls before walking, and the prompt answer is reset to yes.
            if (this.timer > 35) {
               this.state = 4;
               this.phase = 0;
               this.buildMode = true;
               this.timer = 0;
            }
            break;
         case 8:
            this.handleItemMenu();
            break;
         case 9:
            // timer at 0 ends the hold. The hero is placed on the tile 9 cell, the last in scan
            // order and at the tile's own y, and returns to state 0 facing 0 or 3 by frame parity.
            if (this.timer == 0) {
               this.visualMode = 1;

               for (int row = 0; row < this.arena.map.height; ++row) {
                  for (int col = 0; col < this.arena.map.width; ++col) {
                     if (this.arena.map.tiles[col][row] == 9) {
                        this.x = col * 16 - row * 16;
                        this.y = 8 * row + 8 * col;
                        this.state = 0;
                        this.phase = 0;
                        if (this.arena.frameCount % 2 == 0) {
                           this.facing = 0;
                        } else {
                           this.facing = 3;
                        }
                     }
                  }
               }
            } else {
               // While held, every second call takes a day off and passes the turn with the same
               // loop as state 6. The break leaves the switch, so the bubble is rebuilt only on
               // the calls in between.
               this.visualMode = 2;
               ++this.stepCounter;
               if (this.stepCounter > 1) {
                  this.stepCounter = 0;
                  --this.timer;
                  turns = 0;

                  do {
                     next = this.arena.heroIndex + 1;
                     this.arena.heroIndex = next;
                     if (next == 4) {
                        this.arena.heroIndex = 0;
                     }

                     ++turns;
                  } while(turns <= 4 && this.arena.heroes[this.arena.heroIndex].state == 3);

                  if (this.arena.heroIndex == this.arena.playerHero) {
                     ++this.arena.dayNumber;
                  }
                  break;
               }

               // The bubble shows the days left, then the per-hero text.
               this.speech = "还剩" + this.timer + "天" + "\n";
               this.speech = this.speech + GameData.lockerEvents[this.positionY];
            }
            break;
         case 10:
            // Same as state 9, with tile 7 as the release cell, facing 0 or 2, and the
            // captureEvents text.
            if (this.timer == 0) {
               this.visualMode = 1;

               for (int row = 0; row < this.arena.map.height; ++row) {
                  for (int col = 0; col < this.arena.map.width; ++col) {
                     if (this.arena.map.tiles[col][row] == 7) {
                        this.x = col * 16 - row * 16;
                        this.y = 8 * row + 8 * col;
                        this.state = 0;
                        this.phase = 0;
                        if (this.arena.frameCount % 2 == 0) {
                           this.facing = 0;
                        } else {
                           this.facing = 2;
                        }
                     }
                  }
               }
            } else {
               this.visualMode = 2;
               ++this.stepCounter;
               if (this.stepCounter > 1) {
                  this.stepCounter = 0;
                  --this.timer;
                  turns = 0;

                  do {
                     next = this.arena.heroIndex + 1;
                     this.arena.heroIndex = next;
                     if (next == 4) {
                        this.arena.heroIndex = 0;
                     }

                     ++turns;
                  } while(turns <= 4 && this.arena.heroes[this.arena.heroIndex].state == 3);

                  if (this.arena.heroIndex == this.arena.playerHero) {
                     ++this.arena.dayNumber;
                  }
                  break;
               }

               this.speech = "还剩" + this.timer + "天" + "\n";
               this.speech = this.speech + GameData.captureEvents[this.positionY];
            }
            break;
         case 11:
            this.handleTargetMenu();
            break;
         case 12:
            this.updateAction();
            break;
         case 13:
            // Up or right flips the answer. OK with yes pays 400, jumps between tile 47 or 48 and
            // tile 54, and turns the hero around. OK with no ends the turn.
            if (this.arena.upPressed) {
               this.arena.upPressed = false;
               this.buildMode = !this.buildMode;
            } else if (this.arena.rightPressed) {
               this.arena.rightPressed = false;
               this.buildMode = !this.buildMode;
            } else if (this.arena.okPressed) {
               this.arena.okPressed = false;
               if (this.buildMode) {
                  // The 400 is charged before any destination is looked up. State 6 is set only if
                  // the scan finds a destination cell, and with several matches the hero ends on
                  // the last one.
                  this.cash -= 400;
                  switch (this.getTileAt(this.x, this.y)) {
                     case 47:
                     case 48:
                        for (int row = 0; row < this.arena.map.height; ++row) {
                           for (int col = 0; col < this.arena.map.width; ++col) {
                              if (this.arena.map.tiles[col][row] == 54) {
                                 this.x = col * 16 - row * 16;
                                 this.y = 8 * row + 8 * col;
                                 this.state = 6;
                                 this.phase = 0;
                              }
                           }
                        }
                        break;
                     case 54:
                        for (int row = 0; row < this.arena.map.height; ++row) {
                           for (int col = 0; col < this.arena.map.width; ++col) {
                              if (this.arena.map.tiles[col][row] == 47) {
                                 this.x = col * 16 - row * 16;
                                 this.y = 8 * row + 8 * col;
                                 this.state = 6;
                                 this.phase = 0;
                              }
                           }
                        }
                        break;
                     default:
                        break;
                  }

                  if (this.facing == 3) {
                     this.facing = 2;
                  } else if (this.facing == 2) {
                     this.facing = 3;
                  } else if (this.facing == 1) {
                     this.facing = 0;
                  } else if (this.facing == 0) {
                     this.facing = 1;
                  }
               } else {
                  this.state = 6;
                  this.phase = 0;
               }
            }
            break;
         case 14:
            // The confirmation screen; what it shows and how it exits depend on nextState.
            switch (this.nextState) {
               case 0:
                  // A plain message; OK returns to waiting for a roll.
                  if (this.arena.okPressed) {
                     this.arena.okPressed = false;
                     this.state = this.nextState;
                  }
                  break;
               case 5: {
                  // The message is rebuilt on every call from current prices, so it follows any
                  // price change. Nothing is charged here; state 5 does that.
                  Player3 land = this.arena.findPieceAt(this);
                  if (land != null) {
                     if (land.properties == this.positionY + 1) {
                        if (land.cash < 4) {
                           // An upgrade is offered only below level 4 and when cash is strictly
                           // above the price, the same test upgradeHouse makes. For example, level
                           // 1 with group price 1000 shows 1750.
                           if (this.cash > (500 + this.arena.randomDelays[land.rank] * (land.cash + 2)) / 2) {
                              this.popupType = 2;
                              this.message = this.arena.getCampName(this.positionY) + "升级房屋需花费：" + (500 + this.arena.randomDelays[land.rank] * (land.cash + 2)) / 2;
                              if (this.arena.upPressed) {
                                 this.arena.upPressed = false;
                                 this.buildMode = !this.buildMode;
                              } else if (this.arena.rightPressed) {
                                 this.arena.rightPressed = false;
                                 this.buildMode = !this.buildMode;
                              } else if (this.arena.okPressed) {
                                 this.arena.okPressed = false;
                                 // Yes goes on to state 5, which pays; no ends the turn.
                                 if (this.buildMode) {
                                    this.state = this.nextState;
                                 } else {
                                    this.state = 6;
                                    this.phase = 0;
                                 }
                              }
                           } else {
                              this.message = "升级房屋需花费：" + (500 + this.arena.randomDelays[land.rank] * (land.cash + 2)) / 2 + " 金钱不足";
                              if (this.arena.okPressed) {
                                 this.arena.okPressed = false;
                                 this.state = 6;
                                 this.phase = 0;
                              }
                           }
                        } else {
                           this.message = "房屋已到顶级";
                           if (this.arena.okPressed) {
                              this.arena.okPressed = false;
                              this.state = 6;
                              this.phase = 0;
                           }
                        }
                     } else if (land.properties == 0) {
                        // The buy price uses level + 1, as in buyHouse. For example, group price
                        // 800 on a level 0 lot shows (500 + 800) / 2 = 650.
                        if (this.cash > (500 + this.arena.randomDelays[land.rank] * (land.cash + 1)) / 2) {
                           this.popupType = 1;
                           this.message = this.arena.getCampName(this.positionY) + "购买需花费：" + (500 + this.arena.randomDelays[land.rank] * (land.cash + 1)) / 2;
                           if (this.arena.upPressed) {
                              this.arena.upPressed = false;
                              this.buildMode = !this.buildMode;
                           } else if (this.arena.rightPressed) {
                              this.arena.rightPressed = false;
                              this.buildMode = !this.buildMode;
                           } else if (this.arena.okPressed) {
                              this.arena.okPressed = false;
                              if (this.buildMode) {
                                 this.state = this.nextState;
                              } else {
                                 this.state = 6;
                                 this.phase = 0;
                              }
                           }
                        } else {
                           this.message = "购买需花费：" + (500 + this.arena.randomDelays[land.rank] * (land.cash + 1)) / 2 + "金钱不足";
                           if (this.arena.okPressed) {
                              this.arena.okPressed = false;
                              this.state = 6;
                              this.phase = 0;
                           }
                        }
                     } else {
                        this.popupType = 0;
                        // An owner held in state 9 or 10 collects nothing. Confirming ends the
                        // turn, and payRent is never called.
                        if (this.arena.heroes[land.properties - 1].state == 9) {
                           this.rentDue = 0;
                           this.message = this.arena.getCampName(land.properties - 1) + "病了，免费通过";
                           this.visualMode = 1;
                           if (this.arena.okPressed) {
                              this.arena.okPressed = false;
                              this.speech = GameData.encouragements[this.positionY];
                              this.state = 6;
                              this.phase = 0;
                           }
                        } else if (this.arena.heroes[land.properties - 1].state == 10) {
                           this.rentDue = 0;
                           this.message = this.arena.getCampName(land.properties - 1) + "在服刑，免费通过";
                           this.visualMode = 1;
                           if (this.arena.okPressed) {
                              this.arena.okPressed = false;
                              this.speech = GameData.encouragements[this.positionY];
                              this.state = 6;
                              this.phase = 0;
                           }
                        } else {
                           // Same rent sum as payRent, computed here only for display; payRent
                           // recomputes it when state 5 runs. The stepCount marks are set again on
                           // every call while this prompt is shown.
                           this.rentDue = 0;
                           if (land.cash != 0) {
                              for (int index = 0; index < this.arena.pieces.length; ++index) {
                                 if (this.arena.pieces[index].rank == land.rank && this.arena.pieces[index].cash != 0 && this.arena.pieces[index].properties == land.properties) {
                                    this.rentDue += (this.arena.pieces[index].cash * this.arena.randomDelays[land.rank] >> 1) + 500;
                                    this.arena.pieces[index].stepCount = 11;
                                 }
                              }
                           } else {
                              this.rentDue = this.arena.randomDelays[land.rank] / 2;
                           }

                           this.message = "付给" + this.arena.getCampName(land.properties - 1) + this.rentDue + "元";
                           if (this.arena.okPressed) {
                              this.arena.okPressed = false;
                              this.state = this.nextState;
                              // Rent below 1500 takes the first bubble table. 1500 or more takes
                              // the second and sets visualMode 2.
                              if (this.rentDue < 1500) {
                                 this.speech = GameData.boardEvents[0][this.positionY];
                              } else {
                                 this.visualMode = 2;
                                 this.speech = GameData.boardEvents[1][this.positionY];
                              }
                           }
                        }
                     }
                  } else {
                     // With no lot underfoot, the prompt passes straight to nextState.
                     this.state = this.nextState;
                  }
                  break;
               }
               default:
                  // Any other nextState waits for OK before it is entered. For example, nextState
                  // 12 then starts the item 0 countdown.
                  if (this.arena.okPressed) {
                     this.arena.okPressed = false;
                     this.state = this.nextState;
                  }
                  break;
            }
            break;
         case 15:
            // A null message marks a tile event not yet applied. Type 1 applies a random event
            // that sets its own message and nextState, and type 3 grants an item and ends the turn
            // once confirmed. Type 2 does nothing and keeps message null, so this switch runs
            // again each call until OK is pressed. Any other type leaves at once.
            if (this.message == null) {
               switch (this.arena.getTerrainType(this)) {
                  case 1:
                     this.applyRandomEvent();
                     break;
                  case 2:
                     break;
                  case 3:
                     this.grantRandomItem();
                     this.nextState = 6;
                     break;
                  default:
                     this.state = this.nextState;
                     break;
               }
            }

            // OK leaves for nextState, which a random event may have changed to 9 or 10.
            if (this.arena.okPressed) {
               this.arena.okPressed = false;
               this.state = this.nextState;
            }
            break;
         default:
            break;
      }

   }

   /**
    * Same state machine as updateState with fewer key presses. State 0 rolls at once without
    * checking othersAreOut, state 3 only passes the turn on OK, state 6 waits more than 15 calls,
    * and the lot prompt only waits for OK.
    */
   public void updateStateLite() {
      int turns;
      int next;
      switch (this.state) {
         case 0:
            this.visualMode = 0;
            this.resetMoveTimer(-1);
            this.state = 7;
            break;
         case 1:
         case 2:
         default:
            break;
         case 3:
            // A hero that is out hands the turn on each time OK is pressed.
            if (this.arena.okPressed) {
               this.arena.okPressed = false;
               turns = 0;

               do {
                  next = this.arena.heroIndex + 1;
                  this.arena.heroIndex = next;
                  if (next == 4) {
                     this.arena.heroIndex = 0;
                  }

                  ++turns;
               } while(turns <= 4 && this.arena.heroes[this.arena.heroIndex].state == 3);

               if (this.arena.heroIndex == this.arena.playerHero) {
                  ++this.arena.dayNumber;
               }

               this.arena.messageLines = null;
               this.message = null;
            }
            break;
         case 4:
            // Walking and settling work as in updateState.
            if (this.moveTimer == 0) {
               if (this.consumeMarker()) {
                  this.state = 12;
                  this.actionType = 10;
                  this.actionDelay = 6;
               } else {
                  this.state = 14;
                  if (this.arena.findPieceAt(this) != null) {
                     this.nextState = 5;
                     this.phase = 0;
                  } else if (this.arena.getTerrainType(this) <= 3 && this.arena.getTerrainType(this) > 0) {
                     this.state = 15;
                     this.message = null;
                     this.phase = 0;
                     this.nextState = 6;
                  } else {
                     int tile = this.getTileAt(this.x, this.y);
                     this.state = tile == 47 || tile == 48 || tile == 54 ? 13 : 6;
                  }
               }
            } else {
               this.updatePosition();
            }

            if (this.phase == 0) {
               --this.moveTimer;
            }
            break;
         case 5: {
            Player3 land = this.arena.findPieceAt(this);
            if (land != null) {
               if (land.properties == this.positionY + 1) {
                  this.upgradeHouse(land);
               } else if (land.properties == 0) {
                  this.buyHouse(land);
               } else {
                  this.payRent(land);
               }
            }
            break;
         }
         case 6:
            ++this.timer;
            this.visualMode = 0;
            if (this.timer == 1) {
               turns = 0;

               do {
                  next = this.arena.heroIndex + 1;
                  this.arena.heroIndex = next;
                  if (next == 4) {
                     this.arena.heroIndex = 0;
                  }

                  ++turns;
               } while(turns <= 4 && this.arena.heroes[this.arena.heroIndex].state == 3);

               if (this.arena.heroIndex == this.arena.playerHero) {
                  ++this.arena.dayNumber;
               }

               this.arena.messageLines = null;
               this.message = null;
            }

            // This method waits more than 15 calls before returning to state 0.
            if (this.timer > 15) {
               this.state = 0;
               this.phase = 0;
               this.timer = 0;
            }

            this.popupType = 0;
            break;
         case 7:
            ++this.timer;
            if (this.timer > 35) {
               this.state = 4;
               this.phase = 0;
               this.buildMode = true;
               this.timer = 0;
            }
            break;
         case 8:
            this.handleItemMenu();
            break;
         case 9:
            // The holding states work as in updateState.
            if (this.timer == 0) {
               this.visualMode = 1;

               for (int row = 0; row < this.arena.map.height; ++row) {
                  for (int col = 0; col < this.arena.map.width; ++col) {
                     if (this.arena.map.tiles[col][row] == 9) {
                        this.x = col * 16 - row * 16;
                        this.y = 8 * row + 8 * col;
                        this.state = 0;
                        this.phase = 0;
                        if (this.arena.frameCount % 2 == 0) {
                           this.facing = 0;
                        } else {
                           this.facing = 3;
                        }
                     }
                  }
               }
            } else {
               this.visualMode = 2;
               ++this.stepCounter;
               if (this.stepCounter > 1) {
                  this.stepCounter = 0;
                  --this.timer;
                  turns = 0;

                  do {
                     next = this.arena.heroIndex + 1;
                     this.arena.heroIndex = next;
                     if (next == 4) {
                        this.arena.heroIndex = 0;
                     }

                     ++turns;
                  } while(turns <= 4 && this.arena.heroes[this.arena.heroIndex].state == 3);

                  if (this.arena.heroIndex == this.arena.playerHero) {
                     ++this.arena.dayNumber;
                  }
                  break;
               }

               this.speech = "还剩" + this.timer + "天" + "\n";
               this.speech = this.speech + GameData.lockerEvents[this.positionY];
            }
            break;
         case 10:
            if (this.timer == 0) {
               this.visualMode = 1;

               for (int row = 0; row < this.arena.map.height; ++row) {
                  for (int col = 0; col < this.arena.map.width; ++col) {
                     if (this.arena.map.tiles[col][row] == 7) {
                        this.x = col * 16 - row * 16;
                        this.y = 8 * row + 8 * col;
                        this.state = 0;
                        this.phase = 0;
                        if (this.arena.frameCount % 2 == 0) {
                           this.facing = 0;
                        } else {
                           this.facing = 2;
                        }
                     }
                  }
               }
            } else {
               this.visualMode = 2;
               ++this.stepCounter;
               if (this.stepCounter > 1) {
                  this.stepCounter = 0;
                  --this.timer;
                  turns = 0;

                  do {
                     next = this.arena.heroIndex + 1;
                     this.arena.heroIndex = next;
                     if (next == 4) {
                        this.arena.heroIndex = 0;
                     }

                     ++turns;
                  } while(turns <= 4 && this.arena.heroes[this.arena.heroIndex].state == 3);

                  if (this.arena.heroIndex == this.arena.playerHero) {
                     ++this.arena.dayNumber;
                  }
                  break;
               }

               this.speech = "还剩" + this.timer + "天" + "\n";
               this.speech = this.speech + GameData.captureEvents[this.positionY];
            }
            break;
         case 11:
            this.handleTargetMenu();
            break;
         case 12:
            this.updateAction();
            break;
         case 13:
            // The ride prompt works as in updateState.
            if (this.arena.upPressed) {
               this.arena.upPressed = false;
               this.buildMode = !this.buildMode;
            } else if (this.arena.rightPressed) {
               this.arena.rightPressed = false;
               this.buildMode = !this.buildMode;
            } else if (this.arena.okPressed) {
               this.arena.okPressed = false;
               if (this.buildMode) {
                  this.cash -= 400;
                  switch (this.getTileAt(this.x, this.y)) {
                     case 47:
                     case 48:
                        for (int row = 0; row < this.arena.map.height; ++row) {
                           for (int col = 0; col < this.arena.map.width; ++col) {
                              if (this.arena.map.tiles[col][row] == 54) {
                                 this.x = col * 16 - row * 16;
                                 this.y = 8 * row + 8 * col;
                                 this.state = 6;
                                 this.phase = 0;
                              }
                           }
                        }
                        break;
                     case 54:
                        for (int row = 0; row < this.arena.map.height; ++row) {
                           for (int col = 0; col < this.arena.map.width; ++col) {
                              if (this.arena.map.tiles[col][row] == 47) {
                                 this.x = col * 16 - row * 16;
                                 this.y = 8 * row + 8 * col;
                                 this.state = 6;
                                 this.phase = 0;
                              }
                           }
                        }
                        break;
                     default:
                        break;
                  }

                  if (this.facing == 3) {
                     this.facing = 2;
                  } else if (this.facing == 2) {
                     this.facing = 3;
                  } else if (this.facing == 1) {
                     this.facing = 0;
                  } else if (this.facing == 0) {
                     this.facing = 1;
                  }
               } else {
                  this.state = 6;
                  this.phase = 0;
               }
            }
            break;
         case 14:
            // Only nextState 5 is handled. Any other nextState leaves the hero in state 14 under
            // this method.
            switch (this.nextState) {
               case 5: {
                  Player3 land = this.arena.findPieceAt(this);
                  if (land != null) {
                     if (land.properties == this.positionY + 1) {
                        if (land.cash < 4) {
                           // The upgrade and buy prompts only show the price and go to state 5 on
                           // OK. There is no yes/no choice and no cash check here, so upgradeHouse
                           // or buyHouse decides whether the price can be paid. A lot at level 4
                           // ends the turn at once.
                           this.message = this.arena.getCampName(this.positionY) + "升级房屋花费：" + (500 + this.arena.randomDelays[land.rank] * (land.cash + 2)) / 2;
                           if (this.arena.okPressed) {
                              this.arena.okPressed = false;
                              this.state = this.nextState;
                           }
                        } else {
                           this.state = 6;
                           this.phase = 0;
                        }
                     } else if (land.properties == 0) {
                        this.message = this.arena.getCampName(this.positionY) + "购买花费：" + (500 + this.arena.randomDelays[land.rank] * (land.cash + 1)) / 2;
                        if (this.arena.okPressed) {
                           this.arena.okPressed = false;
                           this.state = this.nextState;
                        }
                     } else {
                        // An owner held in state 9 or 10 collects nothing, as in updateState. The
                        // break leaves the inner switch, skipping the rent branch.
                        if (this.arena.heroes[land.properties - 1].state == 9) {
                           this.rentDue = 0;
                           this.message = this.arena.getCampName(land.properties - 1) + "病了，免费通过";
                           this.visualMode = 1;
                           if (this.arena.okPressed) {
                              this.arena.okPressed = false;
                              this.speech = GameData.encouragements[this.positionY];
                              this.state = 6;
                              this.phase = 0;
                           }
                           break;
                        }

                        if (this.arena.heroes[land.properties - 1].state == 10) {
                           this.rentDue = 0;
                           this.message = this.arena.getCampName(land.properties - 1) + "在服刑，免费通过";
                           this.visualMode = 1;
                           if (this.arena.okPressed) {
                              this.arena.okPressed = false;
                              this.speech = GameData.encouragements[this.positionY];
                              this.state = 6;
                              this.phase = 0;
                           }
                           break;
                        }

                        // Rent preview; payRent recomputes it after confirmation.
                        this.rentDue = 0;
                        if (land.cash != 0) {
                           for (int index = 0; index < this.arena.pieces.length; ++index) {
                              if (this.arena.pieces[index].rank == land.rank && this.arena.pieces[index].cash != 0 && this.arena.pieces[index].properties == land.properties) {
                                 this.rentDue += (this.arena.pieces[index].cash * this.arena.randomDelays[land.rank] >> 1) + 500;
                                 this.arena.pieces[index].stepCount = 11;
                              }
                           }
                        } else {
                           this.rentDue = this.arena.randomDelays[land.rank] / 2;
                        }

                        this.message = "付给" + this.arena.getCampName(land.properties - 1) + this.rentDue + "元";
                        if (this.arena.okPressed) {
                           this.arena.okPressed = false;
                           this.state = this.nextState;
                           if (this.rentDue < 1500) {
                              this.speech = GameData.boardEvents[0][this.positionY];
                           } else {
                              this.visualMode = 2;
                              this.speech = GameData.boardEvents[1][this.positionY];
                           }
                        }
                     }
                  } else {
                     this.state = this.nextState;
                  }
                  break;
               }
               default:
                  break;
            }
            break;
         case 15:
            // Tile events work as in updateState.
            if (this.message == null) {
               switch (this.arena.getTerrainType(this)) {
                  case 1:
                     this.applyRandomEvent();
                     break;
                  case 2:
                     break;
                  case 3:
                     this.grantRandomItem();
                     this.nextState = 6;
                     break;
                  default:
                     this.state = this.nextState;
                     break;
               }
            }

            if (this.arena.okPressed) {
               this.arena.okPressed = false;
               this.state = this.nextState;
            }
      }

   }

   // The screen position is converted to the map's row and column first.
   private boolean canMoveLeft() {
      // row = (y/8 - x/16) >> 1 and col = (x/16 + y/8) >> 1 undo the grid placement. For example,
      // x = 16 and y = 40 give row (5 - 1) >> 1 = 2 and col (1 + 5) >> 1 = 3.
      int row = this.y / 8 - this.x / 16 >> 1;
      int col = this.x / 16 + this.y / 8 >> 1;
      // A cell with row or column 0 fails the bounds test and counts as blocked. Otherwise a
      // negative tile at row - 1, the (+16, -8) step of facing 1, blocks the move.
      if (row + 1 <= this.arena.map.height && row - 1 >= 0 && col + 1 <= this.arena.map.width && col - 1 >= 0) {
         if (this.arena.map.tiles[col][row - 1] < 0) {
            return false;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Checks row + 1, the (-16, +8) step of facing 0.
    */
   private boolean canMoveRight() {
      int row = this.y / 8 - this.x / 16 >> 1;
      int col = this.x / 16 + this.y / 8 >> 1;
      if (row + 1 <= this.arena.map.height && row - 1 >= 0 && col + 1 <= this.arena.map.width && col - 1 >= 0) {
         if (this.arena.map.tiles[col][row + 1] < 0) {
            return false;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Checks column - 1, the (-16, -8) step of facing 3.
    */
   private boolean canMoveUp() {
      int row = this.y / 8 - this.x / 16 >> 1;
      int col = this.x / 16 + this.y / 8 >> 1;
      if (row + 1 <= this.arena.map.height && row - 1 >= 0 && col + 1 <= this.arena.map.width && col - 1 >= 0) {
         if (this.arena.map.tiles[col - 1][row] < 0) {
            return false;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Checks column + 1, the (+16, +8) step of facing 2.
    */
   private boolean canMoveDown() {
      int row = this.y / 8 - this.x / 16 >> 1;
      int col = this.x / 16 + this.y / 8 >> 1;
      if (row + 1 <= this.arena.map.height && row - 1 >= 0 && col + 1 <= this.arena.map.width && col - 1 >= 0) {
         if (this.arena.map.tiles[col + 1][row] < 0) {
            return false;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Looks for a piece at exactly this screen position. The last match in pieces wins, and the
    * result is null if none matches.
    */
   public Player3 findEntityAt(int x, int y) {
      Player3 found = null;

      for (int index = 0; index < this.arena.pieces.length; ++index) {
         if (this.arena.pieces[index].x == x && this.arena.pieces[index].y == y) {
            found = this.arena.pieces[index];
         }
      }

      return found;
   }

   // Returns the tile under this hero; the arguments are not used.
   public int getTileAt(int x, int y) {
      // Positions that fail the same bounds test as the canMove methods give -1.
      int row = this.y / 8 - this.x / 16 >> 1;
      int col = this.x / 16 + this.y / 8 >> 1;
      if (row + 1 <= this.arena.map.height && row - 1 >= 0 && col + 1 <= this.arena.map.width && col - 1 >= 0) {
         return this.arena.map.tiles[col][row];
      } else {
         return -1;
      }
   }

   /**
    * Writes -50 into both coordinate arrays for the first itemCounts.length entries, so a later
    * lookup at an unfilled slot searches for a piece at (-50, -50).
    */
   private void clearCandidates() {
      for (int index = 0; index < this.itemCounts.length; ++index) {
         this.candidateX[index] = -50;
         this.candidateY[index] = -50;
      }

   }

   /**
    * Tries the cell behind the hero first, then the two side cells, and places one marker on the
    * first whose tile is above 0. For example, facing 0 walks toward row + 1, so row - 1 is tried
    * first. Nothing is placed if all three fail or the hero fails the bounds test.
    */
   private void placeMarker() {
      int row = this.y / 8 - this.x / 16 >> 1;
      int col = this.x / 16 + this.y / 8 >> 1;
      if (row + 1 <= this.arena.map.height && row - 1 >= 0 && col + 1 <= this.arena.map.width && col - 1 >= 0) {
         switch (this.facing) {
            case 0:
               if (this.arena.map.tiles[col][row - 1] > 0) {
                  this.spawnMarker(col, row - 1);
               } else if (this.arena.map.tiles[col - 1][row] > 0) {
                  this.spawnMarker(col - 1, row);
               } else {
                  if (this.arena.map.tiles[col + 1][row] <= 0) {
                     return;
                  }

                  this.spawnMarker(col + 1, row);
               }
               break;
            case 1:
               if (this.arena.map.tiles[col][row + 1] > 0) {
                  this.spawnMarker(col, row + 1);
               } else if (this.arena.map.tiles[col - 1][row] > 0) {
                  this.spawnMarker(col - 1, row);
               } else {
                  if (this.arena.map.tiles[col + 1][row] <= 0) {
                     return;
                  }

                  this.spawnMarker(col + 1, row);
               }
               break;
            case 2:
               if (this.arena.map.tiles[col - 1][row] > 0) {
                  this.spawnMarker(col - 1, row);
               } else if (this.arena.map.tiles[col][row - 1] > 0) {
                  this.spawnMarker(col, row - 1);
               } else {
                  if (this.arena.map.tiles[col][row + 1] <= 0) {
                     return;
                  }

                  this.spawnMarker(col, row + 1);
               }
               break;
            case 3:
               if (this.arena.map.tiles[col + 1][row] > 0) {
                  this.spawnMarker(col + 1, row);
               } else if (this.arena.map.tiles[col][row - 1] > 0) {
                  this.spawnMarker(col, row - 1);
               } else {
                  if (this.arena.map.tiles[col][row + 1] <= 0) {
                     return;
                  }

                  this.spawnMarker(col, row + 1);
               }
         }

      }
   }

   /**
    * Takes a piece from findFreePiece and gives it positionY 4. It is placed 2 pixels above the
    * cell's grid y (+8 - 10); consumeMarker undoes the same offset when matching.
    */
   private void spawnMarker(int col, int row) {
      Entity marker = this.arena.findFreePiece();
      marker.positionY = 4;
      marker.x = col * 16 - row * 16;
      marker.y = 8 * row + 8 * col + 8 - 10;
   }

   /**
    * Matches a positionY 4 piece whose x equals the hero's x and whose y, with the offset undone,
    * equals the hero's y. The first match is set to positionY 0, so it fires only once.
    */
   private boolean consumeMarker() {
      for (int index = 0; index < this.arena.pieces.length; ++index) {
         Entity marker = this.arena.pieces[index];
         if (marker.x == this.x && marker.y - 8 + 10 == this.y && marker.positionY == 4) {
            marker.positionY = 0;
            return true;
         }
      }

      return false;
   }

   // True once at least three heroes are out of the game (state 3).
   public boolean othersAreOut() {
      // This hero is counted as well. For example, heroes in states 3, 3, 3 and 0 give a count of
      // 3 and true.
      int count = 0;

      for (int index = 0; index < this.arena.heroes.length; ++index) {
         if (this.arena.heroes[index].state == 3) {
            ++count;
         }
      }

      if (count >= 3) {
         return true;
      } else {
         return false;
      }
   }
}
