package unnamed;

import org.junit.Test;

public class BootTest {
   /**
    * Passes as long as the boot reaches the main menu without throwing.
    */
   @Test
   public void bootsThroughLanguageSoundAndSplashesToTheMainMenu() throws Exception {
      // with no server to answer, the online profile lookup fails (screen 42); the splash screens then time out
      Phone.startToMainMenu();
   }
}
