/*
 * Runs the shooter's ball queue: selected is the type ready to fire and nextType the one shown
 * beside it. Shots are pooled Minion actors. When a shot is inserted into the marble chain, actor
 * 0 replays a precomputed straight path, and collectShotHits gathers its collisions. initSprites
 * must run before tick or draw. resetState reads the level flags that decide which of the six
 * regular types and the two special types (6 and 7) may be picked. ballCounts and boardTypes track
 * which types are on the board so chooseNextId can prefer them, and adjustCount re-picks the queue
 * when a type disappears.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ActionPicker extends TextRenderer
{

    public ActionPicker(final MainCanvas canvas, final int capacity) {
        super(canvas, capacity);
    }
    
    /**
     * Builds one sprite set for each ball type 0 to 7. Shooter and spin sprites copy the base
     * sprite loaded from the type's "0" assets. Shot sprites copy the marble board's colorSprites
     * entry for types 0 to 6, and a separately loaded "3" asset for type 7. canvas.marbles must
     * already hold its sprites, since they are copied here.
     */
    public final void initSprites() {
        super.initialize();
        // Per-type tables are sized for the six regular types 0 to 5.
        this.unlockedIds = new int[6];
        this.ballCounts = new int[6];
        this.boardTypes = new int[6];
        this.shotSprites = new LevelScene[8];
        this.baseSprites = new LevelScene[8];
        this.shooterSprites = new LevelScene[8];
        this.spinSprites = new LevelScene[8];
        for (int i = 0; i < 8; ++i) {
            (this.baseSprites[i] = new LevelScene(this.canvas, false, false, false)).readLevelAsset(MarbleBoard.ballImagePaths[i] + "0" + ".png", MarbleBoard.ballImagePaths[i] + "0" + ".dat", MarbleBoard.ballImagePaths[i] + "0" + ".ani");
            this.shooterSprites[i] = new LevelScene(this.baseSprites[i]);
            this.spinSprites[i] = new LevelScene(this.baseSprites[i]);
            // Only index 7 takes this branch, so the fireball asset is loaded once.
            if (i >= 7) {
                (this.fireballAsset = new LevelScene(this.canvas, false, false, false)).readLevelAsset(MarbleBoard.ballImagePaths[i] + "3" + ".png", MarbleBoard.ballImagePaths[i] + "3" + ".dat", MarbleBoard.ballImagePaths[i] + "3" + ".ani");
                this.shotSprites[i] = new LevelScene(this.fireballAsset);
            }
            else {
                this.shotSprites[i] = new LevelScene(this.canvas.marbles.colorSprites[i][2]);
            }
            this.shotSprites[i].selectSequence("sphere");
        }
        this.centerSpin = true;
    }
    
    /**
     * Animates every shot sprite and finishes a pending reset on a finished level. It then makes
     * sure a shot exists during play phases.
     */
    public final void tick() {
        for (int i = 0; i < 8; ++i) {
            this.shotSprites[i].advanceFrame(false);
        }
        if (this.canvas.engine.cachedLevel.isDone() && this.pendingReset) {
            // idleTicks counts the ticks since pendingReset was seen; the reset fires on the
            // second one, and clearPending zeroes the counter again.
            if (++this.idleTicks >= 2) {
                this.canvas.resetMenus();
                this.canvas.marbles.focusId = -1;
                this.clearPending();
                this.release(this.actors[0]);
            }
        }
        // Runs before actorCount is tested, so whatever compact changes in the actor list is seen
        // by that test.
        this.compact();
        if (this.actorCount == 0 && this.canvas.isNonMenuPhase()) {
            // While animFrames is positive or some type is on the board, the next type is promoted
            // and the old ready type is fired. Otherwise a random unlocked type is spawned
            // directly.
            if (this.canvas.animFrames > 0 || this.boardTypeCount > 0) {
                this.spawnAfterSwap();
            }
            else {
                this.spawnActor(this.pickUnlocked());
            }
        }
    }

    public final void draw(final Graphics graphics) {
        final int contentTop = this.canvas.getViewOffsetX();
        int halfWidth;
        int halfHeight;
        if (this.selected != 7) {
            halfWidth = this.actors[0].halfWidth;
            halfHeight = this.actors[0].halfHeight;
        }
        else {
            // the fireball has a fixed half size of 13.0
            halfWidth = (halfHeight = 851968);
        }
        // Positions are 16.16 fixed point: subtracting the half size gives the top-left corner,
        // and >> 16 gives pixels. Example: prevX 0x640000 (100.0) with halfWidth 0xD0000 (13.0)
        // draws at pixel 87 plus the view offset.
        final int drawX = contentTop + (this.actors[0].prevX - halfWidth >> 16);
        final int drawY = this.actors[0].prevY - halfHeight >> 16;
        this.shotSprites[this.selected].drawCurrent(graphics, drawX, drawY);
        final int offsetX = this.canvas.shooter.getScreenX();
        final int offsetY = this.canvas.shooter.getDrawY();
        // The next type's spin sprite sits at the shooter's own screen position.
        this.spinSprites[this.nextType].drawCurrent(graphics, offsetX, offsetY);
    }

    /**
     * Reuses an actor from acquire when one is free, otherwise allocates a Minion. It appends the
     * actor and launches it at the start point with Tables.half as both half sizes. Clearing
     * shotInFlight makes stepMovement keep pinning it to the shooter until tickActors reports
     * movement.
     */
    private void spawnActor(final int ballType) {
        Minion actor;
        if ((actor = (Minion)this.acquire()) == null) {
            actor = new Minion(this);
        }
        this.actors[this.actorCount++] = actor;
        actor.launch(this.getStartX(), this.getStartY(), Tables.half, Tables.half, 0, 0);
        actor.mask = StringTables.maskN;
        actor.kind = ballType;
        this.shotInFlight = false;
    }

    /**
     * When the draw from nextBounded(100) exceeds 15, the marble board's random pick is used, with
     * pickBoardType as the fallback. Otherwise it goes straight to pickBoardType. Returns -1 when
     * both are empty; swapSelection and resetToDefault replace that with pickUnlocked.
     */
    private int chooseNextId() {
        if (this.canvas.random.nextBounded(100) > 15) {
            final int boardType = this.canvas.marbles.pickRandomType();
            if (boardType == -1) {
                return this.pickBoardType();
            }
            return boardType;
        }
        else {
            return this.pickBoardType();
        }
    }
    
    /**
     * Advances the queue: the next type becomes the ready type, a fresh next type is drawn, and
     * the previous ready type is returned. spawnAfterSwap fires that returned type, so the new
     * actor's kind is the old ready type while selected already names the promoted one.
     */
    private int swapSelection() {
        final int previous = this.selected;
        this.selected = this.nextType;
        int next;
        if ((next = this.chooseNextId()) == -1) {
            next = this.pickUnlocked();
        }
        this.nextType = next;
        this.updateSprites();
        return previous;
    }

    /**
     * Cycles the ready type around a ring and does nothing while a shot is in flight. The forward
     * order is unlockedIds[0..n-1], then 6 if wild is allowed, then 7 if fireball is allowed, then
     * back to unlockedIds[0]; backward walks the same ring in reverse. Choosing a special loads
     * hint 0 for type 6 or hint 2 for type 7. Example: unlockedIds {0,2,3}, selected 3, step +1
     * gives newIndex 3, which equals unlockedCount, so the result is 6 when wild is allowed.
     */
    public final void moveSelection(final int step) {
        if (this.shotInFlight) {
            return;
        }
        int newIndex;
        if (this.selected != 6) {
            if (this.selected != 7) {
                int index = 0;
                // Finds the ready type's position in unlockedIds.
                while (index < this.unlockedCount && this.unlockedIds[index] != this.selected) {
                    ++index;
                }
                newIndex = index + step;
                if (newIndex >= 0) {
                    if (newIndex == this.unlockedCount) {
                        if (this.wildAllowed) {
                            this.selected = 6;
                            this.canvas.loadHintText(0);
                            return;
                        }
                        if (this.fireballAllowed) {
                            this.selected = 7;
                            this.canvas.loadHintText(2);
                            return;
                        }
                        newIndex = 0;
                    }
                }
                else {
                    // Stepping back from the first unlocked type enters the specials from the end
                    // of the ring: fireball first, then wild.
                    if (this.fireballAllowed) {
                        this.selected = 7;
                        this.canvas.loadHintText(2);
                        return;
                    }
                    if (this.wildAllowed) {
                        this.selected = 6;
                        this.canvas.loadHintText(0);
                        return;
                    }
                    newIndex = this.unlockedCount - 1;
                }
            }
            else if (step <= 0) {
                // From type 7, going back reaches wild if allowed, else the last unlocked type;
                // going forward wraps to the first unlocked type.
                if (this.wildAllowed) {
                    this.selected = 6;
                    this.canvas.loadHintText(0);
                    return;
                }
                newIndex = this.unlockedCount - 1;
            }
            else {
                newIndex = 0;
            }
        }
        else if (step > 0) {
            // From wild, going forward reaches fireball if allowed, else wraps to the first
            // unlocked type; going back lands on the last unlocked type.
            if (this.fireballAllowed) {
                this.selected = 7;
                this.canvas.loadHintText(2);
                return;
            }
            newIndex = 0;
        }
        else {
            newIndex = this.unlockedCount - 1;
        }
        this.selected = this.unlockedIds[newIndex];
    }
    
    /**
     * With no actor, the chosen type is fired at once. While a shot is in flight it replaces the
     * next type; otherwise it becomes the ready type.
     */
    public final void selectAt(final int ballType) {
        if (this.actorCount == 0) {
            this.spawnActor(ballType);
            return;
        }
        if (this.shotInFlight) {
            this.nextType = ballType;
            this.updateSprites();
            return;
        }
        this.selected = ballType;
    }

    public final void swapCurrent() {
        final int previous = this.selected;
        this.selected = this.nextType;
        this.nextType = previous;
        this.updateSprites();
    }

    public final void releaseAll() {
        this.pathActive = false;
        for (int i = 0; i < this.actorCount; ++i) {
            this.release(this.actors[i]);
        }
        this.compact();
    }

    /**
     * Recomputes shotInFlight on every call: it is true only if some actor's advance returned
     * true, and false when there are no actors.
     */
    public final boolean tickActors() {
        this.shotInFlight = false;
        for (int i = 0; i < this.actorCount; ++i) {
            this.shotInFlight |= ((Minion)this.actors[i]).advance();
        }
        return this.shotInFlight;
    }

    @Override
    public final void stepMovement(final int step) {
        final int gameState = this.canvas.gameState;
        // Ordinary movement runs in gameState 1, and in gameState 2 only while no path playback is
        // under way. A shot that has not left is pinned to the start point, with prev and curr set
        // alike.
        if (gameState == 1 || (gameState == 2 && (!this.pathActive || this.pathStep == -1))) {
            if (!this.shotInFlight) {
                this.actors[0].prevX = this.actors[0].currX = this.getStartX();
                this.actors[0].prevY = this.actors[0].currY = this.getStartY();
            }
            super.stepMovement(step);
        }
        // Path playback after buildPath places actor 0 on the next precomputed point on each call.
        // After the last point, pathStep becomes -1 and the actor is released. The following call
        // sees -1, rewinds pathStep to 0 and ends playback.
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
        // The start point is 4 pixels (262144 = 4 << 16) below the shooter's draw Y, in 16.16.
        return (this.canvas.shooter.getDrawY() << 16) + 262144;
    }

    /**
     * The spin sprite takes move 10 or 11 according to centerSpin. The shooter copy takes the
     * shooter's action and its shadow sprite's frame, so the two animate in step.
     */
    private void updateSprites() {
        if (this.centerSpin) {
            this.spinSprites[this.nextType].selectSequence(MarbleBoard.moveNames[10]);
        }
        else {
            this.spinSprites[this.nextType].selectSequence(MarbleBoard.moveNames[11]);
        }
        this.shooterSprites[this.nextType].selectSequence(MarbleBoard.moveNames[this.canvas.shooter.action]);
        this.shooterSprites[this.nextType].setFrame(this.canvas.shooter.shadowSprite.frame);
    }

    private int getStartX() {
        return this.canvas.shooter.currX;
    }
    
    public final int getShotTop() {
        // The shot's top edge in pixels: start Y minus Tables.half, shifted out of 16.16.
        return getStartY() - Tables.half >> 16;
    }

    /**
     * While the shooter has an action, it records the current frame before switching to move n, so
     * updateSpin measures frame changes from that value.
     */
    public final void playAnimation(final int n) {
        if (this.canvas.shooter.action != -1) {
            this.lastShooterFrame = this.shooterSprites[this.nextType].getCurrentFrame();
        }
        this.shooterSprites[this.nextType].selectSequence(MarbleBoard.moveNames[n]);
    }
    
    /**
     * Each time the next type's shooter sprite changes frame from the recorded one, flips the spin
     * sprite between moves 10 and 11 while keeping its frame number. It then clears the record so
     * the next call records afresh.
     */
    public final void updateSpin() {
        if (this.lastShooterFrame == -1) {
            this.lastShooterFrame = this.shooterSprites[this.nextType].getCurrentFrame();
        }
        this.shooterSprites[this.nextType].advanceFrame(false);
        if (this.lastShooterFrame != this.shooterSprites[this.nextType].getCurrentFrame()) {
            final int frame = this.spinSprites[this.nextType].frame;
            if (!this.centerSpin) {
                this.spinSprites[this.nextType].selectSequence(MarbleBoard.moveNames[10]);
            }
            else {
                this.spinSprites[this.nextType].selectSequence(MarbleBoard.moveNames[11]);
            }
            this.spinSprites[this.nextType].setFrame(frame);
            this.centerSpin = !this.centerSpin;
            this.lastShooterFrame = -1;
        }
        this.spinSprites[this.nextType].advanceFrame(false);
    }

    public final void spawnAfterSwap() {
        this.spawnActor(this.swapSelection());
    }
    
    /**
     * Counts the shot as on the board and asks the board to insert it at the cell and side. It
     * builds a two-node straight path from the given start to the board's curX and curY after
     * insertBall. The path is sampled into as many evenly spaced 16.16 points as insertBall
     * returned, and stepMovement plays them one per call.
     */
    public final void buildPath(final int startX, final int startY, final Cell cell, final int side) {
        this.adjustCount(this.selected, 1);
        this.pathActive = true;
        final int stepCount = this.canvas.marbles.insertBall(cell, side);
        final int endX = this.canvas.marbles.curX;
        final int endY = this.canvas.marbles.curY;
        this.pathX = new int[] { startX, endX };
        this.pathY = new int[] { startY, endY };
        final int length = this.pathY.length;
        this.pathLength = new int[length];
        // pathLength is cumulative: entry 0 stays 0, and each later node adds the Euclidean length
        // of its segment.
        for (int node = 0; node < length; ++node) {
            if (node > 0) {
                final int dx = this.pathX[node] - this.pathX[node - 1];
                final int dy = this.pathY[node] - this.pathY[node - 1];
                final int segmentLength = MarbleBoard.sqrtFixed(MarbleBoard.mulFixed(dx, dx) + MarbleBoard.mulFixed(dy, dy));
                this.pathLength[node] = segmentLength + this.pathLength[node - 1];
            }
        }
        int distance = 0;
        // Example: start (0,0) and end (30,40) in whole units give a total of 50. With stepCount
        // 5, stepLength is 10, so the samples are (0,0), (6,8), (12,16), (18,24) and (24,32); the
        // end point itself is not sampled.
        final int stepLength = MarbleBoard.divFixed(this.pathLength[length - 1], stepCount << 16);
        final int[][] points = new int[stepCount][2];
        for (int i = 0; i < stepCount; ++i) {
            final int[] point = new int[2];
            final int totalLength = this.pathLength[this.pathLength.length - 1];
            // wrap the travelled distance onto the path
            int wrapped;
            if (distance < 0) {
                // Keeps the distance within [0, total), including negative values.
                wrapped = (distance % totalLength + totalLength) % totalLength;
            }
            else if (distance < totalLength) {
                wrapped = distance;
            }
            else {
                wrapped = distance % totalLength;
            }
            distance += stepLength;
            // The search result is used as the node that starts the segment holding the distance.
            // fraction runs from 0 at that node to 1.0 at the next and interpolates x and y
            // linearly.
            final int segment = MainCanvas.binarySearch(this.pathLength, wrapped, 1, this.pathLength.length);
            final int nextSegment = segment + 1;
            final int fraction = MarbleBoard.divFixed(wrapped - this.pathLength[segment], this.pathLength[nextSegment] - this.pathLength[segment]);
            point[0] = this.pathX[segment] + MarbleBoard.mulFixed(this.pathX[nextSegment] - this.pathX[segment], fraction);
            point[1] = this.pathY[segment] + MarbleBoard.mulFixed(this.pathY[nextSegment] - this.pathY[segment], fraction);
            points[i] = point;
        }
        this.pathPoints = points;
    }

    /**
     * Draws a random unlocked type but allows one type at most maxRepeat times in a row; a longer
     * run is re-drawn recursively. forceNew restarts the run at 1. Example: with maxRepeat 2, a
     * third straight draw of type 4 is re-drawn. The result is counted on the board and joins
     * boardTypes if its count was zero.
     */
    public final int pickChainType(final boolean forceNew) {
        final int picked = this.pickUnlocked();
        int repeatCount;
        if (picked != this.lastPicked || forceNew) {
            repeatCount = 1;
            this.lastPicked = picked;
        }
        else if (this.repeatCount == this.maxRepeat) {
            return this.pickChainType(false);
        }
        else {
            repeatCount = this.repeatCount + 1;
        }
        this.repeatCount = repeatCount;
        if (this.ballCounts[picked] == 0) {
            this.boardTypes[this.boardTypeCount++] = picked;
        }
        this.adjustCount(picked, 1);
        return picked;
    }
    
    public final int pickBoardType() {
        if (this.boardTypeCount != 0) {
            // Picks among the types on the board by nextBounded(100) modulo the count.
            return this.boardTypes[this.canvas.random.nextBounded(100) % this.boardTypeCount];
        }
        return -1;
    }

    public final int pickUnlocked() {
        // With unlockedCount zero the modulo throws ArithmeticException, so resetState must have
        // found an unlocked type.
        return this.unlockedIds[this.canvas.random.nextBounded(100) % this.unlockedCount];
    }
    
    /**
     * Keeps ballCounts and boardTypes in step; types 6 and 8 are not counted. A type whose count
     * reaches zero is removed by moving the last entry into its slot, so {1,4,2} without 1 becomes
     * {2,4}. If that empties the list, pickChainType(true) seeds a type when animFrames is
     * positive; otherwise it stops there. A next type equal to the removed one is then re-drawn.
     */
    public final void adjustCount(final int ballType, final int delta) {
        if (ballType == 6 || ballType == 8) {
            return;
        }
        this.ballCounts[ballType] += delta;

        if (this.ballCounts[ballType] == 0) {
            int i = 0;
            while (i < this.boardTypeCount) {
                if (this.boardTypes[i] == ballType) {
                    if (this.boardTypeCount > 1 && i != this.boardTypeCount - 1) {
                        this.boardTypes[i] = this.boardTypes[this.boardTypeCount - 1];
                    }
                    this.boardTypes[this.boardTypeCount - 1] = 0;
                    --this.boardTypeCount;
                    break;
                }
                else {
                    ++i;
                }
            }
            if (this.boardTypeCount == 0) {
                if (this.canvas.animFrames <= 0) {
                    return;
                }
                this.pickChainType(true);
            }
            boolean refresh = false;
            if (this.nextType == ballType) {
                this.nextType = this.chooseNextId();
                refresh = true;
            }
            // A ready type that vanished is replaced only when no shot is in flight and an actor
            // exists; swapSelection refreshes the sprites itself, so the separate refresh is
            // cancelled.
            if (!this.shotInFlight && this.selected == ballType && this.actorCount > 0) {
                refresh = false;
                this.swapSelection();
            }
            if (refresh) {
                this.updateSprites();
            }
        }
    }
    
    /**
     * Without releaseNow, the next stepMovement releases actor 0; with it, the actor is released
     * here and playback resets.
     */
    public final void finishPath(final boolean releaseNow) {
        this.pathStep = this.pathPoints.length;
        if (releaseNow) {
            this.pathActive = false;
            this.pathStep = 0;
            this.release(this.actors[0]);
            this.compact();
        }
    }
    
    public final int getBodyOffset() {
        // Height of frame 0 of the type 0 base sprite plus its first Y offset.
        return this.baseSprites[0].getSpanHeight(0) + this.baseSprites[0].offsetsY[0];
    }
    
    /**
     * Type j (0 to 5) is unlocked when level flag j is set. Flag 0 also allows the fireball (7),
     * and flag 2 allows wild (6). maxRepeat comes from targetIndex, and counts, path playback and
     * spin state are cleared.
     */
    public final void resetState() {
        final LevelScene scene = this.canvas.engine.cachedLevel;
        this.unlockedCount = 0;
        for (int i = 0; i < 6; ++i) {
            this.unlockedIds[i] = 0;
            this.ballCounts[i] = 0;
            this.boardTypes[i] = 0;
        }
        for (int j = 0; j < 6; ++j) {
            if (scene.hasFlag(j)) {
                this.unlockedIds[this.unlockedCount++] = j;
            }
        }
        this.fireballAllowed = scene.hasFlag(0);
        this.wildAllowed = scene.hasFlag(2);
        this.boardTypeCount = 0;
        this.maxRepeat = scene.targetIndex;
        this.lastPicked = -1;
        this.repeatCount = 0;
        this.centerSpin = true;
        this.lastShooterFrame = -1;
        this.pathPoints = new int[0][0];
        this.pathActive = false;
        this.pathStep = 0;
        if (this.canvas.engine.cachedLevel.isDone()) {
            this.clearPending();
        }
    }
    
    /**
     * A visible cell passes when its whole diameter lies on visible tiles, and every visible cell
     * passes on a finished level. The leading edge is carried forward with stepIndex, tile by
     * tile, until it fits, failing on an invisible tile. The trailing edge is carried through
     * nextIndex, adding each tile's length until it is not negative or a start path stops it,
     * failing on any invisible tile.
     */
    public final boolean isReachable(final Cell cell) {
        if (!cell.visible) {
            return false;
        }
        if (this.canvas.engine.cachedLevel.isDone()) {
            return true;
        }
        int tile = cell.path;
        int ahead = cell.offset + (cell.halfWidth << 1);
        do {
            if (ahead <= this.canvas.marbles.pathLength(tile)) {
                int back = cell.offset - (cell.halfWidth << 1);
                int behindTile = cell.path;
                while (back < 0 && !this.canvas.marbles.isStartPath(behindTile)) {
                    behindTile = this.canvas.marbles.nextIndex(behindTile, cell.slot);
                    back += this.canvas.marbles.pathLength(behindTile);
                    if (!this.canvas.marbles.visibleFlags[behindTile]) {
                        return false;
                    }
                }
                return true;
            }
            ahead -= this.canvas.marbles.pathLength(tile);
            tile = this.canvas.marbles.stepIndex(tile, cell.slot, cell.group == cell, false);
        } while (this.canvas.marbles.visibleFlags[tile]);
        return false;
    }
    
    /**
     * Writes results into hits[hitCount] onward and returns the new count, so the caller must
     * supply enough slots. Each of the three direction checks can add a hit and continue. The
     * first hit on an enabled bouncer, a ready ball item (finished levels only) or a cell returns
     * at once. Nothing is checked with no shot in flight, or on a finished level awaiting its
     * reset.
     */
    public final int collectShotHits(final LevelScene[] hits, int hitCount) {
        if (!this.shotInFlight || (this.canvas.engine.cachedLevel.isDone() && this.pendingReset)) {
            return hitCount;
        }
        final RandomMotion[] cells = this.canvas.marbles.actors;
        final int cellCount = this.canvas.marbles.actorCount;
        for (int i = 0; i < this.actorCount; ++i) {
            final RandomMotion shot = this.actors[i];
            for (int j = 0; j < 3; ++j) {
                if (hits[hitCount].checkDirectionHit(shot, j)) {
                    ++hitCount;
                }
            }
            for (int k = 0; k < this.canvas.bouncers.actorCount; ++k) {
                final SphereEffect sphereEffect = (SphereEffect)this.canvas.bouncers.actors[k];
                if (sphereEffect.enabled && hits[hitCount].checkBallHit(shot, sphereEffect, 4)) {
                    return hitCount + 1;
                }
            }
            if (this.canvas.engine.cachedLevel.isDone()) {
                for (int l = 0; l < this.canvas.ballSprite.getItemCount(); ++l) {
                    if (this.canvas.ballSprite.items[l].isReady() && hits[hitCount].checkBallHit(shot, this.canvas.ballSprite.items[l], 16)) {
                        return hitCount + 1;
                    }
                }
            }
            for (int n = 0; n < cellCount; ++n) {
                boolean pending = false;
                final Cell cell = (Cell)cells[n];
                final boolean reachable = this.isReachable(cell);
                if (this.canvas.engine.cachedLevel.isDone()) {
                    pending = this.canvas.marbles.isPending(cell.slot);
                }
                boolean blocked;
                if (!pending) {
                    blocked = this.canvas.arrowSprite.isBranchTip(cell.slot);
                }
                else {
                    blocked = true;
                }
                // Skips cells that are locked or unreachable, cells pending on a finished level,
                // and cells whose slot is an arrow branch tip.
                if (!cell.locked && reachable && !blocked) {
                    if (cell.ballType == 8) {
                        // Type 8 cells use the board's cell radius as both sizes; other cells use
                        // the plain ball test.
                        final int width = this.canvas.marbles.getCellRadius(cell);
                        if (hits[hitCount].checkBallCollision(shot, cell, width, width, 0)) {
                            return hitCount + 1;
                        }
                    }
                    else if (hits[hitCount].checkBallHit(shot, cell, 0)) {
                        return hitCount + 1;
                    }
                }
            }
        }
        return hitCount;
    }
    
    @Override
    public final void resetToDefault() {
        super.resetToDefault();
        // Falls back to any unlocked type when the board offers none.
        this.nextType = this.chooseNextId();
        if (this.nextType == -1) {
            this.nextType = this.pickUnlocked();
        }
    }

    private int unlockedCount;
    /**
     * The unlocked types fill the first unlockedCount entries.
     */
    private int[] unlockedIds;
    private int[] ballCounts;
    /**
     * Distinct types with a nonzero count fill the first boardTypeCount slots; removals reorder
     * them.
     */
    private int[] boardTypes;
    /**
     * pathX and pathY hold the node coordinates that pathLength accumulates.
     */
    private int[] pathX;
    private int[] pathY;
    private int[] pathLength;
    public int boardTypeCount;
    /**
     * Index of the next pathPoints entry to play; -1 after the last one until playback ends.
     */
    public int pathStep;

    private LevelScene fireballAsset;
    private LevelScene[] shotSprites;
    private LevelScene[] baseSprites;
    private LevelScene[] shooterSprites;
    private LevelScene[] spinSprites;

    /**
     * Frame recorded for change detection in updateSpin; -1 means none is recorded.
     */
    private int lastShooterFrame;
    private boolean centerSpin;
    private int[][] pathPoints = null;
    private int lastPicked;
    /**
     * Longest run of one type that pickChainType allows.
     */
    private int maxRepeat;
    private int repeatCount;
    /**
     * On a finished level, tick performs the menu reset two ticks after this is seen, and
     * collectShotHits is blocked until then.
     */
    public boolean pendingReset;
    private int idleTicks;
    public boolean pathActive;
    private boolean fireballAllowed;
    private boolean wildAllowed;
    public int nextType;
    public int selected;
    /**
     * Blocks moveSelection and redirects selectAt to the next type.
     */
    public boolean shotInFlight;
}
