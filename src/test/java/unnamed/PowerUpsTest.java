/*
 * Plays level 25 with every level unlocked and checks the ball kinds, cheat codes, upgrade levels,
 * side bouncers and the won level's end run. Setup fills four static references to the game's
 * board, picker, shooter and marbles objects, which every test then reads through Phone's
 * reflection. The tests run in name order on one level, and each one after the first begins by
 * restarting it. drop puts a token above the shooter, fire aims at the lowest ball and waits for
 * the shot to end, and cheat types key codes with no pauses between them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The ball kinds and power-ups in play, on level 25 (all power-ups allowed) after the #6736 code (power-ups level 2). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PowerUpsTest {
   static Object board, picker, shooter, marbles;

   @BeforeClass
   public static void playLevel25() throws Exception {
      Phone.startToMainMenu();
      cheat("#6736");
      Phone.press(Phone.FIRE);
      Phone.waitForScreen(7, 6);
      // From the level the select opens on, five LEFT steps reach level 25.
      for(int i = 0; i < 5; i++) {
         Phone.press(Phone.LEFT);
      }
      Phone.press(Phone.FIRE);
      board = Phone.get("board");
      picker = Phone.get("picker");
      shooter = Phone.get("shooter");
      marbles = Phone.get("marbles");
      startPlay();
   }

   static void startPlay() throws Exception {
      Phone.waitFor("the level intro", 20000, () -> Phone.mode() == 18);
      Phone.press(Phone.FIRE);
      // Play counts as started once marbles holds more than 12 balls, so there is something to
      // shoot at.
      Phone.waitFor("play", 20000, () -> Phone.getInt("gameState") == 2 && count() > 12);
   }

   /** Pause, Restart, Yes; or, once the level is lost, retry. */
   static void restart() throws Exception {
      // Outside play the level is lost, so it is retried from the result screen. In play, the test
      // quits instead; FIRE on the main menu's first row and FIRE again on the level select start
      // the level that the select shows.
      if(Phone.getInt("gameState") != 2) {
         Phone.waitForScreen(11, 27);
         Phone.press(Phone.FIRE);
         startPlay();
         return;
      }
      quitToMainMenu();
      Phone.press(Phone.FIRE);
      Phone.waitForScreen(7, 6);
      Phone.press(Phone.FIRE);
      startPlay();
   }

   /** Pause, Quit (the last row, one UP from Resume), Yes: back on the main menu. */
   static void quitToMainMenu() throws Exception {
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForScreen(9, 53);
      Phone.press(Phone.UP);
      Phone.press(Phone.FIRE);
      Phone.waitForScreen(9, 55);
      Phone.press(Phone.FIRE);
      Phone.waitForScreen(6, 6);
   }

   static void cheat(String code) throws Exception {
      for(char c : code.toCharArray()) {
         Phone.call(Phone.canvas, "keyPressed", (int) c);
         Phone.call(Phone.canvas, "keyReleased", (int) c);
      }
      // The pause gives the game frames to act on the code.
      Thread.sleep(300);
   }

   static int count() throws Exception {
      return (Integer) Phone.get(marbles, "actorCount");
   }

   static Object cell(int i) throws Exception {
      return ((Object[]) Phone.get(marbles, "actors"))[i];
   }

   static int kinds() throws Exception {
      int bits = 0;
      for(int i = 0; i < count(); i++) {
         // Each kind sets one bit: kinds 0, 2 and 6 give 1 + 4 + 64 = 0x45.
         bits |= 1 << (Integer) Phone.get(cell(i), "ballType");
      }
      return bits;
   }

   /** A token dropped straight onto the shooter (or, off its line, into the net). */
   static Object drop(int command, int dx) throws Exception {
      // dx is in pixels and is shifted into 16.16 like the positions; the token starts 40 px above
      // the shooter.
      int x = (Integer) Phone.get(shooter, "currX") + (dx << 16), y = (Integer) Phone.get(shooter, "currY");
      Phone.call(board, "dropPowerUp", x, y - (40 << 16), 0);
      // The new token is the last of the board's actors.
      Object token = ((Object[]) Phone.get(board, "actors"))[(Integer) Phone.get(board, "actorCount") - 1];
      // With no sideways step, the token falls straight down its column.
      Phone.set(token, "stepX", 0);
      // A negative command makes a kind 1 token, which a_ shows adds 100 to levelStats[4];
      // otherwise the command is set.
      Phone.set(token, command < 0 ? "kind" : "command", command < 0 ? 1 : command);
      // The board empties once the token is caught, whether by the shooter or by the net.
      Phone.waitFor("the catch", 5000, () -> (Integer) Phone.get(board, "actorCount") == 0);
      return token;
   }

   /** Steps the shooter under the lowest ball of the chains, between the side bouncers, and fires. */
   static void fire() throws Exception {
      Phone.waitFor("the shooter under a ball", 20000, () -> {
         // Pass 0 finds the lowest y among visible balls that are not kind 8 and have x between 56
         // and 120; pass 1 takes the one nearest the shooter among balls within 3 px of that y. If
         // there are none, it keeps polling; within 6 px it stops; otherwise it taps toward the
         // ball and polls again. For example, with the shooter at 80 and the target at 100, dx is
         // 20, giving one RIGHT tap.
         int low = 0, dx = 999, at = (Integer) Phone.get(shooter, "currX") >> 16;
         for(int pass = 0; pass < 2; pass++) {
            for(int i = 0; i < count(); i++) {
               int x = (Integer) Phone.get(cell(i), "currX") >> 16, y = (Integer) Phone.get(cell(i), "currY") >> 16;
               if(x > 56 && x < 120 && (Integer) Phone.get(cell(i), "ballType") != 8 && visible(cell(i))) {
                  low = Math.max(low, y);
                  dx = pass == 1 && y >= low - 3 && Math.abs(x - at) < Math.abs(dx) ? x - at : dx;
               }
            }
         }
         if(low == 0 || Math.abs(dx) <= 6) {
            return low > 0;
         }
         int key = dx < 0 ? Phone.LEFT : Phone.RIGHT;
         Phone.call(Phone.canvas, "keyPressed", key);
         Thread.sleep(40);
         Phone.call(Phone.canvas, "keyReleased", key);
         Thread.sleep(150);
         return false;
      });
      // levelStats[2] counts shots; the wait needs it to rise, and both the flying shot and its
      // path must be over.
      int shots = shots();
      Phone.call(Phone.canvas, "keyPressed", Phone.FIRE);
      Thread.sleep(100);
      Phone.call(Phone.canvas, "keyReleased", Phone.FIRE);
      Phone.waitFor("the shot's end", 5000, () -> shots() > shots && !(Boolean) Phone.get(picker, "shotInFlight")
            && !(Boolean) Phone.get(picker, "pathActive"));
      Thread.sleep(300);
   }

   static int shots() throws Exception {
      return ((int[]) Phone.get("levelStats"))[2];
   }

   static boolean visible(Object cell) throws Exception {
      return ((boolean[]) Phone.get(marbles, "visibleFlags"))[(Integer) Phone.get(cell, "path")];
   }

   @Test
   public void a_shooterBallKinds() throws Exception {
      int selected = (Integer) Phone.get(picker, "selected"), next = (Integer) Phone.get(picker, "nextType");
      Phone.press(Phone.DOWN);
      assertEquals(next, Phone.get(picker, "selected"));
      assertEquals(selected, Phone.get(picker, "nextType"));

      drop(0, 0);
      assertEquals(6, Phone.get(picker, "selected"));
      int before = count();
      fire();
      assertTrue("the wild ball joins the chain or matches", (kinds() & 1 << 6) != 0 || count() < before);

      drop(2, 0);
      assertEquals(7, Phone.get(picker, "selected"));
      before = count();
      fire();
      assertEquals("a fireball is never inserted", 0, kinds() & 1 << 7);
      assertTrue("the fireball blasts balls", count() < before);

      int pickups = ((int[]) Phone.get("levelStats"))[4];
      drop(-1, 0);
      assertEquals(pickups + 100, ((int[]) Phone.get("levelStats"))[4]);
   }

   static int speeds(int sign) throws Exception {
      int n = 0;
      for(int i = 0; i < count(); i++) {
         if(Integer.signum((Integer) Phone.get(cell(i), "speed")) == sign) {
            n++;
         }
      }
      return n;
   }

   /** The fastest forward roll on the shown tracks, in percent of the track's speed. */
   static int roll() throws Exception {
      int most = 0;
      for(int i = 0; i < count(); i++) {
         int speed = (Integer) Phone.get(cell(i), "speed");
         if(speed > 0 && visible(cell(i))) {
            // Speeds are multiplied as long values: a speed of 0x8000 on a track speed of 0x10000
            // gives 50.
            most = Math.max(most, (int) (speed * 100L / (Integer) Phone.call(marbles, "getSpeed", Phone.get(cell(i), "path"))));
         }
      }
      return most;
   }

   @Test
   public void b_cheatCodes() throws Exception {
      restart();
      Phone.waitFor("a chain rolling at the track's speed", 5000, () -> roll() == 100);
      // Each code is checked right after cheat's 300 ms pause: #2222 turns reverse on, and #3333
      // turns it off and halves the roll.
      cheat("#2222");
      assertTrue((Boolean) Phone.get(marbles, "reverseActive"));
      assertEquals("reverse: no chain rolls forward", 0, speeds(1));
      cheat("#3333");
      assertTrue((Boolean) Phone.get(marbles, "slowActive"));
      assertEquals("slow ends the reverse", false, Phone.get(marbles, "reverseActive"));
      Phone.waitFor("the chains rolling on", 3000, () -> roll() > 0);
      assertEquals("slow halves the chains' speed", 50, roll());
      int kinds = kinds(), n = count();
      cheat("#7777");
      // This keeps the bits of colours 0 to 5 present before and absent now: 0x2D before and 0x29
      // after leave 0x04.
      assertTrue("a colour is gone", (kinds & ~kinds() & 0x3F) != 0 && count() < n);
      cheat("#1111");
      Object net = Phone.get("net");
      Phone.waitFor("the net", 3000, () -> (Boolean) Phone.call(net, "isActive"));
      // Dropped 50 px off the shooter's line, the token can only be caught by the net.
      drop(0, 50);
      assertEquals("the net caught a wild ball", 6, Phone.get(picker, "selected"));
      // At the power-up level that setup's #6736 gives, each blocker takes 7 balls and the
      // scorpion takes 7.
      blockersAndScorpion(7, 7);
   }

   /** #1991 and #2992: each blocker and the scorpion take as many balls as their upgrade level gives. */
   static void blockersAndScorpion(int blocks, int bites) throws Exception {
      cheat("#1991");
      Object[] blockers = (Object[]) Phone.get("blockers");
      assertEquals(1, Phone.get(blockers[0], "phase"));
      assertEquals(blocks, Phone.get(blockers[0], "hitsLeft"));
      int n = count();
      // Waits until the first blocker has used all its hits.
      Phone.waitFor("the blockers' work", 15000, () -> (Integer) Phone.get(blockers[0], "hitsLeft") == 0);
      assertTrue(count() < n);
      Object scorpion = Phone.get("scorpion");
      cheat("#2992");
      assertEquals(1, Phone.get(scorpion, "state"));
      assertEquals(bites, Phone.get(scorpion, "remainingHits"));
      Phone.waitFor("the scorpion's meal", 15000, () -> (Integer) Phone.get(scorpion, "remainingHits") <= 0);
      assertTrue((Integer) Phone.get(scorpion, "killCount") > 0);
   }

   @Test
   public void c_upgradeLevels() throws Exception {
      restart();
      quitToMainMenu();
      cheat("#749761");
      Phone.waitForScreen(6, 33);
      Phone.press(Phone.FIRE);
      Phone.waitForScreen(6, 6);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForScreen(6, 21);
      cheat("#117741");
      cheat("#117761");
      assertEquals(3, Phone.call(board, "getLevel", 5));
      assertEquals(0, Phone.call(board, "getLevel", 6));
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForScreen(6, 6);
      Phone.press(Phone.FIRE);
      Phone.waitForScreen(7, 6);
      Phone.press(Phone.FIRE);
      startPlay();
      cheat("#2222");
      // 3.5 s waits past the 3 s that a level-0 reverse lasts.
      Thread.sleep(3500);
      assertEquals("reverse at level 0 ends after 3 s", false, Phone.get(marbles, "reverseActive"));
      assertEquals(0, speeds(-1));
      // With the upgrades changed by the codes, each blocker takes 10 balls and the scorpion takes
      // 3.
      blockersAndScorpion(10, 3);
   }

   /** Level 25's background has side bouncers: they are drawn, and a ball shot into one is turned aside. */
   @Test
   public void d_sideBouncers() throws Exception {
      restart();
      Object[] bouncers = (Object[]) Phone.get(Phone.get("bouncers"), "actors");
      for(Object bouncer : bouncers) {
         assertTrue((Boolean) Phone.get(bouncer, "enabled"));
         int[] rgb = new int[1];
         // Holding the canvas lock keeps paint from redrawing gaugeImage while its pixel is read.
         synchronized(Phone.canvas) { // a whole frame: paint holds the canvas
            // The view offset is added to the bouncer's x to find its pixel in the image.
            Phone.call(Phone.get("gaugeImage"), "getRGB", rgb, 0, 1, ((Integer) Phone.get(bouncer, "currX") >> 16)
                  + (Integer) Phone.call(Phone.canvas, "getViewOffsetX"), (Integer) Phone.get(bouncer, "currY") >> 16, 1, 1);
         }
         // The pixel's blue byte must exceed its red byte by more than 60.
         assertTrue("the bouncer is drawn: " + Integer.toHexString(rgb[0]), (rgb[0] & 0xFF) > (rgb[0] >> 16 & 0xFF) + 60);
      }
      Phone.call(Phone.canvas, "keyPressed", Phone.LEFT);
      // LEFT is held until the shooter is left of 30 px, under the left bouncer.
      Phone.waitFor("the shooter under the left bouncer", 5000, () -> (Integer) Phone.get(shooter, "currX") < 30 << 16);
      Phone.call(Phone.canvas, "keyReleased", Phone.LEFT);
      Object ball = ((Object[]) Phone.get(picker, "actors"))[0];
      Phone.call(Phone.canvas, "keyPressed", Phone.FIRE);
      // A positive stepX and a negative stepY mean the shot moves right and up.
      Phone.waitFor("the ball turned aside, up into the field", 2000, () -> (Integer) Phone.get(ball, "stepX") > 0
            && (Integer) Phone.get(ball, "stepY") < 0);
      Phone.call(Phone.canvas, "keyReleased", Phone.FIRE);
   }

   /** The last balls destroyed win the level: the end-of-level run drops tokens, and the result follows once they are gone. */
   @Test
   public void e_theWonLevelsRunDropsTokens() throws Exception {
      restart();
      // no more chains to come; #7777 (a colour bomb) takes the balls of a colour
      Phone.set(Phone.canvas, "animFrames", 0);
      // At most 20 bombs are typed, stopping as soon as gameState leaves 2.
      for(int i = 0; i < 20 && Phone.getInt("gameState") == 2; i++) {
         cheat("#7777");
      }
      assertEquals("won: the end run", 3, Phone.getInt("gameState"));
      // the last scarab's coin may fall already: a token more than before is one the run dropped
      int[] tokens = {(Integer) Phone.get(board, "actorCount")};
      // The left operand reads the old count before the assignment stores the new one, so the
      // condition holds when the count grows, as with 1 then 2.
      Phone.waitFor("a token from the end run", 20000, () -> tokens[0] < (tokens[0] = (Integer) Phone.get(board, "actorCount")));
      Phone.waitForScreen(11, 27);
      // The result comes only once every token has left the board.
      assertEquals(0, Phone.get(board, "actorCount"));
   }
}
