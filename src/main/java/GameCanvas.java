import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The one screen of the game and its loop. A thread ticks about 12 times a second: out of a game
 * it runs the menu and the choice of hero; in a game it advances the hero whose turn it is
 * (updateState for the player's hero, updateStateLite for the others) and keeps that hero in the
 * middle of the screen. Keys only set the flags that the states read and clear.
 */
public class GameCanvas extends Canvas implements Runnable {
   private static GameCanvas instance;
   // Free slots after the lots, for the markers that card 3 places.
   private static final int SPARE_PIECES = 8;
   public Random random = new Random();
   public TileMap map;
   public Player2[] heroes;
   /**
    * The lots of the map (positionY 2), then free slots (positionY 0) for markers.
    */
   public Player3[] pieces;
   /**
    * The base price R of each street, indexed by a lot's rank.
    */
   public int[] randomDelays;
   public int frameCount;
   public int screenWidth;
   public int screenHeight;
   public int heroIndex;
   public int playerHero;
   public int dayNumber;
   public int menuChoice;
   public boolean inGame;
   /**
    * The current hero's message cut to the screen width; null asks paint to cut it again.
    */
   public String[] messageLines;
   public boolean upPressed;
   public boolean rightPressed;
   public boolean okPressed;
   public boolean backPressed;
   public boolean buttonPressed;
   public boolean softLeftPressed;
   private boolean choosingHero;
   private String cutMessage;
   // What each hero last said, and the frame it was first seen.
   private String[] spoken = new String[4];
   private int[] spokenFrame = new int[4];
   private Font font;

   public static GameCanvas getInstance() {
      if (instance == null) {
         instance = new GameCanvas();
      }
      return instance;
   }

   private GameCanvas() {
      this.setFullScreenMode(true);
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      new Thread(this).start();
   }

   public void run() {
      while (true) {
         long start = System.currentTimeMillis();
         if (this.inGame) {
            ++this.frameCount;
            if (this.heroIndex == this.playerHero) {
               this.heroes[this.heroIndex].updateState();
            } else {
               this.heroes[this.heroIndex].updateStateLite();
            }
            Player2 hero = this.heroes[this.heroIndex];
            this.map.offsetX = this.screenWidth / 2 - 16 - hero.x;
            this.map.offsetY = this.screenHeight / 2 - 8 - hero.y;
         } else {
            this.updateMenu();
         }
         this.repaint();
         try {
            Thread.sleep(Math.max(10, 83 - (System.currentTimeMillis() - start)));
         } catch (InterruptedException e) {
            return;
         }
      }
   }

   // Up and right move the highlight, OK takes it, back leaves the choice of hero.
   private void updateMenu() {
      if (this.upPressed || this.rightPressed) {
         if (this.choosingHero) {
            this.playerHero = (this.playerHero + (this.upPressed ? 3 : 1)) % 4;
         } else {
            this.menuChoice = 1 - this.menuChoice;
         }
         this.upPressed = false;
         this.rightPressed = false;
      } else if (this.okPressed) {
         this.okPressed = false;
         if (this.choosingHero) {
            this.choosingHero = false;
            this.newGame();
         } else if (this.menuChoice == 0) {
            this.choosingHero = true;
         } else {
            ElfForever.midlet.notifyDestroyed();
         }
      } else if (this.backPressed) {
         this.backPressed = false;
         this.choosingHero = false;
      }
   }

   private void newGame() {
      this.map = new TileMap("/map0.dat");
      this.map.loadTiles("/tiles.png", 61);
      this.heroes = new Player2[4];
      Vector lots = new Vector();
      int start = 0;
      for (int row = 0; row < this.map.height; ++row) {
         for (int col = 0; col < this.map.width; ++col) {
            if (this.map.tiles[col][row] == -2) {
               // A lot's overlay is its street.
               Player3 land = new Player3();
               land.positionY = 2;
               land.x = col * 16 - row * 16;
               land.y = 8 * row + 8 * col;
               land.rank = this.map.overlays[col][row];
               lots.addElement(land);
            } else if (this.map.overlays[col][row] == 4) {
               this.heroes[start] = new Player2(this, start, col * 16 - row * 16, 8 * row + 8 * col, 0, 0);
               ++start;
            }
         }
      }
      this.pieces = new Player3[lots.size() + SPARE_PIECES];
      lots.copyInto(this.pieces);
      for (int index = lots.size(); index < this.pieces.length; ++index) {
         this.pieces[index] = new Player3();
      }
      this.randomDelays = new int[] { 1000, 1000, 1000, 1000, 1000 };
      this.dayNumber = 1;
      this.heroIndex = this.playerHero;
      this.messageLines = null;
      this.inGame = true;
   }

   public String getCampName(int hero) {
      return GameData.characterProfiles[hero][0];
   }

   // The lot on one of the four cells next to the hero's: those lie 16 across and 8 down or up.
   public Player3 findPieceAt(Player2 hero) {
      for (int index = 0; index < this.pieces.length; ++index) {
         Player3 land = this.pieces[index];
         if (land.positionY == 2 && Math.abs(land.x - hero.x) == 16 && Math.abs(land.y - hero.y) == 8) {
            return land;
         }
      }
      return null;
   }

   // The overlay of the hero's cell, found as Player2 finds it.
   public int getTerrainType(Player2 hero) {
      int row = hero.y / 8 - hero.x / 16 >> 1;
      int col = hero.x / 16 + hero.y / 8 >> 1;
      return this.map.overlays[col][row];
   }

   public Player3 findFreePiece() {
      for (int index = 0; index < this.pieces.length; ++index) {
         if (this.pieces[index].positionY == 0) {
            return this.pieces[index];
         }
      }
      return null;
   }

   // A new key replaces any that no state has read yet.
   protected void keyPressed(int keyCode) {
      this.upPressed = false;
      this.rightPressed = false;
      this.okPressed = false;
      this.backPressed = false;
      this.buttonPressed = false;
      this.softLeftPressed = false;
      if (keyCode == -7) {
         this.backPressed = true;
      } else if (keyCode == -6) {
         this.softLeftPressed = true;
      } else {
         int action = keyCode == KEY_NUM5 ? FIRE : this.getGameAction(keyCode);
         if (action == FIRE) {
            this.okPressed = true;
         } else if (action == UP || action == LEFT) {
            this.upPressed = true;
         } else if (action == RIGHT || action == DOWN) {
            this.rightPressed = true;
         } else {
            this.buttonPressed = true;
         }
      }
   }

   protected void paint(Graphics g) {
      g.setFont(this.font);
      g.setColor(0x000000);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      if (!this.inGame) {
         this.paintMenu(g);
         return;
      }
      Player2 hero = this.heroes[this.heroIndex];
      int offsetX = this.map.offsetX;
      int offsetY = this.map.offsetY;
      this.map.render(g, this.screenWidth, this.screenHeight);

      // Lots in their owner's colour with their level, and mine markers.
      for (int index = 0; index < this.pieces.length; ++index) {
         Player3 land = this.pieces[index];
         int x = land.x + offsetX;
         int y = land.y + offsetY;
         if (land.positionY == 2) {
            g.setColor(land.properties == 0 ? 0xFFFFFF : GameData.colorPalette[land.properties - 1]);
            g.fillTriangle(x, y + 8, x + 16, y, x + 32, y + 8);
            g.fillTriangle(x, y + 8, x + 16, y + 16, x + 32, y + 8);
            if (land.cash > 0) {
               g.setColor(0x000000);
               g.drawString(String.valueOf(land.cash), x + 16, y + 2, Graphics.TOP | Graphics.HCENTER);
            }
         } else if (land.positionY == 4) {
            g.setColor(0xFF0000);
            g.fillArc(x + 12, y + 6, 8, 8, 0, 360);
         }
      }

      // The heroes still in the game, and for two seconds what each has said.
      for (int index = 0; index < this.heroes.length; ++index) {
         Player2 other = this.heroes[index];
         if (other.speech != null && !other.speech.equals(this.spoken[index])) {
            this.spoken[index] = other.speech;
            this.spokenFrame[index] = this.frameCount;
         }
         if (other.state == 3) {
            continue;
         }
         int x = other.x + offsetX + 16;
         int y = other.y + offsetY + 8;
         g.setColor(GameData.colorPalette[index]);
         g.fillRect(x - 5, y - 18, 10, 18);
         g.setColor(0x000000);
         g.drawRect(x - 5, y - 18, 10, 18);
         if (this.spoken[index] != null && this.frameCount - this.spokenFrame[index] < 24) {
            String[] lines = this.cut(this.spoken[index], this.screenWidth / 2 - 6);
            int left = Math.min(Math.max(x - this.screenWidth / 4, 0), this.screenWidth - this.screenWidth / 2 - 1);
            this.box(g, lines, left, y - 20 - lines.length * this.font.getHeight() - 4, this.screenWidth / 2);
         }
      }

      // The day, and each hero's name and cash (grey once out).
      int lineHeight = this.font.getHeight();
      g.setColor(0x000000);
      g.fillRect(0, 0, this.screenWidth, 3 * lineHeight);
      g.setColor(0xFFFFFF);
      g.drawString("第" + this.dayNumber + "天", this.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
      for (int index = 0; index < this.heroes.length; ++index) {
         g.setColor(this.heroes[index].state == 3 ? 0x808080 : GameData.colorPalette[index]);
         g.drawString(this.getCampName(index) + " " + this.heroes[index].cash, index % 2 == 0 ? 0 : this.screenWidth,
               (1 + index / 2) * lineHeight, Graphics.TOP | (index % 2 == 0 ? Graphics.LEFT : Graphics.RIGHT));
      }

      // The current hero's message at the bottom, cut again when it changes.
      String message = hero.message == null ? "" : hero.message;
      if (this.messageLines == null || !message.equals(this.cutMessage)) {
         this.cutMessage = message;
         this.messageLines = this.cut(message, this.screenWidth - 10);
      }
      if (this.messageLines.length > 0) {
         this.box(g, this.messageLines, 0, this.screenHeight - this.messageLines.length * lineHeight - 5, this.screenWidth - 1);
      }

      int middle = this.screenHeight / 2;
      if (this.heroIndex == this.playerHero && hero.state == 0) {
         this.box(g, new String[] { GameData.promptTexts[0] }, this.screenWidth / 4, middle + 30, this.screenWidth / 2);
      } else if (hero.state == 7) {
         this.box(g, new String[] { String.valueOf(hero.moveTimer) }, this.screenWidth / 2 - 10, middle - 50, 20);
      } else if (hero.state == 13 || (hero.state == 14 && hero.nextState == 5 && hero.popupType != 0)) {
         String question = hero.state == 13 ? "是否花费400乘车" : GameData.promptTexts[hero.popupType];
         int y = this.box(g, new String[] { question }, this.screenWidth / 4, middle + 20, this.screenWidth / 2);
         this.choices(g, new String[] { "是", "否" }, hero.buildMode ? 0 : 1, y);
      } else if (hero.state == 8) {
         this.paintItemMenu(g, hero);
      } else if (hero.state == 11) {
         this.paintTargetMenu(g, hero);
      } else if (this.heroIndex == this.playerHero && (hero.state == 2 || hero.state == 3)) {
         String end = this.getCampName(this.playerHero) + (hero.state == 2 ? "获得胜利" : "破产出局");
         this.box(g, new String[] { end, "按５键返回" }, this.screenWidth / 4, middle - 20,
               this.screenWidth / 2);
      }
   }

   private void paintMenu(Graphics g) {
      g.setColor(0xFFFFFF);
      g.drawString("ElfForever", this.screenWidth / 2, 20, Graphics.TOP | Graphics.HCENTER);
      if (this.choosingHero) {
         g.drawString("选择角色", this.screenWidth / 2, 45, Graphics.TOP | Graphics.HCENTER);
         g.setColor(GameData.colorPalette[this.playerHero]);
         g.fillRect(this.screenWidth / 2 - 8, 70, 16, 26);
         g.drawString(this.getCampName(this.playerHero), this.screenWidth / 2, 100, Graphics.TOP | Graphics.HCENTER);
         this.box(g, this.cut(GameData.characterProfiles[this.playerHero][1], this.screenWidth - 16), 4, 125,
               this.screenWidth - 9);
      } else {
         this.choices(g, new String[] { "开始游戏", "退出游戏" }, this.menuChoice, this.screenHeight / 2);
      }
   }

   // The cards held with their counts, then the title and text of the highlighted one.
   private void paintItemMenu(Graphics g, Player2 hero) {
      Vector held = new Vector();
      int selected = 0;
      for (int item = 0; item < hero.itemCounts.length; ++item) {
         if (hero.itemCounts[item] > 0) {
            if (item == hero.selectedItem) {
               selected = held.size();
            }
            held.addElement(GameData.cardTitles[item] + " x" + hero.itemCounts[item]);
         }
      }
      String[] items = new String[held.size()];
      held.copyInto(items);
      int y = this.choices(g, items, selected, 3 * this.font.getHeight());
      if (hero.selectedItem >= 0) {
         this.box(g, this.cut(GameData.cardTitles[hero.selectedItem] + "\n" + GameData.cardDescriptions[hero.selectedItem],
               this.screenWidth - 16), 4, y + 2, this.screenWidth - 9);
      }
   }

   // Card 0 puts a cursor on a lot, card 2 offers 1 to 6 steps, cards 5 and 8 the other heroes.
   private void paintTargetMenu(Graphics g, Player2 hero) {
      int y = this.box(g, new String[] { GameData.promptTexts[3] }, this.screenWidth / 4, 3 * this.font.getHeight(),
            this.screenWidth / 2);
      if (hero.selectedItem == 0) {
         g.setColor(0xFF0000);
         g.drawRect(hero.candidateX[hero.candidateIndex] + this.map.offsetX, hero.candidateY[hero.candidateIndex] + this.map.offsetY,
               32, 16);
      } else if (hero.selectedItem == 2) {
         this.choices(g, new String[] { "1", "2", "3", "4", "5", "6" }, hero.candidateIndex, y);
      } else {
         String[] names = new String[3];
         for (int index = 0, entry = 0; index < this.heroes.length; ++index) {
            if (index != hero.positionY) {
               names[entry++] = this.getCampName(index);
            }
         }
         this.choices(g, names, hero.candidateIndex, y);
      }
   }

   // Lines in a white box; returns the y below the box.
   private int box(Graphics g, String[] lines, int x, int y, int width) {
      int lineHeight = this.font.getHeight();
      g.setColor(0xFFFFFF);
      g.fillRect(x, y, width, lines.length * lineHeight + 4);
      g.setColor(0x000000);
      g.drawRect(x, y, width, lines.length * lineHeight + 4);
      for (int index = 0; index < lines.length; ++index) {
         g.drawString(lines[index], x + 4, y + 2 + index * lineHeight, Graphics.TOP | Graphics.LEFT);
      }
      return y + lines.length * lineHeight + 5;
   }

   // A centred list with the selected entry highlighted; returns the y below it.
   private int choices(Graphics g, String[] items, int selected, int y) {
      int lineHeight = this.font.getHeight();
      int x = this.screenWidth / 4;
      g.setColor(0xFFFFFF);
      g.fillRect(x, y, this.screenWidth / 2, items.length * lineHeight + 4);
      g.setColor(0xFFCC00);
      g.fillRect(x, y + 2 + selected * lineHeight, this.screenWidth / 2, lineHeight);
      g.setColor(0x000000);
      g.drawRect(x, y, this.screenWidth / 2, items.length * lineHeight + 4);
      for (int index = 0; index < items.length; ++index) {
         g.drawString(items[index], this.screenWidth / 2, y + 2 + index * lineHeight, Graphics.TOP | Graphics.HCENTER);
      }
      return y + items.length * lineHeight + 5;
   }

   // Cuts text into lines no wider than width, also at each '\n'.
   private String[] cut(String text, int width) {
      Vector lines = new Vector();
      int start = 0;
      for (int end = 0; end < text.length(); ++end) {
         if (text.charAt(end) == '\n') {
            lines.addElement(text.substring(start, end));
            start = end + 1;
         } else if (this.font.substringWidth(text, start, end + 1 - start) > width) {
            lines.addElement(text.substring(start, end));
            start = end;
         }
      }
      if (start < text.length()) {
         lines.addElement(text.substring(start));
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }
}
