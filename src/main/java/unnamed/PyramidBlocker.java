/*
 * Moves a blocker from the far end of an anchor's end path into the tile nextIndex(end, -1) and
 * settles it at offset 0 there. It then removes balls that run into it until a shared hit budget
 * is spent, and finally blasts the area. nextBits must place it first. After that, start sets it
 * moving, advance steps it, collide removes at most one ball per call, and update or cancel set
 * off the blast. phase is 0 when idle, 1 while moving and 2 once settled.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PyramidBlocker extends RandomMotion
{

    public PyramidBlocker(final MainCanvas mainCanvas) {
        this.world = mainCanvas;
    }
    
    public final void loadSprites() {
        (this.blockerSprite = new LevelScene(this.world, false, false, false)).readLevelAsset("/pyramidblocker.png", "/pyramidblocker.dat", "/pyramidblocker.ani");
        (this.blockerEffect = new LevelScene(this.blockerSprite)).selectSequence("enter");
    }
    
    public final void start() {
        // Only an idle blocker with a tile starts. It begins at the far end of the tile (offset
        // equal to the tile's length) and moves by StringTables.offsetX per step. Its half sizes
        // are the sprite span << 15, i.e. half the span in 16.16.
        if (this.phase == 0 && this.segmentIndex != -1) {
            this.moveOffset = this.world.marbles.pathLength(this.segmentIndex);
            this.moveSpeed = StringTables.offsetX;
            super.launch(0, 0, this.blockerSprite.getSpanWidth(0) << 15, this.blockerSprite.getSpanHeight(0) << 15, 0, 0);
            this.blockerEffect.selectSequence("enter");
            this.phase = 1;
        }
        // The budget reloads on every call, even when the blocker is already running.
        PyramidBlocker.hitsLeft = StringTables.blockerHits[this.world.board.getLevel(5)];
    }
    
    public final void explode() {
        if (this.phase != 0) {
            this.blockerEffect.resetFrame();
            this.blockerEffect.selectSequence("explode");
        }
    }

    @Override
    public final void advance(final int steps) {
        // Reaching offset 0 or less on the tile before the anchor's end path settles the blocker
        // there. Otherwise a negative offset carries into the previous tile, e.g. -3 with a
        // 20-long tile gives 17. Velocity is the gap to the located point.
        if (this.phase == 1) {
            this.moveOffset += this.moveSpeed;
            if (this.moveOffset <= 0 && this.segmentIndex == this.world.marbles.nextIndex(this.world.marbles.getEndPath(this.anchorIndex), -1)) {
                this.phase = 2;
                this.blockerEffect.selectSequence("static");
                this.moveOffset = 0;
                return;
            }
            while (this.moveOffset < 0) {
                this.segmentIndex = this.world.marbles.nextIndex(this.segmentIndex, -1);
                this.moveOffset = this.world.marbles.pathLength(this.segmentIndex) + this.moveOffset;
            }
            this.world.marbles.locateOnPath(this.moveOffset, this.segmentIndex);
            this.stepX = this.world.marbles.curX - this.currX;
            this.stepY = this.world.marbles.curY - this.currY;

            super.advance(steps);
        }
    }

    public final void update() {
        if (this.phase != 0) {
            this.blockerEffect.advanceFrame(false);
            // Once collide has spent the budget, blasts at the blocker and returns it to idle.
            if (PyramidBlocker.hitsLeft <= 0) {
                this.world.marbles.blastArea(this.currX, this.currY, this.anchorIndex);
                this.phase = 0;
            }
        }
    }
    
    public final void cancel() {
        // Sets off the same blast at once and zeroes the shared budget.
        if (this.phase != 0) {
            PyramidBlocker.hitsLeft = 0;
            this.world.marbles.blastArea(this.currX, this.currY, this.anchorIndex);
            this.phase = 0;
        }
    }
    
    public final void nextBits(final int anchorIndex) {
        this.phase = 0;
        this.anchorIndex = anchorIndex;
        this.segmentIndex = this.world.marbles.getEndPath(anchorIndex);
    }
    
    public final void draw(final Graphics graphics) {
        if (this.phase != 0 && this.world.marbles.visibleFlags[this.segmentIndex]) {
            this.blockerEffect.drawCurrent(graphics, this.world.getViewOffsetX() + (this.currX - this.halfWidth >> 16), this.currY - this.halfHeight >> 16);
        }
    }
    
    /**
     * Takes the first non-fixed cell on the anchor's end path or on the blocker's tile. A cell on
     * nextIndex(segmentIndex, -1) also counts when its leading edge is within the blocker's half
     * width of that tile's end.
     */
    public final void collide(final Cell[] cells, final int cellCount) {
        final MarbleBoard board = this.world.marbles;
        if (PyramidBlocker.hitsLeft > 0 && this.phase != 0) {
            for (int i = 0; i < cellCount; ++i) {
                final int tileIndex = cells[i].path;
                if (!cells[i].fixed && (tileIndex == board.getEndPath(this.anchorIndex) || tileIndex == this.segmentIndex
                        || (tileIndex == board.nextIndex(this.segmentIndex, -1) && cells[i].offset + cells[i].halfWidth >= board.pathLength(tileIndex) - this.halfWidth))) {
                    // Cells on the end path and type 8 cells are removed without spending a hit.
                    if (tileIndex != board.getEndPath(this.anchorIndex) && cells[i].ballType != 8) {
                        --PyramidBlocker.hitsLeft;
                    }
                    Cell attached = null;
                    // A type 8 cell before the removed one is released as a pusher after removal.
                    if (cells[i].prev != null && cells[i].prev.ballType == 8) {
                        attached = cells[i].prev;
                    }
                    this.world.addStat(0, 1);
                    this.world.addScore(100, 1, 0, 0, cells[i].currX, cells[i].currY - (cells[i].halfHeight << 1), true, 1);
                    board.removeBall(cells[i]);
                    if (attached != null) {
                        board.releasePusher(attached);
                    }
                    board.compact();
                    this.blockerEffect.resetFrame();
                    this.blockerEffect.selectSequence("shake");
                    return;
                }
            }
        }
    }
    
    /**
     * Static, so every blocker instance shares it.
     */
    public static int hitsLeft;
    private MainCanvas world;
    private LevelScene blockerSprite;
    private LevelScene blockerEffect;
    private int phase;
    private int segmentIndex;
    private int moveOffset;
    private int moveSpeed;
    private int anchorIndex;
}
