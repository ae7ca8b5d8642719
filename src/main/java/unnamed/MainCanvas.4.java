package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends GameCanvas implements PlayerListener, CanvasListener, Runnable {
    public static final int[] KEYS_CONFIRM = {14, 5};
    public static final int[] KEYS_LEFT = {17, 4};
    public static final int[] KEYS_RIGHT = {18, 6};
    public static int[] boundsXTemplate;
    public static int[] boundsYTemplate;
    private boolean endDelayActive;
    private int levelSelectMode;
    private long markTime;
    private Object stateLock;
    private short[] achievementStats;
    private LevelScene pyramidSprite;
    private Player[] players;
    private boolean demoMode;
    private long savedTime;
    private int startupCounter;
    private LevelScene stageSprite;
    private int[] playerValues;
    private byte[] recordBuffer;
    private int labelTop;
    private int labelBottom;
    private int barBottomY;
    private char[][] lineTexts;
    private int[][] popupPositions;
    private char[][][] popupTexts;
    private int[] popupTimers;
    private int[] counters;
    private boolean challengeFlag;
    private boolean[][] stageFlags;
    private boolean[] groupFlags;
    private boolean inputLocked;
    private int[] bonusCounters;
    private int[] slotValues;
    private int[][] slotPositions;
    private char[][] textBlocks;
    private long lastFrameTime;
    private LevelScene levelInfo;
    private int lastStageFrame;
    private boolean[] playerActive;
    private boolean hasCatalog;
    private char[][] menuTexts;
    private Vector pendingEvents;
    private boolean dirty;
    private byte[][] soundData;
    private int pyramidX;
    private int slideTargetY;
    private boolean settingFlag;
    private String[] soundTypes;
    private StringBuffer textBuffer;
    private boolean settingsLoaded;
    private int stageRowY;
    private int[] playerSoundIds;
    private Vector messageQueue;
    private boolean refreshNeeded;
    private int[] soundLoops;
    private int arrowY;
    private Object soundLock;
    private int leftArrowX;
    private int rightArrowX;
    private int textY;
    private int thirdDotX;
    private int dotsY;
    private int firstDotX;
    private int dotHalfWidth;
    private int dotWidth;
    private int dotSpacing;
    private int footerTextY;
    private int rowTextOffset;
    private int stepCount;
    private int tickCount;
    private int hudTextY;
    private int timerIconX;
    private int timerIconY;
    private int footerBarY;
    private int barTopHeight;
    private int challengeMarkerX;
    private boolean bonusActive;
    private int[] groupValues;
    private int[][] groupPositions;
    private int[] barValues;
    private LevelScene backgroundSprite;
    private int bottomRightCornerX;
    private LevelScene dangerZoneSprite;
    private int dangerCounter;
    private LevelScene dangerZoneAnim;
    private LevelScene barLayer;
    private LevelScene[] popupSprites;
    private int hudTop;
    private int labelX;
    private int markerX;
    private int hudBottom;
    private int hudFillTop;
    private int footerMidY;
    private int rightPanelX;
    private int extraOffset;
    private int leftPanelX;
    private int centerPanelX;
    private int hudFillBottom;
    private int selectedStage;
    private boolean waitingForKey;
    private int unlockedStage;
    private int[] loadSteps;
    private int loadStepIndex;
    private boolean stageSpriteChanged;
    private int loadStepsLeft;
    private boolean menuLeaving;
    private int loadProgress;
    private int panelSideY;
    private int topCornerY;
    private int loadedBackground;
    private int tutorialY;
    private int hudFillHeight;
    private int hudHeight;
    private int footerBottomY;
    private int footerHeight;
    private int panelGapX;
    private int centerPanelY;
    private int hudFillSpan;
    private int topRightCornerX;
    private int footerRestHeight;
    private int cursorIndex;
    private int returnState;
    private MainCanvas canvas;
    private String[] stageCodes;
    private int selectedOption;
    private String[] extraCodes;
    private TextRenderer topbarFont;
    private TextRenderer timerFont;
    private TextRenderer scoreFont;
    private TextRenderer storyFont;
    private TextRenderer iplayLogo;
    private TextRenderer splashImage;
    public TextRenderer sharedFont;
    public char[] headerText;
    public LevelScene stoneBottomSprite;
    public LevelScene menuBackgroundSprite;
    public LevelScene treesSprite;
    public int stoneBottomY;
    public int columnX;
    public int columnInnerX;
    public int columnTopY;
    public int bottomLeftX;
    public int bottomRightX;
    public int menuSlideY;
    public int menuOffset;
    public int columnHeight;
    public int slideRemaining;
    public int slideDistance;
    public int highlightTopHeight;
    public int highlightBottomHeight;
    public int highlightTextOffset;
    public int highlightAdjust;
    public int highlightTextBottom;
    public int highlightHeight;
    public int highlightLeftWidth;
    public int highlightRightWidth;
    public int treesX;
    public int menuBackgroundY;
    public int fontHeight;
    public int stoneCapHeight;
    public char[] promptText;
    public char[] infoText;
    public char[] hintText;
    public char[] captionText;
    public char[] footerText;
    public char[] noticeText;
    public char[] statusText;
    public char[] helpText;
    public char[] detailText;
    public char[] creditText;
    public char[] extraText;
    public char[] spareText;
    public char[][] textSlots;
    public LevelScene stoneSprite;
    public LevelScene arrowSprite;
    public LevelScene highlightSprite;
    public LevelScene progress;
    public Scorpion scorpionSprite;
    public LevelScene viewport;
    public BoltTimeline electricityBoltTimeline;
    public ElectricityBolt[] electricityBolts;
    public ZigzagPattern zigzagPatternSprite;
    public LevelScene[] powerUpScaleAnimationSprite;
    public int chosenLevel;
    public int unlockedLevels;
    public boolean replaying;
    public int scoreScale;
    public int bonusLevel;
    public int lifetimeScore;
    public boolean helpUsed;
    public LevelScene tutorialSprite;
    public int[] boundsX;
    public int[] boundsY;
    public Image hudImage;
    public int stoneOffsetY;
    public int stoneRowHeight;
    public int scrollOffset;
    public int arrowRowHeight;
    public boolean introPending;
    public TextRenderer licensorImage;
    public RandomSource random;
    public ClockTick clockTickSpriteClock2;
    public TextRenderer overlayRenderer;
    public LevelScene panelSprite;
    public LevelScene codeEntry;
    public TutorialRenderer tutorialRenderer;
    public FireballGenerator fireballBehaviorGenerator;
    public int entryLimit;
    public char[][] keyChars;
    public char[] digitChars;
    public char[] enteredText;
    public char[] secondaryText;
    public TextRenderer dialogFont;
    public int screenWidth;
    public int screenHeight;
    public Image footerImage;
    public boolean startupDone;
    public DialogHandler dialogHandler;
    public CanvasListener listener;
    public int menuMode;
    public int playState;
    public int operatorCommunity;
    public int lineHeight;
    public TextRenderer scratchRenderer;
    public int arrowIconWidth;
    public int codeLength;
    public int arrowIconHeight;

    private synchronized void tick(int delta) {
        if (!waitingForKey && loadStepsLeft > 0) {
            // run queued loading steps for at most 100 ms per frame
            long startTime = System.currentTimeMillis();
            do {
                int step = loadSteps[loadStepIndex];
                switch (step) {
                    case 0:
                        loadPhase(0);
                        break;
                    case 1:
                        {
                            new Random();
                            setSoundEnabled(false);
                            registerCode("#3000");
                            registerCode("#6736");
                            registerCode("#3737");
                            registerCode("#1771");
                            registerCode("#3993");
                            registerCode("#7172");
                            registerCode("#9111");
                            registerCode("#3939");
                            registerCode("#9119");
                            registerCode("#7777");
                            registerCode("#3333");
                            registerCode("#2222");
                            registerCode("#8978");
                            registerCode("#1111");
                            registerCode("#1991");
                            registerCode("#2992");
                            registerCode("#9133");
                            registerCode("#7133");
                            int row = 1;
                            int slot = 0;
                            stageCodes = new String[18];
                            for (; row <= 6; row++) {
                                int column = 1;
                                while (column <= 3) {
                                    stageCodes[slot] = new StringBuffer().append("#1177").append(row).append(column).toString();
                                    column++;
                                    registerCode(stageCodes[slot]);
                                    slot++;
                                }
                            }
                            int index = 0;
                            extraCodes = new String[6];
                            extraCodes[0] = "#993479";
                            extraCodes[1] = "#679134";
                            extraCodes[2] = "#497463";
                            extraCodes[3] = "#143167";
                            extraCodes[4] = "#173646";
                            extraCodes[5] = "#797136";
                            for (; index < extraCodes.length; index++) {
                                registerCode(extraCodes[index]);
                            }
                            registerCode("#749761");
                            setVolume(-1);
                            digitChars = "0123456789".toCharArray();
                            keyChars = new char[][]{"0".toCharArray(), "1".toCharArray(), "abc2".toCharArray(),
                                    "def3".toCharArray(), "ghi4".toCharArray(), "jkl5".toCharArray(),
                                    "mno6".toCharArray(), "pqrs7".toCharArray(), "tuv8".toCharArray(),
                                    "wxyz9".toCharArray(), null, "_".toCharArray()};
                            enteredText = new char[0];
                            secondaryText = new char[0];
                            cursorIndex = -1;
                            codeLength = 10;
                            entryLimit = 15;
                            entryLimit = 8;
                            resetTextEntry();
                            break;
                        }
                    case 2:
                        {
                            players = new Player[1];
                            playerSoundIds = new int[1];
                            soundData = new byte[6][];
                            soundTypes = new String[6];
                            for (int i = 0; i < 1; i++) {
                                playerSoundIds[i] = -1;
                            }
                            soundLoops = new int[6];
                            for (int i = 0; i < 6; i++) {
                                soundLoops[i] = 1;
                            }
                            int index = 0;
                            playerValues = new int[players.length];
                            playerActive = new boolean[players.length];
                            for (; index < players.length; index++) {
                                playerActive[index] = false;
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
                            for (int entry = 0; entry < sounds.length; entry += 2) {
                                if (sounds[entry] != "" && !isSoundLoaded(entry >> 1)) {
                                    String path = sounds[entry];
                                    String type = sounds[entry + 1];
                                    int soundId = entry >> 1;
                                    try {
                                        byte[] data = TextRenderer.readResource(path);
                                        ByteArrayInputStream stream = new ByteArrayInputStream(data);
                                        if (canLoadSound(soundId)) {
                                            isSoundLoaded(soundId);
                                            try {
                                                soundData[soundId] = TextRenderer.readStream(stream);
                                                soundTypes[soundId] = type;
                                            } catch (Exception e) {}
                                        }
                                        queueSound(2, soundId, 100L);
                                    } catch (Exception e) {}
                                }
                            }
                            break;
                        }
                    case 3:
                        {
                            hasCatalog = ((MIDlet) AppHolder.getMidlet()).getAppProperty("UNITYGAMECATALOGURL") != null;
                            startupCounter = 10;
                            introPending = false;
                            break;
                        }
                    case 4:
                        {
                            canvas = this;
                            int levels = this.unlockedLevels;
                            unlockedStage = canvas.progress.stageForLevel(levels) - 1;
                            if (levels > 0) {
                                levelSelectMode = 0;
                            }
                            textSlots = new char[1][];
                            int rowHeight = stoneSprite.getSpanHeight(3);
                            int dotHeight = stoneSprite.getSpanHeight(5);
                            dotWidth = stoneSprite.getSpanWidth(5);
                            int sideArrowWidth = arrowSprite.getSpanWidth(2);
                            int sideArrowHeight = arrowSprite.getSpanHeight(2);
                            pyramidSprite = new LevelScene(canvas, false, false, false);
                            pyramidSprite.load("/pyramid.png", "/pyramid.dat", "/pyramid.ani");
                            stageSprite = new LevelScene(pyramidSprite);
                            if (unlockedStage > 0) {
                                stageSprite.selectSequence(new StringBuffer().append("stage").append(unlockedStage).toString());
                                stageSprite.setFrame(stageSprite.frame + stageSprite.frameOffset());
                            }
                            this.lastStageFrame = pyramidSprite.count - 1 + unlockedStage;
                            pyramidX = screenWidth - pyramidSprite.getSpanWidth(pyramidSprite.count) >> 1;
                            rowTextOffset = rowHeight - fontHeight >> 1;
                            footerTextY = stoneBottomY - fontHeight;
                            stageRowY = footerTextY - 9 - rowHeight;
                            this.slideTargetY = stageRowY - menuOffset;
                            slideDistance = columnTopY - this.slideTargetY;
                            slideRemaining = slideDistance;
                            stageSpriteChanged = false;
                            arrowY = stageRowY + (rowHeight - sideArrowHeight >> 1);
                            leftArrowX = columnInnerX - sideArrowWidth;
                            this.rightArrowX = columnInnerX + getColumnWidth();
                            textY = stageRowY + (rowHeight - fontHeight >> 1);
                            dotHalfWidth = dotWidth >> 1;
                            dotsY = stageRowY - (dotHeight - rowHeight >> 1);
                            dotSpacing = getColumnWidth() / 5 - dotWidth;
                            firstDotX = columnInnerX + (dotSpacing >> 1);
                            thirdDotX = firstDotX + (dotWidth + dotSpacing) * 2;
                            break;
                        }
                    case 5:
                        try {
                            barLayer = new LevelScene(this, false, false, false, false);
                            barLayer.load("/bar.png", "/bar.dat");
                            barValues = new int[5];
                            tutorialSprite = new LevelScene(this, false, false, false, false);
                            tutorialSprite.load("/tutorial.png", "/tutorial.dat");
                            this.groupPositions = new int[4][2];
                            groupValues = new int[4];
                            slotPositions = new int[8][2];
                            slotValues = new int[8];
                            bonusCounters = new int[2];
                            this.viewport = new LevelScene();
                            random = new RandomSource(System.currentTimeMillis());
                            progress = new LevelScene(false);
                            progress.init();
                            scorpionSprite = new Scorpion(this, 20);
                            scorpionSprite.init();
                            int row = 0;
                            stageFlags = new boolean[3][];
                            for (; row < 3; row++) {
                                stageFlags[row] = new boolean[13];
                            }
                            groupFlags = new boolean[4];
                            resetGame();
                            tutorialRenderer = new TutorialRenderer(this);
                            tutorialRenderer.init();
                            codeEntry = new LevelScene(this, false, false);
                            codeEntry.initCodeEntry();
                            overlayRenderer = new TextRenderer(this, 2, false);
                            overlayRenderer.init();
                            panelSprite = new LevelScene(this, false, false, false, false, false);
                            panelSprite.initPanel();
                            fireballBehaviorGenerator = new FireballGenerator(this, 100);
                            fireballBehaviorGenerator.init();
                            clockTickSpriteClock2 = new ClockTick(this, 1);
                            clockTickSpriteClock2.init();
                            electricityBoltTimeline = new BoltTimeline(this);
                            int bolt = 0;
                            electricityBoltTimeline.init();
                            electricityBolts = new ElectricityBolt[2];
                            for (; bolt < electricityBolts.length; bolt++) {
                                electricityBolts[bolt] = new ElectricityBolt(this);
                                electricityBolts[bolt].init();
                            }
                            zigzagPatternSprite = new ZigzagPattern(this);
                            zigzagPatternSprite.init();
                            if (powerUpScaleAnimationSprite == null) {
                                int item = 0;
                                powerUpScaleAnimationSprite = new LevelScene[2];
                                for (; item < powerUpScaleAnimationSprite.length; item++) {
                                    powerUpScaleAnimationSprite[item] = new LevelScene(this, false);
                                    powerUpScaleAnimationSprite[item].prepare();
                                }
                            }
                            popupPositions = new int[40][];
                            popupTimers = new int[40];
                            popupTexts = new char[40][][];
                            for (int i = 0; i < 40; i++) {
                                popupPositions[i] = new int[2];
                            }
                            dangerZoneSprite = new LevelScene(this, false, false, false);
                            dangerZoneSprite.load("/dangerzone.png", "/dangerzone.dat", "/dangerzone.ani");
                            dangerZoneAnim = new LevelScene(dangerZoneSprite);
                            dangerZoneAnim.selectSequence("dangerzone");
                            counters = new int[8];
                            boundsX = new int[boundsXTemplate.length];
                            boundsY = new int[boundsYTemplate.length];
                            break;
                        } catch (Exception e) {
                            break;
                        }
                    case 6:
                        loadPhase(1);
                        break;
                    case 7:
                        {
                            scratchRenderer = new TextRenderer(false);
                            fontHeight = sharedFont.getHeight();
                            lineHeight = fontHeight + 3;
                            stoneSprite = new LevelScene(this, false, false, false, false);
                            stoneSprite.load("/stone.png", "/stone.dat");
                            stoneBottomSprite = new LevelScene(this, false, false, false, false);
                            stoneBottomSprite.load("/stonebottom.png", "/stonebottom.dat");
                            menuBackgroundSprite = new LevelScene(this, false, false, false, false);
                            menuBackgroundSprite.load("/menubackground.png", "/menubackground.dat");
                            treesSprite = new LevelScene(this, false, false, false, false);
                            treesSprite.load("/trees.png", "/trees.dat");
                            arrowSprite = new LevelScene(this, false, false, false, false);
                            arrowSprite.load("/arrows.png", "/arrows.dat");
                            highlightSprite = new LevelScene(this, false, false, false, false);
                            highlightSprite.load("/menuhighlight.png", "/menuhighlight.dat");
                            stoneRowHeight = stoneSprite.getSpanHeight(3);
                            arrowIconWidth = arrowSprite.getSpanWidth(0);
                            arrowIconHeight = arrowSprite.getSpanHeight(0);
                            arrowRowHeight = arrowIconHeight + 3 << 1;
                            menuBackgroundY = this.screenHeight - menuBackgroundSprite.getSpanHeight(1);
                            stoneBottomY = this.screenHeight - stoneBottomSprite.getSpanHeight(2);
                            int columnWidth = stoneSprite.getSpanWidth(3);
                            columnX = screenWidth - columnWidth >> 1;
                            columnInnerX = columnX + stoneSprite.getSpanWidth(0);
                            columnTopY = Math.max(stoneBottomY - stoneSprite.getSpanHeight(stoneSprite.count), 0);
                            stoneCapHeight = stoneSprite.offsetsY[2];
                            columnHeight = stoneBottomY - (columnTopY + stoneCapHeight);
                            menuSlideY = columnTopY;
                            int bottomEdgeWidth = stoneBottomSprite.getSpanWidth(2);
                            bottomLeftX = bottomEdgeWidth + columnX;
                            bottomRightX = columnX + columnWidth - bottomEdgeWidth - bottomEdgeWidth;
                            treesX = screenWidth - treesSprite.getSpanWidth(1);
                            stoneOffsetY = stoneSprite.offsetsY[3];
                            menuOffset = stoneOffsetY - stoneSprite.offsetsY[4];
                            highlightTopHeight = highlightSprite.getSpanHeight(6);
                            highlightBottomHeight = highlightSprite.getSpanHeight(7);
                            highlightHeight = highlightTopHeight + highlightSprite.getSpanHeight(8) + highlightBottomHeight;
                            highlightTextOffset = highlightHeight - fontHeight >> 1;
                            highlightTextBottom = highlightHeight - fontHeight - highlightTextOffset;
                            highlightAdjust = highlightTopHeight - highlightTextOffset + (highlightBottomHeight - highlightTextBottom);
                            highlightLeftWidth = highlightSprite.getSpanWidth(0);
                            highlightRightWidth = highlightSprite.getSpanWidth(3);
                            selectedOption = -1;
                            this.achievementStats = new short[35];
                            break;
                        }
                    case 8:
                        {
                            loadPhase(2);
                            setScore(getBonusScore(true), false);
                            int levelNumber = levelInfo.current;
                            if (backgroundSprite == null || loadedBackground != levelNumber) {
                                backgroundSprite = null;
                                System.gc();
                                backgroundSprite = new LevelScene(this, false, false, false, false);
                                backgroundSprite.load(new StringBuffer().append("/bg").append(levelNumber).append(".png").toString(),
                                        new StringBuffer().append("/bg").append(levelNumber).append(".dat").toString());
                                System.gc();
                            }
                            int index = 0;
                            this.viewport.initPosition(this);
                            for (; index < boundsX.length; index++) {
                                boundsX[index] = 0;
                                boundsY[index] = 0;
                            }
                            int fieldWidth = getPlayfieldWidth();
                            int fieldLeft;
                            if (screenWidth > fieldWidth) {
                                fieldLeft = screenWidth - fieldWidth >> 1;
                            } else {
                                fieldLeft = 0;
                            }
                            // bounds are kept in 16.16 fixed point
                            boundsX[0] = fieldLeft << 16;
                            boundsX[2] = fieldLeft + fieldWidth << 16;
                            boundsY[1] = -Layout.topMargin;
                            boundsY[3] = this.screenHeight << 16;
                            if (replaying) {
                                setScore(0, false);
                            }
                            int backgroundHeight = backgroundSprite.getSpanHeight(0);
                            int viewLeft = this.viewport.origin;
                            int viewWidth = this.viewport.current;
                            int height = this.screenHeight;
                            TextRenderer topbar = this.topbarFont;
                            int topbarHeight = topbar.getHeight();
                            int timerIconHeight = barLayer.getSpanHeight(11);
                            int contentHeight = Math.max(timerIconHeight, topbarHeight);
                            int viewRight = viewLeft + viewWidth;
                            barTopHeight = barLayer.getSpanHeight(0);
                            int barBottomHeight = barLayer.getSpanHeight(4);
                            int hudSize = barTopHeight + contentHeight + barBottomHeight;
                            if (hudSize + backgroundHeight < height) {
                                int spare = height - (hudSize + backgroundHeight);
                                if (spare >= barTopHeight + sharedFont.getHeight()) {
                                    if (spare <= hudSize) {
                                        footerHeight = spare;
                                    } else {
                                        int total = spare + hudSize;
                                        footerHeight = total >> 1;
                                        hudSize = total - footerHeight;
                                    }
                                } else {
                                    hudSize += spare;
                                    footerHeight = 0;
                                }
                            } else {
                                footerHeight = 0;
                            }
                            hudHeight = hudSize;
                            int cornerWidth = barLayer.getSpanWidth(8);
                            topCornerY = hudHeight - barLayer.getSpanHeight(5) >> 1;
                            topRightCornerX = viewRight - cornerWidth;
                            barBottomY = hudHeight;
                            bottomRightCornerX = viewRight - barLayer.getSpanWidth(7);
                            int innerHeight = hudHeight - barTopHeight - barBottomHeight;
                            hudTop = barTopHeight;
                            hudBottom = hudTop + innerHeight;
                            hudTextY = hudTop + (innerHeight - topbarHeight >> 1);
                            timerIconY = hudTop + (innerHeight - timerIconHeight >> 1);
                            hudFillHeight = barLayer.getSpanHeight(3);
                            int fillBottomHeight = barLayer.getSpanHeight(2);
                            hudFillBottom = hudBottom - fillBottomHeight;
                            hudFillTop = hudTop + hudFillHeight;
                            hudFillSpan = hudFillBottom - hudFillTop;
                            labelX = viewLeft + (viewWidth - barLayer.getSpanWidth(10) >> 1);
                            labelTop = hudBottom + barBottomHeight;
                            labelBottom = labelTop + barLayer.getSpanHeight(10);
                            int centerWidth = barLayer.getSpanWidth(9);
                            centerPanelX = (viewWidth - centerWidth >> 1) + viewLeft;
                            leftPanelX = centerPanelX - barLayer.getSpanWidth(12);
                            rightPanelX = centerPanelX + centerWidth;
                            centerPanelY = labelTop - barLayer.getSpanHeight(9);
                            panelSideY = labelTop - barLayer.getSpanHeight(12);
                            int centerRight = centerPanelX + centerWidth;
                            panelGapX = centerRight + (topRightCornerX - centerRight >> 1);
                            int leftAreaX = viewLeft + cornerWidth;
                            int digitsWidth = topbar.measureText(new char[]{'9'}, 0, 1) * 2;
                            int timerTextWidth = timerFont.measureText(TextRenderer.toChars(131242), 2, 1);
                            int leftAreaWidth = centerPanelX - leftAreaX;
                            challengeMarkerX = (leftAreaWidth + timerTextWidth >> 1) + leftAreaX;
                            int timerBlockWidth = barLayer.getSpanWidth(11) + 1 + digitsWidth;
                            timerIconX = (leftAreaWidth - timerBlockWidth >> 1) + leftAreaX;
                            this.markerX = timerBlockWidth + timerIconX - (digitsWidth >> 1);
                            if (footerHeight > 0) {
                                footerBarY = this.screenHeight - footerHeight;
                                footerMidY = footerBarY + barTopHeight;
                                footerBottomY = footerMidY + hudFillHeight;
                                footerRestHeight = this.screenHeight - footerBottomY;
                                int footerWidth = this.viewport.current;
                                footerImage = Image.createImage(footerWidth, barTopHeight + hudFillHeight + footerRestHeight);
                                Graphics graphics = footerImage.getGraphics();
                                drawTiled(graphics, barLayer, 0, 0, 0, footerWidth, barTopHeight);
                                drawTiled(graphics, barLayer, 3, 0, barTopHeight, footerWidth, hudFillHeight);
                                drawTiled(graphics, barLayer, 1, 0, barTopHeight + hudFillHeight, footerWidth, footerRestHeight);
                            }
                            hudImage = Image.createImage(viewWidth, barLayer.getSpanHeight(0) + barLayer.getSpanHeight(3) + hudFillSpan + barLayer.getSpanHeight(2) + barLayer.getSpanHeight(4));
                            Graphics graphics = hudImage.getGraphics();
                            drawTiled(graphics, barLayer, 0, 0, 0, viewWidth, barLayer.getSpanHeight(0));
                            drawTiled(graphics, barLayer, 3, 0, hudTop, viewWidth, barLayer.getSpanHeight(3));
                            drawTiled(graphics, barLayer, 1, 0, hudFillTop, viewWidth, hudFillSpan);
                            drawTiled(graphics, barLayer, 2, 0, hudFillBottom, viewWidth, barLayer.getSpanHeight(2));
                            drawTiled(graphics, barLayer, 4, 0, hudBottom, viewWidth, barLayer.getSpanHeight(4));
                            barLayer.drawFrame(graphics, 5, 0, topCornerY, false);
                            barLayer.drawFrame(graphics, 8, topRightCornerX - viewLeft, topCornerY, false);
                            barLayer.drawFrame(graphics, 12, leftPanelX - viewLeft, panelSideY, false);
                            barLayer.drawFrame(graphics, 9, centerPanelX - viewLeft, centerPanelY, false);
                            barLayer.drawFrame(graphics, 13, rightPanelX - viewLeft, panelSideY, false);
                            barLayer.drawFrame(graphics, 10, labelX - viewLeft, labelTop, false);
                            if (!progress.rules.hidesTimer()) {
                                barLayer.drawFrame(graphics, 11, timerIconX - viewLeft, timerIconY, false);
                            }
                            barLayer.drawFrame(graphics, 6, 0, barBottomY, false);
                            barLayer.drawFrame(graphics, 7, bottomRightCornerX - viewLeft, barBottomY, false);
                            tutorialY = hudHeight - tutorialSprite.offsetsY[11];
                            this.viewport.top = hudHeight;
                            int viewHeight = height - hudHeight - footerHeight + 0;
                            this.viewport.frame = viewHeight;
                            if (backgroundHeight > viewHeight) {
                                this.viewport.overflow = backgroundHeight - viewHeight;
                            } else {
                                this.viewport.overflow = 0;
                            }
                            int markerOffset = (tutorialSprite.getSpanWidth(11) >> 1) + tutorialSprite.offsetsX[11];
                            int markerBaseX;
                            int markerType;
                            if (!levelInfo.isChallenge()) {
                                scoreScale = levelInfo.origin;
                                markerBaseX = this.markerX;
                                markerType = 0;
                            } else {
                                scoreScale = 65536;
                                bonusLevel = levelInfo.count;
                                challengeFlag = false;
                                markerBaseX = challengeMarkerX;
                                markerType = 1;
                            }
                            placeTutorial(markerType, markerBaseX - markerOffset, tutorialY);
                            for (int i = 0; i < counters.length; i++) {
                                counters[i] = 0;
                            }
                            for (int i = 0; i < 13; i++) {
                                setAchievement(i, 0, false);
                            }
                            for (int i = 0; i < 4; i++) {
                                setGroupFlag(i, false);
                            }
                            inputLocked = false;
                            endDelayActive = false;
                            tutorialRenderer.reset();
                            tutorialRenderer.loadFireballAimer();
                            fireballBehaviorGenerator.loadLevel(levelNumber);
                            fireballBehaviorGenerator.reset();
                            clockTickSpriteClock2.resetState();
                            scorpionSprite.reset();
                            int bolt = 0;
                            electricityBoltTimeline.reset();
                            for (; bolt < electricityBolts.length; bolt++) {
                                electricityBolts[bolt].nextBits(bolt);
                            }
                            int item = 0;
                            zigzagPatternSprite.initPath();
                            for (; item < powerUpScaleAnimationSprite.length; item++) {
                                powerUpScaleAnimationSprite[item].resetFrame();
                            }
                            dangerCounter = 0;
                            int bonus = 0;
                            bonusActive = false;
                            for (; bonus < bonusCounters.length; bonus++) {
                                bonusCounters[bonus] = 0;
                            }
                            LevelScene.resetTimers(13);
                            for (int timer = 0; timer < 13; timer++) {
                                LevelScene.restartTimer(timer);
                            }
                            setPaused(false);
                            clockTickSpriteClock2.resetToDefault();
                            scorpionSprite.clearBoard();
                            tutorialRenderer.launch();
                            int popup = 0;
                            clearLines();
                            for (; popup < 40; popup++) {
                                popupTimers[popup] = -1;
                                popupTexts[popup] = (char[][]) null;
                            }
                            resetMenus();
                            for (int i = 0; i < 40; i++) {
                                popupSprites[i] = new LevelScene(this);
                            }
                            break;
                        }
                    case 9:
                        {
                            save(-1);
                            break;
                        }
                    case 10:
                        {
                            boolean demo = ((MIDlet) AppHolder.getMidlet()).getAppProperty("UNITYDEMOMODE") != null;
                            int community = -1;
                            demoMode = demo;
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
                            operatorCommunity = community;
                            if (isExtendedMode() && dialogHandler == null) {
                                dialogHandler = new DialogHandler();
                            }
                            startupDone = true;
                            break;
                        }
                    case 11:
                        loadSave();
                        if (isResetPending()) {
                            resetGame();
                            save(-1);
                        }
                        break;
                    case 12:
                        {
                            byte[] record = loadRecord("b");
                            if (record != null) {
                                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                                DataInputStream input = new DataInputStream(stream);
                                try {
                                    try {
                                        setSoundEnabled(input.readBoolean());
                                        setVolume(input.readInt());
                                    } finally {
                                        input.close();
                                    }
                                } catch (Exception e) {
                                }
                            }
                            settingsLoaded = true;
                            break;
                        }
                    case 13:
                        {
                            headerText = TextRenderer.loadText(0);
                            promptText = TextRenderer.loadText(3);
                            infoText = TextRenderer.loadText(0);
                            hintText = TextRenderer.loadText(0);
                            captionText = TextRenderer.loadText(1);
                            footerText = TextRenderer.loadText(1);
                            noticeText = TextRenderer.loadText(4);
                            statusText = TextRenderer.loadText(2);
                            helpText = TextRenderer.loadText(0);
                            detailText = TextRenderer.loadText(1);
                            creditText = TextRenderer.loadText(7);
                            TextRenderer.loadText(6);
                            TextRenderer.loadText(7);
                            extraText = null;
                            spareText = null;
                            break;
                        }
                    case 14:
                        TextRenderer.resetFonts();
                        TextRenderer.loadFonts(new int[]{72}, "/shared");
                        TextRenderer.loadFonts(new int[]{73}, "/story");
                        TextRenderer.loadFonts(new int[]{80}, "/topbar");
                        TextRenderer.loadFonts(new int[]{65}, "/timer");
                        TextRenderer.loadFonts(new int[]{64}, "/score");
                        dialogFont = new TextRenderer(72, false);
                        sharedFont = new TextRenderer(72, false);
                        this.topbarFont = new TextRenderer(80, false);
                        timerFont = new TextRenderer(65, false);
                        scoreFont = new TextRenderer(64, false);
                        storyFont = new TextRenderer(73, false);
                        break;
                    case 15:
                        splashImage = new TextRenderer("/splash.png");
                        licensorImage = new TextRenderer("/licensor.png");
                        break;
                    case 17:
                        try {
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
                            .append(loadSteps[loadStepIndex]).toString());
                }
                loadStepIndex = (loadStepIndex + 1) % loadSteps.length;
                if (--loadStepsLeft <= 0) {
                    loadStepsLeft = 0;
                    loadSteps = null;
                    break;
                }
            } while (System.currentTimeMillis() - startTime < 100);
        } else if (!waitingForKey) {
            loadProgress = 0;
        }
        if (isExtendedMode() && listener instanceof TextRenderer) {
            ((TextRenderer) listener).attach(this);
        }
        int nextState;
        switch (getState()) {
            case 0:
                if (iplayLogo == null) {
                    iplayLogo = new TextRenderer("/iplay.png");
                }
                if (pollTransition() == -65536) {
                    nextState = 1;
                    break;
                }
                return;
            case 1:
            case 2:
            case 14:
                if (!waitingForKey) {
                    if (pollTransition() == -65536) {
                        waitingForKey = false;
                        nextState = 6;
                        break;
                    }
                    return;
                }
                if (isAnyKeyPressed(KEYS_CONFIRM)) {
                    waitingForKey = false;
                    return;
                }
                return;
            case 3:
            case 4:
                if (!waitingForKey) {
                    if (pollTransition() == -65536) {
                        waitingForKey = false;
                        nextState = 7;
                        break;
                    }
                    return;
                }
                if (isAnyKeyPressed(KEYS_CONFIRM)) {
                    waitingForKey = false;
                    return;
                }
                return;
            case 5:
                if (pollTransition() == -65536) {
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
                handleDialog(delta);
                return;
            case 7:
                if (canvas.progress.stageForLevel(this.unlockedLevels) > 1) {
                    stageSprite.animate(false);
                }
                if (!menuLeaving) {
                    // slide the stage column into place before accepting input
                    if (menuSlideY < this.slideTargetY) {
                        menuSlideY += 16;
                        if (menuSlideY < this.slideTargetY) {
                            slideRemaining += 16;
                            return;
                        }
                        menuSlideY = this.slideTargetY;
                        slideRemaining = 0;
                        onSlideFinished();
                    }
                    if (stageSpriteChanged) {
                        stageSprite.selectSequence(new StringBuffer().append("stage").append(unlockedStage).toString());
                        stageSpriteChanged = false;
                    }
                    int levels = this.unlockedLevels;
                    switch (levelSelectMode) {
                        case 1:
                            if (!canvas.isAnyKeyPressed(KEYS_CONFIRM) && !canvas.isKeyPressed(21)) {
                                if (!canvas.isKeyPressed(22)) {
                                    return;
                                }
                                levelSelectMode = 0;
                                closeSubMenu();
                                setState(6);
                                return;
                            }
                            levelSelectMode = 0;
                            closeSubMenu();
                            if (isExtendedMode()) {
                                switchScreen(2);
                                return;
                            }
                            if (!isResetPending()) {
                                switchScreen(5);
                                return;
                            }
                            setState(6);
                            return;
                        default:
                            if (!canvas.isAnyKeyPressed(KEYS_CONFIRM) && !canvas.isKeyPressed(21)) {
                                if (!canvas.isAnyKeyPressed(KEYS_LEFT)) {
                                    if (!canvas.isAnyKeyPressed(KEYS_RIGHT)) {
                                        if (!canvas.isKeyPressed(22)) {
                                            return;
                                        }
                                        setState(6);
                                        return;
                                    }
                                    selectedStage++;
                                    if (selectedStage == 30) {
                                        selectedStage = 0;
                                    }
                                    updateStageSelection();
                                    refreshStageText();
                                    return;
                                }
                                selectedStage--;
                                if (selectedStage < 0) {
                                    selectedStage = 29;
                                }
                                updateStageSelection();
                                refreshStageText();
                                return;
                            }
                            if (selectedStage <= levels) {
                                introPending = false;
                                replaying = selectedStage < levels;
                                chosenLevel = selectedStage;
                                switchScreen(13);
                                return;
                            }
                            return;
                    }
                }
                if (!isTransitioning()) {
                    setState(returnState);
                    return;
                }
                return;
            case 10:
                playUpdate: {
                    switch (playState) {
                        case 1:
                            {
                                boolean ready = false;
                                tutorialRenderer.advance(65536);
                                clockTickSpriteClock2.advance(65536);
                                tutorialRenderer.updateAim();
                                tutorialRenderer.updatePosition();
                                if (!isAnyKeyPressed(KEYS_CONFIRM)) {
                                    if (!progress.rules.usesCodeEntry()) {
                                        for (int i = 0; i < powerUpScaleAnimationSprite.length; i++) {
                                            powerUpScaleAnimationSprite[i].advance(65536);
                                            powerUpScaleAnimationSprite[i].updateEffects();
                                        }
                                        for (int i = 0; i < powerUpScaleAnimationSprite.length; i++) {
                                            if (powerUpScaleAnimationSprite[i].frame == 0) {
                                                ready = true;
                                            }
                                        }
                                    } else {
                                        codeEntry.updateEntry();
                                        ready = codeEntry.isEntryComplete();
                                    }
                                    if (ready) {
                                        beginPlay();
                                    }
                                    break playUpdate;
                                }
                                if (progress.rules.usesCodeEntry()) {
                                    codeEntry.cancelEntry();
                                }
                                beginPlay();
                                break playUpdate;
                            }
                        case 2:
                            break;
                        case 3:
                            powerUpScaleAnimationSprite[0].advance(65536);
                            powerUpScaleAnimationSprite[0].updateEffects();
                            updateGame(delta);
                            if (powerUpScaleAnimationSprite[0].frame == 0 && scorpionSprite.isCleared() && isLevelComplete()) {
                                endDelayActive = true;
                                LevelScene.restartTimer(10);
                                setPlayState(5);
                            }
                            break playUpdate;
                        case 4:
                            if (isAnyKeyPressed(KEYS_CONFIRM)) {
                                setPlayState(5);
                            }
                            break playUpdate;
                        case 5:
                            {
                                if (endDelayActive && LevelScene.elapsed(10) <= 1000) {
                                    break playUpdate;
                                }
                                endLevel();
                                if (!replaying) {
                                    if (hasBonus()) {
                                        scorpionSprite.addBonus(progress.rules.bonusValue);
                                    }
                                    this.unlockedLevels = progress.current + 1;
                                    setScore(getTimeBonus() + getLifeBonus() + getStageBonus() + getBonusScore(false), true);
                                    int levels = this.unlockedLevels;
                                    if (progress.current >= levels - 1 && levels < 30) {
                                        chosenLevel = levels;
                                    }
                                    this.lifetimeScore = getStat(0) + this.lifetimeScore;
                                    int finishedLevel = progress.current;
                                    if (!hasAchievement(0, 1) && getStat(6) > 1) {
                                        setAchievement(0, 0, true);
                                    }
                                    int total = this.lifetimeScore;
                                    if (!hasAchievement(1, 1) && total >= 100) {
                                        setAchievement(1, 0, true);
                                    }
                                    if (!hasAchievement(2, 1) && total >= 1000) {
                                        setAchievement(2, 0, true);
                                    }
                                    if (!hasAchievement(3, 1) && total >= 2500) {
                                        setAchievement(3, 0, true);
                                    }
                                    if (!hasAchievement(4, 1) && getStat(5) >= 5) {
                                        setAchievement(4, 0, true);
                                    }
                                    if (!hasAchievement(5, 1) && checkCondition(3)) {
                                        setAchievement(5, 0, true);
                                    }
                                    if (!hasAchievement(6, 1) && !checkCondition(0)) {
                                        setAchievement(6, 0, true);
                                    }
                                    if (!hasAchievement(7, 1) && checkCondition(2)) {
                                        setAchievement(7, 0, true);
                                    }
                                    if (finishedLevel == 14) {
                                        setAchievement(8, 0, true);
                                    }
                                    if (!hasAchievement(9, 1) && !checkCondition(1)) {
                                        setAchievement(9, 0, true);
                                    }
                                    if (!hasAchievement(10, 1) && getStat(6) >= 4) {
                                        setAchievement(10, 0, true);
                                    }
                                    if (finishedLevel == 29) {
                                        setAchievement(11, 0, true);
                                        if (!helpUsed) {
                                            setAchievement(12, 0, true);
                                        }
                                    }
                                    updateRecord(0, 1);
                                    updateRecord(1, 2);
                                    save(-1);
                                    setState(17);
                                    return;
                                }
                                setState(11);
                                break playUpdate;
                            }
                        case 6:
                            updateGame(delta);
                            if (isLevelComplete()) {
                                endDelayActive = true;
                                LevelScene.restartTimer(10);
                                setPlayState(5);
                            }
                            break playUpdate;
                        case 7:
                            if (isAnyKeyPressed(KEYS_CONFIRM) && fireballBehaviorGenerator.steps > 4) {
                                endLevel();
                                recordLoss();
                                setState(11);
                                break playUpdate;
                            }
                            break;
                        case 8:
                            if (endDelayActive && LevelScene.elapsed(10) <= 1000) {
                                break playUpdate;
                            }
                            endLevel();
                            recordLoss();
                            setState(11);
                            break playUpdate;
                        default:
                            break playUpdate;
                    }
                    if (progress.rules.usesCodeEntry() && codeEntry.acceptsDigits) {
                        for (int digit = 0; digit <= 9; digit++) {
                            if (isKeyPressed(digit)) {
                                codeEntry.digit = digit;
                                break;
                            }
                        }
                    }
                    updateGame(delta);
                }
                if (isKeyPressed(22)) {
                    openPauseMenu();
                    return;
                }
                return;
            case 13:
                if (pollTransition() == -65536) {
                    nextState = 18;
                    break;
                }
                return;
            case 15:
                if (pollTransition() == -65536) {
                    nextState = 6;
                    break;
                }
                return;
            case 17:
                if (isExtendedMode() && !startupDone) {
                    handleDialog(delta);
                    return;
                }
                nextState = 11;
                break;
            case 18:
                if (!isAnyKeyPressed(KEYS_CONFIRM)) {
                    return;
                }
                nextState = 10;
                break;
            default:
                return;
        }
        setState(nextState);
    }
}
