package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The level modes (timed, item/gate) and the pause menu, played from the main menu as a player does. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest {
   /**
    * The test methods run in name order on one phone, each starting where the one before left the
    * game.
    */
   @BeforeClass
   public static void boot() throws Exception {
      Phone.startToMainMenu();
      type("#6736"); // unlocks all levels
   }

   /**
    * Each key goes through Phone.press, so it waits SETTLE first. PlayTest.type sends the key
    * codes with no pause at all.
    */
   static void type(String keys) throws Exception {
      for(int i = 0; i < keys.length(); i++) {
         Phone.press(keys.charAt(i));
      }
   }

   /** From the main menu: Continue, pick the level on the pyramid, start it and wait for the play. */
   static void play(int level) throws Exception {
      // Screen 6 in mode 6 is the main menu. choose(0) takes the row whose value is 0, which is
      // Continue.
      Phone.waitForScreen(6, 6);
      choose(0);
      Phone.waitFor("the level select", 5000, () -> Phone.mode() == 7);
      // RIGHT moves the pyramid's selection until selectedLevel is the wanted level. No limit is
      // set on the presses.
      while(Phone.getInt("selectedLevel") != level) {
         Phone.press(Phone.RIGHT);
      }
      Phone.press(Phone.FIRE);
      Phone.waitFor("the level intro", 20000, () -> Phone.mode() == 18);
      Phone.press(Phone.FIRE);
      // gameState 2 is live play. Mode 10 alone is already reached before that.
      Phone.waitFor("the play", 10000, () -> Phone.mode() == 10 && Phone.getInt("gameState") == 2);
   }

   /** Moves the cursor of the menu shown to the item of this row and presses FIRE. */
   static void choose(int row) throws Exception {
      // `row` is matched against values[getSelection()], so it names an item's value, not its
      // position. At most rows.length DOWN presses are made, one full round, and FIRE then takes
      // whatever is selected.
      Object menu = Phone.get("currentScreen");
      int[] rows = (int[]) Phone.get(menu, "values");
      for(int i = 0; i < rows.length && rows[(Integer) Phone.call(menu, "getSelection")] != row; i++) {
         Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.FIRE);
   }

   /** The seconds left that the HUD shows (m:ss). */
   static int hud() throws Exception {
      char[][] hints;
      // hints is null while paint builds it anew, so it is polled every 10 ms.
      while((hints = (char[][]) Phone.get("hints")) == null) {
         Thread.sleep(10); // paint is drawing it anew
      }
      // hints[0] holds the HUD's m:ss text. For example "1:05" gives 1 * 60 + 5 = 65.
      String time = new String(hints[0]);
      int colon = time.indexOf(':');
      return Integer.parseInt(time.substring(0, colon)) * 60 + Integer.parseInt(time.substring(colon + 1));
   }

   /**
    * LevelScene is loaded through the game's class loader. Passing a Class to Phone.call makes
    * elapsedTime a static call.
    */
   static long clock(int timer) throws Exception {
      return (Long) Phone.call(Phone.type("LevelScene"), "elapsedTime", timer);
   }

   static void toResults() throws Exception {
      // Mode 11 with screen 27 is the level result.
      Phone.waitFor("the results", 20000, () -> Phone.mode() == 11 && Phone.screen() == 27);
      assertEquals("won", 5, Phone.getInt("gameState"));
      Phone.press(Phone.SOFT_RIGHT); // the pause menu: quit to the main menu
      quit();
   }

   static void quit() throws Exception {
      // Screen 53 is the pause menu, value 4 is Quit, and screen 55 is its confirmation, taken
      // with SOFT_LEFT.
      Phone.waitForScreen(9, 53);
      choose(4);
      Phone.waitForScreen(9, 55);
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitFor("the main menu", 20000, () -> Phone.mode() == 6 && Phone.screen() == 6);
   }

   @Test
   public void aTimedLevelCountsDownAndIsSurvivedWhenTheTimeIsUp() throws Exception {
      play(2);
      assertTrue((Boolean) Phone.call(Phone.get(Phone.get("engine"), "cachedLevel"), "isFirstFrame")); // timed
      int start = hud();
      Thread.sleep(1500);
      // hud() is read again here. The timer must have started at 60 (1:00) and run down during the
      // 1.5 s.
      assertTrue(start + " then " + hud(), start == 60 && hud() < start);
      type("#7172"); // +60 s
      // levelTimeLimit is in milliseconds. 119999 is one short of 2:00.
      assertEquals(119999, Phone.getInt("levelTimeLimit"));
      type("#3993"); // 10 s left
      assertEquals(10000, Phone.getInt("levelTimeLimit"));
      // The 10 s limit gets 15 s to run out.
      Phone.waitFor("the time up", 15000, () -> hud() == 0);
      toResults();
   }

   @Test
   public void anItemLevelSpawnsItemsThatTurnTheChainsThroughTheGateAndCanBeShot() throws Exception {
      play(4);
      Object animator = Phone.get("marbles");
      byte[] lanes = (byte[]) Phone.get(animator, "lanes");
      Object[] items = (Object[]) Phone.get(Phone.get("ballSprite"), "items");
      assertEquals(2, items.length);
      for(Object item : items) {
         assertEquals(3, lanes[(Integer) Phone.get(item, "type")]);
         assertTrue(Phone.getInt("gameState") == 2 && ((Number) Phone.get(item, "status")).intValue() != 0);
      }
      Object item = items[1], shooter = Phone.get("shooter"); // the lower item, under no track
      // Aiming stops within 8 pixels, about half a step. At most 20 presses are made.
      for(int i = 0; i < 20; i++) { // a key press moves the shooter about 17 pixels
         // currX is 16.16 fixed point, and >> 16 gives pixels: 0x00500000 is 80.
         int dx = (((Number) Phone.get(item, "currX")).intValue() >> 16) - (((Number) Phone.get(shooter, "currX")).intValue() >> 16);
         if(Math.abs(dx) <= 8) {
            break;
         }
         Phone.press(dx < 0 ? Phone.LEFT : Phone.RIGHT);
      }
      Phone.press(Phone.FIRE);
      Phone.waitFor("the item shot", 3000, () -> ((Number) Phone.get(item, "status")).intValue() == 0);
      // the other item sits on its path: the chain turns through the gate beside it
      Phone.waitFor("a chain on a gate path", 30000, () -> {
         Object[] cells = (Object[]) Phone.get(animator, "actors");
         // Only the first actorCount cells are live. The array may be longer.
         for(int i = 0; i < ((Number) Phone.get(animator, "actorCount")).intValue(); i++) {
            if(lanes[(Integer) Phone.get(cells[i], "path")] == 4) {
               return true;
            }
         }
         return false;
      });
      type("#3993"); // clears the board
      toResults();
   }

   @Test
   public void thePauseMenuFreezesTheGameResumesRestartsTogglesSoundHelpsAndQuits() throws Exception {
      play(0);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForScreen(9, 53);
      // clock(0) is read while paused. Every later check compares against it.
      long paused = clock(0);
      // Sound is flag 1 on the canvas.
      boolean sound = (Boolean) Phone.call(Phone.canvas, "hasFlag", 1);
      Object menu = Phone.get("currentScreen");
      choose(2);
      // The toggle leaves the id at 53 but builds a new screen object, so the wait is on the
      // object changing.
      Phone.waitFor("the menu again", 5000, () -> Phone.get("currentScreen") != menu); // the toggle shows it anew
      assertEquals(!sound, Phone.call(Phone.canvas, "hasFlag", 1));
      // Value 3 is help (screen 56). SOFT_RIGHT goes back to the pause menu.
      choose(3);
      Phone.waitForScreen(9, 56);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForScreen(9, 53);
      // The clock did not move during the toggle and help, so pausing froze it.
      assertEquals(paused, clock(0));
      choose(0);
      Phone.waitFor("the play", 5000, () -> Phone.mode() == 10);
      // Half a second of play lets the clock move past `paused`.
      Thread.sleep(500);
      assertTrue(clock(0) > paused);

      // the phone hides the game (a call) and shows it again: the game waits in the pause menu, its clock frozen
      Phone.call(Phone.canvas, "hideNotify");
      Phone.waitForScreen(9, 53);
      paused = clock(0);
      Thread.sleep(1000);
      Phone.call(Phone.canvas, "showNotify");
      // showNotify must not resume play: the clock still holds the paused value.
      assertEquals(paused, clock(0));
      choose(0);
      Phone.waitFor("the play", 5000, () -> Phone.mode() == 10);
      Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet(); // the same through the MIDlet
      // pauseApp and startApp are the MIDlet lifecycle calls. They must give the same freeze as
      // hideNotify and showNotify.
      Phone.call(midlet, "pauseApp");
      Phone.waitForScreen(9, 53);
      paused = clock(0);
      Thread.sleep(1000);
      Phone.call(midlet, "startApp");
      assertEquals(paused, clock(0));
      // Value 1 is Restart. Screen 54 asks to confirm it.
      choose(1);
      Phone.waitForScreen(9, 54);
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitFor("the restarted level", 20000, () -> Phone.mode() == 18);
      Phone.press(Phone.FIRE);
      Phone.waitFor("the play", 10000, () -> Phone.mode() == 10 && Phone.getInt("gameState") == 2);
      Phone.press(Phone.SOFT_RIGHT);
      quit();
   }
}
