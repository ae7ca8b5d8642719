package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PyramidBlocker extends RandomMotion
{

    public PyramidBlocker(final MainCanvas mainCanvas) {
        this.world = mainCanvas;
    }
    
    public final void loadSprites() {
        (this.blockerSprite = new LevelScene(this.world, false, false, false)).loadLevelAssets("/pyramidblocker.png", "/pyramidblocker.dat", "/pyramidblocker.ani");
        (this.blockerEffect = new LevelScene(this.blockerSprite)).selectSequence("enter");
    }
    
    public final void start() {
        if (this.phase == 0 && this.segmentIndex != -1) {
            this.moveOffset = this.world.board.getCellLength(this.segmentIndex);
            this.moveSpeed = StringTables.curveA;
            super.init(0, 0, this.blockerSprite.getSpanWidth(0) << 15, this.blockerSprite.getSpanHeight(0) << 15, 0, 0);
            this.blockerEffect.selectSequence("enter");
            this.phase = 1;
        }
        PyramidBlocker.activeBlockers = StringTables.blockerHitTable[this.world.progress.getLevel(5)];
    }
    
    public final void explode() {
        if (this.phase != 0) {
            this.blockerEffect.resetFrame();
            this.blockerEffect.selectSequence("explode");
        }
    }

    @Override
    public final void move(final int n) {
        if (this.phase == 1) {
            this.moveOffset += this.moveSpeed;
            if (this.moveOffset <= 0 && this.segmentIndex == this.world.board.nextIndex(this.world.board.getSlot(this.anchorIndex), -1)) {
                this.phase = 2;
                this.blockerEffect.selectSequence("static");
                this.moveOffset = 0;
                return;
            }
            while (this.moveOffset < 0) {
                this.segmentIndex = this.world.board.nextIndex(this.segmentIndex, -1);
                this.moveOffset = this.world.board.getCellLength(this.segmentIndex) + this.moveOffset;
            }
            this.world.board.placeOnPath(this.moveOffset, this.segmentIndex);
            this.velX = this.world.board.pointX - this.posX;
            this.velY = this.world.board.pointY - this.posY;

            super.move(n);
        }
    }

    public final void retract() {
        if (this.phase != 0) {
            this.blockerEffect.advanceFrame(false);
            if (PyramidBlocker.activeBlockers <= 0) {
                this.world.board.placeBlocker(this.posX, this.posY, this.anchorIndex);
                this.phase = 0;
            }
        }
    }
    
    public final void cancel() {
        if (this.phase != 0) {
            PyramidBlocker.activeBlockers = 0;
            this.world.board.placeBlocker(this.posX, this.posY, this.anchorIndex);
            this.phase = 0;
        }
    }
    
    public final void nextBits(final int anchorIndex) {
        this.phase = 0;
        this.anchorIndex = anchorIndex;
        this.segmentIndex = this.world.board.getSlot(anchorIndex);
    }
    
    public final void draw(final Graphics graphics) {
        if (this.phase != 0 && this.world.board.anchoredFlags[this.segmentIndex]) {
            this.blockerEffect.drawFrame(graphics, this.world.getLeftEdge() + (this.posX - this.halfSize >> 16), this.posY - this.halfHeight >> 16);
        }
    }
    
    public final void collide(final Cell[] array, final int n6) {
        final MarbleBoard board = this.world.board;
        if (PyramidBlocker.activeBlockers > 0 && this.phase != 0) {
            for (int n = 0; n < n6; ++n) {
                final int tileIndex = array[n].tileIndex;
                if (!array[n].fixed && (tileIndex == board.getSlot(this.anchorIndex) || tileIndex == this.segmentIndex
                        || (tileIndex == board.nextIndex(this.segmentIndex, -1) && array[n].accum + array[n].halfSize >= board.getCellLength(tileIndex) - this.halfSize))) {
                    if (tileIndex != board.getSlot(this.anchorIndex) && array[n].kind != 8) {
                        --PyramidBlocker.activeBlockers;
                    }
                    Cell attached = null;
                    if (array[n].prev != null && array[n].prev.kind == 8) {
                        attached = array[n].prev;
                    }
                    this.world.addScore(0, 1);
                    this.world.addEffect(100, 1, 0, 0, array[n].posX, array[n].posY - (array[n].halfHeight << 1), true, 1);
                    board.releaseSlot(array[n]);
                    if (attached != null) {
                        board.attachCell(attached);
                    }
                    board.compact();
                    this.blockerEffect.resetFrame();
                    this.blockerEffect.selectSequence("shake");
                    return;
                }
            }
        }
    }
    
    public static int activeBlockers;
    private MainCanvas world;
    private LevelScene blockerSprite;
    private LevelScene blockerEffect;
    private int phase;
    private int segmentIndex;
    private int moveOffset;
    private int moveSpeed;
    private int anchorIndex;
}
