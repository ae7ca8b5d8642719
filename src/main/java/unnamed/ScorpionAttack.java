/*
 * Runs a scorpion along the marble path that removes a limited number of balls, while
 * foregroundSprites[0] shows its effects. activate starts a run, advance moves it and records each
 * tile entered in trail, collide removes the balls it reaches, and updateState watches the budget.
 * state is 0 when idle and 1 while running. When hits run out, state becomes 2 and then takes the
 * foreground sprite's frame value. loadSprites must run first, since it allocates trail.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScorpionAttack extends RandomMotion
{

    public ScorpionAttack(final MainCanvas world) {
        this.world = world;
    }
    
    public final void loadSprites() {
        (this.scorpionSprite = new LevelScene(this.world, false, false, false)).readLevelAsset("/scorpion.png", "/scorpion.dat", "/scorpion.ani");
        this.scorpionCopy = new LevelScene(this.scorpionSprite);
        // Room for 70 tile entries per run.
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
    
    public final void draw(final Graphics graphics, final int layer) {
        boolean onLayer = false;
        // The scorpion is drawn only while running, and only on its tile's layer when that tile is
        // visible; the foreground markers are drawn while it is not idle.
        if (this.world.marbles.visibleFlags[this.segment] && this.world.marbles.layers[this.segment] == layer) {
            onLayer = true;
        }
        if (this.state == 1 && onLayer) {
            this.scorpionCopy.drawCurrent(graphics, this.world.getViewOffsetX() + (this.currX - this.halfWidth >> 16), this.currY - this.halfHeight >> 16);
        }
        if (this.state != 0) {
            this.world.foregroundSprites[0].drawMarkers(graphics, layer, false);
        }
    }
    
    /**
     * Parks it idle at the end of path 0, moving at (raw speed << 3) negated in 16.16. Example:
     * raw speed 2 gives -16.0 (-1048576).
     */
    public final void initPath() {
        this.state = 0;
        this.segment = this.world.marbles.getEndPath(0);
        this.segmentLength = this.world.marbles.pathLength(this.segment);
        this.stepSpeed = (this.world.marbles.getRawSpeed(this.segment) << 3) * -1 << 16;
        super.launch(0, 0, this.scorpionSprite.getSpanWidth(0) << 15, this.scorpionSprite.getSpanHeight(0) << 15, 0, 0);
    }
    
    public final void deactivate() {
        this.state = 0;
    }
    
    /**
     * While running, a call only refreshes the budget and kill count. Otherwise findBestMatch sets
     * the direction, and the run starts at the far end of nearestEndPath moving by scorpionSpeed.
     * Foreground playback spans the tile plus the scorpion's width, and trail is reset to -1 with
     * the start tile first.
     */
    public final void activate() {
        if (this.state != 1) {
            this.direction = this.world.marbles.findBestMatch(true);
            this.segment = this.world.marbles.nearestEndPath;
            this.startSegment = this.segment;
            this.segmentLength = this.world.marbles.pathLength(this.segment);
            this.stepSpeed = StringTables.scorpionSpeed;
            super.launch(0, 0, this.scorpionSprite.getSpanWidth(0) << 15, this.scorpionSprite.getSpanHeight(0) << 15, 0, 0);
            this.scorpionCopy.selectSequence("scorpion");
            this.state = 1;
            this.world.foregroundSprites[0].setupPlayback(0, this.segment, -1, this.direction, this.currX, this.currY, this.segmentLength + (this.halfWidth << 1), this.stepSpeed, -1, 0);
            for (int i = 0; i < this.trail.length; ++i) {
                this.trail[i] = -1;
            }
            this.trailCount = 0;
            this.trail[this.trailCount] = this.segment;
            ++this.trailCount;
        }
        this.remainingHits = StringTables.scorpionHits[this.world.board.getLevel(6)];
        this.killCount = 0;
    }

    @Override
    public final void advance(final int steps) {
        // A negative offset moves it to the next tile in its direction, carrying the remainder
        // from that tile's full length. Example: offset 5 with speed -8 gives -3, and a 40-long
        // tile then gives 37. It stops at a start path even when the offset stays negative.
        if (this.state == 1) {
            int offset = this.segmentLength;
            int delta = this.stepSpeed;
            while (true) {
                this.segmentLength = offset + delta;
                if (this.segmentLength >= 0 || this.world.marbles.isStartPath(this.segment)) {
                    break;
                }
                this.segment = this.world.marbles.nextIndex(this.segment, this.direction);
                // A tile equal to the last recorded entry is not appended again.
                if (this.trail[this.trailCount - 1] != this.segment) {
                    this.trail[this.trailCount] = this.segment;
                    ++this.trailCount;
                }
                offset = this.world.marbles.pathLength(this.segment);
                delta = this.segmentLength;
            }
            this.world.marbles.locateOnPath(this.segmentLength, this.segment);
            this.stepX = this.world.marbles.curX - this.currX;
            this.stepY = this.world.marbles.curY - this.currY;
            super.advance(steps);
            this.world.foregroundSprites[0].moveItems(steps);
        }
    }

    /**
     * Walks each cell back through prev while hits remain and the cell is not fixed. A cell is
     * taken when it is on startSegment, or on the scorpion's tile at or beyond its offset. It is
     * also taken when nextIndex from it reaches that tile within scorpionSpeed times offsetV, with
     * a gap no larger than both half widths; otherwise the walk moves on.
     */
    public final void collide(final Cell[] cells, final int cellCount) {
        final MarbleBoard board = this.world.marbles;
        if (this.state == 1) {
            for (int j = 0; j < cellCount; ++j) {
                Cell cell = cells[j];
                while (cell != null && this.remainingHits > 0 && !cell.fixed) {
                    final int index = cell.path;
                    int distance = cell.offset;
                    boolean reachesSegment = false;
                    int nextIndex = index;
                    while (!this.world.marbles.isStartPath(nextIndex) && distance < MarbleBoard.mulFixed(StringTables.scorpionSpeed, StringTables.offsetV)) {
                        nextIndex = board.nextIndex(nextIndex, cell.slot);
                        distance += this.world.marbles.pathLength(nextIndex);
                        if (nextIndex == this.segment) {
                            reachesSegment = true;
                            break;
                        }
                    }
                    if (index != this.startSegment && (index != this.segment || cell.offset < this.segmentLength) && (!reachesSegment || board.pathLength(index) + this.segmentLength - cell.offset > cell.halfWidth + this.halfWidth)) {
                        cell = cell.prev;
                    }
                    else {
                        // Scoring happens once, when the budget reaches exactly zero, at 100
                        // points per kill.
                        --this.remainingHits;
                        ++this.killCount;
                        if (this.remainingHits == 0) {
                            this.world.addStat(0, this.killCount);
                            this.world.addScore(this.killCount * 100, 1, 0, 0, cell.currX, cell.currY - (cell.halfHeight << 1), true, 1);
                        }
                        // When the cell is in another cell's group, links from the group head back
                        // to this cell are removed, each costing a hit. A type 8 link is released
                        // as a pusher, ends the budget and returns the tile to the end of path 0.
                        if (cell.group != cell && cell.group != null) {
                            Cell link = cell.group;
                            while (link != null && link != cell) {
                                link = link.prev;
                                if (link == null) {
                                    break;
                                }
                                board.removeBall(link.first);
                                --this.remainingHits;
                                ++this.killCount;
                                if (link.ballType == 8) {
                                    board.releasePusher(link);
                                    board.compact();
                                    this.remainingHits = 0;
                                    this.segment = this.world.marbles.getEndPath(0);
                                }
                                if (this.remainingHits == 0) {
                                    this.world.addStat(0, this.killCount);
                                    this.world.addScore(this.killCount * 100, 1, 0, 0, cell.currX, cell.currY - (cell.halfHeight << 1), true, 1);
                                }
                            }
                        }
                        // Removal targets the previous cell's first; a type 8 there ends the run
                        // the same way.
                        cell = cell.prev;
                        if (cell != null) {
                            board.removeBall(cell.first);
                        }
                        if (cell != null && cell.ballType == 8) {
                            board.releasePusher(cell);
                            this.segment = this.world.marbles.getEndPath(0);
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
    /**
     * Tile where the run began; balls on it are always taken.
     */
    public int startSegment;
}
