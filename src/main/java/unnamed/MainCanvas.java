package unnamed;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MainCanvas
extends GameCanvas
implements PlayerListener,
ActionHandler,
Runnable {
    /**
     * Pause handshake state, read and written under pauseLock: 0 running, 1 pause requested, 2
     * game thread blocked in its wait, 3 resume arrived before the thread reached its wait.
     */
    private volatile int pauseState;
    public volatile boolean running;
    /**
     * Each pair is one navigation key index from setKeyState and one digit index (0–9), so the
     * same action works on either key. This one is index 14 and digit 5.
     */
    public static final int[] keysConfirm = new int[]{14, 5};
    /**
     * Index 17 and digit 4. Level select steps back with it, and horizontal scroll spans decrease
     * with it.
     */
    public static final int[] backKeys = new int[]{17, 4};
    /**
     * Index 18 and digit 6. Level select steps forward with it, and horizontal scroll spans
     * increase with it.
     */
    public static final int[] keysLeft = new int[]{18, 6};
    /**
     * Index 15 and digit 2. List screens move the selection to the previous row with it, and
     * vertical spans decrease with it.
     */
    public static final int[] keysDown = new int[]{15, 2};
    /**
     * Index 16 and digit 8. List screens move the selection to the next row with it, and vertical
     * spans increase with it.
     */
    public static final int[] keysFire = new int[]{16, 8};
    /**
     * The four directions in order +x, +y, -x, -y. boundsX and boundsY are sized from these
     * arrays.
     */
    public static int[] dirX = new int[]{1, 0, -1, 0};
    public static int[] dirY = new int[]{0, 1, 0, -1};
    /**
     * Rows that fit in the current list. paintScreen recomputes it on every paint.
     */
    public static int activeScreen;
    private boolean paused;
    private int pendingAction;
    private long frameStart;
    private Object keyStateLock;
    /**
     * Scroll records of 7 shorts each, 35 in all, so at most 5 records. spanIndex picks the
     * current record and is -1 before the first one is pushed.
     */
    private short[] scrollSpans;
    private LevelScene pyramid;
    private Player[] players;
    private Thread gameThread;
    private byte[] pauseLock;
    private boolean dirty2;
    private long lastTick;
    private int holdCountdown;
    private LevelScene pyramidStage;
    private int[] slotPriorities;
    /**
     * Live key states, one byte per key index 0–22. The event thread writes them under
     * keyStateLock. Game code reads frameKeyStates, the copy taken once per frame in run().
     */
    private byte[] keyStates;
    private TextRenderer screenBuilder;
    private int cameraX;
    private int cameraY;
    private int cursorPos;
    private char[][] labelChars;
    private int[][] popupPositions;
    private char[][][] popupLines;
    private int[] popupAges;
    private int[] levelStats;
    private boolean timerHighlighted;
    private boolean[][] awardFlags;
    private boolean[] enabledFlags;
    private boolean scoreBoxCheat;
    private int[] counters;
    private int[] markerAges;
    private int[][] markerPositions;
    private char[][] debugTexts;
    private long chargeTime;
    private byte[] frameKeyStates;
    private LevelScene levelInfo;
    private int stageFrame;
    private boolean[] slotPaused;
    private boolean hasCatalogUrl;
    private char[][] hints;
    private Vector queuedItems;
    private boolean lowerCase;
    private byte[][] soundBytes;
    private int menuY;
    private int selectedIndex;
    private boolean multiTapActive;
    private String[] soundTypes;
    private StringBuffer textBuffer;
    private boolean canSaveSettings;
    private int baseY;
    private int[] slotSounds;
    private Vector listItems;
    private boolean gameLoaded;
    private int[] soundLoopCounts;
    private int bottomY;
    private Object soundLock;
    private int dropCount;
    private int centerY;
    private int levelDigitsY;
    private int levelCursorX;
    private int levelCursorY;
    private int firstSlotX;
    private int halfCursorWidth;
    private int levelCursorWidth;
    private int levelSlotWidth;
    private int levelTextY;
    private int rowCount;
    private int columnCount;
    private int delay;
    private int hudTextY;
    private int timerIconX;
    private int timerIconY;
    private int idleTicks;
    private int hudTopHeight;
    private int timerTextX;
    private boolean markersHidden;
    private int[] tipAges;
    private int[][] tipPositions;
    private int[] stepCounters;
    private LevelScene activeLayout;
    private int barOffset;
    private LevelScene dangerSprite;
    private int activeMarkers;
    private LevelScene dangerSpriteAlt;
    private LevelScene hudBar;
    private LevelScene[] movers;
    private int moverCount;
    private int boardLeft;
    private int boardMid;
    private int boardBottom;
    private int visibleTips;
    private int boardRight;
    private int boardTop;
    private int levelScore;
    private int animFrame;
    private int blinkTimer;
    private int boardY;
    private int screenHeight;
    private int animSpeed;
    private int menuCount;
    private int selectedLevel;
    private boolean busy;
    private int stageNumber;
    /**
     * Ring buffer of load step ids. loadQueueHead is the next step and loadQueueCount the number
     * waiting. loadQueueTotal counts the steps queued since the buffer was last empty.
     */
    private int[] loadQueue;
    private int loadQueueHead;
    private boolean stageChanged;
    private int loadQueueCount;
    private boolean leavingLevelSelect;
    private int loadQueueTotal;
    private int menuTop;
    private int buttonIndex;
    private int currentLevel;
    private int armedTips;
    private int hintY;
    private int barHeight;
    private int boxHeight;
    private int bonusCount;
    private int barWidth;
    private int scoreX;
    private int frameDelay;
    private int animStep;
    private int rightCornerX;
    private int buttonCount;
    private int multiTapKey;
    private int multiTapTimeout;
    private int nextStage;
    private MainCanvas parentCanvas;
    /**
     * Stack of view ids with the current view on top. It holds 10 entries and starts with view 0.
     */
    private int[] historyStack;
    private int stackTop;
    private int charIndex;
    private String[] cheatCodes;
    private int spanIndex;
    private String[] codeStrings;
    private int longestCode;
    private TextRenderer topbarFont;
    private int pendingCommand;
    private TextRenderer timerDigitsFont;
    private int cursorBlinkTime;
    private TextRenderer popupTextFont;
    private int frames;
    private TextRenderer storyFont;
    private TextRenderer publisherLogo;
    private TextRenderer splashImage;
    private int returnScreen;
    public TextRenderer font;
    public char[] okLabel;
    public LevelScene stoneBottom;
    public LevelScene menuBackground;
    public LevelScene trees;
    public int boardTopY;
    public int boardCenterX;
    public int borderWidth;
    public int panelTargetY;
    public int labelLeft;
    public int labelRight;
    public int panelY;
    public int bottomEdge;
    public int statusX;
    public int curPos;
    public int menuStyle;
    public int boxTopHeight;
    public int boxBottomHeight;
    public int itemPadTop;
    public int pendingCount;
    public int itemPadBottom;
    public int itemBoxHeight;
    public int boxPadLeft;
    public int boxPadRight;
    public int rightIconX;
    public int menuFooterY;
    public int fontHeight;
    public int comboX;
    public char[] backLabel;
    public char[] selectLabel;
    public char[] yesLabel;
    public char[] noLabel;
    public char[] quitLabel;
    public char[] menuLabel;
    public char[] clearLabel;
    public char[] continueLabel;
    public char[] cancelLabel;
    public char[] moreLabel;
    public char[] savedLeftLabel;
    public char[] savedRightLabel;
    public char[] nameText;
    public char[][] levelTexts;
    public char[] buttonText;
    public char[][] dialogLines;
    public char[][] menuLines;
    public LevelScene stonePanel;
    public LevelScene arrowsSprite;
    public LevelScene highlightSprite;
    public LevelScene engine;
    public Board board;
    public LevelScene boardSprite;
    public NetState net;
    public PyramidBlocker[] blockers;
    public ScorpionAttack scorpion;
    public LevelScene[] foregroundSprites;
    public char[][] labelTable;
    public int levelChoice;
    public int levelsReached;
    public boolean isReplay;
    public int lapCount;
    public int checkpointCount;
    public int currentCol;
    public int hitCount;
    public int animFrames;
    public int levelTimeLimit;
    public int score;
    public boolean levelLost;
    public boolean exiting;
    public LevelScene tutorialSprite;
    public int[] boundsX;
    public int[] boundsY;
    public Image hudImage;
    public int cellWidth;
    public int cellHeight;
    public int listAreaTop;
    public int listAreaHeight;
    public int cellCount;
    public int[] highScores;
    public char[][] highScoreNames;
    public int newEntryRank;
    public int playerBest;
    public int playerRank;
    public boolean animating;
    public TextRenderer licensorImage;
    public boolean isDemo;
    public char[][] helpLines;
    public RandomMotion random;
    public ActionPicker picker;
    public TextRenderer bouncers;
    public int awaitedScreen;
    public LevelScene arrowSprite;
    public LevelScene ballSprite;
    public PlayerController shooter;
    public MarbleBoard marbles;
    public int maxNameLength;
    public char[][] keyChars;
    public char[] allowedChars;
    public char[] inputText;
    public char[] passwordText;
    public boolean cursorVisible;
    public char[] leftSoftLabel;
    public char[] rightSoftLabel;
    public TextRenderer gaugeFont;
    public Image gaugeImage;
    public Graphics backBuffer;
    /**
     * Bit 1 is the sound setting. It is written to the settings record and gates playSound.
     */
    public int featureFlags;
    /**
     * Start of the current pause in ms, or -1 when the game is not paused.
     */
    public long pauseTime;
    public int canvasWidth;
    public int canvasHeight;
    public Image footerImage;
    public boolean canRestart;
    public int iconIndex;
    public char[] iconChars;
    public boolean confirmed;
    public DialogHandler dialogHandler;
    public ActionHandler listener;
    public char[] messageText;
    public int dialogIcon;
    public LevelScene activeMenu;
    public String[] labelNames;
    public int submittedScore;
    public int submittedLevel;
    public int queuedScore;
    public int gameState = 1; // as at a level's start (setState(1)) until a level is in play
    /**
     * Community code read from the descriptor in load step 10: -1 for none, else 1 or 2. Any value
     * above 0 enables the online screens (hasUpgradeCredits), and 2 adds the password field.
     */
    public int lives;
    public int lineHeight;
    public TextRenderer currentScreen;
    public int pipTop;
    public int maxChars;
    public int currentScreenId;
    public int tickCount;

    static {
        int[] nArray = new int[2];
        nArray[0] = 19;
        nArray[1] = 20;
    }


    /**
     * Builds the screen for screenId. Which set of screens applies depends on the current view:
     * menu-like views, pause (9), level summaries (11 and 12), or the kept splash screen (16).
     * fromScreen equal to screenId means a refresh of the shown screen, and many paged screens
     * then only swap between More and OK. Unknown ids return the current screen unchanged. At the
     * end, a change of screen type pushes or pops a scroll span.
     */
    public final TextRenderer openScreen(int screenId, int fromScreen) {
        int currentState = peekStack();
        TextRenderer current = this.currentScreen;
        TextRenderer menu = null;
        if (currentState != 6 && currentState != 13 && currentState != 18 && currentState != 1 && currentState != 15 && currentState != 14 && currentState != 2 && currentState != 3
                && currentState != 4 && currentState != 5 && currentState != 7 && currentState != 8 && currentState != 17) {
            if (currentState != 9) {
                if (currentState != 11 && currentState != 12) {
                    if (currentState == 16) {
                        setDialog(2, 2, TextRenderer.getText(4), null, -3, null, -3);
                        queueText(2, 0, TextRenderer.getText(1), null, -1);
                        menu = flushTextBuilder();
                    }
                } else {
                    char[][] args = new char[3][];
                    // Summary titles get the level number, pathIndex + 1, as their argument.
                    args[0] = new StringBuffer().append("").append(engine.pathIndex + 1).toString().toCharArray();
                    switch (screenId) {
                        case 27:
                            {
                                int titleId;
                                // gameState 5 means the level was won (title 131244); any other
                                // state uses the loss title.
                                if (gameState != 5) {
                                    titleId = 131245;
                                } else {
                                    titleId = 131244;
                                }
                                char[][] noArgs = null;
                                setDialog(screenId, 1024, initializeLabels(this.font, TextRenderer.getText(titleId), getInnerWidth(), args)[0], this.okLabel, -2, this.menuLabel, -1);
                                int first = computeBonus();
                                int second = getTimeBonus();
                                int third = getDistanceBonus();
                                int difference = getStat(7) - getStat(4);
                                // The total is everything scored in this level (stat 7) plus the
                                // three bonuses. For example, stat 7 of 3000 with bonuses of 1125,
                                // 2000 and 1500 gives 7625. The last row shows stat 7 minus stat
                                // 4.
                                int total = getStat(7) + first + second + third;
                                queueText(screenId, 0, formatLabel(TextRenderer.getText(131251), total), noArgs, -1);
                                int row = 0 + 1;
                                // Only a first-run win adds the saved-total row, and the rows
                                // after it move down by one.
                                if (!isReplay && titleId == 131244) {
                                    row++;
                                    queueText(screenId, 1, formatLabel(TextRenderer.getText(131252), getIndex(true)), noArgs, -1);
                                }
                                int nextRow = row + 1;
                                queueText(screenId, row, formatLabel(TextRenderer.getText(131246), getStat(4)), noArgs, -1);
                                queueText(screenId, nextRow, formatLabel(TextRenderer.getText(131247), first), noArgs, -1);
                                int lastRow = nextRow + 1;
                                queueText(screenId, lastRow, formatLabel(TextRenderer.getText(131248), second), noArgs, -1);
                                lastRow++;
                                queueText(screenId, lastRow, formatLabel(TextRenderer.getText(131249), third), noArgs, -1);
                                queueText(screenId, lastRow + 1, formatLabel(TextRenderer.getText(131250), difference), noArgs, -1);
                                menu = flushTextBuilder();
                                break;
                            }
                        case 28:
                            {
                                int row = 0;
                                setDialog(screenId, 1024, initializeLabels(this.font, TextRenderer.getText(134), getInnerWidth(), args)[0], this.okLabel, -2, this.menuLabel, -1);
                                if (hasAnyFlag()) {
                                    char[][] noArgs = null;
                                    int award = 0;
                                    int lastAward = -1;
                                    queueText(screenId, 0, TextRenderer.getText(132), noArgs, -1);
                                    row = 0 + 1;
                                    // lastAward is found first, so the blank line after each entry
                                    // can be left off the last one.
                                    for (; award < 13; award++) {
                                        if (hasAward(award, 0)) {
                                            lastAward = award;
                                        }
                                    }
                                    if (lastAward != -1) {
                                        for (int awardIndex = 0; awardIndex < 13; awardIndex++) {
                                            if (hasAward(awardIndex, 0)) {
                                                StringBuffer buffer = new StringBuffer();
                                                buffer.append(TextRenderer.getText(80 + awardIndex));
                                                buffer.append(" :");
                                                queueText(screenId, row, buffer.toString().toCharArray(), noArgs, -1);
                                                char[] cheatText = TextRenderer.getText(106 + awardIndex);
                                                int itemRow = row + 1;
                                                int awardNumber = awardIndex + 1;
                                                StringBuffer placeholder = new StringBuffer().append("TEXT_AWARD_")
                                                        .append(awardNumber)
                                                        .append("_LUXOR_4_CHEAT_Placeholder_for_PC_cheat_strings_to_be_replaced_by_the_weaver_one_hundred_and_twenty_eight_character");
                                                // One-digit award numbers get a trailing '_' and
                                                // two-digit numbers none, so the placeholder has the
                                                // same length for both.
                                                String padding;
                                                if (awardNumber >= 10) {
                                                    padding = "";
                                                } else {
                                                    padding = "_";
                                                }
                                                char[] placeholderChars = placeholder.append(padding).toString().toCharArray();
                                                char[][] descriptionArgs;
                                                long points;
                                                // Awards 1–3 name their score threshold (100, 1000,
                                                // 2500), formatted with number pattern 123.
                                                switch (awardIndex) {
                                                    case 1:
                                                        points = 100;
                                                        descriptionArgs = new char[1][];
                                                        descriptionArgs[0] = formatNumber(points, TextRenderer.getText(123), "", TextRenderer.positivePrefix, TextRenderer.negativePrefix, ',', '.')
                                                                .toCharArray();
                                                        break;
                                                    case 2:
                                                        descriptionArgs = new char[1][];
                                                        points = 1000;
                                                        descriptionArgs[0] = formatNumber(points, TextRenderer.getText(123), "", TextRenderer.positivePrefix, TextRenderer.negativePrefix, ',', '.')
                                                                .toCharArray();
                                                        break;
                                                    case 3:
                                                        points = 2500;
                                                        descriptionArgs = new char[1][];
                                                        descriptionArgs[0] = formatNumber(points, TextRenderer.getText(123), "", TextRenderer.positivePrefix, TextRenderer.negativePrefix, ',', '.')
                                                                .toCharArray();
                                                        break;
                                                    default:
                                                        descriptionArgs = noArgs;
                                                        break;
                                                }
                                                int line = 0;
                                                StringBuffer description = new StringBuffer();
                                                char[][] descriptionLines = initializeLabels(this.font, TextRenderer.getText(93 + awardIndex), getInnerWidth(), descriptionArgs);
                                                while (line < descriptionLines.length) {
                                                    description.append(descriptionLines[line]);
                                                    line++;
                                                    description.append("\n");
                                                }
                                                // The cheat text is shown only when it differs from the build placeholder.
                                                int customized = 0;
                                                // The cheat text is considered only for awards also
                                                // held in group 2.
                                                if (hasAward(awardIndex, 2)) {
                                                    if (cheatText.length == placeholderChars.length) {
                                                        for (int position = 0; position < placeholderChars.length; position++) {
                                                            if (cheatText[position] != placeholderChars[position]) {
                                                                customized = 1;
                                                                break;
                                                            }
                                                        }
                                                    } else {
                                                        customized = 1;
                                                    }
                                                }
                                                if (customized != 0) {
                                                    description.append(cheatText);
                                                    description.append("\n");
                                                }
                                                if (awardIndex < lastAward) {
                                                    description.append("\n");
                                                }
                                                row = itemRow + 1;
                                                queueText(screenId, itemRow, description.toString().toCharArray(), noArgs, -1);
                                            }
                                        }
                                    }
                                }
                                // The level's pending item follows the awards. args[0] starts it
                                // with a line break only when other rows come before it.
                                if (hasSelectableItem()) {
                                    int world = engine.cachedLevel.state;
                                    StringBuffer prefix = new StringBuffer().append("");
                                    String separator;
                                    if (row <= 0) {
                                        separator = "";
                                    } else {
                                        separator = "\n";
                                    }
                                    args[0] = prefix.append(separator).toString().toCharArray();
                                    args[1] = TextRenderer.getText(124 + world);
                                    // The level shown for the item is board.getLevel(world) + 1.
                                    args[2] = new StringBuffer().append("").append(board.getLevel(world) + 1).toString()
                                            .toCharArray();
                                    queueText(screenId, row, TextRenderer.getText(133), args, -1);
                                }
                                menu = flushTextBuilder();
                                break;
                            }
                        default:
                            menu = current;
                            break;
                    }
                }
            } else {
                switch (screenId) {
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        menu = buildMenu(screenId, fromScreen);
                        break;
                    case 53:
                        {
                            // Pause menu rows: value 0 resume, 1 restart (only when canRestart), 2
                            // sound, 3 help, 4 quit. Rows with a target open that screen directly.
                            setDialog(53, 1, TextRenderer.getText(4), selectLabel, -2, this.backLabel, -1);
                            char[][] noArgs = null;
                            queueText(53, 0, TextRenderer.getText(3), noArgs, -1);
                            if (canRestart) {
                                queueText(53, 1, TextRenderer.getText(76), noArgs, 54);
                            }
                            int soundText;
                            // The sound row shows the action available: text 17 while sound is
                            // off, text 16 while it is on.
                            if (!hasFlag(1)) {
                                soundText = 17;
                            } else {
                                soundText = 16;
                            }
                            queueText(53, 2, TextRenderer.getText(soundText), noArgs, -1);
                            queueText(53, 3, TextRenderer.getText(14), noArgs, 56);
                            queueText(53, 4, TextRenderer.getText(2), noArgs, 55);
                            menu = flushTextBuilder();
                            // A refresh, e.g. after toggling sound, keeps the highlighted row.
                            if (fromScreen == 53) {
                                menu.setSelection(current.getSelection());
                            }
                            break;
                        }
                    case 54:
                        setDialog(54, 2, TextRenderer.getText(76), yesLabel, -2, noLabel, 53);
                        queueText(54, 0, TextRenderer.getText(77), null, -1);
                        menu = flushTextBuilder();
                        break;
                    case 55:
                        setDialog(55, 2, TextRenderer.getText(2), yesLabel, -2, noLabel, 53);
                        queueText(55, 0, TextRenderer.getText(74), null, -1);
                        menu = flushTextBuilder();
                        break;
                    case 56:
                        // Help opened from pause always returns to the pause menu.
                        fromScreen = 53;
                        menu = buildMenu(screenId, fromScreen);
                        break;
                    default:
                        menu = current;
                        break;
                }
            }
        } else {
            screenSwitch: switch (screenId) {
                case 0:
                    // Offered only when more than one language exists; otherwise the current
                    // screen stays.
                    if (hasMultipleLayers()) {
                        int language = 0;
                        setDialog(0, 1, TextRenderer.getText(65685), selectLabel, -2, null, -3);
                        for (; language < TextRenderer.languageCount(); language++) {
                            queueText(0, language, TextRenderer.languageName(language), null, -1);
                        }
                        menu = flushTextBuilder();
                        break;
                    }
                    menu = current;
                    break;
                case 1:
                    {
                        // The style includes flag 131072, body lines under the title. They show
                        // the countdown from buildLevelLabel, redrawn every 1000 ms by
                        // handleEvent.
                        setDialog(1, 133121, TextRenderer.getText(65679), selectLabel, -2, null, -3);
                        queueText(1, 0, TextRenderer.getText(5), null, -1);
                        queueText(1, 1, TextRenderer.getText(6), null, -1);
                        menu = flushTextBuilder();
                        menu.setBlinkInterval(1000);
                        menu.setBodyLines(buildLevelLabel());
                        int selection;
                        // The highlight matches the current setting: row 0 (on) when sound is on.
                        if (!hasFlag(1)) {
                            selection = 1;
                        } else {
                            selection = 0;
                        }
                        menu.setSelection(selection);
                        break;
                    }
                case 3:
                    // Type 32 is the licensor picture, with flag 65536 so the menu frame is not
                    // drawn. It leaves after 2 s through handleCommand.
                    setDialog(3, 73760, null, null, -3, null, -3);
                    queueText(3, 0, TextRenderer.getText(1), null, -1);
                    menu = flushTextBuilder();
                    menu.setBlinkInterval(600);
                    menu.setTimeout(2000);
                    break;
                case 4:
                case 10:
                case 22:
                    menu = current;
                    break;
                case 5:
                    // Type 64 is the splash picture. It leaves after 10 s, and its footer blinks
                    // every 600 ms.
                    setDialog(5, 12352, null, null, -3, null, -3);
                    queueText(5, 0, TextRenderer.getText(1), null, -1);
                    menu = flushTextBuilder();
                    menu.setBlinkInterval(600);
                    menu.setTimeout(10000);
                    break;
                case 6:
                    {
                        setDialog(6, 1, TextRenderer.getText(65682), selectLabel, -2, quitLabel, 21);
                        int hasContinue;
                        // Continue (value 0) appears only with progress, and then New game goes to
                        // the confirm screen 24 instead of starting at once.
                        if (levelsReached > 0) {
                            hasContinue = 1;
                        } else {
                            hasContinue = 0;
                        }
                        if (hasContinue != 0) {
                            queueText(6, 0, TextRenderer.getText(65689), null, -1);
                        }
                        char[][] noArgs = null;
                        char[] newGameText = TextRenderer.getText(65691);
                        int newGameTarget;
                        if (hasContinue == 0) {
                            newGameTarget = -1;
                        } else {
                            newGameTarget = 24;
                        }
                        queueText(6, 1, newGameText, noArgs, newGameTarget);
                        // The online entry appears only when online features exist and confirmed
                        // is false.
                        if (hasUpgradeCredits() && !confirmed) {
                            int onlineText;
                            if (lives != 2) {
                                onlineText = 40;
                            } else {
                                onlineText = 20;
                            }
                            queueText(6, 49, TextRenderer.getText(onlineText), noArgs, 49);
                        }
                        queueText(8, 3, TextRenderer.getText(79), noArgs, 8);
                        queueText(6, 2, TextRenderer.getText(65688), noArgs, 7);
                        if (hasCatalogUrl) {
                            queueText(6, 4, TextRenderer.getText(65690), noArgs, 12);
                        }
                        // The local high-score table (value 7) appears only without online
                        // features.
                        if (!hasUpgradeCredits()) {
                            queueText(6, 7, TextRenderer.getText(51), noArgs, 13);
                        }
                        queueText(6, 6, TextRenderer.getText(14), noArgs, 15);
                        queueText(6, 8, TextRenderer.getText(15), noArgs, 21);
                        menu = flushTextBuilder();
                        break;
                    }
                case 7:
                    {
                        setDialog(7, 1, TextRenderer.getText(65688), selectLabel, -2, this.backLabel, 6);
                        if (hasMultipleLayers()) {
                            queueText(7, 0, TextRenderer.getText(65685), null, -1);
                        }
                        int soundText;
                        if (!hasFlag(1)) {
                            soundText = 17;
                        } else {
                            soundText = 16;
                        }
                        queueText(7, 1, TextRenderer.getText(soundText), null, -1);
                        if (!isUpgradePending()) {
                            queueText(7, 2, TextRenderer.getText(65696), null, 11);
                        }
                        menu = flushTextBuilder();
                        if (fromScreen == 7) {
                            menu.setSelection(current.getSelection());
                        }
                        break;
                    }
                case 8:
                    {
                        setDialog(8, 1, TextRenderer.getText(79), selectLabel, -2, this.backLabel, 6);
                        int textId = 80;
                        int award = 0;
                        // Thirteen awards with text ids 80–92. Checkbox glyph 0 marks an award
                        // earned in group 1, glyph 1 the others.
                        while (textId <= 92) {
                            boolean unlocked = hasAward(award, 1);
                            StringBuffer line = new StringBuffer();
                            int glyph;
                            if (unlocked) {
                                glyph = 0;
                            } else {
                                glyph = 1;
                            }
                            line.append(TextRenderer.checkbox(glyph));
                            line.append(" ");
                            textId++;
                            line.append(TextRenderer.getText(80 + award));
                            queueText(8, award, line.toString().toCharArray(), null, -1);
                            award++;
                        }
                        menu = flushTextBuilder();
                        break;
                    }
                case 9:
                    {
                        // The award shown is the row highlighted on screen 8, whose row value
                        // equals the award index.
                        int award = current.getSelection();
                        setDialog(9, 1024, TextRenderer.getText(80 + award), null, -3, this.backLabel, 8);
                        char[] cheatText = TextRenderer.getText(106 + award);
                        int awardNumber = award + 1;
                        StringBuffer placeholder = new StringBuffer().append("TEXT_AWARD_").append(awardNumber)
                                .append("_LUXOR_4_CHEAT_Placeholder_for_PC_cheat_strings_to_be_replaced_by_the_weaver_one_hundred_and_twenty_eight_character");
                        String padding;
                        if (awardNumber < 10) {
                            padding = "_";
                        } else {
                            padding = "";
                        }
                        int customized = 0;
                        char[] placeholderChars = placeholder.append(padding).toString().toCharArray();
                        if (hasAward(award, 2)) {
                            if (cheatText.length == placeholderChars.length) {
                                for (int position = 0; position < placeholderChars.length; position++) {
                                    if (cheatText[position] != placeholderChars[position]) {
                                        customized = 1;
                                        break;
                                    }
                                }
                            } else {
                                customized = 1;
                            }
                        }
                        char[][] descriptionArgs = null;
                        long points;
                        switch (award) {
                            case 1:
                                descriptionArgs = new char[1][];
                                points = 100;
                                descriptionArgs[0] = formatNumber(points, TextRenderer.getText(123), "", TextRenderer.positivePrefix, TextRenderer.negativePrefix, ',', '.').toCharArray();
                                break;
                            case 2:
                                points = 1000;
                                descriptionArgs = new char[1][];
                                descriptionArgs[0] = formatNumber(points, TextRenderer.getText(123), "", TextRenderer.positivePrefix, TextRenderer.negativePrefix, ',', '.').toCharArray();
                                break;
                            case 3:
                                descriptionArgs = new char[1][];
                                points = 2500;
                                descriptionArgs[0] = formatNumber(points, TextRenderer.getText(123), "", TextRenderer.positivePrefix, TextRenderer.negativePrefix, ',', '.').toCharArray();
                                break;
                            default:
                                break;
                        }
                        StringBuffer description = new StringBuffer();
                        char[][] descriptionLines = initializeLabels(this.font, TextRenderer.getText(93 + award), getInnerWidth(), descriptionArgs);
                        for (int line = 0; line < descriptionLines.length; line++) {
                            description.append(descriptionLines[line]);
                            if (line < descriptionLines.length - 1) {
                                description.append("\n");
                            }
                        }
                        // Details show the description, then the cheat text after a blank line
                        // when the award is kept (group 2) and the text differs from the
                        // placeholder.
                        if (customized != 0) {
                            description.append("\n\n");
                            description.append(cheatText);
                        }
                        queueText(9, 0, description.toString().toCharArray(), null, -1);
                        menu = flushTextBuilder();
                        break;
                    }
                case 11:
                    setDialog(11, 2, TextRenderer.getText(65696), yesLabel, -2, noLabel, 7);
                    queueText(11, 0, TextRenderer.getText(65697), null, -1);
                    menu = flushTextBuilder();
                    break;
                case 12:
                    setDialog(12, 2, TextRenderer.getText(65690), yesLabel, -1, noLabel, 6);
                    queueText(12, 0, TextRenderer.getText(65680), null, -1);
                    menu = flushTextBuilder();
                    break;
                case 13:
                    if (fromScreen == screenId) {
                        if (isAtEnd()) {
                            current.setPrimaryLabel(null, -3);
                            menu = current;
                            break;
                        }
                        menu = current;
                        current.setPrimaryLabel(moreLabel, -2);
                        break;
                    }
                    menu = buildMenu(13, moreLabel, -2, this.backLabel, 6);
                    break;
                case 14:
                    if (fromScreen == screenId) {
                        if (isAtEnd()) {
                            current.setPrimaryLabel(this.okLabel, -2);
                            menu = current;
                            break;
                        }
                        menu = current;
                        current.setPrimaryLabel(moreLabel, -2);
                        break;
                    }
                    menu = buildMenu(14, moreLabel, -2, null, -3);
                    break;
                case 15:
                    menu = buildMenu(screenId, 6);
                    break;
                case 16:
                case 17:
                case 18:
                case 19:
                    menu = buildMenu(screenId, fromScreen);
                    break;
                case 20:
                    {
                        char[][] info = new char[3][];
                        // Values from the application descriptor. A missing one shows as "??" or
                        // "?.?.?".
                        String name = AppHolder.getMidlet().getAppProperty("MIDlet-Name");
                        if (name == null) {
                            name = "??";
                        }
                        info[0] = name.toCharArray();
                        String version = AppHolder.getMidlet().getAppProperty("MIDlet-Version");
                        if (version == null) {
                            version = "?.?.?";
                        }
                        info[1] = version.toCharArray();
                        String vendor = AppHolder.getMidlet().getAppProperty("MIDlet-Vendor");
                        if (vendor == null) {
                            vendor = "??";
                        }
                        info[2] = vendor.toCharArray();
                        menu = buildPrompt(20, 256, 65687, 65686, info, fromScreen);
                        break;
                    }
                case 21:
                    setDialog(21, 2, TextRenderer.getText(15), yesLabel, -1, noLabel, 6);
                    queueText(21, 0, TextRenderer.getText(65684), null, -1);
                    menu = flushTextBuilder();
                    break;
                case 23:
                    {
                        int language = 0;
                        setDialog(23, 1, TextRenderer.getText(65685), selectLabel, -2, this.backLabel, 7);
                        for (; language < TextRenderer.languageCount(); language++) {
                            queueText(23, language, TextRenderer.languageName(language), null, -1);
                        }
                        menu = flushTextBuilder();
                        break;
                    }
                case 24:
                    setDialog(24, 2, TextRenderer.getText(65691), yesLabel, -1, noLabel, 6);
                    queueText(24, 0, TextRenderer.getText(65695), null, -1);
                    menu = flushTextBuilder();
                    break;
                case 25:
                    {
                        char[] text = this.inputText;
                        // A cursor character is appended, '*' when visible and ' ' when not, but
                        // only while another letter can be typed.
                        if (canType()) {
                            char[] extended = new char[text.length + 1];
                            System.arraycopy(text, 0, extended, 0, text.length);
                            int length = text.length;
                            int cursorChar;
                            if (cursorVisible) {
                                cursorChar = 42;
                            } else {
                                cursorChar = 32;
                            }
                            text = extended;
                            extended[length] = (char) cursorChar;
                        }
                        char[] title = TextRenderer.getText(65691);
                        char[] leftLabel;
                        // With no name typed, the left key is hidden and the right key goes back.
                        // With a name, they select and clear.
                        if (this.inputText.length == 0) {
                            leftLabel = null;
                        } else {
                            leftLabel = selectLabel;
                        }
                        int leftTarget;
                        if (this.inputText.length == 0) {
                            leftTarget = -3;
                        } else {
                            leftTarget = -1;
                        }
                        char[] rightLabel;
                        if (this.inputText.length == 0) {
                            rightLabel = this.backLabel;
                        } else {
                            rightLabel = clearLabel;
                        }
                        setDialog(25, 4, title, leftLabel, leftTarget, rightLabel, -1);
                        queueText(25, 0, TextRenderer.getText(65681), null, -3);
                        queueText(25, 1, text, null, -3);
                        menu = flushTextBuilder();
                        menu.setSelection(1);
                        break;
                    }
                case 26:
                    setDialog(26, 2, TextRenderer.getText(65698), this.okLabel, -2, null, -3);
                    queueText(26, 0, TextRenderer.getText(65683), null, -1);
                    menu = flushTextBuilder();
                    break;
                case 29:
                    if (fromScreen != 29) {
                        setDialog(29, 1, TextRenderer.getText(65701), null, -3, this.backLabel, -1);
                        char[][] args = new char[1][];
                        // The level list has 30 rows. OK appears only on open levels, those with
                        // index up to levelsReached.
                        for (int level = 0; level < 30; level++) {
                            args[0] = new StringBuffer().append("").append(level + 1).toString().toCharArray();
                            queueText(29, level, initializeLabels(this.font, TextRenderer.getText(139), getInnerWidth(), args)[0], null, -1);
                        }
                        menu = flushTextBuilder();
                        int selected = this.levelChoice;
                        menu.setSelection(selected);
                        if (selected <= levelsReached) {
                            menu.setPrimaryLabel(this.okLabel, -1);
                        }
                        break;
                    }
                    // On a refresh only the OK label follows the highlighted row.
                    if (current.getSelection() > levelsReached) {
                        menu = current;
                        leftSoftLabel = null;
                        break;
                    }
                    leftSoftLabel = this.okLabel;
                    menu = current;
                    break;
                case 30:
                    setDialog(30, 2, TextRenderer.getText(65703), this.okLabel, -2, this.backLabel, 6);
                    queueText(30, 0, TextRenderer.getText(65704), null, -1);
                    menu = flushTextBuilder();
                    break;
                case 31:
                    {
                        setDialog(31, 2, TextRenderer.getText(134), this.okLabel, 6, null, -3);
                        // Unlock message arguments: an empty line break, the unlocked item's name,
                        // and "3", which is getLevel + 1 for the level 2 that the code has just
                        // set.
                        char[][] args = {"".toCharArray(), TextRenderer.getText(124 + board.pending), "3".toCharArray()};
                        queueText(31, 0, TextRenderer.getText(133), args, 6);
                        menu = flushTextBuilder();
                        break;
                    }
                case 32:
                    setDialog(32, 2, TextRenderer.getText(134), this.okLabel, 6, null, -3);
                    queueText(32, 0, TextRenderer.getText(65699), null, 6);
                    menu = flushTextBuilder();
                    break;
                case 33:
                    setDialog(33, 2, TextRenderer.getText(134), this.okLabel, 6, null, -3);
                    queueText(33, 0, TextRenderer.getText(65700), null, 6);
                    menu = flushTextBuilder();
                    break;
                case 34:
                    setDialog(34, 512, TextRenderer.getText(138), null, -3, null, -3);
                    menu = flushTextBuilder();
                    break;
                case 35:
                    setDialog(35, 512, TextRenderer.getText(138), null, -3, null, -3);
                    menu = flushTextBuilder();
                    break;
                default:
                    // Online screens exist only when hasUpgradeCredits is true; otherwise the
                    // current screen stays. Most cases queue one row and then reach
                    // flushTextBuilder below. "break screenSwitch" skips that step.
                    if (hasUpgradeCredits()) {
                        menu = this.currentScreen;
                        char[] text;
                        char[][] args;
                        int target;
                        int row;
                        int screen;
                        int textId;
                        switch (screenId) {
                            case 36:
                                setDialog(36, 2, TextRenderer.getText(119), null, -3, cancelLabel, -1);
                                queueText(36, 0, TextRenderer.getText(46), (char[][]) null, -3);
                                menu = flushTextBuilder();
                                // After 60 s the timeout goes through handleCommand to
                                // handleAction(36), the same path as Cancel.
                                menu.setTimeout(60000);
                                break screenSwitch;
                            case 37:
                                setDialog(37, 2, TextRenderer.getText(56), continueLabel, -2, null, -3);
                                screen = 37;
                                row = 0;
                                text = getShortName(true);
                                target = -1;
                                args = (char[][]) null;
                                queueText(screen, row, text, args, target);
                                break;
                            case 38:
                                {
                                    setDialog(38, 1, TextRenderer.getText(55), selectLabel, -1, null, -3);
                                    int messageId;
                                    if (lives != 2) {
                                        messageId = 41;
                                    } else {
                                        messageId = 22;
                                    }
                                    screen = 38;
                                    textId = 57;
                                    row = 1;
                                    queueText(38, 0, TextRenderer.getText(messageId), (char[][]) null, -1);
                                    text = TextRenderer.getText(textId);
                                    target = -1;
                                    args = (char[][]) null;
                                    queueText(screen, row, text, args, target);
                                    break;
                                }
                            case 39:
                            case 40:
                                {
                                    char[] first = this.inputText;
                                    char[] second = this.passwordText;
                                    char[] firstText;
                                    int firstFilled;
                                    if (screenId != 39) {
                                        int hasRoom;
                                        if (this.passwordText.length < maxChars) {
                                            hasRoom = 1;
                                        } else {
                                            hasRoom = 0;
                                        }
                                        if (hasRoom != 0) {
                                            char[] extended = new char[second.length + 1];
                                            System.arraycopy(second, 0, extended, 0, second.length);
                                            int length = second.length;
                                            int cursor;
                                            if (!cursorVisible) {
                                                cursor = 32;
                                            } else {
                                                cursor = 42;
                                            }
                                            second = extended;
                                            extended[length] = (char) cursor;
                                        }
                                        if (this.passwordText.length != 0) {
                                            firstText = first;
                                            firstFilled = 1;
                                        } else {
                                            firstFilled = 0;
                                            firstText = first;
                                        }
                                    } else {
                                        if (canType()) {
                                            firstText = new char[first.length + 1];
                                            System.arraycopy(first, 0, firstText, 0, first.length);
                                            int length = first.length;
                                            int cursor;
                                            if (!cursorVisible) {
                                                cursor = 32;
                                            } else {
                                                cursor = 42;
                                            }
                                            firstText[length] = (char) cursor;
                                        } else {
                                            firstText = first;
                                        }
                                        if (this.inputText.length == 0) {
                                            firstFilled = 0;
                                        } else {
                                            firstFilled = 1;
                                        }
                                    }
                                    int canConfirm;
                                    // OK needs a name and, with lives 2, also a password.
                                    if (this.inputText.length > 0 && (lives != 2 || this.passwordText.length > 0)) {
                                        canConfirm = 1;
                                    } else {
                                        canConfirm = 0;
                                    }
                                    int style;
                                    if (screenId == 39) {
                                        style = 4;
                                    } else {
                                        style = 8;
                                    }
                                    char[] title = TextRenderer.getText(47);
                                    char[] leftLabel;
                                    if (canConfirm != 0) {
                                        leftLabel = this.okLabel;
                                    } else {
                                        leftLabel = null;
                                    }
                                    int leftTarget;
                                    // The left key acts only once the field being edited holds
                                    // text. The right key goes back when the field is empty and
                                    // clears otherwise.
                                    if (firstFilled != 0) {
                                        leftTarget = -1;
                                    } else {
                                        leftTarget = -3;
                                    }
                                    char[] rightLabel;
                                    if (firstFilled == 0) {
                                        rightLabel = this.backLabel;
                                    } else {
                                        rightLabel = clearLabel;
                                    }
                                    setDialog(screenId, style, title, leftLabel, leftTarget, rightLabel, -1);
                                    char[][] noArgs = (char[][]) null;
                                    queueText(screenId, 0, TextRenderer.getText(48), noArgs, -3);
                                    queueText(screenId, 1, firstText, noArgs, -3);
                                    // lives 2 adds the password rows. Screen 40 highlights the
                                    // password (row 3), screen 39 the name (row 1).
                                    if (lives == 2) {
                                        queueText(screenId, 2, TextRenderer.getText(49), noArgs, -3);
                                        queueText(screenId, 3, second, noArgs, -3);
                                    }
                                    menu = flushTextBuilder();
                                    int selection;
                                    if (screenId != 39) {
                                        selection = 3;
                                    } else {
                                        selection = 1;
                                    }
                                    menu.setSelection(selection);
                                    break screenSwitch;
                                }
                            case 41:
                                {
                                    int backTarget = 39;
                                    char[] message = this.messageText;
                                    // Codes from 0 down to -39 get a generic message, and OK then
                                    // returns to the start (screen 3) instead of the login screen.
                                    if (dialogIcon <= 0 && dialogIcon > -40) {
                                        backTarget = 3;
                                        int messageId;
                                        if (lives != 2) {
                                            messageId = 42;
                                        } else {
                                            messageId = 19;
                                        }
                                        message = TextRenderer.getText(messageId);
                                    }
                                    if (fromScreen != screenId) {
                                        setDialog(41, 2, TextRenderer.getText(120), null, -3, null, -3);
                                        queueText(41, 0, message, (char[][]) null, -1);
                                        menu = flushTextBuilder();
                                        break screenSwitch;
                                    }
                                    menu = this.currentScreen;
                                    if (!isAtEnd()) {
                                        menu.setPrimaryLabel(moreLabel, -2);
                                        break screenSwitch;
                                    }
                                    menu.setPrimaryLabel(this.okLabel, backTarget);
                                    break screenSwitch;
                                }
                            case 42:
                                if (fromScreen != screenId) {
                                    setDialog(42, 2, TextRenderer.getText(120), null, -3, null, -3);
                                    if (lives == 2) {
                                        textId = 18;
                                    } else {
                                        textId = 43;
                                    }
                                    screen = 42;
                                    row = 0;
                                    text = TextRenderer.getText(textId);
                                    target = -1;
                                    args = (char[][]) null;
                                    queueText(screen, row, text, args, target);
                                    break;
                                }
                                if (isAtEnd()) {
                                    menu.setPrimaryLabel(this.okLabel, 3);
                                    break screenSwitch;
                                }
                                menu.setPrimaryLabel(moreLabel, -2);
                                break screenSwitch;
                            case 43:
                                if (fromScreen != screenId) {
                                    setDialog(43, 2, TextRenderer.getText(121), null, -3, null, -3);
                                    text = this.messageText;
                                    row = 0;
                                    screen = 43;
                                    target = -1;
                                    args = (char[][]) null;
                                    queueText(screen, row, text, args, target);
                                    break;
                                }
                                if (!isAtEnd()) {
                                    menu.setPrimaryLabel(moreLabel, -2);
                                    break screenSwitch;
                                }
                                menu.setPrimaryLabel(this.okLabel, 3);
                                break screenSwitch;
                            case 44:
                                {
                                    setDialog(44, 1, TextRenderer.getText(45), selectLabel, -2, this.backLabel, 49);
                                    int lastId;
                                    if (lives != 1) {
                                        char[][] noArgs = (char[][]) null;
                                        queueText(44, 0, TextRenderer.getText(30), noArgs, -1);
                                        queueText(44, 1, TextRenderer.getText(31), noArgs, -1);
                                        queueText(44, 2, TextRenderer.getText(32), noArgs, -1);
                                        queueText(44, 3, TextRenderer.getText(33), noArgs, -1);
                                        queueText(44, 4, TextRenderer.getText(34), noArgs, -1);
                                        queueText(44, 5, TextRenderer.getText(35), noArgs, -1);
                                        queueText(44, 6, TextRenderer.getText(36), noArgs, -1);
                                        queueText(44, 7, TextRenderer.getText(37), noArgs, -1);
                                        queueText(44, 8, TextRenderer.getText(38), noArgs, -1);
                                        lastId = 39;
                                    } else {
                                        char[][] noArgs = (char[][]) null;
                                        queueText(44, 5, TextRenderer.getText(69), noArgs, -1);
                                        queueText(44, 6, TextRenderer.getText(70), noArgs, -1);
                                        queueText(44, 7, TextRenderer.getText(71), noArgs, -1);
                                        queueText(44, 8, TextRenderer.getText(72), noArgs, -1);
                                        lastId = 73;
                                    }
                                    queueText(44, 9, TextRenderer.getText(lastId), (char[][]) null, -1);
                                    break;
                                }
                            case 45:
                                {
                                    args = new char[1][];
                                    int index = this.iconIndex;
                                    int base;
                                    if (lives != 2) {
                                        base = 69;
                                        index -= 5;
                                    } else {
                                        base = 30;
                                    }
                                    target = 49;
                                    screen = 45;
                                    args[0] = TextRenderer.getText(base + index);
                                    setDialog(45, 2, TextRenderer.getText(45), continueLabel, -2, this.backLabel, 44);
                                    text = TextRenderer.getText(27);
                                    row = 0;
                                    queueText(screen, row, text, args, target);
                                    break;
                                }
                            case 46:
                                row = 0;
                                setDialog(46, 2, TextRenderer.getText(120), this.okLabel, -2, null, -3);
                                text = TextRenderer.getText(53);
                                target = 49;
                                screen = 46;
                                args = (char[][]) null;
                                queueText(screen, row, text, args, target);
                                break;
                            case 47:
                                args = (char[][]) null;
                                setDialog(47, 2, TextRenderer.getText(120), this.okLabel, -2, null, -3);
                                text = TextRenderer.getText(52);
                                screen = 47;
                                target = 49;
                                row = 0;
                                queueText(screen, row, text, args, target);
                                break;
                            case 48:
                                if (fromScreen != screenId) {
                                    setDialog(48, 16512, TextRenderer.getText(51), null, -3, this.backLabel, 49);
                                    // Leaderboard rows are numbered from value 1, and an empty
                                    // board shows text 54. The help footer shows the player's rank
                                    // when activeMenu.frame is not 0.
                                    if (activeMenu.state != 0) {
                                        int count = activeMenu.state;
                                        for (int entry = 0; entry < count; entry++) {
                                            queueText(48, entry + 1, formatHeader(entry + 1, activeMenu.names[entry].toCharArray(), activeMenu.durations[entry]),
                                                    (char[][]) null, -1);
                                        }
                                    } else {
                                        queueText(48, 0, TextRenderer.getText(54), (char[][]) null, -1);
                                    }
                                    char[][] rankArgs;
                                    TextRenderer font;
                                    char[] footerText;
                                    int width;
                                    if (activeMenu.frame != 0) {
                                        rankArgs = new char[1][];
                                        rankArgs[0] = new StringBuffer().append("").append(activeMenu.frame).toString().toCharArray();
                                        font = this.font;
                                        footerText = TextRenderer.getText(58);
                                        width = this.canvasWidth;
                                    } else {
                                        font = this.font;
                                        footerText = TextRenderer.getText(59);
                                        width = this.canvasWidth;
                                        rankArgs = (char[][]) null;
                                    }
                                    helpLines = initializeLabels(font, footerText, width, rankArgs);
                                    break;
                                }
                                if (isAtEnd()) {
                                    menu.setPrimaryLabel(null, -3);
                                    break screenSwitch;
                                }
                                menu.setPrimaryLabel(moreLabel, -2);
                                break screenSwitch;
                            case 49:
                                {
                                    int titleId;
                                    if (lives == 2) {
                                        titleId = 20;
                                    } else {
                                        titleId = 40;
                                    }
                                    char[][] noArgs = (char[][]) null;
                                    setDialog(49, 1, TextRenderer.getText(titleId), selectLabel, -2, this.backLabel, 6);
                                    queueText(49, 0, TextRenderer.getText(50), noArgs, -1);
                                    queueText(49, 1, TextRenderer.getText(24), noArgs, -1);
                                    if (lives == 2) {
                                        queueText(49, 3, TextRenderer.getText(23), noArgs, -1);
                                        queueText(49, 2, TextRenderer.getText(21), noArgs, -1);
                                    }
                                    break;
                                }
                            case 50:
                                setDialog(50, 2, TextRenderer.getText(23), null, -3, this.backLabel, -2);
                                target = 49;
                                row = 0;
                                text = TextRenderer.getText(75);
                                args = (char[][]) null;
                                screen = 50;
                                queueText(screen, row, text, args, target);
                                break;
                            case 51:
                                {
                                    setDialog(51, 2, TextRenderer.getText(23), null, -3, this.backLabel, -2);
                                    StringBuffer list = new StringBuffer();
                                    list.insert(0, TextRenderer.getText(25));
                                    list.append("\n\n");
                                    int item = 0;
                                    while (item < labelNames.length) {
                                        String name = labelNames[item];
                                        int separator;
                                        // A space goes before the first name and a comma before
                                        // each of the rest.
                                        if (item != 0) {
                                            separator = 44;
                                        } else {
                                            separator = 32;
                                        }
                                        list.append((char) separator);
                                        item++;
                                        list.append(name);
                                    }
                                    row = 0;
                                    text = new char[list.length()];
                                    args = (char[][]) null;
                                    screen = 51;
                                    target = 49;
                                    list.getChars(0, list.length(), text, 0);
                                    queueText(screen, row, text, args, target);
                                    break;
                                }
                            case 52:
                                setDialog(52, 2, TextRenderer.getText(120), this.okLabel, 49, null, -3);
                                text = TextRenderer.getText(26);
                                args = (char[][]) null;
                                target = 49;
                                row = 0;
                                screen = 52;
                                queueText(screen, row, text, args, target);
                                break;
                            case 57:
                                setDialog(57, 2, TextRenderer.getText(122), yesLabel, -1, noLabel, -1);
                                screen = 57;
                                row = 0;
                                textId = 44;
                                text = TextRenderer.getText(textId);
                                target = -1;
                                args = (char[][]) null;
                                queueText(screen, row, text, args, target);
                                break;
                            case 58:
                                if (fromScreen != screenId) {
                                    screen = 58;
                                    setDialog(58, 2, TextRenderer.getText(120), null, -3, null, -3);
                                    textId = 28;
                                    row = 0;
                                    text = TextRenderer.getText(textId);
                                    target = -1;
                                    args = (char[][]) null;
                                    queueText(screen, row, text, args, target);
                                    break;
                                }
                                if (isAtEnd()) {
                                    menu.setPrimaryLabel(this.okLabel, -2);
                                    break screenSwitch;
                                }
                                menu.setPrimaryLabel(moreLabel, -2);
                                break screenSwitch;
                            case 59:
                                if (fromScreen != screenId) {
                                    setDialog(59, 2, TextRenderer.getText(121), moreLabel, -2, null, -3);
                                    char[] message;
                                    if (this.messageText != null) {
                                        message = this.messageText;
                                    } else {
                                        message = TextRenderer.getText(29);
                                    }
                                    queueText(59, 0, message, (char[][]) null, -1);
                                    break;
                                }
                                if (!isAtEnd()) {
                                    menu.setPrimaryLabel(moreLabel, -2);
                                    break screenSwitch;
                                }
                                menu.setPrimaryLabel(this.okLabel, -2);
                                break screenSwitch;
                            default:
                                break screenSwitch;
                        }
                        menu = flushTextBuilder();
                        break;
                    }
                    menu = current;
                    break;
            }
        }
        // The list area starts 9 px below the panel header plus any body lines. Its height is the
        // panel height less 10 px and the body and help lines. For example, statusX 200,
        // lineHeight 15 and 2 body lines give 200 - 1 - 9 - 30 = 160.
        int linesHeight = 0;
        int flags = menu.getFlags();
        if (MarbleBoard.isSubsetOf(131072, flags)) {
            linesHeight = menu.getBodyLines().length * lineHeight;
        }
        int footerHeight = 0;
        if (MarbleBoard.isSubsetOf(16384, flags)) {
            footerHeight = helpLines.length * lineHeight;
        }
        listAreaTop = panelTargetY + comboX + 9 + linesHeight;
        listAreaHeight = statusX - 1 - 9 - linesHeight - footerHeight;
        // A screen change pops the old screen's scroll span and pushes one for the new screen.
        // This happens only for scrollable types; types 0, 1, 4, 8 and 512 have no span.
        if (menu.getId() != current.getId()) {
            int oldStyle = current.getType();
            if (oldStyle != 0 && oldStyle != 1 && oldStyle != 4 && oldStyle != 8 && oldStyle != 512) {
                decrementCellIndex();
            }
            int newStyle = menu.getType();
            if (newStyle != 0 && newStyle != 1 && newStyle != 4 && newStyle != 8 && newStyle != 512) {
                // Push a new scroll state for a scrollable screen.
                int areaHeight = listAreaHeight + 3;
                int itemCount = menu.getTotalLines();
                int rowHeight = lineHeight;
                // At most five records fit in the 35 shorts, so a sixth push reuses the last
                // record.
                spanIndex = Math.min(spanIndex + 1, 4);
                int base = spanIndex * 7;
                int offsetIndex;
                short maxOffset;
                // Record layout, 7 shorts: 0 offset, 1 visible rows, 2 largest offset, 3 row
                // height, 4 total lines, 5 horizontal flag, 6 stepping flag. For example, an area
                // of 157 + 3 = 160 px with rows of 15 shows 10 rows, and 14 lines give a largest
                // offset of 4.
                if (rowHeight != 0) {
                    offsetIndex = base + 2;
                    short visibleRows = (short) (areaHeight / rowHeight);
                    maxOffset = (short) (itemCount - visibleRows);
                    this.scrollSpans[base + 1] = visibleRows;
                } else {
                    this.scrollSpans[base + 2] = 0;
                    offsetIndex = base + 1;
                    maxOffset = 0;
                }
                this.scrollSpans[offsetIndex] = maxOffset;
                this.scrollSpans[base + 3] = (short) rowHeight;
                this.scrollSpans[base + 4] = (short) itemCount;
                this.scrollSpans[base + 0] = 0;
                this.scrollSpans[base + 6] = 0;
                this.scrollSpans[base + 5] = 0;
            }
        }
        // Opening the main menu from another view also makes view 6 the current view.
        if (screenId == 6 && currentState != 6) {
            replaceTop(6);
        }
        return menu;
    }

    // Does the work for leaving oldState and entering newState, then shows the matching screen.
    private void advanceState(int oldState, int newState) {
        int screen;
        transition: {
            switch (newState) {
                case 1:
                    // Boot load order matters. Fonts (14) come before the menu layout (7), which
                    // reads the font height. The sprites of 7 come before the level-select layout
                    // (4). Board and award tables (5) come before the saved game (11) fills them.
                    // The descriptor properties (10) come before 11 checks isUpgradePending. Step
                    // 1 turns sound off and clears the language before 12 applies the stored
                    // settings. Step 11 comes before 4, which places the pyramid stage from
                    // levelsReached. Step 13 reads the soft-key labels after text set 0 is loaded,
                    // and 17 holds the last frame for a second.
                    enqueueEvent(14);
                    enqueueEvent(10);
                    enqueueEvent(5);
                    enqueueEvent(3);
                    enqueueEvent(1);
                    enqueueEvent(12);
                    enqueueEvent(11);
                    enqueueEvent(0);
                    enqueueEvent(13);
                    enqueueEvent(7);
                    enqueueEvent(2);
                    enqueueEvent(4);
                    enqueueEvent(6);
                    enqueueEvent(15);
                    enqueueEvent(17);
                    // View 1 shows no screen: paint draws only the logo and the bar until tick
                    // moves on.
                    return;
                case 2:
                case 3:
                case 4:
                    break;
                case 5:
                    stopSound(0);
                    break;
                case 6:
                    {
                        // The boot logo is only drawn in views 0 and 1.
                        if (publisherLogo != null) {
                            publisherLogo = null;
                        }
                        if (oldState != 7) {
                            if (oldState != 3) {
                                if (oldState != 4) {
                                    if (oldState != 8) {
                                        if (oldState != 2) {
                                            if (oldState == 1) {
                                                // With a single language the first one is chosen at
                                                // once. With several languages and none chosen yet,
                                                // the language list (screen 0) comes before the
                                                // sound prompt (screen 1).
                                                if (hasMultipleLayers() && TextRenderer.getLanguageIndex() == -1 && !hasMultipleLayers() || !hasMultipleLayers()) {
                                                    changeLanguage(0);
                                                }
                                                if (hasMultipleLayers() && TextRenderer.getLanguageIndex() == -1) {
                                                    screen = 0;
                                                    break transition;
                                                }
                                                screen = 1;
                                                break transition;
                                            }
                                            if (oldState != 14) {
                                                if (oldState != 15) {
                                                    if (oldState == 16) {
                                                        // View 16 kept the splash or sound screen that was
                                                        // showing when the app was hidden. That same screen
                                                        // comes back.
                                                        screen = returnScreen;
                                                        break transition;
                                                    }
                                                    return;
                                                }
                                                screen = 1;
                                                break transition;
                                            }
                                            playSound(0, 0);
                                            screen = 7;
                                            break transition;
                                        }
                                        screen = 6;
                                        playSound(0, 0);
                                        break transition;
                                    }
                                    screen = 6;
                                    break transition;
                                }
                                playSound(0, 0);
                                screen = 30;
                                break transition;
                            }
                            playSound(0, 0);
                            screen = 29;
                            break transition;
                        }
                        // Coming back from level select. A new game whose name was just typed
                        // (animating) returns to name entry (25); otherwise the main menu shows.
                        // saveText hides the soft labels until advanceScroll has slid the panel
                        // back up.
                        int targetScreen;
                        if (!animating) {
                            targetScreen = 6;
                        } else {
                            targetScreen = 25;
                            animating = false;
                        }
                        showScreen(targetScreen);
                        saveText();
                        return;
                    }
                case 7:
                    if (oldState == 3 || oldState == 4) {
                        playSound(0, 0);
                    }
                    // Level select. panelY starts at the menu position and tick slides it 16 px a
                    // frame to selectedIndex. curPos starts at panelTargetY - selectedIndex and
                    // reaches 0 together with panelY.
                    rightSoftLabel = backLabel;
                    panelY = panelTargetY;
                    curPos = menuStyle;
                    leavingLevelSelect = false;
                    selectedLevel = parentCanvas.levelChoice;
                    leftSoftLabel = okLabel;
                    buildStatusLines();
                    saveText();
                    return;
                case 8:
                    screen = 14;
                    playSound(0, 0);
                    break transition;
                case 9:
                    {
                        // The pause view opens only from the level, its summaries, its loading
                        // view or the key prompt.
                        if (oldState != 10 && oldState != 11 && oldState != 12 && oldState != 13 && oldState != 18) {
                            return;
                        }
                        // Sounds are stopped except when pausing during loading (13) or the key
                        // prompt (18).
                        if (oldState != 13 && oldState != 18) {
                            resetPlayers();
                        }
                        boolean visible;
                        // Restart is offered only when pausing during play, not on the summaries.
                        if (oldState != 11 && oldState != 12) {
                            visible = true;
                        } else {
                            visible = false;
                        }
                        canRestart = visible;
                        screen = 53;
                        break transition;
                    }
                case 10:
                    if (oldState != 18) {
                        if (oldState == 9) {
                            stopSound(1);
                            // Loop count -1 makes the game music repeat without end. It is stored
                            // before playSound restarts the music.
                            scheduleTimedEvent(1, -1);
                            playSound(1, 0);
                            for (int timer = 0; timer < 13; timer++) {
                                // Timer 3 is the level clock. It stays paused on a timed level
                                // already lost (gameState 7), because setState(7) stopped it
                                // there.
                                if (timer != 3 || gameState != 7 || !engine.cachedLevel.isFirstFrame()) {
                                    LevelScene.resumeTimer(timer);
                                }
                            }
                            leftSoftLabel = null;
                            rightSoftLabel = menuLabel;
                            leftSoftLabel = null;
                            rightSoftLabel = menuLabel;
                            return;
                        }
                        return;
                    }
                    // From the key prompt after loading (18), the level begins in its intro state
                    // and all timers start.
                    stopSound(1);
                    scheduleTimedEvent(1, -1);
                    playSound(1, 0);
                    setState(1);
                    startLevel();
                    return;
                case 11:
                    stopSound(1);
                    screen = 27;
                    break transition;
                case 12:
                    screen = 28;
                    break transition;
                case 13:
                    {
                        int pathIndex;
                        // currentLevel keeps the path of the background loaded last, so load step
                        // 8 can keep the image when the next level uses the same one.
                        if (activeLayout != null) {
                            pathIndex = levelInfo.pathIndex;
                        } else {
                            pathIndex = -1;
                        }
                        currentLevel = pathIndex;
                        levelInfo = engine.loadLevelInfo(levelChoice);
                        char[][] args = {new StringBuffer().append("").append(engine.pathIndex + 1).toString().toCharArray()};
                        labelTable = initializeLabels(font, TextRenderer.getText(135 + levelInfo.frame), getInnerWidth(), args);
                        // Except when coming from the pause view, the screen and the HUD images
                        // are cleared, and load steps 8 and 17 are queued.
                        if (oldState != 9) {
                            clearInfoBox();
                            clearLevelState();
                            if (oldState == 6 || oldState == 7) {
                                TextRenderer.setLoadState(1);
                                clearInfoBox();
                            }
                            enqueueEvent(8);
                            enqueueEvent(17);
                        }
                        // No break: this falls into case 18 and shows the loading screen 35 with
                        // both soft keys empty.
                        stopSound(0);
                    }
                case 18:
                    leftSoftLabel = null;
                    screen = 35;
                    rightSoftLabel = null;
                    break transition;
                case 14:
                case 15:
                    // Language change: texts (0), soft-key labels (13) and text set 1 (6) are
                    // reloaded behind screen 34, with a one-second hold (17).
                    enqueueEvent(0);
                    enqueueEvent(13);
                    enqueueEvent(6);
                    enqueueEvent(17);
                    stopSound(0);
                    screen = 34;
                    break transition;
                case 16:
                    screen = 2;
                    break transition;
                case 17:
                    stopSound(1);
                    // Online builds that are signed in go on to submit the score on screen 57.
                    // submitHighScore only records it for them.
                    if (hasUpgradeCredits() && !confirmed) {
                        submitHighScore(nameText, getIndex(true));
                        showScreen(57);
                        return;
                    }
                    submitHighScore(nameText, getIndex(true));
                    return;
                default:
                    return;
            }
            // Leaving a level view for the menus: text load state 2 and a cleared screen. Text set
            // 1 is then reloaded behind screen 34.
            if (oldState == 9 || oldState == 10 || oldState == 11 || oldState == 12 || oldState == 13 || oldState == 18) {
                TextRenderer.setLoadState(2);
                clearInfoBox();
            }
            leftSoftLabel = null;
            rightSoftLabel = null;
            enqueueEvent(6);
            enqueueEvent(17);
            stopSound(1);
            publisherLogo = null;
            screen = 34;
        }
        showScreen(screen);
    }

    /**
     * Handles a soft key whose target is -1. Which dialogs are known depends on the current view,
     * as in openScreen.
     */
    public final void onSoftKey(TextRenderer dialog, int dialogId, Object key) {
        int currentState = peekStack();
        if (currentState != 6 && currentState != 7 && currentState != 8 && currentState != 17) {
            if (currentState != 11 && currentState != 12) {
                if (currentState == 9) {
                    switch (dialogId) {
                        case 53:
                            resumePlay();
                            return;
                        default:
                            break;
                    }
                }
            } else {
                // The level summaries (views 11 and 12) know only OK, which continues, and Menu,
                // which opens the pause view.
                if (key == okLabel) {
                    handleKey(dialogId);
                    return;
                }
                if (key == menuLabel) {
                    resetGroups();
                    return;
                }
            }
        } else {
            switch (dialogId) {
                case 10:
                    showScreen(7);
                    return;
                case 12:
                    // Settings and progress are saved first, because openUrl ends the app.
                    if (key == yesLabel) {
                        saveSettings(-1);
                        saveGame(-1);
                        openUrl(AppHolder.getMidlet().getAppProperty("UNITYGAMECATALOGURL"));
                        return;
                    }
                    return;
                case 21:
                    if (key == yesLabel) {
                        shutdown(false);
                        return;
                    }
                    return;
                case 24:
                    // Progress is wiped and saved before anything else. A signed-in online build
                    // uses the profile name and goes to level select. Otherwise name entry (25)
                    // follows, or, when isUpgradePending, the first level loads directly.
                    if (key == yesLabel) {
                        resetProgress();
                        saveGame(-1);
                        if (hasUpgradeCredits() && !confirmed) {
                            nameText = getShortName(false);
                            replaceTop(7);
                            return;
                        }
                        if (!isUpgradePending()) {
                            showScreen(25);
                            return;
                        }
                        replaceTop(13);
                        return;
                    }
                    if (key == noLabel) {
                        showScreen(6);
                        return;
                    }
                    return;
                case 25:
                    // animating marks a name entered in this pass, so Back from level select
                    // returns to name entry rather than the menu.
                    if (key == selectLabel) {
                        if (inputText.length > 0) {
                            nameText = inputText;
                            saveGame(-1);
                            animating = true;
                            replaceTop(7);
                            return;
                        }
                        return;
                    }
                    if (key == clearLabel) {
                        deleteLastChar();
                        return;
                    }
                    if (key == backLabel) {
                        showScreen(6);
                        return;
                    }
                    return;
                case 29:
                    // Back from the level list returns to name entry if a name was just entered,
                    // otherwise to the main menu.
                    if (key != okLabel) {
                        int targetScreen;
                        if (!animating) {
                            targetScreen = 6;
                        } else {
                            targetScreen = 25;
                            animating = false;
                        }
                        showScreen(targetScreen);
                        break;
                    }
                    onItemSelected(dialog, dialogId);
                    break;
                default:
                    break;
            }
            if (hasUpgradeCredits()) {
                switch (dialogId) {
                    case 36:
                        handleAction(dialogId);
                        return;
                    case 37:
                        confirmed = false;
                        showScreen(3);
                        return;
                    case 38:
                        if (key == selectLabel) {
                            int targetScreen;
                            // Value 0 means log in (screen 39). Anything else plays without
                            // signing in, and confirmed is set.
                            if (dialog.getSelectedValue() == 0) {
                                targetScreen = 39;
                            } else {
                                confirmed = true;
                                targetScreen = 3;
                            }
                            showScreen(targetScreen);
                            return;
                        }
                        break;
                    case 39:
                    case 40:
                        if (key == okLabel) {
                            String password;
                            if (lives == 2) {
                                password = new String(passwordText);
                            } else {
                                password = null;
                            }
                            // The request runs through dialogHandler. showValueScreen shows the
                            // wait screen 36 and remembers which screen waits for the answer.
                            dialogHandler.login(new String(inputText), password, listener);
                            showValueScreen(dialogId);
                            return;
                        }
                        if (key == clearLabel) {
                            if (dialogId == 40) {
                                deletePasswordChar();
                                return;
                            }
                            deleteLastChar();
                            return;
                        }
                        if (key == backLabel) {
                            showScreen(38);
                            return;
                        }
                        break;
                    case 44:
                        {
                            if (key != selectLabel) {
                                showScreen(49);
                                return;
                            }
                            // Rows carry values 0–9 (5–9 when lives is 1), so 10 - value gives a
                            // rating from 10 down to 1.
                            int count = 10 - dialog.getSelectedValue();
                            showPendingDialog();
                            dialogHandler.rateGame(count, null, listener);
                            showValueScreen(44);
                            break;
                        }
                    case 57:
                        {
                            if (key != yesLabel) {
                                replaceTop(11);
                                return;
                            }
                            showValueScreen(57);
                            // columnCount holds the last score passed to submitHighScore, and
                            // hitCount the level stored with the saved total.
                            int pendingScore = columnCount;
                            int level = this.hitCount;
                            // Only one submission is in flight. If an earlier score is still
                            // pending in submittedScore, it is sent first and the new one waits in
                            // queuedScore until onScoreSubmitted. Levels above 19 go to the
                            // "ADVANCED" table.
                            if (submittedScore == -1) {
                                setRequest(pendingScore, level);
                                if (level <= 19) {
                                    dialogHandler.submitScore(pendingScore, "", null, listener);
                                    return;
                                }
                                dialogHandler.submitScore(pendingScore, "ADVANCED", null, listener);
                                return;
                            }
                            queuedScore = pendingScore;
                            if (submittedLevel > 19) {
                                dialogHandler.submitScore(submittedScore, "ADVANCED", null, listener);
                                return;
                            }
                            dialogHandler.submitScore(submittedScore, "", null, listener);
                            return;
                        }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles a row whose action is -1, reached by confirm or by a soft key with target -2.
     */
    public final void onItemSelected(TextRenderer dialog, int dialogId) {
        int currentState = peekStack();
        if (currentState != 6 && currentState != 7 && currentState != 8 && currentState != 17) {
            if (currentState == 11 || currentState == 12) {
                handleKey(dialogId);
                return;
            }
            if (currentState == 9) {
                int selection = dialog.getSelectedValue();
                switch (dialogId) {
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        pageForward();
                        break;
                    case 53:
                        // Pause menu values: 0 resume and 2 sound are handled here. Restart (1),
                        // help (3) and quit (4) open their target screens directly.
                        if (selection != 0) {
                            if (selection == 2) {
                                boolean enabled;
                                if (!hasFlag(1)) {
                                    enabled = true;
                                } else {
                                    enabled = false;
                                }
                                setPrimaryFlag(enabled);
                                saveSettings(-1);
                                if (hasFlag(1)) {
                                    playSound(2, 0);
                                }
                                // Rebuilding screen 53 with itself as the source keeps the
                                // highlighted row.
                                dialogId = 53;
                                break;
                            }
                            return;
                        }
                        resumePlay();
                        return;
                    case 54:
                        {
                            // Pop back to the level view without a transition, clear the board,
                            // count the level as lost, then reload it through view 13.
                            popStack(false);
                            resetState();
                            markLevelLost();
                            replaceTop(13);
                            return;
                        }
                    case 55:
                        {
                            // Quit to the menus. The level-select pyramid goes back to the stage
                            // for levelsReached, at the end of that stage's animation, before view
                            // 2.
                            clearInfoBox();
                            clearLevelState();
                            popStack(false);
                            resetState();
                            if (!isReplay) {
                                stageNumber = parentCanvas.engine.stepToBranch(this.levelsReached) - 1;
                                stageFrame = pyramid.count - 1 + stageNumber;
                                stageChanged = false;
                                if (stageNumber > 0) {
                                    pyramidStage.selectSequence(new StringBuffer().append("stage").append(stageNumber).toString());
                                    pyramidStage.setFrame(pyramidStage.frame + pyramidStage.getRemainingFrames());
                                }
                            }
                            replaceTop(2);
                            return;
                        }
                    default:
                        return;
                }
                showScreen(dialogId);
                return;
            }
            if (currentState == 16) {
                popStack(true);
                return;
            }
        } else {
            int selection = dialog.getSelectedValue();
            menu: switch (dialogId) {
                case 0:
                    if (hasMultipleLayers()) {
                        changeLanguage(selection);
                        saveSettings(-1);
                        replaceTop(15);
                        return;
                    }
                    break;
                case 1:
                    {
                        boolean enabled;
                        // Row 0 turns sound on.
                        if (selection != 0) {
                            enabled = false;
                        } else {
                            enabled = true;
                        }
                        setPrimaryFlag(enabled);
                        // Both records are written before anything else is shown. If either save
                        // fails, screen 26 reports it.
                        if (saveGame(-1) && saveSettings(-1)) {
                            if (!hasUpgradeCredits()) {
                                showScreen(3);
                                return;
                            }
                            if (getShortName(false) != null && getShortName(false).length != 0) {
                                showScreen(37);
                                return;
                            }
                            showValueScreen(37);
                            this.dialogHandler.requestProfile(listener);
                            return;
                        }
                        showScreen(26);
                        return;
                    }
                case 3:
                case 4:
                case 5:
                    handleCommand(dialogId);
                    return;
                case 6:
                    // Main menu values: 0 continue, 1 new game (only reached here when there is no
                    // progress; otherwise its target is the confirm screen 24). The other rows
                    // open their targets.
                    if (selection != 0) {
                        if (selection == 1) {
                            if (hasUpgradeCredits() && !confirmed) {
                                nameText = getShortName(false);
                                replaceTop(7);
                                return;
                            }
                            if (!isUpgradePending()) {
                                showScreen(25);
                                return;
                            }
                            replaceTop(13);
                            return;
                        }
                        break;
                    }
                    replaceTop(7);
                    return;
                case 7:
                    if (hasMultipleLayers() && selection == 0) {
                        showScreen(23);
                        return;
                    }
                    if (selection == 1) {
                        boolean enabled;
                        if (hasFlag(1)) {
                            enabled = false;
                        } else {
                            enabled = true;
                        }
                        setPrimaryFlag(enabled);
                        saveSettings(-1);
                        if (hasFlag(1)) {
                            playSound(0, 0);
                        }
                        showScreen(7);
                        return;
                    }
                    break;
                case 8:
                    showScreen(9);
                    return;
                case 11:
                    {
                        resetGame();
                        saveGame(-1);
                        showScreen(6);
                        return;
                    }
                case 13:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                    pageForward();
                    showScreen(dialogId);
                    return;
                case 14:
                    if (!isAtEnd()) {
                        pageForward();
                        showScreen(dialogId);
                        return;
                    }
                    // Leaving the last page of screen 14 resets columnCount to -1.
                    columnCount = -1;
                    showScreen(6);
                    return;
                case 23:
                    if (hasMultipleLayers()) {
                        changeLanguage(selection);
                        replaceTop(14);
                        saveSettings(-1);
                        return;
                    }
                    break;
                case 26:
                    if (!hasUpgradeCredits()) {
                        showScreen(3);
                        return;
                    }
                    if (getShortName(false).length == 0) {
                        showValueScreen(37);
                        this.dialogHandler.requestProfile(listener);
                        return;
                    }
                    showScreen(37);
                    return;
                case 29:
                    {
                        int chosenLevel = dialog.getSelectedValue();
                        int maxLevel = this.levelsReached;
                        // Levels above levelsReached are locked. The furthest open level is a
                        // normal run; any lower one is a replay.
                        if (chosenLevel <= maxLevel) {
                            animating = false;
                            boolean replaying;
                            if (chosenLevel >= maxLevel) {
                                replaying = false;
                            } else {
                                replaying = true;
                            }
                            isReplay = replaying;
                            levelChoice = chosenLevel;
                            replaceTop(13);
                            return;
                        }
                        break;
                    }
                case 30:
                    // After the completion notice, online builds return to the main menu. Offline
                    // builds go to view 5 unless demo-locked.
                    if (hasUpgradeCredits()) {
                        showScreen(6);
                        return;
                    }
                    if (!isUpgradePending()) {
                        replaceTop(5);
                        return;
                    }
                    showScreen(6);
                    break;
                default:
                    if (hasUpgradeCredits()) {
                        switch (dialogId) {
                            case 37:
                                confirmed = false;
                                dialogId = 3;
                                break;
                            case 38:
                                // Value 0 means log in (39); anything else plays without signing
                                // in.
                                if (selection == 0) {
                                    dialogId = 39;
                                    break;
                                }
                                showScreen(3);
                                confirmed = true;
                                return;
                            case 58:
                            case 59:
                                // Screens 58 and 59 leave for the summary view 11 from their last
                                // page. Otherwise they fall through and page forward like the
                                // other paged screens.
                                if (isAtEnd()) {
                                    replaceTop(11);
                                    return;
                                }
                            case 41:
                            case 42:
                            case 43:
                            case 48:
                                pageForward();
                                break;
                            case 44:
                                showPendingDialog();
                                iconIndex = selection;
                                this.dialogHandler.rateGame(10 - selection, null, listener);
                                showValueScreen(44);
                                return;
                            case 49:
                                // Online menu values: 0 leaderboard, 1 rating (44), 2 opens the
                                // lobby URL built from two descriptor properties, 3 status list.
                                if (selection != 1) {
                                    if (selection != 0) {
                                        if (selection != 3) {
                                            if (selection == 2) {
                                                StringBuffer buffer = new StringBuffer();
                                                buffer.append(((MIDlet) AppHolder.getMidlet()).getAppProperty("PCS-Game-Lobby-URI"));
                                                buffer.append(((MIDlet) AppHolder.getMidlet()).getAppProperty("PCS-Game-Main"));
                                                openUrl(buffer.toString());
                                                return;
                                            }
                                            break menu;
                                        }
                                        showPendingDialog();
                                        this.dialogHandler.requestStatus(listener);
                                        showValueScreen(51);
                                        return;
                                    }
                                    showPendingDialog();
                                    DialogHandler handler;
                                    String category;
                                    // Players who reached more than 20 levels see the "ADVANCED"
                                    // leaderboard.
                                    if (this.levelsReached <= 20) {
                                        handler = this.dialogHandler;
                                        category = "";
                                    } else {
                                        handler = this.dialogHandler;
                                        category = "ADVANCED";
                                    }
                                    handler.fetchLeaderboard(category, 0, listener);
                                    showValueScreen(48);
                                    return;
                                }
                                dialogId = 44;
                                break;
                            default:
                                break menu;
                        }
                        showScreen(dialogId);
                        return;
                    }
                    break;
            }
        }
    }

    // Stops the player of one sound: 0 is the menu music, 1 the game music.
    private void stopSound(int sound) {
        // Discards the player, so a later resume does not restart this sound.
        stopSlot(sound, true);
    }

    // Drops the level's HUD images before a level is left; load step 8 draws them anew.
    private void clearLevelState() {
        hudImage = null;
        footerImage = null;
    }

    // Starts the level clocks when the player leaves the level intro screen.
    private void startLevel() {
        for (int timer = 0; timer < 13; timer++) {
            LevelScene.startTimer(timer);
        }
    }

    // Leaves the pause menu for the state it was opened from.
    private void resumePlay() {
        popStack(true);
    }

    // A restarted level counts as a lost one.
    private void markLevelLost() {
        levelLost = true;
    }

    // Shows the wait screen before an online request is sent.
    private void showPendingDialog() {
        showScreen(36);
    }

    private synchronized void tick(int delta) {
        // Loading steps run only while busy is false and steps are waiting. busy is set when the
        // app is hidden during a loading view (refreshState) and cleared there again or by the
        // confirm key.
        if (!busy && loadQueueCount > 0) {
            // run queued loading steps for at most 100 ms per frame
            long batchStart = System.currentTimeMillis();
            // At least one step runs per frame even if it takes longer than 100 ms. The loop also
            // ends as soon as the queue is empty.
            do {
                int step = loadQueue[loadQueueHead];
                switch (step) {
                    case 0:
                        loadLanguage(0);
                        break;
                    case 1:
                        {
                            // Sound starts off, then every code is registered. The 18 level codes
                            // are "#1177" followed by a row 1–6 and a column 1–3.
                            new Random();
                            setPrimaryFlag(false);
                            addLabel("#3000");
                            addLabel("#6736");
                            addLabel("#3737");
                            addLabel("#1771");
                            addLabel("#3993");
                            addLabel("#7172");
                            addLabel("#9111");
                            addLabel("#3939");
                            addLabel("#9119");
                            addLabel("#7777");
                            addLabel("#3333");
                            addLabel("#2222");
                            addLabel("#8978");
                            addLabel("#1111");
                            addLabel("#1991");
                            addLabel("#2992");
                            addLabel("#9133");
                            addLabel("#7133");
                            int row = 1;
                            int slot = 0;
                            cheatCodes = new String[18];
                            for (; row <= 6; row++) {
                                int column = 1;
                                while (column <= 3) {
                                    cheatCodes[slot] = new StringBuffer().append("#1177").append(row).append(column).toString();
                                    column++;
                                    addLabel(cheatCodes[slot]);
                                    slot++;
                                }
                            }
                            int index = 0;
                            codeStrings = new String[6];
                            codeStrings[0] = "#993479";
                            codeStrings[1] = "#679134";
                            codeStrings[2] = "#497463";
                            codeStrings[3] = "#143167";
                            codeStrings[4] = "#173646";
                            codeStrings[5] = "#797136";
                            for (; index < codeStrings.length; index++) {
                                addLabel(codeStrings[index]);
                            }
                            addLabel("#749761");
                            // -1 leaves no language chosen. Load step 12 applies the stored
                            // language, and the move to the main menu offers the language list
                            // while none is set.
                            changeLanguage(-1);
                            allowedChars = "0123456789".toCharArray();
                            // Multi-tap letters per key index. Index 10 (star) has none, because
                            // star toggles case; index 11 (pound) types '_'.
                            keyChars = new char[][]{"0".toCharArray(), "1".toCharArray(), "abc2".toCharArray(),
                                    "def3".toCharArray(), "ghi4".toCharArray(), "jkl5".toCharArray(),
                                    "mno6".toCharArray(), "pqrs7".toCharArray(), "tuv8".toCharArray(),
                                    "wxyz9".toCharArray(), null, "_".toCharArray()};
                            inputText = new char[0];
                            passwordText = new char[0];
                            multiTapKey = -1;
                            // Passwords take up to 10 digits and names up to 8 characters. The
                            // last assignment to maxNameLength wins.
                            maxChars = 10;
                            maxNameLength = 15;
                            maxNameLength = 8;
                            resetTextEntry();
                            break;
                        }
                    case 2:
                        {
                            // One player slot. A new sound replaces the old one unless that one is
                            // running with an equal or higher priority.
                            players = new Player[1];
                            slotSounds = new int[1];
                            soundBytes = new byte[6][];
                            soundTypes = new String[6];
                            for (int i = 0; i < 1; i++) {
                                slotSounds[i] = -1;
                            }
                            soundLoopCounts = new int[6];
                            for (int i = 0; i < 6; i++) {
                                soundLoopCounts[i] = 1;
                            }
                            int index = 0;
                            slotPriorities = new int[players.length];
                            slotPaused = new boolean[players.length];
                            for (; index < players.length; index++) {
                                slotPaused[index] = false;
                            }
                            soundLock = new Object();
                            // pairs of resource path and content type
                            String[] sounds = new String[12];
                            sounds[0] = "/menu.mid";
                            sounds[1] = "audio/midi";
                            sounds[2] = "/game.mid";
                            sounds[3] = "audio/midi";
                            sounds[4] = "/ding.mid";
                            sounds[5] = "audio/midi";
                            sounds[6] = "";
                            sounds[7] = "audio/x-wav";
                            sounds[8] = "";
                            sounds[9] = "audio/x-wav";
                            sounds[10] = "";
                            sounds[11] = "audio/x-wav";
                            // Empty paths are skipped. The sound id is the pair index: 0 menu
                            // music, 1 game music, 2 the ding. The bytes are kept so playSound can
                            // create a Player from them each time.
                            for (int entry = 0; entry < sounds.length; entry += 2) {
                                if (sounds[entry] != "" && !hasSound(entry >> 1)) {
                                    String path = sounds[entry];
                                    String type = sounds[entry + 1];
                                    int soundId = entry >> 1;
                                    try {
                                        byte[] data = TextRenderer.readResource(path);
                                        ByteArrayInputStream stream = new ByteArrayInputStream(data);
                                        if (isValidIndex(soundId)) {
                                            hasSound(soundId);
                                            try {
                                                soundBytes[soundId] = TextRenderer.readStream(stream);
                                                soundTypes[soundId] = type;
                                            } catch (Exception e) {}
                                        }
                                        soundCommand(2, soundId, 100L);
                                    } catch (Exception e) {}
                                }
                            }
                            break;
                        }
                    case 3:
                        {
                            hasCatalogUrl = AppHolder.getMidlet().getAppProperty("UNITYGAMECATALOGURL") != null;
                            holdCountdown = 10;
                            animating = false;
                            break;
                        }
                    case 4:
                        {
                            parentCanvas = this;
                            int levels = this.levelsReached;
                            // The pyramid shows stage stepToBranch(levelsReached) - 1, placed at
                            // the end of that stage's animation.
                            stageNumber = parentCanvas.engine.stepToBranch(levels) - 1;
                            if (levels > 0) {
                                pendingAction = 0;
                            }
                            dialogLines = new char[1][];
                            int rowHeight = stonePanel.getSpanHeight(3);
                            int dotHeight = stonePanel.getSpanHeight(5);
                            levelCursorWidth = stonePanel.getSpanWidth(5);
                            int sideArrowWidth = arrowsSprite.getSpanWidth(2);
                            int sideArrowHeight = arrowsSprite.getSpanHeight(2);
                            pyramid = new LevelScene(parentCanvas, false, false, false);
                            pyramid.readLevelAsset("/pyramid.png", "/pyramid.dat", "/pyramid.ani");
                            pyramidStage = new LevelScene(pyramid);
                            if (stageNumber > 0) {
                                pyramidStage.selectSequence(new StringBuffer().append("stage").append(stageNumber).toString());
                                pyramidStage.setFrame(pyramidStage.frame + pyramidStage.getRemainingFrames());
                            }
                            this.stageFrame = pyramid.count - 1 + stageNumber;
                            // Centre the pyramid: (canvasWidth - width) / 2.
                            menuY = canvasWidth - pyramid.getSpanWidth(pyramid.count) >> 1;
                            rowCount = rowHeight - fontHeight >> 1;
                            levelTextY = boardTopY - fontHeight;
                            baseY = levelTextY - 9 - rowHeight;
                            this.selectedIndex = baseY - bottomEdge;
                            menuStyle = panelTargetY - this.selectedIndex;
                            curPos = menuStyle;
                            stageChanged = false;
                            bottomY = baseY + (rowHeight - sideArrowHeight >> 1);
                            dropCount = borderWidth - sideArrowWidth;
                            this.centerY = borderWidth + getInnerWidth();
                            levelDigitsY = baseY + (rowHeight - fontHeight >> 1);
                            halfCursorWidth = levelCursorWidth >> 1;
                            levelCursorY = baseY - (dotHeight - rowHeight >> 1);
                            // Five level slots span the inner width, each a cursor width plus a
                            // levelSlotWidth gap. For example, inner width 200 and cursor 24 give
                            // a gap of 16, the first slot at borderWidth + 8, and the cursor on
                            // the middle slot, 80 px further.
                            levelSlotWidth = getInnerWidth() / 5 - levelCursorWidth;
                            firstSlotX = borderWidth + (levelSlotWidth >> 1);
                            levelCursorX = firstSlotX + (levelCursorWidth + levelSlotWidth) * 2;
                            break;
                        }
                    case 5:
                        try {
                            // Game objects. An exception ends this step early and loading carries
                            // on with the next one.
                            hudBar = new LevelScene(this, false, false, false, false);
                            hudBar.loadSprite("/bar.png", "/bar.dat");
                            stepCounters = new int[5];
                            tutorialSprite = new LevelScene(this, false, false, false, false);
                            tutorialSprite.loadSprite("/tutorial.png", "/tutorial.dat");
                            this.tipPositions = new int[4][2];
                            tipAges = new int[4];
                            markerPositions = new int[8][2];
                            markerAges = new int[8];
                            counters = new int[2];
                            this.boardSprite = new LevelScene();
                            random = new RandomMotion(System.currentTimeMillis());
                            engine = new LevelScene(false);
                            engine.loadLevelFlow();
                            board = new Board(this, 20);
                            board.init();
                            int row = 0;
                            // Award flags: group 0 for this run, 1 for earned, 2 for kept across
                            // new games. Each group holds 13 awards.
                            awardFlags = new boolean[3][];
                            for (; row < 3; row++) {
                                awardFlags[row] = new boolean[13];
                            }
                            enabledFlags = new boolean[4];
                            resetProgress();
                            shooter = new PlayerController(this);
                            shooter.loadAssets();
                            ballSprite = new LevelScene(this, false, false);
                            ballSprite.loadPole();
                            bouncers = new TextRenderer(this, 2, false);
                            bouncers.init();
                            arrowSprite = new LevelScene(this, false, false, false, false, false);
                            arrowSprite.loadBranches();
                            marbles = new MarbleBoard(this, 100);
                            marbles.initSprites();
                            picker = new ActionPicker(this, 1);
                            picker.initSprites();
                            net = new NetState(this);
                            int bolt = 0;
                            net.loadAssets();
                            blockers = new PyramidBlocker[2];
                            for (; bolt < blockers.length; bolt++) {
                                blockers[bolt] = new PyramidBlocker(this);
                                blockers[bolt].loadSprites();
                            }
                            scorpion = new ScorpionAttack(this);
                            scorpion.loadSprites();
                            if (foregroundSprites == null) {
                                int item = 0;
                                foregroundSprites = new LevelScene[2];
                                for (; item < foregroundSprites.length; item++) {
                                    foregroundSprites[item] = new LevelScene(this, false);
                                    foregroundSprites[item].loadStars();
                                }
                            }
                            // 40 popup slots. An age of -1 marks a free slot; load step 8 sets
                            // that at level start.
                            popupPositions = new int[40][];
                            popupAges = new int[40];
                            popupLines = new char[40][][];
                            for (int i = 0; i < 40; i++) {
                                popupPositions[i] = new int[2];
                            }
                            dangerSprite = new LevelScene(this, false, false, false);
                            dangerSprite.readLevelAsset("/dangerzone.png", "/dangerzone.dat", "/dangerzone.ani");
                            dangerSpriteAlt = new LevelScene(dangerSprite);
                            dangerSpriteAlt.selectSequence("dangerzone");
                            levelStats = new int[8];
                            boundsX = new int[dirX.length];
                            boundsY = new int[dirY.length];
                            break;
                        } catch (Exception e) {
                            break;
                        }
                    case 6:
                        loadLanguage(1);
                        break;
                    case 7:
                        {
                            // Menu layout derived from sprite sizes. Later steps and paint read
                            // these fields.
                            currentScreen = new TextRenderer(false);
                            fontHeight = font.getHeight();
                            // Rows are 3 px apart: lineHeight is fontHeight + 3, and
                            // toCellPosition leaves off the gap after the last row.
                            lineHeight = fontHeight + 3;
                            stonePanel = new LevelScene(this, false, false, false, false);
                            stonePanel.loadSprite("/stone.png", "/stone.dat");
                            stoneBottom = new LevelScene(this, false, false, false, false);
                            stoneBottom.loadSprite("/stonebottom.png", "/stonebottom.dat");
                            menuBackground = new LevelScene(this, false, false, false, false);
                            menuBackground.loadSprite("/menubackground.png", "/menubackground.dat");
                            trees = new LevelScene(this, false, false, false, false);
                            trees.loadSprite("/trees.png", "/trees.dat");
                            arrowsSprite = new LevelScene(this, false, false, false, false);
                            arrowsSprite.loadSprite("/arrows.png", "/arrows.dat");
                            highlightSprite = new LevelScene(this, false, false, false, false);
                            highlightSprite.loadSprite("/menuhighlight.png", "/menuhighlight.dat");
                            cellHeight = stonePanel.getSpanHeight(3);
                            pipTop = arrowsSprite.getSpanWidth(0);
                            tickCount = arrowsSprite.getSpanHeight(0);
                            // Room for both scroll arrows: each is tickCount high with a 3 px gap,
                            // so (tickCount + 3) * 2.
                            cellCount = tickCount + 3 << 1;
                            menuFooterY = this.canvasHeight - menuBackground.getSpanHeight(1);
                            boardTopY = this.canvasHeight - stoneBottom.getSpanHeight(2);
                            int columnWidth = stonePanel.getSpanWidth(3);
                            boardCenterX = canvasWidth - columnWidth >> 1;
                            borderWidth = boardCenterX + stonePanel.getSpanWidth(0);
                            // panelTargetY is where the panel rests. It is never above 0.
                            panelTargetY = Math.max(boardTopY - stonePanel.getSpanHeight(stonePanel.count), 0);
                            comboX = stonePanel.offsetsY[2];
                            statusX = boardTopY - (panelTargetY + comboX);
                            panelY = panelTargetY;
                            int bottomEdgeWidth = stoneBottom.getSpanWidth(2);
                            labelLeft = bottomEdgeWidth + boardCenterX;
                            labelRight = boardCenterX + columnWidth - bottomEdgeWidth - bottomEdgeWidth;
                            rightIconX = canvasWidth - trees.getSpanWidth(1);
                            cellWidth = stonePanel.offsetsY[3];
                            bottomEdge = cellWidth - stonePanel.offsetsY[4];
                            boxTopHeight = highlightSprite.getSpanHeight(6);
                            boxBottomHeight = highlightSprite.getSpanHeight(7);
                            itemBoxHeight = boxTopHeight + highlightSprite.getSpanHeight(8) + boxBottomHeight;
                            // Centres the text in the highlight box: a box of 20 and a font of 12
                            // give 4 px above and 4 below. An odd remainder goes below.
                            itemPadTop = itemBoxHeight - fontHeight >> 1;
                            itemPadBottom = itemBoxHeight - fontHeight - itemPadTop;
                            // The part of the box's top and bottom pieces not covered by the
                            // padding. Taking it off the text height gives the middle piece, so
                            // top, middle and bottom add up to the text height plus both paddings.
                            pendingCount = boxTopHeight - itemPadTop + (boxBottomHeight - itemPadBottom);
                            boxPadLeft = highlightSprite.getSpanWidth(0);
                            boxPadRight = highlightSprite.getSpanWidth(3);
                            // -1 means no scroll span has been pushed yet.
                            spanIndex = -1;
                            this.scrollSpans = new short[35];
                            break;
                        }
                    case 8:
                        {
                            // Level setup. The background is reloaded only when the level uses a
                            // different one. System.gc runs before and after so the old image can
                            // go before the new one loads.
                            loadLanguage(2);
                            setTarget(getIndex(true), false);
                            int levelNumber = levelInfo.pathIndex;
                            if (activeLayout == null || currentLevel != levelNumber) {
                                activeLayout = null;
                                System.gc();
                                activeLayout = new LevelScene(this, false, false, false, false);
                                activeLayout.loadSprite(new StringBuffer().append("/bg").append(levelNumber).append(".png").toString(),
                                        new StringBuffer().append("/bg").append(levelNumber).append(".dat").toString());
                                System.gc();
                            }
                            int index = 0;
                            this.boardSprite.initPosition(this);
                            for (; index < boundsX.length; index++) {
                                boundsX[index] = 0;
                                boundsY[index] = 0;
                            }
                            int fieldWidth = getPlayfieldWidth();
                            int fieldLeft;
                            // Centre the playfield on a wider canvas. Bounds are in 16.16, so a
                            // 240 px canvas with a 200 px field gives left 20 << 16 and right 220
                            // << 16.
                            if (canvasWidth > fieldWidth) {
                                fieldLeft = canvasWidth - fieldWidth >> 1;
                            } else {
                                fieldLeft = 0;
                            }
                            // bounds are kept in 16.16 fixed point
                            boundsX[0] = fieldLeft << 16;
                            boundsX[2] = fieldLeft + fieldWidth << 16;
                            boundsY[1] = -Tables.unit;
                            boundsY[3] = this.canvasHeight << 16;
                            // The running score starts from the saved total (setTarget above), or
                            // from 0 in a replay.
                            if (isReplay) {
                                setTarget(0, false);
                            }
                            int backgroundHeight = activeLayout.getSpanHeight(0);
                            int viewLeft = this.boardSprite.posX;
                            int viewWidth = this.boardSprite.pathIndex;
                            int height = this.canvasHeight;
                            TextRenderer topbar = this.topbarFont;
                            int topbarHeight = topbar.getHeight();
                            int timerIconHeight = hudBar.getSpanHeight(11);
                            int contentHeight = Math.max(timerIconHeight, topbarHeight);
                            int viewRight = viewLeft + viewWidth;
                            hudTopHeight = hudBar.getSpanHeight(0);
                            int barBottomHeight = hudBar.getSpanHeight(4);
                            int hudSize = hudTopHeight + contentHeight + barBottomHeight;
                            // Spare height below the background is split between the HUD and a
                            // bottom bar. If the spare is less than the HUD top plus a text line,
                            // the HUD takes it all. If it is no more than the HUD, the bar gets
                            // it. Otherwise both share: 100 spare with a 40 px HUD gives 140, so
                            // 70 for the bar and 70 for the HUD.
                            if (hudSize + backgroundHeight < height) {
                                int spare = height - (hudSize + backgroundHeight);
                                if (spare >= hudTopHeight + font.getHeight()) {
                                    if (spare <= hudSize) {
                                        barWidth = spare;
                                    } else {
                                        int total = spare + hudSize;
                                        barWidth = total >> 1;
                                        hudSize = total - barWidth;
                                    }
                                } else {
                                    hudSize += spare;
                                    barWidth = 0;
                                }
                            } else {
                                barWidth = 0;
                            }
                            // boxHeight is the HUD height. The level view is what is left between
                            // it and the bottom bar.
                            boxHeight = hudSize;
                            int cornerWidth = hudBar.getSpanWidth(8);
                            buttonIndex = boxHeight - hudBar.getSpanHeight(5) >> 1;
                            rightCornerX = viewRight - cornerWidth;
                            cursorPos = boxHeight;
                            barOffset = viewRight - hudBar.getSpanWidth(7);
                            int innerHeight = boxHeight - hudTopHeight - barBottomHeight;
                            boardLeft = hudTopHeight;
                            boardRight = boardLeft + innerHeight;
                            hudTextY = boardLeft + (innerHeight - topbarHeight >> 1);
                            timerIconY = boardLeft + (innerHeight - timerIconHeight >> 1);
                            barHeight = hudBar.getSpanHeight(3);
                            int fillBottomHeight = hudBar.getSpanHeight(2);
                            menuCount = boardRight - fillBottomHeight;
                            boardTop = boardLeft + barHeight;
                            animStep = menuCount - boardTop;
                            boardMid = viewLeft + (viewWidth - hudBar.getSpanWidth(10) >> 1);
                            cameraX = boardRight + barBottomHeight;
                            cameraY = cameraX + hudBar.getSpanHeight(10);
                            int centerWidth = hudBar.getSpanWidth(9);
                            animSpeed = (viewWidth - centerWidth >> 1) + viewLeft;
                            screenHeight = animSpeed - hudBar.getSpanWidth(12);
                            blinkTimer = animSpeed + centerWidth;
                            frameDelay = cameraX - hudBar.getSpanHeight(9);
                            menuTop = cameraX - hudBar.getSpanHeight(12);
                            int centerRight = animSpeed + centerWidth;
                            scoreX = centerRight + (rightCornerX - centerRight >> 1);
                            int leftAreaX = viewLeft + cornerWidth;
                            // Room for two digits in the top-bar font.
                            int digitsWidth = topbar.charsWidth(new char[]{'9'}, 0, 1) * 2;
                            int timerTextWidth = timerDigitsFont.charsWidth(TextRenderer.getText(131242), 2, 1);
                            int leftAreaWidth = animSpeed - leftAreaX;
                            timerTextX = (leftAreaWidth + timerTextWidth >> 1) + leftAreaX;
                            int timerBlockWidth = hudBar.getSpanWidth(11) + 1 + digitsWidth;
                            timerIconX = (leftAreaWidth - timerBlockWidth >> 1) + leftAreaX;
                            this.boardBottom = timerBlockWidth + timerIconX - (digitsWidth >> 1);
                            // A bottom bar is prerendered only when spare height was given to it.
                            if (barWidth > 0) {
                                idleTicks = this.canvasHeight - barWidth;
                                animFrame = idleTicks + hudTopHeight;
                                bonusCount = animFrame + barHeight;
                                buttonCount = this.canvasHeight - bonusCount;
                                int footerWidth = this.boardSprite.pathIndex;
                                footerImage = Image.createImage(footerWidth, hudTopHeight + barHeight + buttonCount);
                                Graphics graphics = footerImage.getGraphics();
                                drawTiled(graphics, hudBar, 0, 0, 0, footerWidth, hudTopHeight);
                                drawTiled(graphics, hudBar, 3, 0, hudTopHeight, footerWidth, barHeight);
                                drawTiled(graphics, hudBar, 1, 0, hudTopHeight + barHeight, footerWidth, buttonCount);
                            }
                            // The whole HUD is drawn once into hudImage. paint only copies it and
                            // adds the numbers that change.
                            hudImage = Image.createImage(viewWidth, hudBar.getSpanHeight(0) + hudBar.getSpanHeight(3) + animStep + hudBar.getSpanHeight(2) + hudBar.getSpanHeight(4));
                            Graphics graphics = hudImage.getGraphics();
                            drawTiled(graphics, hudBar, 0, 0, 0, viewWidth, hudBar.getSpanHeight(0));
                            drawTiled(graphics, hudBar, 3, 0, boardLeft, viewWidth, hudBar.getSpanHeight(3));
                            drawTiled(graphics, hudBar, 1, 0, boardTop, viewWidth, animStep);
                            drawTiled(graphics, hudBar, 2, 0, menuCount, viewWidth, hudBar.getSpanHeight(2));
                            drawTiled(graphics, hudBar, 4, 0, boardRight, viewWidth, hudBar.getSpanHeight(4));
                            hudBar.drawFrame(graphics, 5, 0, buttonIndex, false);
                            hudBar.drawFrame(graphics, 8, rightCornerX - viewLeft, buttonIndex, false);
                            hudBar.drawFrame(graphics, 12, screenHeight - viewLeft, menuTop, false);
                            hudBar.drawFrame(graphics, 9, animSpeed - viewLeft, frameDelay, false);
                            hudBar.drawFrame(graphics, 13, blinkTimer - viewLeft, menuTop, false);
                            hudBar.drawFrame(graphics, 10, boardMid - viewLeft, cameraX, false);
                            // The timer icon is left out on levels whose cachedLevel hides the
                            // timer.
                            if (!engine.cachedLevel.hidesTimer()) {
                                hudBar.drawFrame(graphics, 11, timerIconX - viewLeft, timerIconY, false);
                            }
                            hudBar.drawFrame(graphics, 6, 0, cursorPos, false);
                            hudBar.drawFrame(graphics, 7, barOffset - viewLeft, cursorPos, false);
                            hintY = boxHeight - tutorialSprite.offsetsY[11];
                            this.boardSprite.baseIndex = boxHeight;
                            int viewHeight = height - boxHeight - barWidth + 0;
                            this.boardSprite.frame = viewHeight;
                            // targetIndex is how far the background can scroll: its height minus
                            // the view height, never below 0.
                            if (backgroundHeight > viewHeight) {
                                this.boardSprite.targetIndex = backgroundHeight - viewHeight;
                            } else {
                                this.boardSprite.targetIndex = 0;
                            }
                            int markerOffset = (tutorialSprite.getSpanWidth(11) >> 1) + tutorialSprite.offsetsX[11];
                            int markerBaseX;
                            int markerType;
                            // Untimed levels count spawns (animFrames from posX) and mark the
                            // counter. Timed levels take their limit from levelInfo.count, start
                            // animFrames at 65536 and mark the timer; they end through the clock
                            // check in updateGame.
                            if (!levelInfo.isFirstFrame()) {
                                animFrames = levelInfo.posX;
                                markerBaseX = this.boardBottom;
                                markerType = 0;
                            } else {
                                animFrames = 65536;
                                levelTimeLimit = levelInfo.count;
                                timerHighlighted = false;
                                markerBaseX = timerTextX;
                                markerType = 1;
                            }
                            setMarkerPosition(markerType, markerBaseX - markerOffset, hintY);
                            for (int i = 0; i < levelStats.length; i++) {
                                levelStats[i] = 0;
                            }
                            for (int i = 0; i < 13; i++) {
                                setTileFlag(i, 0, false);
                            }
                            for (int i = 0; i < 4; i++) {
                                setOptionEnabled(i, false);
                            }
                            scoreBoxCheat = false;
                            paused = false;
                            shooter.reset();
                            shooter.loadFireballAimer();
                            marbles.loadLevel(levelNumber);
                            marbles.reset();
                            picker.resetState();
                            board.reset();
                            int bolt = 0;
                            net.reset();
                            for (; bolt < blockers.length; bolt++) {
                                blockers[bolt].nextBits(bolt);
                            }
                            int item = 0;
                            scorpion.initPath();
                            for (; item < foregroundSprites.length; item++) {
                                foregroundSprites[item].resetFrame();
                            }
                            activeMarkers = 0;
                            int bonus = 0;
                            markersHidden = false;
                            for (; bonus < counters.length; bonus++) {
                                counters[bonus] = 0;
                            }
                            // The 13 level timers are created fresh and all started.
                            LevelScene.initTimers(13);
                            for (int timer = 0; timer < 13; timer++) {
                                LevelScene.startTimer(timer);
                            }
                            setPaused(false);
                            picker.resetToDefault();
                            board.resetToDefault();
                            shooter.restart();
                            int popup = 0;
                            clearLines();
                            for (; popup < 40; popup++) {
                                popupAges[popup] = -1;
                                popupLines[popup] = null;
                            }
                            resetMenus();
                            // 40 mover objects, reused by the hit passes in updateGame.
                            for (int i = 0; i < 40; i++) {
                                movers[i] = new LevelScene(this);
                            }
                            break;
                        }
                    case 9:
                        {
                            saveGame(-1);
                            break;
                        }
                    case 10:
                        {
                            // lives receives the community code read below: -1 without the
                            // property, 1 or 2 for the two known values.
                            boolean demo = ((MIDlet) AppHolder.getMidlet()).getAppProperty("UNITYDEMOMODE") != null;
                            int community = -1;
                            dirty2 = demo;
                            listener = new TextRenderer();
                            String appProperty = ((MIDlet) AppHolder.getMidlet()).getAppProperty("OPERATORCOMMUNITY");
                            if (appProperty != null) {
                                if (!appProperty.equals("IPC")) {
                                    if (appProperty.equals("SPR")) {
                                        community = 2;
                                    }
                                } else {
                                    community = 1;
                                }
                            }
                            lives = community;
                            if (hasUpgradeCredits() && dialogHandler == null) {
                                dialogHandler = new DialogHandler();
                            }
                            confirmed = true;
                            break;
                        }
                    case 11:
                        loadGame();
                        // Demo-locked builds (isUpgradePending) start every session from a fresh
                        // save.
                        if (isUpgradePending()) {
                            resetProgress();
                            saveGame(-1);
                        }
                        break;
                    case 12:
                        {
                            // Settings record: the sound flag, then the language. A missing or
                            // short record keeps the defaults. canSaveSettings is set either way,
                            // so settings can be written from here on.
                            byte[] record = readRecord("b");
                            if (record != null) {
                                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                                DataInputStream input = new DataInputStream(stream);
                                try {
                                    try {
                                        setPrimaryFlag(input.readBoolean());
                                        changeLanguage(input.readInt());
                                    } finally {
                                        input.close();
                                    }
                                } catch (Exception e) {
                                }
                            }
                            canSaveSettings = true;
                            break;
                        }
                    case 13:
                        {
                            okLabel = TextRenderer.loadText(0);
                            backLabel = TextRenderer.loadText(3);
                            selectLabel = TextRenderer.loadText(0);
                            yesLabel = TextRenderer.loadText(0);
                            noLabel = TextRenderer.loadText(1);
                            quitLabel = TextRenderer.loadText(1);
                            menuLabel = TextRenderer.loadText(4);
                            clearLabel = TextRenderer.loadText(2);
                            continueLabel = TextRenderer.loadText(0);
                            cancelLabel = TextRenderer.loadText(1);
                            moreLabel = TextRenderer.loadText(7);
                            TextRenderer.loadText(6);
                            TextRenderer.loadText(7);
                            savedLeftLabel = null;
                            savedRightLabel = null;
                            break;
                        }
                    case 14:
                        TextRenderer.resetFonts();
                        // Font ids 72, 73, 80, 65 and 64 are loaded from their resource sets, then
                        // renderers are created on them.
                        TextRenderer.loadFonts(new int[]{72}, "/shared");
                        TextRenderer.loadFonts(new int[]{73}, "/story");
                        TextRenderer.loadFonts(new int[]{80}, "/topbar");
                        TextRenderer.loadFonts(new int[]{65}, "/timer");
                        TextRenderer.loadFonts(new int[]{64}, "/score");
                        gaugeFont = new TextRenderer(72, false);
                        font = new TextRenderer(72, false);
                        this.topbarFont = new TextRenderer(80, false);
                        timerDigitsFont = new TextRenderer(65, false);
                        popupTextFont = new TextRenderer(64, false);
                        storyFont = new TextRenderer(73, false);
                        break;
                    case 15:
                        splashImage = new TextRenderer("/splash.png");
                        licensorImage = new TextRenderer("/licensor.png");
                        break;
                    case 17:
                        try {
                            // Step 17 holds the loading screen for one second.
                            Thread.sleep(1000);
                            break;
                        } catch (InterruptedException e) {
                            break;
                        }
                    default:
                        break;
                }
                Thread.yield();
                if (1 == 0) {
                    throw new IllegalArgumentException(new StringBuffer().append("Unable to load event id = ")
                            .append(loadQueue[loadQueueHead]).toString());
                }
                // The head wraps because enqueueEvent may have placed items past the array end.
                // Taking the last item drops the array, and enqueueEvent makes a new one.
                // loadQueueTotal is kept, so the ratio reads 1.0 and the full bar shows for a
                // frame before the view moves on.
                loadQueueHead = (loadQueueHead + 1) % loadQueue.length;
                if (--loadQueueCount <= 0) {
                    loadQueueCount = 0;
                    loadQueue = null;
                    break;
                }
            } while (System.currentTimeMillis() - batchStart < 100);
        } else if (!busy) {
            // Resetting the total makes getRemainingRatio return -1.0. That is the signal the
            // loading views wait for before changing view.
            loadQueueTotal = 0;
        }
        if (hasUpgradeCredits() && listener instanceof TextRenderer) {
            ((TextRenderer) listener).dispatchCalls(this);
        }
        int nextState;
        switch (peekStack()) {
            case 0:
                // View 0 only creates the logo, then leaves as soon as no load is queued.
                if (publisherLogo == null) {
                    publisherLogo = new TextRenderer("/iplay.png");
                }
                if (getRemainingRatio() == -65536) {
                    nextState = 1;
                    break;
                }
                return;
            case 1:
            case 2:
            case 14:
                // While loading is halted (busy), confirm only resumes it.
                if (!busy) {
                    if (getRemainingRatio() == -65536) {
                        busy = false;
                        nextState = 6;
                        break;
                    }
                    return;
                }
                if (anyKeyPressed(keysConfirm)) {
                    busy = false;
                    return;
                }
                return;
            case 3:
            case 4:
                if (!busy) {
                    if (getRemainingRatio() == -65536) {
                        busy = false;
                        nextState = 7;
                        break;
                    }
                    return;
                }
                if (anyKeyPressed(keysConfirm)) {
                    busy = false;
                    return;
                }
                return;
            case 5:
                if (getRemainingRatio() == -65536) {
                    nextState = 8;
                    break;
                }
                return;
            case 6:
            case 8:
            case 9:
            case 11:
            case 12:
            case 16:
                if (advanceScroll()) {
                    return;
                }
                handleEvent(delta);
                return;
            case 7:
                // The stage animation runs only once more than one stage has been reached.
                if (parentCanvas.engine.stepToBranch(this.levelsReached) > 1) {
                    pyramidStage.advanceFrame(false);
                }
                if (!leavingLevelSelect) {
                    // slide the stage column into place before accepting input
                    if (panelY < this.selectedIndex) {
                        // 16 px per frame. restoreText brings the soft labels back when the panel
                        // stops.
                        panelY += 16;
                        if (panelY < this.selectedIndex) {
                            curPos += 16;
                            return;
                        }
                        // The panel has arrived: curPos returns to 0 and the soft labels come
                        // back.
                        panelY = this.selectedIndex;
                        curPos = 0;
                        restoreText();
                    }
                    // stageChanged, set by advanceLine, switches the pyramid to the new stage once
                    // the slide has ended. paintFrame skips the animated stage while it is set.
                    if (stageChanged) {
                        pyramidStage.selectSequence(new StringBuffer().append("stage").append(stageNumber).toString());
                        stageChanged = false;
                    }
                    int levels = this.levelsReached;
                    switch (pendingAction) {
                        case 1:
                            // After all 30 levels, pendingAction 1 shows a notice. Confirm or the
                            // left soft key leaves through view 2 (online) or view 5; demo-locked
                            // builds and the right soft key go to the main menu.
                            if (!parentCanvas.anyKeyPressed(keysConfirm) && !parentCanvas.isKeyPressed(21)) {
                                if (!parentCanvas.isKeyPressed(22)) {
                                    return;
                                }
                                pendingAction = 0;
                                buildStatusLines();
                                replaceTop(6);
                                return;
                            }
                            pendingAction = 0;
                            buildStatusLines();
                            if (hasUpgradeCredits()) {
                                openDialog(2);
                                return;
                            }
                            if (!isUpgradePending()) {
                                openDialog(5);
                                return;
                            }
                            replaceTop(6);
                            return;
                        default:
                            // Confirm or the left soft key starts the selected level if it is
                            // open. keysLeft steps forward and backKeys steps back, both wrapping
                            // over 30 levels. The right soft key returns to the main menu.
                            if (!parentCanvas.anyKeyPressed(keysConfirm) && !parentCanvas.isKeyPressed(21)) {
                                if (!parentCanvas.anyKeyPressed(backKeys)) {
                                    if (!parentCanvas.anyKeyPressed(keysLeft)) {
                                        if (!parentCanvas.isKeyPressed(22)) {
                                            return;
                                        }
                                        replaceTop(6);
                                        return;
                                    }
                                    selectedLevel++;
                                    if (selectedLevel == 30) {
                                        selectedLevel = 0;
                                    }
                                    updateTitle();
                                    buildStatusLines();
                                    return;
                                }
                                selectedLevel--;
                                if (selectedLevel < 0) {
                                    selectedLevel = 29;
                                }
                                updateTitle();
                                buildStatusLines();
                                return;
                            }
                            if (selectedLevel <= levels) {
                                animating = false;
                                isReplay = selectedLevel < levels;
                                levelChoice = selectedLevel;
                                openDialog(13);
                                return;
                            }
                            return;
                    }
                }
                // After openDialog the panel slides back up, and when it arrives the view changes
                // to nextStage.
                if (!advanceScroll()) {
                    replaceTop(nextStage);
                    return;
                }
                return;
            case 10:
                playUpdate: {
                    switch (gameState) {
                        case 1:
                            {
                                // Intro: confirm skips it. Otherwise controls start once the intro
                                // animation ends: a foreground sprite back at frame 0, or, on
                                // levels whose cachedLevel is done, the ball sprite complete.
                                boolean introDone = false;
                                shooter.advance(65536);
                                picker.advance(65536);
                                shooter.updateTargets();
                                shooter.handleInput();
                                if (!anyKeyPressed(keysConfirm)) {
                                    if (!engine.cachedLevel.isDone()) {
                                        for (int i = 0; i < foregroundSprites.length; i++) {
                                            foregroundSprites[i].moveItems(65536);
                                            foregroundSprites[i].updateEffects();
                                        }
                                        for (int i = 0; i < foregroundSprites.length; i++) {
                                            if (foregroundSprites[i].frame == 0) {
                                                introDone = true;
                                            }
                                        }
                                    } else {
                                        ballSprite.updateItems();
                                        introDone = ballSprite.isComplete();
                                    }
                                    if (introDone) {
                                        updateControls();
                                    }
                                    break playUpdate;
                                }
                                if (engine.cachedLevel.isDone()) {
                                    ballSprite.fillSequence();
                                }
                                updateControls();
                                break playUpdate;
                            }
                        case 2:
                            break;
                        case 3:
                            foregroundSprites[0].moveItems(65536);
                            foregroundSprites[0].updateEffects();
                            updateGame(delta);
                            // State 3 ends when the sprite has finished, the board is cleared and
                            // no popup or net is active. The end state then waits 1 s on timer 10.
                            if (foregroundSprites[0].frame == 0 && board.isCleared() && hasNoCooldowns()) {
                                paused = true;
                                LevelScene.startTimer(10);
                                setState(5);
                            }
                            break playUpdate;
                        case 4:
                            if (anyKeyPressed(keysConfirm)) {
                                setState(5);
                            }
                            break playUpdate;
                        case 5:
                            {
                                // Wait 1 s on timer 10 while paused is set.
                                if (paused && LevelScene.elapsedTime(10) <= 1000) {
                                    break playUpdate;
                                }
                                resetState();
                                // Only a first run records progress. Replays go straight to the
                                // summary view 11.
                                if (!isReplay) {
                                    if (hasSelectableItem()) {
                                        board.addBonus(engine.cachedLevel.state);
                                    }
                                    // levelsReached becomes this level's number, pathIndex + 1.
                                    // levelChoice moves to the next level if this was the furthest
                                    // one and not the 30th.
                                    this.levelsReached = engine.pathIndex + 1;
                                    // The saved total, stored in delay, is the level's three
                                    // bonuses plus its running score. hitCount records this level.
                                    setTarget(computeBonus() + getTimeBonus() + getDistanceBonus() + getIndex(false), true);
                                    // The next level is offered only if this one was the furthest
                                    // reached and not the last (index 29).
                                    int levels = this.levelsReached;
                                    if (engine.pathIndex >= levels - 1 && levels < 30) {
                                        levelChoice = levels;
                                    }
                                    // score accumulates stat 0 across levels. Awards 1–3 test it
                                    // against 100, 1000 and 2500.
                                    this.score = getStat(0) + this.score;
                                    int finishedLevel = engine.pathIndex;
                                    // Group 0 collects awards earned in this run, each checked
                                    // only if not already held in group 1. Awards 8 and 11 need
                                    // level index 14 and 29 to be finished, and award 12 needs
                                    // level 29 finished without any lost level.
                                    if (!hasAward(0, 1) && getStat(6) > 1) {
                                        setTileFlag(0, 0, true);
                                    }
                                    int total = this.score;
                                    if (!hasAward(1, 1) && total >= 100) {
                                        setTileFlag(1, 0, true);
                                    }
                                    if (!hasAward(2, 1) && total >= 1000) {
                                        setTileFlag(2, 0, true);
                                    }
                                    if (!hasAward(3, 1) && total >= 2500) {
                                        setTileFlag(3, 0, true);
                                    }
                                    if (!hasAward(4, 1) && getStat(5) >= 5) {
                                        setTileFlag(4, 0, true);
                                    }
                                    if (!hasAward(5, 1) && isOptionEnabled(3)) {
                                        setTileFlag(5, 0, true);
                                    }
                                    if (!hasAward(6, 1) && !isOptionEnabled(0)) {
                                        setTileFlag(6, 0, true);
                                    }
                                    if (!hasAward(7, 1) && isOptionEnabled(2)) {
                                        setTileFlag(7, 0, true);
                                    }
                                    if (finishedLevel == 14) {
                                        setTileFlag(8, 0, true);
                                    }
                                    if (!hasAward(9, 1) && !isOptionEnabled(1)) {
                                        setTileFlag(9, 0, true);
                                    }
                                    if (!hasAward(10, 1) && getStat(6) >= 4) {
                                        setTileFlag(10, 0, true);
                                    }
                                    if (finishedLevel == 29) {
                                        setTileFlag(11, 0, true);
                                        if (!levelLost) {
                                            setTileFlag(12, 0, true);
                                        }
                                    }
                                    // Group 0 is merged into group 1 (earned) and group 1 into
                                    // group 2 (kept through resetGame) before saving.
                                    mergeFlags(0, 1);
                                    mergeFlags(1, 2);
                                    saveGame(-1);
                                    replaceTop(17);
                                    return;
                                }
                                replaceTop(11);
                                break playUpdate;
                            }
                        case 6:
                            updateGame(delta);
                            if (hasNoCooldowns()) {
                                paused = true;
                                LevelScene.startTimer(10);
                                setState(5);
                            }
                            break playUpdate;
                        case 7:
                            // A lost level waits for confirm, but only once marbles.stateTimer is
                            // above 4.
                            if (anyKeyPressed(keysConfirm) && marbles.stateTimer > 4) {
                                resetState();
                                recordLoss();
                                replaceTop(11);
                                break playUpdate;
                            }
                            break;
                        case 8:
                            if (paused && LevelScene.elapsedTime(10) <= 1000) {
                                break playUpdate;
                            }
                            resetState();
                            recordLoss();
                            replaceTop(11);
                            break playUpdate;
                        default:
                            break playUpdate;
                    }
                    // States 2 and 7 come here. While ballSprite.reversed is on, a digit key sets
                    // ballSprite.state.
                    if (engine.cachedLevel.isDone() && ballSprite.reversed) {
                        for (int digit = 0; digit <= 9; digit++) {
                            if (isKeyPressed(digit)) {
                                ballSprite.state = digit;
                                break;
                            }
                        }
                    }
                    updateGame(delta);
                }
                // The right soft key (index 22) opens the pause view in any level state.
                if (isKeyPressed(22)) {
                    resetGroups();
                    return;
                }
                return;
            case 13:
                if (getRemainingRatio() == -65536) {
                    nextState = 18;
                    break;
                }
                return;
            case 15:
                if (getRemainingRatio() == -65536) {
                    nextState = 6;
                    break;
                }
                return;
            case 17:
                // Online builds that are signed in keep the submission screens running. Otherwise
                // this goes straight to the summary.
                if (hasUpgradeCredits() && !confirmed) {
                    handleEvent(delta);
                    return;
                }
                nextState = 11;
                break;
            case 18:
                // Key prompt after loading: confirm starts the level.
                if (!anyKeyPressed(keysConfirm)) {
                    return;
                }
                nextState = 10;
                break;
            default:
                return;
        }
        replaceTop(nextState);
    }

    /**
     * Ends any pending multi-tap letter and shows the cursor.
     */
    public final void resetTextEntry() {
        multiTapTimeout = 0;
        multiTapKey = -1;
        cursorBlinkTime = 500;
        cursorVisible = true;
        charIndex = 0;
        multiTapActive = false;
    }

    public final void setPaused(boolean frozen) {
        for (int timer = 0; timer < 13; timer++) {
            if (frozen) {
                LevelScene.pauseTimer(timer);
            } else {
                LevelScene.resumeTimer(timer);
            }
        }
    }

    /**
     * A lost level still adds its stat 0 to the score, and the result is saved.
     */
    public final void recordLoss() {
        score = getStat(0) + score;
        saveGame(-1);
    }

    public final int getPlayfieldWidth() {
        return activeLayout.getSpanWidth(0);
    }

    public final void armCounter(int index) {
        // Shows tip index and marks it armed. Armed tips are not armed again by triggerIdleEffect
        // or by the 6 s rule in updateGame.
        visibleTips |= 1 << index;
        armedTips |= 1 << index;
        tipAges[index] = 0;
    }

    public final void hideMarker(int index) {
        activeMarkers &= ~(1 << index);
    }

    public final void decrementCellIndex() {
        // Pops a scroll span but never below record 0, so after the first push spanIndex does not
        // return to -1.
        spanIndex = Math.max(spanIndex - 1, 0);
    }

    public final void initBuffers() {
        // 23 slots, one per key index 0–22 produced by setKeyState.
        keyStates = new byte[23];
        frameKeyStates = new byte[23];
        keyStateLock = new Object();
    }

    public MainCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false);
    }

    public final void addLabel(String text) {
        // The code list. longestCode caps how many digits keyPressed collects.
        listItems.addElement(text);
        longestCode = Math.max(text.length(), longestCode);
    }

    public final boolean hasAward(int x, int y) {
        // x is the award index 0–12, and y the group: 0 this run, 1 earned, 2 kept.
        return awardFlags[y][x];
    }

    public final synchronized void paint(Graphics screen) {
        // paint and tick are both synchronized on the canvas, so a frame is never drawn while tick
        // changes state. Everything is drawn into gaugeImage and copied at the end. The image is
        // created once, at the size the canvas has at the first paint.
        if (gaugeImage == null) {
            gaugeImage = Image.createImage(getWidth(), getHeight());
        }
        this.backBuffer = screen;
        Graphics graphics = gaugeImage.getGraphics();
        int phase = peekStack();
        switch (phase) {
            case 1:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                if (publisherLogo != null) {
                    publisherLogo.draw(graphics, canvasWidth >> 1, canvasHeight >> 1, 3);
                }
                if (getRemainingRatio() != -65536) {
                    // The bar sits 85% down the canvas: canvasHeight * 1000 / 100 * 85 / 1000, so
                    // 320 px gives 272.
                    int barSize = canvasHeight * 1000 / 100;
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
                    int awaitingKey;
                    if (phase == 18) {
                        awaitingKey = 1;
                    } else {
                        awaitingKey = 0;
                    }
                    // Loading views show the prompt above the bar while steps remain, while the
                    // view waits for a key (18), or while loading is halted. The bar itself is
                    // drawn only while loading runs.
                    if (getRemainingRatio() != -65536 || awaitingKey != 0 || busy) {
                        int barScale = boardTopY * 1000 / 100;
                        int barTop = barScale * 85 / 1000;
                        // Views 13 and 18 move the prompt one line lower.
                        if (phase == 18 || phase == 13) {
                            barTop += lineHeight;
                        }
                        int promptId;
                        if (awaitingKey == 0 && !busy) {
                            promptId = 0;
                        } else {
                            promptId = 1;
                        }
                        char[][] lines = buildLines(TextRenderer.getText(promptId), null);
                        graphics.setColor(0);
                        // The prompt lines end just above barTop; toCellPosition(n) is their total
                        // height.
                        int y = barTop - toCellPosition(lines.length);
                        int li = 0;
                        while (li < lines.length) {
                            this.font.drawChars(graphics, lines[li], 0, lines[li].length, canvasWidth >> 1, y, 17);
                            li++;
                            y += this.font.getHeight();
                        }
                        if (awaitingKey == 0 && !busy) {
                            drawProgressBar(graphics, barTop, barScale);
                        }
                        graphics.setColor(0);
                    }
                    // The level description (labelTable) is drawn only in the level views 13 and
                    // 18.
                    if (phase != 13 && awaitingKey == 0) {
                        break;
                    }
                    int lineStep = this.font.getHeight() + 3;
                    int rowY = panelY + comboX + 9 + 3;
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
                stonePanel.drawFrame(graphics, 3, boardCenterX, curPos - stonePanel.offsetsY[3], false);
                if (panelY == this.selectedIndex && !leavingLevelSelect) {
                    char[] title = TextRenderer.getText(65701);
                    int titleY = this.rowCount;
                    this.font.drawChars(graphics, title, 0, title.length, canvasWidth >> 1, titleY, 17);
                    this.font.drawChars(graphics, menuLines[0], 0, menuLines[0].length, canvasWidth >> 1, levelTextY, 17);
                    if (pendingAction == 0) {
                        int lastOpenLevel = parentCanvas.levelsReached;
                        int x = firstSlotX + halfCursorWidth;
                        // Five level numbers centred on the selection, wrapping over 30. Selection
                        // 0 shows 29, 30, 1, 2, 3, each index + 1. (index + 31) % 30 steps to the
                        // next index. Locked levels are drawn in storyFont.
                        int index = (selectedLevel - 2 + 30) % 30;
                        for (int slot = 0; slot < 5; slot++) {
                            TextRenderer lineFont;
                            if (index <= lastOpenLevel) {
                                lineFont = this.font;
                            } else {
                                lineFont = storyFont;
                            }
                            char[] digits = new StringBuffer().append("").append(index + 1).toString().toCharArray();
                            lineFont.drawChars(graphics, digits, 0, digits.length, x, levelDigitsY, 17);
                            x += levelCursorWidth + levelSlotWidth;
                            index = (index + 31) % 30;
                        }
                        // The cursor frame sits on the middle slot; levelCursorX is two slots
                        // right of the first.
                        stonePanel.drawFrame(graphics, 5, levelCursorX - stonePanel.offsetsX[5], this.levelCursorY - stonePanel.offsetsY[5], false);
                    } else {
                        char[] noticeText = TextRenderer.getText(65703);
                        this.font.drawChars(graphics, noticeText, 0, noticeText.length, canvasWidth >> 1, levelDigitsY, 17);
                    }
                }
                drawTitle(graphics, leftSoftLabel, rightSoftLabel);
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
                            int layoutX = getViewOffsetX();
                            int layoutY = getViewOffsetY();
                            int playState = gameState;
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                            int count = activeLayout.count;
                            // Clip to the playfield column, so wide layers and sprites stay inside
                            // it.
                            graphics.setClip(boardSprite.posX, 0, boardSprite.pathIndex, canvasHeight + 0);
                            // Layers and sprites interleave by depth: layer count, then everything
                            // drawn with 1, then layer count + 1, then everything drawn with 2,
                            // then layer count + 2 on top.
                            activeLayout.drawFrame(graphics, count, layoutX, layoutY, false);
                            try {
                                for (int i = 0; i < blockers.length; i++) {
                                    blockers[i].draw(graphics);
                                }
                                if (engine.cachedLevel.isDone()) {
                                    ballSprite.drawItems(graphics);
                                }
                                if (playState != 1) {
                                    marbles.paintBalls(graphics, 1);
                                }
                                scorpion.draw(graphics, 1);
                                if (playState == 3) {
                                    foregroundSprites[0].drawMarkers(graphics, 1, false);
                                }
                                activeLayout.drawFrame(graphics, count + 1, layoutX, layoutY, false);
                                if (playState != 1) {
                                    marbles.paintBalls(graphics, 2);
                                }
                                scorpion.draw(graphics, 2);
                                if (playState == 3) {
                                    foregroundSprites[0].drawMarkers(graphics, 2, false);
                                }
                                if (playState == 1) {
                                    for (int i = 0; i < foregroundSprites.length; i++) {
                                        foregroundSprites[i].drawMarkers(graphics, 1, true);
                                    }
                                }
                                activeLayout.drawFrame(graphics, count + 2, layoutX, layoutY, false);
                                // Danger zones are marked only in play (2) and after a loss (7),
                                // at the end path of each anchored chain.
                                if (playState == 2 || playState == 7) {
                                    if (marbles.isAnchored(1)) {
                                        dangerSpriteAlt.drawCurrent(graphics,
                                                activeLayout.getFrameLeft(layoutX, activeLayout.count - marbles.countEndPaths(), false) - (dangerSprite.state >> 1),
                                                activeLayout.getFrameTop(layoutY, activeLayout.count - marbles.countEndPaths()) - (dangerSprite.speed >> 1));
                                    }
                                    if (marbles.isAnchored(2)) {
                                        dangerSpriteAlt.drawCurrent(graphics,
                                                activeLayout.getFrameLeft(layoutX, activeLayout.count - 1, false) - (dangerSprite.state >> 1),
                                                activeLayout.getFrameTop(layoutY, activeLayout.count - 1) - (dangerSprite.speed >> 1));
                                    }
                                }
                                arrowSprite.drawBranches(graphics);
                                bouncers.draw(graphics);
                                board.drawBase(graphics);
                                net.render(graphics);
                                shooter.render(graphics);
                                if (isNonMenuPhase()) {
                                    picker.draw(graphics);
                                }
                                board.drawOverlay(graphics);
                                if (isIdle() && hasVisible()) {
                                    for (int i = 0; i < 4; i++) {
                                        if (isTipShown(i)) {
                                            this.tutorialSprite.drawFrame(graphics, 16 + i, tipPositions[i][0], tipPositions[i][1], false);
                                        }
                                    }
                                }
                                if (gameState == 2 && hasSetFlags() && !markersHidden) {
                                    if (isMarkerShown(0)) {
                                        this.tutorialSprite.drawFrame(graphics, 11, markerPositions[0][0], markerPositions[0][1], false);
                                    }
                                    int viewX = getViewOffsetX();
                                    for (int i = 1; i < 8; i++) {
                                        if (isMarkerShown(i)) {
                                            int spriteId = 19 + i;
                                            int px = markerPositions[i][0];
                                            int dx;
                                            // Markers 6 and 7 follow the view offset; the others
                                            // are drawn where they were placed.
                                            if (6 <= i) {
                                                dx = viewX;
                                            } else {
                                                dx = 0;
                                            }
                                            this.tutorialSprite.drawFrame(graphics, spriteId, px + dx, markerPositions[i][1], false);
                                        }
                                    }
                                }
                                int viewX = getViewOffsetX();
                                TextRenderer popupFont = this.popupTextFont;
                                int step = popupFont.getHeight() + 2;
                                for (int row = 0; row < 40; row++) {
                                    // Slots with an age below 0 are free and not drawn.
                                    if (popupAges[row] >= 0) {
                                        int y = popupPositions[row][1];
                                        for (int col = 0; col < popupLines[row].length; col++) {
                                            popupFont.drawChars(graphics, popupLines[row][col], 0, popupLines[row][col].length, popupPositions[row][0] + viewX, y, 3);
                                            y += step;
                                        }
                                    }
                                }
                                if (gameState == 2 && labelChars != null) {
                                    int labelViewX = getViewOffsetX();
                                    TextRenderer labelFont = this.popupTextFont;
                                    int labelStep = labelFont.getHeight() + 2;
                                    int labelY = boardY;
                                    for (int line = 0; line < labelChars.length; line++) {
                                        labelFont.drawChars(graphics, labelChars[line], 0, labelChars[line].length, boardSprite.getStarX() + labelViewX, labelY, 3);
                                        labelY += labelStep;
                                    }
                                }
                                int boardX = boardSprite.posX;
                                graphics.drawImage(hudImage, boardX, 0, 0);
                                String scoreText = formatNumber(getIndex(false), TextRenderer.getText(123), "", TextRenderer.positivePrefix, TextRenderer.negativePrefix, ',', '.');
                                this.topbarFont.drawChars(graphics, scoreText.toCharArray(), 0, scoreText.length(), scoreX, hudTextY, 17);
                                if (engine.cachedLevel.isFirstFrame()) {
                                    long timerElapsed;
                                    if (gameState == 1) {
                                        timerElapsed = 0L;
                                    } else {
                                        timerElapsed = LevelScene.elapsedTime(3);
                                    }
                                    TextRenderer timerFont;
                                    if (!timerHighlighted) {
                                        timerFont = this.topbarFont;
                                    } else {
                                        timerFont = timerDigitsFont;
                                    }
                                    long remain;
                                    if (timerElapsed <= levelTimeLimit) {
                                        // Adding 1000 makes the display round up: with 60000 ms
                                        // left it shows 1:01, and with 0 ms left it shows 0:01.
                                        remain = levelTimeLimit - timerElapsed + 1000;
                                    } else {
                                        remain = 0L;
                                    }
                                    int minutes = (int) (remain / 60000L);
                                    int seconds = (int) (remain % 60000L / 1000);
                                    char[][] timeParts = new char[2][];
                                    int digitsCount;
                                    // Minutes under 1 are shown unpadded ("0") and larger values
                                    // as two digits. digitsCount is the length of the minutes plus
                                    // one character.
                                    if (minutes <= 0) {
                                        digitsCount = 2;
                                        timeParts[0] = new StringBuffer().append("").append(minutes).toString().toCharArray();
                                    } else {
                                        timeParts[0] = padNumber(minutes);
                                        digitsCount = 3;
                                    }
                                    timeParts[1] = padNumber(seconds);
                                    hints = null;
                                    hints = initializeLabels(timerFont, TextRenderer.getText(131242), getPlayfieldWidth(), timeParts);
                                    // Shifts the text left by the width of the minutes and the
                                    // character after them, so what follows always starts at
                                    // timerTextX.
                                    int textX = timerTextX - timerFont.charsWidth(hints[0], 0, digitsCount);
                                    timerFont.drawChars(graphics, hints[0], 0, hints[0].length, textX, hudTextY, 20);
                                    if (timerHighlighted) {
                                        this.tutorialSprite.drawFrame(graphics, 20, markerPositions[1][0], markerPositions[1][1], false);
                                    }
                                } else {
                                    // Untimed levels show the spawns left (animFrames) instead of
                                    // a clock.
                                    String frameText = formatNumber(animFrames, TextRenderer.getText(123), "", TextRenderer.positivePrefix, TextRenderer.negativePrefix, ',', '.');
                                    this.topbarFont.drawChars(graphics, frameText.toCharArray(), 0, frameText.length(), boardBottom, hudTextY, 17);
                                }
                                if (barWidth > 0) {
                                    int iconX = boardSprite.posX;
                                    graphics.drawImage(footerImage, iconX, idleTicks, 0);
                                }
                                // The score box shows the game score plus this level's stat 0.
                                if (scoreBoxCheat) {
                                    TextRenderer scoreFont = this.topbarFont;
                                    char[] scoreChars = new StringBuffer().append("").append(score + getStat(0)).toString()
                                            .toCharArray();
                                    int w = scoreFont.charsWidth(scoreChars, 0, scoreChars.length) + 8;
                                    graphics.setColor(8388736);
                                    int y = boxHeight + 4;
                                    graphics.fillRect(4, y, w, scoreFont.getHeight() + 8);
                                    scoreFont.drawChars(graphics, scoreChars, 0, scoreChars.length, 8, y + 4, 20);
                                }
                                graphics.setClip(0, 0, canvasWidth, canvasHeight + 0);
                            } catch (Exception e) {}
                            drawTitle(graphics, leftSoftLabel, rightSoftLabel);
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 17:
                if (hasUpgradeCredits() && !confirmed) {
                    paintScreen(graphics);
                }
                break;
            default:
                break;
        }
        // Overlay lines drawn on a magenta background in the top-left corner
        if (debugTexts[0] != null || debugTexts[2] != null && gaugeFont != null) {
            int y = 0;
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            int lineH = gaugeFont.getHeight() + 1;
            for (int line = 0; line < 3; line++) {
                char[] overlayLine = debugTexts[line];
                if (overlayLine != null) {
                    int textW = gaugeFont.charsWidth(overlayLine, 0, overlayLine.length);
                    graphics.setColor(16711935);
                    graphics.fillRect(0, y, textW, lineH);
                    graphics.setColor(0);
                    gaugeFont.drawChars(graphics, overlayLine, 0, overlayLine.length, 0, y, 20);
                }
                y += lineH;
            }
        }
        // One copy of the finished frame to the screen.
        this.backBuffer.drawImage(gaugeImage, 0, 0, 20);
    }

    /**
     * One frame of level simulation. delta is the frame time in ms, 50 from run().
     */
    private void updateGame(int delta) {
        try {
            // Popups rise 2 px per frame until their age reaches 800 ms, then they are freed (-1).
            // At 50 ms frames that is 16 frames and 32 px.
            for (int slot = 0; slot < 40; slot++) {
                if (popupAges[slot] >= 0) {
                    int fieldIndex;
                    int[] target;
                    int newValue;
                    if (popupAges[slot] < 800) {
                        fieldIndex = 1;
                        popupAges[slot] += delta;
                        target = popupPositions[slot];
                        newValue = target[1] - 2;
                    } else {
                        newValue = -1;
                        target = popupAges;
                        fieldIndex = slot;
                    }
                    target[fieldIndex] = newValue;
                }
            }
            // A hint from loadHintText stays 3.5 s, timed on timer 7.
            if (labelChars != null && LevelScene.elapsedTime(7) > 3500) {
                labelChars = null;
            }
            // Tutorial tips on the first level. Each shown tip hides after 7 s, and tip 2 is armed
            // once tip 0 has been up for 6 s.
            if (isIdle() && hasVisible()) {
                for (int tipIndex = 0; tipIndex < 4; tipIndex++) {
                    if (isTipShown(tipIndex)) {
                        tipAges[tipIndex] += delta;
                        if (tipAges[tipIndex] >= 7000) {
                            visibleTips &= ~(1 << tipIndex);
                        }
                    }
                }
                if (!isTipArmed(2) && tipAges[0] >= 6000) {
                    armCounter(2);
                }
            }
            if (hasSetFlags()) {
                long elapsedMs = LevelScene.elapsedTime(11);
                // Markers blink on timer 11, shown for 700 ms and hidden for 400 ms. Each marker
                // also expires 4 s after showMarker.
                if (markersHidden && elapsedMs >= 400 || !markersHidden && elapsedMs >= 700) {
                    boolean nextDirty;
                    if (!markersHidden) {
                        nextDirty = true;
                    } else {
                        nextDirty = false;
                    }
                    markersHidden = nextDirty;
                    LevelScene.startTimer(11);
                }
                for (int markerIndex = 0; markerIndex < 8; markerIndex++) {
                    if (isMarkerShown(markerIndex)) {
                        markerAges[markerIndex] += delta;
                        if (markerAges[markerIndex] >= 4000) {
                            hideMarker(markerIndex);
                        }
                    }
                }
            }
            shooter.handleInput();
            board.update();
            net.update();
            dangerSpriteAlt.advanceFrame(false);
            // Blockers explode every 3 s once 5 or fewer hits are left, and every 6 s once 10 or
            // fewer are left. Timers 6 and 5 measure the two intervals.
            if (PyramidBlocker.hitsLeft <= 5 && LevelScene.elapsedTime(6) > 3000) {
                int actorIndex = 0;
                LevelScene.startTimer(6);
                for (; actorIndex < blockers.length; actorIndex++) {
                    blockers[actorIndex].explode();
                }
            } else if (PyramidBlocker.hitsLeft <= 10 && LevelScene.elapsedTime(5) > 6000) {
                int actorIndex = 0;
                LevelScene.startTimer(5);
                for (; actorIndex < blockers.length; actorIndex++) {
                    blockers[actorIndex].explode();
                }
            }
            for (int blockerIndex = 0; blockerIndex < blockers.length; blockerIndex++) {
                blockers[blockerIndex].update();
            }
            scorpion.updateState();
            // Sub-stepping in 16.16, where 65536 is one whole frame.
            int nextStep = 65536;
            int step = 65536;
            try {
                // Advance in 16.16 fixed-point sub-steps, stopping at the earliest collision each time
                for (; step > 4095; step = nextStep) {
                    shooter.advance(step);
                    picker.stepMovement(step);
                    marbles.advanceChains(step);
                    board.stepMovement(step);
                    for (int idx = 0; idx < blockers.length; idx++) {
                        blockers[idx].advance(step);
                    }
                    scorpion.advance(step);
                    int actorIdx = 0;
                    moverCount = 0;
                    // Blockers and the scorpion are tested against one snapshot of the chain
                    // cells, taken after this pass's movement.
                    Cell[] cells = marbles.snapshotCells();
                    for (; actorIdx < blockers.length; actorIdx++) {
                        blockers[actorIdx].collide(cells, marbles.pusherCount);
                    }
                    scorpion.collide(cells, marbles.pusherCount);
                    // Shots are not collected after time has run out (6) or while the picker
                    // follows a path.
                    if (gameState != 6 && !picker.pathActive) {
                        moverCount = picker.collectShotHits(movers, moverCount);
                    }
                    int minTarget = Integer.MAX_VALUE;
                    moverCount = board.collectTokenHits(movers, moverCount);
                    for (int moverIndex = 0; moverIndex < moverCount; moverIndex++) {
                        if (movers[moverIndex].targetIndex < minTarget) {
                            minTarget = movers[moverIndex].targetIndex;
                        }
                    }
                    // No hits means the pass used up the whole step.
                    if (moverCount <= 0) {
                        break;
                    }
                    int enemyIdx = 0;
                    picker.advance(minTarget);
                    board.advance(minTarget);
                    for (; enemyIdx < moverCount; enemyIdx++) {
                        LevelScene enemy = movers[enemyIdx];
                        if (enemy.targetIndex == minTarget) {
                            enemy.startBall.attach(enemy);
                            // Movers whose pathIndex is 4 or 16 also attach to lastBall.
                            switch (enemy.pathIndex) {
                                case 4:
                                case 16:
                                    enemy.lastBall.attach(enemy);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // A hit at 0 ends sub-stepping for this frame.
                    if (minTarget <= 0) {
                        break;
                    }
                    // The rest of the frame after the hit. Step 65536 with a hit at 16384, a
                    // quarter, leaves 49152. Passes stop once the rest is 4095 or less, under 1/16
                    // of a frame.
                    nextStep = MarbleBoard.mulFixed(nextStep, 65536 - minTarget);
                }
                // Repeats until settleAll reports nothing left to settle.
                while (marbles.settleAll()) {}
                if (engine.cachedLevel.isDone()) {
                    for (int cellSlot = 0; cellSlot < marbles.pusherCount; cellSlot++) {
                        marbles.checkStopped(marbles.pushers[cellSlot].group);
                    }
                }
            } catch (Throwable e) {}
            picker.tick();
            bouncers.update();
            shooter.accelerate();
            marbles.updateFrame();
            board.finishStep();
            net.checkRelease();
            int levelState = gameState;
            if (levelState != 6) {
                if (engine.cachedLevel.isDone()) {
                    ballSprite.updateItems();
                }
                shooter.updateTargets();
                // On a timed level in play, running out of time moves to state 6. In the last 10 s
                // the timer blinks, lit during the second half of each second.
                if (engine.cachedLevel.isFirstFrame() && levelState == 2) {
                    long elapsedLocal = LevelScene.elapsedTime(3);
                    if (elapsedLocal >= levelTimeLimit) {
                        timerHighlighted = false;
                        hideMarker(1);
                        setState(6);
                        return;
                    }
                    if (levelTimeLimit - elapsedLocal <= 10000) {
                        boolean highlightOn;
                        if (elapsedLocal % 1000 > 500) {
                            highlightOn = true;
                        } else {
                            highlightOn = false;
                        }
                        timerHighlighted = highlightOn;
                    }
                }
                // No chain left during play: any reverse stops and the next cell spawns, or, once
                // the count is used up, the level moves to state 3.
                if (marbles.pusherCount == 0 && isNonMenuPhase()) {
                    if (marbles.reverseActive) {
                        marbles.stopReverse();
                    }
                    tickAnimation(true);
                }
                int boardWidth = boardSprite.pathIndex;
                // Markers 4 and 5 point to a chain end off screen on the left and on the right.
                // counters[0] and counters[1] hold the end (index + 1) each one points to. A
                // marker is cleared once its end is back in view or no longer anchored.
                if (isMarkerShown(4) || isMarkerShown(5)) {
                    for (int idx = 0; idx < marbles.fallbackIds.length; idx++) {
                        int offset = activeLayout.getFrameLeft(getViewOffsetX(), activeLayout.count - marbles.countEndPaths() + idx, false);
                        int slot;
                        int[] target;
                        if (counters[0] != idx + 1) {
                            if (counters[1] != idx + 1 || marbles.isAnchored(idx + 1) && offset > boardWidth) {
                                continue;
                            }
                            slot = 1;
                            hideMarker(5);
                            target = counters;
                        } else {
                            if (marbles.isAnchored(idx + 1) && 0 > offset) {
                                continue;
                            }
                            slot = 0;
                            hideMarker(4);
                            target = counters;
                        }
                        target[slot] = 0;
                    }
                }
                // Any chain end with a fallback id marks option 1 as used, which denies award 9.
                // If that end is off screen, marker 4 or 5 appears at the matching edge.
                for (int idx = 0; idx < marbles.fallbackIds.length; idx++) {
                    if (marbles.fallbackIds[idx] != -1) {
                        setOptionEnabled(1, true);
                        int offset = activeLayout.getFrameLeft(getViewOffsetX(), activeLayout.count - marbles.countEndPaths() + idx, false);
                        int edgeX = activeLayout.getFrameTop(getViewOffsetY(), activeLayout.count - marbles.countEndPaths() + idx);
                        // Keeps the marker at least 3 px below the HUD.
                        int maxY = Math.max(boardSprite.baseIndex + 3, edgeX - (tutorialSprite.getSpanHeight(23) >> 1) - tutorialSprite.offsetsY[10]);
                        int slot;
                        int[] target;
                        if (offset >= 0) {
                            if (boardWidth >= offset) {
                                continue;
                            }
                            showMarker(5);
                            slot = 1;
                            setMarkerPosition(5, boardSprite.pathIndex - tutorialSprite.getSpanWidth(24) - tutorialSprite.offsetsX[9], maxY);
                            target = counters;
                        } else {
                            slot = 0;
                            showMarker(4);
                            setMarkerPosition(4, boardSprite.posX, maxY);
                            target = counters;
                        }
                        target[slot] = idx + 1;
                    }
                }
            }
            // Any other error is dropped, so the frame still paints.
            return;
        } catch (Throwable e) {
            return;
        }
    }


   /** Switches to the given game state and resets what that state needs. */
   public final void setState(int newState)
   {
      // Level states: 1 intro, 2 play, 3 run after the last spawn, 4 wait for a key, 5 level end,
      // 6 time up, 7 lost and waiting for a key, 8 lost and ending after 1 s. The soft labels are
      // set here, except in states 1 and 7.
      gameState = newState;
      switch(gameState)
      {
         case 1:
            leftSoftLabel = null;
            rightSoftLabel = menuLabel;
            // Intro run on levels whose cachedLevel is not done: each foreground sprite plays from
            // the first start path to the first end path.
            if(!engine.cachedLevel.isDone())
               for(int index = 0; index < foregroundSprites.length; ++index)
                  foregroundSprites[index].setupPlayback(2, marbles.startPaths[0], 0, 0, 0, 0, 0, StringTables.offsetZ, marbles.endPaths[0], index);
            return;
         case 2:
            break;
         case 3:
         {
            int count = checkpointCount;
            // Finds the first end path reached from checkpointCount; playback receives both.
            while(!marbles.isEndPath(count))
               count = marbles.stepIndex(count, lapCount, true, false);
            scorpion.deactivate();
            foregroundSprites[0].setupPlayback(1, count, currentCol, lapCount, 0, 0, 0, StringTables.scorpionSpeed, checkpointCount, 0);
         }
         // falls through
         case 5:
            board.setActive(false);
            if(engine.cachedLevel.isDone())
               ballSprite.activateItems();
            for(int index = 0; index < blockers.length; ++index)
               blockers[index].cancel();
            break;
         case 6:
         {
            // Time up: chains are removed, every actor stops, and clearing activeMarkers hides all
            // markers.
            int loop = 0;
            marbles.removeCells();
            picker.releaseAll();
            board.setActive(false);
            net.exit();
            scorpion.deactivate();
            for(; loop < blockers.length; ++loop)
               blockers[loop].cancel();
            activeMarkers = 0;
            break;
         }
         case 7:
            // Lost: on a timed level the clock stops, so the timer stays frozen. levelLost then
            // denies award 12 and is saved.
            if(engine.cachedLevel.isFirstFrame())
            {
               LevelScene.pauseTimer(3);
               timerHighlighted = false;
            }
            marbles.resumeAll();
            picker.releaseAll();
            board.setActive(false);
            net.exit();
            scorpion.deactivate();
            levelLost = true;
            return;
         case 8:
            // State 8 ends once timer 10 passes 1000 ms (see tick).
            paused = true;
            LevelScene.startTimer(10);
            break;
         default: return;
      }
      // States 2, 3, 5, 6 and 8 clear the left soft key and show Menu on the right.
      leftSoftLabel = null;
      rightSoftLabel = menuLabel;
   }


   /** Runs the main game thread: input, logic, rendering and FPS capping. */
   public final void run()
   {
      int framesCounted = 0;
      resetBonus();
      frameStart = System.currentTimeMillis();
      long fpsStart = System.currentTimeMillis();
      while(running)
      {
         // Set by keyPressed on the event thread and consumed here at most once per frame. -1
         // means nothing is pending.
         if(pendingCommand != -1)
         {
            if(pendingCommand != 0)
            {
               if(pendingCommand == 2)
               {
                  debugTexts[1] = debugTexts[2] = (debugTexts[2] == null ? "N/A".toCharArray() : null);
               }
               else
               {
                  // Codes from index 3 on are matched by their text, so their list position does
                  // not matter.
                  final String entry = (String)listItems.elementAt(pendingCommand);
                  final int viewId = peekStack();
                  final int shownScreen = currentScreenId;
                  if(entry.equals("#3000"))
                  {
                     iconChars = null;
                     saveGame(-1);
                  }
                  else if(entry.equals("#6736"))
                  {
                     // Opens all 30 levels, puts levelChoice on the last one and sets every board
                     // slot from 1 up to 2, then saves. If the main menu is showing it is rebuilt,
                     // so the Continue row appears.
                     levelsReached = 30;
                     levelChoice = 29;
                     animating = false;
                     refreshLineCount();

                     for(int slot = 1; slot < board.levels.length; ++slot)
                        board.setLevel(slot, 2);

                     exiting = true;
                     saveGame(-1);
                     if(viewId == 6 && shownScreen == 6)
                        showScreen(6);
                  }
                  else if(entry.equals("#3939"))
                  {
                     // Grants all 13 awards in group 1 (earned) and group 2 (kept), then saves.
                     // The award list is rebuilt if it is showing.
                     for(int awardId = 0; awardId < 0xD; ++awardId)
                     {
                        setTileFlag(awardId, 1, true);
                        setTileFlag(awardId, 2, true);
                     }
                     saveGame(-1);
                     if(viewId == 6 && shownScreen == 8)
                        showScreen(8);
                  }
                  else if(viewId != 6)
                  {
                     // The remaining codes act only in the level view (10), and only during the
                     // intro (gameState 1) or play (isNonMenuPhase).
                     if(viewId == 10)
                     {
                        final int realState = gameState;
                        if(isNonMenuPhase() || realState == 1)
                        {
                           if(entry.equals("#3993"))
                           {
                              // On a timed level this cuts the remaining time to 10 s and restarts
                              // the clock; from the intro it also starts play. On other levels it
                              // ends spawning and removes the chains, which moves the level to its
                              // end state.
                              if(engine.cachedLevel.isFirstFrame())
                              {
                                 if(levelTimeLimit > 10 * 1000)
                                 {
                                    levelTimeLimit = 10 * 1000;
                                    LevelScene.startTimer(3);
                                 }
                                 if(realState == 1)
                                    setState(2);
                              }
                              else
                              {
                                 animFrames = 0;
                                 marbles.removeCells();
                                 setState(5);
                              }
                           }
                           else if(realState != 1)
                           {

                              // Everything below needs play to have started; the intro only
                              // accepts the code above.
                              if(entry.equals("#3737"))
                                 shooter.toggleFreeSelect();
                              else if(entry.equals("#1771"))
                              {
                                 if(!marbles.isDirty())
                                    marbles.markDirty();
                              }
                              else if(entry.equals("#7777"))
                              {
                                 // Each of these power-ups applies only if the level's cachedLevel
                                 // flag allows it. loadHintText then shows the matching hint for
                                 // 3.5 s.
                                 if(engine.cachedLevel.hasFlag(4))
                                 {
                                    final int ballIndex = picker.pickBoardType();
                                    if(ballIndex != -1)
                                    {
                                       marbles.removeBallsOfType(ballIndex);
                                       loadHintText(7);
                                    }
                                 }
                              }
                              else if(entry.equals("#3333"))
                              {
                                 if(engine.cachedLevel.hasFlag(3))
                                 {
                                    marbles.startSlowDown();
                                    board.slowTokens();
                                    loadHintText(1);
                                 }
                              }
                              else if(entry.equals("#2222"))
                              {
                                 if(engine.cachedLevel.hasFlag(1) && !engine.cachedLevel.isDone())
                                 {
                                    marbles.startReverse();
                                    loadHintText(4);
                                 }
                              }
                              else if(entry.equals("#1111"))
                              {
                                 if(engine.cachedLevel.hasFlag(1))
                                 {
                                    net.enter();
                                    loadHintText(3);
                                 }
                              }
                              else if(entry.equals("#1991"))
                              {
                                 if(engine.cachedLevel.hasFlag(5))
                                 {
                                    for(int index = 0; index < blockers.length; ++index)
                                       blockers[index].start();

                                    loadHintText(5);
                                 }
                              }
                              else if(entry.equals("#2992"))
                              {
                                 if(engine.cachedLevel.hasFlag(4) && board.isCleared())
                                 {
                                    scorpion.activate();
                                    loadHintText(6);
                                 }
                              }
                              else if(entry.equals("#9133"))
                                 scoreBoxCheat = !scoreBoxCheat;
                              else if(entry.equals("#7133"))
                              {
                                 // raise the stat up to the next of the limits 99, 999 and 2499
                                 final int total = getStat(0) + score;
                                 // For example, score 500 with stat 0 at 200 gives a total of 700.
                                 // That is above 99 and not above 999, so stat 0 is raised to 499
                                 // and the total becomes 999. The total then sits one point below
                                 // the award threshold of 1000 checked at level end.
                                 if(total > 99)
                                    if(total > 999)
                                    {
                                       if(total <= 2499)
                                          raiseStat(0, 2499 - score);
                                    }
                                    else
                                       raiseStat(0, 999 - score);
                                 else
                                    raiseStat(0, 99 - score);
                              }
                              else if(entry.equals("#7172"))
                              {
                                 // Adds one minute to a timed level's limit. The clock keeps
                                 // running.
                                 if(engine.cachedLevel.isFirstFrame())
                                    levelTimeLimit += 60 * 1000;
                              }
                              else if(entry.equals("#9111"))
                                 addScore(1000, 1, 0, 0, 0, 0, false, 9);
                              else if(entry.equals("#9119"))
                                 tickAnimation(false);
                              else if(entry.equals("#8978"))
                                 ballSprite.toggleReversed();
                           }
                        }
                     }
                  }
                  else
                  {
                     if(shownScreen == 21)
                     {
                        // Only on the quit prompt (screen 21). The code's last two digits are a
                        // row and a column. For example, row 2 and column 3 give 23, which sets
                        // board level 23 / 10 = 2 to 23 % 10 - 1 = 2. Rows run 1–6 and columns
                        // 1–3, so the values set are 0–2.
                        for(int index = 0; index < cheatCodes.length; ++index)
                           if(entry.equals(cheatCodes[index]))
                           {
                              final int code = Integer.parseInt(entry.substring("#1177".length()));
                              board.setLevel(code / 10, code % 10 - 1);
                              break;
                           }
                     }
                     else if(shownScreen == 6)
                     {
                        // Accepted only while board level 1 is below 3. It sets flag 0 and raises
                        // board levels 1–6 to 3 with their flags. Screen 33 confirms this; screen
                        // 32 is shown when level 1 is already at 3.
                        if(entry.equals("#749761"))
                        {
                           if(board.getLevel(1) < 3)
                           {
                              board.setFlag(0, true);
                              for(int codeIndex = 0; codeIndex < codeStrings.length; ++codeIndex)
                              {
                                 board.setLevel(codeIndex + 1, 3);
                                 board.setFlag(codeIndex + 1, true);
                              }
                              saveGame(-1);
                              showScreen(33);
                           }
                           else
                              showScreen(32);
                        }
                        else
                           for(int codeIndex = 0; codeIndex < codeStrings.length; ++codeIndex)
                              if(entry.equals(codeStrings[codeIndex]))
                              {
                                 // Each of the six codes raises one board slot (its list index +
                                 // 1) to 2 and records it in board.pending, which screen 31 names.
                                 // A slot already at 2 or above leads to screen 32 instead.
                                 if(board.getLevel(codeIndex + 1) < 2)
                                 {
                                    board.setLevel(codeIndex + 1, 2);
                                    board.setFlag(codeIndex + 1, true);
                                    board.pending = codeIndex + 1;
                                    saveGame(-1);
                                    showScreen(31);
                                 }
                                 else
                                    showScreen(32);
                                 break;
                              }
                     }
                  }
               }
            }
            else
            {
               // Index 0 toggles the frame-rate line.
               debugTexts[0] = (debugTexts[0] != null ? null : "N/A".toCharArray());
            }
            pendingCommand = -1;
         }
         // Per-frame key handoff. frameKeyStates receives this frame's snapshot, then the live
         // states age by one frame. Bit 1 means pressed, bit 2 released or consumed, bit 4 already
         // seen by an earlier frame. State 7 (pressed, released, seen) and state 3 (pressed and
         // released before any frame saw it) both go to 0. Any other nonzero state gains bit 4. A
         // tap shorter than one frame is therefore still seen exactly once, as 3.
         synchronized(keyStateLock)
         {
            System.arraycopy(keyStates, 0, frameKeyStates, 0, 23);
            for(int index = 0; index < 23; ++index)
               if(keyStates[index] != 7)
                  if(keyStates[index] != 3)
                     if(keyStates[index] != 0)
                        keyStates[index] |= 4;
                     else {}
                  else
                     keyStates[index] = 0;
               else
                  keyStates[index] = 0;
         }
         // The logic always advances a fixed 50 ms per frame, whatever the real time taken.
         tick(50);
         repaint();
         serviceRepaints();
         ++frames;
         ++framesCounted;
         // Pause handshake with pauseGame and signalWait, all under pauseLock. State 1: block
         // here. State 3: the resume came first, so skip the wait.
         synchronized(pauseLock)
         {
            if(pauseState == 1)
            {
               // Keys held when the app went to the background are dropped. refreshState opens the
               // pause view, halts loading, or keeps the current splash screen before the thread
               // blocks.
               markKeysHandled();
               pauseState = 2;
               refreshState();
               try
               {
                  pauseLock.wait();
               }
               catch(Exception ignored)
               {
               }
               // Level timers move forward by the time spent paused, so clocks do not count it.
               // pauseTime returns to -1, so the next pauseGame records a new start.
               LevelScene.shiftTimers(pauseTime, System.currentTimeMillis() - pauseTime);
               pauseTime = -1;
               resumeGame();
            }
            else if(pauseState == 3)
            {
               // The resume arrived before this thread began waiting. Same clean-up, without the
               // wait.
               markKeysHandled();
               refreshState();
               LevelScene.shiftTimers(pauseTime, System.currentTimeMillis() - pauseTime);
               pauseTime = -1;
               resumeGame();
               pauseState = 0;
            }
         }

         // Frame pacing. Each frame aims at 50 ms after frameStart, which is 20 frames a second.
         // The first pass sleeps at least 1 ms even when the frame is late, so other threads get
         // to run. frameStart only moves once the deadline has passed.
         boolean initial = true;
         while(true)
         {
            final long curTime = System.currentTimeMillis();
            int sleepMs = (int)(50 - (curTime - frameStart));
            if(initial)
            {
               initial = false;
               sleepMs = Math.max(1, sleepMs);
            }
            if(sleepMs > 0)
            {
               try
               {
                  Thread.sleep(sleepMs);
               }
               catch(Exception ignored)
               {
               }
            }
            else
            {
               frameStart = curTime;
               // Frame-rate line: frames completed in the last second or more, updated only while
               // that line is on.
               if(curTime - fpsStart > 1000)
               {
                  if(debugTexts[0] != null)
                     debugTexts[0] = Integer.toString(framesCounted).toCharArray();
                  fpsStart = curTime;
                  framesCounted = 0;
               }
               if(debugTexts[2] != null)
               {
                  debugTexts[2] = Integer.toString((int)Runtime.getRuntime().totalMemory()).toCharArray();
                  debugTexts[1] = Integer.toString((int)Runtime.getRuntime().freeMemory()).toCharArray();
               }
               break;
            }
         }
      }
      // After the loop ends, stop every sound and let the platform destroy the app.
      resetPlayers();
      if(AppHolder.getMidlet() != null)
         AppHolder.getMidlet().notifyDestroyed();
   }


   /**
    * Advances the input timers by the given frame time and handles the key input of the current screen.
    *
    * @param frameTime elapsed time of the frame in milliseconds
    */
   public final void handleEvent(int frameTime)
   {
      final long oldLastTick = lastTick;
      lastTick += frameTime;
      chargeTime += frameTime;
      // lastTick is 0 on the first frame of a newly shown screen, so the key that opened it cannot
      // also act on it.
      if(oldLastTick > 0)
      {
         final int screenType = currentScreen.getType();
         if(screenType != 1)
         {
            boolean valueChanged = false;

            if(spanIndex != -1)
            {
               // adjust the focused cell's value from the pressed keys
               final int spanBase = spanIndex * 7;
               final boolean horizontal = (scrollSpans[spanBase + 5] == 1);
               final short value = scrollSpans[spanBase + 0];
               final int maxValue = scrollSpans[spanBase + 2];
               final short limit = scrollSpans[spanBase + 4];
               final short step = scrollSpans[spanBase + 1];
               final boolean stepping = (scrollSpans[spanBase + 6] == 1);
               short newValue;
               // Horizontal spans use keysLeft and backKeys, vertical spans keysFire and keysDown.
               // Stepping spans also jump one page on confirm: value 2, page 5 and total 20 give
               // 7, capped at total - 1.
               if(anyKeyPressed(horizontal ? keysLeft : keysFire))
                  newValue = (value < maxValue ? (short)Math.min(value + 1, maxValue) : value);
               else if(anyKeyPressed(horizontal ? backKeys : keysDown))
                  newValue = (short)Math.max(value - 1, 0);
               else if(stepping && anyKeyPressed(keysConfirm) && value < limit - step)
                  newValue = (short)Math.min(value + step, limit - 1);
               else
                  newValue = value;
               scrollSpans[spanBase + 0] = newValue;
               valueChanged = (value != newValue);
            }

            // A changed value runs handleAction for the screen again.
            if(valueChanged)
               handleAction(currentScreen, currentScreenId);
         }
         if(selectionPending())
         {
            final int chosen = currentScreen.getSelection();
            lookupText(chosen, chosen);
            return;
         }

         // Typing screens (4 name, 8 password) use the digit keys for text, so their navigation
         // uses only the index keys 14, 15 and 16.
         final boolean typingScreen = (screenType == 4) || (screenType == 8);

         if(screenType == 4)
         {
            // The cursor blinks every 500 ms, except while a multi-tap letter is pending.
            if(!multiTapActive)
               if((cursorBlinkTime -= frameTime) < 0)
               {
                  cursorBlinkTime = 500;
                  cursorVisible = !cursorVisible;
                  reloadScreen();
               }

            // Star (index 10) toggles case and re-cases a pending letter.
            if(isKeyPressed(0xA))
            {
               lowerCase = !lowerCase;
               if(multiTapActive)
                  replaceLastChar(keyChars[multiTapKey][charIndex]);

               multiTapTimeout = 1000;
            }
            else if(isKeyPressed(0xF))
               handleRetry();
            else if(isKeyPressed(0x10))
               handleRetry();
            else if(isKeyPressed(0x11))
               deleteLastChar();
            else
            {
               // keyChars[10] is null but is never read here, because a star press takes the
               // branch above.
               for(int key = 0; key < keyChars.length; ++key)
                  if(isKeyPressed(key))
                  {
                     // The same key again cycles its letters in place. On key 2 the pending letter
                     // goes a, b, c, 2 and back, in upper case unless lowerCase is set.
                     if((multiTapKey == key) && (keyChars[key].length > 1))
                     {
                        charIndex = ((charIndex + 1) % keyChars[key].length);
                        replaceLastChar(keyChars[key][charIndex]);
                     }
                     else if(inputText.length < maxNameLength)
                     {
                        multiTapKey = key;
                        charIndex = 0;
                        multiTapActive = true;
                        final char typedChar = keyChars[key][0];
                        final char[] longer = new char[inputText.length + 1];
                        System.arraycopy(inputText, 0, longer, 0, inputText.length);
                        longer[inputText.length] = (lowerCase ? typedChar : Character.toUpperCase(typedChar));
                        inputText = longer;
                        reloadScreen();
                     }
                     // Keys with one character (0, 1, pound) commit on the next frame. Others wait
                     // 1000 ms for another press.
                     multiTapTimeout = (keyChars[key].length > 1 ? 1000 : 1);
                  }

               if(multiTapTimeout > 0)
               {
                  multiTapTimeout -= frameTime;
                  // The timeout fixes the pending letter and shows the cursor again.
                  if(multiTapTimeout <= 0)
                  {
                     multiTapTimeout = 0;
                     multiTapKey = -1;
                     cursorBlinkTime = 500;
                     cursorVisible = true;
                     charIndex = 0;
                     multiTapActive = false;
                     reloadScreen();
                  }
               }
            }
         }
         else if(screenType == 8)
         {
            if(!multiTapActive)
               if((cursorBlinkTime -= frameTime) < 0)
               {
                  cursorBlinkTime = 500;
                  cursorVisible = !cursorVisible;
                  reloadScreen();
               }

            if(isKeyPressed(0xF))
               handleRetry();
            else if(isKeyPressed(0x10))
               handleRetry();
            else if(isKeyPressed(0x11))
               deletePasswordChar();
            else if(passwordText.length < maxChars)
            {
               // Passwords accept digits only: index k types allowedChars[k], '0'–'9', up to
               // maxChars (10).
               for(int key = 0; key < allowedChars.length; ++key)
                  if(isKeyPressed(key))
                  {
                     final char typedChar = allowedChars[key];
                     final char[] longer = new char[passwordText.length + 1];
                     System.arraycopy(passwordText, 0, longer, 0, passwordText.length);
                     longer[passwordText.length] = typedChar;
                     passwordText = longer;
                     reloadScreen();
                  }
            }
         }
         else
         {
            // Other screens: keysFire selects the next row and keysDown the previous one. Typing
            // screens use keys 16 and 15.
            if(typingScreen && isKeyPressed(0x10) || !typingScreen && anyKeyPressed(keysFire))
               currentScreen.selectNext();
            else if(typingScreen && isKeyPressed(0xF) || !typingScreen && anyKeyPressed(keysDown))
               currentScreen.selectPrevious();
         }


         // Confirm (index 14 on typing screens) runs the highlighted row's action. The soft keys
         // run their label's target: -3 nothing, -2 the row action, -1 onSoftKey, otherwise a
         // screen id.
         if(typingScreen && isKeyPressed(0xE) || !typingScreen && anyKeyPressed(keysConfirm))
            processScreen();
         else if(isKeyPressed(0x15))
         {
            final char[] softLabel = leftSoftLabel;
            final int softAction = currentScreen.findKey(softLabel);
            switch(softAction)
            {
               case -3: //ignore
                  break;
               case -2:
                  processScreen();
                  break;
               case -1:
                  onSoftKey(currentScreen, currentScreenId, softLabel);
                  break;
               default:
                  showScreen(softAction);
                  break;
            }
         }
         else if(isKeyPressed(0x16))
         {
            final char[] softLabel = rightSoftLabel;
            final int softAction = currentScreen.findKey(softLabel);
            switch(softAction)
            {
               case -3: //ignore
                  break;
               case -2:
                  processScreen();
                  break;
               case -1:
                  onSoftKey(currentScreen, currentScreenId, softLabel);
                  break;
               default:
                  showScreen(softAction);
                  break;
            }
         }
      }
      // Screens with a timeout pass their id to handleCommand once it expires, but only in the
      // menu views 6, 8 and 17.
      final int repeatLimit = currentScreen.getTimeout();
      if((repeatLimit != -1) && (lastTick > repeatLimit))
      {
         final int msg = currentScreenId;
         final int msg2 = peekStack();
         if(msg2 == 6 || msg2 == 8 || msg2 == 17)
         {
            handleCommand(msg);
         }
      }
      final int chargeLimit = currentScreen.getBlinkInterval();
      if((chargeLimit != -1) && (chargeTime > chargeLimit))
      {
         // Subtracting keeps the rhythm even when a frame overshoots the interval.
         chargeTime -= chargeLimit;
         final int msg = currentScreenId;
         final int msg2 = peekStack();
         if(msg2 == 6 || msg2 == 8 || msg2 == 17)
         {
            // Screens 3 and 5 blink their footer by toggling isDemo every 600 ms.
            if((msg == 3) || (msg == 5))
               isDemo = !isDemo;
            else if(msg == 1)
            {
               // Screen 1 counts down holdCountdown (10) once a second, then goes on with the
               // current sound setting as if it had been chosen.
               --holdCountdown;
               if(holdCountdown >= 0)
               {
                  currentScreen.setBodyLines(buildLevelLabel());
               }
               else
               {
                  if(!saveSettings(-1))
                     showScreen(26);
                  else if(!hasUpgradeCredits())
                     showScreen(3);
                  else if(getShortName(false).length == 0)
                  {
                     showValueScreen(37);
                     dialogHandler.requestProfile(listener);
                  }
                  else
                     showScreen(37);
               }
            }
         }
      }
   }


   /** Called when the game loop starts; does nothing. */
   private void resetBonus()
   {
   }


   /** Whether a selection waits to be handed to lookupText; always false. */
   private boolean selectionPending()
   {
      return false;
   }


   /** Handles a pending selection; does nothing. */
   private void lookupText(int from, int to)
   {
   }

    public final void addScore(int basePoints, int multiplier, int extraPoints, int streak, final int fixedX, final int fixedY, final boolean showText, final int statIndex) {
        // For example, base 10, extra 5 and multiplier 2 give 15 * 2 = 30. A streak of 2
        // multiplies by 6, giving 180.
        int gained = (basePoints + extraPoints) * multiplier;
        if (streak > 0) {
            gained *= 3 * streak;
        }
        // Only the base points go to the named stat. Stat 7 receives the full gain.
        if (statIndex < 8) {
            this.levelStats[statIndex] += basePoints;
        }
        this.addStat(7, gained);
        // The running score is capped at 9999999.
        this.levelScore = Math.min(this.levelScore + gained, 9999999);
        if (showText) {
            // pick the first free floating-text slot
            int index = 0;
            // The coordinates arrive in 16.16.
            final int x = fixedX >> 16;
            final int y = fixedY >> 16;
            while (popupAges[index] >= 0) {
                ++index;
            }
            final TextRenderer popupFont = this.popupTextFont;
            char[][] textArgs;
            char[] text;
            // A multiplier above 1 uses text 131243 with the points and the multiplier as
            // arguments.
            if (multiplier > 1) {
                textArgs = new char[2][];
                textArgs[0] = formatNumber(gained, TextRenderer.getText(123), "", TextRenderer.positivePrefix, TextRenderer.negativePrefix, ',', '.').toCharArray();
                textArgs[1] = new StringBuffer().append("").append(multiplier).toString().toCharArray();
                text = TextRenderer.getText(131243);
            }
            else {
                text = formatNumber(gained, TextRenderer.getText(123), "", TextRenderer.positivePrefix, TextRenderer.negativePrefix, ',', '.').toCharArray();
                textArgs = null;
            }
            popupLines[index] = this.initializeLabels(popupFont, text, this.getPlayfieldWidth(), textArgs);
            final int textHeight = (popupFont.getHeight() + 2) * popupLines[index].length - 2;
            int widest = 0;
            for (int lineNo = 0; lineNo < popupLines[index].length; ++lineNo) {
                widest = Math.max(popupFont.charsWidth(popupLines[index][lineNo], 0, popupLines[index][lineNo].length), widest);
            }
            final int halfWidth = widest >> 1;
            // Clamps so the widest line stays inside the playfield and the block stays below the
            // HUD.
            popupPositions[index][0] = Math.min(Math.max(x, halfWidth), this.getPlayfieldWidth() - halfWidth);
            popupPositions[index][1] = Math.max(y, this.boardSprite.baseIndex + (textHeight >> 1));
            popupAges[index] = 0;
        }
    }

    public final void playSound(final int soundIndex, final int soundPriority) {
        // Nothing plays while sound (bit 1) is off.
        if (this.hasFlag(1)) {
            synchronized (this.soundLock) {
                if (this.hasSound(soundIndex)) {
                    // reuse an empty or stopped slot, or one playing a lower-priority sound
                    int freeSlot = -1;
                    for (int candidate = 0; candidate < this.players.length && freeSlot == -1; ++candidate) {
                        if (this.players[candidate] != null) {
                            // 400 is Player.STARTED. A running slot is taken only for a sound of
                            // higher priority; a stopped or empty slot is always taken.
                            if (this.players[candidate].getState() == 400) {
                                if (slotPriorities[candidate] < soundPriority) {
                                    freeSlot = candidate;
                                }
                            }
                            else {
                                freeSlot = candidate;
                            }
                        }
                        else {
                            freeSlot = candidate;
                        }
                    }
                    Player player;
                    if (freeSlot != -1 && soundBytes[soundIndex] != null) {
                        if (this.players[freeSlot] != null) {
                            // The slot's old sound is stopped and discarded first.
                            stopSlot(slotSounds[freeSlot], true);
                        }
                        slotPriorities[freeSlot] = soundPriority;
                        slotSounds[freeSlot] = soundIndex;
                        final ByteArrayInputStream stream = new ByteArrayInputStream(soundBytes[soundIndex]);
                        final String contentType = soundTypes[soundIndex];
                        Player created;
                        try {
                            created = Manager.createPlayer(stream, contentType);
                            // A player that cannot be created leaves the slot empty, and nothing
                            // plays.
                            this.controlPlayer(created, 1);
                        }
                        catch (Exception ex) {
                            created = null;
                        }
                        this.players[freeSlot] = created;
                        player = this.players[freeSlot];
                    }
                    else {
                        player = null;
                    }
                    if (player != null) {
                        try {
                            player.addPlayerListener(this);
                            this.controlPlayer(player, 3);
                            // Loop count 1 unless changed with soundCommand 8; -1 repeats without
                            // end.
                            player.setLoopCount(soundLoopCounts[soundIndex]);
                            player.start();
                        }
                        catch (Exception ex) {
                        }
                    }
                }
            }
        }
    }

    public final void submitHighScore(char[] entryName, final int entryScore) {
        // Online builds only remember the score for submission on screen 57.
        if (this.hasUpgradeCredits()) {
            columnCount = entryScore;
            return;
        }
        // An empty name is stored as "DEFAULT".
        if (entryName == null || entryName.length == 0) {
            entryName = "DEFAULT".toCharArray();
        }
        // Only a score at least equal to the player's best counts. playerRank (1-based, -1 for
        // none) tracks the player's own entry, which is moved up instead of a second entry being
        // added.
        if (this.playerBest <= entryScore) {
            final int previousSlot = this.playerRank;
            if (this.playerBest == entryScore) {
                newEntryRank = previousSlot;
            }
            else if (previousSlot == -1) {
                newEntryRank = this.insertSortedEntry(entryName, entryScore);
            }
            else {
                int newRank = -1;
                for (int rankIndex = 0; rankIndex < highScores.length; ++rankIndex) {
                    if (entryScore > highScores[rankIndex]) {
                        newRank = rankIndex + 1;
                        break;
                    }
                }
                if (previousSlot != newRank) {
                    if (previousSlot > newRank) {
                        System.arraycopy(highScoreNames, newRank - 1, highScoreNames, newRank - 1 + 1, previousSlot - 1 - (newRank - 1));
                        System.arraycopy(highScores, newRank - 1, highScores, newRank - 1 + 1, previousSlot - 1 - (newRank - 1));
                        highScoreNames[newRank - 1] = entryName;
                        highScores[newRank - 1] = entryScore;
                        this.newEntryRank = newRank;
                    }
                }
                else {
                    this.newEntryRank = previousSlot;
                    highScores[previousSlot - 1] = entryScore;
                }
            }
            this.columnCount = entryScore;
            // A new rank is saved along with playerBest.
            if (this.newEntryRank != -1) {
                this.playerBest = entryScore;
                this.playerRank = this.newEntryRank;
                this.saveGame(-1);
            }
        }
    }

    public final int insertSortedEntry(final char[] entryName, final int entryScore) {
        // Inserts before the first lower score, so ties stay above the new entry, and the last
        // entry drops off. Returns the 1-based rank, or -1 when the score beats no entry. For
        // example, 960000 in the seeded table lands at rank 2.
        for (int rankIndex = 0; rankIndex < highScores.length; ++rankIndex) {
            if (entryScore <= highScores[rankIndex]) {
                continue;
            }
            System.arraycopy(highScoreNames, rankIndex, highScoreNames, rankIndex + 1, highScoreNames.length - rankIndex - 1);
            System.arraycopy(highScores, rankIndex, highScores, rankIndex + 1, highScores.length - rankIndex - 1);
            highScoreNames[rankIndex] = entryName;
            highScores[rankIndex] = entryScore;
            return rankIndex + 1;
        }
        return -1;
    }

    public final byte[] collectUnusedIndices() {
        // Marks the items used by lane-3 chain cells whose item is not active, and the items still
        // live. Returns the remaining indices, or null when none remain. Indices are held as
        // bytes.
        final byte[] marks = new byte[ballSprite.getItemCount()];
        int freeCount = marks.length;
        for (int activeIndex = 0; activeIndex < marbles.actorCount; ++activeIndex) {
            final int tileId = ((Cell) marbles.actors[activeIndex]).path;
            if (marbles.lanes[tileId] == 3 && !ballSprite.isItemActive(tileId)) {
                final int itemSlot = ballSprite.findItemIndex(tileId);
                if (marks[itemSlot] == 0) {
                    marks[itemSlot] = -1;
                    --freeCount;
                }
            }
        }
        for (byte itemIndex = 0; itemIndex < marks.length; ++itemIndex) {
            if (marks[itemIndex] == 0 && ballSprite.items[itemIndex].isLive()) {
                marks[itemIndex] = -1;
                --freeCount;
            }
        }
        if (freeCount > 0) {
            byte[] unused = new byte[freeCount];
            byte unusedCount = 0;
            for (byte scanIndex = 0; scanIndex < marks.length; ++scanIndex) {
                if (marks[scanIndex] == 0) {
                    unused[unusedCount++] = scanIndex;
                }
            }
            return unused;
        }
        return null;
    }

    public final boolean isKeyPressed(int keyIndex) {
        // Bit 27 of the argument (0x8000000) selects the consuming form. It reads the live
        // keyStates instead of the frame snapshot. On a hit it sets bit 2, so the next frame step
        // clears the key instead of marking it held. If the frame snapshot already shows the hit,
        // the consuming form returns true without marking anything.
        final boolean consume = (keyIndex & 0x8000000) != 0x0;
        keyIndex &= 0xF7FFFFFF;
        byte[] keyFlags;
        if (consume) {
            keyFlags = keyStates;
        }
        else {
            keyFlags = frameKeyStates;
        }
        if (!consume || !this.isKeyPressed(keyIndex)) {
            // A hit is a press that no earlier frame has seen: bit 1 set and bit 4 clear. A key
            // held across many frames therefore reports only on its first frame.
            final boolean keyHit = (keyFlags[keyIndex] & 0x1) != 0x0 && (keyFlags[keyIndex] & 0x4) == 0x0;
            if (consume && keyHit) {
                keyFlags[keyIndex] |= 0x2;
            }
            return keyHit;
        }
        return true;
    }

    /**
     * Menu backdrop: background, pyramid, trees and the bottom stone, then the stone panel,
     * clipped above the bottom stone so it can slide in and out behind it.
     */
    public final void paintFrame(final Graphics graphics) {
        drawTiled(graphics, menuBackground, 1, 0, menuFooterY, canvasWidth, menuBackground.getSpanHeight(1));
        drawTiled(graphics, menuBackground, 0, 0, 0, canvasWidth, menuFooterY);
        if (parentCanvas.engine.stepToBranch(levelsReached) > 1) {
            // While a stage change is pending, the previous stage frame shows and the animated
            // stage is hidden.
            if (!stageChanged && pyramidStage.isLastFrame()) {
                pyramid.drawFrame(graphics, stageFrame, menuY - this.pyramid.offsetsX[0], menuFooterY, false);
            }
            else if (stageNumber > 1) {
                pyramid.drawFrame(graphics, stageFrame - 1, menuY - this.pyramid.offsetsX[0], menuFooterY, false);
            }
            if (!stageChanged) {
                pyramidStage.drawCurrent(graphics, menuY - this.pyramid.offsetsX[0], menuFooterY);
            }
        }
        trees.drawFrame(graphics, 0, 0, menuFooterY, false);
        trees.drawFrame(graphics, 1, rightIconX, menuFooterY, false);
        drawTiled(graphics, stoneBottom, 2, 0, boardTopY, canvasWidth, stoneBottom.getSpanHeight(2));
        stoneBottom.drawFrame(graphics, 0, labelLeft, boardTopY, false);
        stoneBottom.drawFrame(graphics, 1, labelRight, boardTopY, false);
        graphics.setClip(0, panelY, canvasWidth, boardTopY - panelY);
        stonePanel.drawFrame(graphics, stonePanel.count, boardCenterX, panelY, false);
        // The level arrows appear only once the panel has settled and no notice is shown.
        if (pendingAction == 0 && panelY == selectedIndex) {
            arrowsSprite.drawFrame(graphics, 2, dropCount - arrowsSprite.offsetsX[2], bottomY - arrowsSprite.offsetsY[2], false);
            arrowsSprite.drawFrame(graphics, 3, centerY - arrowsSprite.offsetsX[3], bottomY - arrowsSprite.offsetsY[3], false);
        }
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    public final void paintScreen(final Graphics graphics) {
        graphics.setColor(16173933);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        final TextRenderer screenText = currentScreen;
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        final int pageType = screenText.getType();
        final int pageFlags = screenText.getFlags();
        // Flag 65536 leaves out the menu frame.
        if (!MarbleBoard.isSubsetOf(65536, pageFlags)) {
            this.paintFrame(graphics);
        }
        // Title lines are centred in the header band that starts at panelY + cellWidth.
        final int clipTopY = panelY + cellWidth;
        switch (pageType) {
            case 1:
            case 4:
            case 8:
            case 128:
            case 1024: {
                graphics.setColor(0);
                graphics.setClip(0, panelY, canvasWidth, boardTopY - panelY);
                this.drawCenteredLines(graphics, screenText, clipTopY);
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                if (MarbleBoard.isSubsetOf(131072, pageFlags)) {
                    int subtitleY = panelY + comboX + 9 + 3;
                    final char[][] subtitles = screenText.getBodyLines();
                    if (subtitles != null) {
                        for (int subtitleIndex = 0; subtitleIndex < subtitles.length; ++subtitleIndex, subtitleY += lineHeight) {
                            font.drawChars(graphics, subtitles[subtitleIndex], 0, subtitles[subtitleIndex].length, canvasWidth >> 1, subtitleY, 17);
                        }
                    }
                }
                final int areaTop = this.listAreaTop;
                if (screenText.getItems() != null) {
                    final int areaSize = this.listAreaHeight;
                    final int margin = this.borderWidth;
                    final int contentWidth = getInnerWidth();
                    int totalLines = screenText.getTotalLines();
                    // Visible rows are (area + 3) / lineHeight, because the last row needs no gap:
                    // 160 + 3 gives 163 / 15 = 10. There is one row less when the padding does not
                    // fit.
                    activeScreen = (areaSize + 3) / lineHeight;
                    int listHeight = this.itemPadTop + this.toCellPosition(activeScreen) + this.itemPadBottom;
                    if (totalLines >= activeScreen && listHeight > areaSize) {
                        activeScreen--;
                        listHeight -= lineHeight;
                        this.setSpan(activeScreen, totalLines);
                    }
                    screenText.setVisibleRows(activeScreen);
                    final int fullHeight = this.itemPadTop + this.toCellPosition(totalLines) + this.itemPadBottom;
                    int extraRows = 0;
                    // Short lists shrink to their own height. Otherwise, if the arrows would not
                    // fit below, rows give way: two when the arrow room is more than one line,
                    // else one.
                    if (totalLines <= activeScreen && (totalLines != activeScreen || fullHeight <= areaSize)) {
                        listHeight = fullHeight;
                        activeScreen = totalLines;
                    }
                    else if (areaSize - listHeight < cellCount) {
                        if (cellCount > lineHeight) {
                            if (cellCount > lineHeight) {
                                extraRows = 2;
                            }
                        }
                        else {
                            extraRows = 1;
                        }
                        totalLines += extraRows;
                        this.setSpan(activeScreen, totalLines);
                        activeScreen -= extraRows;
                        listHeight -= lineHeight * extraRows;
                    }
                    final int type = screenText.getType();
                    final char[][][] items = screenText.getItems();
                    // The list is centred in the area and clipped to it and to the bottom stone.
                    final int top = areaTop + (areaSize - listHeight >> 1);
                    final int min = Math.min(listHeight, boardTopY - top);
                    int y = top + this.itemPadTop;
                    graphics.setClip(0, top, margin + contentWidth, min);
                    boolean canScrollForward = false;
                    boolean canScrollBack = false;
                    if (type != 128 && type != 1024) {
                        if (totalLines > activeScreen) {
                            canScrollForward = true;
                            final int selectedLine = screenText.getSelectedLine();
                            canScrollBack = true;
                            // keep the selected line roughly centred
                            if (this.itemPadTop + lineHeight * selectedLine > listHeight >> 1) {
                                final int firstShown = selectedLine - (activeScreen >> 1);
                                Math.min(firstShown, totalLines - activeScreen);
                                final int scrollPixels = firstShown * lineHeight;
                                int maxScroll = (totalLines - activeScreen - extraRows) * lineHeight;
                                if (scrollPixels < maxScroll) {
                                    maxScroll = scrollPixels;
                                }
                                y -= maxScroll;
                            }
                        }
                    }
                    else {
                        // Text lists (128 and 1024) scroll by the span offset instead of the
                        // selection.
                        getLayoutX();
                        getLayoutWidth();
                        final int spanBase = this.spanIndex * 7;
                        y -= this.scrollSpans[spanBase + 0] * this.scrollSpans[spanBase + 3];
                        canScrollBack = !this.isAtStart();
                        canScrollForward = !this.isAtEnd();
                    }
                    final int centerX = margin + (contentWidth >> 1);
                    int row = 0;
                    int maxWidth = 0;
                    final int length = items.length;
                    // While the panel is still sliding every row is drawn. At rest, drawing stops
                    // at the first row that would cross the bottom.
                    for (; row < length && (panelY != panelTargetY || y + fontHeight <= top + min); y += items[row].length * lineHeight, ++row) {
                        int highlight;
                        if (screenText.getSelection() == row && (type == 1 || type == 4 || type == 8)) {
                            highlight = 1;
                        }
                        else {
                            highlight = 0;
                        }
                        // On the score table the highlighted row is the player's own entry
                        // (playerRank is 1-based).
                        if (type == 128) {
                            if (row != this.playerRank - 1) {
                                highlight = 0;
                            }
                            else {
                                highlight = 1;
                            }
                        }
                        if (type != 1024 && highlight != 0) {
                            for (int itemLine = 0; itemLine < items[row].length; ++itemLine) {
                                maxWidth = Math.max(maxWidth, font.charsWidth(items[row][itemLine], 0, items[row][itemLine].length));
                            }
                            int boxWidth;
                            // The box is capped so that, with its side pieces, it fits the content
                            // width.
                            if (this.boxPadLeft + maxWidth + this.boxPadRight > contentWidth) {
                                boxWidth = contentWidth - this.boxPadLeft - this.boxPadRight;
                            }
                            else {
                                boxWidth = maxWidth;
                            }
                            final int middleHeight = this.toCellPosition(items[row].length) - this.pendingCount;
                            final LevelScene boxSprite = this.highlightSprite;
                            int boxY = y - this.itemPadTop;
                            final int topHeight = this.boxTopHeight;
                            final int boxX = centerX - (boxWidth >> 1);
                            final int bottomHeight = this.boxBottomHeight;
                            if (topHeight > 0) {
                                drawSprites(graphics, boxSprite, 0, 6, 3, boxX, boxY, boxWidth, topHeight);
                                boxY += topHeight;
                            }
                            if (middleHeight > 0) {
                                drawSprites(graphics, boxSprite, 2, 8, 5, boxX, boxY, boxWidth, middleHeight);
                                boxY += middleHeight;
                            }
                            if (bottomHeight > 0) {
                                drawSprites(graphics, boxSprite, 1, 7, 4, boxX, boxY, boxWidth, bottomHeight);
                            }
                        }
                        graphics.setColor(0);
                        for (int textY = y, textLine = 0; textLine < items[row].length; ++textLine, textY += lineHeight) {
                            font.drawChars(graphics, items[row][textLine], 0, items[row][textLine].length, centerX, textY, 17);
                        }
                    }
                    graphics.setColor(0);
                    graphics.setClip(0, panelY, canvasWidth, boardTopY - panelY);
                    this.drawArrows(graphics, centerX - (this.pipTop >> 1), top, listHeight, canScrollBack, canScrollForward);
                    graphics.setClip(0, 0, canvasWidth, canvasHeight);
                }
                // Flag 16384 adds the help lines below the list area.
                if (MarbleBoard.isSubsetOf(16384, pageFlags)) {
                    graphics.setColor(0);
                    final int helpY = areaTop + (this.listAreaHeight + 3);
                    this.drawLines(graphics, this.helpLines, 0, this.helpLines.length, font, canvasWidth >> 1, helpY, 3, 273);
                }
                break;
            }
            case 2:
            case 256: {
                graphics.setColor(0);
                graphics.setClip(0, panelY, canvasWidth, boardTopY - panelY);
                this.drawCenteredLines(graphics, screenText, clipTopY);
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                final int areaTop = this.listAreaTop;
                final int areaSize = this.listAreaHeight;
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
                final int margin = this.borderWidth;
                final int innerWidth = getInnerWidth();
                // Text pages show getLayoutWidth rows starting at getLayoutX, with the same arrow
                // adjustment as lists.
                int pageRows = getLayoutWidth();
                int lineCount = screenText.getItems()[0].length;
                final int rowsHeight = this.toCellPosition(pageRows);
                if (lineCount > pageRows && areaSize - rowsHeight < cellCount) {
                    int addedRows = 0;
                    if (cellCount > lineHeight) {
                        if (cellCount > lineHeight) {
                            addedRows = 2;
                        }
                    }
                    else {
                        addedRows = 1;
                    }
                    lineCount += addedRows;
                    this.setSpan(pageRows, lineCount);
                    pageRows -= addedRows;
                }
                final int shownRows = Math.min(lineCount, pageRows);
                final int height = this.toCellPosition(shownRows);
                final int first = this.getLayoutX();
                final int top = areaTop + (areaSize - height >> 1);
                graphics.setClip(margin, top, innerWidth, Math.min(height, boardTopY - top));
                final int centerX = margin + (innerWidth >> 1);
                this.drawLines(graphics, screenText.getItems()[0], first, first + shownRows, font, centerX, top, 3, 17);
                graphics.setClip(0, panelY, canvasWidth, boardTopY - panelY);
                this.drawArrows(graphics, centerX - (this.pipTop >> 1), top, height, canScrollBack, canScrollForward);
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                break;
            }
            case 16:
            case 32: {
                TextRenderer picture;
                int fillColor;
                // Type 32 shows the licensor picture on black.
                if (pageType == 32) {
                    picture = this.licensorImage;
                    fillColor = 0;
                }
                else {
                    picture = null;
                    fillColor = 16374651;
                }
                graphics.setColor(fillColor);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                picture.draw(graphics, canvasWidth >> 1, canvasHeight >> 1, 3);
                if (isDemo) {
                    drawFooter(graphics, screenText);
                }
                break;
            }
            case 64: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                splashImage.draw(graphics, canvasWidth >> 1, canvasHeight >> 1, 3);
                if (isDemo) {
                    drawFooter(graphics, screenText);
                }
                break;
            }
            case 512: {
                graphics.setColor(0);
                graphics.setClip(0, panelY, canvasWidth, boardTopY - panelY);
                this.drawCenteredLines(graphics, screenText, clipTopY);
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                break;
            }
            default:
                break;
        }
        drawTitle(graphics, leftSoftLabel, rightSoftLabel);
    }

    private int drawCenteredLines(final Graphics graphics, final TextRenderer textRenderer, int lineY) {
        final char[][] titleLines = textRenderer.getTitleLines();
        if (titleLines != null) {
            // The block height leaves out the last 3 px gap and is centred in a cellHeight band.
            // Two lines of 15 in a band of 40 start (40 - 27) / 2 = 6 px down. Returns the y after
            // the last line.
            final int height = lineHeight * titleLines.length - 3;
            lineY += cellHeight - height >> 1;
            for (int i = 0; i < titleLines.length; ++i, lineY += lineHeight) {
                font.drawChars(graphics, titleLines[i], 0, titleLines[i].length, canvasWidth >> 1, lineY, 17);
            }
        }
        return lineY;
    }

    private final void drawProgressBar(final Graphics graphics, final int barTop, final int heightScale) {
        final int remaining = this.getRemainingRatio();
        final int areaWidth = (this.peekStack() != 1) ? this.getInnerWidth() : canvasWidth;
        // The outline is 70% of the width: 200 px gives 200 * 1000 / 100 * 70 / 1000 = 140. Its
        // height is heightScale * 4 / 1000. The fill starts 2 px in and is (outline - 3) times the
        // done ratio.
        final int scaledWidth = areaWidth * 1000 / 100;
        final int widthPerMille = 1000 * 70 / 1000;
        final int outlineWidth = scaledWidth * widthPerMille / 1000;
        final int spareWidth = canvasWidth - outlineWidth;
        final int barX = spareWidth >> 1;
        final int barY = barTop + 1;
        final int barH = heightScale * 4 / 1000;
        final int extraHeight = 0;
        graphics.setColor(0);
        graphics.drawRect(barX, barY, outlineWidth, barH + extraHeight);
        graphics.setColor(11206665);
        graphics.fillRect(barX + 2, barY + 2, MarbleBoard.mulFixed(outlineWidth - 3 << 16, remaining) >> 16, barH + extraHeight - 3);
    }

    // tiles tileFrame over the given rectangle, clipping the last column and row
    public static void drawTiled(final Graphics graphics, final LevelScene levelScene, final int tileFrame, final int areaX, final int areaY, final int areaW, final int areaH) {
        final int tileWidth = levelScene.getSpanWidth(tileFrame);
        final int tileHeight = levelScene.getSpanHeight(tileFrame);
        if (tileWidth != 0 && tileHeight != 0) {
            boolean clipHeight = false;
            boolean clipWidth = false;
            // A frame of zero width or height draws nothing, which also avoids a division by zero.
            // For example, 50 px with 16 px tiles gives 4 columns, the last drawn 2 px wide.
            int cols = areaW / tileWidth;
            if (areaW % tileWidth != 0) {
                clipWidth = true;
                ++cols;
            }
            int rows = areaH / tileHeight;
            if (areaH % tileHeight != 0) {
                ++rows;
                clipHeight = true;
            }
            int drawHeight = tileHeight;
            int drawWidth = tileWidth;
            int x = areaX;
            for (int col = 0; col < cols; ++col, x += tileWidth) {
                int y = areaY;
                for (int row = 0; row < rows; ++row) {
                    if (clipWidth) {
                        drawWidth = Math.min(tileWidth, areaX + areaW - x);
                    }
                    if (clipHeight) {
                        drawHeight = Math.min(tileHeight, areaY + areaH - y);
                    }
                    levelScene.drawFrameRegion(graphics, tileFrame, x, y, drawWidth, drawHeight, false);
                    y += tileHeight;
                }
            }
        }
    }

    public static int drawLines(Graphics g, char[][] lines, int from, int until,
            TextRenderer f, int x, int y, int verticalGap, int align) {
        // until is capped at the line count. Returns the block height: 3 lines of height 12 with
        // gap 3 give 3 * 15 - 3 = 42. BOTTOM lifts y by that amount, VCENTER by half of it.
        if (until > lines.length) until = lines.length;
        int rowHeight = f.getHeight() + verticalGap;
        int blockHeight = (until - from) * rowHeight - verticalGap;
        int horiz = align & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        switch (align & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) {
            case Graphics.BOTTOM:  y -= blockHeight;                   break;
            case Graphics.VCENTER: y -= (blockHeight >> 1);            break;
            default: break;
        }
        for (int i = from; i < until; i++) {
            f.drawChars(g, lines[i], 0, lines[i].length, x, y, horiz | Graphics.TOP);
            y += rowHeight;
        }
        return blockHeight;
    }

    public final void handleAction(TextRenderer t, int newScreen) {
        // Runs when a screen is first shown or its span value changes. For paged screens it shows
        // the screen again, so the refresh path of openScreen sets More or OK from the span pushed
        // the first time.
        switch (peekStack()) {
        case 1:
        case 15:
        case 14:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 8:
        case 17:
        case 13:
        case 18:
            switch (newScreen) {
            case 17: case 16: case 18: case 19: case 20: case 13: case 14:
                showScreen(newScreen); return;
            case 41: case 42: case 43: case 48: case 58: case 59:
                showScreen(newScreen); return;
            }
            break;
        case  9:
            switch (newScreen) {
            case 17: case 16: case 18: case 19: showScreen(newScreen);
            }
            break;
        }
    }

    public final void refreshState() {
        // Runs when the app is hidden. Level views open the pause view. The sound and splash
        // screens in the menu view are kept under view 16, so the same screen returns. Loading
        // views toggle busy: the first call halts loading and shows text 4 as the title, the next
        // call restores the title and resumes.
        switch (peekStack()) {
        case 13:
        case 10:
        case 12:
        case 11:
        case 18:
            resetGroups();
            break;
        case  6:
            if (currentScreenId==3||currentScreenId==5||currentScreenId==1)
                    { returnScreen = currentScreenId; pushStack(16); }
            break;
        case  2:
        case  3:
        case  4:
            TextRenderer t = currentScreen;

            if (!busy) { busy    = true;
                    levelTexts = t.getTitleLines();
                buttonText  = TextRenderer.getText(4);
                t.setTitleLines(buttonText == null ? null
                        : buildLines(buttonText,null));
            } else {
             t.setTitleLines(levelTexts);
                      busy      = false;
            }

            break;
        }
    }

    public final TextRenderer buildMenu(int menuScreen,int cameFrom) {
        TextRenderer t;
        // Help pages 16–19, and the help index: 15 from the main menu, 56 from pause. Only 15
        // lists the about page 20.
        switch(menuScreen){
        case 16:
            t = buildPrompt(menuScreen,256,61,64,null,cameFrom);
            break;
        case 17:
            t = buildPrompt(menuScreen,256,60,66,new char[][]{menuLabel},cameFrom);
            break;
        case 18:
            t = buildPrompt(menuScreen,256,62,67,null,cameFrom);
            break;
        case 19:
            t = buildPrompt(menuScreen,256,63,68,null,cameFrom);
            break;
        case 15:
        case 56:
            setDialog(menuScreen,1,TextRenderer.getText(14),selectLabel,-2,backLabel,cameFrom);
            char[][] noItemArgs = null;
            queueText(menuScreen,0,TextRenderer.getText(61),noItemArgs,16);
            queueText(menuScreen,1,TextRenderer.getText(60),noItemArgs,17);
            queueText(menuScreen,2,TextRenderer.getText(62),noItemArgs,18);
            queueText(menuScreen,3,TextRenderer.getText(63),noItemArgs,19);
                        if (menuScreen==15) queueText(menuScreen,4,TextRenderer.getText(65687),noItemArgs,20);
            t = flushTextBuilder();
                return t;
        default: return null;
        }
        return t;
    }

        public final TextRenderer buildPrompt(int promptScreen, int promptStyle,
            int titleTextId, int bodyTextId,
            char[][] bodyArgs, int cameFrom) {
        TextRenderer t;
        // On a refresh only the left label changes: More while pages remain, nothing on the last
        // page.
        if (cameFrom==promptScreen)
        {
        t = currentScreen;
        if (isAtEnd()) { t.setPrimaryLabel(null,-3); }
        else { t.setPrimaryLabel(moreLabel,-2); }
        return t;
        }
        setDialog(promptScreen,promptStyle,TextRenderer.getText(titleTextId),moreLabel,-2,backLabel,cameFrom);
        queueText(promptScreen,0,TextRenderer.getText(bodyTextId),bodyArgs,-1);
            t = flushTextBuilder();
        return t;
        }

    public final void setDialog(int dialogScreen, int dialogStyle,
                char[] titleChars, char[] primaryLabel, int primaryTarget, char[] secondaryLabel,
                int secondaryTarget) {
        // Starts a new screen; queueText adds rows and flushTextBuilder finishes it. The style
        // mixes the page type (1 list, 2 text, 4 name, 8 password, 32 and 64 pictures, 128 scores,
        // 256 prompt, 512 title only, 1024 text list) with the flags 16384 (help footer), 65536
        // (no menu frame) and 131072 (body lines). Label targets: -3 none, -2 run the highlighted
        // row, -1 onSoftKey, otherwise a screen id.
        screenBuilder = new TextRenderer(false);
        int[] params = screenBuilder.getParams();
        params[0] = dialogScreen; params[1] = dialogStyle; params[5] = -1;
        params[6] = -1;  screenBuilder.applyParams();

            screenBuilder.setTitleLines(titleChars==null?null:buildLines(titleChars,
            null));

        screenBuilder.setBodyLines(null);
        screenBuilder.setPrimaryLabel (primaryLabel,primaryTarget);
        screenBuilder.setSecondaryLabel      (secondaryLabel,secondaryTarget);
        screenBuilder.setData(null);
    }

    public final void queueText(int itemScreen, int itemValue, char[] itemText, char[][] itemArgs, int itemTarget) {
            if (itemArgs == null) { itemArgs = (char[][])null; }
    // Rows are stored as pairs in queuedItems: the wrapped lines, then {value, target}.
    // flushTextBuilder reads them back two at a time. The value is what getSelectedValue reports,
    // so it can differ from the row's position.
    char[][] wrapped = buildLines(itemText, itemArgs);
    if (queuedItems == null) { queuedItems = new Vector(2); }
    queuedItems.addElement(wrapped);
    queuedItems.addElement( new int[] { itemValue, itemTarget } );
    }

    private void setKeyState(int keyCode, int keyState) {
        // map the key code to a key index
        // (0-9 digits, 10 = star, 11 = pound, 14-22 = soft and navigation keys)
        int keyIndex;
                // Codes 48–57 map to indices 0–9. A code outside the table gives -1 and leaves
                // every state untouched.
                if (keyCode>=48&&keyCode<=57) { keyIndex=keyCode-48; }
                else switch (keyCode) {
            case -7: keyIndex=22; break;
            case -6: keyIndex=21; break;
            case -99: keyIndex=20; break;
            case -98: keyIndex=19; break;
            case -5: keyIndex=14; break;
            case -4: keyIndex=18; break;
            case -3: keyIndex=17; break;
            case -2: keyIndex=16; break;
            case -1: keyIndex=15; break;
            case  42: keyIndex=10; break;
            case  35: keyIndex=11; break;
            default: keyIndex=-1;
        }
        // A press always writes 1. A release (2) is dropped for a key that is not down; otherwise
        // it is ORed into the current state. A held key at 5 becomes 7 and a fresh 1 becomes 3,
        // and the next frame step clears either one.
        synchronized(keyStateLock) {
            if (keyIndex!=-1) { if (keyState!=1) { if (keyStates[keyIndex]==0) return; keyState|=keyStates[keyIndex]; } keyStates[keyIndex]=(byte)keyState; }
        }
    }

    /*── Navigation ────────────────────────────────────────── */
            public final void handleCommand(int sense) {
        switch (sense){
        // Screen 3 (licensor) leads to 5 (splash), and 5 leads to the main menu with the panel
        // sliding up from the bottom stone. Demo-locked builds skip the menu and load a level.
        case  5: splashImage = null; if (isUpgradePending()) { replaceTop(13); }
                else { panelY = boardTopY - bottomEdge;
                     playSound(0,0);
                     showScreen(6); saveText(); }
                             return;
        case 22: case 4:
                                return;
        case  3:
                                        licensorImage = null; showScreen(5); return;
        }
        if (hasUpgradeCredits()) {          handleAction(sense);
                }
        }

    public final void resetProgress() {
        // Fresh save: a seeded table of ten scores, no name, the board reset and the kept awards
        // cleared, then resetGame. -1 means no submission is pending.
        highScoreNames = new char[10][];
        setSteps(new int[10]);
        // The seeds arrive in descending order, so each insert lands below the previous one and
        // they take ranks 1–10.
        insertSortedEntry("ALPHA".toCharArray(), 1000000);
        insertSortedEntry("BRAVO".toCharArray(), 950000);
        insertSortedEntry("CHARLIE".toCharArray(), 900000);
        insertSortedEntry("DELTA".toCharArray(), 850000);
        insertSortedEntry("ECHO".toCharArray(), 800000);
        insertSortedEntry("FOXTROT".toCharArray(), 780000);
        insertSortedEntry("GOLF".toCharArray(), 700000);
        insertSortedEntry("HOTEL".toCharArray(), 650000);
        insertSortedEntry("INDIA".toCharArray(), 600000);
        insertSortedEntry("JULIET".toCharArray(), 550000);
        nameText = new char[0];
        board.resetAll();
        for (int k = 0; k < 13; k++) { setTileFlag(k, 2, false); }
        resetGame();
        setRequest(-1, -1);
        queuedScore = -1;
    }

    public final void resetGame() {
        // -1 means the player has no entry in the table. Group 1 awards are cleared; group 2 keeps
        // its awards.
        playerRank = -1;
        playerBest = -1;
        levelChoice = 0;
        levelsReached = 0;
        setTarget(0, true);
        isReplay = false;
        stageNumber = 0;
        if (pyramidStage != null) {
            stageFrame = pyramid.count - 1 + stageNumber;
            pyramidStage.selectSequence(null);
        }
        board.resetLevel();
        exiting = false;
        for (int k = 0; k < 13; k++) { setTileFlag(k, 1, false); }
        levelLost = false;
        score = 0;
    }

    public final void refreshLineCount() {
        stageNumber = parentCanvas.engine.getDurationCount();
        if (pyramidStage != null) {
            stageFrame = pyramid.count - 1 + stageNumber;
            pyramidStage.selectSequence(null);
        }
    }

    public final void advanceLine() {
        stageNumber++;
        stageFrame++;
        stageChanged = true;
        // With all 30 levels reached, level select shows the completion notice instead of the
        // level row.
        if (levelsReached == 30) {
            pendingAction = 1;
        }
    }

    // appends a value to a ring buffer that grows by 10 when full
    private void enqueueEvent(int value) {
        // A new buffer starts whenever the old one is empty, and the total restarts with it.
        if (loadQueueCount == 0) {
            loadQueue = new int[10];
            loadQueueHead = 0;
            loadQueueTotal = 0;
        }
        int length = loadQueue.length;
        // When full, the contents are unrolled into an array 10 longer with the head at 0. For
        // example, with length 10 and head 7, items 7–9 are copied first, then 0–6, and the new
        // item goes to slot 10.
        if (loadQueueCount == length) {
            int[] grown = new int[length + 10];
            int tail = length - loadQueueHead;
            length += 10;
            System.arraycopy(loadQueue, loadQueueHead, grown, 0, tail);
            System.arraycopy(loadQueue, 0, grown, tail, loadQueueHead);
            loadQueue = grown;
            loadQueueHead = 0;
        }
        int slot = (loadQueueHead + loadQueueCount) % length;
        loadQueue[slot] = value;
        loadQueueCount++;
        // Every step queued since the buffer was last empty counts here. This is the denominator
        // of the progress ratio.
        loadQueueTotal++;
    }

    private void updateControls() {
        // Play starts. Timed levels start the clock and show its marker. The first level also
        // places the four tutorial tips and shows the first two.
        if (engine.cachedLevel.isFirstFrame()) {
            LevelScene.startTimer(3);
            showMarker(1);
        }
        if (isIdle()) {
            visibleTips = 0;
            armedTips = 0;
            int left = boardSprite.posX;
            int right = left + boardSprite.pathIndex;
            int bottom = picker.getShotTop() - 5 - tutorialSprite.getSpanHeight(16);
            // place the four buttons around the board
            setTipPosition(0, left, bottom - tutorialSprite.offsetsY[0]);
            setTipPosition(1, right - tutorialSprite.getSpanWidth(17) - tutorialSprite.offsetsX[6], bottom - tutorialSprite.offsetsY[0]);
            // The middle row sits a quarter of the way from the bottom row up toward the HUD.
            int middle = bottom - (bottom - boardSprite.baseIndex >> 2);
            setTipPosition(2, right - tutorialSprite.getSpanWidth(18) - tutorialSprite.offsetsX[7], middle - (tutorialSprite.getSpanHeight(18) >> 1) - tutorialSprite.offsetsY[7]);
            setTipPosition(3, left - tutorialSprite.offsetsX[8], middle - (tutorialSprite.getSpanHeight(19) >> 1) - tutorialSprite.offsetsY[8]);
            armCounter(0);
            armCounter(1);
        }
        setState(2);
    }

    public final void tickAnimation(boolean alive) {
        // Spawns one cell per call while animFrames is above 0. Once the count is 0, a live chain
        // moves the level to state 3.
        if (animFrames>0)
        {
        if (isIdle()&&animFrames==engine.cachedLevel.posX-1) showMarker(0);
        animFrames = Math.max(animFrames-1,0);
        Cell cell;
            cell=marbles.spawnCell(engine.cachedLevel.baseIndex,0,1);
            marbles.trackedId=cell.slot;
        } else if (alive) { setState(3); }
    }

    public final void keyPressed(int keyCode) {
        // '#' starts collecting typed keys, which are matched against the code list
        if (keyCode == 35) {
            textBuffer = new StringBuffer();
        }
        if (textBuffer != null) {
            // Digits are collected only while the buffer is shorter than the longest registered
            // code; star and pound are always appended. Any other key drops the buffer. The whole
            // buffer is compared with the list after each key, so a code is recognised on the key
            // that completes it.
            if (textBuffer.length() < longestCode && keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
                textBuffer.append((char) keyCode);
                int matchIndex = listItems.indexOf(textBuffer.toString());
                if (matchIndex != -1) {
                    textBuffer = null;
                    // pendingCommand holds the list index. run() consumes it on the next frame.
                    pendingCommand = matchIndex;
                }
            } else {
                textBuffer = null;
            }
        }
        System.currentTimeMillis();
        // The key still goes on to normal handling, including keys typed as part of a code.
        setKeyState(keyCode, 1);
    }

    private void buildStatusLines() {
        menuLines = null;
        TextRenderer textFont;
        char[] text;
        int width;
        char[][] args;
        switch (pendingAction) {
            case 1:
                args = null;
                textFont = this.font;
                text = TextRenderer.getText(65704);
                width = this.canvasWidth;
                break;
            default:
                // The status line names the step for the selected level (stepToBranch).
                dialogLines[0] = new StringBuffer().append("").append(parentCanvas.engine.stepToBranch(selectedLevel)).toString().toCharArray();
                textFont = this.font;
                text = TextRenderer.getText(65702);
                width = this.canvasWidth;
                args = dialogLines;
                break;
        }
        menuLines = initializeLabels(textFont, text, width, args);
    }

    public final void loadGame() {
        // Field order must match saveGame exactly. The score table length comes from the record. A
        // short or bad record keeps the fields read so far and leaves the rest unchanged.
        // gameLoaded is set in any case, which lets saveGame write from now on.
        byte[] data = readRecord("a");
        if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            try {
                nameText = in.readUTF().toCharArray();
                int count = in.readInt();
                highScoreNames = new char[count][];
                setSteps(new int[count]);
                for (int k = 0; k < count; k++) {
                    highScoreNames[k] = in.readUTF().toCharArray();
                    highScores[k] = in.readInt();
                }
                playerBest = in.readInt();
                // playerRank is stored as a byte: -1, or 1–10.
                playerRank = in.readByte();
                iconChars = in.readUTF().toCharArray();
                setRequest(in.readInt(), in.readInt());
                int savedDelay = in.readInt();
                int savedHits = in.readInt();
                delay = savedDelay;
                hitCount = savedHits;
                levelsReached = in.readInt();
                // levelChoice is the next level to play, at most index 29.
                levelChoice = Math.min(levelsReached, 29);
                for (int k = 0; k < board.levels.length; k++) { board.setLevel(k, in.readInt()); }
                for (int k = 0; k < board.flags.length; k++) { board.setFlag(k, in.readBoolean()); }
                exiting = in.readBoolean();
                levelLost = in.readBoolean();
                score = in.readInt();
                for (int k = 0; k < 13; k++) { setTileFlag(k, 1, in.readBoolean()); }
                for (int k = 0; k < 13; k++) { setTileFlag(k, 2, in.readBoolean()); }
            } catch (Exception ex) {
            } finally {
                try { in.close(); } catch (Exception ex) { }
            }
        }
        gameLoaded = true;
    }

    private static boolean writeRecordDummyGuard() { return false; }

    public static boolean writeRecord(byte[] data, String name) {
                RecordStore store;
                // The store is deleted and created again, so it holds a single record with id 1.
                // The setRecord branch covers a store that was not deleted.
                try {                                        try {
                            RecordStore.deleteRecordStore(name);
                       } catch (Exception ex) { }
                        store = RecordStore.openRecordStore(name,true);
                }
          catch (Exception ex){return false;}
        try {
            if (store.getNumRecords()!=0) {
                store.setRecord(1,data,0,data.length);
            } else {
                store.addRecord(data,0,data.length);
            }
            return true;
        } catch (Exception ex) { return false;
            } finally {
        try { store.closeRecordStore(); }
                catch (Exception ex) { return false; }
            }
    }

    public static byte[] readRecord(String name) {
                RecordStore store;
                 try {
                        // Returns null when the store or record 1 is missing.
                        store = RecordStore.openRecordStore(name,false);
                }
          catch (Exception ex){return null;}
        try {
            return store.getRecord(1);
        } catch (Exception ex) { return null;
                } finally {
        try { store.closeRecordStore(); }
                catch (Exception ex) { return null; }
                        }
    }

        public final boolean saveGame(int slot) {
        // Nothing is written before loadGame has run, so defaults never overwrite a saved game.
        // slot acts only as a guard; callers pass -1.
        if (slot>4||!gameLoaded) return false;
        ByteArrayOutputStream arr = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(arr);
        boolean result = false;
        try {
            data.writeUTF(new String(nameText));
            int entryCount = (highScores == null)
                ? 0
                : highScores.length;
            data.writeInt(entryCount);
            for (int k=0; k<((highScores == null)
                        ? 0
                        : highScores.length); k++) {
                data.writeUTF(new String(highScoreNames[k]));
                data.writeInt(highScores[k]);
            }

            data.writeInt(playerBest);
            data.writeByte(playerRank);
            // The online name (iconChars) is saved in the same record.
            data.writeUTF(new String(getShortName(false)));
            data.writeInt(submittedScore);
            data.writeInt(submittedLevel);
            // getIndex(true) is the saved total, read back into delay.
            data.writeInt(getIndex(true));
            data.writeInt(hitCount);
            data.writeInt(levelsReached);
            for (int k=0; k<board.levels.length; k++) { data.writeInt(board.getLevel(k)); }
            for (int k=0; k<board.flags.length; k++) { data.writeBoolean(board.getFlag(k)); }
            data.writeBoolean(exiting);
            data.writeBoolean(levelLost);
            data.writeInt(score);
            for (int k=0; k<13; k++) { data.writeBoolean(hasAward(k,1)); }
            for (int k=0; k<13; k++) { data.writeBoolean(hasAward(k,2)); }
            data.flush();
            result=writeRecord(arr.toByteArray(),"a");
        } catch (Exception ex) { result = false; } finally {
                    try { data.close(); } catch (Exception ex) { }
                    }
        return result;
    }

        public final boolean saveSettings(int slot) {
        // canSaveSettings is set by load step 12 after the stored settings are read.
        if (slot>4||!canSaveSettings) return false;
        ByteArrayOutputStream arr = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(arr);
        boolean result = false;
        try {
            data.writeBoolean(hasFlag(1));
            data.writeInt(TextRenderer.getStoredSetting());
            data.flush();
            result=writeRecord(arr.toByteArray(),"b");
        } catch (Exception ex) { result = false; } finally {
                    try { data.close(); } catch (Exception ex) { }
                    }
        return result;
    }

    public final void signalWait() {
        synchronized (pauseLock) {
        // If the game thread has not reached its wait yet (1), leave 3 so it skips the wait. If it
        // waits (2) or runs (0), set 0 and wake it. State 3 is left alone, so a repeated call does
        // not lose it.
        if (pauseState==1) pauseState=3; else if (pauseState!=3) { pauseState=0; pauseLock.notifyAll(); }
        }
    }

    public final void startThread() {
        synchronized (pauseLock) {
        // A second call, or one after shutdown began, acts as a resume instead of starting another
        // thread.
        if (gameThread!=null||!running) signalWait(); else { pauseState=0; gameThread=new Thread(this); gameThread.start(); }
        }
    }

    public final void drawText(Graphics g,
            TextRenderer f, int from, int until, int x, int y, int verticalGap, int align)
    { f.draw(g,from,until,x,y,verticalGap,align); }

    public final void drawSprites(Graphics g,
            LevelScene sprite, int leftFrame, int middleFrame, int rightFrame,
            int x, int y, int spanW, int spanH) {
                                // Draws a left cap ending at x, the middle tiled over the span,
                                // and a right cap after it. -1 leaves a cap out.
                                int k = sprite.getSpanWidth(leftFrame);
                if (leftFrame!=-1)
                { drawTiled(g,sprite,leftFrame,x-k,y,k,spanH); }
                drawTiled(g,sprite,middleFrame,x,y,spanW,spanH); k=rightFrame;
                                if (rightFrame!=-1)
                {drawTiled (g,sprite,rightFrame ,x+spanW,y,sprite.
                 getSpanWidth (k ),spanH ); }
    }

    // Command 7 reads the loop count, 8 stores it, 101 reports whether the player is running.
    public final long soundCommand(int command, int soundIndex, long commandValue) {
        if (this.isValidIndex(soundIndex)) {
            try {
                switch (command) {
                    case 7:
                        return this.soundLoopCounts[soundIndex];
                    case 8:
                        // A loop count of 0 is not accepted by Player.setLoopCount, so 0 is stored
                        // as 1. -1 means repeat without end.
                        if (commandValue == 0L) {
                            commandValue = 1L;
                        }
                        this.soundLoopCounts[soundIndex] = (int) commandValue;
                        break;
                    case 101: {
                        Player player = this.getPlayerById(soundIndex);
                        // 400 is Player.STARTED. Command 101 returns 1 only while the sound plays,
                        // and 0 otherwise.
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

    // Releases the player; a running player that is not discarded is marked to resume later.
    private void stopPlayer(int soundIndex, boolean discard) {
        Player p = this.getPlayerById(soundIndex);
        if (p != null) {
            int playerSlot = this.findPlayer(p, false);
            // 28 means stop, deallocate and close (0x10 | 4 | 8). A started player that is not
            // discarded is marked in slotPaused, so setAllPlayers(false) starts it again. 12 means
            // deallocate and close, for a player that was not running.
            if (p.getState() == 400) {
                if (!discard) {
                    long mediaTime = p.getMediaTime();
                    this.soundCommand(6, soundIndex, mediaTime);
                }
                this.controlPlayer(p, 28);
                this.players[playerSlot] = null;

                if (discard) {
                    this.soundCommand(6, soundIndex, 0L);
                    this.slotPaused[playerSlot] = false;
                } else {
                    this.slotPaused[playerSlot] = true;
                }
            } else {
                this.controlPlayer(p, 12);
                this.players[playerSlot] = null;
                this.soundCommand(6, soundIndex, 0L);
                this.slotPaused[playerSlot] = false;
            }
        }
    }

    public final void drawTitle(final Graphics g, final char[] startLabel, final char[] endLabel) {
        // Soft-key labels along the bottom edge: the left one at x 1, the right one ending 1 px
        // from the right edge.
        final int bottomLabelY = this.canvasHeight - this.font.getHeight();
        g.setColor(0);
        if (startLabel != null) {
            this.font.drawChars(g, startLabel, 0, startLabel.length, 1, bottomLabelY, 20);
        }
        if (endLabel != null) {
            this.font.drawChars(g, endLabel, 0, endLabel.length, this.canvasWidth - this.font.charsWidth(endLabel, 0, endLabel.length) - 1, bottomLabelY, 20);
        }
    }

    public final void drawArrows(final Graphics graphics, final int arrowX, final int listTop, final int listSpan, final boolean scrollBack, final boolean scrollForward) {
        // The up arrow goes 3 px above the list and the down arrow 3 px below it.
        if (scrollBack) {
            this.arrowsSprite.drawFrame(graphics, 0, arrowX - this.arrowsSprite.offsetsX[0], listTop - 3 - this.tickCount - this.arrowsSprite.offsetsY[0], false);
        }
        if (scrollForward) {
            this.arrowsSprite.drawFrame(graphics, 1, arrowX - this.arrowsSprite.offsetsX[1], listTop + listSpan + 3 - this.arrowsSprite.offsetsY[1], false);
        }
    }

    public final void pageForward() {
        final int spanBase = this.spanIndex * 7;
        final short scrollPos = this.scrollSpans[spanBase + 0];
        final short scrollTotal = this.scrollSpans[spanBase + 4];
        final short pageSize = this.scrollSpans[spanBase + 1];
        // Pages overlap by two lines when there is more than one page. With 20 lines and 6
        // visible, the offset goes 0, 4, 8, 12, 14.
        final short stepSize = (short)((scrollTotal > pageSize) ? (pageSize - 2) : pageSize);
        if (scrollPos < scrollTotal - pageSize) {
            final short advanced = (short)Math.min(scrollPos + stepSize, scrollTotal - pageSize);
            this.scrollSpans[spanBase + 0] = advanced;
        }
    }

    public static int binarySearch(final int[] array, final int x, int low, int high) {
        while (true) {
            final int lastLow = low;
            low = lastLow + high >> 1;
            if (lastLow >= low) {
                return low - 1;
            }
            if (array[low - 1] >= x) {
                if (array[low - 1] > x) {
                    high = low;
                    low = lastLow;
                }
                else {
                    high = low;
                }
            }
        }
    }

    public final boolean anyKeyPressed(final int[] keyIndices) {
        for (int i = 0; i < keyIndices.length; ++i) {
            if (this.isKeyPressed(keyIndices[i])) {
                return true;
            }
        }
        return false;
    }

    public final boolean advanceScroll() {
        // Slides the panel up 16 px a frame toward panelTargetY. Returns true while it moves and
        // on the frame it arrives, when the soft labels come back. Callers skip input while it
        // returns true.
        if (this.panelY > this.panelTargetY) {
            this.panelY -= 16;
            if (this.panelY <= this.panelTargetY) {
                this.panelY = this.panelTargetY;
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
        // OK only on open levels.
        this.leftSoftLabel = ((this.levelsReached < this.selectedLevel) ? null : this.okLabel);
    }

    public final char[] getShortName(final boolean truncate) {
        if (this.iconChars == null) {
            this.iconChars = new char[0];
        }
        char[] shortName = this.iconChars;
        // Long names are cut to 12 characters, the last three replaced: a 15-character name keeps
        // 9 and gains "...".
        if (truncate && shortName.length > 12) {
            shortName = new char[12];
            System.arraycopy(this.iconChars, 0, shortName, 0, 12);
            System.arraycopy("...".toCharArray(), 0, shortName, 9, 3);
        }
        return shortName;
    }

    public final TextRenderer flushTextBuilder() {
        // Hands over the screen under construction and clears the builder state for the next
        // setDialog.
        final TextRenderer built = this.screenBuilder;
        this.screenBuilder = null;
        if (this.queuedItems != null) {
            built.setCount(this.queuedItems.size() / 2);
            for (int i = 0; i < this.queuedItems.size(); i += 2) {
                final int[] valueAndTarget = (int[]) this.queuedItems.elementAt(i + 1);
                built.setLabel(i / 2, (char[][]) this.queuedItems.elementAt(i + 0), valueAndTarget[0]);
                built.setAction(i / 2, valueAndTarget[1]);
            }
            this.queuedItems = null;
        }
        return built;
    }

    private final char[][] buildLevelLabel() {
        final char[][] countArgs = new char[1][];
        // Countdown line for screen 1: text 65678 while sound is on, 65677 while off, with
        // holdCountdown as its argument.
        countArgs[0] = Integer.toString(this.holdCountdown).toCharArray();
        int labelTextId;
        if (this.hasFlag(1)) {
            labelTextId = 65678;
        } else {
            labelTextId = 65677;
        }
        return this.buildLines(TextRenderer.getText(labelTextId), countArgs);
    }

    public final TextRenderer buildMenu(final int menuScreen, final char[] primaryLabel, final int primaryTarget, final char[] secondaryLabel, final int secondaryTarget) {
        int count = 0;
        setDialog(menuScreen, 128, TextRenderer.getText(51), primaryLabel, primaryTarget, secondaryLabel, secondaryTarget);
        // Rows stop at the first null name, at most 10. Row values start at 1.
        while (count < 10 && this.highScoreNames[count] != null) {
            ++count;
        }
        for (int i = 0; i < count; ++i) {
            queueText(menuScreen, i + 1, this.formatHeader(i + 1, this.highScoreNames[i], this.highScores[i]), null, -1);
        }
        return this.flushTextBuilder();
    }

    public static void changeLanguage(final int languageChoice) {
        TextRenderer.selectLanguage(languageChoice);
        // -1 means no choice. A language without a code falls back to the default setup.
        if (languageChoice != -1) {
            final char[] languageCode = TextRenderer.getLanguageCode(languageChoice);
            if (languageCode != null) {
                MarbleBoard.initLanguage(AppHolder.getMidlet(), new String(languageCode));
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
        this.showScreen(this.currentScreenId);
    }

    public final void restoreText() {
        this.rightSoftLabel = this.savedRightLabel;
        this.leftSoftLabel = this.savedLeftLabel;
    }

    public final void saveText() {
        this.savedLeftLabel = this.leftSoftLabel;
        this.savedRightLabel = this.rightSoftLabel;
        this.rightSoftLabel = null;
        this.leftSoftLabel = null;
    }

    public final void resetState() {
        this.marbles.removeCells();
        this.picker.releaseAll();
        this.board.resetToDefault();
        this.clearLines();
        this.visibleTips = 0;
        this.activeMarkers = 0;
    }

    public MainCanvas() {
        // Every constructor delegates to another until the 12-argument one calls super, and the
        // fields are set on the way back. Full-screen mode is set before the 10-argument
        // constructor reads the canvas size. The three debug codes take list indices 0–2, isDemo
        // starts true, and the history stack starts with view 0.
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
        this.longestCode = 0;
        this.listItems = new Vector();
        this.debugTexts = new char[3][];
        this.initBuffers();
        // These three get list indices 0, 1 and 2, which run() acts on by index: 0 toggles the
        // frame-rate line and 2 the memory lines. They must be added before load step 1 registers
        // the other codes.
        this.addLabel("#7377");
        this.addLabel("#3767");
        this.addLabel("#2006");
        this.running = true;
    }

    public MainCanvas(final boolean flag1, final boolean flag2, final boolean flag3, final boolean flag4, final boolean flag5, final boolean flag6, final boolean flag7, final boolean flag8, final boolean flag9) {
        this(false, false, false, false, false);
        this.movers = new LevelScene[40];
    }

    public MainCanvas(final boolean flag1, final boolean flag2, final boolean flag3, final boolean flag4, final boolean flag5, final boolean flag6, final boolean flag7, final boolean flag8, final boolean flag9, final boolean flag10, final boolean flag11, final boolean flag12, final boolean flag13, final boolean flag14, final boolean flag15) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public MainCanvas(final boolean flag1, final boolean flag2, final boolean flag3, final boolean flag4, final boolean flag5, final boolean flag6, final boolean flag7, final boolean flag8, final boolean flag9, final boolean flag10, final boolean flag11) {
        this(false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public MainCanvas(final boolean flag1, final boolean flag2, final boolean flag3) {
        this(false, false, false, false, false, false, false);
        // The first picture screen starts with its footer shown; screens 3 and 5 then toggle it.
        this.isDemo = true;
    }

    public final void pauseGame() {
        synchronized (this.pauseLock) {
            // Only the first of several pause calls records the time, so the later timer shift
            // covers the whole pause.
            if (this.pauseTime == -1L) {
                this.pauseTime = System.currentTimeMillis();
            }
            if (this.soundLock != null) {
                synchronized (this.soundLock) {
                    // Running players are stopped but marked, so resumeGame starts them again.
                    this.setAllPlayers(true);
                }
            }
            // No new request is made while the thread already waits, and a loop that has stopped
            // never reaches the handshake.
            if (this.running && this.pauseState != 2) {
                this.pauseState = 1;
            }
        }
    }

    public final void resumeGame() {
        if (this.soundLock != null) {
            synchronized (this.soundLock) {
                this.setAllPlayers(false);
            }
        }
    }

    private void stopSlot(final int soundIndex, final boolean discard) {
        if (this.isValidIndex(soundIndex)) {
            synchronized (this.soundLock) {
                this.stopPlayer(soundIndex, discard);
            }
        }
    }

    public void playerUpdate(Player player, final String playerEvent, final Object eventData) {
        // When a sound ends, its slot is freed. It is played again while loops remain: a stored
        // count above 0 drops by one, 0 stops, and -1 stays -1.
        if (playerEvent == "endOfMedia") {
            synchronized (this.soundLock) {
                int soundIndex = this.findPlayer(player, true);
                int playerSlot = this.findPlayer(player, false);

                this.stopPlayer(soundIndex, true);
                if (soundIndex >= 0) {
                    int loopsLeft = (int)this.soundCommand(7, soundIndex, 0L);
                    if (loopsLeft > 0) {
                        --loopsLeft;
                    }
                    if (loopsLeft != 0) {
                        this.soundCommand(8, soundIndex, loopsLeft);
                        this.playSound(soundIndex, this.slotPriorities[playerSlot]);
                    }
                }
            }
        }
    }

    public static String formatNumber(long value, final char[] pattern,
            final String prefix, final char[] positiveChars,
            final char[] negativeChars, final char commaChar,
            final char pointChar) {
        // Pattern formatting. '0', '#', the grouping char and the point form the digit run, and
        // digits fill it from the right. '0' always writes a digit; '#' stops once the value is
        // used up. A separator is kept only when more digits follow or a '0' precedes it. Spaces
        // and the sign literals for the value's sign are copied, and '¤' (164) becomes prefix.
        // Only as many digits as slots are written. For example, "#,##0" gives "5" for 5 and
        // "1,234" for 1234.
        final String digitChars = new String(new char[] {'0', '#', commaChar,
                pointChar });
        final String positiveLiterals = new String(positiveChars);
        final String negativeLiterals = new String(negativeChars);
        int digitState = 0;
        int digitStart = 0;
        long rest = 0;
        int patternLength = pattern.length;
        final StringBuffer out = new StringBuffer(patternLength + 1 + 1);
        for (int patternPos = 0; patternPos < pattern.length; patternPos++) {
            int digitEnd = digitStart - 1;
            final char patternChar = pattern[patternPos];
            if (digitChars.indexOf(patternChar) >= 0) {
                if (digitState == 0) {
                    digitState = 1;
                    digitStart = patternPos;
                }
                if (patternPos == (pattern.length - 1)) {
                    digitEnd = patternPos;
                }
            } else if (digitState == 1) {
                digitEnd = patternPos - 1;
                digitState = 2;
            }
            if (digitEnd >= digitStart) {
                if (value >= 0) {
                    rest = value;
                } else {
                    rest = -value;
                }
                boolean done = false;
                final StringBuffer digitBuf = new StringBuffer(digitEnd - digitStart + 1);
                for (; digitEnd >= digitStart && !done; digitEnd--) {
                    final char slotChar = pattern[digitEnd];
                    if (slotChar == commaChar || slotChar == pointChar) {
                        if (digitEnd > digitStart && (rest > 0 || pattern[digitEnd - 1] == '0')) {
                            digitBuf.insert(0, slotChar);
                        }
                    } else if (slotChar != '0' && rest <= 0) // skipping zeros
                    {
                        done = true;
                    } else {
                        digitBuf.insert(0, (char) ('0' + rest % 10));
                        rest /= 10;
                    }
                }

                out.append(digitBuf.toString());
            }
            if (digitState == 0 || digitState == 2) {
                if (patternChar == ' ' || value >= 0 && positiveLiterals.indexOf(patternChar) >= 0
                        || value < 0 && negativeLiterals.indexOf(patternChar) >= 0) {
                    out.append(patternChar);
                } else {
                    if (patternChar == 164 && !prefix.equals("")) {
                        out.append(prefix);
                    }
                }
            }
        }
        // An empty result, or a single character when a prefix is set, becomes '0'.
        if (out.length() == 0 || out.length() == 1 && !prefix.equals("")) {
            out.append('0');
        }
        return out.toString();
    }

    public final char[] formatHeader(final int rankNumber, final char[] entryName, final int entryScore) {
        final StringBuffer sb = new StringBuffer();
        sb.append(rankNumber);
        sb.append(TextRenderer.getText(65694));
        sb.append(" ");
        final StringBuffer namePart = new StringBuffer();
        // Names longer than 6 characters are cut to 6 and end with text 65.
        if (entryName.length > 6) {
            namePart.append(entryName, 0, 6);
            namePart.append(TextRenderer.getText(65));
        }
        else if (entryName.length != 0) {
            namePart.append(entryName, 0, entryName.length);
        }
        sb.append(namePart.toString().toCharArray());
        sb.append(" ");
        sb.append(TextRenderer.getText(65693));
        sb.append(" ");
        sb.append(entryScore);
        return sb.toString().toCharArray();
    }

    private static char[] padNumber(final int twoDigit) {
        // Always two digits: 7 gives "07".
        if (twoDigit < 10) {
            return new StringBuffer().append("0").append(twoDigit).toString().toCharArray();
        }
        return new StringBuffer().append("").append(twoDigit).toString().toCharArray();
    }

    private char[] formatLabel(final char[] caption, final int amount) {
        final StringBuffer sb = new StringBuffer();
        sb.append(caption);
        sb.append(" ");
        sb.append(formatNumber(amount, TextRenderer.getText(123), "", TextRenderer.positivePrefix, TextRenderer.negativePrefix, ',', '.'));
        return sb.toString().toCharArray();
    }

    public final char[][] buildLines(final char[] sourceText, final char[][] lineArgs) {
        return initializeLabels(this.font, sourceText, this.getInnerWidth(), lineArgs);
    }

    public final void onLeaderboard(final int id, final LevelScene scores, final String message, final int count) {
        this.activeMenu = scores;
        this.showScreen(this.awaitedScreen);
    }

    public final void onStatus(final int id, final String[] names) {
        int screen;
        // No names shows screen 50; otherwise the list screen 51.
        if (names.length == 0) {
            screen = 50;
        }
        else {
            this.labelNames = names;
            screen = 51;
        }
        this.showScreen(screen);
    }

    private final void handleRetry() {
        // With a password field (lives 2), keys 15 and 16 switch between the name screen (39) and
        // the password screen (40).
        if (this.lives == 2) {
            int screen;
            if (this.currentScreenId != 39) {
                if (this.currentScreenId != 40) {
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

    public final void handleKey(final int dialogScreen) {
        switch (dialogScreen) {
            case 27: {
                // After the level summary (27), a first-run win with a new award or item shows the
                // award summary (view 12) first.
                if (!this.isReplay && this.gameState == 5 && (this.hasSelectableItem() || this.hasAnyFlag())) {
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
        this.clearInfoBox();
        int screen;
        // Next view. A loss reloads the level (13). After level 30 the completion notice shows
        // (4). Without a level-select step at this path the next level loads (13); otherwise level
        // select (3) with the stage advanced. Replays always return to level select.
        if (!this.isReplay) {
            if (this.gameState != 5) {
                screen = 13;
            }
            else if (this.levelsReached >= 30) {
                this.advanceLine();
                screen = 4;
            }
            else if (!this.engine.hasStepAt(this.engine.pathIndex)) {
                screen = 13;
            }
            else {
                this.advanceLine();
                screen = 3;
            }
        }
        else {
            screen = 3;
        }
        this.replaceTop(screen);
    }

    public final void handleAction(final int dialogScreen) {
        switch (dialogScreen) {
            // Cancel on the wait screen. The old handler is closed and replaced, and the awaited
            // request is reported as failed, which shows its error screen.
            case 36: {
                this.dialogHandler.close();
                this.dialogHandler = new DialogHandler();
                switch (this.awaitedScreen) {
                    case 37:
                        this.onProfileFailed(-1, -1);
                        return;
                    case 39:
                    case 40:
                        this.onLoginFailed(-1, null, -1);
                        return;
                    case 44:
                        this.onRateFailed(-1);
                        return;
                    case 48:
                        this.onLeaderboardFailed(-1);
                        return;
                    case 51:
                        this.onStatusFailed(-1);
                        return;
                    case 57:
                        this.onSubmitFailed(-1);
                        return;
                    default:
                        return;
                }
            }
            default:
                break;
        }
    }

    public final void showMarker(final int markerIndex) {
        // Restarts the blink cycle in its visible phase when no marker was showing.
        if (!this.hasSetFlags()) {
            this.markersHidden = false;
            LevelScene.startTimer(11);
        }
        this.activeMarkers |= 1 << markerIndex;
        this.markerAges[markerIndex] = 0;
    }

    public final int popStack(final boolean changeState) {
        // advanceState receives the view being left, just above the new top, and the view returned
        // to.
        --this.stackTop;
        if (changeState) {
            // stackTop must be above 0 before the call; otherwise the index below goes out of
            // range.
            this.advanceState(this.historyStack[this.stackTop + 1], this.historyStack[this.stackTop]);
        }
        return this.historyStack[this.stackTop];
    }

    public final int getIndex(final boolean primaryValue) {
        // true gives the saved total (delay); false gives the running level score.
        int picked;
        if (!primaryValue) {
            picked = this.levelScore;
        }
        else {
            picked = this.delay;
        }
        return picked;
    }

    public final void resetPlayers() {
        if (this.players != null) {
            for (int i = 0; i < this.players.length; ++i) {
                this.slotPaused[i] = false;
                if (this.slotSounds[i] != -1) {
                    this.stopSlot(this.slotSounds[i], true);
                }
            }
        }
    }

    private final void setAllPlayers(final boolean pausing) {
        // On resume, slots stopped by a pause start again from the beginning. Pausing stops every
        // slot but keeps it marked.
        if (!pausing) {
            if (this.players != null) {
                for (int i = 0; i < this.players.length; ++i) {
                    if (this.slotPaused[i]) {
                        this.playSound(this.slotSounds[i], this.slotPriorities[i]);
                        this.slotPaused[i] = false;
                    }
                }
            }

            return;
        }
        if (this.players != null) {
            for (int j = 0; j < this.players.length; ++j) {
                if (this.slotSounds[j] != -1) {
                    this.stopSlot(this.slotSounds[j], false);
                }
            }
        }
    }

    public final void markKeysHandled() {
        for (int i = 0; i < 23; ++i) {
            // Sets bit 2 on every key that is down, so the next frame step clears it: 1 becomes 3
            // and then 0, 5 becomes 7 and then 0. Called when leaving a pause, so keys held
            // through the pause do nothing afterwards.
            if (this.keyStates[i] != 0) {
                this.keyStates[i] |= 0x2;
            }
        }
    }

    public final void resetGroups() {
        // Opens the pause view with all 13 level timers paused.
        for (int i = 0; i < 13; ++i) {
            LevelScene.pauseTimer(i);
        }
        this.pushStack(9);
    }

    public final void resetMenus() {
        for (int i = 0; i < 5; ++i) {
            this.clearCounter(i);
        }
    }

    private void processScreen() {
        // -3 rows do nothing, -1 rows go to onItemSelected, and any other value opens that screen.
        final int selectedAction = this.currentScreen.getActions()[this.currentScreen.getSelection()];
        if (selectedAction != -3) {
            if (selectedAction == -1) {
                this.onItemSelected(this.currentScreen, this.currentScreenId);
            } else {
                this.showScreen(selectedAction);
            }
        }
    }

    public final void showScreen(final int newScreenId) {
        final int previousScreen = this.currentScreenId;
        this.currentScreenId = newScreenId;
        // Timeout and blink counters restart for the new screen, and the soft labels come from it.
        this.lastTick = 0L;
        this.chargeTime = 0L;
        this.currentScreen = this.openScreen(newScreenId, previousScreen);
        this.currentScreen.setScreenId(this.currentScreenId);
        this.leftSoftLabel = this.currentScreen.getPrimaryLabel();
        this.rightSoftLabel = this.currentScreen.getSecondaryLabel();
        if (newScreenId != previousScreen) {
            // Only on a change of screen, not on a refresh.
            this.handleAction(this.currentScreen, newScreenId);
        }
    }

    public final boolean matchesValue(final int counterIndex, final int targetValue) {
        // Counts a call and returns true on the targetValue-th one, then starts over. A target of
        // 3 gives false, false, true.
        this.incrementCounter(counterIndex);
        if (this.stepCounters[counterIndex] == targetValue) {
            this.clearCounter(counterIndex);
            return true;
        }
        return false;
    }

    public final boolean hasFlag(final int flagMask) {
        // Bit 1 is the sound setting.
        return (this.featureFlags & flagMask) > 0;
    }

    public final boolean hasSound(final int soundIndex) {
        return this.soundBytes[soundIndex] != null;
    }

    public final boolean isMarkerShown(final int markerIndex) {
        return (this.activeMarkers & 1 << markerIndex) != 0x0;
    }

    private boolean isTipArmed(final int tipIndex) {
        return (this.armedTips & 1 << tipIndex) != 0x0;
    }

    private boolean isTipShown(final int tipIndex) {
        return (this.visibleTips & 1 << tipIndex) != 0x0;
    }

    private boolean hasVisible() {
        return this.visibleTips != 0;
    }

    private boolean hasSetFlags() {
        return this.activeMarkers != 0;
    }

    public final boolean isAtStart() {
        // No span counts as being at the start.
        return this.spanIndex == -1 || this.scrollSpans[this.spanIndex * 7 + 0] == 0;
    }

    public final boolean isAtEnd() {
        // No span counts as being at the end, as does an offset at total minus visible rows.
        if (this.spanIndex != -1) {
            final int spanBase = this.spanIndex * 7;
            if (this.scrollSpans[spanBase + 0] < this.scrollSpans[spanBase + 4] - this.scrollSpans[spanBase + 1]) {
                return false;
            }
        }
        return true;
    }

    public final boolean deletePasswordChar() {
        if (this.passwordText.length != 0) {
            final char[] trimmed = new char[this.passwordText.length - 1];
            System.arraycopy(this.passwordText, 0, trimmed, 0, this.passwordText.length - 1);
            this.passwordText = trimmed;
            this.reloadScreen();
            return true;
        }
        return false;
    }

	/**
	 * Remove the last typed character.
	 */
	public final boolean deleteLastChar() {
		if (inputText.length != 0) {
			char[] shortened = new char[inputText.length - 1];
			System.arraycopy(inputText, 0, shortened, 0, inputText.length - 1);
			inputText = shortened;
			reloadScreen();
			// Also ends any pending multi-tap letter.
			charIndex = 0;
			multiTapKey = -1;
			multiTapActive = false;
			return true;
		}
		return false;
	}

	public final boolean hasUpgradeCredits() {
		// Online features need a community code above 0 and a build that is not demo-locked.
		if (lives > 0 && !isUpgradePending()) {
			return true;
		}
		return false;
	}

	public final boolean isUpgradePending() {
		if (dirty2 && !MarbleBoard.isScoreLow("bce_isUpgraded")) {
			return true;
		}
		return false;
	}

	private boolean isIdle() {
		// The first level on a first run shows the tutorial tips.
		if (!isReplay && engine.pathIndex == 0) {
			return true;
		}
		return false;
	}

	public final boolean hasSelectableItem() {
		// True when the level has a pending item and neither board flag levelId nor flag 0 is set.
		if (engine.cachedLevel.hasPendingItems()) {
			int levelId = engine.cachedLevel.state;
			if (!board.getFlag(levelId) && !board.getFlag(0)) {
				return true;
			}
		}
		return false;
	}

	public final boolean canType() {
		if (!multiTapActive && inputText.length < maxNameLength) {
			return true;
		}
		return false;
	}

	public final boolean isNonMenuPhase() {
		int state = gameState;
		// True in play (2) and in any state outside 1–8.
		if (state != 5 && state != 3 && state != 4 && state != 6 && state != 1 && state != 7 && state != 8) {
			return true;
		}
		return false;
	}

	public static boolean hasMultipleLayers() {
		if (TextRenderer.languageCount() > 1) {
			return true;
		}
		return false;
	}

	private static boolean isValidIndex(int index) {
		if (index >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Calculate level completion bonus from the stats.
	 */
	private int computeBonus() {
		int total = getStat(2);
		if (total != 0) {
			// Integer division comes before the multiply: 20 and 5 give 15 * 100 / 20 = 75, then *
			// 15 = 1125. A total of 0 gives 0.
			return (total - getStat(3)) * 100 / total * 15;
		}
		return 0;
	}

	public final void retryRequest() {
		if (submittedScore != -1) {
			dialogHandler.resubmitScore(submittedScore, "", listener);
		}
	}

	public final void onScoreSubmitted(int id, int code, String message) {
		// With nothing queued, the result message shows on screen 59. Otherwise the queued score
		// becomes the pending one and is sent, keeping the level of the previous submission for
		// the category.
		if (queuedScore == -1) {
			setRequest(-1, -1);
			char[] text;
			if (message != null) {
				text = message.toCharArray();
			} else {
				text = null;
			}
			messageText = text;
			showScreen(59);
			return;
		}
		setRequest(queuedScore, submittedLevel);
		queuedScore = -1;
		if (submittedLevel <= 19) {
			dialogHandler.submitScore(submittedScore, "", null, listener);
			return;
		}
		dialogHandler.submitScore(submittedScore, "ADVANCED", null, listener);
	}

	public final void onProfileFailed(int id, int code) {
		// -40 means there is no profile, so the login choice (38) shows. Other codes show the
		// error screen (42), and play continues without signing in.
		if (code == -40) {
			showScreen(38);
			return;
		}
		showScreen(42);
		confirmed = true;
	}

	/**
	 * True if no entry and not the active profile use the given id.
	 */
	public final boolean isAvailable(int id) {
		if (scorpion.segment != id) {
			for (int i = 0; i < marbles.actorCount; i++) {
				if (((Cell) marbles.actors[i]).path == id) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public final void reloadSettings() {
		// Reloads the save but keeps this session's levelLost, saving it when the stored value
		// differs. In a replay levelChoice is kept as well.
		int savedDifficulty = this.levelChoice;
		boolean savedBonus = this.levelLost;
		loadGame();
		if (this.levelLost != savedBonus) {
			this.levelLost = savedBonus;
			saveGame(-1);
		}
		if (isReplay) {
			this.levelChoice = savedDifficulty;
		}
	}

	public final void setTarget(int value, boolean primary) {
		// primary sets the saved total, with hitCount recording the level it was reached on.
		// Otherwise this sets the running score.
		if (primary) {
			this.delay = value;
			if (engine != null) {
				hitCount = engine.pathIndex;
			}
		} else {
			levelScore = value;
		}
	}

	public final void setPrimaryFlag(boolean on) {
		if (on) {
			featureFlags = featureFlags | 1;
		} else {
			featureFlags = featureFlags & ~1;
		}
		// Changing the sound setting stops every player.
		resetPlayers();
	}

	private boolean hasNoCooldowns() {
		boolean allIdle = true;
		// True once no popup is rising, the board is cleared and the net is inactive.
		for (int i = 0; i < 40; i++) {
			if (popupAges[i] >= 0) {
				allIdle = false;
				break;
			}
		}
		if (allIdle && board.isCleared() && !net.isActive()) {
			return true;
		}
		return false;
	}

	public final boolean hasAnyFlag() {
		for (int i = 0; i < 13; i++) {
			// True when any award was earned in this run (group 0).
			if (awardFlags[0][i]) {
				return true;
			}
		}
		return false;
	}

	private void mergeFlags(int from, int to) {
		for (int i = 0; i < 13; i++) {
			// ORs one award group into the other.
			awardFlags[to][i] |= awardFlags[from][i];
		}
	}

	public final boolean hasMarkedCell(int[] cells) {
		for (int i = 0; i < cells.length; i++) {
			int cell = cells[i];
			// Key indices, despite the name. True while any listed key is down in this frame's
			// snapshot, whether new (1, 3) or held (5). State 7, a key released since the last
			// frame, does not count.
			if (frameKeyStates[cell] != 7 && ((frameKeyStates[cell] & 4) != 0 || (frameKeyStates[cell] & 1) != 0)) {
				return true;
			}
		}
		switch (cells[0]) {
			default:
				return false;
		}
	}

	/**
	 * Find a player's slot, or its id if byId is set; -1 if not found.
	 */
	private int findPlayer(Player player, boolean byId) {
		int result = -1;
		for (int i = 0; i < players.length && result == -1; i++) {
			if (players[i] != null && players[i].equals(player)) {
				if (byId) {
					result = slotSounds[i];
				} else {
					result = i;
				}
			}
		}
		return result;
	}

	private Player getPlayerById(int id) {
		// The player of the first slot holding this sound id, or null when there is none.
		Player player = null;
		for (int i = 0; i < players.length && player == null; i++) {
			if (slotSounds[i] == id) {
				player = players[i];
			}
		}
		return player;
	}

	private void replaceLastChar(char c) {
		// Replaces the pending multi-tap letter, in upper case unless lowerCase is set.
		if (!lowerCase) {
			c = Character.toUpperCase(c);
		}
		inputText[inputText.length - 1] = c;
		reloadScreen();
	}

	public final void onLoginFailed(int id, String text, int code) {
		// The code becomes dialogIcon, which screen 41 checks for the range 0 to -39.
		this.dialogIcon = code;
		if (text == null) {
			text = "";
		}
		messageText = text.toCharArray();
		showScreen(41);
	}

	public final void onLoggedIn(int id, String name, String message) {
		// The typed name becomes the profile name and is saved in both records.
		iconChars = inputText;
		saveSettings(-1);
		saveGame(-1);
		messageText = message.toCharArray();
		showScreen(43);
		confirmed = false;
	}

	public final void onNameReceived(int id, String name) {
		iconChars = name.toCharArray();
		saveSettings(-1);
		saveGame(-1);
		showScreen(37);
	}

	public final void updateName(String name) {
		// Saves only when the name changed; null clears it.
		if (name == null || !new String(getShortName(false)).equals(name)) {
			iconChars = name != null ? name.toCharArray() : null;
			saveGame(-1);
		}
	}

	private void enableDefault() {
		enable(2);
		setActive(true);
	}

	public final void showValueScreen(int value) {
		// Remembers which screen waits for the answer, then shows the wait screen 36.
		this.awaitedScreen = value;
		showScreen(36);
	}

	public final void onLeaderboardFailed(int id) {
		showScreen(47);
	}

	public final void onStatusFailed(int id) {
		showScreen(52);
	}

	public final void onSubmitFailed(int id) {
		showScreen(58);
	}

	public final void onRateFailed(int id) {
		showScreen(46);
	}

	public final void onRated(int id, int code) {
		showScreen(45);
	}

	public final void setRequest(int id, int level) {
		submittedScore = id;
		this.submittedLevel = level;
	}

	public final void sizeChanged(int width, int height) {
		this.canvasWidth = width;
		this.canvasHeight = height;
	}

	public final void scheduleTimedEvent(int event, int time) {
		// Stores time as the loop count of sound id event (command 8). -1 makes that sound repeat
		// without end.
		soundCommand(8, event, time);
	}

	public final void setTileFlag(int index, int group, boolean value) {
		awardFlags[group][index] = value;
	}

	public final void onScoreResubmitted(int id, int code, String message) {
		setRequest(-1, -1);
	}

	public MainCanvas(boolean z1) {
		this(false, false);
	}

	public final void enable(int id) {
		setOptionEnabled(id, true);
	}

	public final void keyReleased(int keyCode) {
		setKeyState(keyCode, 2);
	}

	public final int getCounter(int idx) {
		return stepCounters[idx];
	}

	public final int getStat(int idx) {
		return levelStats[idx];
	}

	public final boolean isOptionEnabled(int idx) {
		return enabledFlags[idx];
	}

	public final int toCellPosition(int index) {
		// Height of index rows with no gap after the last one: 4 rows of 15 give 57.
		return index * lineHeight - 3;
	}

	/**
	 * Stop the main loop and wait for its thread to end.
	 */
	public final void shutdown(boolean z1) {
		running = false;
		resumeGame();
		// Joining from the game thread itself would wait forever. run() ends on its own once
		// running is false.
		if (Thread.currentThread() != gameThread) {
			try {
				gameThread.join();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Apply the actions set in the bit mask to the player: 1 prefetch, 2 realize,
	 * 0x10 stop, 4 deallocate, 8 close.
	 */
	private static void controlPlayer(Player player, int actions) {
		// Steps run in the order prefetch, realize, stop, deallocate, close. Any failure ends the
		// sequence without notice.
		try {
			if ((actions & 1) > 0) {
				player.prefetch();
			}
			if ((actions & 2) > 0) {
				player.realize();
			}
			if ((actions & 0x10) > 0) {
				player.stop();
			}
			if ((actions & 4) > 0) {
				player.deallocate();
			}
			if ((actions & 8) > 0) {
				player.close();
			}
		} catch (Exception e) {
		}
	}

	public final void openUrl(String url) {
		try {
			// The game closes after handing the URL to the platform, whether or not the platform
			// asked for that.
			AppHolder.getMidlet().platformRequest(url);
			shutdown(false);
		} catch (Exception e) {
		}
	}

	public final void triggerIdleEffect() {
		// Arms tip 3 only once, and only on the first level.
		if (isIdle() && !isTipArmed(3)) {
			armCounter(3);
		}
	}

	/**
	 * Remaining part of the progress as 16.16 fixed point, -1.0 if there is no
	 * total.
	 */
	private int getRemainingRatio() {
		// The value is the part already done. With 10 steps queued and 4 left it is (10 - 4) / 10
		// = 0.6 in 16.16. A total of 0 means no load is in progress and yields -1.0.
		if (loadQueueTotal != 0) {
			int ratio = MarbleBoard.divFixed(loadQueueTotal - loadQueueCount << 16, loadQueueTotal << 16);
			return ratio;
		}
		return -65536;
	}

	public final int getInnerWidth() {
		// Canvas width minus one border on each side.
		return canvasWidth - (borderWidth << 1);
	}

	public final void clearInfoBox() {
		// Empties the current screen and drops any rows still queued.
		queuedItems = null;
		currentScreenId = 0;
		currentScreen.setScroll(0);
		currentScreen.setOffset(0);
		currentScreen.setBodyLines(null);
		currentScreen.setTitleLines(null);
		currentScreen.setPrimaryLabel(null, -3);
		currentScreen.setSecondaryLabel(null, -3);
		currentScreen.setSelection(-1);
		currentScreen.setHighlight(-1);
		currentScreen.resetDialog();
	}

	public final void loadHintText(int index) {
		TextRenderer renderer = this.popupTextFont;
		// Hint text ids run from 124 to 131 (index capped at 7), wrapped to the view width and
		// placed at cameraY. The hint lasts 3.5 s on timer 7.
		labelChars = initializeLabels(renderer, TextRenderer.getText(124 + Math.min(index, 7)), boardSprite.pathIndex,
				null);
		boardY = ((renderer.getHeight() + 2) * labelChars.length - 2 >> 1) + cameraY;
		LevelScene.startTimer(7);
	}

	public final void clearCounter(int idx) {
		stepCounters[idx] = 0;
	}

	public final void setOptionEnabled(int idx, boolean enabled) {
		enabledFlags[idx] = enabled;
	}

	public MainCanvas(boolean z1, boolean z2) {
		this(false, false, false);
	}

	public MainCanvas(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8) {
		this(false, false, false, false, false, false, false, false, false);
	}

	public MainCanvas(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
			boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16,
			boolean z17, boolean z18) {
		this(false, false, false, false, false, false, false, false, false, false);
	}

	public MainCanvas(boolean z1, boolean z2, boolean z3, boolean z4) {
		this(false, false, false, false, false, false);
	}

	public MainCanvas(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
			boolean z9, boolean z10, boolean z11, boolean z12) {
		super(false);
		// Full-screen mode is set here, before the 10-argument constructor reads the canvas size.
		setFullScreenMode(true);
	}

	/**
	 * Split the text into lines that fit the given width.
	 */
	public static char[][] initializeLabels(TextRenderer renderer, char[] text, int maxWidth, char[][] cachedLines) {
		return TextRenderer.wrapLines(renderer, TextRenderer.toLines(text, cachedLines), maxWidth);
	}

	public final void setSteps(int[] steps) {
		// Installs the score array. columnCount and newEntryRank restart at 0.
		this.highScores = steps;
		columnCount = 0;
		newEntryRank = 0;
	}

	private void openDialog(int id) {
		// Leaves level select. Input stops, the panel slides up, and view id becomes current when
		// it arrives (tick, view 7).
		leavingLevelSelect = true;
		this.nextStage = id;
		leftSoftLabel = null;
		rightSoftLabel = null;
		saveText();
	}

	public static void loadLanguage(int language) {
		TextRenderer.loadTexts(language, "/text_.utf8");
	}

	public final void hideNotify() {
		pauseGame();
	}

	public final void showNotify() {
		signalWait();
	}

	public final TextRenderer getMainFont() {
		return font;
	}

	private final void drawFooter(Graphics graphics, TextRenderer renderer) {
		graphics.setColor(16777215);
		// Footer lines paged by the scroll span, drawn in white up from the bottom edge.
		int y = canvasHeight - lineHeight * renderer.getItems()[0].length;
		int left = getLayoutX();
		int right = left + getLayoutWidth();
		drawLines(graphics, renderer.getItems()[0], left, right, font, canvasWidth >> 1, y, 3, 17);
	}

	public MainCanvas(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5) {
		this(false, false, false, false);
	}

	public MainCanvas(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7) {
		this(false, false, false, false, false, false, false, false);
	}

	public final int getViewOffsetY() {
		// How far the background is scrolled, relative to the top of the view.
		return boardSprite.baseIndex - boardSprite.targetIndex;
	}

	private int getTimeBonus() {
		// 1000 points per unit of stat 6.
		return getStat(6) * 1000;
	}

	private int getDistanceBonus() {
		// 750 points per unit of stat 5.
		return getStat(5) * 750;
	}

	// History functions:

	/**
	 * Get reference to current screen.
	 */
	private int peekStack() {
		return historyStack[stackTop];
	}

	public final void pushStack(int view) {
		// Pushes, then runs the transition. historyStack holds 10 views.
		int currentView = historyStack[stackTop];
		stackTop++;
		historyStack[stackTop] = view;
		advanceState(currentView, view);
	}

	public final void replaceTop(int view) {
		// Swaps the top view without growing the stack, then runs the transition.
		int currentView = historyStack[stackTop];
		historyStack[stackTop] = view;
		advanceState(currentView, view);
	}

	public MainCanvas(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
			boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16,
			boolean z17, boolean z18, boolean z19, boolean z20, boolean z21, boolean z22) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false);
		featureFlags = 0;
	}

	public MainCanvas(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
			boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16,
			boolean z17, boolean z18, boolean z19, boolean z20) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
	}

	public MainCanvas(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
			boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16,
			boolean z17, boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false, false);
	}

	public MainCanvas(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
			boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16,
			boolean z17, boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23, boolean z24,
			boolean z25, boolean z26) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false);
	}

	public MainCanvas(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
			boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16,
			boolean z17, boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23, boolean z24) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false);
	}

	public MainCanvas(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
			boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false);
	}

	public MainCanvas(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
			boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16,
			boolean z17, boolean z18, boolean z19) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false);
		soundLock = null;
	}

	public MainCanvas(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
			boolean z9, boolean z10) {
		this(false, false, false, false, false, false, false, false, false, false, false);
		// Read after full-screen mode, so the size covers the whole screen.
		canvasWidth = getWidth();
		canvasHeight = getHeight();
	}

	public MainCanvas(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
			boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16,
			boolean z17) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false);
		pauseLock = new byte[0];
		// -1 means not paused. pauseState 0 means running.
		pauseTime = -1;
		pauseState = 0;
	}

	public final void incrementCounter(int idx) {
		stepCounters[idx]++;
	}

	/**
	 * Add a stat value.
	 */
	public final void addStat(int idx, int value) {
		levelStats[idx] += value;
	}

	/**
	 * Raise a stat
	 */
	public final void raiseStat(int idx, int value) {
		levelStats[idx] = Math.max(levelStats[idx], value);
	}

	public final void setTipPosition(int idx, int width, int height) {
		tipPositions[idx][0] = width;
		tipPositions[idx][1] = height;
	}

	public final void setMarkerPosition(int idx, int x, int y) {
		markerPositions[idx][0] = x;
		markerPositions[idx][1] = y;
	}

	public final void setSpan(int start, int end) {
		int base = spanIndex * 7;
		scrollSpans[base + 1] = (short) start;
		scrollSpans[base + 2] = (short) (end - start);
		scrollSpans[base + 4] = (short) end;
	}

	public final int getLayoutX() {
		return scrollSpans[spanIndex * 7];
	}

	public final int getLayoutWidth() {
		return scrollSpans[spanIndex * 7 + 1];
	}

	public final int getTitleCenterY() {
		return boardSprite.baseIndex + (getTitleHeight() >> 1);
	}

	public final int getTitleHeight() {
		return activeLayout.getSpanHeight(activeLayout.frame);
	}

	public final int getViewOffsetX() {
		return boardSprite.posX - boardSprite.phase;
	}

	/**
	 * Does nothing. Only caller: enableDefault(), itself never called.
	 */
	public final void setActive(boolean active) {
	}
}
