/*
 * Plays the offline game as a new player, with each test continuing from the state the previous
 * one left, so they must run in name order. Setup copies the JAD without its OPERATORCOMMUNITY
 * line and starts the phone on it. The tests then enter a name and start level 1, move, swap and
 * shoot, let the chain reach the hole, retry, clear the board with key codes, and check that the
 * unlocked level is saved. The helpers read the board's balls and the shooter through Phone's
 * reflection and turn 16.16 fixed-point coordinates into pixels.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new player's game, run in order: name entry, level 1 played, lost, retried and won, level 2 unlocked. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
   @BeforeClass
   public static void boot() throws Exception {
      // the offline phone (no OPERATORCOMMUNITY): a new game asks the player's name
      File online = new File(System.getProperty("game.jad")), offline = new File(online.getParent(), "play.jad");
      // The pattern removes each OPERATORCOMMUNITY line together with its line break.
      Files.write(offline.toPath(), new String(Files.readAllBytes(online.toPath()), "UTF-8")
            .replaceAll("OPERATORCOMMUNITY:.*\\n", "").getBytes("UTF-8"));
      System.setProperty("game.jad", offline.getPath());
      Phone.start();
      // Each of these screens in turn takes FIRE, which ends on the main menu.
      for(int screen : new int[] {0, 1, 3, 5}) {
         Phone.waitForScreen(6, screen);
         Phone.press(Phone.FIRE);
      }
      Phone.waitForScreen(6, 6);
   }

   @Test
   public void a_newGameAsksTheNameAndStartsOnlyAnUnlockedLevel() throws Exception {
      assertEquals("no saved game: New game comes first", 1, rows()[0]);
      Phone.press(Phone.FIRE);
      Phone.waitForScreen(6, 25);
      Phone.press(Phone.SOFT_LEFT);
      // This is checked right after the press, which already waited the settle time and two 120 ms
      // pauses, so the dialog had time to move on.
      assertEquals("an empty name is not taken", 25, Phone.screen());
      Phone.press('2');
      Phone.press('2');
      // The pause lets multi-tap take the B, so the next key starts a new letter.
      Thread.sleep(1200);
      Phone.press('3');
      assertEquals("multi-tap: 2 2 gives B, then 3 gives D", "BD", new String((char[]) Phone.get("inputText")).toUpperCase());
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitFor("the level select", 5000, () -> Phone.mode() == 7 && Phone.getInt("selectedLevel") == 0);
      Thread.sleep(1500);
      Phone.press(Phone.RIGHT);
      assertEquals(1, Phone.getInt("selectedLevel"));
      Phone.press(Phone.FIRE);
      Thread.sleep(500);
      // Half a second after FIRE on the locked level 2, the game must still be in the level
      // select.
      assertEquals("level 2 is locked", 7, Phone.mode());
      Phone.press(Phone.LEFT);
      Phone.press(Phone.FIRE);
      Phone.waitFor("the level intro", 20000, () -> Phone.mode() == 18);
      assertEquals(0, num(Phone.get("engine"), "pathIndex"));
      Phone.press(Phone.FIRE);
      Phone.waitFor("play", 10000, () -> Phone.mode() == 10 && Phone.getInt("gameState") == 2);
   }

   @Test
   public void b_theChainRollsAndTheShooterMovesSwapsAndShoots() throws Exception {
      // x stays -1 while there is no ball or the first ball is out of sight.
      Phone.waitFor("a ball on the track", 10000, () -> ball(0)[1] >= 0);
      int x = ball(0)[1];
      Thread.sleep(500);
      assertTrue("the chain rolls", ball(0)[1] > x);
      int shooter = shooterX();
      hold(Phone.LEFT, 300);
      int left = shooterX();
      assertTrue("LEFT moves the shooter", left < shooter);
      hold(Phone.RIGHT, 300);
      assertTrue("RIGHT moves it back", shooterX() > left);
      Object picker = Phone.get("picker");
      int loaded = num(picker, "selected"), next = num(picker, "nextType");
      Phone.press(Phone.DOWN);
      assertEquals("DOWN swaps the balls", next, num(picker, "selected"));
      assertEquals(loaded, num(picker, "nextType"));
      // The array is taken once and polled below; stats[0] counts removed balls and stats[1] their
      // points, so three balls must give 300.
      int[] stats = (int[]) Phone.get("levelStats");
      shootIntoTheLoadedColour();
      Phone.waitFor("a shot ball to make three of a colour vanish", 5000, () -> stats[0] >= 3);
      Thread.sleep(500);
      assertEquals("100 a ball", stats[0] * 100, stats[1]);
      assertTrue("the score rises", Phone.getInt("levelScore") > 0);
   }

   @Test
   public void c_aChainInTheHoleLosesTheLevelAndOffersARetry() throws Exception {
      // Nothing is shot now, so the chain rolls on until gameState reaches 7 or more; the result
      // screen then holds state 8.
      Phone.waitFor("the chain at the hole", 90000, () -> Phone.getInt("gameState") >= 7);
      Phone.waitForScreen(11, 27);
      assertEquals(8, Phone.getInt("gameState"));
      // The title must equal the game's text for this id with %1 replaced by 1.
      assertEquals(text(131245).replace("%1", "1"), new String(((char[][]) Phone.get(Phone.get("currentScreen"), "titleLines"))[0]).trim());
      Phone.press(Phone.FIRE);
      Phone.waitFor("the retry", 20000, () -> Phone.mode() == 18);
      assertEquals(0, num(Phone.get("engine"), "pathIndex"));
      assertEquals(0, Phone.getInt("levelsReached"));
      Phone.press(Phone.FIRE);
      Phone.waitFor("play", 10000, () -> Phone.mode() == 10 && Phone.getInt("gameState") == 2);
   }

   @Test
   public void d_aClearedBoardWinsUnlocksAndSavesTheNextLevel() throws Exception {
      // type sends raw key codes back to back, without the pauses of Phone.press.
      type("#3993");
      Phone.waitForScreen(11, 27);
      assertEquals(5, Phone.getInt("gameState"));
      assertEquals(text(131244).replace("%1", "1"), new String(((char[][]) Phone.get(Phone.get("currentScreen"), "titleLines"))[0]).trim());
      assertEquals("level 2 unlocked", 1, Phone.getInt("levelsReached"));
      Phone.press(Phone.FIRE);
      // A screen 28 in mode 12 can come between the result and the next intro, and it takes one
      // more FIRE.
      if(Phone.mode() == 12) {
         assertEquals(28, Phone.screen());
         Phone.press(Phone.FIRE);
      }
      Phone.waitFor("level 2", 20000, () -> Phone.mode() == 18);
      assertEquals(1, num(Phone.get("engine"), "pathIndex"));
      // Zeroing the field before loadGame shows that the 1 read afterwards comes from the saved
      // game, not from memory.
      Phone.set(Phone.canvas, "levelsReached", 0);
      Phone.call(Phone.canvas, "loadGame");
      assertEquals("the unlocked level is saved", 1, Phone.getInt("levelsReached"));
      // quit from the pause menu: the main menu offers Continue, at level 2
      Phone.press(Phone.FIRE);
      Phone.waitFor("play", 10000, () -> Phone.mode() == 10);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForScreen(9, 53);
      // Selection 4 of the pause menu leads to the quit question [55].
      while((Integer) Phone.call(Phone.get("currentScreen"), "getSelection") != 4) {
         Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.FIRE);
      Phone.waitForScreen(9, 55);
      Phone.press(Phone.FIRE);
      Phone.waitForScreen(6, 6);
      assertEquals("Continue", 0, rows()[0]);
      Phone.press(Phone.FIRE);
      Phone.waitFor("the level select at level 2", 5000, () -> Phone.mode() == 7 && Phone.getInt("selectedLevel") == 1);
   }

   static int num(Object o, String field) throws Exception {
      return ((Number) Phone.get(o, field)).intValue();
   }

   static int[] rows() throws Exception {
      return (int[]) Phone.get(Phone.get("currentScreen"), "values");
   }

   static String text(int id) throws Exception {
      return new String((char[]) Phone.call(Phone.type("TextRenderer"), "getText", id));
   }

   static void type(String keys) throws Exception {
      for(char c : keys.toCharArray()) {
         Phone.call(Phone.canvas, "keyPressed", (int) c);
         Phone.call(Phone.canvas, "keyReleased", (int) c);
      }
   }

   static void hold(int key, long ms) throws Exception {
      Phone.call(Phone.canvas, "keyPressed", key);
      Thread.sleep(ms);
      Phone.call(Phone.canvas, "keyReleased", key);
      Thread.sleep(100);
   }

   static int shooterX() throws Exception {
      // Positions are 16.16 fixed point: a currX of 5242880 shifted right by 16 gives pixel 80.
      return num(Phone.get("shooter"), "currX") >> 16;
   }

   /** Ball i of the board: kind, x, y (pixels), speed (16.16, pixels a frame); x is -1 while it is out of sight. */
   static int[] ball(int i) throws Exception {
      Object board = Phone.get("marbles");
      // An index past actorCount gives kind -1, x -1 (unseen), y -1 and speed 0.
      if(i >= num(board, "actorCount")) {
         return new int[] {-1, -1, -1, 0};
      }
      Object c = ((Object[]) Phone.get(board, "actors"))[i];
      boolean seen = (Boolean) Phone.get(c, "visible");
      return new int[] {num(c, "ballType"), seen ? num(c, "currX") >> 16 : -1, num(c, "currY") >> 16, num(c, "speed")};
   }

   /**
    * Waits until a ball will be right over the shooter when a shot gets there (20 pixels a frame), gives the balls
    * about that place the loaded ball's colour, so that what the shot makes does not hang on the chain's random
    * colours, and shoots. The balls are read and recoloured and the key is pressed between two of the game's frames
    * (a frame holds the canvas' lock), so the shot flies from the next frame.
    */
   static void shootIntoTheLoadedColour() throws Exception {
      Object picker = Phone.get("picker");
      long end = System.currentTimeMillis() + 20000;
      // If no ball lines up within 20 seconds, the method returns without shooting, and the
      // caller's wait for three removed balls then times out.
      while(System.currentTimeMillis() < end) {
         int[][] a = balls();
         int frame = Phone.getInt("frames");
         // Sample a is taken, two frames pass, and then b is taken under the lock, so b minus a
         // gives the direction each ball rolls.
         Phone.waitFor("two frames", 2000, () -> Phone.getInt("frames") >= frame + 2);
         boolean over = false;
         synchronized(Phone.canvas) {
            int[][] b = balls();
            Object shot = ((Object[]) Phone.get(picker, "actors"))[0];
            int sx = num(shot, "currX") >> 16, sy = num(shot, "currY") >> 16, colour = num(picker, "selected");
            // Only indices present in both samples count, because balls can come or go between
            // them.
            int[] x = new int[Math.min(a.length, b.length)];
            // The shot needs (sy - y) / 20 + 2 frames to arrive. For example, with the shot at y
            // 200 and a ball at 100, that is 7 frames, and a speed of 0x20000 (2 px a frame) puts
            // the ball 14 px further along its roll.
            for(int i = 0; i < x.length; i++) {
               // the ball's speed (pixels a frame) is its level; the sampled move gives only the way it rolls
               x[i] = b[i][1] + Integer.signum(b[i][1] - a[i][1]) * (b[i][3] * ((sy - b[i][2]) / 20 + 2) >> 16);
               // Only colour kinds 0 to 5 count, and only if seen in both samples and due within 5
               // px of the shot.
               over |= a[i][1] >= 0 && b[i][1] >= 0 && b[i][0] <= 5 && Math.abs(x[i] - sx) < 5;
            }
            over &= colour <= 5;
            if(over) {
               Object[] cells = (Object[]) Phone.get(Phone.get("marbles"), "actors");
               for(int i = 0; i < x.length; i++) {
                  // Recolouring within 16 px, wider than the 5 px aim, also paints the ball's
                  // neighbours, so the hit can complete a group.
                  if(b[i][0] <= 5 && Math.abs(x[i] - sx) < 16) {
                     Phone.set(cells[i], "ballType", colour);
                  }
               }
               // The key is pressed while the lock is held, so no frame runs between the
               // recolouring and the key.
               Phone.call(Phone.canvas, "keyPressed", Phone.FIRE);
            }
         }
         if(over) {
            Thread.sleep(80);
            Phone.call(Phone.canvas, "keyReleased", Phone.FIRE);
            return;
         }
      }
   }

   static int[][] balls() throws Exception {
      // actorCount is read once, and ball(i) returns its -1 row if balls vanish in the meantime.
      int[][] b = new int[num(Phone.get("marbles"), "actorCount")][];
      for(int i = 0; i < b.length; i++) {
         b[i] = ball(i);
      }
      return b;
   }
}
