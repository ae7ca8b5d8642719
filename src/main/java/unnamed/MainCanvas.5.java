package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas implements PlayerListener, CommandListener, Runnable {
    private boolean paused;
    private int pendingAction;
    private Object bufferLock;
    private short[] spriteData;
    private Player[] players;
    private boolean dirty2;
    private long lastTick;
    private int focusIndex;
    private byte[] cellFlags;
    private int cameraY;
    private int cursorPos;
    private char[][] labelChars;
    private int[][] lineWidths;
    private char[][][] pageText;
    private int[] cellIds;
    private boolean locked;
    private boolean[][] collisionFlags;
    private boolean ready;
    private int[] counters;
    private int[] counterMax;
    private int[][] coords;
    private char[][] labels;
    private long chargeTime;
    private byte[] cellFlagsBackup;
    private char[][] hints;
    private int selectedIndex;
    private StringBuffer textBuffer;
    private Vector listItems;
    private boolean loaded2;
    private Object lock;
    private int centerY;
    private int coins;
    private int health;
    private int ammo;
    private int midY;
    private int halfCell;
    private int offsetX;
    private int fontHeight3;
    private int boardY2;
    private int rowCount;
    private int columnCount;
    private int delay;
    private int jumpPower;
    private int idleTicks;
    private int deaths;
    private boolean dirty;
    private int[] colWidths;
    private int[][] gridPositions;
    private LevelScene activeLayout;
    private LevelScene dangerSprite;
    private int dangerIndex;
    private LevelScene dangerSpriteAlt;
    private LevelScene[] enemySprites;
    private int enemyCount;
    private int boardBottom;
    private int shotCount;
    private int elapsedTime;
    private int blinkTimer;
    private int boardY;
    private int currentCount;
    private boolean busy;
    private boolean dirty4;
    private int elapsed;
    private int boxHeight;
    private int bonusCount;
    private int barWidth;
    private int barHeight2;
    private MainCanvas parentCanvas;
    private int cellIndex;
    private int fontSize;
    private TextRenderer bgImage;
    private TextRenderer highlightImage;
    private TextRenderer bigFont;
    private TextRenderer hudFont;
    private TextRenderer activeDialog;
    public TextRenderer font;
    public int boardTopY;
    public int boardCenterX;
    public int borderWidth;
    public int curY;
    public int curPos;
    public int comboX;
    public char[] fontC;
    public char[] titleText;
    public char[] fontG;
    public char[] fontK;
    public char[][] menuLines;
    public LevelScene scrollBar;
    public LevelScene engine;
    public Board board;
    public LevelScene boardSprite;
    public NetState levelData;
    public PyramidBlocker[] actors;
    public ScorpionAttack cursor;
    public LevelScene[] foregroundSprites;
    public char[][] labelTable;
    public int fontHeight2;
    public int animFrames;
    public int bonusTime;
    public int score;
    public LevelScene bonusSprite;
    public Image backgroundImage;
    public int cellCols;
    public ActionPicker clock2;
    public TextRenderer backdrop;
    public LevelScene arrowSprite;
    public LevelScene ballSprite;
    public PlayerController audio;
    public MarbleBoard animator;
    public char[][] hintLines;
    public char[] activeText;
    public char[] backupText;
    public TextRenderer gaugeFont;
    public Image gaugeImage;
    public Graphics backBuffer;
    public int canvasWidth;
    public int screenHeight2;
    public Image iconImage;
    public boolean confirmed;
    public int gameState;
    public int cellSize;

    public final void armCounter(int index) {
        shotCount |= 1 << index;
        elapsed |= 1 << index;
        colWidths[index] = 0;
    }

    public final void clearFlagBit(int index) {
        dangerIndex &= ~(1 << index);
    }

    public final void decrementCellIndex() {
        cellIndex = Math.max(cellIndex - 1, 0);
    }

    public final void initBuffers() {
        cellFlags = new byte[23];
        cellFlagsBackup = new byte[23];
        bufferLock = new Object();
    }

    public MainCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false);
    }

    public final void addLabel(String text) {
        listItems.addElement(text);
        fontSize = Math.max(text.length(), fontSize);
    }

    public final boolean isCollision(int x, int y) {
        return collisionFlags[y][x];
    }

    public final synchronized void paint(Graphics screen) {
        if (gaugeImage == null) {
            gaugeImage = Image.createImage(getWidth(), getHeight());
        }
        this.backBuffer = screen;
        Graphics graphics = gaugeImage.getGraphics();
        int phase = peekStack();
        switch (phase) {
            case 1:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, canvasWidth, screenHeight2);
                if (activeDialog != null) {
                    activeDialog.drawAt(graphics, canvasWidth >> 1, screenHeight2 >> 1, 3);
                }
                if (computeSlope() != -65536) {
                    int barSize = screenHeight2 * 1000 / 100;
                    drawProgressBar(graphics, barSize * 85 / 1000, barSize);
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 13:
            case 14:
            case 15:
            case 18:
                {
                    paintScreen(graphics);
                    int extra;
                    if (phase == 18) {
                        extra = 1;
                    } else {
                        extra = 0;
                    }
                    if (computeSlope() != -65536 || extra != 0 || busy) {
                        int height = boardTopY * 1000 / 100;
                        int width = height * 85 / 1000;
                        if (phase == 18 || phase == 13) {
                            width += cellSize;
                        }
                        int index;
                        if (extra == 0 && !busy) {
                            index = 0;
                        } else {
                            index = 1;
                        }
                        char[][] lines = buildLines(TextRenderer.getText(index), (char[][]) null);
                        graphics.setColor(0);
                        int y = width - toCellPosition(lines.length);
                        int li = 0;
                        while (li < lines.length) {
                            this.font.drawChars(graphics, lines[li], 0, lines[li].length, canvasWidth >> 1, y, 17);
                            li++;
                            y += this.font.getHeight();
                        }
                        if (extra == 0 && !busy) {
                            drawProgressBar(graphics, width, height);
                        }
                        graphics.setColor(0);
                    }
                    if (phase != 13 && extra == 0) {
                        break;
                    }
                    int lineStep = this.font.getHeight() + 3;
                    int rowY = curY + comboX + 9 + 3;
                    int row = 0;
                    while (row < labelTable.length) {
                        this.font.drawChars(graphics, labelTable[row], 0, labelTable[row].length, canvasWidth >> 1, rowY, 17);
                        row++;
                        rowY += lineStep;
                    }
                    break;
                }
            case 6:
            case 8:
            case 9:
            case 11:
            case 12:
            case 16:
                paintScreen(graphics);
                break;
            case 7:
                paintFrame(graphics);
                scrollBar.drawFrame(graphics, 3, boardCenterX, curPos - scrollBar.offsetsY[3], false);
                if (curY == this.selectedIndex && !dirty4) {
                    char[] title = TextRenderer.getText(65701);
                    int titleY = this.rowCount;
                    this.font.drawChars(graphics, title, 0, title.length, canvasWidth >> 1, titleY, 17);
                    this.font.drawChars(graphics, menuLines[0], 0, menuLines[0].length, canvasWidth >> 1, boardY2, 17);
                    if (pendingAction == 0) {
                        int fontH = parentCanvas.fontHeight2;
                        int x = midY + halfCell;
                        int index = (currentCount - 2 + 30) % 30;
                        for (int slot = 0; slot < 5; slot++) {
                            TextRenderer lineFont;
                            if (index <= fontH) {
                                lineFont = this.font;
                            } else {
                                lineFont = hudFont;
                            }
                            char[] digits = new StringBuffer().append("").append(index + 1).toString().toCharArray();
                            lineFont.drawChars(graphics, digits, 0, digits.length, x, coins, 17);
                            x += offsetX + fontHeight3;
                            index = (index + 31) % 30;
                        }
                        scrollBar.drawFrame(graphics, 5, health - scrollBar.offsetsX[5], this.ammo - scrollBar.offsetsY[5], false);
                    } else {
                        char[] cs1 = TextRenderer.getText(65703);
                        this.font.drawChars(graphics, cs1, 0, cs1.length, canvasWidth >> 1, coins, 17);
                    }
                }
                drawTitle(graphics, activeText, backupText);
                break;
            case 10:
                switch (gameState) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        {
                            int leftEdge = getLeftEdge();
                            int panelHeight = getPanelHeight();
                            int mode = gameState;
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, canvasWidth, screenHeight2);
                            int count = activeLayout.count;
                            graphics.setClip(boardSprite.posX, 0, boardSprite.pathIndex, screenHeight2 + 0);
                            activeLayout.drawFrame(graphics, count, leftEdge, panelHeight, false);
                            try {
                                for (int i = 0; i < actors.length; i++) {
                                    actors[i].draw(graphics);
                                }
                                if (engine.cachedLevel.isDone()) {
                                    ballSprite.drawItems(graphics);
                                }
                                if (mode != 1) {
                                    animator.paintBalls(graphics, 1);
                                }
                                cursor.draw(graphics, 1);
                                if (mode == 3) {
                                    foregroundSprites[0].drawMarkers(graphics, 1, false);
                                }
                                activeLayout.drawFrame(graphics, count + 1, leftEdge, panelHeight, false);
                                if (mode != 1) {
                                    animator.paintBalls(graphics, 2);
                                }
                                cursor.draw(graphics, 2);
                                if (mode == 3) {
                                    foregroundSprites[0].drawMarkers(graphics, 2, false);
                                }
                                if (mode == 1) {
                                    for (int i = 0; i < foregroundSprites.length; i++) {
                                        foregroundSprites[i].drawMarkers(graphics, 1, true);
                                    }
                                }
                                activeLayout.drawFrame(graphics, count + 2, leftEdge, panelHeight, false);
                                if (mode == 2 || mode == 7) {
                                    if (animator.isAnchored(1)) {
                                        dangerSpriteAlt.drawCurrent(graphics,
                                                activeLayout.getEdgeOffset(leftEdge, activeLayout.count - animator.countOccupied(), false) - (dangerSprite.state >> 1),
                                                activeLayout.getLeftEdge(panelHeight, activeLayout.count - animator.countOccupied()) - (dangerSprite.speed >> 1));
                                    }
                                    if (animator.isAnchored(2)) {
                                        dangerSpriteAlt.drawCurrent(graphics,
                                                activeLayout.getEdgeOffset(leftEdge, activeLayout.count - 1, false) - (dangerSprite.state >> 1),
                                                activeLayout.getLeftEdge(panelHeight, activeLayout.count - 1) - (dangerSprite.speed >> 1));
                                    }
                                }
                                arrowSprite.drawBranches(graphics);
                                backdrop.draw(graphics);
                                board.drawBase(graphics);
                                levelData.render(graphics);
                                audio.render(graphics);
                                if (isNonMenuPhase()) {
                                    clock2.draw(graphics);
                                }
                                board.drawOverlay(graphics);
                                if (isIdle() && hasVisible()) {
                                    for (int i = 0; i < 4; i++) {
                                        if (isVisible(i)) {
                                            this.bonusSprite.drawFrame(graphics, 16 + i, gridPositions[i][0], gridPositions[i][1], false);
                                        }
                                    }
                                }
                                if (gameState == 2 && hasSetFlags() && !dirty) {
                                    if (isSet(0)) {
                                        this.bonusSprite.drawFrame(graphics, 11, coords[0][0], coords[0][1], false);
                                    }
                                    int edge = getLeftEdge();
                                    for (int i = 1; i < 8; i++) {
                                        if (isSet(i)) {
                                            int spriteId = 19 + i;
                                            LevelScene bonus = this.bonusSprite;
                                            int px = coords[i][0];
                                            int dx;
                                            if (6 <= i) {
                                                dx = edge;
                                            } else {
                                                dx = 0;
                                            }
                                            bonus.drawFrame(graphics, spriteId, px + dx, coords[i][1], false);
                                        }
                                    }
                                }
                                int edge = getLeftEdge();
                                TextRenderer bigFontLocal = this.bigFont;
                                int step = bigFontLocal.getHeight() + 2;
                                for (int row = 0; row < 40; row++) {
                                    if (cellIds[row] >= 0) {
                                        int y = lineWidths[row][1];
                                        for (int col = 0; col < pageText[row].length; col++) {
                                            bigFontLocal.drawChars(graphics, pageText[row][col], 0, pageText[row][col].length, lineWidths[row][0] + edge, y, 3);
                                            y += step;
                                        }
                                    }
                                }
                                if (gameState == 2 && labelChars != null) {
                                    int edge2 = getLeftEdge();
                                    TextRenderer labelFont = this.bigFont;
                                    int labelStep = labelFont.getHeight() + 2;
                                    int labelY = boardY;
                                    for (int line = 0; line < labelChars.length; line++) {
                                        labelFont.drawChars(graphics, labelChars[line], 0, labelChars[line].length, boardSprite.getStarX() + edge2, labelY, 3);
                                        labelY += labelStep;
                                    }
                                }
                                int boardX = boardSprite.posX;
                                graphics.drawImage(backgroundImage, boardX, 0, 0);
                                String scoreText = formatNumber(getIndex(false), TextRenderer.getText(123), "", TextRenderer.numberFormat, TextRenderer.digitGrouping, ',', '.');
                                this.bgImage.drawChars(graphics, scoreText.toCharArray(), 0, scoreText.length(), barHeight2, jumpPower, 17);
                                if (engine.cachedLevel.isFirstFrame()) {
                                    long elapsedLocal;
                                    if (gameState == 1) {
                                        elapsedLocal = 0L;
                                    } else {
                                        elapsedLocal = LevelScene.elapsedTime(3);
                                    }
                                    TextRenderer font;
                                    if (!locked) {
                                        font = this.bgImage;
                                    } else {
                                        font = highlightImage;
                                    }
                                    long remain;
                                    if (elapsedLocal <= bonusTime) {
                                        remain = bonusTime - elapsedLocal + 1000;
                                    } else {
                                        remain = 0L;
                                    }
                                    int minutes = (int) (remain / 60000L);
                                    int seconds = (int) (remain % 60000L / 1000);
                                    char[][] cs = new char[2][];
                                    int digitsCount;
                                    if (minutes <= 0) {
                                        digitsCount = 2;
                                        cs[0] = new StringBuffer().append("").append(minutes).toString().toCharArray();
                                    } else {
                                        cs[0] = padNumber(minutes);
                                        digitsCount = 3;
                                    }
                                    cs[1] = padNumber(seconds);
                                    hints = null;
                                    hints = wrapText(font, TextRenderer.getText(131242), getLayoutWidth(), cs);
                                    int textX = deaths - font.charsWidth(hints[0], 0, digitsCount);
                                    font.drawChars(graphics, hints[0], 0, hints[0].length, textX, jumpPower, 20);
                                    if (locked) {
                                        this.bonusSprite.drawFrame(graphics, 20, coords[1][0], coords[1][1], false);
                                    }
                                } else {
                                    String frameText = formatNumber(animFrames, TextRenderer.getText(123), "", TextRenderer.numberFormat, TextRenderer.digitGrouping, ',', '.');
                                    this.bgImage.drawChars(graphics, frameText.toCharArray(), 0, frameText.length(), boardBottom, jumpPower, 17);
                                }
                                if (barWidth > 0) {
                                    int iconX = boardSprite.posX;
                                    graphics.drawImage(iconImage, iconX, idleTicks, 0);
                                }
                                if (ready) {
                                    TextRenderer scoreFont = this.bgImage;
                                    char[] cs = new StringBuffer().append("").append(score + getStat(0)).toString()
                                            .toCharArray();
                                    int w = scoreFont.charsWidth(cs, 0, cs.length) + 8;
                                    graphics.setColor(8388736);
                                    int y = boxHeight + 4;
                                    graphics.fillRect(4, y, w, scoreFont.getHeight() + 8);
                                    scoreFont.drawChars(graphics, cs, 0, cs.length, 8, y + 4, 20);
                                }
                                graphics.setClip(0, 0, canvasWidth, screenHeight2 + 0);
                            } catch (Exception e) {}
                            drawTitle(graphics, activeText, backupText);
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 17:
                if (isScreenReady() && !confirmed) {
                    paintScreen(graphics);
                }
                break;
            default:
                break;
        }
        // Overlay lines drawn on a magenta background in the top-left corner
        if (labels[0] != null || labels[2] != null && gaugeFont != null) {
            int y = 0;
            graphics.setClip(0, 0, canvasWidth, screenHeight2);
            int lineH = gaugeFont.getHeight() + 1;
            for (int line = 0; line < 3; line++) {
                char[] cs = labels[line];
                if (cs != null) {
                    int textW = gaugeFont.charsWidth(cs, 0, cs.length);
                    graphics.setColor(16711935);
                    graphics.fillRect(0, y, textW, lineH);
                    graphics.setColor(0);
                    gaugeFont.drawChars(graphics, cs, 0, cs.length, 0, y, 20);
                }
                y += lineH;
            }
        }
        this.backBuffer.drawImage(gaugeImage, 0, 0, 20);
    }

    private void updateGame(int delta) {
        try {
            for (int slot = 0; slot < 40; slot++) {
                if (cellIds[slot] >= 0) {
                    int fieldIndex;
                    int[] target;
                    int newValue;
                    if (cellIds[slot] < 800) {
                        fieldIndex = 1;
                        cellIds[slot] += delta;
                        target = lineWidths[slot];
                        newValue = target[1] - 2;
                    } else {
                        newValue = -1;
                        target = cellIds;
                        fieldIndex = slot;
                    }
                    target[fieldIndex] = newValue;
                }
            }
            if (labelChars != null && LevelScene.elapsedTime(7) > 3500) {
                labelChars = null;
            }
            if (isIdle() && hasVisible()) {
                for (int k2 = 0; k2 < 4; k2++) {
                    if (isVisible(k2)) {
                        colWidths[k2] += delta;
                        if (colWidths[k2] >= 7000) {
                            shotCount &= ~(1 << k2);
                        }
                    }
                }
                if (!isEnabled(2) && colWidths[0] >= 6000) {
                    armCounter(2);
                }
            }
            if (hasSetFlags()) {
                long elapsedMs = LevelScene.elapsedTime(11);
                if (dirty && elapsedMs >= 400 || !dirty && elapsedMs >= 700) {
                    boolean nextDirty;
                    if (!dirty) {
                        nextDirty = true;
                    } else {
                        nextDirty = false;
                    }
                    dirty = nextDirty;
                    LevelScene.startTimer(11);
                }
                for (int k3 = 0; k3 < 8; k3++) {
                    if (isSet(k3)) {
                        counterMax[k3] += delta;
                        if (counterMax[k3] >= 4000) {
                            clearFlagBit(k3);
                        }
                    }
                }
            }
            audio.handleInput();
            board.update();
            levelData.update();
            dangerSpriteAlt.advanceFrame(false);
            if (PyramidBlocker.activeBlockers <= 5 && LevelScene.elapsedTime(6) > 3000) {
                int actorIndex = 0;
                LevelScene.startTimer(6);
                for (; actorIndex < actors.length; actorIndex++) {
                    actors[actorIndex].explode();
                }
            } else if (PyramidBlocker.activeBlockers <= 10 && LevelScene.elapsedTime(5) > 6000) {
                int actorIndex = 0;
                LevelScene.startTimer(5);
                for (; actorIndex < actors.length; actorIndex++) {
                    actors[actorIndex].explode();
                }
            }
            for (int k4 = 0; k4 < actors.length; k4++) {
                actors[k4].retract();
            }
            cursor.updateState();
            int nextStep = 65536;
            int step = 65536;
            try {
                // Advance in 16.16 fixed-point sub-steps, stopping at the earliest collision each time
                for (; step > 4095; step = nextStep) {
                    audio.move(step);
                    clock2.stepMovement(step);
                    animator.resolveMatches(step);
                    board.stepMovement(step);
                    for (int idx = 0; idx < actors.length; idx++) {
                        actors[idx].move(step);
                    }
                    cursor.move(step);
                    int actorIdx = 0;
                    enemyCount = 0;
                    Cell[] cells = animator.getCells();
                    for (; actorIdx < actors.length; actorIdx++) {
                        actors[actorIdx].collide(cells, animator.cellCount);
                    }
                    cursor.collide(cells, animator.cellCount);
                    if (gameState != 6 && !clock2.pathActive) {
                        enemyCount = clock2.findTarget(enemySprites, enemyCount);
                    }
                    int minTarget = Integer.MAX_VALUE;
                    enemyCount = board.collectMovers(enemySprites, enemyCount);
                    for (int k5 = 0; k5 < enemyCount; k5++) {
                        if (enemySprites[k5].targetIndex < minTarget) {
                            minTarget = enemySprites[k5].targetIndex;
                        }
                    }
                    if (enemyCount <= 0) {
                        break;
                    }
                    int enemyIdx = 0;
                    clock2.advance(minTarget);
                    board.advance(minTarget);
                    for (; enemyIdx < enemyCount; enemyIdx++) {
                        LevelScene enemy = enemySprites[enemyIdx];
                        if (enemy.targetIndex == minTarget) {
                            enemy.startBall.hit(enemy);
                            switch (enemy.pathIndex) {
                                case 4:
                                case 16:
                                    enemy.lastBall.hit(enemy);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    if (minTarget <= 0) {
                        break;
                    }
                    nextStep = MarbleBoard.mulFixed(nextStep, 65536 - minTarget);
                }
                while (animator.settle()) {}
                if (engine.cachedLevel.isDone()) {
                    for (int k6 = 0; k6 < animator.chainCount; k6++) {
                        animator.release(animator.chains[k6].id);
                    }
                }
            } catch (Throwable e) {}
            clock2.tick();
            backdrop.update();
            audio.advanceFrame();
            animator.updateFrame();
            board.finishStep();
            levelData.checkRelease();
            int mode = gameState;
            if (mode != 6) {
                if (engine.cachedLevel.isDone()) {
                    ballSprite.updateItems();
                }
                audio.updateTargets();
                if (engine.cachedLevel.isFirstFrame() && mode == 2) {
                    long elapsedLocal = LevelScene.elapsedTime(3);
                    if (elapsedLocal >= bonusTime) {
                        locked = false;
                        clearFlagBit(1);
                        setState(6);
                        return;
                    }
                    if (bonusTime - elapsedLocal <= 10000) {
                        boolean z1;
                        if (elapsedLocal % 1000 > 500) {
                            z1 = true;
                        } else {
                            z1 = false;
                        }
                        locked = z1;
                    }
                }
                if (animator.ballCount == 0 && isNonMenuPhase()) {
                    if (animator.pending) {
                        animator.flushPending();
                    }
                    tickAnimation(true);
                }
                int savedPath = boardSprite.pathIndex;
                if (isSet(4) || isSet(5)) {
                    for (int idx = 0; idx < animator.slots.length; idx++) {
                        int offset = activeLayout.getEdgeOffset(getLeftEdge(), activeLayout.count - animator.countOccupied() + idx, false);
                        int slot;
                        int[] target;
                        if (counters[0] != idx + 1) {
                            if (counters[1] != idx + 1 || animator.isAnchored(idx + 1) && offset > savedPath) {
                                continue;
                            }
                            slot = 1;
                            clearFlagBit(5);
                            target = counters;
                        } else {
                            if (animator.isAnchored(idx + 1) && 0 > offset) {
                                continue;
                            }
                            slot = 0;
                            clearFlagBit(4);
                            target = counters;
                        }
                        target[slot] = 0;
                    }
                }
                for (int idx = 0; idx < animator.slots.length; idx++) {
                    if (animator.slots[idx] != -1) {
                        setEnabled(1, true);
                        int offset = activeLayout.getEdgeOffset(getLeftEdge(), activeLayout.count - animator.countOccupied() + idx, false);
                        int edgeX = activeLayout.getLeftEdge(getPanelHeight(), activeLayout.count - animator.countOccupied() + idx);
                        int maxY = Math.max(boardSprite.baseIndex + 3, edgeX - (bonusSprite.getSpanHeight(23) >> 1) - bonusSprite.offsetsY[10]);
                        int slot;
                        int[] target;
                        if (offset >= 0) {
                            if (savedPath >= offset) {
                                continue;
                            }
                            setFlag(5);
                            slot = 1;
                            setCoords(5, boardSprite.pathIndex - bonusSprite.getSpanWidth(24) - bonusSprite.offsetsX[9], maxY);
                            target = counters;
                        } else {
                            slot = 0;
                            setFlag(4);
                            setCoords(4, boardSprite.posX, maxY);
                            target = counters;
                        }
                        target[slot] = idx + 1;
                    }
                }
            }
            return;
        } catch (Throwable e) {
            return;
        }
    }
}
