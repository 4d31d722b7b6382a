/*
 * Checks TileMap three ways. It unpacks map0.dat and compares every cell with the board drawn
 * below. It runs decompress on a copy that overlaps its own output. It renders a map wider than it
 * is high, to show every cell gets drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TileMapTest {
   // The board as ../shared/design.md draws it, row 0 on top.
   private static final String[] BOARD = {
         "............",
         "...aa..a....",
         "..S##?H#$S..",
         ".d#......#b.",
         ".d#..h...#b.",
         "..B......A..",
         ".d#......#b.",
         ".d#..p...#b.",
         "..$......?..",
         "..S##P##?S..",
         "...cc.cc....",
         "............" };
   /**
    * A letter's index in CELLS picks its expected tile and overlay. For example 'S' is index 4,
    * giving tile 1 and overlay 4: the cells where newGame puts a hero. The letters 'a' to 'd' have
    * tile -2 and overlays 1 to 4, so they are the lots of streets 1 to 4, fifteen in all.
    */
   private static final String CELLS = ".#?$SHPABhpabcd";
   private static final int[] TILES = { -3, 1, 1, 1, 1, 9, 7, 47, 54, -5, -6, -2, -2, -2, -2 };
   private static final int[] OVERLAYS = { 0, 0, 1, 3, 4, 0, 0, 0, 0, 15, 25, 1, 2, 3, 4 };

   @Test
   public void readsAndUnpacksTheMapFile() {
      TileMap map = new TileMap("/map0.dat");
      assertEquals(12, map.width);
      assertEquals(12, map.height);
      for (int row = 0; row < 12; ++row) {
         for (int col = 0; col < 12; ++col) {
            int cell = CELLS.indexOf(BOARD[row].charAt(col));
            // tiles and overlays are indexed [col][row], while BOARD is indexed by row and then by
            // column within the string.
            assertEquals("tile " + col + "," + row, TILES[cell], map.tiles[col][row]);
            assertEquals("overlay " + col + "," + row, OVERLAYS[cell], map.overlays[col][row]);
         }
      }
   }

   @Test
   public void copiesEarlierBytesFromTheWindow() {
      // Flags 0b0111: three literals, then a copy from window offset 0xFEE (where writing
      // starts) of 3 + 2 + 1 = 6 bytes, which overlaps its own output.
      byte[] packed = { 0x07, 'a', 'b', 'c', (byte) 0xEE, (byte) 0xF3 };
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // decompress returns the number of bytes written: 3 literals plus the 6 copied.
      int written = new TileMap("/map0.dat").decompress(new ByteArrayInputStream(packed), out, 0);
      assertEquals("abcabcabc", new String(out.toByteArray()));
      assertEquals(9, written);
   }

   @Test
   public void rendersEveryCellOfAMapWiderThanItIsHigh() {
      // wide.dat: 3 columns and 2 rows of road (tile 1), grey on the blue background.
      Phone.start();
      TileMap map = new TileMap("/wide.dat");
      map.loadTiles("/tiles.png", 61);
      map.offsetX = 32;
      Image screen = Image.createImage(176, 208);
      map.render(screen.getGraphics(), 176, 208);
      int[] background = new int[1];
      int[] cell = new int[1];
      // The pixel at (170,200) is outside every cell, so it gives the background colour.
      screen.getRGB(background, 0, 1, 170, 200, 1, 1);
      for (int row = 0; row < 2; ++row) {
         for (int col = 0; col < 3; ++col) {
            // A cell's diamond spans 32 by 16 from its origin. Adding offsetX 32 plus 16 across
            // and 8 down samples the centre of each diamond.
            screen.getRGB(cell, 0, 1, Phone.x(col, row) + 48, Phone.y(col, row) + 8, 1, 1);
            assertNotEquals("cell " + col + "," + row, background[0], cell[0]);
         }
      }
   }
}
