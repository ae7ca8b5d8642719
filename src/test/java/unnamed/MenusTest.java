/*
 * Drives the game's menus on a MicroEmulator phone through the Phone helper and reflection. A
 * one-time boot writes an offline copy of the suite descriptor, starts the MIDlet and walks to the
 * main menu, screen 6. Each test then picks items, presses keys or types codes, and checks screen
 * numbers, flags, levels and texts. All tests share one running MIDlet and its stored state, and
 * each test returns to screen 6. The last test ends the game and relaunches it, so it reassigns
 * Phone.canvas.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import javax.microedition.lcdui.List;

/** The menus as a player runs them, in the phone's offline variant (no OPERATORCOMMUNITY: local high scores). */
public class MenusTest {
   /**
    * URI of the offline descriptor; the restart test reopens the suite from it.
    */
   static String jad;

   @BeforeClass
   public static void boot() throws Exception {
      File online = new File(System.getProperty("game.jad")), offline = new File(online.getParent(), "offline.jad");
      // The regex removes each OPERATORCOMMUNITY attribute line together with its newline.
      Files.write(offline.toPath(), new String(Files.readAllBytes(online.toPath()), "UTF-8")
            .replaceAll("OPERATORCOMMUNITY:.*\\n", "").getBytes("UTF-8"));
      jad = offline.toURI().toString();
      // Later reads of game.jad get the offline copy.
      System.setProperty("game.jad", offline.getPath());
      Phone.start();
      Phone.waitForScreen(6, 0);
      // Answers the question on screen 6, state 0 with the item of value 0.
      choose(0);
      toMainMenu();
   }

   /** From the sound question (sound off) through the splash screens to the main menu. */
   static void toMainMenu() throws Exception {
      Phone.waitForScreen(6, 1);
      Phone.press(Phone.FIRE);
      // Each wait paces the presses and checks the splash order: states 1, 3 and 5, then the main
      // menu at 6.
      Phone.waitForScreen(6, 3);
      Phone.press(Phone.FIRE);
      Phone.waitForScreen(6, 5);
      Phone.press(Phone.FIRE);
      Phone.waitForScreen(6, 6);
   }

   static Object menu() throws Exception {
      // key compares this by identity, so a rebuilt screen counts as a change.
      return Phone.get("currentScreen");
   }

   /** Presses a key and waits for the next screen (the same one rebuilt counts). */
   static void key(int code) throws Exception {
      Object before = menu();
      Phone.press(code);
      // Polls every 50 ms, at most 100 times (about 5 s); a timeout returns quietly and leaves
      // failure to the next assertion.
      for(int i = 0; i < 100 && menu() == before; i++) {
         Thread.sleep(50);
      }
   }

   /** Moves the cursor down to the item of this row and presses FIRE. */
   static void choose(int row) throws Exception {
      // values maps list positions to item values, so choose selects by value: after a reset,
      // value 1 can sit at position 0.
      int[] rows = (int[]) Phone.get(menu(), "values");
      // Presses DOWN at most rows.length times; if the value is missing, FIRE takes whatever is
      // selected.
      for(int i = 0; i < rows.length && rows[(Integer) Phone.call(menu(), "getSelection")] != row; i++) {
         Phone.press(Phone.DOWN);
      }
      key(Phone.FIRE);
   }

   static void type(String code) throws Exception {
      for(char c : code.toCharArray()) {
         // Characters go straight to the canvas handlers, with their char codes as key codes.
         Phone.call(Phone.canvas, "keyPressed", (int) c);
         Phone.call(Phone.canvas, "keyReleased", (int) c);
      }
      // No screen change is awaited, so a fixed pause lets the game act on the code.
      Thread.sleep(500);
   }

   static String text(int id) throws Exception {
      // Texts are read by id, so checks follow the current language.
      return new String((char[]) Phone.call(Phone.type("TextRenderer"), "getText", id));
   }

