package unnamed;

public final class Cell extends RandomMotion {

    public int offset, speed;                      // speed is added to offset on each update

    public int path;

    public int age;

    public boolean visible;
    public boolean dirty;
    public boolean flipped;
    public boolean locked;
    public boolean fixed;

    public int zone;
    public int direction;

    public int lane;
    public int slot;

    public Cell link;

    public Cell first;


    private MarbleBoard grid;

    /*===============================================
    
    Method: isSameKind
    Returns true if this object shares the same type
    with the given object.
    
    - Returns false if the other                    -
      object is null.
    
    - Type 8 never matches.                         -
    
    - Types match if equal or if                    -
      either object is of type 6                    -
      (wildcard).
    
    ===============================================*/

    public final boolean isSameKind(Cell other) {
        if (other == null) {
            return false;
        }

        int thisType = this.ballType;
        int otherType = other.ballType;

        if (thisType == 8 || otherType == 8) {
            return false;
        }

        return thisType == otherType || thisType == 6 || otherType == 6;
    }


    public Cell next, prev;

    public Cell owner;

    public Cell group;

    /*===============================================
    
    Method: clearLinks
    Clears all linked references of this object.
    
    - Resets next, link, prev, first,              -
      owner, and group to null.
    
    ===============================================*/

    public final void clearLinks() {
        this.next = null;
        this.link = null;
        this.prev = null;
        this.first = null;
        this.owner = null;
        this.group = null;
    }

    /*===============================================
    
    Method: attach
    Links the given Cell to this one, or, when the
    given Cell is of type 8, unlinks it and closes
    the gap.

    - Type 8: hands its neighbours over              -
      to this Cell, releases it and                  -
      reapplies the level from the                   -
      neighbour that remains.

    - Otherwise: links both cells and                -
      applies a level to the whole                   -
      chain.

    - Notifies the grid of the                       -
      new link.
    
    ===============================================*/

    public final void attach(Cell partner) {
        if (partner.ballType == 8) {
            Cell detached = partner.link;
            if (detached != null) {
                detached.next = null;
                detached.prev = this;
                this.first = this.first;
            }

            this.first = partner.first;
            if (partner.first != null) {
                partner.first.prev = this;
            }

            Cell remaining = partner.link != null ? partner.link : partner.first;

            grid.mergeCells(this.owner, partner);
            MarbleBoard.setGroupOf(partner.group, this);
            grid.removePusher(partner);
            partner.clearLinks();

            grid.release(partner);
            grid.compact();
            grid.pushDelta(remaining, remaining.speed);
        } else {
            this.link = partner;
            this.first = partner;

            partner.next = this;
            partner.prev = this;

            if (partner.fixed && partner.speed <= 0) {
                grid.lastSpeed = this.speed;
            }

            if (!grid.reverseActive) {
                int targetLevel;

                if ((this.speed >> 16) == 0) {
                    Cell probe = partner;
                    while (probe != null && probe.ballType != 8) {
                        probe = probe.next;
                    }

                    if (probe == null) {
                        targetLevel = 0;
                    } else {
                        targetLevel = grid.getSpeed(this.path);
                    }
                } else {
                    targetLevel = this.speed;
                }

                Cell current = grid.findHead(this);
                int adjustedLevel = grid.slowedSpeed(targetLevel);

                while (current != null) {
                    current.setSpeed(adjustedLevel);
                    current = current.next;
                }
            } else {
                int workingLevel = partner.speed;
                Cell current = this;

                while (current != null) {
                    current.setSpeed(workingLevel);
                    current = current.next;
                }
            }

            grid.addCellPair(this, partner);
        }
    }

    public Cell(MarbleBoard grid) {
        this.grid = grid;
    }

    /*===============================================
    
    Method: setLevel
    Updates the current level and forwards it to
    nextBits.
    
    - Assigns the incoming value directly            -
      to the level field.
    
    - Forwards the same value to                     -
      the nextBits stage.
    
    ===============================================*/

    public final void setSpeed(int newLevel) {
        this.speed = newLevel;
        nextBits(newLevel);
    }

    /*===============================================
    
    Method: advance
    Advances this object along the path based on its
    speed and the grid's tiles.
    
    - Adds the speed to the offset.                  -
    
    - Moving forward, steps onto the following       -
      tiles; on an end tile the Cell is unlinked     -
      and released.
    
    - Moving backward, steps back onto previous      -
      tiles unless on a start tile.
    
    - Sets the step values from the grid point       -
      of the current position.
    
    ===============================================*/

