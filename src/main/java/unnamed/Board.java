package unnamed;

import javax.microedition.lcdui.Graphics;

/*===============================================

 Class: Board
 The power-ups.

 - A pool of falling tokens (Action): the
   matches and the last scarab of a level drop
   them, the shooter or the net catches them.

 - For each power-up (0 wild, 1 slow, 2 fireball,
   3 net, 4 reverse, 5 pyramid blocker,
   6 scorpion) its upgrade level 0-3 and its
   flag (set by the codes: the level items no
   longer upgrade it; flag 0 stands for all).

===============================================*/

public final class Board extends TextRenderer {

    /**
     * Indexed by power-up id (0-6 used, room for 8); addBonus keeps each value within 0-3.
     */
    public int[] levels;

    /**
     * True keeps that power-up's level through resetLevel.
     */
    public boolean[] flags;

    public int pending;

    private boolean active;

    /**
     * The last coin score; reset() sets it back to 0 at each level start.
     */
    private int coinValue;

    // token colours per command (7: remove a colour, drawn in that colour) and of the balls 0-7
    private static final int[] commandColors = {0xFFFFFF, 0x40A0FF, 0xFF6000, 0x60D060, 0xD060D0, 0xE0C060, 0xA07040};
    /**
     * Indexed by command - 7, so the token that removes colour k is drawn in ball colour k.
     */
    private static final int[] ballColors = {0xE02020, 0x20C020, 0xF0E020, 0x2040E0, 0xA020C0, 0x404040, 0xFFFFFF, 0xFF6000};

    public Board(MainCanvas canvas, int capacity) {
        super(canvas, capacity);
    }

    public final void init() {
        super.initialize();
        this.levels = new int[8];
        this.flags = new boolean[8];
    }

    // Levels and flags

    public final int getLevel(int id) {
        return this.levels[id];
    }

    public final void setLevel(int id, int level) {
        this.levels[id] = level;
    }

    public final boolean getFlag(int id) {
        return this.flags[id];
    }

    public final void setFlag(int id, boolean flag) {
        this.flags[id] = flag;
    }

    // A level's power-up is one level up at its end.
    public final void addBonus(int id) {
        // Level 3 is the cap; further bonuses are lost.
        if (this.levels[id] < 3) {
            ++this.levels[id];
        }
    }

    // A new game: the levels not set by a code start again.
    public final void resetLevel() {
        for (int i = 0; i < this.levels.length; ++i) {
            if (!this.flags[i]) {
                this.levels[i] = 0;
            }
        }
    }

    public final void resetAll() {
        for (int i = 0; i < this.flags.length; ++i) {
            this.flags[i] = false;
        }
        // The flags are cleared before resetLevel runs, so every level goes back to 0.
        this.pending = 0;
        this.resetLevel();
    }

    // Tokens

    // Level start.
    public final void reset() {
        this.resetToDefault();
        this.coinValue = 0;
        this.active = true;
    }

    // A won level's end run (state 3) still drops tokens.
    public final void setActive(boolean active) {
        this.active = active || this.canvas.gameState == 3;
    }

    public final boolean isCleared() {
        return this.actorCount == 0;
    }

    // A match of three or more (every second one): a power-up drops.
    public final void dropPowerUp(int x, int y, int kind) {
        this.spawn(x, y, 0, this.pickCommand(kind));
    }

    // After a match: five or more balls drop a coin.
    public final void dropMatchCoin(int count, int x, int y) {
        if (count >= 5) {
            this.spawn(x, y, 1, 0);
        }
    }

    // A scarab is gone; the last one of a won level drops a coin.
    public final void dropScarabCoin(int x, int y, boolean last) {
        if (last) {
            this.spawn(x, y, 1, 0);
        }
    }

    // The score of a caught coin: each one 100 more than the one before.
    public final int nextCoinScore() {
        // The first coin of a level scores 100, then 200, 300 and so on.
        this.coinValue += 100;
        return this.coinValue;
    }

    public final void removeAction(Action token) {
        this.release(token);
    }

    public final void refresh() {
        this.compact();
    }

    // Slow: the falling tokens slow down too.
    public final void slowTokens() {
        for (int i = 0; i < this.actorCount; ++i) {
            // An arithmetic shift, so a negative step rounds down: -3 becomes -2.
            this.actors[i].stepX >>= 1;
            this.actors[i].stepY >>= 1;
        }
    }

