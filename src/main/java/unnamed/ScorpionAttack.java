package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScorpionAttack extends RandomMotion
{

    public ScorpionAttack(final MainCanvas world) {
        this.world = world;
    }
    
    public final void loadSprites() {
        (this.scorpionSprite = new LevelScene(this.world, false, false, false)).loadLevelAssets("/scorpion.png", "/scorpion.dat", "/scorpion.ani");
        this.scorpionCopy = new LevelScene(this.scorpionSprite);
        this.trail = new int[70];
    }
    
    public final void updateState() {
        if (this.state != 0) {
            this.scorpionCopy.advanceFrame(false);
            this.world.foregroundSprites[0].updateEffects();
            if (this.remainingHits <= 0 && this.state == 1) {
                this.state = 2;
                this.world.foregroundSprites[0].setState(2);
            }
        }
        if (this.state == 2) {
            this.state = this.world.foregroundSprites[0].frame;
        }
    }
    
    public final void draw(final Graphics graphics, final int n) {
        final int group = n;
        boolean b = false;
        if (this.world.board.anchoredFlags[this.segment] && this.world.board.kinds[this.segment] == group) {
            b = true;
        }
        if (this.state == 1 && b) {
            this.scorpionCopy.drawFrame(graphics, this.world.getLeftEdge() + (this.posX - this.halfSize >> 16), this.posY - this.halfHeight >> 16);
        }
        if (this.state != 0) {
            this.world.foregroundSprites[0].drawMarkers(graphics, n, false);
        }
    }
    
    public final void initPath() {
        this.state = 0;
        this.segment = this.world.board.getSlot(0);
        this.segmentLength = this.world.board.getCellLength(this.segment);
        this.stepSpeed = (this.world.board.getSize(this.segment) << 3) * -1 << 16;
        super.init(0, 0, this.scorpionSprite.getSpanWidth(0) << 15, this.scorpionSprite.getSpanHeight(0) << 15, 0, 0);
    }
    
    public final void deactivate() {
        this.state = 0;
    }
    
    public final void activate() {
        if (this.state != 1) {
            this.direction = this.world.board.chooseDirection(true);
            this.segment = this.world.board.pointStart;
            this.startSegment = this.segment;
            this.segmentLength = this.world.board.getCellLength(this.segment);
            this.stepSpeed = StringTables.fixedBias;
            super.init(0, 0, this.scorpionSprite.getSpanWidth(0) << 15, this.scorpionSprite.getSpanHeight(0) << 15, 0, 0);
            this.scorpionCopy.selectSequence("scorpion");
            this.state = 1;
            this.world.foregroundSprites[0].configure(0, this.segment, -1, this.direction, this.posX, this.posY, this.segmentLength + (this.halfSize << 1), this.stepSpeed, -1, 0);
            for (int i = 0; i < this.trail.length; ++i) {
                this.trail[i] = -1;
            }
            this.trailCount = 0;
            this.trail[this.trailCount] = this.segment;
            ++this.trailCount;
        }
        this.remainingHits = StringTables.scorpionHitTable[this.world.progress.getLevel(6)];
        this.killCount = 0;
    }

    @Override
    public final void move(final int n) {
        if (this.state == 1) {
            int offset = this.segmentLength;
            int delta = this.stepSpeed;
            while (true) {
                this.segmentLength = offset + delta;
                if (this.segmentLength >= 0 || this.world.board.isBlocked(this.segment)) {
                    break;
                }
                this.segment = this.world.board.nextIndex(this.segment, this.direction);
                if (this.trail[this.trailCount - 1] != this.segment) {
                    this.trail[this.trailCount] = this.segment;
                    ++this.trailCount;
                }
                offset = this.world.board.getCellLength(this.segment);
                delta = this.segmentLength;
            }
            this.world.board.placeOnPath(this.segmentLength, this.segment);
            this.velX = this.world.board.pointX - this.posX;
            this.velY = this.world.board.pointY - this.posY;
            super.move(n);
            this.world.foregroundSprites[0].update(n);
        }
    }

    public final void collide(final Cell[] array, final int n) {
        final MarbleBoard board = this.world.board;
        if (this.state == 1) {
            for (int j = 0; j < n; ++j) {
                Cell cell = array[j];
                while (cell != null && this.remainingHits > 0 && !cell.fixed) {
                    final int index = cell.tileIndex;
                    int i = cell.accum;
                    boolean b = false;
                    int nextIndex = index;
                    while (!this.world.board.isBlocked(nextIndex) && i < MarbleBoard.mulFixed(StringTables.fixedBias, StringTables.scorpionSteps)) {
                        nextIndex = board.nextIndex(nextIndex, cell.group);
                        i += this.world.board.getCellLength(nextIndex);
                        if (nextIndex == this.segment) {
                            b = true;
                            break;
                        }
                    }
                    if (index != this.startSegment && (index != this.segment || cell.accum < this.segmentLength) && (!b || board.getCellLength(index) + this.segmentLength - cell.accum > cell.halfSize + this.halfSize)) {
                        cell = cell.prev;
                    }
                    else {
                        --this.remainingHits;
                        ++this.killCount;
                        if (this.remainingHits == 0) {
                            this.world.addScore(0, this.killCount);
                            this.world.addEffect(this.killCount * 100, 1, 0, 0, cell.posX, cell.posY - (cell.halfHeight << 1), true, 1);
                        }
                        if (cell.first != cell && cell.first != null) {
                            Cell link = cell.first;
                            while (link != null && link != cell) {
                                link = link.prev;
                                board.releaseSlot(link.next);
                                --this.remainingHits;
                                ++this.killCount;
                                if (link.kind == 8) {
                                    board.attachCell(link);
                                    board.compact();
                                    this.remainingHits = 0;
                                    this.segment = this.world.board.getSlot(0);
                                }
                                if (this.remainingHits == 0) {
                                    this.world.addScore(0, this.killCount);
                                    this.world.addEffect(this.killCount * 100, 1, 0, 0, cell.posX, cell.posY - (cell.halfHeight << 1), true, 1);
                                }
                            }
                        }
                        cell = cell.prev;
                        if (cell != null) {
                            board.releaseSlot(cell.next);
                        }
                        if (cell != null && cell.kind == 8) {
                            board.attachCell(cell);
                            this.segment = this.world.board.getSlot(0);
                            board.compact();
                            this.remainingHits = 0;
                        }
                        board.compact();
                    }
                }
            }
        }
    }
    
    public final boolean isActive() {
        return this.state == 1;
    }

    public MainCanvas world;
    private LevelScene scorpionSprite;
    private LevelScene scorpionCopy;
    public int state;
    public int segment;
    private int segmentLength;
    private int stepSpeed;
    public int direction;
    private int remainingHits;
    private int killCount;
    public int[] trail;
    private int trailCount;
    public int startSegment;
}
