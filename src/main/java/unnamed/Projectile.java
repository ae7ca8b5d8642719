/*
 * Keeps a whole-pixel copy of a fixed-point launch position and a status code, and asks its owning
 * LevelScene to claim it when attached at path index 16.
 */
package unnamed;

public final class Projectile extends RandomMotion
{
   public int screenX;
   public int screenY;
   public int status;
   public int type;
   private LevelScene parentSprite;


   public final void setPosition(int currX, int currY, int halfWidth, int halfHeight) {
      // Shifting 16.16 fixed point right by 16 keeps the integer part, e.g. 0x00058000 gives 5.
      this.screenX = currX >> 16;
      this.screenY = currY >> 16;
      super.launch(currX, currY, halfWidth, halfHeight, 0, 0);
   }

   public final boolean isLive() {
      return this.status != 0;
   }

   public final void attach(LevelScene sprite) {
      // The passed scene only gates the check; the claim goes to the scene given at construction.
      if(sprite.pathIndex == 16) {
         this.parentSprite.claimItem(this);
      }

   }

   public final boolean isReady() {
      // Stricter than isLive: only status 1 counts.
      return this.status == 1;
   }

   public Projectile(LevelScene parent, int type) {
      this.type = type;
      this.parentSprite = parent;
   }
}
