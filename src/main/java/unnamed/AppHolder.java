/*
 * Keeps the one MIDlet instance in a static field so other code can reach it and its canvas, which
 * is built on first start and restarted on each start.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: creates the canvas once, shows it and hands the life cycle on to it.
 */
public final class AppHolder extends MIDlet
{
   /**
    * Set by the constructor; getCanvas returns null until startApp has run.
    */
   private static AppHolder instance;
   private MainCanvas canvas;

   public AppHolder() {
      instance = this;
   }

   public static MIDlet getMidlet() {
      return instance;
   }

   public static MainCanvas getCanvas() {
      return instance.canvas;
   }

   protected final void startApp() {
      // startApp runs again after each resume, so this check keeps a single canvas across pauses.
      if(this.canvas == null) {
         this.canvas = new MainCanvas();
         Display.getDisplay(this).setCurrent(this.canvas);
      }
      this.canvas.startThread();
   }

   protected final void pauseApp() {
      this.canvas.pauseGame();
   }

   protected final void destroyApp(boolean unconditional) {
      if(this.canvas != null) {
         this.canvas.signalWait();
         this.canvas.shutdown(unconditional);
      }
   }
}
