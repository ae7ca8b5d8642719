package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends GameCanvas implements PlayerListener, ServiceListener, Runnable {
	private volatile int commandEvents;
	public volatile boolean running;
	public static int[] sharedTable;
	public static int sharedValue;
	private boolean ready;
	private int mode;
	// Seven shorts per layout record, indexed by layoutIndex
	private short[] layoutRecords;
	private Player[] players;
	private Thread gameThread;
	private byte[] buffer;
	private boolean upgradeOffered;
	private LevelScene scene;
	private int textBaseY;
	private char[][] textLines;
	private int[][] grid;
	private char[][][] textPages;
	private int[] effectTimers;
	private int[] colOffsets;
	private boolean[][] dynamicTiles;
	private boolean[] enabledOptions;
	private int[][] positions;
	private char[][] labels;
	private byte[] cellFlags;
	private char[][] hintLines;
	private Vector messageQueue;
	private boolean lowerCaseInput;
	private int elapsed;
	private boolean inputLocked;
	private StringBuffer textBuffer;
	private boolean paused;
	private int frameCount;
	// Ids of the players, parallel to players
	private int[] playerIds;
	private boolean soundOn;
	private Object pendingResult;
	private int cursorX;
	private int cursorY;
	private int scrollX;
	private int scrollY;
	private int scrollMax;
	private int selection;
	private int selectionCount;
	private int stepIndex;
	private int primaryTarget;
	private int viewX;
	private int viewY;
	private int tick;
	private boolean needsRepaint;
	private int[] markers;
	private int[][] sizes;
	private int[] barSizes;
	private LevelScene titleScene;
	private int secondaryTarget;
	private int menuIndex;
	private int textCenterOffset;
	private int animFrame;
	private int progressDone;
	private boolean dialogActive;
	private int progressTotal;
	private int bonus;
	private int timerValue;
	private int lastKey;
	private int dialogId;
	private int[] historyStack;
	private int stackTop;
	private int keyRepeatCount;
	private int layoutIndex;
	private TextRenderer font;
	public TextRenderer mainFont;
	public int depth;
	public int margin;
	public int itemIndex;
	public int queuedScreen;
	public char[] statusText;
	public char[] titleText;
	public LevelScene menuScene;
	public LevelScene engine;
	public GameBoard board;
	public LevelScene boardSprite;
	public NetState levelData;
	public PlayerProfile profile;
	public int selectedIndex;
	public int scoreValue;
	public boolean locked;
	public int levelValue;
	public int savedWidth;
	public boolean toggleState;
	public int[] weights;
	public Image backgroundImage;
	public int frameCounter;
	public int[] steps;
	public int stepTimer;
	public int pendingValue;
	public MarbleBoard entries;
	public int maxInputLength;
	public char[][] choices;
	public char[] inputText;
	public char[] dialogTitle;
	public char[] dialogText;
	public int settingsFlags;
	public long lastTime;
	public int screenWidth;
	public int screenHeight;
	public boolean inputDirty;
	public char[] resultText;
	public boolean confirmed;
	public ServiceClient service;
	public ServiceListener listener;
	public char[] messageText;
	public int messageCode;
	public int requestId;
	public int requestLevel;
	public int pendingRequestId;
	public int gameState;
	public int lives;
	public int cellSize;
	public TextRenderer infoBox;
	public int infoPage;

	/**
	 * Remove the last typed character.
	 */
	public final boolean deleteLastChar() {
		if (inputText.length != 0) {
			char[] shortened = new char[inputText.length - 1];
			System.arraycopy(inputText, 0, shortened, 0, inputText.length - 1);
			inputText = shortened;
			updateInput();
			keyRepeatCount = 0;
			lastKey = -1;
			inputLocked = false;
			return true;
		}
		return false;
	}

	public final boolean hasUpgradeCredits() {
		if (lives > 0 && !isUpgradePending()) {
			return true;
		}
		return false;
	}

	public final boolean isUpgradePending() {
		if (upgradeOffered && !MarbleBoard.isEmptyString("bce_isUpgraded")) {
			return true;
		}
		return false;
	}

	private boolean isIdle() {
		if (!locked && engine.width == 0) {
			return true;
		}
		return false;
	}

	public final boolean hasSelectableItem() {
		if (engine.cachedLevel.isLoaded()) {
			int levelId = engine.cachedLevel.levelId;
			if (!board.isCleared(levelId) && !board.isCleared(0)) {
				return true;
			}
		}
		return false;
	}

	public final boolean canType() {
		if (!inputLocked && inputText.length < maxInputLength) {
			return true;
		}
		return false;
	}

	public final boolean isNonMenuPhase() {
		int state = gameState;
		if (state != 5 && state != 3 && state != 4 && state != 6 && state != 1 && state != 7 && state != 8) {
			return true;
		}
		return false;
	}

	public static boolean hasMultipleLayers() {
		if (TextRenderer.getCount() > 1) {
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
			return (total - getStat(3)) * 100 / total * 15;
		}
		return 0;
	}

	public final void retryRequest() {
		if (requestId != -1) {
			service.request(requestId, "", listener);
		}
	}

	public final void onRequestResult(int id, int code, String message) {
		if (pendingRequestId == -1) {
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
		setRequest(pendingRequestId, requestLevel);
		pendingRequestId = -1;
		if (requestLevel <= 19) {
			service.submit(requestId, "", null, listener);
			return;
		}
		service.submit(requestId, "ADVANCED", null, listener);
	}

	public final void dispatchSoftKey(int id, int code) {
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
		if (profile.activeId != id) {
			for (int i = 0; i < entries.size; i++) {
				if (((Entry) entries.items[i]).ownerId == id) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public final void reloadSettings() {
		int savedIndex = this.selectedIndex;
		boolean savedToggle = this.toggleState;
		loadSettings();
		if (this.toggleState != savedToggle) {
			this.toggleState = savedToggle;
			saveSettings(-1);
		}
		if (locked) {
			this.selectedIndex = savedIndex;
		}
	}

	public final void setTarget(int value, boolean primary) {
		if (primary) {
			this.primaryTarget = value;
			if (engine != null) {
				savedWidth = engine.width;
			}
		} else {
			secondaryTarget = value;
		}
	}

	public final void setPrimaryFlag(boolean on) {
		if (on) {
			settingsFlags = settingsFlags | 1;
		} else {
			settingsFlags = settingsFlags & ~1;
		}
		applySettings();
	}

	private boolean hasNoCooldowns() {
		boolean allIdle = true;
		for (int i = 0; i < 40; i++) {
			if (effectTimers[i] >= 0) {
				allIdle = false;
				break;
			}
		}
		if (allIdle && board.isClear() && !levelData.isActive()) {
			return true;
		}
		return false;
	}

	public final boolean hasAnyFlag() {
		for (int i = 0; i < 13; i++) {
			if (dynamicTiles[0][i]) {
				return true;
			}
		}
		return false;
	}

	private void mergeFlags(int from, int to) {
		for (int i = 0; i < 13; i++) {
			dynamicTiles[to][i] |= dynamicTiles[from][i];
		}
	}

	public final boolean hasMarkedCell(int[] cells) {
		for (int i = 0; i < cells.length; i++) {
			int cell = cells[i];
			if (cellFlags[cell] != 7 && ((cellFlags[cell] & 4) != 0 || (cellFlags[cell] & 1) != 0)) {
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
					result = playerIds[i];
				} else {
					result = i;
				}
			}
		}
		return result;
	}

	private Player getPlayerById(int id) {
		Player player = null;
		for (int i = 0; i < players.length && player == null; i++) {
			if (playerIds[i] == id) {
				player = players[i];
			}
		}
		return player;
	}

	private void replaceLastChar(char c) {
		if (!lowerCaseInput) {
			c = Character.toUpperCase(c);
		}
		inputText[inputText.length - 1] = c;
		updateInput();
	}

	public final void onMessage(int id, String text, int code) {
		this.messageCode = code;
		if (text == null) {
			text = "";
		}
		messageText = text.toCharArray();
		showScreen(41);
	}

	public final void onNameAccepted(int id, String name, String message) {
		resultText = inputText;
		saveProfile(-1);
		saveSettings(-1);
		messageText = message.toCharArray();
		showScreen(43);
		confirmed = false;
	}

	public final void onNameReceived(int id, String name) {
		resultText = name.toCharArray();
		saveProfile(-1);
		saveSettings(-1);
		showScreen(37);
	}

	public final void updateName(String name) {
		if (name == null || !new String(getPlayerName(false)).equals(name)) {
			resultText = name != null ? name.toCharArray() : null;
			saveSettings(-1);
		}
	}

	private void enableDefault() {
		enable(2);
		setActive(true);
	}

	public final void showValueScreen(int value) {
		this.pendingValue = value;
		showScreen(36);
	}

	public final void onRequestCancelled(int id) {
		showScreen(47);
	}

	public final void onRequestError(int id) {
		showScreen(52);
	}

	public final void onConnectionError(int id) {
		showScreen(58);
	}

	public final void onTimeout(int id) {
		showScreen(46);
	}

	public final void onServerError(int id, int code) {
		showScreen(45);
	}

	public final void setRequest(int id, int level) {
		requestId = id;
		this.requestLevel = level;
	}

	public final void sizeChanged(int width, int height) {
		this.screenWidth = width;
		this.screenHeight = height;
	}

	public final void scheduleTimedEvent(int event, int time) {
		handleCommand(8, event, (long) time);
	}

	public final void setTileFlag(int index, int group, boolean value) {
		dynamicTiles[group][index] = value;
	}

	public final void onRequestDone(int id, int code, String message) {
		setRequest(-1, -1);
	}

	public MainCanvas(boolean z1) {
		this(false, false);
	}

	public final void enable(int id) {
		setEnabled(id, true);
	}

	public final void keyReleased(int keyCode) {
		handleKey(keyCode, 2);
	}

	public final int getCounter(int idx) {
		return barSizes[idx];
	}

	public final int getStat(int idx) {
		return colOffsets[idx];
	}

	public final boolean isOptionEnabled(int idx) {
		return enabledOptions[idx];
	}

	public final int toCellPosition(int index) {
		return index * cellSize - 3;
	}

	/**
	 * Stop the main loop and wait for its thread to end.
	 */
	public final void shutdown(boolean z1) {
		running = false;
		resumeGame();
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
			((MIDlet) Launcher.getInstance()).platformRequest(url);
			shutdown(false);
		} catch (Exception e) {
		}
	}

	public final void triggerIdleEffect() {
		if (isIdle() && !isEffectActive(3)) {
			startEffect(3);
		}
	}

	/**
	 * Remaining part of the progress as 16.16 fixed point, -1.0 if there is no
	 * total.
	 */
	private int getRemainingRatio() {
		if (progressTotal != 0) {
			int ratio = MarbleBoard.divide(progressTotal - progressDone << 16, progressTotal << 16);
			if (0 != 0) {
				if (0 == 0) {
					return 0 + MarbleBoard.multiply(65536 - 0, ratio);
				}
				return 0;
			}
			return ratio;
		}
		return -65536;
	}

	public final int getInnerWidth() {
		return screenWidth - (margin << 1);
	}

	public final void clearInfoBox() {
		messageQueue = null;
		infoPage = 0;
		infoBox.setScroll(0);
		infoBox.setOffset(0);
		infoBox.setLines((char[][]) null);
		infoBox.setTitleLines((char[][]) null);
		infoBox.setTitle(null, -3);
		infoBox.setText(null, -3);
		infoBox.setSelection(-1);
		infoBox.setHighlight(-1);
		infoBox.reset();
	}

	public final void loadHintText(int index) {
		TextRenderer renderer = this.font;
		textLines = initializeLabels(renderer, TextRenderer.getText(124 + Math.min(index, 7)), boardSprite.width,
				(char[][]) null);
		textCenterOffset = ((renderer.getHeight() + 2) * textLines.length - 2 >> 1) + textBaseY;
		LevelScene.markDirty(7);
	}

	public final void clearCounter(int idx) {
		barSizes[idx] = 0;
	}

	public final void setOptionEnabled(int idx, boolean enabled) {
		enabledOptions[idx] = enabled;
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
		setFullScreenMode(true);
	}

	/**
	 * Split the text into lines that fit the given width.
	 */
	public static char[][] initializeLabels(TextRenderer renderer, char[] text, int maxWidth, char[][] cachedLines) {
		return TextRenderer.wrapLines(renderer, TextRenderer.toLines(text, cachedLines), maxWidth);
	}

	public final void setSteps(int[] steps) {
		this.steps = steps;
		stepIndex = 0;
		stepTimer = 0;
	}

	private void openDialog(int id) {
		dialogActive = true;
		this.dialogId = id;
		dialogTitle = null;
		dialogText = null;
		refreshScreen();
	}

	public static void loadLanguage(int language) {
		TextRenderer.loadTexts(language, "/text_.utf8");
	}

	public final void hideNotify() {
		pauseGame();
	}

	public final void showNotify() {
		resumeGame();
	}

	public final TextRenderer getMainFont() {
		return mainFont;
	}

	private final void drawFooter(Graphics graphics, TextRenderer renderer) {
		graphics.setColor(16777215);
		int y = screenHeight - cellSize * renderer.getLines()[0].length;
		int left = getLayoutX();
		int right = left + getLayoutWidth();
		drawText(graphics, renderer.getLines()[0], left, right, mainFont, screenWidth >> 1, y, 3, 17);
	}

	public MainCanvas(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5) {
		this(false, false, false, false);
	}

	public MainCanvas(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7) {
		this(false, false, false, false, false, false, false, false);
	}

	public final int getPanelHeight() {
		return boardSprite.height - boardSprite.padding;
	}

	private int getTimeLimit() {
		return getStat(6) * 1000;
	}

	private int getDistanceLimit() {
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
		int currentView = historyStack[stackTop];
		stackTop++;
		historyStack[stackTop] = view;
		advanceState(currentView, view);
	}

	public final void replaceTop(int view) {
		int currentView = historyStack[stackTop];
		historyStack[stackTop] = view;
		advanceState(currentView, view);
	}

	public MainCanvas(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
			boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16,
			boolean z17, boolean z18, boolean z19, boolean z20, boolean z21, boolean z22) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false);
		settingsFlags = 0;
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
		pendingResult = null;
	}

	public MainCanvas(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
			boolean z9, boolean z10) {
		this(false, false, false, false, false, false, false, false, false, false, false);
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	public MainCanvas(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
			boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16,
			boolean z17) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false);
		buffer = new byte[0];
		lastTime = -1;
		commandEvents = 0;
	}

	public final void incrementCounter(int idx) {
		barSizes[idx]++;
	}

	/**
	 * Add a stat value.
	 */
	public final void addStat(int idx, int value) {
		colOffsets[idx] += value;
	}

	/**
	 * Raise a stat
	 */
	public final void raiseStat(int idx, int value) {
		colOffsets[idx] = Math.max(colOffsets[idx], value);
	}

	public final void setSize(int idx, int width, int height) {
		sizes[idx][0] = width;
		sizes[idx][1] = height;
	}

	public final void setPosition(int idx, int x, int y) {
		positions[idx][0] = x;
		positions[idx][1] = y;
	}

	public final void setSpan(int start, int end) {
		int base = layoutIndex * 7;
		layoutRecords[base + 1] = (short) start;
		layoutRecords[base + 2] = (short) (end - start);
		layoutRecords[base + 4] = (short) end;
	}

	public final int getLayoutX() {
		return layoutRecords[layoutIndex * 7];
	}

	public final int getLayoutWidth() {
		return layoutRecords[layoutIndex * 7 + 1];
	}

	public final int getTitleCenterY() {
		return boardSprite.top + (getTitleHeight() >> 1);
	}

	public final int getTitleHeight() {
		return titleScene.getLineHeight(titleScene.lineIndex);
	}

	public final int getContentTop() {
		return boardSprite.top - boardSprite.offset;
	}
}
