package unnamed;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The online menu of the IPC variant (the default JAD) against the stand-in server (stubs/), played through its keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
   /**
    * Set by startServer. OnlineSprTest uses the same field.
    */
   static Class<?> stub;

   @BeforeClass
   public static void start() throws Exception {
      // player2 takes the name AN before the phone starts, so a_ finds AN taken.
      startServer();
      // another phone holds the name AN
      register("player2", "AN", null);
      Phone.start();
   }

   @AfterClass
   public static void stopServer() throws Exception {
      ((com.sun.net.httpserver.HttpServer) Phone.get(stub, "server")).stop(0);
   }

   /** Starts the stand-in server in this JVM, on the port the JAD names. */
   static void startServer() throws Exception {
      File classes = new File(System.getProperty("stub.classes"));
      // StubServer is loaded from stub.classes in a class loader of its own and started with the
      // port.
      stub = new URLClassLoader(new URL[] {classes.toURI().toURL()}).loadClass("StubServer");
      // The cast to Object makes the array main's single argument instead of the varargs list.
      stub.getMethod("main", String[].class).invoke(null, (Object) new String[] {System.getProperty("stub.port")});
   }

   /** The stand-in server's state (names, ratings, boards). */
   static Object server(String field) throws Exception {
      // handler is a static field of StubServer. Its fields are read by name.
      return Phone.get(Phone.get(stub, "handler"), field);
   }

   /** Registers a name for another user, as another phone's game does (MarbleBoard.registerUser). */
   static void register(String user, String name, String password) throws Exception {
      // The fields must come in the order and kinds the server reads them. The password is written
      // only when one is given, as the SPR tests do.
      URL url = new URL("http://127.0.0.1:" + System.getProperty("stub.port") + "/");
      HttpURLConnection c = (HttpURLConnection) url.openConnection();
      c.setDoOutput(true);
      DataOutputStream out = new DataOutputStream(c.getOutputStream());
      out.writeInt(90001);
      out.writeUTF(user);
      out.writeInt(2);
      out.writeInt(1);
      out.writeUTF("en");
      out.writeInt(0);
      out.writeInt(1);
      out.writeUTF("REGISTERUSER");
      out.writeUTF(name);
      if(password != null) {
         out.writeUTF(password);
      }
      out.close();
      // Anything but 200 fails the calling test. Reading and closing the response ends the
      // exchange.
      assertEquals(200, c.getResponseCode());
      c.getInputStream().close();
   }

   /** Multi-tap typing: a space waits for the letter to be taken. */
   static void type(String keys) throws Exception {
      for(char k : keys.toCharArray()) {
         // A space waits 1200 ms so multi-tap takes the letter. The last sleep takes the final
         // letter the same way.
         if(k == ' ') {
            Thread.sleep(1200);
         } else {
            Phone.press(k);
         }
      }
      Thread.sleep(1200);
   }

   static Object dialog() throws Exception {
      return Phone.get("currentScreen");
   }

   /** The text of the menu or dialog shown. */
   static String shown() throws Exception {
      // Every line of every item is followed by a space. So "BO,CY" has to stand on a single line.
      StringBuffer b = new StringBuffer();
      for(char[][] item : (char[][][]) Phone.call(dialog(), "getItems")) {
         for(char[] line : item) {
            b.append(line).append(' ');
         }
      }
      return b.toString();
   }

   /** Moves the selection of the menu shown to the row of this value, and takes it. */
   static void choose(int value) throws Exception {
      // getSelectedValue gives the value, not the row. After 12 DOWN presses the assertion fails
      // if the value never came up.
      for(int i = 0; i < 12 && (Integer) Phone.call(dialog(), "getSelectedValue") != value; i++) {
         Phone.press(Phone.DOWN);
      }
      assertEquals(value, Phone.call(dialog(), "getSelectedValue"));
      Phone.press(Phone.FIRE);
   }

   static void waitForMainMenu() throws Exception {
      Phone.waitFor("the main menu", 30000, () -> Phone.mode() == 6 && Phone.screen() == 6);
   }

   /** English, sound on; the server doesn't know the player: asked to register [38], then to the name entry [39]. */
   static void toRegistration() throws Exception {
      // On screens 0 and 1, FIRE takes English, then sound on. Screen 38 asks to register.
      Phone.waitForScreen(6, 0);
      Phone.press(Phone.FIRE);
      Phone.waitForScreen(6, 1);
      Phone.press(Phone.FIRE);
      Phone.waitForScreen(6, 38);
      Phone.press(Phone.FIRE);
      Phone.waitForScreen(6, 39);
   }

   /** Sends the name entered [36], is welcomed [43] and goes on to the main menu. */
   static void sendRegistration(String name) throws Exception {
      // SOFT_LEFT sends the name.
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitForScreen(6, 43);
      assertTrue(shown(), shown().contains(name + " is registered"));
      // The phone registers as user player1.
      assertEquals(name, ((Map) server("names")).get("player1"));
      Phone.press(Phone.SOFT_LEFT);
      waitForMainMenu();
   }

   /** Online menu [49], rate the game [44] with the row of this value, the answer [45], back to the online menu. */
   static void rate(int value, int rating, String shown) throws Exception {
      choose(49);
      Phone.waitForScreen(6, 49);
      choose(1);
      Phone.waitForScreen(6, 44);
      choose(value);
      Phone.waitForScreen(6, 45);
      assertTrue(shown(), shown().contains("You rated the game: " + shown));
      // Only the first rating the server stored is checked.
      assertEquals(rating, ((List) server("ratings")).get(0));
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitForScreen(6, 49);
      Phone.press(Phone.SOFT_RIGHT);
      waitForMainMenu();
   }

   @Test
   public void a_anUnknownUserIsAskedToRegisterAndRegistersAName() throws Exception {
      toRegistration();
      type("2 66");
      assertEquals("AN", new String((char[]) Phone.get("inputText")));
      // the name is taken: the server's message [41], back to the name entry
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitForScreen(6, 41);
      assertTrue(shown(), shown().contains("The name AN is taken."));
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitForScreen(6, 39);
      // After SOFT_RIGHT, a single 6 makes the name AM, so the N is gone.
      Phone.press(Phone.SOFT_RIGHT);
      type("6");
      assertEquals("AM", new String((char[]) Phone.get("inputText")));
      sendRegistration("AM");
   }

   @Test
   public void b_ratesTheGameOneToFive() throws Exception {
      // Row value 8 is the rating 2 on the IPC variant's 1-5 scale.
      rate(8, 2, "2");
   }

   @Test
   public void c_submitsTheScoreOfAWonLevelAndFindsItInTheLeaderboard() throws Exception {
      // Value 1 on the main menu is New game.
      choose(1);
      Phone.waitFor("the level select", 10000, () -> Phone.mode() == 7);
      Phone.press(Phone.FIRE);
      Phone.waitFor("the level intro", 20000, () -> Phone.mode() == 18);
      Phone.press(Phone.FIRE);
      Phone.waitFor("the play", 20000, () -> Phone.mode() == 10 && Phone.getInt("gameState") == 2);
      // 1000 points, then the board is cleared: won
      type("#9111#3993");
      Phone.waitFor("the submit question", 20000, () -> Phone.mode() == 17 && Phone.screen() == 57);
      // getIndex(true) returns the score offered for sending. It is at least 1000 from #9111 and
      // may be more.
      int score = (Integer) Phone.call(Phone.canvas, "getIndex", true);
      assertTrue("score " + score, score >= 1000);
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitForScreen(17, 59);
      assertTrue(shown(), shown().contains("Score " + score + " sent"));
      // the level result [27], the pause menu, quit [55] to the main menu
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitForScreen(11, 27);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForScreen(9, 53);
      choose(4);
      Phone.waitForScreen(9, 55);
      Phone.press(Phone.SOFT_LEFT);
      waitForMainMenu();
      choose(49);
      Phone.waitForScreen(6, 49);
      choose(0);
      Phone.waitForScreen(6, 48);
      // Within the same class the name AM was registered in a_, and its score is the one sent
      // here.
      assertTrue(shown(), shown().contains("1. AM - " + score));
      assertEquals("Your rank: 1", new String(((char[][]) Phone.get("helpLines"))[0]));
   }
}