    // Per frame: gravity.
    public final void update() {
        for (int i = 0; i < this.actorCount; ++i) {
            ((Action) this.actors[i]).move();
        }
    }

    public final void finishStep() {
        this.compact();
    }

    // Records for each token its hit with the shooter (2), the net (8) or the bottom edge (1).
    public final int collectTokenHits(LevelScene[] hits, int count) {
        // count is the next free slot of hits, so the caller's array needs room for count +
        // actorCount entries. The || stops at the first hit, so a token records at most one: the
        // shooter before the net before the bottom edge.
        for (int i = 0; i < this.actorCount; ++i) {
            RandomMotion token = this.actors[i];
            if (hits[count].checkBallHit(token, this.canvas.shooter, 2)
                    || this.canvas.net.isActive() && hits[count].checkBallHit(token, this.canvas.net, 8)
                    || hits[count].checkDirectionHit(token, 3)) {
                ++count;
            }
        }
        return count;
    }

    // The shadows, below the shooter.
    public final void drawBase(Graphics graphics) {
        int left = this.canvas.getViewOffsetX();
        graphics.setColor(0x202020);
        for (int i = 0; i < this.actorCount; ++i) {
            RandomMotion token = this.actors[i];
            // Positions and sizes are 16.16 fixed point, and >> 16 gives pixels. The shadow sits 2
            // px right and 3 px down.
            int r = token.halfWidth >> 16;
            graphics.fillArc(left + (token.currX >> 16) - r + 2, (token.currY >> 16) - r + 3, r << 1, r << 1, 0, 360);
        }
    }

    // The tokens, above the shooter: a disc in the power-up's colour with its initial, a coin with "$".
    public final void drawOverlay(Graphics graphics) {
        int left = this.canvas.getViewOffsetX();
        TextRenderer font = this.canvas.font;
        for (int i = 0; i < this.actorCount; ++i) {
            Action token = (Action) this.actors[i];
            int r = token.halfWidth >> 16;
            int x = left + (token.currX >> 16);
            int y = token.currY >> 16;
            char[] label;
            int color;
            if (token.kind == 1) {
                label = "$".toCharArray();
                color = 0xFFD000;
            } else {
                // Text ids 124-131; every colour-removal command shares 131.
                label = TextRenderer.getText(124 + Math.min(token.command, 7));
                color = token.command >= 7 ? ballColors[token.command - 7] : commandColors[token.command];
            }
            graphics.setColor(color);
            graphics.fillArc(x - r, y - r, r << 1, r << 1, 0, 360);
            graphics.setColor(0);
            graphics.drawArc(x - r, y - r, r << 1, r << 1, 0, 360);
            // getText gives null for an id the language lacks, and then only the disc is drawn.
            if (label != null && label.length > 0) {
                // Only the first character is drawn, raised half a line so it centres on the disc.
                font.drawChars(graphics, label, 0, 1, x, y - (font.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    private void spawn(int x, int y, int kind, int command) {
        // Nothing drops while inactive or while the pool is full.
        if (!this.active || this.actorCount == this.actors.length) {
            return;
        }
        // A token from the free list, else a new one.
        Action token = (Action) this.acquire();
        if (token == null) {
            token = new Action(this);
        }
        this.actors[this.actorCount++] = token;
        // Shifting by 15 makes each unit of the random horizontal step half a pixel.
        token.configure(x, y, Tables.half, Tables.half, (this.canvas.random.nextBounded(5) - 2) << 15, StringTables.offsetX, 0, 16384, kind, command);
    }

    // A power-up that the level allows (as the codes do); 7 + kind removes the balls of that colour.
    private int pickCommand(int kind) {
        LevelScene level = this.canvas.engine.cachedLevel;
        // Eight slots are enough, since at most eight commands are added below.
        int[] commands = new int[8];
        int count = 0;
        // Wild and fireball are always allowed, so count is at least 2.
        commands[count++] = 0;
        commands[count++] = 2;
        if (level.hasFlag(3)) {
            commands[count++] = 1;
        }
        if (level.hasFlag(1)) {
            commands[count++] = 3;
            if (!level.isDone()) {
                commands[count++] = 4;
            }
        }
        if (level.hasFlag(5)) {
            commands[count++] = 5;
        }
        if (level.hasFlag(4)) {
            commands[count++] = 6;
            // The scorpion flag also allows removing the balls of colour kind.
            commands[count++] = 7 + kind;
        }
        return commands[this.canvas.random.nextBounded(count)];
    }
}
