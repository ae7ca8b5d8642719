/*
 * Holds and drives several kinds of game objects in one class. These are a sprite layout with
 * frame rectangles, composite frame groups and named animation sequences; players that step
 * through one sequence of a shared layout; a chain of 30 balls that travels along marble paths
 * with star effects; collectible items with spawn timing; two branch switches; and per-level
 * settings read from resource tables. The same fields mean different things in each role: in a
 * layout, count and pathIndex are the frame and group counts, while in a player pathIndex is the
 * selected sequence and frame is its position. Players, items and the ball chain reach their
 * images through assets, which must hold a loaded layout before they draw or play. Static timers,
 * read through one clock that can be frozen, pace item spawning.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class LevelScene {
    /**
     * Start time of each static timer, by index. initTimers must allocate this array before
     * startTimer or elapsedTime is called.
     */
    private static long[] timerStarts;
    /**
     * Zero means the timer is running; any other value is the clock reading at which it was
     * paused.
     */
    private static long[] pausedAt;
    /**
     * hasFlag(index) tests bit (5 - index) of speed, so index 0 reads bit 5 and index 5 reads bit
     * 0.
     */
    private static int[] flagShifts = {5, 4, 3, 2, 1, 0};
    /**
     * The one instance that loadLevelInfo fills on every load. Every caller that caches a level
     * holds this same object.
     */
    private static LevelScene sharedInfo;
    /**
     * Ten values indexed by maskIndex in selectSequenceFrames, added to each pixel whose alpha
     * byte is nonzero.
     */
    private static int[] alphaOffsets = {503316480, 671088640, 838860800, 1006632960, 1174405120, 1342177280,
            1509949440, 1677721600, 1845493760, 2013265920};
    public int count;
    public int state;
    public int phase;
    public int speed;
    public boolean reversed;
    public short[] widths, heights, frameX, frameY, offsetsX, offsetsY;
    public int[] ids, durations;
    public String[] names, values;
    public Projectile[] items;
    private TextRenderer[] animSequences;
    /**
     * The first four names are the moving star sequences. The last one is the vanish sequence that
     * setState(2) selects.
     */
    private static String[] STAR_ANIM_NAMES = {"stars1", "stars2", "stars3", "stars4", "starsvanish"};
    /**
     * In item mode there is one player per item, built by startLevel. In ball-chain mode there are
     * five star players, built by loadStars, and drawMarkers shares each one across six
     * consecutive balls.
     */
    private LevelScene[] effects;
    /**
     * Two switch instances, addressed 1-based by setBranchPos, getBranchPos and the tryAdvance
     * methods.
     */
    public LevelScene[] branches;
    public LevelScene cachedLevel;
    public LevelScene assets;
    public MainCanvas canvas;
    public int posX;
    public TextRenderer spriteSheet;
    public int pathIndex;
    /**
     * The 30 ball motions. loadStars allocates them once and reuses them on later calls.
     */
    private RandomMotion[] balls;
    private static final int BALL_COUNT = 30;
    public RandomMotion lastBall, startBall;
    /**
     * Wall-clock millisecond at which advanceFrame may next step. -1 lets the first timed call
     * step at once.
     */
    private long nextTickTime;
    public int frame;
    /**
     * Each ball's distance along its current path before the latest moveItems step.
     */
    private int[] prevPositions;
    public int targetIndex, baseIndex;
    /**
     * Composite frames of a layout. Index count + g draws, measures and positions every part
     * listed in group g.
     */
    private byte[][] groupIndices;

    /**
     * Linear search by item type. Returns the first match, or -1 when no item has that type.
     */
    public int findItemIndex(int type) {
        for (byte i = 0; i < items.length; i++) {
            if (items[i].type == type) return i;
        }
        return -1;
    }

    /**
     * startLevel sets state to -1, so this is false until something stores a positive value there.
     */
    public boolean hasPendingItems() {
        return this.state > 0;
    }

    /**
     * Example: with speed 0b100001, hasFlag(0) checks bit 5 and hasFlag(5) checks bit 0, and both
     * return true.
     */
    public boolean hasFlag(int index) {
        return (this.speed >> flagShifts[index] & 1) == 1;
    }

    /**
     * branchNumber is 1-based, so 1 addresses branches[0]. Requires loadBranches to have run.
     */
    public void setBranchPos(int branchNumber, int pos) {
        branches[branchNumber - 1].posX = pos;
    }

    public int getBranchPos(int branchNumber) {
        return branches[branchNumber - 1].posX;
    }

    public int getItemCount() {
        return items.length;
    }

    /**
     * Resets item bookkeeping and must follow loadItems, since it sizes effects from items. count
     * becomes the limit of items alive at once and pathIndex the number currently spawned. speed 0
     * marks the initial spawning phase that updateItems runs. state -1 means spawnItems has no
     * preferred index.
     */
    public void startLevel(int itemLimit) {
        reversed = false;
        state = -1;
        effects = new LevelScene[items.length];
        count = itemLimit;
        pathIndex = 0;
        
        for (int i = 0; i < items.length; i++) {
            // Each item gets its own player over the shared assets layout, so item animations
            // progress independently.
            effects[i] = new LevelScene(assets);
        }
        speed = 0;
    }

    /**
     * True once initial spawning has ended (speed set to 1) and no item is still in status 3, the
     * creation animation.
     */
    public boolean isComplete() {
        boolean noIdle = true;
        for (int i = 0; i < items.length; i++) {
            if (items[i].status == 3) noIdle = false;
        }
        return speed == 1 && noIdle;
    }

    /**
     * Compares against the stored position of both switches. Requires branches from loadBranches.
     */
    public boolean isBranchTip(int pathPos) {
        for (int i = 0; i < 2; i++) {
            if (pathPos == this.branches[i].posX) {
                return true;
            }
        }
        return false;
    }

    /**
     * Treats durations as consecutive segment lengths and checks whether distance + 1 lands
     * exactly on the end of one. Example: with {3, 5} and distance 7, the target is 8; 8 - 3 = 5
     * matches the second segment, so the result is true. With distance 4, the remainder 2 is below
     * 5, so it is false.
     */
    public boolean hasStepAt(int distance) {
        distance++;
        for (int i = 0; i < durations.length; i++) {
            if (durations[i] == distance) return true;
            if (durations[i] > distance) break;
            distance -= durations[i];
        }
        return false;
    }

    /**
     * Returns the 1-based segment holding position distance + 1. Beyond 30 it returns length + 1,
     * and past all segments it returns -1. Example: with {3, 5} and distance 4, the target is 5;
     * it passes the first segment (5 > 3), and the remainder 2 fits the second, giving 2.
     */
    public int stepToBranch(int distance) {
        distance++;
        if (distance > 30) return durations.length + 1;
        
        for (int i = 0; i < durations.length; i++) {
            if (durations[i] >= distance) {
                return i + 1;
            }
            distance -= durations[i];
        }
        return -1;
    }

    public int getDurationCount() {
        return this.durations.length;
    }

    public LevelScene(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public LevelScene(MainCanvas canvas, boolean flag) {
        this.canvas = canvas;
    }

    /**
     * Delegates to the five-argument form, so layouts made this way start with reversed true. That
     * makes offsetFor apply the per-frame x offsets.
     */
    public LevelScene(MainCanvas canvas, boolean loadSprite, boolean loadFrames, boolean test) {
        this(canvas, false, false, false, false);
    }

    public LevelScene(MainCanvas canvas, boolean loadSprite, boolean loadFrames) {
        this.canvas = canvas;
    }

    public LevelScene(boolean loadSprite, boolean loadFrames, boolean test, boolean load) {
    }

    public LevelScene(boolean setFlag, boolean bufferSprite) {
    }

    public LevelScene(boolean simple) {
    }

    public LevelScene() {
    }

    private LevelScene(boolean setFlag, boolean bufferSprite, boolean simple) {
    }

    /**
     * Sets reversed, which in a layout enables the per-frame x offsets, and in item mode makes
     * drawItems outline items that are not live.
     */
    public LevelScene(MainCanvas canvas, boolean sprite, boolean frames, boolean buffer, boolean skip) {
        this.groupIndices = null;
        this.reversed = true;
        this.canvas = canvas;
    }

    public LevelScene(MainCanvas canvas, boolean loadAssets, boolean resolveNested, boolean firstEntry, boolean reverse, boolean advance) {
        this.canvas = canvas;
    }

    /**
     * Builds a player over a shared layout. pathIndex -1 means no sequence, frame -1 makes the
     * first step land on frame 0, and nextTickTime -1 lets that step happen at once.
     */
    public LevelScene(LevelScene assets) {
        this.assets = assets;
        this.pathIndex = -1;
        this.frame = -1;
        this.baseIndex = -1;
        this.targetIndex = -1;
        this.nextTickTime = -1;
    }

    /**
     * Restarts the current sequence from before its first frame at the sequence's default speed.
     * targetIndex -1 drops any queued follow-up sequence.
     */
    public void resetAnimation() {
        TextRenderer sequence = getCurrentSequence();
        if (sequence != null) {
            this.speed = sequence.defaultSpeed;
        }
        this.frame = -1;
        this.targetIndex = -1;
        this.nextTickTime = -1;
    }

    /**
     * Spawns one item at a time until pathIndex, the spawned count, reaches the limit in count. It
     * relies on spawnItems raising pathIndex. Setting speed to 1 ends the initial phase, so
     * updateItems only respawns after that.
     */
    public void fillSequence() {
        while (pathIndex < count) {
            spawnItems(1);
        }
        speed = 1;
    }

    public void loadPole() {
        // Layout with animation sequences from an image, a layout table and an animation table.
        // The load result is not checked.
        assets = new LevelScene(canvas, false, false, false);
        assets.readLevelAsset("/pole.png", "/pole.dat", "/pole.ani");
    }

    public void loadBranches() {
        // Branches only need frame images, so their layout is loaded without animation sequences.
        assets = new LevelScene(canvas, false, false, false, false);
        assets.loadSprite("/branch.png", "/branch.dat");
        branches = new LevelScene[2];
        for (int i = 0; i < 2; i++) {
            // Each switch holds two side path ids and two frame indexes, one per side. configure
            // fills them later.
            branches[i] = new LevelScene(false, false, false, false);
            LevelScene branch = branches[i];
            branch.ids = new int[2];
            branch.durations = new int[2];
        }
    }

    public void loadStars() {
        assets = new LevelScene(canvas, false, false, false);
        assets.readLevelAsset("/stars.png", "/stars.dat", "/stars.ani");
        // Five star players over the star layout. setupPlayback and setState pick their sequences.
        effects = new LevelScene[5];
        for (int i = 0; i < 5; i++) {
            effects[i] = new LevelScene(assets);
        }
        // Balls and their per-ball arrays are created only the first time, so later calls keep
        // existing ball positions.
        if (balls == null) {
            balls = new RandomMotion[BALL_COUNT];
            for (int i = 0; i < balls.length; i++) {
                balls[i] = new RandomMotion();
            }
            ids = new int[BALL_COUNT];
            prevPositions = new int[BALL_COUNT];
            durations = new int[BALL_COUNT];
        }
    }

    /**
     * Plain frames return baseY plus their y offset. A group index returns the smallest top among
     * its parts. Any index past the groups returns 0.
     */
    public int getFrameTop(int baseY, int index) {
        if (index >= 0 && index < count) {
            return shiftY(baseY, index);
        }
        if (index < count + pathIndex) {
            int groupIdx = index - count;
            int minTop = shiftY(baseY, groupIndices[groupIdx][0]);
            for (int i = 1; i < groupIndices[groupIdx].length; i++) {
                int partTop = shiftY(baseY, groupIndices[groupIdx][i]);
                if (minTop > partTop) {
                    minTop = partTop;
                }
            }
            return minTop;
        }
        return 0;
    }

    private int shiftY(int baseY, int idx) {
        return baseY + offsetsY[idx];
    }

    /**
     * Same dispatch as getFrameTop, but returns the leftmost x among a group's parts. Example:
     * with offsetsX 4 and width 10 at baseX 100, unmirrored gives 104 and mirrored gives 100 - 4 -
     * 10 = 86.
     */
    public int getFrameLeft(int baseX, int index, boolean mirrored) {
        if (index >= 0 && index < count) {
            return offsetFor(baseX, index, mirrored);
        }
        if (index < count + pathIndex) {
            int groupIdx = index - count;
            int minOffset = offsetFor(baseX, groupIndices[groupIdx][0], mirrored);
            for (int i = 1; i < groupIndices[groupIdx].length; i++) {
                int off = offsetFor(baseX, groupIndices[groupIdx][i], mirrored);
                if (minOffset > off) {
                    minOffset = off;
                }
            }
            return minOffset;
        }
        return 0;
    }

    private int offsetFor(int baseX, int idx, boolean mirrored) {
        // Without reversed set, frames draw at baseX and their x offsets are ignored. Mirroring
        // reflects the frame so its right edge sits offsetsX to the left of baseX.
        if (reversed) {
            if (!mirrored) {
                return baseX + offsetsX[idx];
            }
            return baseX - offsetsX[idx] - widths[idx];
        }
        return baseX;
    }

    /**
     * Plain frames return their own width. A group returns the width of the box spanning its
     * parts. The minimum starts from state, the header byte loadLayout read, not from the first
     * part. Example: parts at x 2 and 10 with widths 5 and 4 and state 20 give minX 2 and maxRight
     * 14, so the width is 12.
     */
    public int getSpanWidth(int index) {
        if (index >= 0 && index < count) {
            return widths[index];
        }
        if (index < count + pathIndex) {
            int minX = state;
            int maxRight = 0;
            int groupIdx = index - count;
            for (int i = 0; i < groupIndices[groupIdx].length; i++) {
                short x = offsetsX[groupIndices[groupIdx][i]];
                if (x < minX) {
                    minX = x;
                }
                int right = x + widths[groupIndices[groupIdx][i]];
                if (right > maxRight) {
                    maxRight = right;
                }
            }
            return maxRight - minX;
        }
        return 0;
    }

    /**
     * Height counterpart of getSpanWidth. Here the minimum starts from speed, the second header
     * byte of the layout.
     */
    public int getSpanHeight(int index) {
        if (index >= 0 && index < count) {
            return heights[index];
        }
        if (index < count + pathIndex) {
            int minY = speed;
            int maxBottom = 0;
            int groupIdx = index - count;
            for (int i = 0; i < groupIndices[groupIdx].length; i++) {
                short y = offsetsY[groupIndices[groupIdx][i]];
                if (y < minY) {
                    minY = y;
                }
                int bottom = y + heights[groupIndices[groupIdx][i]];
                if (bottom > maxBottom) {
                    maxBottom = bottom;
                }
            }
            return maxBottom - minY;
        }
        return 0;
    }

    /**
     * Width of frame 0 of the shared layout. Items and the ball chain use it as the size of one
     * object.
     */
    private int getBaseWidth() {
        return assets.getSpanWidth(0);
    }

    private int getBaseHeight() {
        return assets.getSpanHeight(0);
    }

    /**
     * A group draws each part at the same origin, and each part then applies its own offsets.
     */
    public void drawFrame(Graphics gfx, int index, int x, int y, boolean mirrored) {
        if (index >= 0 && index < count) {
            drawFrameAt(gfx, index, x, y, mirrored);
        } else if (index < count + pathIndex) {
            int sequenceIdx = index - count;
            for (int i = 0; i < groupIndices[sequenceIdx].length; i++) {
                drawFrameAt(gfx, groupIndices[sequenceIdx][i], x, y, mirrored);
            }
        }
    }

    /**
     * Copies the frame's source rectangle from the sheet to a destination that getFrameLeft and
     * getFrameTop shift by the frame's offsets.
     */
    private void drawFrameAt(Graphics gfx, int index, int x, int y, boolean mirrored) {
        if (index >= 0) {
            short frameStartX = this.frameX[index];
            short frameStartY = this.frameY[index];
            short frameWidth = this.widths[index];
            short frameHeight = this.heights[index];
            int destX = getFrameLeft(x, index, mirrored);
            int destY = getFrameTop(y, index);
            
            if (isBlocked(index - 1)) {
                destX = 0 - getSpanWidth(index);
            }

            this.canvas.drawText(gfx, this.spriteSheet, frameStartX, frameStartY, frameWidth, frameHeight, destX, destY);

            if (isBlocked(index)) {
                int distBehind = getSpanWidth(index - 1) << 1;
                int spanWidth = getSpanWidth(index);
                boolean advance = 0 - distBehind > spanWidth;
                while (advance) {
                    destX += spanWidth;
                    this.canvas.drawText(gfx, this.spriteSheet, frameStartX, frameStartY, frameWidth, frameHeight, destX, destY);
                    advance = destX <= 0 - (distBehind >> 1);
                }
            }
        }
    }

    public boolean isBlocked(int i) {
        return false;
    }

    /**
     * Same dispatch as drawFrame, but copies a caller-sized rectangle from each frame's source
     * corner straight to x, y, with no offsets.
     */
    public void drawFrameRegion(Graphics gfx, int index, int x, int y, int width, int height, boolean isOther) {
        if (index >= 0 && index < count) {
            drawFrameAt(gfx, index, x, y, width, height, isOther);
        } else if (index < count + pathIndex) {
            int sequenceIdx = index - count;
            for (int i = 0; i < groupIndices[sequenceIdx].length; i++) {
                drawFrameAt(gfx, groupIndices[sequenceIdx][i], x, y, width, height, isOther);
            }
        }
    }

    private void drawFrameAt(Graphics gfx, int index, int x, int y, int width, int height, boolean isOther) {
        if (index >= 0) {
            this.canvas.drawText(gfx, this.spriteSheet, this.frameX[index], this.frameY[index], width, height, x, y);
        }
    }

    /**
     * Reads the image's ARGB pixels into durations so drawAt can paint them. Every pixel with
     * nonzero alpha gets the offset picked by maskIndex (0 to 9). count becomes 1.
     */
    public void selectSequenceFrames(String path, int maskIndex) {
        this.count = 1;
        this.spriteSheet = new TextRenderer(path);
        this.durations = new int[this.spriteSheet.getWidth() * this.spriteSheet.getHeight()];
        this.spriteSheet.readPixels(this.durations, 0, this.spriteSheet.getWidth(), 0, 0, this.spriteSheet.getWidth(), this.spriteSheet.getHeight());
        
        // shift the alpha of every non-transparent pixel
        for (int i = 0; i < this.durations.length; i++) {
            if ((this.durations[i] & 0xFF000000) != 0) {
                this.durations[i] += alphaOffsets[maskIndex];
            }
        }
    }

    /**
     * branchIndex is 1-based, and only switches in state 1 respond. Returns 0 when pathPos is not
     * at the switch, 1 after flipping it and -1 when blocked. Without pairMode, arriving from the
     * other side always flips. In pairMode, arriving on the current side flips only if the next
     * index is available on the canvas.
     */
    public int tryAdvanceLeft(int pathPos, int branchIndex, boolean pairMode) {
        branchIndex--;
        if (branchIndex < 0 || branchIndex >= this.branches.length) return 0;
        if (this.branches[branchIndex].state != 1) return 0;

        int otherSide = this.branches[branchIndex].getOtherSide();
        int currentSide = this.branches[branchIndex].getCurrentSide();
        
        if ((pathPos == otherSide && !pairMode) || (pairMode && pathPos == currentSide)) {
            int tipPos = this.canvas.marbles.nextIndex(pathPos, 0);
            if (this.canvas.isAvailable(tipPos) || !pairMode) {
                this.branches[branchIndex].flipSide();
                return 1;
            }
            return -1;
        }
        return 0;
    }

    /**
     * phase is 0 or 1, toggled by flipSide, so the current and other sides are always the two ids
     * entries.
     */
    public int getCurrentSide() {
        return this.ids[this.phase];
    }

    public void toggleReversed() {
        this.reversed = !this.reversed;
    }

    public int getOtherSide() {
        return this.ids[(this.phase + 1) % 2];
    }

    /**
     * Counterpart of tryAdvanceLeft for switches in state 2. When checkFree is false, isFree stays
     * false, so outside pairMode the result is -1. strict reports -1 where it would otherwise
     * flip.
     */
    public int tryAdvanceRight(int pathPos, int branchIndex, boolean pairMode, boolean checkFree, boolean strict) {
        branchIndex--;
        if (branchIndex < 0 || branchIndex >= this.branches.length) return 0;
        if (this.branches[branchIndex].state != 2) return 0;

        int currentSide = this.branches[branchIndex].getCurrentSide();
        int otherSide = this.branches[branchIndex].getOtherSide();
        
        if ((pathPos == currentSide && !pairMode) || (pairMode && pathPos == otherSide)) {
            boolean isFree = false;
            if (checkFree) {
                int nextPos = this.canvas.marbles.stepIndex(pathPos, 0, false, false);
                isFree = this.canvas.isAvailable(nextPos);
            }
            if (isFree || pairMode) {
                if (strict) {
                    return -1;
                }
                this.branches[branchIndex].flipSide();
                return 1;
            }
            return -1;
        }
        return 0;
    }

    public final int getScreenX() {
        return this.baseIndex + this.frame;
    }

    public final int getScreenY() {
        // frame >> 1 halves frame, rounding toward negative infinity.
        return this.targetIndex + (this.frame >> 1);
    }

    public void resetFrame() {
        this.frame = 0;
    }

    /**
     * After initPosition this is the screen x of the visible area's centre. Example: canvas 240
     * and layout 200 give posX 20, pathIndex 200 and phase 0, so 20 + 0 + 100 = 120.
     */
    public final int getStarX() {
        return this.posX + this.phase + (this.pathIndex >> 1);
    }

    /**
     * In the ball chain, frame holds the chain state: 0 idle, 1 moving, 2 vanishing.
     */
    public boolean isFirstFrame() {
        return this.frame == 1;
    }

    public boolean hidesTimer() {
        return !isFirstFrame();
    }

    public void drawMarkers(Graphics gfx, int layer, boolean showUnqueued) {
        // An idle chain draws nothing.
        if (this.frame == 0) return;
        
        int offset = this.canvas.getViewOffsetX();
        MarbleBoard anim = this.canvas.marbles;
        
        for (int i = 0; i < 30; i++) {
            // A ball is drawn if its path is visible and on the requested layer, or, with
            // showUnqueued, if its path is not an end path.
            boolean onLayer = anim.visibleFlags[this.ids[i]] && anim.layers[this.ids[i]] == layer;
            if ((showUnqueued && !anim.isEndPath(this.ids[i])) || onLayer) {
                // Subtraction binds before the shift, so this takes the ball's 16.16 left edge to
                // whole pixels and then adds the view offset.
                int screenX = (this.balls[i].currX - this.balls[i].halfWidth >> 16) + offset;
                int screenY = (this.balls[i].currY - this.balls[i].halfHeight >> 16);
                // i / 6 maps balls 0-5 to star player 0, 6-11 to player 1, and so on up to player
                // 4.
                this.effects[i / 6].drawCurrent(gfx, screenX, screenY);
            }
        }
    }

    /**
     * Fits the playfield into the canvas. A wider canvas centres the field with margin posX and
     * nothing to scroll. A narrower one makes count the overflow and starts phase halfway through
     * it. Example: canvas 176 and field 240 give posX 0, pathIndex 176, count 64 and phase 32.
     */
    public final void initPosition(MainCanvas canvas) {
        int layoutWidth = canvas.getPlayfieldWidth();
        int centerOffset;
        if (canvas.canvasWidth > layoutWidth) {
            this.posX = canvas.canvasWidth - layoutWidth >> 1;
            this.pathIndex = layoutWidth;
            this.count = 0;
            centerOffset = 0;
        } else {
            this.posX = 0;
            this.pathIndex = canvas.canvasWidth;
            this.count = layoutWidth - this.pathIndex;
            centerOffset = this.count >> 1;
        }
        this.phase = centerOffset;
    }

    /**
     * Records both balls and the hit kind in pathIndex. checkOverlap then stores the entry time in
     * targetIndex and the x hit side in frame.
     */
    public boolean checkBallHit(RandomMotion sourceBall, RandomMotion targetMotion, int hitKind) {
        this.startBall = sourceBall;
        this.lastBall = targetMotion;
        this.pathIndex = hitKind;
        return checkOverlap(sourceBall, targetMotion.prevX, targetMotion.prevY, targetMotion.currX, targetMotion.currY, targetMotion.halfWidth, targetMotion.halfHeight);
    }

    /**
     * After the box test, checks a diagonal edge of slope 1 through the target's bottom corner, on
     * the left edge when flipped and the right edge otherwise. A hit sets pathIndex 4, with frame
     * -1 or 1 for the side. If the box test passes but the diagonal does not, the method returns
     * false with the box test's pathIndex 0, targetIndex and frame still stored.
     */
    public boolean checkWallHit(RandomMotion shot, SphereEffect target, int frameMode) {
        if (checkBallHit(shot, target, 0)) {
            if (target.flipped) {
                int relMovement = (shot.currX - shot.halfWidth) - (target.currX - target.halfWidth);
                int relHit = (target.currY + target.halfHeight) - relMovement;
                if (relHit >= shot.currY - shot.halfHeight) {
                    this.pathIndex = 4;
                    this.frame = -1;
                    return true;
                }
            } else {
                int relMovement = (target.currX + target.halfWidth) - (shot.currX + shot.halfWidth);
                int relHit = (target.currY + target.halfHeight) - relMovement;
                if (relHit >= shot.currY - shot.halfHeight) {
                    this.pathIndex = 4;
                    this.frame = 1;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same as checkBallHit, but takes the target's half size from the arguments instead of the
     * target motion.
     */
    public boolean checkBallCollision(RandomMotion sourceBall, RandomMotion targetMotion, int targetHalfWidth, int targetHalfHeight, int hitKind) {
        this.startBall = sourceBall;
        this.lastBall = targetMotion;
        this.pathIndex = hitKind;
        return checkOverlap(sourceBall, targetMotion.prevX, targetMotion.prevY, targetMotion.currX, targetMotion.currY, targetHalfWidth, targetHalfHeight);
    }

    /**
     * Sweeps the shot against a wall given by a point and a direction. dotProduct is the shot's
     * motion along that direction, and a negative value means it is approaching. Example: dirX 1,
     * wallX 0, halfWidth 2, prevX 5 and currX 1 give dotProduct -4 and relativeDist 3. Since 3 is
     * at most 4, it is a hit, and the fraction of 3 over 4 goes to targetIndex, with frame taking
     * dirX.
     */
    public boolean checkDirectionHit(RandomMotion shot, int wallIndex) {
        this.startBall = shot;
        this.pathIndex = 1;
        int wallX = this.canvas.boundsX[wallIndex];
        int wallY = this.canvas.boundsY[wallIndex];
        int dirX = MainCanvas.dirX[wallIndex];
        int dirY = MainCanvas.dirY[wallIndex];
        
        int dotProduct = dirX * (shot.currX - shot.prevX) + dirY * (shot.currY - shot.prevY);
        if (dotProduct < 0) {
            int relativeDist = dirX * (shot.prevX - (wallX + dirX * shot.halfWidth)) + dirY * (shot.prevY - (wallY + dirY * shot.halfHeight));
            if (relativeDist <= dotProduct * -1) {
                this.targetIndex = MarbleBoard.divFixed(relativeDist, dotProduct * -1);
                this.frame = dirX;
                return true;
            }
        }
        return false;
    }

    // Swept box test in 16.16 fixed point; stores the entry time and the hit side on x.
    private boolean checkOverlap(RandomMotion sourceBall, int targetPrevX, int targetPrevY, int targetCurrX, int targetCurrY, int targetHalfWidth, int targetHalfHeight) {
        int sourcePrevX = sourceBall.prevX;
        int sourcePrevY = sourceBall.prevY;

        // Motion is taken relative to the target, so the target can be treated as still at its
        // previous position.
        int relStepX = sourceBall.currX - sourceBall.prevX - (targetCurrX - targetPrevX);
        long entry = 0L;
        int relStepY = sourceBall.currY - sourceBall.prevY - (targetCurrY - targetPrevY);
        // The target box grows by the source's half size on each side, so only the source's centre
        // has to be tested against it.
        int boundLeft = targetPrevX - targetHalfWidth - sourceBall.halfWidth;
        int boundTop = targetPrevY - targetHalfHeight - sourceBall.halfHeight;
        int boundRight = targetPrevX + targetHalfWidth + sourceBall.halfWidth;
        long windowStart = 0L;
        long windowEnd = 65536L;
        int hitSideX = 0;
        int boundBottom = targetPrevY + targetHalfHeight + sourceBall.halfHeight;
        int hitSideY = 0;
        // Steps under 25 units count as no motion on that axis, and the source must then already
        // be strictly inside the slab. This also keeps the division away from tiny divisors.
        if (Math.abs(relStepX) >= 25) {
            // Times are fractions of the step, with 65536 for the whole step. A bound 100 units
            // ahead on a 400-unit step is reached at about 16384.
            long enterX = MarbleBoard.divFixedLong((long) (boundLeft - sourcePrevX), (long) relStepX);
            long exitX = MarbleBoard.divFixedLong((long) (boundRight - sourcePrevX), (long) relStepX);
            // Moving left reaches the right bound first, so the two times swap and the hit side
            // becomes 1. Moving right hits side -1.
            if (enterX > exitX) {
                entry = exitX;
                hitSideX = 1;
                exitX = enterX;
            } else {
                entry = enterX;
                hitSideX = -1;
            }
            // Leaving before the step starts, or entering after it ends, means no contact during
            // this step.
            if (0L > exitX || entry > 65536L) {
                return false;
            }
            // A negative entry means the source was already inside on this axis at the start, so
            // no x side was struck.
            if (entry < 0L) {
                hitSideX = 0;
            }
            windowStart = Math.max(0L, entry);
            windowEnd = Math.min(65536L, exitX);
        } else if (sourcePrevX <= boundLeft || sourcePrevX >= boundRight) {
            return false;
        }

        if (Math.abs(relStepY) >= 25) {
            long enterY = MarbleBoard.divFixedLong((long) (boundTop - sourcePrevY), (long) relStepY);
            // entry is reused for the y times and now holds the y entry after the swap below.
            entry = MarbleBoard.divFixedLong((long) (boundBottom - sourcePrevY), (long) relStepY);
            long exitY;
            if (enterY <= entry) {
                exitY = entry;
                entry = enterY;
                hitSideY = -1;
            } else {
                hitSideY = 1;
                exitY = enterY;
            }
            // The y interval must meet the x window, or the two slabs are never occupied at the
            // same time.
            if (windowStart > exitY || entry > windowEnd) {
                return false;
            }
            if (entry < 0L) hitSideY = 0;
        } else if (sourcePrevY <= boundTop || sourcePrevY >= boundBottom) {
            return false;
        }

        // When both axes report a side and y is entered later, the y face was struck last, so the
        // x side is cleared.
        if ((hitSideX != 0) && (hitSideY != 0) && windowStart <= entry && windowStart < entry) {
            hitSideX = 0;
        }

        // The contact time is the later of the two axis entries, clamped to no earlier than the
        // start of the step.
        if (windowStart > entry) {
            entry = windowStart;
        }

        // targetIndex gets the entry time in 0 to 65536, and frame gets -1, 0 or 1 for the x side.
        this.targetIndex = (int) entry;
        this.frame = hitSideX;
        return true;
    }

    /**
     * Steps the current sequence one frame. Returns true only when a sequence finishes: mode 0
     * switches to baseIndex, and mode 2 holds its last frame. A tick only happens once speed
     * milliseconds have passed; a speed below 1 stops timed play, and mode 4 only moves when
     * forced.
     */
    public boolean advanceFrame(boolean isForced) {
        if (pathIndex >= 0) {
            int wrapFrame;
            TextRenderer sequence = this.assets.getSequence(this.pathIndex);
            int mode = sequence.mode;
            int length = sequence.frameIndices.length;
            if (!isForced) {
                if (mode == 4) {
                    return false;
                }
                long currentTimeMillis = System.currentTimeMillis();
                // The next tick is scheduled from the current time, not from the previous
                // schedule, so a late tick does not cause catch-up steps.
                if (currentTimeMillis < this.nextTickTime || this.speed < 1) {
                    return false;
                }
                this.nextTickTime = currentTimeMillis + this.speed;
            }
            int nextFrame = this.reversed ? this.frame - 1 : this.frame + 1;
            this.frame = nextFrame;
            boolean pastEnd = nextFrame >= length;
            // Backward play below frame 0 wraps to the last frame whatever the mode. Forward play
            // within range simply returns.
            if (this.reversed || !pastEnd) {
                if (!this.reversed || this.frame >= 0) {
                    return false;
                }
                wrapFrame = length - 1;
            } else {
                // A queued follow-up sequence takes priority over the mode and starts at frame 0.
                if (this.targetIndex != -1) {
                    this.pathIndex = this.targetIndex;
                    this.frame = 0;
                    this.targetIndex = -1;
                    return false;
                } 
                if (mode == 0) {
                    this.pathIndex = this.baseIndex;
                    this.frame = 0;
                    return true;
                } else if (mode == 1) {
                    // Example for mode 1: with length 3 and frame 2, forward gives 3 >= 3, so play
                    // wraps to frame 0.
                    wrapFrame = 0;
                } else if (mode == 2) {
                    // Mode 2 steps back onto the last frame and reports completion on every
                    // further tick.
                    this.frame--;
                    return true;
                } else {
                    return false;
                }
            }
            this.frame = wrapFrame;
            return false;
        }
        return false;
    }

    /**
     * Returns null when the layout loaded no animation table or the index is negative.
     */
    public TextRenderer getSequence(int index) {
        if (this.animSequences != null && index >= 0) {
            return this.animSequences[index];
        }
        return null;
    }

    private TextRenderer getCurrentSequence() {
        if (this.pathIndex >= 0) {
            return this.assets.getSequence(this.pathIndex);
        }
        return null;
    }

    /**
     * A frame of -1 means not yet started and reads as frame 0. A sequence must be selected.
     */
    public int getCurrentFrame() {
        int safeFrame = (this.frame >= 0) ? this.frame : 0;
        return getCurrentSequence().frameIndices[safeFrame];
    }

    /**
     * Forces frame to at least 0, so a player that has not ticked shows its first frame. A
     * negative frame entry draws nothing.
     */
    public void drawCurrent(Graphics gfx, int x, int y) {
        if (this.pathIndex >= 0) {
            if (this.frame < 0) {
                this.frame = 0;
            }
            int frameIdx = getCurrentFrame();
            if (frameIdx >= 0) {
                this.assets.drawFrame(gfx, frameIdx, x, y, false);
            }
        }
    }

    public void drawAt(Graphics gfx, int x, int y) {
        this.spriteSheet.drawPixels(gfx, this.durations, x, y);
    }

    /**
     * Looks the name up in the shared layout's sequences. Choosing the sequence already playing
     * keeps its frame and timing. An unknown name returns false and changes nothing. null stops
     * playback by clearing pathIndex and returns true.
     */
    public boolean selectSequence(String name) {
        int idx = -1;
        if (name != null) {
            LevelScene assets = this.assets;
            if (assets.animSequences != null) {
                int len = assets.animSequences.length;
                int i = 0;
                
                while (i < len) {
                    if (assets.animSequences[i].name.equals(name)) {
                        idx = i;
                        break;
                    }
                    i++;
                }
            }
            if (idx >= 0) {
                if (idx != this.pathIndex) {
                    this.pathIndex = idx;
                    this.frame = -1;
                    this.targetIndex = -1;
                    this.nextTickTime = -1;

                    TextRenderer sequence = this.getCurrentSequence();
                    if (sequence != null) {
                        this.speed = sequence.defaultSpeed;
                    }
                }
                return true;
            }
            return false;
        } else {
            this.pathIndex = -1;
            return true;
        }
    }

    /**
     * Lays the 30 balls along firstPath. Ball 0 sits at startPos and each next ball is one ball
     * size further on, or further back when mode is 2. The method also stores the run's settings
     * and starts the chain moving. Requires loadStars and a loaded assets layout.
     */
    public void setupPlayback(int mode, int firstPath, int endOffset, int slot, int startX, int startY, int startPos, int step, int endPath, int finalState) {
        prevPositions[0] = this.durations[0] = startPos;
        this.ids[0] = firstPath;
        // span << 15 is half the frame size in 16.16. Example: width 12 gives 393216, which is 6
        // << 16.
        balls[0].launch(startX, startY, assets.getSpanWidth(0) << 15, assets.getSpanHeight(0) << 15, 0, 0);
        
        // posX is the distance added per moveItems step, and speed is the slot that stepIndex,
        // nextIndex and clearRoute receive.
        this.posX = step;
        this.speed = slot;
        int direction = mode == 2 ? -1 : 1;
        
        for (int i = 1; i < BALL_COUNT; i++) {
            // The spacing is the previous ball's halfWidth doubled, so each ball is placed one
            // full ball size from the one before.
            this.prevPositions[i] = this.durations[i] = this.durations[i - 1] + ((balls[i - 1].halfWidth << 1) * direction);
            this.ids[i] = firstPath;
            balls[i].launch(startX, startY, assets.getSpanWidth(0) << 15, assets.getSpanHeight(0) << 15, 0, 0);
        }
        
        for (int i = 0; i < 5; i++) {
            this.effects[i].selectSequence(STAR_ANIM_NAMES[i]);
        }
        
        // baseIndex collects the path lengths ball 0 passes through, and targetIndex is the path
        // on which a backward chain misses.
        this.baseIndex = 0;
        this.frame = 1;
        this.targetIndex = endPath;
        this.count = mode;
        
        // In mode 1 the walk only ends once stepping from endPath reaches firstPath.
        if (mode == 1) {
            int destIndex = endPath;
            while (true) {
                if (destIndex == firstPath) {
                    break;
                }
                destIndex = this.canvas.marbles.stepIndex(destIndex, slot, true, true);
            }
        }
        
        // In mode 1 state is the offset on the target path at which moveItems calls onMiss.
        // pathIndex 1 lets moveItems follow open switches.
        this.state = endOffset;
        this.pathIndex = finalState;
    }

    public void claimItem(Projectile projectile) {
        // The item's type must match an item.
        setItemState(findItemIndex(projectile.type), 2);
    }

    /**
     * Item status runs 3 (spawned, creation playing), then 1 (idle), then 2 (claimed, hit
     * playing), then 0 (free). updateItems makes the moves out of 3 and 2.
     */
    private void setItemState(int itemIdx, int state) {
        this.items[itemIdx].status = state;
        if (state == 2) {
            this.effects[itemIdx].selectSequence("hit");
        }
    }

    public boolean isItemActive(int type) {
        int idx = findItemIndex(type);
        if (idx >= 0) {
            return this.items[idx].isLive();
        }
        return false;
    }

    /**
     * Claims every item whose isLive check passes, starting the hit animation for each.
     */
    public void activateItems() {
        for (int i = 0; i < items.length; i++) {
            if (items[i].isLive()) {
                claimItem(items[i]);
            }
        }
    }

    /**
     * Clamps the requested frame into the sequence. Example: with four frames, 7 becomes 3 and -2
     * becomes 0. Does nothing with no sequence.
     */
    public void setFrame(int frame) {
        if (this.pathIndex != -1) {
            int max = this.assets.getSequence(this.pathIndex).frameIndices.length;
            if (frame < 0) {
                frame = 0;
            }
            if (frame >= max) {
                frame = max - 1;
            }
            this.frame = frame;
        }
    }

    /**
     * Frames left after the current one. A frame of -1 counts the whole sequence.
     */
    public int getRemainingFrames() {
        if (this.pathIndex >= 0) {
            return this.assets.getSequence(this.pathIndex).frameIndices.length - this.frame - 1;
        }
        return 0;
    }

    public boolean isDone() {
        return this.frame == 2;
    }

    public boolean isLastFrame() {
        return getRemainingFrames() == 0;
    }

    /**
     * Ticks the five star players while the chain moves or vanishes. Once vanishing and player 0
     * has reached its last frame, the chain goes idle and marbles.clearRoute is called with the
     * slot and ball 0's path.
     */
    public void updateEffects() {
        if (this.frame == 0) return;

        for (int i = 0; i < 5; i++) {
            this.effects[i].advanceFrame(false);
        }

        if (this.frame == 2 && this.effects[0].isLastFrame()) {
            this.frame = 0;
            this.canvas.marbles.clearRoute(this.speed, this.ids[0]);
        }
    }

    /**
     * State 2 switches all five star players to the vanish sequence, whose end updateEffects waits
     * for.
     */
    public void setState(int newState) {
        this.frame = newState;
        if (newState == 2) {
            for (int i = 0; i < 5; i++) {
                this.effects[i].selectSequence(STAR_ANIM_NAMES[STAR_ANIM_NAMES.length - 1]);
            }
        }
    }

    public void drawItems(Graphics gfx) {
        // Item positions are centres, so half the frame size is subtracted to get the top-left
        // corner.
        int offsetX = this.canvas.getViewOffsetX() - (getBaseWidth() >> 1);
        int offsetY = getBaseHeight() >> 1;

        for (int i = 0; i < items.length; i++) {
            int drawX = items[i].screenX + offsetX;
            int drawY = items[i].screenY - offsetY;

            if (items[i].isLive()) {
                // Subtracting frame 0's offsets cancels the offsets drawFrame adds, so the effect
                // lines up with the item box.
                this.effects[i].drawCurrent(gfx, drawX - this.assets.offsetsX[0], drawY - this.assets.offsetsY[0]);
                continue;
            }

            // With reversed set, items that are not live are shown as a red outline with their
            // index in yellow.
            if (this.reversed) {
                gfx.setColor(0xFF0000);
                gfx.drawRect(drawX, drawY, (items[i].halfWidth >> 16) << 1, (items[i].halfHeight >> 16) << 1);
                gfx.setColor(0xFFFF00);
                this.canvas.getMainFont().drawString(gfx, i + "", drawX, drawY, 0);
            }
        }
    }

    /**
     * Runs item spawning and animation each frame. In the initial phase (speed 0), one item
     * appears every second on timer 4 until pathIndex reaches count, which ends the phase.
     * Afterwards one item respawns each five seconds while gameState is 2, the scorpion is not
     * active, and fewer than count are spawned.
     */
    public void updateItems() {
        if (this.speed == 0 && elapsedTime(4) > 1000) {
            spawnItems(1);
            startTimer(4);
            if (this.pathIndex == this.count) {
                this.speed = 1;
            }
        }

        for (int i = 0; i < items.length; i++) {
            if (items[i].isLive()) {
                this.effects[i].advanceFrame(false);
                
                // A finished hit frees the item and restarts timer 4, so a respawn waits the full
                // five seconds from that moment.
                if (items[i].status == 2 && this.effects[i].isLastFrame()) {
                    items[i].status = 0;
                    this.pathIndex--;
                    startTimer(4);
                }
                
                if (items[i].status == 3 && this.effects[i].isLastFrame()) {
                    items[i].status = 1;
                }
            }
        }

        boolean isInventoryFull = this.canvas.scorpion.isActive();
        if (this.speed == 1 && this.canvas.gameState == 2 && !isInventoryFull &&
            this.pathIndex < this.count && elapsedTime(4) > 5000) {
            spawnItems(1);
            startTimer(4);
        }
    }

    /**
     * Picks spawn slots at random from the canvas's list of unused indexes. Used entries are
     * marked -1 so later picks skip them, and the number spawned is capped at the list's length.
     * Each pick plays the creation sequence, raises pathIndex and puts the item in status 3.
     */
    private void spawnItems(int countToSpawn) {
        byte[] unused = this.canvas.collectUnusedIndices();
        if (unused == null) return;

        int randomIdx = this.canvas.random.nextBounded(unused.length);
        int actualCount = (unused.length < countToSpawn) ? unused.length : countToSpawn;

        for (int i = 0; i < actualCount; i++) {
            while (unused[randomIdx] == -1) {
                randomIdx = this.canvas.random.nextBounded(unused.length);
            }

            // With reversed set, a preferred index in state is used once if it is in the list.
            // state is cleared either way.
            if (this.reversed && this.state != -1) {
                for (int j = 0; j < unused.length; j++) {
                    if (this.state == unused[j]) {
                        randomIdx = j;
                        break;
                    }
                }
                this.state = -1;
            }

            this.effects[unused[randomIdx]].selectSequence("creation");
            this.pathIndex++;
            setItemState(unused[randomIdx], 3);
            unused[randomIdx] = -1;
        }
    }

    /**
     * Moves every ball by posX along its path chain, but only while the chain is moving (frame 1).
     * Forward steps carry any excess into the next path. Backward steps borrow from earlier paths.
     * Each ball then heads for its new point on the path.
     */
    public void moveItems(int stepLength) {
        if (this.frame != 1) return;
        
        MarbleBoard anim = this.canvas.marbles;
        
        for (int i = 0; i < 30; i++) {
            this.prevPositions[i] = this.durations[i];
            this.durations[i] += this.posX;
            
            if (this.posX > 0) {
                // The excess over the path length carries into the next path, repeating if one
                // step spans several short paths.
                while (this.durations[i] >= anim.pathLength(this.ids[i])) {
                    this.prevPositions[i] = this.durations[i] -= anim.pathLength(this.ids[i]);
                    this.ids[i] = anim.stepIndex(this.ids[i], this.speed, true, false);
                    
                    if (anim.isEndPath(this.ids[i])) {
                        // When the last ball reaches an end path the whole chain goes idle.
                        // Earlier balls just stop carrying and wait there.
                        if (i == 29) {
                            setState(0);
                            return;
                        }
                        break;
                    }
                    
                    if (this.pathIndex == 1 && anim.lanes[this.ids[i]] != 0) {
                        // follow an open branch switch onto its other side
                        LevelScene arrows = this.canvas.arrowSprite;
                        int nextId = this.ids[i];
                        int branch = anim.lanes[this.ids[i]] - 1;
                        // The ball only moves to the current side when the switch is in state 1
                        // and the ball has arrived on its other side.
                        if (branch >= 0 && branch < arrows.branches.length && arrows.branches[branch].state == 1
                                && nextId == arrows.branches[branch].getOtherSide()) {
                            nextId = arrows.branches[branch].getCurrentSide();
                        }
                        this.ids[i] = nextId;
                    }
                    
                    if (i == 0) {
                        this.baseIndex += anim.pathLength(this.ids[i]);
                    }
                }
            } else {
                // In mode 1, moving backward onto the target path at or below the offset in state
                // counts as a miss.
                if (this.ids[i] == this.targetIndex && this.count == 1 && this.durations[i] <= this.state) {
                    onMiss();
                    return;
                }
                
                while (this.durations[i] < 0) {
                    // In other modes, needing to go back past the target path, or past a start
                    // path, is a miss.
                    if ((this.ids[i] == this.targetIndex && this.count != 1) || anim.isStartPath(this.ids[i])) {
                        onMiss();
                        return;
                    }
                    
                    if (this.count == 0) {
                        // Mode 0 retraces the scorpion's trail, taking the entry after the current
                        // path.
                        for (int j = 0; j < this.canvas.scorpion.trail.length; j++) {
                            if (this.canvas.scorpion.trail[j] == this.ids[i]) {
                                this.ids[i] = this.canvas.scorpion.trail[j + 1];
                                break;
                            }
                        }
                    } else {
                        this.ids[i] = anim.nextIndex(this.ids[i], this.speed);
                    }
                    
                    // Adding the new path's length turns the negative remainder into a distance on
                    // that path.
                    this.prevPositions[i] = this.durations[i] += anim.pathLength(this.ids[i]);
                    
                    if (i == 0) {
                        this.baseIndex += anim.pathLength(this.ids[i]);
                        if (this.count == 1 && this.ids[i] != this.targetIndex) {
                            // Each path ball 0 passes in mode 1 drops a power-up at its position,
                            // with a random value of 0 or 1 passed as its kind.
                            int chance = this.canvas.random.nextBounded(2);
                            this.canvas.board.dropPowerUp(this.balls[i].currX, this.balls[i].currY, chance);
                        }
                    }
                }
            }

            // locateOnPath leaves its point in curX and curY, and the ball's step is set to reach
            // that point.
            this.canvas.marbles.locateOnPath(this.durations[i], this.ids[i]);
            this.balls[i].stepX = anim.curX - this.balls[i].currX;
            this.balls[i].stepY = anim.curY - this.balls[i].currY;
            this.balls[i].advance(stepLength);
        }
    }

    /**
     * Starts the vanish animation. In mode 1 it also drops a coin where ball 0 is.
     */
    private void onMiss() {
        setState(2);
        if (this.count == 1) {
            this.canvas.board.dropScarabCoin(this.balls[0].currX, this.balls[0].currY, true);
        }
    }

    /**
     * Draws only switches whose reversed flag configure set. Each one shows the frame for its
     * current side, at the position stored in count and speed, relative to the view.
     */
    public void drawBranches(Graphics gfx) {
        int left = this.canvas.getViewOffsetX();
        int top = this.canvas.getViewOffsetY();
        
        for (int i = 0; i < this.branches.length; i++) {
            if (this.branches[i].reversed) {
                this.assets.drawFrame(gfx, this.branches[i].durations[this.branches[i].phase], left + this.branches[i].count, top + this.branches[i].speed, false);
            }
        }
    }

    /**
     * Toggles phase between 0 and 1, swapping which ids entry is the current side.
     */
    public void flipSide() {
        this.phase++;
        this.phase %= 2;
    }

    /**
     * Loads the image and layout, then the animation table. The table is a count byte, then per
     * sequence a UTF name, speed byte, mode byte, frame count byte and that many frame bytes, all
     * read unsigned. Returns false on any failure.
     */
    public boolean readLevelAsset(String imagePath, String layoutPath, String dataPath) {
        try {
            this.spriteSheet = new TextRenderer(imagePath);
            loadLayout(layoutPath);
        } catch (Throwable e) {
            return false;
        }
        
        DataInputStream dis;
        try {
            dis = TextRenderer.openStream(dataPath);
        } catch (Throwable e) {
            return false;
        }
        try {
            byte entryCount = dis.readByte();
            this.animSequences = new TextRenderer[entryCount];
            
            for (int i = 0; i < entryCount; i++) {
                String entryName = dis.readUTF();
                TextRenderer sequence = new TextRenderer(entryName, false);
                
                sequence.defaultSpeed = dis.readByte() & 0xff;
                sequence.mode = dis.readByte() & 0xff;
                
                int frameCount = dis.readByte() & 0xff;
                sequence.frameIndices = new int[frameCount];
                
                for (int j = 0; j < frameCount; j++) {
                    sequence.frameIndices[j] = dis.readByte() & 0xff;
                }
                this.animSequences[i] = sequence;
            }
            return true;
        } catch (Throwable e) {
            // a damaged animation file keeps the sequences read so far
        } finally {
            try {
                dis.close();
            } catch (Throwable t) {
            }
        }
        return false;
    }

    /**
     * Loads image and layout only, so the layout has no animation sequences.
     */
    public boolean loadSprite(String imagePath, String layoutPath) {
        this.spriteSheet = new TextRenderer(imagePath);
        return loadLayout(layoutPath);
    }

    /**
     * Reads the layout table: a frame count, one skipped short, and two unsigned bytes kept in
     * state and speed as the span minimums. Then come six shorts per frame and a group count
     * stored in pathIndex. Each group is a size byte followed by signed frame index bytes. Returns
     * false if the stream cannot be opened or read.
     */
    public boolean loadLayout(String layoutPath) {
        DataInputStream dis;
        try {
            dis = TextRenderer.openStream(layoutPath);
        } catch (Throwable e) {
            return false;
        }
        try {
            this.count = dis.readShort();
            dis.readShort(); 
            this.state = dis.readByte() & 0xff;
            this.speed = dis.readByte() & 0xff;
            
            this.offsetsX = new short[this.count];
            this.offsetsY = new short[this.count];
            this.widths = new short[this.count];
            this.heights = new short[this.count];
            this.frameX = new short[this.count];
            this.frameY = new short[this.count];
            
            for (int i = 0; i < this.count; i++) {
                this.offsetsX[i] = dis.readShort();
                this.offsetsY[i] = dis.readShort();
                this.widths[i] = dis.readShort();
                this.heights[i] = dis.readShort();
                this.frameX[i] = dis.readShort();
                this.frameY[i] = dis.readShort();
            }
            
            this.pathIndex = dis.readShort();
            this.groupIndices = new byte[this.pathIndex][];
            
            for (int i = 0; i < this.pathIndex; i++) {
                int groupSize = dis.readByte() & 0xff;
                this.groupIndices[i] = new byte[groupSize];
                
                for (int j = 0; j < groupSize; j++) {
                    this.groupIndices[i][j] = dis.readByte();
                }
            }
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            try {
                dis.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Reads a record header with its entry list into the parallel arrays and closes the stream in
     * every case, so it cannot be read further. Arrays are reallocated only when the new count
     * exceeds the previous one in state, so a shorter list reuses them. Returns the count, or -1
     * on a read error.
     */
    public int readHeader(DataInputStream dis) {
        try {
            dis.readUTF();
            dis.readInt();
            this.frame = dis.readInt();
            dis.readInt();
            int entryCount = dis.readInt();
            
            if (entryCount > this.state) {
                this.ids = new int[entryCount];
                this.names = new String[entryCount];
                this.durations = new int[entryCount];
                this.values = new String[entryCount];
            }
            
            this.state = entryCount;
            
            for (int i = 0; i < this.state; i++) {
                this.ids[i] = dis.readInt();
                this.names[i] = dis.readUTF();
                this.durations[i] = dis.readInt();
                this.values[i] = null;
                this.values[i] = dis.readUTF();
            }
            return entryCount;
        } catch (IOException e) {
            return -1;
        } finally {
            try {
                dis.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads a count byte, skips one byte, then stores that many unsigned bytes in durations. A
     * read error keeps the entries already stored.
     */
    public void loadLevelFlow() {
        InputStream in;
        DataInputStream dis;
        try {
            in = "/levelflow.dat".getClass().getResourceAsStream("/levelflow.dat");
            dis = new DataInputStream(in);
        } catch (Exception e) {
            return;
        }
        try {
            byte entryCount = dis.readByte();
            dis.readByte();
            this.durations = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {
                this.durations[i] = dis.read();
            }
        } catch (Exception e) {
            // a damaged level flow keeps what was read so far
        } finally {
            try {
                in.close();
                System.gc();
            } catch (Exception e) {
            }
        }
    }

    // Reads the settings of one level from the level flow and level pack tables; the result is shared.
    public LevelScene loadLevelInfo(int level) {
        // A repeated request for the cached level returns the cached object without reading.
        if (this.cachedLevel == null || this.pathIndex != level) {
            this.pathIndex = level;
            InputStream flowIn;
            DataInputStream flow;
            try {
                flowIn = "/levelflow.dat".getClass().getResourceAsStream("/levelflow.dat");
                flow = new DataInputStream(flowIn);
            } catch (Exception e) {
                return this.cachedLevel;
            }
            try {
                // Skips the header entries counted by the first byte, then four bytes per earlier
                // level. Example: a first byte of 10 and level 2 skip 18 bytes, and the next four
                // bytes give pack index, frame, sequence and state.
                int skip = flow.readByte() + 4 * level;
                flow.readByte();
                for (int i = 0; i < skip; i++) {
                    flow.read();
                }
                int packIndex = flow.read();
                int levelFrame = flow.read();
                int levelSequence = flow.read();
                int levelState = flow.read();

                InputStream packIn = null;
                DataInputStream packs = null;
                try {
                    packIn = "/levelpacks.dat".getClass().getResourceAsStream("/levelpacks.dat");
                    packs = new DataInputStream(packIn);
                } catch (Exception e) {
                    // without the pack table the cached level stays as it was
                }
                if (packs != null) {
                    try {
                        // Skips packIndex shorts and one byte, then five bytes per earlier pack,
                        // before reading five bytes and a short for this pack.
                        for (int i = 0; i < packIndex; i++) {
                            packs.readShort();
                        }
                        packs.readByte();
                        int skipped = 0;
                        int toSkip = 5 * packIndex;
                        while (skipped < toSkip) {
                            skipped++;
                            packs.read();
                        }
                        int levelX = packs.read();
                        int levelCount = packs.read();
                        int levelBase = packs.read();
                        int levelTarget = packs.read();
                        int levelPhase = packs.read();
                        short levelSpeed = packs.readShort();
                        if (sharedInfo == null) {
                            sharedInfo = new LevelScene(false, false, false);
                        }
                        LevelScene info = sharedInfo;
                        info.pathIndex = levelSequence;
                        info.frame = levelFrame;
                        info.count = levelCount;
                        // A frame of 1 scales the count. Example: 3 becomes 3 * 10000 - 1 = 29999.
                        if (info.isFirstFrame()) {
                            info.count *= 10000;
                            info.count--;
                        }
                        info.posX = levelX;
                        info.baseIndex = levelBase;
                        info.targetIndex = levelTarget;
                        info.phase = levelPhase;
                        info.speed = levelSpeed;
                        info.state = levelState;
                        // Every instance's cache points at the one static object, so loading
                        // another level anywhere overwrites the values held by earlier callers.
                        this.cachedLevel = sharedInfo;
                    } catch (Exception e) {
                        // a damaged pack table leaves the cached level unchanged
                    } finally {
                        try {
                            packIn.close();
                            System.gc();
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
                // a damaged level flow leaves the cached level unchanged
            } finally {
                try {
                    flowIn.close();
                    System.gc();
                } catch (Exception e) {
                }
            }
        }
        return this.cachedLevel;
    }

    /**
     * Creates one item for each entry equal to 3, built from that entry's position. The item is
     * placed on its path at distance Tables.unit plus its half width.
     */
    public void loadItems(byte[] indexes) {
        int itemCount = 0;
        for (int j = 0; j < indexes.length; j++) {
            if (indexes[j] == 3) {
                itemCount++;
            }
        }
        
        this.items = new Projectile[itemCount];
        // Half the frame size in 16.16. Example: width 12 gives (12 << 16) >> 1, which is 6 << 16.
        int halfWidth = (getBaseWidth() << 16) >> 1;
        int halfHeight = (getBaseHeight() << 16) >> 1;
        int itemIdx = 0;
        
        for (int j = 0; j < indexes.length; j++) {
            if (indexes[j] == 3) {
                this.items[itemIdx] = new Projectile(this, j);
                this.canvas.marbles.locateOnPath(Tables.unit + halfWidth, this.items[itemIdx].type);
                this.items[itemIdx].setPosition(this.canvas.marbles.curX, this.canvas.marbles.curY, halfWidth, halfHeight);
                itemIdx++;
            }
        }
    }

    /**
     * Restarts the timer and marks it running. Requires initTimers.
     */
    public static void startTimer(int index) {
        timerStarts[index] = nowMillis();
        pausedAt[index] = 0;
    }

    /**
     * Moves the start forward by the paused time, so elapsed time does not count the pause.
     * Example: start 1000, paused at 3000, resumed at 5000 gives start 3000, so elapsedTime at
     * 5000 is 2000.
     */
    public static void resumeTimer(int index) {
        if (pausedAt != null && pausedAt[index] != 0) {
            long elapsed = nowMillis() - pausedAt[index];
            timerStarts[index] += elapsed;
            pausedAt[index] = 0;
        }
    }

    /**
     * Pausing a timer that is already paused keeps the first pause time.
     */
    public static void pauseTimer(int index) {
        if (pausedAt != null && pausedAt[index] == 0) {
            pausedAt[index] = nowMillis();
        }
    }

    /**
     * A paused timer reports the time up to its pause.
     */
    public static long elapsedTime(int index) {
        if (pausedAt[index] != 0) {
            return pausedAt[index] - timerStarts[index];
        }
        return nowMillis() - timerStarts[index];
    }

    /**
     * When the canvas's pauseTime is not -1, every timer reads that fixed value, so all of them
     * stand still together.
     */
    private static long nowMillis() {
        long fixedTime = AppHolder.getCanvas().pauseTime;
        if (fixedTime == -1) {
            return System.currentTimeMillis();
        }
        return fixedTime;
    }

    /**
     * Adds offset to every start. Each paused mark becomes the earlier of its value and frozenAt,
     * plus offset. Example: pausedAt 500, frozenAt 400 and offset 100 give 500.
     */
    public static void shiftTimers(long frozenAt, long offset) {
        if (timerStarts == null) {
            return;
        }
        for (int i = 0; i < timerStarts.length; i++) {
            timerStarts[i] += offset;
            if (pausedAt[i] != 0) {
                pausedAt[i] = (((frozenAt >= pausedAt[i] ? pausedAt[i] : frozenAt) + offset));
            }
        }
    }

    /**
     * Must run before any other timer method, which index these arrays without a null check.
     */
    public static void initTimers(int count) {
        timerStarts = new long[count];
        pausedAt = new long[count];
    }

    /**
     * Turns a rate per second into milliseconds per frame. Example: 20 gives 50. A rate below 1,
     * or above 1000, gives 0, which stops timed play.
     */
    public void setSpeed(int rate) {
        this.speed = rate >= 1 ? (1000 / rate) : 0;
    }

    /**
     * Clamps phase into 0 to count and returns true only when the move needed no clamping.
     * Example: count 64, phase 60 and delta 10 give phase 64 and false.
     */
    public final boolean advancePhase(int delta) {
        int newPhase = this.phase + delta;

        if (newPhase >= 0) {
            if (this.count < newPhase) {
                this.phase = this.count;
                return false;
            } else {
                this.phase = newPhase;
                return true;
            }
        } else {
            this.phase = 0;
            return false;
        }
    }

    /**
     * Fills a switch made by loadBranches. enabled decides whether drawBranches draws it, and
     * branchX and branchY are its draw position. state 1 or 2 selects whether tryAdvanceLeft or
     * tryAdvanceRight acts on it. The frames and sides fill the two-slot arrays, and the switch
     * starts on side 0.
     */
    public void configure(int branchX, int branchY, boolean enabled, int reserved, int state, int firstFrame, int secondFrame, int pathIndex, int firstSide, int secondSide) {
        this.reversed = enabled;
        this.count = branchX;
        this.speed = branchY;
        this.phase = 0;
        this.durations[0] = firstFrame;
        this.durations[1] = secondFrame;
        this.state = state;
        this.pathIndex = pathIndex;
        this.ids[0] = firstSide;
        this.ids[1] = secondSide;
        this.posX = -1;
    }
}
