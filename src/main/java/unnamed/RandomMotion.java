package unnamed;

public class RandomMotion {
    private long seed;
    public int stepY;
    public int ballType;
    public boolean active;
    public int halfWidth;
    public int halfHeight;
    public int prevX;
    public int prevY;
    public int currX;
    public int currY;
    public int stepX;

    public RandomMotion() {
    }

    public int nextInt() {
        // Advances the 48-bit seed and returns its top 31 bits, so the result is never negative.
        this.seed = (this.seed * 25214903917L + 11) & 281474976710655L;
        return (int) (this.seed >>> 17);
    }

    public RandomMotion(long seed) {
        // The seed is XORed with the multiplier and masked to 48 bits before use.
        this.seed = (seed ^ 25214903917L) & 281474976710655L;
    }

    public void attach(LevelScene scene) {
    }

    // 48-bit linear congruential step, returning the top bits.
    private int nextBits(int bits) {
        this.seed = (this.seed * 25214903917L + 11) & 281474976710655L;
        return (int) (this.seed >>> (48 - bits));
    }

    public final void setHalfSize(int halfWidth, int halfHeight) {
        this.halfWidth = halfWidth;
        this.halfHeight = halfHeight;
    }

    public void launch(int currentX, int currentY, int halfWidth, int halfHeight, int deltaX, int deltaY) {
        this.halfWidth = halfWidth;
        this.halfHeight = halfHeight;
        this.stepX = deltaX;
        this.stepY = deltaY;
        // Previous and current start equal, so interpolating before any advance leaves the
        // position unchanged.
        this.currX = currentX;
        this.prevX = currentX;
        this.currY = currentY;
        this.prevY = currentY;
        this.active = true;
    }

    public final void interpolate(int fraction) {
        // Scales the offset from the previous point to the current one by fraction through
        // MarbleBoard.mulFixed, then adds that back to the previous point.
        this.currX = this.prevX + MarbleBoard.mulFixed(fraction, this.currX - this.prevX);
        this.currY = this.prevY + MarbleBoard.mulFixed(fraction, this.currY - this.prevY);
    }

    public void advance(int steps) {
        // Saving the current point first keeps the pair that interpolate blends between.
        this.prevX = this.currX;
        this.prevY = this.currY;
        this.currX += MarbleBoard.mulFixed(this.stepX, steps);
        this.currY += MarbleBoard.mulFixed(this.stepY, steps);
    }

    public int nextBounded(int bound) {
        int result;
        // A power-of-two bound such as 8 (8 & -8 == 8) takes the top bits of a 31-bit draw
        // directly, giving 0 to 7.
        if ((bound & -bound) == bound) {
            return (int) ((bound * (long) nextBits(31)) >> 31);
        }
        int current;
        int next;
        do {
            current = nextBits(31);
            result = current % bound;
            // The sum overflows to negative when the draw falls in the last partial block of bound
            // values, and that draw is retried to avoid bias.
            next = current - result + (bound - 1);
        } while (next < 0);
        return result;
    }
}
