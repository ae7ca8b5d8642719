/*
 * Runs a net that slides in, stays for a time that depends on the level, and slides back out,
 * using a four-state machine: 0 hidden, 1 entering, 2 active, 3 exiting. enter and exit request
 * transitions. update advances the arm and effect animations and completes a transition when the
 * arm sequence reaches its last frame. checkRelease ends the active phase once timer 1 passes the
 * hold time. loadAssets must run before any other call, and reset places the net just above the
 * board.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class NetState extends RandomMotion
{
   private int state;
   private int baseY;
   private LevelScene netSprite;
   private LevelScene effectSprite;
   private LevelScene armSprite;
   private MainCanvas game;


   public NetState(MainCanvas canvas) {
      this.game = canvas;
   }

   private int getNetHeight() {
      return this.netSprite.getSpanHeight(6);
   }

   public final boolean isActive() {
      return this.state == 2;
   }

   public final void enter() {
      if(state != 0) {
         if(state == 2) {
            LevelScene.startTimer(1);
            return;
         }

         if(state != 3) {
            return;
         }

         // Reversing during an exit: the exit sequence's remaining frame count becomes the
         // starting frame of the enter sequence, so the net comes back from where it is rather
         // than from the start.
         int remainingFrames = armSprite.getRemainingFrames();
         armSprite.selectSequence("enter");
         armSprite.setFrame(remainingFrames);
      } else {
         armSprite.selectSequence("enter");
      }

      state = 1;
   }

   public final void update() {
      if(state != 0) {
         effectSprite.advanceFrame(false);
         armSprite.advanceFrame(false);
         if(state == 1) {
            if(armSprite.isLastFrame()) {
               // Reaching the end of the enter sequence restarts timer 1, which checkRelease then
               // compares against the level's hold time.
               state = 2;
               LevelScene.startTimer(1);
               armSprite.selectSequence("move");
               effectSprite.resetAnimation();
               return;
            }
         } else if(state == 3 && armSprite.isLastFrame()) {
            state = 0;
            return;
         }
      }

   }

   public final void exit() {
      if(this.isActive() || this.state == 1) {
         this.state = 3;
         this.armSprite.selectSequence("exit");
      }

   }

   public final void checkRelease() {
      int holdTime = StringTables.netHoldTimes[game.board.getLevel(3)];
      if(this.isActive() && LevelScene.elapsedTime(1) > holdTime) {
         this.state = 3;
         this.armSprite.selectSequence("exit");
      }
   }

   public final void render(Graphics graphics) {
      int x = this.game.boardSprite.posX;
      int width = this.game.boardSprite.pathIndex;
      if(this.state != 0) {
         // Frame 6 is the frame used when active (its height sizes the net). Its offset difference
         // from the arm's current frame shifts the net while it slides, and the width grows by the
         // same amount when the net starts left of the board.
         int left = x + (this.netSprite.offsetsX[6] - this.netSprite.offsetsX[this.armSprite.getCurrentFrame()]);
         if(left < x) {
            width = x + width - left;
         }

         int frame = this.effectSprite.getCurrentFrame();
         int y;
         if(this.state != 2) {
            y = this.baseY - (this.netSprite.offsetsY[6] - this.netSprite.offsetsY[this.armSprite.getCurrentFrame()]);
         } else {
            y = this.baseY;
         }

         MainCanvas.drawTiled(graphics, this.netSprite, frame, left, y, width, this.getNetHeight());
      }

   }

   public final void loadAssets() {
      this.netSprite = new LevelScene(this.game, false, false, false);
      this.netSprite.readLevelAsset("/net.png", "/net.dat", "/net.ani");
      this.armSprite = new LevelScene(this.netSprite);
      this.effectSprite = new LevelScene(this.netSprite);
      this.effectSprite.selectSequence("net");
   }

   public final void reset() {
      this.state = 0;
      this.baseY = this.game.boardSprite.getScreenX() - this.getNetHeight();
      // Positions are 16.16 fixed point: <<16 converts pixels and <<15 gives half the pixel value,
      // so the bounds span the playfield width and the net height.
      super.launch(this.game.boardSprite.getStarX() << 16, this.game.boardSprite.getScreenX() << 16, this.game.getPlayfieldWidth() << 15, this.getNetHeight() << 15, 0, 0);
   }
}
