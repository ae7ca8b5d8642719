package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas implements PlayerListener, GameCallbacks, Runnable {
    private volatile int pendingCode;
    public volatile boolean running;
    private boolean paused;
    private long startTime;
    private Object bufferLock;
    private short[] spriteData;
    private Player[] players;
    private byte[] renderLock;
    private boolean suspended;
    private long lastTick;
    private int levelNumber;
    private int[] playParams;
    private byte[] cellFlags;
    private TextRenderer textBuilder;
    private int offsetX;
    private int animFrame;
    private int lives;
    private char[][] labelChars;
    private int[][] lineWidths;
    private char[][][] pageText;
    private int[] itemIds;
    private int[] itemCounts;
    private boolean ready;
    private int[] counterMax;
    private int[][] gridValues;
    private char[][] labels;
    private long chargeTime;
    private boolean[] playerActive;
    private char[][] textLines;
    private Vector eventQueue;
    private byte[][] soundBytes;
    private int tickCount;
    private StringBuffer textBuffer;
    private int[] playerIds;
    private Vector listItems;
    private int[] loopCounts;
    private Object lock;
    private int bonusCount;
    private int buttonIndex;
    private int buttonCount;
    private int halfCell;
    private int centerY;
    private int rowCount;
    private int columnCount;
    private int fontHeight3;
    private int cursorPos;
    private int delay;
    private int fontSize;
    private int idleTicks;
    private boolean alerted;
    private int[] barSizes;
    private int dangerIndex;
    private LevelScene[] enemySprites;
    private int shotCount;
    private int elapsedTime;
    private int turnCount;
    private int waitTicks;
    private int currentCount;
    private boolean busy;
    private int bonusTotal;
    private int elapsed;
    private int hintIndex;
    private int animTick;
    private int frameCount;
    private int scrollOffset;
    private int[] historyStack;
    private int stackTop;
    private int cellIndex;
    private int commandStep;
    private int pendingCommand;
    public TextRenderer font;
    public char[] charBuffer;
    public int originX;
    public int originY;
    public int lastEvent;
    public int curY;
    public int scrollStep;
    public int curPos;
    public int menuStyle;
    public int scrollLimit;
    public char[] errorText;
    public char[] fontK;
    public LevelScene arrowSprite;
    public LevelScene engine;
    public Board board;
    public int progress;
    public boolean finished;
    public int viewMode;
    public int viewParam;
    public boolean autoSave;
    public boolean autoTurn;
    public LevelScene cursorSprite;
    public int bonusValue;
    public int[] menuValues;
    public char[][] menuLabels;
    public boolean isDemo;
    public ActionPicker clock2;
    public TextRenderer overlay;
    public int nextScreen;
    public MarbleBoard animator;
    public int bonusAmount;
    public char[] inputText2;
    public char[] activeText;
    public char[] backupText;
    public int featureFlags;
    public long startTime2;
    public int screenWidth;
    public int screenHeight;
    public char[] iconChars;
    public DialogHandler dialogHandler;
    public LevelScene activeMenu;
    public String[] labelNames;
    public int bonusLevel;
    public int gameState;
    public int menuMode;
    public TextRenderer activeText2;
    public int counterValue;
    public int counterLimit;

    // Command 7 reads the loop count, 8 stores it, 101 reports whether the player is running.
    public final long handleCommand(int index, int arg1, long arg2) {
        if (this.isNonNegative(arg1)) {
            try {
                switch (index) {
                    case 7:
                        return this.loopCounts[arg1];
                    case 8:
                        if (arg2 == 0L) {
                            arg2 = 1L;
                        }
                        this.loopCounts[arg1] = (int) arg2;
                        break;
                    case 101: {
                        Player player = this.findPlayerById(arg1);
                        if (player != null && player.getState() != 400) {
                            player = null;
                        }
                        if (player == null) {
                            return 0L;
                        }
                        break;
                    }
                    default:
                        return -1L;
                }
                return 1L;
            }
            catch (Exception e) {}
        }
        return -1L;
    }

    // Releases the player; a running player stopped without reset is marked to resume later.
    private void stopPlayer(int index, boolean enabled) {
        Player p = this.findPlayerById(index);
        if (p != null) {
            int i = this.indexOfPlayer(p, false);
            if (p.getState() == 400) {
                if (!enabled) {
                    long startTime = p.getMediaTime();
                    this.handleCommand(6, index, startTime);
                }
                this.applyPlayerActions(p, 28);
                this.players[i] = null;

                if (enabled) {
                    this.handleCommand(6, index, 0L);
                    this.playerActive[i] = false;
                } else {
                    this.playerActive[i] = true;
                }
            } else {
                this.applyPlayerActions(p, 12);
                this.players[i] = null;
                this.handleCommand(6, index, 0L);
                this.playerActive[i] = false;
            }
        }
    }

    public final void drawTitle(final Graphics g, final char[] s, final char[] s2) {
        final int n = this.screenHeight - this.font.getHeight();
        g.setColor(0);
        if (s != null) {
            this.font.drawChars(g, s, 0, s.length, 1, n, 20);
        }
        if (s2 != null) {
            this.font.drawChars(g, s2, 0, s2.length, this.screenWidth - this.font.getWidth(s2, 0, s2.length) - 1, n, 20);
        }
    }

    public final void drawArrows(final Graphics graphics, final int n, final int n2, final int n3, final boolean b, final boolean b2) {
        final int counterLimit = this.counterLimit;
        if (b) {
            this.arrowSprite.drawFrame(graphics, 0, n - this.arrowSprite.offsetsX[0], n2 - 3 - this.counterLimit - this.arrowSprite.offsetsY[0], false);
            final int counterLimit2 = this.counterLimit;
        }
        if (b2) {
            this.arrowSprite.drawFrame(graphics, 1, n - this.arrowSprite.offsetsX[1], n2 + n3 + 3 - this.arrowSprite.offsetsY[1], false);
        }
    }

    public final void updateSpeed() {
        final int n = this.cellIndex * 7;
        final short n2 = this.spriteData[n + 0];
        final short n3 = this.spriteData[n + 4];
        final short n4 = this.spriteData[n + 1];
        final short n5 = (short)((n3 > n4) ? (n4 - 2) : n4);
        if (n2 < n3 - n4) {
            final short n6 = (short)Math.min(n2 + n5, n3 - n4);
            this.spriteData[n + 0] = n6;
        }
    }

    public static int binarySearch(final int[] array, final int x, int n, int n2) {
        while (true) {
            final int n3 = n;
            n = n3 + n2 >> 1;
            if (n3 >= n) {
                return n - 1;
            }
            if (array[n - 1] >= x) {
                if (array[n - 1] > x) {
                    n2 = n;
                    n = n3;
                }
                else {
                    n2 = n;
                }
            }
        }
    }

    public final boolean anyVisible(final int[] array) {
        for (int i = 0; i < array.length; ++i) {
            if (this.isFlagSet(array[i])) {
                return true;
            }
        }
        return false;
    }

    public final boolean advanceScroll() {
        if (this.curY > this.lastEvent) {
            this.curY -= 16;
            if (this.curY <= this.lastEvent) {
                this.curY = this.lastEvent;
                this.curPos = this.menuStyle;
                this.restoreText();
                return true;
            }
            this.curPos -= 16;
            return true;
        }
        return false;
    }

    private void updateTitle() {
        this.activeText = ((this.progress < this.currentCount) ? null : this.charBuffer);
    }

    public final char[] getShortName(final boolean b) {
        if (this.iconChars == null) {
            this.iconChars = new char[0];
        }
        char[] array = this.iconChars;
        if (b && array.length > 12) {
            array = new char[12];
            System.arraycopy(this.iconChars, 0, array, 0, 12);
            System.arraycopy("...".toCharArray(), 0, array, 9, 3);
        }
        return array;
    }

    public final TextRenderer flushTextBuilder() {
        final TextRenderer dialogText = this.textBuilder;
        this.textBuilder = null;
        if (this.eventQueue != null) {
            dialogText.setCount(this.eventQueue.size() / 2);
            for (int i = 0; i < this.eventQueue.size(); i += 2) {
                final int[] array = (int[]) this.eventQueue.elementAt(i + 1);
                dialogText.setLabel(i / 2, (char[][]) this.eventQueue.elementAt(i + 0), array[0]);
                dialogText.setValue(i / 2, array[1]);
            }
            this.eventQueue = null;
        }
        return dialogText;
    }

    private final char[][] buildLevelLabel() {
        final char[][] chars = new char[1][];
        chars[0] = Integer.toString(this.levelNumber).toCharArray();
        int n;
        if (this.hasFlag(1)) {
            n = 65678;
        } else {
            n = 65677;
        }
        return this.buildLines(TextRenderer.getString(n), chars);
    }

    public final TextRenderer buildMenu(final int n, final char[] array, final int n2, final char[] array2, final int n3) {
        int count = 0;
        setDialog(n, 128, TextRenderer.getString(51), array, n2, array2, n3);
        while (count < 10 && this.menuLabels[count] != null) {
            ++count;
        }
        for (int i = 0; i < count; ++i) {
            queueText(n, i + 1, this.formatHeader(i + 1, this.menuLabels[i], this.menuValues[i]), (char[][])null, -1);
        }
        return this.flushTextBuilder();
    }

    public static void showError(final int selectMessage) {
        TextRenderer.selectMessage(selectMessage);
        if (selectMessage != -1) {
            final char[] message = TextRenderer.getMessage(selectMessage);
            if (message != null) {
                MarbleBoard.showMessage(AppHolder.getMidlet(), new String(message));
                return;
            }
            MarbleBoard.init(AppHolder.getMidlet());
        }
        else {
            MarbleBoard.init(AppHolder.getMidlet());
        }
    }

    private void clearLines() {
        this.labelChars = null;
    }

    public final void reloadScreen() {
        this.showScreen(this.counterValue);
    }

    public final void restoreText() {
        this.backupText = this.fontK;
        this.activeText = this.errorText;
    }

    public final void saveText() {
        this.errorText = this.activeText;
        this.fontK = this.backupText;
        this.backupText = null;
        this.activeText = null;
    }

    public final void resetState() {
        this.animator.clearAll();
        this.clock2.resetActors();
        this.board.clearState();
        this.clearLines();
        this.shotCount = 0;
        this.dangerIndex = 0;
    }

    public MainCanvas() {
        this(false);
        this.busy = false;
        this.historyStack = new int[10];
        this.stackTop = 0;
    }

    public MainCanvas(final boolean flag1, final boolean flag2, final boolean flag3, final boolean flag4, final boolean flag5, final boolean flag6, final boolean flag7, final boolean flag8, final boolean flag9, final boolean flag10, final boolean flag11, final boolean flag12, final boolean flag13, final boolean flag14, final boolean flag15, final boolean flag16, final boolean flag17, final boolean flag18, final boolean flag19, final boolean flag20, final boolean flag21, final boolean flag22, final boolean flag23, final boolean flag24, final boolean flag25) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public MainCanvas(final boolean flag1, final boolean flag2, final boolean flag3, final boolean flag4, final boolean flag5, final boolean flag6, final boolean flag7, final boolean flag8, final boolean flag9, final boolean flag10, final boolean flag11, final boolean flag12, final boolean flag13, final boolean flag14, final boolean flag15, final boolean flag16) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public MainCanvas(final boolean flag1, final boolean flag2, final boolean flag3, final boolean flag4, final boolean flag5, final boolean flag6, final boolean flag7, final boolean flag8, final boolean flag9, final boolean flag10, final boolean flag11, final boolean flag12, final boolean flag13, final boolean flag14, final boolean flag15, final boolean flag16, final boolean flag17, final boolean flag18, final boolean flag19, final boolean flag20, final boolean flag21) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public MainCanvas(final boolean flag1, final boolean flag2, final boolean flag3, final boolean flag4, final boolean flag5, final boolean flag6, final boolean flag7, final boolean flag8, final boolean flag9, final boolean flag10, final boolean flag11, final boolean flag12, final boolean flag13) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        this.pendingCommand = -1;
        this.commandStep = 0;
        this.listItems = new Vector();
        this.labels = new char[3][];
        this.initCounters();
        this.setLabelText("#7377");
        this.setLabelText("#3767");
        this.setLabelText("#2006");
        this.running = true;
    }

    public MainCanvas(final boolean flag1, final boolean flag2, final boolean flag3, final boolean flag4, final boolean flag5, final boolean flag6, final boolean flag7, final boolean flag8, final boolean flag9) {
        this(false, false, false, false, false);
        this.enemySprites = new LevelScene[40];
    }

    public MainCanvas(final boolean flag1, final boolean flag2, final boolean flag3, final boolean flag4, final boolean flag5, final boolean flag6, final boolean flag7, final boolean flag8, final boolean flag9, final boolean flag10, final boolean flag11, final boolean flag12, final boolean flag13, final boolean flag14, final boolean flag15) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public MainCanvas(final boolean flag1, final boolean flag2, final boolean flag3, final boolean flag4, final boolean flag5, final boolean flag6, final boolean flag7, final boolean flag8, final boolean flag9, final boolean flag10, final boolean flag11) {
        this(false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public MainCanvas(final boolean flag1, final boolean flag2, final boolean flag3) {
        this(false, false, false, false, false, false, false);
        this.isDemo = true;
    }

    public final void pauseGame() {
        synchronized (this.renderLock) {
            if (this.startTime2 == -1L) {
                this.startTime2 = System.currentTimeMillis();
            }
            if (this.lock != null) {
                synchronized (this.lock) {
                    this.setAllPlayers(true);
                }
            }
            if (this.running && this.pendingCode != 2) {
                this.pendingCode = 1;
            }
        }
    }

    public final void resumeGame() {
        if (this.lock != null) {
            synchronized (this.lock) {
                this.setAllPlayers(false);
            }
        }
    }

    private void setLayout(final int n, final boolean b) {
        if (this.isNonNegative(n)) {
            synchronized (this.lock) {
                this.stopPlayer(n, b);
            }
        }
    }

    public void playerUpdate(Player player, final String s, final Object o) {
        if (s == "endOfMedia") {
            int j = this.indexOfPlayer(player, true);
            int i = this.indexOfPlayer(player, false);

            this.stopPlayer(j, true);
            if (j >= 0) {
                int m = (int)this.handleCommand(7, j, 0L);
                if (m > 0) {
                    --m;
                }
                if (m != 0) {
                    this.handleCommand(8, j, (long)m);
                    this.playSound(j, this.playParams[i]);
                }
            }
        }
    }

    public static String formatNumber(long value, final char[] pattern,
            final String prefix, final char[] positiverefix,
            final char[] negativerefix, final char matchpos,
            final char matchnegative) {
        final String intstring = new String(new char[] {'0', '#', matchpos,
                matchnegative });
        final String positivestring = new String(positiverefix);
        final String negativestring = new String(negativerefix);
        int i = 0;
        int k = 0;
        long l = 0;
        int i1 = pattern.length;
        final StringBuffer ret = new StringBuffer(i1 + 1 + 1);
        for (int j1 = 0; j1 < pattern.length; j1++) {
            int k1 = k - 1;
            final char c = pattern[j1];
            if (intstring.indexOf(c) >= 0) {
                if (i == 0) {
                    i = 1;
                    k = j1;
                }
                if (j1 == (pattern.length - 1)) {
                    k1 = j1;
                }
            } else if (i == 1) {
                k1 = j1 - 1;
                i = 2;
            }
            if (k1 >= k) {
                if (value >= 0) {
                    l = value;
                } else {
                    l = -value;
                }
                boolean flag = false;
                final StringBuffer temp = new StringBuffer(k1 - k + 1);
                for (; k1 >= k && !flag; k1--) {
                    final char c3 = pattern[k1];
                    if (c3 == matchpos || c3 == matchnegative) {
                        if (k1 > k && (l > 0 || pattern[k1 - 1] == '0')) {
                            temp.insert(0, c3);
                        }
                    } else if (c3 != '0' && l <= 0) // skipping zeros
                    {
                        flag = true;
                    } else {
                        temp.insert(0, (char) ('0' + l % 10));
                        l /= 10;
                    }
                }

                ret.append(temp.toString());
            }
            if (i == 0 || i == 2) {
                if (c == ' ' || value >= 0 && positivestring.indexOf(c) >= 0
                        || value < 0 && negativestring.indexOf(c) >= 0) {
                    ret.append(c);
                } else {
                    if (c == 164 && !prefix.equals("")) {
                        ret.append(prefix);
                    }
                }
            }
        }
        if (ret.length() == 0 || ret.length() == 1 && !prefix.equals("")) {
            ret.append('0');
        }
        return ret.toString();
    }

    public final char[] formatHeader(final int n, final char[] array, final int n2) {
        final StringBuffer sb = new StringBuffer();
        sb.append(n);
        sb.append(TextRenderer.getString(65694));
        sb.append(" ");
        final StringBuffer sb2 = new StringBuffer();
        if (array.length > 6) {
            sb2.append(array, 0, 6);
            sb2.append(TextRenderer.getString(65));
        }
        else if (array.length != 0) {
            sb2.append(array, 0, array.length);
        }
        sb.append(sb2.toString().toCharArray());
        sb.append(" ");
        sb.append(TextRenderer.getString(65693));
        sb.append(" ");
        sb.append(n2);
        return sb.toString().toCharArray();
    }

    private static char[] padNumber(final int n) {
        if (n < 10) {
            return new StringBuffer().append("0").append(n).toString().toCharArray();
        }
        return new StringBuffer().append("").append(n).toString().toCharArray();
    }

    private char[] formatLabel(final char[] array, final int n) {
        final StringBuffer sb = new StringBuffer();
        sb.append(array);
        sb.append(" ");
        sb.append(formatNumber(n, TextRenderer.getString(123), "", TextRenderer.positiveChars, TextRenderer.negativeChars, ',', '.'));
        return sb.toString().toCharArray();
    }

    public final char[][] buildLines(final char[] array, final char[][] array2) {
        return wrapText(this.font, array, this.getContentWidth(), array2);
    }

    public final void setMenu(final int nextScreen, final LevelScene menu, final String s, final int n) {
        this.activeMenu = menu;
        this.showScreen(this.nextScreen);
    }

    public final void setOptions(final int n, final String[] labelNames) {
        int screen;
        if (labelNames.length == 0) {
            screen = 50;
        }
        else {
            this.labelNames = labelNames;
            screen = 51;
        }
        this.showScreen(screen);
    }

    private final void handleRetry() {
        if (this.menuMode == 2) {
            int screen;
            if (this.counterValue != 39) {
                if (this.counterValue != 40) {
                    return;
                }
                screen = 39;
            }
            else {
                screen = 40;
            }
            this.showScreen(screen);
        }
    }

    public final void handleKey(final int n) {
        switch (n) {
            case 27: {
                if (!this.finished && this.gameState == 5 && (this.hasSelectableItem() || this.hasAnyUnlock())) {
                    this.replaceTop(12);
                    return;
                }
                break;
            }
            case 28:
                break;
            default:
                return;
        }
        this.resetViewState();
        int screen;
        if (!this.finished) {
            if (this.gameState != 5) {
                screen = 13;
            }
            else if (this.progress >= 30) {
                this.advanceTurn();
                screen = 4;
            }
            else if (!this.engine.hasStepAt(this.engine.pathIndex)) {
                screen = 13;
            }
            else {
                this.advanceTurn();
                screen = 3;
            }
        }
        else {
            screen = 3;
        }
        this.replaceTop(screen);
    }

    public final void handleAction(final int n) {
        switch (n) {
            case 36: {
                this.dialogHandler.close();
                this.dialogHandler = new DialogHandler();
                switch (this.nextScreen) {
                    case 37:
                        this.dispatchSoftKey(-1, -1);
                        return;
                    case 39:
                    case 40:
                        this.showMessageWithIcon(-1, (String)null, -1);
                        return;
                    case 44:
                        this.requestEquip(-1);
                        return;
                    case 48:
                        this.requestSkill(-1);
                        return;
                    case 51:
                        this.requestBuy(-1);
                        return;
                    case 57:
                        this.requestSell(-1);
                        return;
                    default:
                        return;
                }
            }
            default:
                break;
        }
    }

    public final void setFlag(final int n) {
        if (!this.hasSetFlags()) {
            this.alerted = false;
            LevelScene.startTimer(11);
        }
        this.dangerIndex |= 1 << n;
        this.counterMax[n] = 0;
    }

    public final int popStack(final boolean b) {
        --this.stackTop;
        if (b) {
            this.advanceState(this.historyStack[this.stackTop + 1], this.historyStack[this.stackTop]);
        }
        return this.historyStack[this.stackTop];
    }

    public final int getIndex(final boolean b) {
        int n;
        if (!b) {
            n = this.elapsedTime;
        }
        else {
            n = this.delay;
        }
        return n;
    }

    public final void resetPlayers() {
        if (this.players != null) {
            for (int i = 0; i < this.players.length; ++i) {
                this.playerActive[i] = false;
                if (this.playerIds[i] != -1) {
                    this.setLayout(this.playerIds[i], true);
                }
            }
        }
    }

    private final void setAllPlayers(final boolean b) {
        if (!b) {
            if (this.players != null) {
                for (int i = 0; i < this.players.length; ++i) {
                    if (this.playerActive[i]) {
                        this.playSound(this.playerIds[i], this.playParams[i]);
                        this.playerActive[i] = false;
                    }
                }
            }

            return;
        }
        if (this.players != null) {
            for (int j = 0; j < this.players.length; ++j) {
                if (this.playerIds[j] != -1) {
                    this.setLayout(this.playerIds[j], false);
                }
            }
        }
    }

    public final void markFlags() {
        for (int i = 0; i < 23; ++i) {
            if (this.cellFlags[i] != 0) {
                final byte[] cellFlags = this.cellFlags;
                final int n = i;
                cellFlags[n] = (byte)(cellFlags[n] | 0x2);
            }
        }
    }

    public final void resetGroups() {
        for (int i = 0; i < 13; ++i) {
            LevelScene.resumeTimer(i);
        }
        this.pushStack(9);
    }

    public final void resetMenus() {
        for (int i = 0; i < 5; ++i) {
            this.clearCounter(i);
        }
    }

    private void processScreen() {
        final int n = this.activeText2.getActions()[this.activeText2.getCursor()];
        if (n != -3) {
            if (n == -1) {
                this.onScreenAction(this.activeText2, this.counterValue);
            } else {
                this.showScreen(n);
            }
        }
    }

    public final void showScreen(final int counterValue) {
        final int previousScreen = this.counterValue;
        this.counterValue = counterValue;
        this.lastTick = 0L;
        this.chargeTime = 0L;
        this.activeText2 = this.createScreen(counterValue, previousScreen);
        this.activeText2.setScreenId(this.counterValue);
        this.activeText = this.activeText2.getTitle();
        this.backupText = this.activeText2.getBody();
        if (counterValue != previousScreen) {
            this.enterScreen(this.activeText2, counterValue);
        }
    }

    public final boolean matchesValue(final int n, final int n2) {
        this.incrementCounter(n);
        if (this.barSizes[n] == n2) {
            this.clearCounter(n);
            return true;
        }
        return false;
    }

    public final boolean hasFlag(final int n) {
        return (this.featureFlags & n) > 0;
    }

    public final boolean hasSound(final int n) {
        return this.soundBytes[n] != null;
    }

    public final boolean isSet(final int n) {
        return (this.dangerIndex & 1 << n) != 0x0;
    }

    private boolean isEnabled(final int n) {
        return (this.elapsed & 1 << n) != 0x0;
    }

    private boolean isVisible(final int n) {
        return (this.shotCount & 1 << n) != 0x0;
    }

    private boolean hasVisible() {
        return this.shotCount != 0;
    }

    private boolean hasSetFlags() {
        return this.dangerIndex != 0;
    }

    public final boolean isAtStart() {
        return this.cellIndex == -1 || this.spriteData[this.cellIndex * 7 + 0] == 0;
    }

    public final boolean isAtEnd() {
        if (this.cellIndex != -1) {
            final int n = this.cellIndex * 7;
            if (this.spriteData[n + 0] < this.spriteData[n + 4] - this.spriteData[n + 1]) {
                return false;
            }
        }
        return true;
    }

    public final boolean deleteLastChar2() {
        if (this.inputText2.length != 0) {
            final char[] inputText2 = new char[this.inputText2.length - 1];
            System.arraycopy(this.inputText2, 0, inputText2, 0, this.inputText2.length - 1);
            this.inputText2 = inputText2;
            this.reloadScreen();
            return true;
        }
        return false;
    }
}
