package unnamed;

public final class SphereEffect extends RandomMotion
{
   private TextRenderer stage;
   public boolean flipped;
   public boolean active2;


   public SphereEffect(TextRenderer stage) {
      this.stage = stage;
   }

   public final void setBounds(int x, int y, int halfW, int halfH, boolean active, boolean flip) {
      super.launch(x, y, halfW, halfH, 0, 0);
      this.active2 = active;
      this.flipped = flip;
   }

   public final void attach(LevelScene sprite) {
      int index;
      if(flipped) {
         index = 0;
      } else {
         index = 1;
      }

      stage.sprites[index].selectSequence("sphere");
      stage.sprites[index].resetAnimation();
      if(!stage.canvas.exiting) {
         stage.canvas.exiting = true;
         stage.canvas.clearFlagBit(6);
         stage.canvas.clearFlagBit(7);
      }

   }
}
