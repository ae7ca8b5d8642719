/*
 * A sphere that deflects shots: setBounds places it and sets whether it is enabled and which way
 * it deflects, which PlayerController.updateTargets reads.
 */
package unnamed;

public final class SphereEffect extends RandomMotion
{
   private TextRenderer stage;
   public boolean flipped;
   public boolean enabled;


   public SphereEffect(TextRenderer stage) {
      this.stage = stage;
   }

   public final void setBounds(int x, int y, int halfW, int halfH, boolean active, boolean flip) {
      super.launch(x, y, halfW, halfH, 0, 0);
      this.enabled = active;
      this.flipped = flip;
   }

   public final void attach(LevelScene sprite) {
      int index;
      // Flipped spheres animate stage sprite 0, others sprite 1. The first call sets exiting and
      // hides aim markers 6 and 7, which keeps updateTargets from showing or hiding them again.
      if(flipped) {
         index = 0;
      } else {
         index = 1;
      }

      stage.sprites[index].selectSequence("sphere");
      stage.sprites[index].resetAnimation();
      if(!stage.canvas.exiting) {
         stage.canvas.exiting = true;
         stage.canvas.hideMarker(6);
         stage.canvas.hideMarker(7);
      }

   }
}
