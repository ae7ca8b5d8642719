package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ActionPicker extends TextRenderer
{

    public ActionPicker(final MainCanvas canvas, final int n) {
        super(canvas, n);
    }
    
    public final void initSprites() {
        super.initialize();
        this.unlockedIds = new int[6];
        this.counts = new int[6];
        this.recentIds = new int[6];
        this.stateSprites = new LevelScene[8];
        this.baseSprites = new LevelScene[8];
        this.shadowSprites = new LevelScene[8];
        this.overlaySprites = new LevelScene[8];
        for (int i = 0; i < 8; ++i) {
            (this.baseSprites[i] = new LevelScene(this.canvas, false, false, false)).readLevelAsset(MarbleBoard.ballImagePaths[i] + "0" + ".png", MarbleBoard.ballImagePaths[i] + "0" + ".dat", MarbleBoard.ballImagePaths[i] + "0" + ".ani");
            this.shadowSprites[i] = new LevelScene(this.baseSprites[i]);
            this.overlaySprites[i] = new LevelScene(this.baseSprites[i]);
            if (i >= 7) {
                (this.extraSprite = new LevelScene(this.canvas, false, false, false)).readLevelAsset(MarbleBoard.ballImagePaths[i] + "3" + ".png", MarbleBoard.ballImagePaths[i] + "3" + ".dat", MarbleBoard.ballImagePaths[i] + "3" + ".ani");
                this.stateSprites[i] = new LevelScene(this.extraSprite);
            }
            else {
                this.stateSprites[i] = new LevelScene(this.canvas.animator.colorSprites[i][2]);
            }
            this.stateSprites[i].selectSequence("sphere");
        }
        this.facingLeft = true;
    }
    
    public final void tick() {
        for (int i = 0; i < 8; ++i) {
            this.stateSprites[i].advanceFrame(false);
        }
        if (this.canvas.engine.cachedLevel.isDone() && this.pendingReset) {
            if (++this.idleTicks >= 2) {
                this.canvas.resetMenus();
                this.canvas.animator.focusId = -1;
                this.clearPending();
                this.release(this.actors[0]);
            }
        }
        this.compact();
        if (this.actorCount == 0 && this.canvas.isNonMenuPhase()) {
            if (this.canvas.animFrames > 0 || this.recentCount > 0) {
                this.spawnAfterSwap();
            }
            else {
                this.spawnActor(this.pickUnlocked());
            }
        }
    }

    public final void draw(final Graphics graphics) {
        final int n = this.canvas.getContentTop();
        int selected2;
        int n2;
        if (this.selected != 7) {
            selected2 = this.actors[0].startX;
            n2 = this.actors[0].startY;
        }
        else {
            // fixed 13.0 offset for this entry
            selected2 = (n2 = 851968);
        }
        final int n3 = n + (this.actors[0].prevX - selected2 >> 16);
        final int n4 = this.actors[0].prevY - n2 >> 16;
        this.stateSprites[this.selected].drawCurrent(graphics, n3, n4);
        final int offsetX = this.canvas.audio.getScreenX();
        final int offsetY = this.canvas.audio.getAimX();
        this.overlaySprites[this.current].drawCurrent(graphics, offsetX, offsetY);
    }

    private void spawnActor(final int current) {
        Minion actor;
        if ((actor = (Minion)this.acquire()) == null) {
            actor = new Minion(this);
        }
        this.actors[this.actorCount++] = actor;
        actor.launch(this.getStartX(), this.getStartY(), Tables.half, Tables.half, 0, 0);
        actor.mask = StringTables.maskN;
        actor.kind = current;
        this.animating = false;
    }

    private int chooseNextId() {
        if (this.canvas.ball.nextBounded(100) > 15) {
            final int pickRecent = this.canvas.animator.pickRandomType();
            if (pickRecent == -1) {
                return this.pickRecent();
            }
            return pickRecent;
        }
        else {
            return this.pickRecent();
        }
    }
    
    private int swapSelection() {
        final int selected = this.selected;
        this.selected = this.current;
        int n;
        if ((n = this.chooseNextId()) == -1) {
            n = this.pickUnlocked();
        }
        this.current = n;
        this.updateSprites();
        return selected;
    }

    public final void moveSelection(final int n) {
        if (this.animating) {
            return;
        }
        int n2;
        if (this.selected != 6) {
            if (this.selected != 7) {
                int n3 = 0;
                while (n3 < this.unlockedCount && this.unlockedIds[n3] != this.selected) {
                    ++n3;
                }
                n2 = n3 + n;
                if (n2 >= 0) {
                    if (n2 == this.unlockedCount) {
                        if (this.canRight) {
                            this.selected = 6;
                            this.canvas.loadHintText(0);
                            return;
                        }
                        if (this.canLeft) {
                            this.selected = 7;
                            this.canvas.loadHintText(2);
                            return;
                        }
                        n2 = 0;
                    }
                }
                else {
                    if (this.canLeft) {
                        this.selected = 7;
                        this.canvas.loadHintText(2);
                        return;
                    }
                    if (this.canRight) {
                        this.selected = 6;
                        this.canvas.loadHintText(0);
                        return;
                    }
                    n2 = this.unlockedCount - 1;
                }
            }
            else if (n <= 0) {
                if (this.canRight) {
                    this.selected = 6;
                    this.canvas.loadHintText(0);
                    return;
                }
                n2 = this.unlockedCount - 1;
            }
            else {
                n2 = 0;
            }
        }
        else if (n > 0) {
            if (this.canLeft) {
                this.selected = 7;
                this.canvas.loadHintText(2);
                return;
            }
            n2 = 0;
        }
        else {
            n2 = this.unlockedCount - 1;
        }
        this.selected = this.unlockedIds[n2];
    }
    
    public final void selectAt(final int n) {
        if (this.actorCount == 0) {
            this.spawnActor(n);
            return;
        }
        if (this.animating) {
            this.current = n;
            this.updateSprites();
            return;
        }
        this.selected = n;
    }

    public final void swapCurrent() {
        final int selected = this.selected;
        this.selected = this.current;
        this.current = selected;
        this.updateSprites();
    }

    public final void releaseAll() {
        this.pathActive = false;
        for (int i = 0; i < this.actorCount; ++i) {
            this.release(this.actors[i]);
        }
        this.compact();
    }

    public final boolean tickActors() {
        this.animating = false;
        for (int i = 0; i < this.actorCount; ++i) {
            this.animating |= ((Minion)this.actors[i]).advance();
        }
        return this.animating;
    }

    @Override
    public final void stepMovement(final int n) {
        final int gameState = this.canvas.gameState;
        if (gameState == 1 || (gameState == 2 && (!this.pathActive || this.pathStep == -1))) {
            if (!this.animating) {
                this.actors[0].prevX = this.actors[0].currX = this.getStartX();
                this.actors[0].prevY = this.actors[0].currY = this.getStartY();
            }
            super.stepMovement(n);
        }
        if (this.pathActive) {
            if (this.pathStep == this.pathPoints.length) {
                this.pathStep = -1;
                this.release(this.actors[0]);
                this.compact();
                return;
            }
            if (this.pathStep != -1) {
                this.actors[0].currX = this.actors[0].prevX = this.pathPoints[this.pathStep][0];
                this.actors[0].currY = this.actors[0].prevY = this.pathPoints[this.pathStep][1];
                ++this.pathStep;
                return;
            }
            this.pathStep = 0;
            this.pathActive = false;
        }
    }
    
    private void clearPending() {
        this.pendingReset = false;
        this.idleTicks = 0;
    }

    private int getStartY() {
        return (this.canvas.audio.getAimX() << 16) + 262144;
    }

    private void updateSprites() {
        if (this.facingLeft) {
            this.overlaySprites[this.current].selectSequence(MarbleBoard.moveNames[10]);
        }
        else {
            this.overlaySprites[this.current].selectSequence(MarbleBoard.moveNames[11]);
        }
        this.shadowSprites[this.current].selectSequence(MarbleBoard.moveNames[this.canvas.audio.action]);
        this.shadowSprites[this.current].setFrame(this.canvas.audio.shadowSprite.frame);
    }

    private int getStartX() {
        return this.canvas.audio.currX;
    }
    
    public final int getDeltaX() {
        return getStartY() - Tables.half >> 16;
    }

    public final void playAnimation(final int n) {
        if (this.canvas.audio.action != -1) {
            this.savedFrame = this.shadowSprites[this.current].getCurrentFrame();
        }
        this.shadowSprites[this.current].selectSequence(MarbleBoard.moveNames[n]);
    }
    
    public final void updateFacing() {
        if (this.savedFrame == -1) {
            this.savedFrame = this.shadowSprites[this.current].getCurrentFrame();
        }
        this.shadowSprites[this.current].advanceFrame(false);
        if (this.savedFrame != this.shadowSprites[this.current].getCurrentFrame()) {
            final int frame = this.overlaySprites[this.current].frame;
            if (!this.facingLeft) {
                this.overlaySprites[this.current].selectSequence(MarbleBoard.moveNames[10]);
            }
            else {
                this.overlaySprites[this.current].selectSequence(MarbleBoard.moveNames[11]);
            }
            this.overlaySprites[this.current].setFrame(frame);
            this.facingLeft = !this.facingLeft;
            this.savedFrame = -1;
        }
        this.overlaySprites[this.current].advanceFrame(false);
    }

    public final void spawnAfterSwap() {
        this.spawnActor(this.swapSelection());
    }
    
    public final void buildPath(final int startX, final int startY, final Cell cell, final int a2) {
        this.adjustCount(this.selected, 1);
        this.pathActive = true;
        final int n3 = this.canvas.animator.insertBall(cell, a2);
        final int endX = this.canvas.animator.curX;
        final int endY = this.canvas.animator.curY;
        this.pathX = new int[] { startX, endX };
        this.pathY = new int[] { startY, endY };
        final int length = this.pathY.length;
        this.pathLength = new int[length];
        for (int n4 = 0; n4 < length; ++n4) {
            if (n4 > 0) {
                final int dx = this.pathX[n4] - this.pathX[n4 - 1];
                final int dy = this.pathY[n4] - this.pathY[n4 - 1];
                final int sqrtFixed = MarbleBoard.sqrtFixed(MarbleBoard.mulFixed(dx, dx) + MarbleBoard.mulFixed(dy, dy));
                this.pathLength[n4] = sqrtFixed + this.pathLength[n4 - 1];
            }
        }
        int a3 = 0;
        final int divFixed = MarbleBoard.divFixed(this.pathLength[length - 1], n3 << 16);
        final int[][] array = new int[n3][2];
        for (int i = 0; i < n3; ++i) {
            final int[] a4 = new int[2];
            final int n6 = this.pathLength[this.pathLength.length - 1];
            // wrap the travelled distance onto the path
            int wrapped;
            if (a3 < 0) {
                wrapped = (a3 % n6 + n6) % n6;
            }
            else if (a3 < n6) {
                wrapped = a3;
            }
            else {
                wrapped = a3 % n6;
            }
            a3 += divFixed;
            final int a10 = MainCanvas.binarySearch(this.pathLength, wrapped, 1, this.pathLength.length);
            final int n10 = a10 + 1;
            final int divFixed2 = MarbleBoard.divFixed(wrapped - this.pathLength[a10], this.pathLength[n10] - this.pathLength[a10]);
            a4[0] = this.pathX[a10] + MarbleBoard.mulFixed(this.pathX[n10] - this.pathX[a10], divFixed2);
            a4[1] = this.pathY[a10] + MarbleBoard.mulFixed(this.pathY[n10] - this.pathY[a10], divFixed2);
            array[i] = a4;
        }
        this.pathPoints = array;
    }

    public final int chooseIndex(final boolean b) {
        final int pickUnlocked = this.pickUnlocked();
        int repeatCount;
        if (pickUnlocked != this.lastPicked || b) {
            repeatCount = 1;
            this.lastPicked = pickUnlocked;
        }
        else if (this.repeatCount == this.maxRepeat) {
            return this.chooseIndex(false);
        }
        else {
            repeatCount = this.repeatCount + 1;
        }
        this.repeatCount = repeatCount;
        if (this.counts[pickUnlocked] == 0) {
            this.recentIds[this.recentCount++] = pickUnlocked;
        }
        this.adjustCount(pickUnlocked, 1);
        return pickUnlocked;
    }
    
    public final int pickRecent() {
        if (this.recentCount != 0) {
            return this.recentIds[this.canvas.ball.nextBounded(100) % this.recentCount];
        }
        return -1;
    }

    public final int pickUnlocked() {
        return this.unlockedIds[this.canvas.ball.nextBounded(100) % this.unlockedCount];
    }
    
    public final void adjustCount(final int n, final int n2) {
        if (n == 6 || n == 8) {
            return;
        }
        this.counts[n] += n2;

        if (this.counts[n] == 0) {
            int i = 0;
            while (i < this.recentCount) {
                if (this.recentIds[i] == n) {
                    if (this.recentCount > 1 && i != this.recentCount - 1) {
                        this.recentIds[i] = this.recentIds[this.recentCount - 1];
                    }
                    this.recentIds[this.recentCount - 1] = 0;
                    --this.recentCount;
                    break;
                }
                else {
                    ++i;
                }
            }
            if (this.recentCount == 0) {
                if (this.canvas.animFrames <= 0) {
                    return;
                }
                this.chooseIndex(true);
            }
            boolean b = false;
            if (this.current == n) {
                this.current = this.chooseNextId();
                b = true;
            }
            if (!this.animating && this.selected == n && this.actorCount > 0) {
                b = false;
                this.swapSelection();
            }
            if (b) {
                this.updateSprites();
            }
        }
    }
    
    public final void startPath(final boolean pathActive) {
        this.pathStep = this.pathPoints.length;
        if (pathActive) {
            this.pathActive = false;
            this.pathStep = 0;
            this.release(this.actors[0]);
            this.compact();
        }
    }
    
    public final int getBodyOffset() {
        return this.baseSprites[0].getSpanHeight(0) + this.baseSprites[0].offsetsY[0];
    }
    
    public final void resetState() {
        final LevelScene scene = this.canvas.engine.cachedLevel;
        this.unlockedCount = 0;
        for (int i = 0; i < 6; ++i) {
            this.unlockedIds[i] = 0;
            this.counts[i] = 0;
            this.recentIds[i] = 0;
        }
        for (int j = 0; j < 6; ++j) {
            if (scene.hasFlag(j)) {
                this.unlockedIds[this.unlockedCount++] = j;
            }
        }
        this.canLeft = scene.hasFlag(0);
        this.canRight = scene.hasFlag(2);
        this.recentCount = 0;
        this.maxRepeat = scene.targetIndex;
        this.lastPicked = -1;
        this.repeatCount = 0;
        this.facingLeft = true;
        this.savedFrame = -1;
        this.pathPoints = new int[0][0];
        this.pathActive = false;
        this.pathStep = 0;
        if (this.canvas.engine.cachedLevel.isDone()) {
            this.clearPending();
        }
    }
    
    public final boolean isReachable(final Cell cell) {
        if (!cell.visible) {
            return false;
        }
        if (this.canvas.engine.cachedLevel.isDone()) {
            return true;
        }
        int index0 = cell.tileIndex;
        int n = cell.accum + (cell.startX << 1);
        do {
            if (n <= this.canvas.animator.pathLength(index0)) {
                int back = cell.accum - (cell.startX << 1);
                int n2 = cell.tileIndex;
                while (back < 0 && !this.canvas.animator.isBlocked(n2)) {
                    n2 = this.canvas.animator.nextIndex(n2, cell.slot);
                    back += this.canvas.animator.pathLength(n2);
                    if (!this.canvas.animator.visibleFlags[n2]) {
                        return false;
                    }
                }
                return true;
            }
            n -= this.canvas.animator.pathLength(index0);
            index0 = this.canvas.animator.stepIndex(index0, cell.slot, cell.group == cell, false);
        } while (this.canvas.animator.visibleFlags[index0]);
        return false;
    }
    
    public final int findTarget(final LevelScene[] array, int targetKills) {
        if (!this.animating || (this.canvas.engine.cachedLevel.isDone() && this.pendingReset)) {
            return targetKills;
        }
        final RandomMotion[] actors = this.canvas.animator.actors;
        final int actorCount = this.canvas.animator.actorCount;
        for (int i = 0; i < this.actorCount; ++i) {
            final RandomMotion act = this.actors[i];
            for (int j = 0; j < 3; ++j) {
                if (array[targetKills].checkDirectionHit(act, j)) {
                    ++targetKills;
                }
            }
            for (int k = 0; k < this.canvas.backdrop.actorCount; ++k) {
                final SphereEffect sphereEffect = (SphereEffect)this.canvas.backdrop.actors[k];
                if (sphereEffect.active2 && array[targetKills].checkBallHit(act, sphereEffect, 4)) {
                    return targetKills + 1;
                }
            }
            if (this.canvas.engine.cachedLevel.isDone()) {
                for (int l = 0; l < this.canvas.ballSprite.getItemCount(); ++l) {
                    if (this.canvas.ballSprite.items[l].isReady() && array[targetKills].checkBallHit(act, this.canvas.ballSprite.items[l], 16)) {
                        return targetKills + 1;
                    }
                }
            }
            for (int n = 0; n < actorCount; ++n) {
                boolean pending = false;
                final Cell cell = (Cell)actors[n];
                final boolean b = this.isReachable(cell);
                if (this.canvas.engine.cachedLevel.isDone()) {
                    pending = this.canvas.animator.isPending(cell.slot);
                }
                boolean b2;
                if (!pending) {
                    b2 = this.canvas.arrowSprite.isBranchTip(cell.slot);
                }
                else {
                    b2 = true;
                }
                if (!cell.locked && b && !b2) {
                    if (cell.extraB == 8) {
                        final int width = this.canvas.animator.getCellWeight(cell);
                        if (array[targetKills].checkBallCollision(act, cell, width, width, 0)) {
                            return targetKills + 1;
                        }
                    }
                    else if (array[targetKills].checkBallHit(act, cell, 0)) {
                        return targetKills + 1;
                    }
                }
            }
        }
        return targetKills;
    }
    
    @Override
    public final void resetToDefault() {
        super.resetToDefault();
        this.current = this.chooseNextId();
        if (this.current == -1) {
            this.current = this.pickUnlocked();
        }
    }

    private int unlockedCount;
    private int[] unlockedIds;
    private int[] counts;
    private int[] recentIds;
    private int[] pathX;
    private int[] pathY;
    private int[] pathLength;
    public int recentCount;
    public int pathStep;

    private LevelScene extraSprite;
    private LevelScene[] stateSprites;
    private LevelScene[] baseSprites;
    private LevelScene[] shadowSprites;
    private LevelScene[] overlaySprites;

    private int savedFrame;
    private boolean facingLeft;
    private int[][] pathPoints = null;
    private int lastPicked;
    private int maxRepeat;
    private int repeatCount;
    public boolean pendingReset;
    private int idleTicks;
    public boolean pathActive;
    private boolean canLeft;
    private boolean canRight;
    public int current;
    public int selected;
    public boolean animating;
}
