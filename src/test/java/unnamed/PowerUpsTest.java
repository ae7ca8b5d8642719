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
      for(int i = 0; i < 5; i++) {
         Phone.press(Phone.LEFT);
      }
      Phone.press(Phone.FIRE);
      board = Phone.get("board");
      picker = Phone.get("picker");
      shooter = Phone.get("audio");
      marbles = Phone.get("animator");
      startPlay();
   }

   static void startPlay() throws Exception {
      Phone.waitFor("the level intro", 20000, () -> Phone.mode() == 18);
      Phone.press(Phone.FIRE);
      Phone.waitFor("play", 20000, () -> Phone.getInt("gameState") == 2 && count() > 12);
   }

   /** Pause, Restart, Yes; or, once the level is lost, retry. */
   static void restart() throws Exception {
      if(Phone.getInt("gameState") != 2) {
         Phone.waitForScreen(11, 27);
         Phone.press(Phone.FIRE);
         startPlay();
         return;
      }
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForScreen(9, 53);
      Phone.press(Phone.UP);
      Phone.press(Phone.FIRE);
      Phone.waitForScreen(9, 55);
      Phone.press(Phone.FIRE);
      Phone.waitForScreen(6, 6);
      Phone.press(Phone.FIRE);
      Phone.waitForScreen(7, 6);
      Phone.press(Phone.FIRE);
      startPlay();
   }

   static void cheat(String code) throws Exception {
      for(char c : code.toCharArray()) {
         Phone.call(Phone.canvas, "keyPressed", (int) c);
         Phone.call(Phone.canvas, "keyReleased", (int) c);
      }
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
         bits |= 1 << (Integer) Phone.get(cell(i), "extraB");
      }
      return bits;
   }

   /** A token dropped straight onto the shooter (or, off its line, into the net). */
   static Object drop(int command, int dx) throws Exception {
      int x = (Integer) Phone.get(shooter, "currX") + (dx << 16), y = (Integer) Phone.get(shooter, "currY");
      Phone.call(board, "markCell", x, y - (40 << 16), 0);
      Object token = ((Object[]) Phone.get(board, "actors"))[(Integer) Phone.get(board, "actorCount") - 1];
      Phone.set(token, "stepX", 0);
      Phone.set(token, command < 0 ? "kind" : "command", command < 0 ? 1 : command);
      Phone.waitFor("the catch", 5000, () -> (Integer) Phone.get(board, "actorCount") == 0);
      return token;
   }

   /** Moves the shooter to x 72, under the left track's upright parts, and fires once a ball is there. */
   static void fire() throws Exception {
      Phone.call(Phone.canvas, "keyPressed", Phone.LEFT);
      Phone.waitFor("the shooter at the left track", 5000, () -> (Integer) Phone.get(shooter, "currX") <= 72 << 16);
      Phone.call(Phone.canvas, "keyReleased", Phone.LEFT);
      Phone.waitFor("a ball above", 10000, () -> {
         for(int i = 0; i < count(); i++) {
            int x = (Integer) Phone.get(cell(i), "currX") >> 16, y = (Integer) Phone.get(cell(i), "currY") >> 16;
            if(Math.abs(x - 72) < 3 && y > 45 && (Integer) Phone.get(cell(i), "extraB") != 8) {
               return true;
            }
         }
         return false;
      });
      Phone.press(Phone.FIRE);
      Thread.sleep(1000);
   }

   @Test
   public void a_shooterBallKinds() throws Exception {
      int selected = (Integer) Phone.get(picker, "selected"), next = (Integer) Phone.get(picker, "current");
      Phone.press(Phone.DOWN);
      assertEquals(next, Phone.get(picker, "selected"));
      assertEquals(selected, Phone.get(picker, "current"));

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

      int pickups = ((int[]) Phone.get("colOffsets"))[4];
      drop(-1, 0);
      assertEquals(pickups + 100, ((int[]) Phone.get("colOffsets"))[4]);
   }

   static int speeds(int sign) throws Exception {
      int n = 0;
      for(int i = 0; i < count(); i++) {
         if(Integer.signum((Integer) Phone.get(cell(i), "level")) == sign) {
            n++;
         }
      }
      return n;
   }

   @Test
   public void b_cheatCodes() throws Exception {
      restart();
      cheat("#2222");
      assertTrue((Boolean) Phone.get(marbles, "phaseTwoActive"));
      assertEquals("reverse: no chain rolls forward", 0, speeds(1));
      cheat("#3333");
      assertTrue((Boolean) Phone.get(marbles, "phaseOneActive"));
      assertEquals("slow ends the reverse", false, Phone.get(marbles, "phaseTwoActive"));
      int kinds = kinds(), n = count();
      cheat("#7777");
      assertTrue("a colour is gone", (kinds & ~kinds() & 0x3F) != 0 && count() < n);
      cheat("#1111");
      Object net = Phone.get("levelData");
      Phone.waitFor("the net", 3000, () -> (Boolean) Phone.call(net, "isActive"));
      drop(0, 50);
      assertEquals("the net caught a wild ball", 6, Phone.get(picker, "selected"));
      blockersAndScorpion(7, 7);
   }

   /** #1991 and #2992: each blocker and the scorpion take as many balls as their upgrade level gives. */
   static void blockersAndScorpion(int blocks, int bites) throws Exception {
      cheat("#1991");
      Object[] blockers = (Object[]) Phone.get("actors");
      assertEquals(1, Phone.get(blockers[0], "phase"));
      assertEquals(blocks, Phone.get(blockers[0], "activeBlockers"));
      int n = count();
      Phone.waitFor("the blockers' work", 8000, () -> (Integer) Phone.get(blockers[0], "activeBlockers") == 0);
      assertTrue(count() < n);
      Object scorpion = Phone.get("cursor");
      cheat("#2992");
      assertEquals(1, Phone.get(scorpion, "state"));
      assertEquals(bites, Phone.get(scorpion, "remainingHits"));
      Phone.waitFor("the scorpion's meal", 8000, () -> (Integer) Phone.get(scorpion, "remainingHits") <= 0);
      assertTrue((Integer) Phone.get(scorpion, "killCount") > 0);
   }

   @Test
   public void c_upgradeLevels() throws Exception {
      restart();
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForScreen(9, 53);
      Phone.press(Phone.UP);
      Phone.press(Phone.FIRE);
      Phone.waitForScreen(9, 55);
      Phone.press(Phone.FIRE);
      Phone.waitForScreen(6, 6);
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
      Thread.sleep(3500);
      assertEquals("reverse at level 0 ends after 3 s", false, Phone.get(marbles, "phaseTwoActive"));
      assertEquals(0, speeds(-1));
      blockersAndScorpion(10, 3);
   }
}