   /** The lines of the screen's items. */
   static String items() throws Exception {
      StringBuilder b = new StringBuilder();
      for(char[][] item : (char[][][]) Phone.call(menu(), "getItems")) {
         for(char[] line : item) {
            // Every line is bracketed and newline-ended, so expectations spell exact lines such as
            // "[English]\n[Deutsch]\n".
            b.append("[").append(line).append("]\n");
         }
      }
      return b.toString();
   }

   static String title() throws Exception {
      return new String(((char[][]) Phone.call(menu(), "getTitleLines"))[0]);
   }

   @Test
   public void optionsTurnTheSoundOverChangeTheLanguageAndResetTheProgress() throws Exception {
      choose(2);
      assertEquals(7, Phone.screen());
      // Reading flag 1 first lets the two toggles restore it whatever its start.
      boolean sound = (Boolean) Phone.call(Phone.canvas, "hasFlag", 1);
      choose(1);
      assertEquals(!sound, Phone.call(Phone.canvas, "hasFlag", 1));
      // Turning on to off shows text 17; off to on shows text 16.
      assertTrue(items().contains(text(sound ? 17 : 16)));
      choose(1);
      assertEquals(sound, Phone.call(Phone.canvas, "hasFlag", 1));

      choose(0);
      assertEquals("[English]\n[Deutsch]\n", items());
      choose(1);
      Phone.waitForScreen(6, 7);
      assertEquals("Optionen", title());
      choose(0);
      choose(0);
      Phone.waitForScreen(6, 7);
      assertEquals("Options", title());

      // This code opens all levels: levelsReached becomes 30.
      type("#6736");
      assertEquals(30, Phone.getInt("levelsReached"));
      choose(2);
      assertEquals(11, Phone.screen());
      // SOFT_LEFT confirms screen 11's reset and returns to the menu with no progress.
      key(Phone.SOFT_LEFT);
      assertEquals(6, Phone.screen());
      assertEquals(0, Phone.getInt("levelsReached"));
      assertFalse(items().contains(text(65689)));
      // with no Continue item New game is the first item; still a new game asks for a name
      choose(1);
      assertEquals(25, Phone.screen());
      key(Phone.SOFT_RIGHT);
      assertEquals(6, Phone.screen());
   }

   @Test
   public void helpPagesAndTheAboutScreen() throws Exception {
      choose(6);
      assertEquals(15, Phone.screen());
      // Help text ids in row order; only the first line of each is compared, with wrapped item
      // lines joined by spaces.
      int[] pages = {64, 66, 67, 68};
      for(int row = 0; row < 4; row++) {
         choose(row);
         assertEquals(16 + row, Phone.screen());
         assertTrue(items().replace("]\n[", " ").contains(text(pages[row]).split("\n")[0]));
         key(Phone.SOFT_RIGHT);
         assertEquals(15, Phone.screen());
      }
      choose(4);
      assertEquals(20, Phone.screen());
      assertEquals("[Marbles]\n[Version 1.0.0]\n[unnamed]\n", items());
      key(Phone.SOFT_RIGHT);
      // Two backs: about to help, help to the main menu.
      key(Phone.SOFT_RIGHT);
      assertEquals(6, Phone.screen());
   }

   @Test
   public void awardsListAndDetail() throws Exception {
      choose(3);
      assertEquals(8, Phone.screen());
      Phone.press(Phone.DOWN);
      key(Phone.FIRE);
      assertEquals(9, Phone.screen());
      assertEquals(text(81), title());
      key(Phone.SOFT_RIGHT);
      assertEquals(8, Phone.screen());
      // the code for all awards: each is ticked and its detail tells a code
      type("#3939");
      // No award is left with an empty box "[ ]".
      assertFalse(items().contains("[ ]"));
      Phone.press(Phone.DOWN);
      key(Phone.FIRE);
      // Only the first ten characters are compared.
      assertTrue(items().contains(text(107).substring(0, 10)));
      key(Phone.SOFT_RIGHT);
      key(Phone.SOFT_RIGHT);
      assertEquals(6, Phone.screen());
   }

