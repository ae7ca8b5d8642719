package unnamed;

import org.junit.Test;

public class BootTest {
   @Test
   public void bootsThroughLanguageSoundAndSplashesToTheMainMenu() throws Exception {
      Phone.start();
      Phone.waitForScreen(6, 0);
      Phone.press(Phone.FIRE);
      Phone.waitForScreen(6, 1);
      Phone.press(Phone.FIRE);
      // with no server to answer, the online profile lookup fails; then the splash screens time out
      Phone.waitForScreen(6, 42);
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitForScreen(6, 3);
      Phone.waitFor("the main menu", 20000, () -> Phone.mode() == 6 && Phone.screen() == 6);
   }
}
