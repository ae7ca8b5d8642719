/*
 * Runs the online menu from a copy of the JAD whose OPERATORCOMMUNITY line reads SPR instead of
 * IPC, against the HTTP server that OnlineTest starts in this JVM. Setup writes the copy, points
 * game.jad at it, and starts the server before the phone. The tests run in name order, and each
 * starts from the screen the previous one left: registration and rating end on the main menu, the
 * status list stays open, and the lobby test leaves it with SOFT_RIGHT.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** The online menu of the SPR variant (OPERATORCOMMUNITY: SPR): a password, the 1-10 rating, the status list, the lobby. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineSprTest {
   @BeforeClass
   public static void start() throws Exception {
      File jad = new File(System.getProperty("game.jad"));
      File spr = new File(jad.getParentFile(), "marbles-spr.jad");
      String text = new String(Files.readAllBytes(jad.toPath()), "UTF-8");
      Files.write(spr.toPath(), text.replace("OPERATORCOMMUNITY: IPC", "OPERATORCOMMUNITY: SPR").getBytes("UTF-8"));
      // Phone.start reads game.jad, so the property must name the copy before the phone starts; it
      // stays set for the rest of the JVM.
      System.setProperty("game.jad", spr.getPath());
      OnlineTest.startServer();
      Phone.start();
   }

   @AfterClass
   public static void stopServer() throws Exception {
      OnlineTest.stopServer();
   }

   @Test
   public void a_anUnknownUserRegistersANameWithAPassword() throws Exception {
      OnlineTest.toRegistration();
      assertEquals(4, ((char[][][]) Phone.call(OnlineTest.dialog(), "getItems")).length);
      OnlineTest.type("2 66");
      // DOWN goes on to the password [40] (digits)
      Phone.press(Phone.DOWN);
      Phone.waitForScreen(6, 40);
      OnlineTest.type("27");
      assertEquals("27", new String((char[]) Phone.get("passwordText")));
      OnlineTest.sendRegistration("AN");
      // Nothing in this class registers AN beforehand, so the name is accepted, and the server
      // keeps the password under the lower-case key an.
      assertEquals("27", ((Map) OnlineTest.server("passwords")).get("an"));
   }

   @Test
   public void b_ratesTheGameOneToTen() throws Exception {
      OnlineTest.rate(2, 8, "8");
   }

   @Test
   public void c_showsTheStatusListOfTheOtherPlayers() throws Exception {
      OnlineTest.choose(49);
      Phone.waitForScreen(6, 49);
      // nobody else [50]
      OnlineTest.choose(3);
      Phone.waitForScreen(6, 50);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForScreen(6, 49);
      OnlineTest.register("player2", "BO", "5");
      OnlineTest.register("player3", "CY", "6");
      OnlineTest.choose(3);
      Phone.waitForScreen(6, 51);
      assertTrue(OnlineTest.shown(), OnlineTest.shown().contains("BO,CY"));
   }

   @Test
   public void d_opensTheGameLobby() throws Exception {
      // The list is synchronized because the listener can run on another thread while this one
      // polls it.
      List<String> asked = new Vector<>();
      Message.addListener((type, title, text, e) -> asked.add(text));
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForScreen(6, 49);
      OnlineTest.choose(2);
      Phone.waitFor("the phone asked to open a URL", 5000, () -> !asked.isEmpty());
      // The lobby address uses the same stub.port as the test server.
      assertTrue(asked.get(0), asked.get(0).endsWith(" http://127.0.0.1:" + System.getProperty("stub.port") + "/lobby/marbles"));
   }
}