    public final void advance(int steps) {
        this.offset += this.speed;
        if (this.speed > 0) {
            while (this.offset >= grid.pathLength(this.path)
                    || (grid.isEndPath(this.path)
                            && this.offset >= grid.pathLength(this.path)
                                    - (halfWidth << 1) - (halfWidth << 1)
                            && !this.fixed)) {

                if (!grid.isEndPath(this.path)) {
                    this.offset -= grid.pathLength(this.path);

                    this.path = grid.stepIndex(this.path,
                            this.slot,
                            this.group == this,
                            true);
                } else {
                    Cell prevCell = this.prev;
                    clearLinks();

                    if (this.ballType != 8) {
                        grid.sprites[lane].resetAnimation();
                        grid.sprites[lane].assets = null;
                        MarbleBoard.setGroupOf(prevCell, this);
                    } else {
                        grid.removePusher(this);
                    }

                    grid.stateTimer += 1;

                    grid.release(this);
                    grid.pendingStateChange = true;
                    return;
                }
            }
        } else if (!grid.isStartPath(this.path)) {
            while (this.offset < 0) {
                this.path = grid.nextIndex(this.path, this.slot);
                this.offset += grid.pathLength(this.path);
            }
        }

        grid.locateOnPath(this.offset, this.path);

        stepX = grid.curX - currX;
        stepY = grid.curY - currY;

        super.advance(steps);
    }

    /*===============================================
    
    Method: relayout
    Repositions all linked entries based on their
    current spacing and path indexes.
    
    - Iterates through all connected               -
      nodes until reaching the end                -
      or a start tile.
    
    - Calculates the distance between              -
      each entry and its linked                    -
      reference.
    
    - Steps the path index back for                -
      negative distances unless on                 -
      a start tile.
    
    ===============================================*/

    public final void relayout() {
        for (Cell cell = this.next; cell != null && !grid.isStartPath(cell.path);
            cell = cell.next) {
            int offset = cell.link.offset
                    - cell.link.halfWidth
                    - cell.halfWidth;
            int pathIndex = cell.link.path;

            int added = 0;
            if (!grid.isStartPath(pathIndex)) {
                while (offset + added < 0) {
                    pathIndex = grid.nextIndex(pathIndex,
                            group.slot);
                    added += grid.pathLength(pathIndex);
                }
            }

            cell.offset = offset + added;
            cell.path = pathIndex;
        }
    }

    /*===============================================
    
    Method: nextBits
    Calculates and applies a rate based on the
    given value and current type.
    
    - If the value's magnitude is below 65536,      -
      uses 1, otherwise the value shifted right      -
      by 16.
    
    - Converts the resulting value to an absolute   -
      rate.
    
    - If the type equals 8, applies the rate      -
      to both tracks of the slot.
    
    - Otherwise applies the rate to the            -
      selected lane.
    
    ===============================================*/

    public final void nextBits(int rate) {
        if (rate > 0 && rate < 65536 || (rate < 0 && rate > - 65536)) {
            rate = 1;
        } else {
            rate = rate >> 16;
        }

        rate = Math.abs(rate * 10);

        if (this.ballType == 8) {
            if (this.ballType == 8) {
                for (int i = 0; i < 2; i++) {
                    grid.scarabSpriteGroups[i][grid.findPusherIndex(this.slot)].setSpeed(rate);
                }
            }
        } else {
            grid.sprites[lane].setSpeed(rate);
        }
    }

    /*===============================================
    
    Method: nextInt
    Calculates a progressive integer value based
    on the current position within the tile range.
    
    - Determines the available range between        -
      the upper and lower bounds of the tile.
    
    - When a valid range exists, maps the           -
      current offset into a normalized value.
    
    - Shifts the result down into              -
      integer space.
    
    - Adds the lower bound to produce the          -
      final result.
    
    ===============================================*/

    public final int nextInt() {
        int result = 0;
        int range = grid.getColorIndex(this.path)
                - grid.getCost(this.path);

        if (range != 0) {
            int normalized = MarbleBoard.divFixed(this.offset,
                    MarbleBoard.divFixed(grid.pathLength(this.path),
                            range << 16));
            result = normalized >> 16;
        }

        return result + grid.getCost(this.path);
    }

    /*===============================================
    
    Method: init
    Initializes the Cell state with positioning,
    scaling, tile data, and object type information.
    
    - Stores the starting offset and speed          -
      values.
    
    - Performs common initialization through       -
      the parent class with a scale                -
      value.
    
    - Sets the initial tile location.
    
    - Resets transient state values.
    
    - Applies object type and visibility flags.
    
    ===============================================*/

    public final void init(int offset, int speed, int x, int y, int startTile, int objType) {
        this.offset = offset;
        this.speed = speed;
        super.launch(x, y, StringTables.ballSizes[1] << 15, StringTables.ballSizes[1] << 15, 0, 0);
        this.path = startTile;
        this.direction = -1;
        this.zone = -1;
        this.visible = true;
        this.age = 0;
        this.dirty = false;
        this.flipped = false;
        this.locked = false;
        this.fixed = false;
        this.ballType = objType;
    }

}
