package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RenderTest {
   /** y of the first line under a dialog's title row, and of the title row's bottom (MainCanvas.paintScreen). */
   static int[] titleRow() throws Exception {
      int top = Phone.getInt("panelY");
      return new int[] {top + Phone.getInt("comboX") + 9 + 3, top + Phone.getInt("cellWidth") + Phone.getInt("cellHeight")};
   }

   @Test
   public void dialogLinesStandUnderTheTitleAndTheMainMenuListInsideTheColumn() throws Exception {
      Phone.start();
      Phone.waitForScreen(6, 0);
      Phone.press(Phone.FIRE);
      Phone.waitForScreen(6, 1);
      int[] row = titleRow();
      assertTrue("the countdown line overlaps the title", row[0] >= row[1]);
      Phone.press(Phone.FIRE);
      Phone.waitForScreen(6, 42);
      Phone.press(Phone.SOFT_LEFT);
      // after the splash screens the stone column slides up into place, then the menu takes keys
      Phone.waitFor("the column to slide in", 30000, () -> Phone.mode() == 6 && Phone.screen() == 6
            && Phone.getInt("panelY") == Phone.getInt("panelTargetY") && Phone.get("leftSoftLabel") != null);
      int listTop = Phone.getInt("listAreaTop");
      int items = ((Number) Phone.call(Phone.get("currentScreen"), "getTotalLines")).intValue();
      // titleRow is read again here because it follows panelY, which settles only once it reaches
      // panelTargetY. The whole list must fit between the title row's bottom and boardTopY: for
      // example, 5 lines of 12 pixels need 60 pixels.
      assertTrue("menu list top " + listTop, listTop >= titleRow()[1]
            && listTop + items * Phone.getInt("lineHeight") <= Phone.getInt("boardTopY"));
   }
}
