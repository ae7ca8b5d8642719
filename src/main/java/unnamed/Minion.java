package unnamed;

/*===============================================

 Class: Minion
 The ball that the shooter fires. ActionPicker
 holds one; advance() fires it, and the hits
 that ActionPicker.findTarget records come back
 through attach.

===============================================*/

public final class Minion extends RandomMotion {

    public int kind;

    public int mask;

    private ActionPicker owner;

    public Minion(ActionPicker owner) {
        this.owner = owner;
    }

    /*===============================================
    
    Method: advance
    Fires the ball straight up if it still sits on
    the shooter; tells whether it flies.
    
    ===============================================*/

    public final boolean advance() {
        // A zero step means the ball still sits on the shooter. Once it moves, nothing changes
        // here.
        if (this.stepX == 0 && this.stepY == 0) {
            this.stepY = StringTables.offsetU;
        }
        return true;
    }

    /*===============================================
    
    Method: attach
    Handles a hit of this ball.

    - 1: a side wall turns it back; the top
      edge loses it.
    - 4: a side bouncer turns it aside,
      up into the field.
    - 16: an item takes it.
    - 0: a chain ball: it is inserted
      into the chain.
    
    A fireball bursts where it hits instead.
    
    ===============================================*/

    public final void attach(LevelScene hit) {
        MainCanvas canvas = this.owner.canvas;
        switch (hit.pathIndex) {
            case 1:
                if (hit.frame != 0) {
                    // frame gives the new sign (-1 or 1) and the speed is kept. Frame 0 is the top
                    // edge.
                    this.stepX = hit.frame * Math.abs(this.stepX);
                    return;
                }
                if (this.owner.selected == 7) {
                    canvas.marbles.blastArea(this.currX, this.currY, -1);
                } else {
                    canvas.addStat(3, 1);
                }
                break;
            case 4: {
                SphereEffect bouncer = (SphereEffect) hit.lastBall;
                int side = bouncer.flipped ? -1 : 1;
                // 46341 / 65536 is about 0.7071 (1/√2), so the two parts of the 45° step together
                // keep the firing speed.
                int speed = MarbleBoard.mulFixed(Math.abs(StringTables.offsetU), 46341);
                this.stepX = side * speed;
                this.stepY = -speed;
                // The ball is placed one pixel (65536) clear of the bouncer, with prevX too, so
                // its last step starts there and it does not touch the bouncer again.
                this.currX = this.prevX = bouncer.currX + side * (bouncer.halfWidth + this.halfWidth + 65536);
                return;
            }
            case 16:
                if (this.owner.selected == 7) {
                    canvas.marbles.blastArea(this.currX, this.currY, -1);
                }
                break;
            default:
                if (this.owner.selected == 7) {
                    canvas.marbles.blastArea(this.currX, this.currY, -1);
                    break;
                }
                // Stopped and handed to buildPath; it returns before the release below.
                this.stepX = 0;
                this.stepY = 0;
                this.owner.buildPath(this.currX, this.currY, (Cell) hit.lastBall, this.sideOf((Cell) hit.lastBall));
                return;
        }
        // Released and compacted at once, so the shooter's pool no longer holds it.
        this.owner.release(this);
        this.owner.compact();
    }

    // 1 if this ball is ahead of the cell along its chain (on the side of cell.link), else 0.
    private int sideOf(Cell cell) {
        int aheadX;
        int aheadY;
        // The chain's direction is toward link, else away from next, else the cell's own last
        // step.
        if (cell.link != null) {
            aheadX = cell.link.currX - cell.currX;
            aheadY = cell.link.currY - cell.currY;
        } else if (cell.next != null) {
            aheadX = cell.currX - cell.next.currX;
            aheadY = cell.currY - cell.next.currY;
        } else {
            aheadX = cell.currX - cell.prevX;
            aheadY = cell.currY - cell.prevY;
        }
        // long, because a product of two 16.16 differences overflows int: 100 px is 6553600, and
        // squared that is about 4.3e13.
        long dot = (long) (this.currX - cell.currX) * aheadX + (long) (this.currY - cell.currY) * aheadY;
        return dot > 0 ? 1 : 0;
    }
}
