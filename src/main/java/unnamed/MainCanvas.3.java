package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends GameCanvas implements PlayerListener, MenuListener, Runnable {
    public static int activeScreen;
    private boolean paused;
    private LevelScene background;
    private boolean dirty2;
    private LevelScene hudPanel;
    private char[][] labelChars;
    private int[][] coords;
    private char[][] labels;
    private long chargeTime;
    private LevelScene currentLevel2;
    private int cursorIndex;
    private char[][] hints;
    private int selectedIndex;
    private StringBuffer textBuffer;
    private Vector listItems;
    private int coins;
    private int health;
    private int ammo;
    private int midY;
    private int halfCell;
    private int fontHeight3;
    private int columnCount;
    private int lastScore;
    private int delay;
    private int[] colWidths;
    private LevelScene activeLayout;
    private int boardRight;
    private int animFrame;
    private int animSpeed;
    private int savedDifficulty;
    private int stageIndex;
    private boolean stageShown;
    private boolean dirty3;
    private int buttonIndex;
    private int currentLevel;
    private int barHeight2;
    private int buttonCount;
    private MainCanvas parentCanvas;
    private TextRenderer activeDialog;
    private int returnScreen;
    public TextRenderer font;
    public char[] charBuffer;
    public int lastEvent;
    public int curY;
    public int bottomEdge;
    public int curPos;
    public int menuStyle;
    public int mode;
    public char[] sharedFont;
    public char[] fontA;
    public char[] exitLabel;
    public char[] fontC;
    public char[] titleText;
    public char[] cancelLabel;
    public char[] hintText;
    public char[] nameText;
    public LevelScene engine;
    public LevelScene boardSprite;
    public char[][] labelTable;
    public int difficulty;
    public int fontHeight2;
    public boolean finished;
    public int lapCount;
    public int hitCount;
    public int score;
    public boolean bonusCollected;
    public LevelScene bonusSprite;
    public int cellHeight;
    public int cellCols;
    public boolean animating;
    public TextRenderer backdrop;
    public char[] inputText;
    public char[] inputText2;
    public char[] activeText;
    public char[] backupText;
    public boolean iconVisible;
    public int iconIndex;
    public boolean confirmed;
    public DialogHandler dialogHandler;
    public MenuListener listener;
    public int bet;
    public int creditsLeft;
    public int labelPad;
    public int gameState;
    public int inputMode;

    // Does the work for leaving oldState and entering newState, then shows the matching screen.
    private void advanceState(int oldState, int newState) {
        int screen;
        transition: {
            switch (newState) {
                case 1:
                    releaseResource(14);
                    releaseResource(10);
                    releaseResource(5);
                    releaseResource(3);
                    releaseResource(1);
                    releaseResource(12);
                    releaseResource(11);
                    releaseResource(0);
                    releaseResource(13);
                    releaseResource(7);
                    releaseResource(2);
                    releaseResource(4);
                    releaseResource(6);
                    releaseResource(15);
                    releaseResource(17);
                    return;
                case 2:
                case 3:
                case 4:
                    break;
                case 5:
                    beginFade(0);
                    break;
                case 6:
                    {
                        if (activeDialog != null) {
                            activeDialog = null;
                        }
                        if (oldState != 7) {
                            if (oldState != 3) {
                                if (oldState != 4) {
                                    if (oldState != 8) {
                                        if (oldState != 2) {
                                            if (oldState == 1) {
                                                if (hasMultipleLayers() && TextRenderer.getLanguageIndex() == -1 && !hasMultipleLayers() || !hasMultipleLayers()) {
                                                    showError(0);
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
                        int nextScreen;
                        if (!animating) {
                            nextScreen = 6;
                        } else {
                            nextScreen = 25;
                            animating = false;
                        }
                        showScreen(nextScreen);
                        saveText();
                        return;
                    }
                case 7:
                    if (oldState == 3 || oldState == 4) {
                        playSound(0, 0);
                    }
                    backupText = sharedFont;
                    curY = lastEvent;
                    curPos = menuStyle;
                    dirty3 = false;
                    savedDifficulty = parentCanvas.difficulty;
                    activeText = charBuffer;
                    updateStatusText();
                    saveText();
                    return;
                case 8:
                    screen = 14;
                    playSound(0, 0);
                    break transition;
                case 9:
                    {
                        if (oldState != 10 && oldState != 11 && oldState != 12 && oldState != 13 && oldState != 18) {
                            return;
                        }
                        if (oldState != 13 && oldState != 18) {
                            resetPlayers();
                        }
                        boolean visible;
                        if (oldState != 11 && oldState != 12) {
                            visible = true;
                        } else {
                            visible = false;
                        }
                        iconVisible = visible;
                        screen = 53;
                        break transition;
                    }
                case 10:
                    if (oldState != 18) {
                        if (oldState == 9) {
                            beginFade(1);
                            scheduleTimedEvent(1, -1);
                            playSound(1, 0);
                            for (int timer = 0; timer < 13; timer++) {
                                if (timer != 3 || gameState != 7 || !engine.cachedLevel.isFirstFrame()) {
                                    LevelScene.stopTimer(timer);
                                }
                            }
                            activeText = null;
                            backupText = titleText;
                            activeText = null;
                            backupText = titleText;
                            return;
                        }
                        return;
                    }
                    beginFade(1);
                    scheduleTimedEvent(1, -1);
                    playSound(1, 0);
                    setState(1);
                    startLevel();
                    return;
                case 11:
                    beginFade(1);
                    screen = 27;
                    break transition;
                case 12:
                    screen = 28;
                    break transition;
                case 13:
                    {
                        int pathIndex;
                        if (activeLayout != null) {
                            pathIndex = currentLevel2.pathIndex;
                        } else {
                            pathIndex = -1;
                        }
                        currentLevel = pathIndex;
                        currentLevel2 = engine.getLevel(difficulty);
                        char[][] args = {new StringBuffer().append("").append(engine.pathIndex + 1).toString().toCharArray()};
                        labelTable = wrapText(font, TextRenderer.getText(135 + currentLevel2.frame), getContentWidth(), args);
                        if (oldState != 9) {
                            resetViewState();
                            clearLevelState();
                            if (oldState == 6 || oldState == 7) {
                                TextRenderer.setLoadState(1);
                                resetViewState();
                            }
                            releaseResource(8);
                            releaseResource(17);
                        }
                        beginFade(0);
                    }
                case 18:
                    activeText = null;
                    screen = 35;
                    backupText = null;
                    break transition;
                case 14:
                case 15:
                    releaseResource(0);
                    releaseResource(13);
                    releaseResource(6);
                    releaseResource(17);
                    beginFade(0);
                    screen = 34;
                    break transition;
                case 16:
                    screen = 2;
                    break transition;
                case 17:
                    beginFade(1);
                    if (hasUpgradeCredits() && !confirmed) {
                        beginTextEntry(nameText, textEntryLimit(true));
                        showScreen(57);
                        return;
                    }
                    beginTextEntry(nameText, textEntryLimit(true));
                    return;
                default:
                    return;
            }
            if (oldState == 9 || oldState == 10 || oldState == 11 || oldState == 12 || oldState == 13 || oldState == 18) {
                TextRenderer.setLoadState(2);
                resetViewState();
            }
            activeText = null;
            backupText = null;
            releaseResource(6);
            releaseResource(17);
            beginFade(1);
            activeDialog = null;
            screen = 34;
        }
        showScreen(screen);
    }

    public final void onSoftKey(TextRenderer dialog, int dialogId, Object key) {
        int screen = peekStack();
        if (screen != 6 && screen != 7 && screen != 8 && screen != 17) {
            if (screen != 11 && screen != 12) {
                if (screen == 9) {
                    switch (dialogId) {
                        case 53:
                            restartGame();
                            return;
                        default:
                            break;
                    }
                }
            } else {
                if (key == charBuffer) {
                    acceptInput(dialogId);
                    return;
                }
                if (key == titleText) {
                    cancelInput();
                    return;
                }
            }
        } else {
            switch (dialogId) {
                case 10:
                    showScreen(7);
                    return;
                case 12:
                    if (key == exitLabel) {
                        saveSettings(-1);
                        saveGame(-1);
                        openUrl(((MIDlet) AppHolder.getInstance()).getAppProperty("UNITYGAMECATALOGURL"));
                        return;
                    }
                    return;
                case 21:
                    if (key == exitLabel) {
                        stopGame(false);
                        return;
                    }
                    return;
                case 24:
                    if (key == exitLabel) {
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
                    if (key == fontC) {
                        showScreen(6);
                        return;
                    }
                    return;
                case 25:
                    if (key == fontA) {
                        if (inputText.length > 0) {
                            nameText = inputText;
                            saveGame(-1);
                            animating = true;
                            replaceTop(7);
                            return;
                        }
                        return;
                    }
                    if (key == cancelLabel) {
                        deleteLastChar();
                        return;
                    }
                    if (key == sharedFont) {
                        showScreen(6);
                        return;
                    }
                    return;
                case 29:
                    if (key != charBuffer) {
                        int nextScreen;
                        if (!animating) {
                            nextScreen = 6;
                        } else {
                            nextScreen = 25;
                            animating = false;
                        }
                        showScreen(nextScreen);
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
                        showScoreMenu(dialogId);
                        return;
                    case 37:
                        confirmed = false;
                        showScreen(3);
                        return;
                    case 38:
                        if (key == fontA) {
                            int nextScreen;
                            if (dialog.getSelection() == 0) {
                                nextScreen = 39;
                            } else {
                                confirmed = true;
                                nextScreen = 3;
                            }
                            showScreen(nextScreen);
                            return;
                        }
                        break;
                    case 39:
                    case 40:
                        if (key == charBuffer) {
                            String password;
                            if (inputMode == 2) {
                                password = new String(inputText2);
                            } else {
                                password = null;
                            }
                            dialogHandler.login(new String(inputText), password, listener);
                            setPendingCommand(dialogId);
                            return;
                        }
                        if (key == cancelLabel) {
                            if (dialogId == 40) {
                                deleteLastChar2();
                                return;
                            }
                            deleteLastChar();
                            return;
                        }
                        if (key == sharedFont) {
                            showScreen(38);
                            return;
                        }
                        break;
                    case 44:
                        {
                            if (key != fontA) {
                                showScreen(49);
                                return;
                            }
                            int count = 10 - dialog.getSelection();
                            showPendingDialog();
                            dialogHandler.fetchRankings(count, null, listener);
                            setPendingCommand(44);
                            break;
                        }
                    case 57:
                        {
                            if (key != exitLabel) {
                                replaceTop(11);
                                return;
                            }
                            setPendingCommand(57);
                            int pendingScore = lastScore;
                            int level = this.hitCount;
                            if (bet == -1) {
                                storeLocalScore(pendingScore, level);
                                if (level <= 19) {
                                    dialogHandler.submitScore(pendingScore, "", null, listener);
                                    return;
                                }
                                dialogHandler.submitScore(pendingScore, "ADVANCED", null, listener);
                                return;
                            }
                            labelPad = pendingScore;
                            if (creditsLeft > 19) {
                                dialogHandler.submitScore(bet, "ADVANCED", null, listener);
                                return;
                            }
                            dialogHandler.submitScore(bet, "", null, listener);
                            return;
                        }
                    default:
                        break;
                }
            }
        }
    }

    public final void onItemSelected(TextRenderer dialog, int dialogId) {
        int screen = peekStack();
        if (screen != 6 && screen != 7 && screen != 8 && screen != 17) {
            if (screen == 11 || screen == 12) {
                acceptInput(dialogId);
                return;
            }
            if (screen == 9) {
                int selection = dialog.getSelection();
                switch (dialogId) {
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        updateSpeed();
                        break;
                    case 53:
                        if (selection != 0) {
                            if (selection == 2) {
                                boolean enabled;
                                if (!hasFlag(1)) {
                                    enabled = true;
                                } else {
                                    enabled = false;
                                }
                                setPausedFlag(enabled);
                                saveSettings(-1);
                                if (hasFlag(1)) {
                                    playSound(2, 0);
                                }
                                dialogId = 53;
                                break;
                            }
                            return;
                        }
                        restartGame();
                        return;
                    case 54:
                        {
                            popStack(false);
                            resetState();
                            redrawKeepingState();
                            replaceTop(13);
                            return;
                        }
                    case 55:
                        {
                            resetViewState();
                            clearLevelState();
                            popStack(false);
                            resetState();
                            if (!finished) {
                                stageIndex = parentCanvas.engine.stepToBranch(this.fontHeight2) - 1;
                                cursorIndex = background.count - 1 + stageIndex;
                                stageShown = false;
                                if (stageIndex > 0) {
                                    hudPanel.selectSequence(new StringBuffer().append("stage").append(stageIndex).toString());
                                    hudPanel.setFrame(hudPanel.frame + hudPanel.sequenceLength());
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
            if (screen == 16) {
                popStack(true);
                return;
            }
        } else {
            int selection = dialog.getSelection();
            menu: switch (dialogId) {
                case 0:
                    if (hasMultipleLayers()) {
                        showError(selection);
                        saveSettings(-1);
                        replaceTop(15);
                        return;
                    }
                    break;
                case 1:
                    {
                        boolean enabled;
                        if (selection != 0) {
                            enabled = false;
                        } else {
                            enabled = true;
                        }
                        setPausedFlag(enabled);
                        if (saveGame(-1) && saveSettings(-1)) {
                            if (!hasUpgradeCredits()) {
                                showScreen(3);
                                return;
                            }
                            if (getShortName(false) != null && getShortName(false).length != 0) {
                                showScreen(37);
                                return;
                            }
                            setPendingCommand(37);
                            this.dialogHandler.requestProfile(listener);
                            return;
                        }
                        showScreen(26);
                        return;
                    }
                case 3:
                case 4:
                case 5:
                    openSubmenu(dialogId);
                    return;
                case 6:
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
                        setPausedFlag(enabled);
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
                        initNames();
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
                    updateSpeed();
                    showScreen(dialogId);
                    return;
                case 14:
                    if (!isAtEnd()) {
                        updateSpeed();
                        showScreen(dialogId);
                        return;
                    }
                    lastScore = -1;
                    showScreen(6);
                    return;
                case 23:
                    if (hasMultipleLayers()) {
                        showError(selection);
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
                        setPendingCommand(37);
                        this.dialogHandler.requestProfile(listener);
                        return;
                    }
                    showScreen(37);
                    return;
                case 29:
                    {
                        int chosenLevel = dialog.getSelectedValue();
                        int maxLevel = this.fontHeight2;
                        if (chosenLevel <= maxLevel) {
                            animating = false;
                            boolean replaying;
                            if (chosenLevel >= maxLevel) {
                                replaying = false;
                            } else {
                                replaying = true;
                            }
                            finished = replaying;
                            difficulty = chosenLevel;
                            replaceTop(13);
                            return;
                        }
                        break;
                    }
                case 30:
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
                                if (selection == 0) {
                                    dialogId = 39;
                                    break;
                                }
                                showScreen(3);
                                confirmed = true;
                                return;
                            case 58:
                            case 59:
                                if (isAtEnd()) {
                                    replaceTop(11);
                                    return;
                                }
                            case 41:
                            case 42:
                            case 43:
                            case 48:
                                updateSpeed();
                                break;
                            case 44:
                                showPendingDialog();
                                iconIndex = selection;
                                this.dialogHandler.fetchRankings(10 - selection, null, listener);
                                setPendingCommand(44);
                                return;
                            case 49:
                                if (selection != 1) {
                                    if (selection != 0) {
                                        if (selection != 3) {
                                            if (selection == 2) {
                                                StringBuffer buffer = new StringBuffer();
                                                buffer.append(((MIDlet) AppHolder.getInstance()).getAppProperty("PCS-Game-Lobby-URI"));
                                                buffer.append(((MIDlet) AppHolder.getInstance()).getAppProperty("PCS-Game-Main"));
                                                openUrl(buffer.toString());
                                                return;
                                            }
                                            break menu;
                                        }
                                        showPendingDialog();
                                        this.dialogHandler.requestStatus(listener);
                                        setPendingCommand(51);
                                        return;
                                    }
                                    showPendingDialog();
                                    DialogHandler handler;
                                    String category;
                                    if (this.fontHeight2 <= 20) {
                                        handler = this.dialogHandler;
                                        category = "";
                                    } else {
                                        handler = this.dialogHandler;
                                        category = "ADVANCED";
                                    }
                                    handler.fetchLeaderboard(category, 0, listener);
                                    setPendingCommand(48);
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
}
