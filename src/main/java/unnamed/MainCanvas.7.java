package unnamed;

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas implements PlayerListener, CanvasListener, Runnable {
    public static int[] sharedValues;
    public static int visibleRows;
    private boolean paused;
    private int pendingAction;
    private short[] spriteData;
    private LevelScene background;
    private Player[] players;
    private boolean dirty2;
    private int focusIndex;
    private LevelScene hudPanel;
    private int[] loopCounts;
    private byte[] cellFlags;
    private char[][] labelChars;
    private int[][] lineWidths;
    private char[][][] pageText;
    private int[] cellIds;
    private int[] colOffsets;
    private boolean ready;
    private char[][] labels;
    private byte[] cellFlagsBackup;
    private int cursorIndex;
    private boolean loaded;
    private byte[][] soundBytes;
    private int menuY;
    private int selectedIndex;
    private String[] soundNames;
    private StringBuffer textBuffer;
    private int[] playerIds;
    private int[] loopCounts2;
    private int bottomY;
    private Object lock;
    private int dropCount;
    private int centerY;
    private int coins;
    private int offsetX;
    private int fontHeight3;
    private int boardY2;
    private int rowCount;
    private int columnCount;
    private int delay;
    private int[][] gridPositions;
    private int elapsedTime;
    private int eventCount;
    private boolean dirty3;
    private MainCanvas parentCanvas;
    private int cellIndex;
    private TextRenderer bigFont;
    private TextRenderer defaultFont;
    public TextRenderer font;
    public LevelScene headerBar;
    public LevelScene buttonSprite;
    public LevelScene iconSprite;
    public int boardTopY;
    public int boardCenterX;
    public int borderWidth;
    public int lastEvent;
    public int labelLeft;
    public int labelRight;
    public int curY;
    public int iconWidth;
    public int iconHeight;
    public int mode;
    public int highlightInset;
    public int gapAfter;
    public int coinsY;
    public int ammoX;
    public int ammoY;
    public int healthX;
    public int fontHeight;
    public int comboX;
    public LevelScene scrollBar;
    public LevelScene arrowsSprite;
    public LevelScene highlightSprite;
    public LevelScene boardSprite;
    public int fontHeight2;
    public boolean bonusCollected;
    public boolean exiting;
    public int[] columnSpeeds;
    public int cellWidth;
    public int cellHeight;
    public int cellCols;
    public int cellRows;
    public int cellCount;
    public int[] frameIndices;
    public char[][] frameNames;
    public int frameCount;
    public int bestScore;
    public int currentSlot;
    public TextRenderer animFont;
    public boolean isDemo;
    public char[][] helpLines;
    public LevelScene ballSprite;
    public MarbleBoard animator;
    public char[] activeText;
    public char[] backupText;
    public int canvasWidth;
    public int screenHeight2;
    public int cellSize;
    public TextRenderer activeText2;
    public int pipTop;

    public final void addScore(int i, int j, int k, int l, final int n, final int n2, final boolean b, final int lastEvent) {
        int n3 = (i + k) * j;
        if (l > 0) {
            n3 *= 3 * l;
        }
        if (lastEvent < 8) {
            this.colOffsets[lastEvent] += i;
        }
        this.addStat(7, n3);
        if (0 == 0) {
            this.elapsedTime = Math.min(this.elapsedTime + n3, 9999999);
        }
        else {
            this.delay += n3;
        }
        if (b) {
            // pick the first free floating-text slot
            int index = 0;
            final int x = n >> 16;
            final int y = n2 >> 16;
            while (cellIds[index] >= 0) {
                ++index;
            }
            final TextRenderer p7 = this.bigFont;
            char[][] p8;
            char[] text;
            if (j > 1) {
                p8 = new char[2][];
                p8[0] = formatNumber(n3, TextRenderer.getString(123), "", TextRenderer.groupingMode, TextRenderer.decimalMode, ',', '.').toCharArray();
                p8[1] = new StringBuffer().append("").append(j).toString().toCharArray();
                text = TextRenderer.getString(131243);
            }
            else {
                text = formatNumber(n3, TextRenderer.getString(123), "", TextRenderer.groupingMode, TextRenderer.decimalMode, ',', '.').toCharArray();
                p8 = null;
            }
            pageText[index] = this.wrapText(p7, text, this.getLayoutWidth(), p8);
            final int n4 = (p7.getLineHeight() + 2) * pageText[index].length - 2;
            int max = 0;
            for (int n5 = 0; n5 < pageText[index].length; ++n5) {
                max = Math.max(p7.stringWidth(pageText[index][n5], 0, pageText[index][n5].length), max);
            }
            final int n6 = max >> 1;
            lineWidths[index][0] = Math.min(Math.max(x, n6), this.getLayoutWidth() - n6);
            lineWidths[index][1] = Math.max(y, this.boardSprite.baseIndex + (n4 >> 1));
            cellIds[index] = 0;
        }
    }

    public final void playSound(final int n, final int n2) {
        if (this.isSettingOn(1)) {
            synchronized (this.lock) {
                if (this.hasSound(n)) {
                    // reuse an empty or stopped slot, or one playing a lower-priority sound
                    int i = -1;
                    for (int n3 = 0; n3 < this.players.length && i == -1; ++n3) {
                        if (this.players[n3] != null) {
                            if (this.players[n3].getState() == 400) {
                                if (loopCounts[n3] < n2) {
                                    i = n3;
                                }
                            }
                            else {
                                i = n3;
                            }
                        }
                        else {
                            i = n3;
                        }
                    }
                    Player player;
                    if (i != -1 && soundBytes[n] != null) {
                        if (this.players[i] != null) {
                            setFlag(i, true);
                        }
                        loopCounts[i] = n2;
                        playerIds[i] = n;
                        final Player[] players = this.players;
                        final ByteArrayInputStream stream = new ByteArrayInputStream(soundBytes[n]);
                        final String s = soundNames[n];
                        Player player3;
                        try {
                            player3 = Manager.createPlayer(stream, s);
                            this.applyPlayerActions(player3, 1);
                        }
                        catch (Exception ex) {
                            player3 = null;
                        }
                        players[i] = player3;
                        player = this.players[i];
                    }
                    else {
                        player = null;
                    }
                    if (player != null) {
                        try {
                            player.addPlayerListener(this);
                            this.applyPlayerActions(player, 3);
                            player.setLoopCount(loopCounts2[n]);
                            player.start();
                        }
                        catch (Exception ex) {
                        }
                    }
                }
            }
        }
    }

    public final void putSorted(char[] array, final int n) {
        if (this.hasUpgradeCredits()) {
            columnCount = n;
            return;
        }
        if (array == null || array.length == 0) {
            array = "DEFAULT".toCharArray();
        }
        if (this.bestScore <= n) {
            final int currentSlot = this.currentSlot;
            if (this.bestScore == n) {
                frameCount = currentSlot;
            }
            else if (currentSlot == -1) {
                frameCount = this.insertSortedEntry(array, n);
            }
            else {
                int frameCount = -1;
                for (int n2 = 0; n2 < frameIndices.length; ++n2) {
                    if (n > frameIndices[n2]) {
                        frameCount = n2 + 1;
                        break;
                    }
                }
                if (currentSlot != frameCount) {
                    if (currentSlot > frameCount) {
                        System.arraycopy(frameNames, frameCount - 1, frameNames, frameCount - 1 + 1, currentSlot - 1 - (frameCount - 1));
                        System.arraycopy(frameIndices, frameCount - 1, frameIndices, frameCount - 1 + 1, currentSlot - 1 - (frameCount - 1));
                        frameNames[frameCount - 1] = array;
                        frameIndices[frameCount - 1] = n;
                        this.frameCount = frameCount;
                    }
                }
                else {
                    this.frameCount = currentSlot;
                    frameIndices[currentSlot - 1] = n;
                }
            }
            this.columnCount = n;
            if (this.frameCount != -1) {
                this.bestScore = n;
                this.currentSlot = this.frameCount;
                this.saveGame(-1);
            }
        }
    }

    public final int insertSortedEntry(final char[] array, final int n) {
        for (int i = 0; i < frameIndices.length; ++i) {
            if (n <= frameIndices[i]) {
                continue;
            }
            System.arraycopy(frameNames, i, frameNames, i + 1, frameNames.length - i - 1);
            System.arraycopy(frameIndices, i, frameIndices, i + 1, frameIndices.length - i - 1);
            frameNames[i] = array;
            frameIndices[i] = n;
            return i + 1;
        }
        return -1;
    }

    public final byte[] collectUnusedIndices() {
        final byte[] array = new byte[ballSprite.getGroupCount()];
        int i = array.length;
        for (int j = 0; j < animator.entryCount; ++j) {
            final int c = ((BoardEntry) animator.entries[j]).slot;
            if (animator.entryStates[c] == 3 && !ballSprite.isGroupUsed(c)) {
                final int d_3 = ballSprite.getGroupIndex(c);
                if (array[d_3] == 0) {
                    array[d_3] = -1;
                    --i;
                }
            }
        }
        for (byte b = 0; b < array.length; ++b) {
            if (array[b] == 0 && ballSprite.groups[b].isFinished()) {
                array[b] = -1;
                --i;
            }
        }
        if (i > 0) {
            byte[] array2 = new byte[i];
            byte b2 = 0;
            for (byte b3 = 0; b3 < array.length; ++b3) {
                if (array[b3] == 0) {
                    array2[b2++] = b3;
                }
            }
            return array2;
        }
        return null;
    }

    public final boolean isFlagSet(int n) {
        final boolean b = (n & 0x8000000) != 0x0;
        n &= 0xF7FFFFFF;
        byte[] array;
        if (b) {
            array = cellFlags;
        }
        else {
            array = cellFlagsBackup;
        }
        if (!b || !this.isFlagSet(n)) {
            final boolean b2 = (array[n] & 0x1) != 0x0 && (array[n] & 0x4) == 0x0;
            if (b && b2) {
                final byte[] array2 = array;
                final int n2 = n;
                array2[n2] |= 0x2;
            }
            return b2;
        }
        return true;
    }

    public final void paintFrame(final Graphics graphics) {
        drawTiled(graphics, buttonSprite, 1, 0, healthX, canvasWidth, buttonSprite.frameHeight(1));
        drawTiled(graphics, buttonSprite, 0, 0, 0, canvasWidth, healthX);
        if (parentCanvas.stageTable.lookup(fontHeight2) > 1) {
            if (!dirty3 && hudPanel.isLastFrame()) {
                background.drawFrame(graphics, cursorIndex, menuY - this.background.offsetsX[0], healthX, false);
            }
            else if (eventCount > 1) {
                background.drawFrame(graphics, cursorIndex - 1, menuY - this.background.offsetsX[0], healthX, false);
            }
            if (!dirty3) {
                hudPanel.drawCurrent(graphics, menuY - this.background.offsetsX[0], healthX);
            }
        }
        iconSprite.drawFrame(graphics, 0, 0, healthX, false);
        iconSprite.drawFrame(graphics, 1, ammoY, healthX, false);
        drawTiled(graphics, headerBar, 2, 0, boardTopY, canvasWidth, headerBar.frameHeight(2));
        headerBar.drawFrame(graphics, 0, labelLeft, boardTopY, false);
        headerBar.drawFrame(graphics, 1, labelRight, boardTopY, false);
        graphics.setClip(0, curY, canvasWidth, boardTopY - curY);
        scrollBar.drawFrame(graphics, scrollBar.count, boardCenterX, curY, false);
        if (pendingAction == 0 && curY == selectedIndex) {
            arrowsSprite.drawFrame(graphics, 2, dropCount - arrowsSprite.offsetsX[2], bottomY - arrowsSprite.offsetsY[2], false);
            arrowsSprite.drawFrame(graphics, 3, centerY - arrowsSprite.offsetsX[3], bottomY - arrowsSprite.offsetsY[3], false);
        }
        graphics.setClip(0, 0, canvasWidth, screenHeight2);
    }

    public final void paintScreen(final Graphics graphics) {
        graphics.setColor(16173933);
        graphics.fillRect(0, 0, canvasWidth, screenHeight2);
        final TextRenderer p2 = activeText2;
        graphics.setClip(0, 0, canvasWidth, screenHeight2);
        final int i = p2.getType();
        final int j = p2.getFlags();
        if (!MarbleBoard.hasFlag(65536, j)) {
            this.paintFrame(graphics);
        }
        final int clipTopY = curY + cellWidth;
        switch (i) {
            case 1:
            case 4:
            case 8:
            case 128:
            case 1024: {
                graphics.setColor(0);
                graphics.setClip(0, curY, canvasWidth, boardTopY - curY);
                this.drawCenteredLines(graphics, p2, clipTopY);
                graphics.setClip(0, 0, canvasWidth, screenHeight2);
                if (MarbleBoard.hasFlag(131072, j)) {
                    int n = curY + comboX + 9 + 3;
                    final char[][] d = p2.getSubtitleLines();
                    if (d != null) {
                        for (int k = 0; k < d.length; ++k, n += cellSize) {
                            font.drawChars(graphics, d[k], 0, d[k].length, canvasWidth >> 1, n, 17);
                        }
                    }
                }
                final int cellCols = this.cellCols;
                if (p2.getItems() != null) {
                    final int cellRows = this.cellRows;
                    final int borderWidth = this.borderWidth;
                    final int contentWidth = getContentWidth();
                    int p3 = p2.getTotalLines();
                    visibleRows = (cellRows + 3) / cellSize;
                    int n3 = this.mode + this.toCellPosition(visibleRows) + this.gapAfter;
                    if (p3 >= visibleRows && n3 > cellRows) {
                        visibleRows--;
                        n3 -= cellSize;
                        this.setCellBounds(visibleRows, p3);
                    }
                    p2.setVisibleRows(visibleRows);
                    final int n5 = this.mode + this.toCellPosition(p3) + this.gapAfter;
                    int extraRows = 0;
                    if (p3 <= visibleRows && (p3 != visibleRows || n5 <= cellRows)) {
                        n3 = n5;
                        visibleRows = p3;
                    }
                    else if (cellRows - n3 < cellCount) {
                        if (cellCount > cellSize) {
                            if (cellCount > cellSize) {
                                extraRows = 2;
                            }
                        }
                        else {
                            extraRows = 1;
                        }
                        p3 += extraRows;
                        this.setCellBounds(visibleRows, p3);
                        visibleRows -= extraRows;
                        n3 -= cellSize * extraRows;
                    }
                    final int type = p2.getType();
                    final char[][][] items = p2.getItems();
                    final int top = cellCols + (cellRows - n3 >> 1);
                    final int min = Math.min(n3, boardTopY - top);
                    int y = top + this.mode;
                    graphics.setClip(0, top, borderWidth + contentWidth, min);
                    boolean canScrollForward = false;
                    boolean canScrollBack = false;
                    if (type != 128 && type != 1024) {
                        if (p3 > visibleRows) {
                            canScrollForward = true;
                            final int selectedLine = p2.getSelectedLine();
                            canScrollBack = true;
                            // keep the selected line roughly centred
                            if (this.mode + cellSize * selectedLine > n3 >> 1) {
                                final int n10 = selectedLine - (visibleRows >> 1);
                                Math.min(n10, p3 - visibleRows);
                                final int n11 = n10 * cellSize;
                                int n12 = (p3 - visibleRows - extraRows) * cellSize;
                                if (n11 < n12) {
                                    n12 = n11;
                                }
                                y -= n12;
                            }
                        }
                    }
                    else {
                        getCellX();
                        getCellY();
                        final int n4 = this.cellIndex * 7;
                        y -= this.spriteData[n4 + 0] * this.spriteData[n4 + 3];
                        canScrollBack = !this.isAtStart();
                        canScrollForward = !this.isAtEnd();
                    }
                    final int centerX = borderWidth + (contentWidth >> 1);
                    int row = 0;
                    int maxWidth = 0;
                    final int length = items.length;
                    for (; row < length && (curY != lastEvent || y + fontHeight <= top + min); y += items[row].length * cellSize, ++row) {
                        int highlight;
                        if (p2.getSelectedIndex() == row && (type == 1 || type == 4 || type == 8)) {
                            highlight = 1;
                        }
                        else {
                            highlight = 0;
                        }
                        if (type == 128) {
                            if (row != this.currentSlot - 1) {
                                highlight = 0;
                            }
                            else {
                                highlight = 1;
                            }
                        }
                        if (type != 1024 && highlight != 0) {
                            for (int n11 = 0; n11 < items[row].length; ++n11) {
                                maxWidth = Math.max(maxWidth, font.stringWidth(items[row][n11], 0, items[row][n11].length));
                            }
                            int n12;
                            if (this.coinsY + maxWidth + this.ammoX > contentWidth) {
                                n12 = contentWidth - this.coinsY - this.ammoX;
                            }
                            else {
                                n12 = maxWidth;
                            }
                            final int n13 = this.toCellPosition(items[row].length) - this.highlightInset;
                            final LevelScene highlightSprite = this.highlightSprite;
                            int l = y - this.mode;
                            final int topHeight = this.iconWidth;
                            final int boxX = centerX - (n12 >> 1);
                            final int bottomHeight = this.iconHeight;
                            if (topHeight > 0) {
                                drawSprites(graphics, highlightSprite, 0, 6, 3, boxX, l, n12, topHeight);
                                l += topHeight;
                            }
                            if (n13 > 0) {
                                drawSprites(graphics, highlightSprite, 2, 8, 5, boxX, l, n12, n13);
                                l += n13;
                            }
                            if (bottomHeight > 0) {
                                drawSprites(graphics, highlightSprite, 1, 7, 4, boxX, l, n12, bottomHeight);
                            }
                        }
                        graphics.setColor(0);
                        for (int n17 = y, n18 = 0; n18 < items[row].length; ++n18, n17 += cellSize) {
                            font.drawChars(graphics, items[row][n18], 0, items[row][n18].length, centerX, n17, 17);
                        }
                    }
                    graphics.setColor(0);
                    graphics.setClip(0, curY, canvasWidth, boardTopY - curY);
                    this.drawArrows(graphics, centerX - (this.pipTop >> 1), top, n3, canScrollBack, canScrollForward);
                    graphics.setClip(0, 0, canvasWidth, screenHeight2);
                }
                if (MarbleBoard.hasFlag(16384, j)) {
                    graphics.setColor(0);
                    final int n = cellCols + (this.cellRows + 3);
                    this.drawLines(graphics, this.helpLines, 0, this.helpLines.length, font, canvasWidth >> 1, n, 3, 273);
                }
                break;
            }
            case 2:
            case 256: {
                graphics.setColor(0);
                graphics.setClip(0, curY, canvasWidth, boardTopY - curY);
                this.drawCenteredLines(graphics, p2, clipTopY);
                graphics.setClip(0, 0, canvasWidth, screenHeight2);
                final int cellCols = this.cellCols;
                final int cellRows = this.cellRows;
                boolean canScrollBack;
                if (isAtStart()) {
                    canScrollBack = false;
                }
                else {
                    canScrollBack = true;
                }
                boolean canScrollForward;
                if (isAtEnd()) {
                    canScrollForward = false;
                }
                else {
                    canScrollForward = true;
                }
                final int borderWidth2 = this.borderWidth;
                final int contentWidth2 = getContentWidth();
                int rows = getCellY();
                int length2 = p2.getItems()[0].length;
                final int n = this.toCellPosition(rows);
                if (length2 > rows && cellRows - n < cellCount) {
                    int n21 = 0;
                    if (cellCount > cellSize) {
                        if (cellCount > cellSize) {
                            n21 = 2;
                        }
                    }
                    else {
                        n21 = 1;
                    }
                    length2 += n21;
                    this.setCellBounds(rows, length2);
                    rows -= n21;
                }
                final int min4 = Math.min(length2, rows);
                final int height = this.toCellPosition(min4);
                final int first = this.getCellX();
                final int top = cellCols + (cellRows - height >> 1);
                graphics.setClip(borderWidth2, top, contentWidth2, Math.min(height, boardTopY - top));
                final int centerX = borderWidth2 + (contentWidth2 >> 1);
                this.drawLines(graphics, p2.getItems()[0], first, first + min4, font, centerX, top, 3, 17);
                graphics.setClip(0, curY, canvasWidth, boardTopY - curY);
                this.drawArrows(graphics, centerX - (this.pipTop >> 1), top, height, canScrollBack, canScrollForward);
                graphics.setClip(0, 0, canvasWidth, screenHeight2);
                break;
            }
            case 16:
            case 32: {
                TextRenderer image;
                int n22;
                if (i == 32) {
                    image = this.animFont;
                    n22 = 0;
                }
                else {
                    image = null;
                    n22 = 16374651;
                }
                graphics.setColor(n22);
                graphics.fillRect(0, 0, canvasWidth, screenHeight2);
                image.draw(graphics, canvasWidth >> 1, screenHeight2 >> 1, 3);
                if (isDemo) {
                    drawTextLines(graphics, p2);
                }
                break;
            }
            case 64: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, canvasWidth, screenHeight2);
                defaultFont.draw(graphics, canvasWidth >> 1, screenHeight2 >> 1, 3);
                if (isDemo) {
                    drawTextLines(graphics, p2);
                }
                break;
            }
            case 512: {
                graphics.setColor(0);
                graphics.setClip(0, curY, canvasWidth, boardTopY - curY);
                this.drawCenteredLines(graphics, p2, clipTopY);
                graphics.setClip(0, 0, canvasWidth, screenHeight2);
                break;
            }
            default:
                break;
        }
        drawTitle(graphics, activeText, backupText);
    }

    private int drawCenteredLines(final Graphics graphics, final TextRenderer textRenderer, int n) {
        final char[][] d = textRenderer.getTitleLines();
        if (d != null) {
            final int height = cellSize * d.length - 3;
            n += cellHeight - height >> 1;
            for (int i = 0; i < d.length; ++i, n += cellSize) {
                font.drawChars(graphics, d[i], 0, d[i].length, canvasWidth >> 1, n, 17);
            }
        }
        return n;
    }

    private final void drawProgressBar(final Graphics graphics, final int n, final int n2) {
        final int computeSlope = this.computeSlope();
        final int n3 = (this.peekStack() != 1) ? this.getContentWidth() : canvasWidth;
        final int n4 = n3 * 1000 / 100;
        final int n5 = 1000 * 70 / 1000;
        final int n6 = n4 * n5 / 1000;
        final int n7 = canvasWidth - n6;
        final int n8 = n7 >> 1;
        final int n9 = n + 1;
        final int n10 = n2 * 4 / 1000;
        final int n11 = 0;
        graphics.setColor(0);
        graphics.drawRect(n8, n9, n6, n10 + n11);
        graphics.setColor(11206665);
        graphics.fillRect(n8 + 2, n9 + 2, MarbleBoard.mulFixed(n6 - 3 << 16, computeSlope) >> 16, n10 + n11 - 3);
    }

    // tiles frame n over the given rectangle, clipping the last column and row
    public static void drawTiled(final Graphics graphics, final LevelScene levelScene, final int n, final int curX, final int curY, final int n2, final int n3) {
        final int tileWidth = levelScene.frameWidth(n);
        final int tileHeight = levelScene.frameHeight(n);
        if (tileWidth != 0 && tileHeight != 0) {
            boolean clipHeight = false;
            boolean clipWidth = false;
            int cols = n2 / tileWidth;
            if (n2 % tileWidth != 0) {
                clipWidth = true;
                ++cols;
            }
            int rows = n3 / tileHeight;
            if (n3 % tileHeight != 0) {
                ++rows;
                clipHeight = true;
            }
            int drawHeight = tileHeight;
            int drawWidth = tileWidth;
            int x = curX;
            for (int col = 0; col < cols; ++col, x += tileWidth) {
                int y = curY;
                for (int row = 0; row < rows; ++row) {
                    if (clipWidth) {
                        drawWidth = Math.min(tileWidth, curX + n2 - x);
                    }
                    if (clipHeight) {
                        drawHeight = Math.min(tileHeight, curY + n3 - y);
                    }
                    levelScene.drawFrameScaled(graphics, n, x, y, drawWidth, drawHeight, false);
                    y += tileHeight;
                }
            }
        }
    }
}
