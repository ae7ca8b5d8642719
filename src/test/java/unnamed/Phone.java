package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the built MIDlet suite (target/marbles.jad) in MicroEmulator's headless mode, as a phone would, and
 * reaches into the running game by reflection: the game's classes live in MicroEmulator's MIDlet class loader.
 */
final class Phone {
   /**
    * MIDP game key codes. Digits and '#' are pressed as their char codes, so press('2') sends 50.
    */
   static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
   /**
    * Set by start. get(String), getInt and mode() all read through it.
    */
   static Object canvas;
   /** how long a new screen takes before it takes keys */
   static long SETTLE = Long.getLong("settle", 500);

   static void start() throws Exception {
      Headless.main(new String[] {new File(System.getProperty("game.jad")).toURI().toString()});
      Object midlet = null;
      // Polls up to 100 times, 100 ms apart, so 10 s in all, for AppHolder. getCanvas is static.
      for(int i = 0; i < 100 && (midlet == null || canvas == null); i++) {
         Thread.sleep(100);
         midlet = MIDletBridge.getCurrentMIDlet();
         if(midlet != null && midlet.getClass().getName().equals("unnamed.AppHolder")) {
            canvas = midlet.getClass().getMethod("getCanvas").invoke(null);
         }
      }
      if(canvas == null) {
         throw new AssertionError("the MIDlet did not start");
      }
   }

   /** Starts the game and takes it, as a new player does, to the main menu: English, sound on, no server. */
   static void startToMainMenu() throws Exception {
      start();
      waitForScreen(6, 0);
      press(FIRE);
      waitForScreen(6, 1);
      press(FIRE);
      waitForScreen(6, 42);
      press(SOFT_LEFT);
      waitFor("the main menu", 30000, () -> mode() == 6 && screen() == 6 && getInt("panelY") == getInt("panelTargetY"));
   }

   static Class type(String name) throws Exception {
      // The game's classes are only visible to the MIDlet's class loader. `true` runs their static
      // initialisers.
      return Class.forName("unnamed." + name, true, canvas.getClass().getClassLoader());
   }

   static Field field(Class c, String name) throws Exception {
      // Walks up the superclasses, so inherited and private fields are found.
      for(; c != null; c = c.getSuperclass()) {
         try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         } catch(NoSuchFieldException e) {
         }
      }
      throw new NoSuchFieldException(name);
   }

   static Object get(Object o, String name) throws Exception {
      // A Class argument reads a static field.
      return field(o instanceof Class ? (Class) o : o.getClass(), name).get(o instanceof Class ? null : o);
   }

   static Object get(String name) throws Exception {
      return get(canvas, name);
   }

   static int getInt(String name) throws Exception {
      return ((Number) get(name)).intValue();
   }

   static void set(Object o, String name, Object value) throws Exception {
      // Instance fields only. The lookup starts at o's own class.
      field(o.getClass(), name).set(o, value);
   }

   static Object call(Object o, String name, Object... args) throws Exception {
      for(Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
         for(Method m : c.getDeclaredMethods()) {
            // Only the name and argument count are matched, and the first declared match wins.
            // Boxed arguments are unboxed by invoke, so keyPressed(int) takes an Integer.
            if(m.getName().equals(name) && m.getParameterTypes().length == args.length) {
               m.setAccessible(true);
               return m.invoke(o instanceof Class ? null : o, args);
            }
         }
      }
      throw new NoSuchMethodException(name);
   }

   /** Presses and releases a key, giving the game loop a few frames to see it. */
   static void press(int keyCode) throws Exception {
      // A new screen takes keys only after SETTLE. Each press is then held for 120 ms and followed
      // by 120 ms.
      Thread.sleep(SETTLE);
      call(canvas, "keyPressed", keyCode);
      Thread.sleep(120);
      call(canvas, "keyReleased", keyCode);
      Thread.sleep(120);
   }

   /** The top of the game's mode stack (6: menus, 7: level select, 10: play ...). */
   static int mode() throws Exception {
      return ((Number) call(canvas, "peekStack")).intValue();
   }

   /** The id of the screen (menu or dialog) shown, or -1. */
   static int screen() throws Exception {
      Object dialog = get("currentScreen");
      return dialog == null ? -1 : ((Number) call(dialog, "getId")).intValue();
   }

   static void waitForScreen(int mode, int id) throws Exception {
      try {
         waitFor("mode " + mode + ", screen " + id, 20000, () -> mode() == mode && screen() == id);
      } catch(AssertionError e) {
         // The message adds what was on show when the wait gave up.
         throw new AssertionError(e.getMessage() + " (shown: mode " + mode() + ", screen " + screen() + ")");
      }
   }

   interface Condition {
      boolean holds() throws Exception;
   }

   static void waitFor(String what, long ms, Condition c) throws Exception {
      // The condition is polled every 50 ms. A condition that throws ends the wait with that
      // exception.
      long end = System.currentTimeMillis() + ms;
      while(!c.holds()) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         Thread.sleep(50);
      }
   }
}