   @Test
   public void localHighScoresStartWithTheDefaultEntries() throws Exception {
      choose(7);
      assertEquals(13, Phone.screen());
      String table = items();
      assertTrue(table, table.startsWith("[1. ALPHA - 1000000]\n[2. BRAVO - 950000]\n"));
      assertTrue(table, table.endsWith("[10. JULIET - 550000]\n"));
      key(Phone.SOFT_RIGHT);
      assertEquals(6, Phone.screen());
   }

   static int level(int powerUp) throws Exception {
      // Reads the board's level for a power-up index.
      return (Integer) Phone.call(Phone.get("board"), "getLevel", powerUp);
   }

   @Test
   public void codesInTheMenusUpgradeThePowerUps() throws Exception {
      choose(8);
      assertEquals(21, Phone.screen());
      for(int powerUp = 1; powerUp <= 6; powerUp++) {
         // For n = 2 this types "#117721"; each such code leaves level 0, while "#117723" below
         // gives 2.
         type("#1177" + powerUp + "1");
         assertEquals(0, level(powerUp));
      }
      type("#117723");
      assertEquals(2, level(2));
      key(Phone.SOFT_RIGHT);
      assertEquals(6, Phone.screen());

      // Typed on the main menu, this code opens screen 31 and raises power-up 1 to level 2; typed
      // again, it opens screen 32.
      type("#993479");
      assertEquals(31, Phone.screen());
      assertEquals(2, level(1));
      assertTrue(items(), items().contains(text(125)));
      key(Phone.FIRE);
      type("#993479");
      assertEquals(32, Phone.screen());
      key(Phone.FIRE);
      type("#749761");
      assertEquals(33, Phone.screen());
      for(int powerUp = 1; powerUp <= 6; powerUp++) {
         assertEquals(3, level(powerUp));
      }
      key(Phone.FIRE);
      assertEquals(6, Phone.screen());
   }

   @Test
   public void exitEndsTheGameAndARestartReadsBackTheSettingsAndTheProgress() throws Exception {
      choose(2);
      // Turns sound on only if it is off, so the restart sees sound on either way.
      if(!(Boolean) Phone.call(Phone.canvas, "hasFlag", 1)) {
         choose(1);
      }
      choose(0);
      choose(1);
      Phone.waitForScreen(6, 7);
      key(Phone.SOFT_RIGHT);
      type("#6736");
      // settings: sound on, German; progress: all levels open. Exit: the MIDlet ends, MicroEmulator's launcher shows
      choose(8);
      // Value 8 opens screen 21; SOFT_LEFT there ends the MIDlet.
      key(Phone.SOFT_LEFT);
      Phone.waitFor("the game to end", 10000, () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);

      // as on a phone: open the suite again and launch it from MicroEmulator's launcher
      Common.openMIDletUrlSafe(jad);
      Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
      // Selecting on the launcher's list starts the selected MIDlet, as a user would.
      launcher.commandAction(List.SELECT_COMMAND, (List) Phone.get(launcher, "menuList"));
      // The wait also fetches the new run's canvas, since the old one belongs to the ended MIDlet.
      Phone.waitFor("the game to start again", 10000, () -> MIDletBridge.getCurrentMIDlet() != null
            && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("unnamed.AppHolder")
            && (Phone.canvas = MIDletBridge.getCurrentMIDlet().getClass().getMethod("getCanvas").invoke(null)) != null);
      // no language question: German and sound on come back from record "b"
      Phone.waitForScreen(6, 1);
      // Index 1 is German, as chosen before the exit.
      assertEquals(1, Phone.call(Phone.type("TextRenderer"), "getLanguageIndex"));
      assertEquals(0, Phone.call(menu(), "getSelection"));
      toMainMenu();
      // Text 65689 heads the menu now that progress came back.
      assertTrue(items().startsWith("[" + text(65689) + "]"));
      assertEquals(30, Phone.getInt("levelsReached"));
      assertEquals(2, level(7));
      // Switches back to English so later tests in this run see English titles.
      choose(2);
      choose(0);
      choose(0);
      Phone.waitForScreen(6, 7);
      key(Phone.SOFT_RIGHT);
   }
}
