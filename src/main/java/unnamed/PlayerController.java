/*
 * Controls the player each frame. handleInput reads keys to pick an animation action, scroll the
 * board and set the horizontal step. updateTargets works out where a shot from the shooter would
 * stop, and render draws the player and the aim marker at that spot. Positions are 16.16 fixed
 * point, and -65536 marks "no value". Actions index MarbleBoard.moveNames and are played through
 * setAction; loadAssets must run before reset, restart or any per-frame call, and
 * loadFireballAimer before handleInput and render.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PlayerController extends RandomMotion
{
   public LevelScene shadowSprite;
   private LevelScene playerSprite;
   private LevelScene stateSprite;
   public MainCanvas game;
   private LevelScene aimerSprite;
   public int action;
   private int spawnX;
   private int lastDir;
   private boolean freeSelect;
   private int accelStep;
   private int moveDir;
   private int edgeMargin;
   private int anchorX;
   private int targetX;
   private int anchorY;
   private int targetY;
   private int bounceY;
   private int bounceX;
   public int aimMode;
   private int loadedLevel;
   private LevelScene fireballSprite;
   private LevelScene fireballAimer;
   private int aimerOffsetX;
   private int aimerOffsetY;


   /**
    * Actions entered while the back keys are held (2, 4 and 8), as handleInput chooses them.
    */
   private static boolean isHorizontalAction(int action) {
      return action == 2 || action == 4 || action == 8;
   }

   /**
    * Actions entered while the keysLeft keys are held (0, 5 and 9).
    */
   private static boolean isVerticalAction(int action) {
      return action == 0 || action == 5 || action == 9;
   }

   /**
    * Counts obj as hit when either end of minX..maxX lies within obj's horizontal extent. A hit
    * switches to direct aiming (aimMode 0) and moves anchorY to obj's bottom edge if that is
    * lower, so after every call anchorY is the lowest hit bottom.
    */
   private void checkHit(int minX, int maxX, RandomMotion obj) {
      int left = obj.prevX - obj.halfWidth;
      int right = obj.prevX + obj.halfWidth;
      if(left <= minX && minX <= right || left <= maxX && maxX <= right) {
         this.aimMode = 0;
         right = obj.prevY + obj.halfHeight;
         if(this.anchorY < right) {
            this.anchorY = right;
         }
      }

   }

   /**
    * Changing direction restarts the scroll ramp from its first entry; keeping the same direction
    * keeps the acceleration built so far.
    */
   private void setMoveDir(int dir) {
      if(this.moveDir != dir) {
         this.accelStep = 0;
         this.moveDir = dir;
      }

   }

   private int getFrameWidth() {
      return this.playerSprite.getSpanWidth(0);
   }

   /**
    * accelStep stays within 0..scrollRamp.length-1 and only grows while a direction is held;
    * handleInput resets it to zero when no direction key is down.
    */
   public final void accelerate() {
      if(this.moveDir != 0 && this.accelStep < StringTables.scrollRamp.length - 1) {
         ++this.accelStep;
      }

   }

   public PlayerController(MainCanvas canvas) {
      this.game = canvas;
   }

   public final void reset() {
      // One sixth of the playfield (for example 240 px gives 40) is the margin from the view edges
      // where movement is clamped while the board can still scroll.
      this.edgeMargin = this.game.getPlayfieldWidth() / 6;
      this.spawnX = this.game.boardSprite.getStarX() << 16;
      this.freeSelect = false;
   }

   public final void advance(int steps) {
      super.advance(steps);
   }

   /**
    * Board position minus the picker body offset, plus how far the current state-animation frame
    * sits below frame 0. Once the state sequence has finished, frame 0 is used and the adjustment
    * is zero; a negative frame index adds nothing.
    */
   public final int getDrawY() {
      int y = this.game.boardSprite.getScreenX() - this.game.picker.getBodyOffset();
      boolean finished = stateSprite.isLastFrame();
      int stateFrame = 0;
      if(!finished) {
         stateFrame = this.stateSprite.getCurrentFrame();
      }

      if(stateFrame >= 0) {
         y += this.playerSprite.offsetsY[stateFrame] - this.playerSprite.offsetsY[0];
      }

      return y;
   }

   public final void toggleFreeSelect() {
      this.freeSelect = !this.freeSelect;
   }

   /**
    * Turns the 16.16 centre into a pixel left edge: drop the fraction, subtract half the frame
    * width and frame 0's X offset, then add the view offset.
    */
   public final int getScreenX() {
      return (this.prevX >> 16) - (this.getFrameWidth() >> 1) - this.playerSprite.offsetsX[0] + this.game.getViewOffsetX();
   }

   public final void handleInput() {
      // Fire swaps the picker's current item and enters action 6, but only during play, with no
      // shot in flight, and not while action 6 is already set.
      if(this.game.hasMarkedCell(MainCanvas.keysFire) && this.game.isNonMenuPhase() && !this.game.picker.shotInFlight && this.action != 6) {
         this.setAction(6);
         this.game.picker.swapCurrent();
      }

      if(this.game.hasMarkedCell(MainCanvas.backKeys)) {
         // From action 0 the switch to 2 is immediate, and other actions outside the group go to
         // 4. While action 6 plays, 8 waits until the shadow sequence has finished.
         if(this.action != 0) {
            if(!isHorizontalAction(this.action) && this.action != 6) {
               this.setAction(4);
            } else if(this.action == 6 && this.shadowSprite.isLastFrame()) {
               this.setAction(8);
            }
         } else {
            this.setAction(2);
         }

         this.lastDir = -1;
         // Scrolls left by the ramp value for the current step; setMoveDir then keeps or restarts
         // the ramp.
         this.game.boardSprite.advancePhase(-StringTables.scrollRamp[this.accelStep]);
         this.setMoveDir(this.lastDir);
      } else if(this.game.hasMarkedCell(MainCanvas.keysLeft)) {
         if(this.action != 2) {
            if(!isVerticalAction(this.action) && this.action != 6) {
               this.setAction(5);
            } else if(this.action == 6 && this.shadowSprite.isLastFrame()) {
               this.setAction(9);
            }
         } else {
            this.setAction(0);
         }

         // Mirror of the back-key branch, with direction +1 and the 0/5/9 group.
         this.lastDir = 1;
         this.game.boardSprite.advancePhase(StringTables.scrollRamp[this.accelStep]);
         this.setMoveDir(this.lastDir);
      } else {
         // Keys 10 and 11 move the picker selection only when free selection is on. They skip the
         // idle handling below, so moveDir and accelStep are left as they were.
         if(this.freeSelect && this.game.isKeyPressed(11)) {
            this.game.picker.moveSelection(1);
         } else if(this.freeSelect && this.game.isKeyPressed(10)) {
            this.game.picker.moveSelection(-1);
         } else {
            // With no direction held, actions from the back group settle to 1 and those from the
            // left group to 3. Actions 6, 1 or 3 fall back to 7 once their sequence has finished.
            if(!isHorizontalAction(this.action)) {
               if(!isVerticalAction(this.action)) {
                  if(this.action == 6 && this.shadowSprite.isLastFrame() || (this.action == 1 || this.action == 3) && this.shadowSprite.isLastFrame()) {
                     this.setAction(7);
                  }
               } else {
                  this.setAction(3);
               }
            } else {
               this.setAction(1);
            }

            this.moveDir = 0;
            this.accelStep = 0;
            int starX;
            // lastDir keeps the last held direction until prevX is back at the start position.
            if(this.lastDir != 0) {
               starX = this.game.boardSprite.getStarX() << 16;
               if(this.prevX == starX) {
                  this.lastDir = 0;
               }

               // Scroll the board back towards the start position, capped per step
               if(this.lastDir < 0 && this.prevX < starX) {
                  // Distance in whole pixels, capped by the second-to-last ramp value: for
                  // example, 5 px with a cap of 8 scrolls 5, while 20 px scrolls 8.
                  int distance = starX - this.prevX >> 16;
                  int maxStep = StringTables.scrollRamp[StringTables.scrollRamp.length - 2];
                  this.game.boardSprite.advancePhase(-(maxStep > distance?distance:maxStep));
               } else if(0 < this.lastDir && starX < this.prevX) {
                  starX = this.prevX - starX >> 16;
                  int maxStep = StringTables.scrollRamp[StringTables.scrollRamp.length - 2];
                  this.game.boardSprite.advancePhase(maxStep > starX?starX:maxStep);
               }
            }
         }
      }

      // Confirm triggers the picker's actors, adds one to stat 2, and restarts the state animation
      // with moveNames[12], which getDrawY follows for the vertical offset.
      if(this.game.anyKeyPressed(MainCanvas.keysConfirm) && this.game.isNonMenuPhase() && !this.game.picker.shotInFlight) {
         this.game.picker.tickActors();
         this.game.addStat(2, 1);
         this.stateSprite.selectSequence(MarbleBoard.moveNames[12]);
         this.stateSprite.resetAnimation();
      }

      this.shadowSprite.advanceFrame(false);
      this.stateSprite.advanceFrame(false);
      if(this.game.isNonMenuPhase()) {
         this.game.picker.tick();
      }

      this.fireballAimer.advanceFrame(false);
      int width = this.game.getPlayfieldWidth();
      int viewWidth = this.game.boardSprite.pathIndex;
      int scroll = this.game.boardSprite.phase;
      int scrollMax = this.game.boardSprite.count;
      // Half-width that keeps the player inside the playfield: Tables.half when the picker is
      // empty, 13 px (851968) for selected type 7, and otherwise the first picker actor's
      // half-width.
      int extent = this.game.picker.actorCount <= 0?Tables.half:(this.game.picker.selected != 7?this.game.picker.actors[0].halfWidth:851968);
      int leftEdge = extent - 1;
      int scrollLeft = scroll + this.edgeMargin << 16;
      // Step is 8 px plus the current ramp value, in 16.16; for example, a ramp value of 2 gives
      // 10 px (655360).
      int step = 524288 + (StringTables.scrollRamp[this.accelStep] << 16);
      int posX;
      if(this.moveDir >= 0) {
         if(this.moveDir <= 0) {
            this.stepX = 0;
         } else {
            posX = this.currX;
            int rightEdge = (width << 16) - (extent + 1);
            int scrollRight = scroll + viewWidth - this.edgeMargin << 16;
            if(posX <= rightEdge - step) {
               // While the board can still scroll right, a step that would carry the player past
               // the right margin is cut so it lands exactly on the margin; otherwise the full
               // step is taken.
               this.stepX = scroll < scrollMax - this.edgeMargin && posX > scrollRight - step?scrollRight - posX:step;
            } else {
               // Near the playfield edge, the last step lands exactly on rightEdge and movement
               // stops.
               this.stepX = rightEdge - posX;
               this.moveDir = 0;
            }
         }
      } else {
         posX = this.currX;
         if(posX >= step + leftEdge) {
            // Left-hand mirror: while scroll is beyond the margin, the step stops at the left
            // margin, and near the playfield edge it lands on leftEdge and movement stops.
            this.stepX = scroll > this.edgeMargin && posX < scrollLeft + step?scrollLeft - posX:-step;
         } else {
            this.stepX = leftEdge - posX;
            this.moveDir = 0;
         }
      }

   }

   /**
    * Recomputes the aim during play. A straight shot from the shooter stops at the lowest
    * reachable marble or ready projectile under it (aimMode 0). If an enabled sphere in the path
    * deflects lower, the shot goes sideways instead (aimMode 1 or 2), and the anchor moves to the
    * nearest marble at that height.
    */
   public final void updateTargets() {
      if(this.game.isNonMenuPhase()) {
         this.anchorX = this.game.shooter.prevX;
         this.targetX = this.anchorX;
         // -65536 marks that nothing has been hit yet; aimMode -1 means there is no aim point, and
         // render then skips the marker.
         this.anchorY = -65536;
         this.aimMode = -1;
         this.bounceX = -65536;
         this.bounceY = -65536;
         int minX = this.anchorX - this.game.picker.actors[0].halfWidth;
         boolean flipped = false;
         int maxX = this.anchorX + this.game.picker.actors[0].halfWidth;
         for(int i = 0; i < this.game.marbles.actorCount; ++i) {
            Cell ball = (Cell)this.game.marbles.actors[i];
            if(this.game.picker.isReachable(ball)) {
               this.checkHit(minX, maxX, ball);
            }
         }

         if(this.game.engine.cachedLevel.isDone()) {
            for(int i = 0; i < this.game.ballSprite.items.length; ++i) {
               Projectile item = this.game.ballSprite.items[i];
               if(item.isReady()) {
                  this.checkHit(minX, maxX, item);
               }
            }
         }

         this.targetY = this.anchorY + this.game.picker.actors[0].halfWidth;

         for(int i = 0; i < this.game.bouncers.actorCount; ++i) {
            SphereEffect sphere = (SphereEffect)this.game.bouncers.actors[i];
            if(sphere.enabled) {
               int left = sphere.prevX - sphere.halfWidth;
               int right = sphere.prevX + sphere.halfWidth;
               // The last enabled sphere overlapping the shot column wins. bounceY is the sphere's
               // y plus a horizontal distance, a 45-degree deflection: prevY + (maxX - prevX)
               // unflipped, prevY + (prevX - bounceX) flipped. For example, a sphere at y 100, x
               // 50 with maxX 60 gives bounceY 110.
               if(left <= minX && minX <= right || left <= maxX && maxX <= right) {
                  flipped = sphere.flipped;
                  int bottom;
                  int base;
                  this.bounceX = minX;
                  if(!flipped) {
                     // Unflipped, bounceX is pulled right so the aimer frame 7 drawn there still
                     // reaches the sphere's left edge.
                     if(minX + (this.aimerSprite.getSpanWidth(7) - this.aimerSprite.offsetsX[7] << 16) < left) {
                        this.bounceX = left - (this.aimerSprite.getSpanWidth(7) - this.aimerSprite.offsetsX[7] << 16);
                     }

                     bottom = sphere.prevY + maxX;
                     base = sphere.prevX;
                  } else {
                     bottom = sphere.prevY + sphere.prevX;
                     base = this.bounceX;
                  }

                  this.bounceY = bottom - base;
               }
            }
         }

         // A deflection lower than every direct hit takes over. The shot heads for the right edge
         // (flipped: mode 2, marker 6) or the left edge (mode 1, marker 7), with the anchor
         // starting just past the playfield so any marble found is nearer.
         if(this.bounceY > this.anchorY) {
            int bounceBottom = this.bounceY + (this.game.picker.actors[0].halfHeight << 1);
            this.anchorY = -65536;
            if(flipped) {
               this.anchorX = (this.game.getPlayfieldWidth() << 16) + this.game.picker.actors[0].halfWidth;
               this.aimMode = 2;
               if(!this.game.exiting && !this.game.isMarkerShown(6)) {
                  this.game.showMarker(6);
               }
            } else {
               this.anchorX = -this.game.picker.actors[0].halfWidth;
               this.aimMode = 1;
               if(!this.game.exiting && !this.game.isMarkerShown(7)) {
                  this.game.showMarker(7);
               }
            }

            for(int i = 0; i < this.game.marbles.actorCount; ++i) {
               Cell ball = (Cell)this.game.marbles.actors[i];
               if(ball.visible) {
                  int top = ball.prevY - ball.halfHeight;
                  int bottom = ball.prevY + ball.halfHeight;
                  // A visible marble whose vertical span contains the top or bottom of the
                  // deflected ball stops it. The nearest such edge along the direction of travel
                  // becomes anchorX, and targetX is the stopped ball's centre, one half-width
                  // before that edge.
                  if(top <= this.bounceY && this.bounceY <= bottom || top <= bounceBottom && bounceBottom <= bottom) {
                     this.anchorY = this.bounceY + this.game.picker.actors[0].halfHeight;
                     this.targetY = this.anchorY;
                     if(flipped) {
                        int left = ball.prevX - ball.halfWidth;
                        if(left < this.anchorX) {
                           this.anchorX = left;
                           this.targetX = this.anchorX - this.game.picker.actors[0].halfWidth;
                        }
                     } else {
                        int right = ball.prevX + ball.halfWidth;
                        if(this.anchorX < right) {
                           this.anchorX = right;
                           this.targetX = this.anchorX + this.game.picker.actors[0].halfWidth;
                        }
                     }
                  }
               }
            }
         } else if(!this.game.exiting) {
            this.game.hideMarker(6);
            this.game.hideMarker(7);
         }
      }

   }

   /**
    * Draws the shadow sequence and then the aim marker. render changes anchorX and anchorY in
    * place, so they hold draw positions only until updateTargets recomputes them.
    */
   public final void render(Graphics graphics) {
      int x = this.getScreenX();
      int y = this.getDrawY();
      this.shadowSprite.drawCurrent(graphics, x, y);
      if(this.aimMode != -1 && this.game.isNonMenuPhase()) {
         int left = this.game.getViewOffsetX();
         int nextKind = -1;
         int ballKind = 0;
         // Kinds 6 and 7 both draw as kind 0. With no shot in flight, the marker shows the
         // selected kind with the next kind on top; during a shot, only nextType is shown.
         if(!this.game.picker.shotInFlight) {
            ballKind = this.game.picker.selected;
            if(ballKind == 6) {
               ++ballKind;
            }

            nextKind = this.game.picker.nextType;
            if(nextKind == 7) {
               nextKind = 0;
            }
         } else {
            ballKind = this.game.picker.nextType;
         }

         if(ballKind == 7) {
            ballKind = 0;
         }

         int part;
         if(this.aimMode != 0) {
            if(this.aimMode == 2) {
               // The aimer sheet has nine frames per kind. Frame 7 (mode 2) or 8 (mode 1) of a
               // kind's block marks the deflection point; for example, kind 2 in mode 2 uses frame
               // 25.
               int frame = 7 + ballKind * 9;
               this.aimerSprite.drawFrame(graphics, frame, (this.bounceX >> 16) + left - this.aimerSprite.offsetsX[frame], (this.bounceY >> 16) - this.aimerSprite.offsetsY[frame], false);
               // If no marble was reached after deflection, only the deflection mark is drawn.
               if(this.anchorY == -65536) {
                  return;
               }

               part = 5;
               this.anchorX -= this.aimerSprite.getSpanWidth(5) << 16;
               this.anchorY -= this.game.picker.actors[0].halfHeight;
            } else {
               int frame = 8 + ballKind * 9;
               this.aimerSprite.drawFrame(graphics, frame, (this.bounceX >> 16) + left - this.aimerSprite.offsetsX[frame], (this.bounceY >> 16) - this.aimerSprite.offsetsY[frame], false);
               if(this.anchorY == -65536) {
                  return;
               }

               part = 3;
               this.anchorY -= this.game.picker.actors[0].halfHeight;
            }
         } else {
            part = 0;
            // Direct shots centre frame 72 on the anchor; <<15 turns half its pixel width into
            // 16.16.
            this.anchorX -= this.aimerSprite.getSpanWidth(72) << 15;
         }

         // Type 7 draws the fireball aimer at the stopped ball's centre, shifted by the offsets
         // loadFireballAimer computed.
         if(this.game.picker.selected == 7 && !this.game.picker.shotInFlight) {
            x = this.game.getViewOffsetX() + (this.targetX >> 16);
            y = this.targetY >> 16;
            this.fireballAimer.drawCurrent(graphics, x - this.aimerOffsetX, y - this.aimerOffsetY);
         } else {
            x = (this.anchorX >> 16) - this.aimerSprite.offsetsX[part] + left;
            y = (this.anchorY >> 16) - this.aimerSprite.offsetsY[part];
            // Frames from 72 come in threes per kind, chosen by aimMode; for example, kind 1 in
            // mode 2 uses 77. The next kind's overlay is frame 2 of its nine-frame block.
            int frameIdx = 72 + ballKind * 3 + this.aimMode;
            this.aimerSprite.drawFrame(graphics, frameIdx, x, y, false);
            if(nextKind != -1) {
               this.aimerSprite.drawFrame(graphics, 2 + nextKind * 9, x, y, false);
               return;
            }
         }
      }

   }

   /**
    * Sets the spawn x and scrolls so x is visible. Left of half the canvas keeps phase 0, and
    * beyond scrollMax plus half clamps to scrollMax; otherwise the board scrolls by x minus the
    * star x. For example, with half 120 and scrollMax 200, x 250 scrolls and x 400 sets phase 200.
    */
   public final void moveTo(int x) {
      this.spawnX = x << 16;
      int halfWidth = this.game.canvasWidth >> 1;
      if(x > halfWidth) {
         int scrollMax = this.game.boardSprite.count;
         if(scrollMax + halfWidth > x) {
            this.game.boardSprite.advancePhase(x - this.game.boardSprite.getStarX());
            return;
         }

         this.game.boardSprite.phase = scrollMax;
         return;
      }

      this.game.boardSprite.phase = 0;
   }

   /**
    * Scores at the given blocker's position, or at the aim target when enemyIndex is negative.
    * Amounts of zero or less add nothing; otherwise stat 0 grows by amount and the score by amount
    * times 100.
    */
   public final void awardPoints(int amount, int enemyIndex) {
      int x;
      int y;
      if(enemyIndex >= 0) {
         x = this.game.blockers[enemyIndex].currX;
         y = this.game.blockers[enemyIndex].currY;
      } else {
         x = this.targetX;
         y = this.targetY;
      }

      if(amount > 0) {
         this.game.addStat(0, amount);
         this.game.addScore(amount * 100, 1, 0, 0, x, y, true, 1);
      }

   }

   /**
    * Only a real change restarts the shadow sequence, so holding a key does not replay the
    * animation every frame.
    */
   private void setAction(int newAction) {
      if(this.action != newAction) {
         if(this.game.isNonMenuPhase()) {
            this.game.picker.playAnimation(newAction);
         }

         this.action = newAction;
         this.shadowSprite.selectSequence(MarbleBoard.moveNames[this.action]);
      }

   }

   public final void restart() {
      // Setting -1 forces setAction(7) to apply even when action is already 7.
      this.action = -1;
      this.setAction(7);
      this.stateSprite.selectSequence(MarbleBoard.moveNames[7]);
      int height = this.playerSprite.getSpanHeight(0);
      // Centre x is the spawn point and centre y sits half a frame below the draw y, all in 16.16.
      super.launch(this.spawnX, (this.getDrawY() << 16) + (height << 15), this.getFrameWidth() << 15, height << 15, 0, 0);
      this.moveDir = 0;
      this.accelStep = 0;
      this.game.picker.resetToDefault();
      this.aimMode = -1;
   }

   public final void loadAssets() {
      this.aimerSprite = new LevelScene(this.game, false, false, false, false);
      this.aimerSprite.loadSprite("/aimer.png", "/aimer.dat");
      this.playerSprite = new LevelScene(this.game, false, false, false);
      this.playerSprite.readLevelAsset("/player.png", "/player.dat", "/player.ani");
      this.shadowSprite = new LevelScene(this.playerSprite);
      this.stateSprite = new LevelScene(this.playerSprite);
      // -1 matches no level, so the first loadFireballAimer call always loads.
      this.loadedLevel = -1;
   }

   public final void loadFireballAimer() {
      int level = this.game.board.getLevel(2);
      // Reloads only when the level changes; file names are 1-based, so level 0 loads the level1
      // files.
      if(this.loadedLevel != level) {
         this.fireballSprite = new LevelScene(this.game, false, false, false);
         this.fireballSprite.readLevelAsset("/fireballaimerlevel" + (level + 1) + ".png", "/fireballaimerlevel" + (level + 1) + ".dat", "/fireballaimerlevel" + (level + 1) + ".ani");
         this.fireballAimer = new LevelScene(this.fireballSprite);
         this.fireballAimer.selectSequence("fireballaimer");
         // Offsets that centre the fireball frames: half of a span minus the sprite's state or
         // speed value, plus the per-level X or Y offset from StringTables.
         this.aimerOffsetX = (this.fireballSprite.getSpanWidth(this.fireballSprite.count) - this.fireballSprite.state >> 1) + this.fireballSprite.offsetsX[StringTables.fireballAimerFramesX[level]];
         this.aimerOffsetY = (this.fireballSprite.getSpanHeight(this.fireballSprite.count) - this.fireballSprite.speed >> 1) + this.fireballSprite.offsetsY[StringTables.fireballAimerFramesY[level]];
         this.loadedLevel = level;
      }

   }
}
