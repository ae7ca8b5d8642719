package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends GameCanvas implements PlayerListener, ScreenListener, Runnable {
    private boolean running;
    private long lastTick;
    // Seven shorts per stacked scroll state, indexed by scrollDepth * 7.
    private short[] scrollStack;
    private char[][] wrappedLines;
    private int[][] layouts;
    private char[][] messages;
    private boolean resetAvailable;
    private char[][] labels;
    private boolean redrawNeeded;
    private boolean initialized;
    private Object lock;
    private int frame;
    private int tick;
    private int counter;
    private int phase;
    private int step;
    private int pendingAction;
    private int scrollDepth;
    public MenuScreen textMenu;
    public char[] okLabel;
    public int screenTop;
    public int screenBottom;
    public int headerHeight;
    public char[] backLabel;
    public char[] selectLabel;
    public char[] yesLabel;
    public char[] noLabel;
    public char[] exitLabel;
    public char[] continueLabel;
    public char[] deleteLabel;
    public char[] nextLabel;
    public char[] skipLabel;
    public char[] waitLabel;
    public SessionData session;
    public Progress progress;
    public SessionData savedSession;
    public int selectedLevel;
    public int unlockedLevels;
    public boolean bonusHidden;
    public int menuOffset;
    public int menuState;
    public boolean paused;
    public Image backgroundImage;
    public int listLeft;
    public int listTop;
    public int listHeight;
    public char[][] footerLines;
    public char[] firstInput;
    public char[] secondInput;
    public boolean cursorVisible;
    public char[] confirmLabel;
    public int footerWidth;
    public boolean restartAvailable;
    public int errorIndex;
    public boolean onlineDisabled;
    public char[] serverMessage;
    public int responseCode;
    public SessionData highScores;
    public String[] missingItems;
    public int gameMode;
    public int onlineMode;
    public int lineHeight;
    public MenuScreen currentMenu;
    public int maxInputLength;

    public final MenuScreen openScreen(int screenId, int fromScreen) {
        int mode = currentMode();
        MenuScreen current = this.currentMenu;
        MenuScreen menu = null;
        if (mode != 6 && mode != 13 && mode != 18 && mode != 1 && mode != 15 && mode != 14 && mode != 2 && mode != 3
                && mode != 4 && mode != 5 && mode != 7 && mode != 8 && mode != 17) {
            if (mode != 9) {
                if (mode != 11 && mode != 12) {
                    if (mode == 16) {
                        beginMenu(2, 2, MenuScreen.text(4), (char[]) null, -3, null, -3);
                        addItem(2, 0, MenuScreen.text(1), (char[][]) null, -1);
                        menu = finishMenu();
                    }
                } else {
                    char[][] args = new char[3][];
                    args[0] = new StringBuffer().append("").append(session.stage + 1).toString().toCharArray();
                    switch (screenId) {
                        case 27:
                            {
                                int titleId;
                                if (gameMode != 5) {
                                    titleId = 131245;
                                } else {
                                    titleId = 131244;
                                }
                                char[][] noArgs = (char[][]) null;
                                beginMenu(screenId, 1024, wrapText(this.textMenu, MenuScreen.text(titleId), textWidth(), args)[0], this.okLabel, -2, this.continueLabel, -1);
                                int first = firstBonus();
                                int second = secondBonus();
                                int third = thirdBonus();
                                int difference = statValue(7) - statValue(4);
                                int total = statValue(7) + first + second + third;
                                addItem(screenId, 0, labelWithValue(MenuScreen.text(131251), total), noArgs, -1);
                                int row = 0 + 1;
                                if (!bonusHidden && titleId == 131244) {
                                    row++;
                                    addItem(screenId, 1, labelWithValue(MenuScreen.text(131252), bonusValue(true)), noArgs, -1);
                                }
                                int nextRow = row + 1;
                                addItem(screenId, row, labelWithValue(MenuScreen.text(131246), statValue(4)), noArgs, -1);
                                addItem(screenId, nextRow, labelWithValue(MenuScreen.text(131247), first), noArgs, -1);
                                int lastRow = nextRow + 1;
                                addItem(screenId, lastRow, labelWithValue(MenuScreen.text(131248), second), noArgs, -1);
                                lastRow++;
                                addItem(screenId, lastRow, labelWithValue(MenuScreen.text(131249), third), noArgs, -1);
                                addItem(screenId, lastRow + 1, labelWithValue(MenuScreen.text(131250), difference), noArgs, -1);
                                menu = finishMenu();
                                break;
                            }
                        case 28:
                            {
                                int row = 0;
                                beginMenu(screenId, 1024, wrapText(this.textMenu, MenuScreen.text(134), textWidth(), args)[0], this.okLabel, -2, this.continueLabel, -1);
                                if (hasAwards()) {
                                    char[][] noArgs = (char[][]) null;
                                    int award = 0;
                                    int lastAward = -1;
                                    addItem(screenId, 0, MenuScreen.text(132), noArgs, -1);
                                    row = 0 + 1;
                                    for (; award < 13; award++) {
                                        if (hasAwardFlag(award, 0)) {
                                            lastAward = award;
                                        }
                                    }
                                    if (lastAward != -1) {
                                        for (int awardIndex = 0; awardIndex < 13; awardIndex++) {
                                            if (hasAwardFlag(awardIndex, 0)) {
                                                StringBuffer buffer = new StringBuffer();
                                                buffer.append(MenuScreen.text(80 + awardIndex));
                                                buffer.append(" :");
                                                addItem(screenId, row, buffer.toString().toCharArray(), noArgs, -1);
                                                char[] cheatText = MenuScreen.text(106 + awardIndex);
                                                int itemRow = row + 1;
                                                int awardNumber = awardIndex + 1;
                                                StringBuffer placeholder = new StringBuffer().append("TEXT_AWARD_")
                                                        .append(awardNumber)
                                                        .append("_LUXOR_4_CHEAT_Placeholder_for_PC_cheat_strings_to_be_replaced_by_the_weaver_one_hundred_and_twenty_eight_character");
                                                String padding;
                                                if (awardNumber >= 10) {
                                                    padding = "";
                                                } else {
                                                    padding = "_";
                                                }
                                                char[] placeholderChars = placeholder.append(padding).toString().toCharArray();
                                                char[][] descriptionArgs;
                                                long points;
                                                switch (awardIndex) {
                                                    case 1:
                                                        points = 100;
                                                        descriptionArgs = new char[1][];
                                                        descriptionArgs[0] = formatNumber(points, MenuScreen.text(123), "", MenuScreen.groupSeparator, MenuScreen.decimalSeparator, ',', '.')
                                                                .toCharArray();
                                                        break;
                                                    case 2:
                                                        descriptionArgs = new char[1][];
                                                        points = 1000;
                                                        descriptionArgs[0] = formatNumber(points, MenuScreen.text(123), "", MenuScreen.groupSeparator, MenuScreen.decimalSeparator, ',', '.')
                                                                .toCharArray();
                                                        break;
                                                    case 3:
                                                        points = 2500;
                                                        descriptionArgs = new char[1][];
                                                        descriptionArgs[0] = formatNumber(points, MenuScreen.text(123), "", MenuScreen.groupSeparator, MenuScreen.decimalSeparator, ',', '.')
                                                                .toCharArray();
                                                        break;
                                                    default:
                                                        descriptionArgs = noArgs;
                                                        break;
                                                }
                                                int line = 0;
                                                StringBuffer description = new StringBuffer();
                                                char[][] descriptionLines = wrapText(this.textMenu, MenuScreen.text(93 + awardIndex), textWidth(), descriptionArgs);
                                                while (line < descriptionLines.length) {
                                                    description.append(descriptionLines[line]);
                                                    line++;
                                                    description.append("\n");
                                                }
                                                // The cheat text is shown only when it differs from the build placeholder.
                                                int customized = 0;
                                                if (hasAwardFlag(awardIndex, 2)) {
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
                                                addItem(screenId, itemRow, description.toString().toCharArray(), noArgs, -1);
                                            }
                                        }
                                    }
                                }
                                if (hasProgress()) {
                                    int world = session.world.index;
                                    StringBuffer prefix = new StringBuffer().append("");
                                    String separator;
                                    if (row <= 0) {
                                        separator = "";
                                    } else {
                                        separator = "\n";
                                    }
                                    args[0] = prefix.append(separator).toString().toCharArray();
                                    args[1] = MenuScreen.text(124 + world);
                                    args[2] = new StringBuffer().append("").append(progress.levelOf(world) + 1).toString()
                                            .toCharArray();
                                    addItem(screenId, row, MenuScreen.text(133), args, -1);
                                }
                                menu = finishMenu();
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
                        menu = openSubScreen(screenId, fromScreen);
                        break;
                    case 53:
                        {
                            beginMenu(53, 1, MenuScreen.text(4), selectLabel, -2, this.backLabel, -1);
                            char[][] noArgs = (char[][]) null;
                            addItem(53, 0, MenuScreen.text(3), noArgs, -1);
                            if (restartAvailable) {
                                addItem(53, 1, MenuScreen.text(76), noArgs, 54);
                            }
                            int soundText;
                            if (!isSettingEnabled(1)) {
                                soundText = 17;
                            } else {
                                soundText = 16;
                            }
                            addItem(53, 2, MenuScreen.text(soundText), noArgs, -1);
                            addItem(53, 3, MenuScreen.text(14), noArgs, 56);
                            addItem(53, 4, MenuScreen.text(2), noArgs, 55);
                            menu = finishMenu();
                            if (fromScreen == 53) {
                                menu.setSelected(current.getSelected());
                            }
                            break;
                        }
                    case 54:
                        beginMenu(54, 2, MenuScreen.text(76), yesLabel, -2, noLabel, 53);
                        addItem(54, 0, MenuScreen.text(77), (char[][]) null, -1);
                        menu = finishMenu();
                        break;
                    case 55:
                        beginMenu(55, 2, MenuScreen.text(2), yesLabel, -2, noLabel, 53);
                        addItem(55, 0, MenuScreen.text(74), (char[][]) null, -1);
                        menu = finishMenu();
                        break;
                    case 56:
                        fromScreen = 53;
                        menu = openSubScreen(screenId, fromScreen);
                        break;
                    default:
                        menu = current;
                        break;
                }
            }
        } else {
            screenSwitch: switch (screenId) {
                case 0:
                    if (hasLanguageChoice()) {
                        int language = 0;
                        beginMenu(0, 1, MenuScreen.text(65685), selectLabel, -2, null, -3);
                        for (; language < MenuScreen.languageCount(); language++) {
                            addItem(0, language, MenuScreen.languageName(language), (char[][]) null, -1);
                        }
                        menu = finishMenu();
                        break;
                    }
                    menu = current;
                    break;
                case 1:
                    {
                        beginMenu(1, 133121, MenuScreen.text(65679), selectLabel, -2, null, -3);
                        addItem(1, 0, MenuScreen.text(5), (char[][]) null, -1);
                        addItem(1, 1, MenuScreen.text(6), (char[][]) null, -1);
                        menu = finishMenu();
                        menu.setOptions(optionLabels());
                        int selection;
                        if (!isSettingEnabled(1)) {
                            selection = 1;
                        } else {
                            selection = 0;
                        }
                        menu.setSelected(selection);
                        break;
                    }
                case 3:
                    beginMenu(3, 73760, null, null, -3, null, -3);
                    addItem(3, 0, MenuScreen.text(1), (char[][]) null, -1);
                    menu = finishMenu();
                    menu.setMinDuration(600);
                    menu.setTimeout(2000);
                    break;
                case 4:
                case 10:
                case 22:
                    menu = current;
                    break;
                case 5:
                    beginMenu(5, 12352, null, null, -3, null, -3);
                    addItem(5, 0, MenuScreen.text(1), (char[][]) null, -1);
                    menu = finishMenu();
                    menu.setMinDuration(600);
                    menu.setTimeout(10000);
                    break;
                case 6:
                    {
                        beginMenu(6, 1, MenuScreen.text(65682), selectLabel, -2, exitLabel, 21);
                        int hasContinue;
                        if (unlockedLevels > 0) {
                            hasContinue = 1;
                        } else {
                            hasContinue = 0;
                        }
                        if (hasContinue != 0) {
                            addItem(6, 0, MenuScreen.text(65689), (char[][]) null, -1);
                        }
                        char[][] noArgs = (char[][]) null;
                        char[] newGameText = MenuScreen.text(65691);
                        int newGameTarget;
                        if (hasContinue == 0) {
                            newGameTarget = -1;
                        } else {
                            newGameTarget = 24;
                        }
                        addItem(6, 1, newGameText, noArgs, newGameTarget);
                        if (isInGame() && !onlineDisabled) {
                            int onlineText;
                            if (onlineMode != 2) {
                                onlineText = 40;
                            } else {
                                onlineText = 20;
                            }
                            addItem(6, 49, MenuScreen.text(onlineText), noArgs, 49);
                        }
                        addItem(8, 3, MenuScreen.text(79), noArgs, 8);
                        addItem(6, 2, MenuScreen.text(65688), noArgs, 7);
                        if (resetAvailable) {
                            addItem(6, 4, MenuScreen.text(65690), noArgs, 12);
                        }
                        if (!isInGame()) {
                            addItem(6, 7, MenuScreen.text(51), noArgs, 13);
                        }
                        addItem(6, 6, MenuScreen.text(14), noArgs, 15);
                        addItem(6, 8, MenuScreen.text(15), noArgs, 21);
                        menu = finishMenu();
                        break;
                    }
                case 7:
                    {
                        beginMenu(7, 1, MenuScreen.text(65688), selectLabel, -2, this.backLabel, 6);
                        if (hasLanguageChoice()) {
                            addItem(7, 0, MenuScreen.text(65685), (char[][]) null, -1);
                        }
                        int soundText;
                        if (!isSettingEnabled(1)) {
                            soundText = 17;
                        } else {
                            soundText = 16;
                        }
                        addItem(7, 1, MenuScreen.text(soundText), (char[][]) null, -1);
                        if (!isActivated()) {
                            addItem(7, 2, MenuScreen.text(65696), (char[][]) null, 11);
                        }
                        menu = finishMenu();
                        if (fromScreen == 7) {
                            menu.setSelected(current.getSelected());
                        }
                        break;
                    }
                case 8:
                    {
                        beginMenu(8, 1, MenuScreen.text(79), selectLabel, -2, this.backLabel, 6);
                        int textId = 80;
                        int award = 0;
                        while (textId <= 92) {
                            boolean unlocked = hasAwardFlag(award, 1);
                            StringBuffer line = new StringBuffer();
                            int glyph;
                            if (unlocked) {
                                glyph = 0;
                            } else {
                                glyph = 1;
                            }
                            line.append(MenuScreen.checkbox(glyph));
                            line.append(" ");
                            textId++;
                            line.append(MenuScreen.text(80 + award));
                            addItem(8, award, line.toString().toCharArray(), (char[][]) null, -1);
                            award++;
                        }
                        menu = finishMenu();
                        break;
                    }
                case 9:
                    {
                        int award = current.getSelected();
                        beginMenu(9, 1024, MenuScreen.text(80 + award), null, -3, this.backLabel, 8);
                        char[] cheatText = MenuScreen.text(106 + award);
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
                        if (hasAwardFlag(award, 2)) {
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
                        char[][] descriptionArgs = (char[][]) null;
                        long points;
                        switch (award) {
                            case 1:
                                descriptionArgs = new char[1][];
                                points = 100;
                                descriptionArgs[0] = formatNumber(points, MenuScreen.text(123), "", MenuScreen.groupSeparator, MenuScreen.decimalSeparator, ',', '.').toCharArray();
                                break;
                            case 2:
                                points = 1000;
                                descriptionArgs = new char[1][];
                                descriptionArgs[0] = formatNumber(points, MenuScreen.text(123), "", MenuScreen.groupSeparator, MenuScreen.decimalSeparator, ',', '.').toCharArray();
                                break;
                            case 3:
                                descriptionArgs = new char[1][];
                                points = 2500;
                                descriptionArgs[0] = formatNumber(points, MenuScreen.text(123), "", MenuScreen.groupSeparator, MenuScreen.decimalSeparator, ',', '.').toCharArray();
                                break;
                            default:
                                break;
                        }
                        StringBuffer description = new StringBuffer();
                        char[][] descriptionLines = wrapText(this.textMenu, MenuScreen.text(93 + award), textWidth(), descriptionArgs);
                        for (int line = 0; line < descriptionLines.length; line++) {
                            description.append(descriptionLines[line]);
                            if (line < descriptionLines.length - 1) {
                                description.append("\n");
                            }
                        }
                        if (customized != 0) {
                            description.append("\n\n");
                            description.append(cheatText);
                        }
                        addItem(9, 0, description.toString().toCharArray(), (char[][]) null, -1);
                        menu = finishMenu();
                        break;
                    }
                case 11:
                    beginMenu(11, 2, MenuScreen.text(65696), yesLabel, -2, noLabel, 7);
                    addItem(11, 0, MenuScreen.text(65697), (char[][]) null, -1);
                    menu = finishMenu();
                    break;
                case 12:
                    beginMenu(12, 2, MenuScreen.text(65690), yesLabel, -1, noLabel, 6);
                    addItem(12, 0, MenuScreen.text(65680), (char[][]) null, -1);
                    menu = finishMenu();
                    break;
                case 13:
                    if (fromScreen == screenId) {
                        if (isWaiting()) {
                            current.setSoftkey(null, -3);
                            menu = current;
                            break;
                        }
                        menu = current;
                        current.setSoftkey(waitLabel, -2);
                        break;
                    }
                    menu = simpleScreen(13, waitLabel, -2, this.backLabel, 6);
                    break;
                case 14:
                    if (fromScreen == screenId) {
                        if (isWaiting()) {
                            current.setSoftkey(this.okLabel, -2);
                            menu = current;
                            break;
                        }
                        menu = current;
                        current.setSoftkey(waitLabel, -2);
                        break;
                    }
                    menu = simpleScreen(14, waitLabel, -2, null, -3);
                    break;
                case 15:
                    menu = openSubScreen(screenId, 6);
                    break;
                case 16:
                case 17:
                case 18:
                case 19:
                    menu = openSubScreen(screenId, fromScreen);
                    break;
                case 20:
                    {
                        char[][] info = new char[3][];
                        String name = ((MIDlet) AppContext.getMidlet()).getAppProperty("MIDlet-Name");
                        if (name == null) {
                            name = "??";
                        }
                        info[0] = name.toCharArray();
                        String version = ((MIDlet) AppContext.getMidlet()).getAppProperty("MIDlet-Version");
                        if (version == null) {
                            version = "?.?.?";
                        }
                        info[1] = version.toCharArray();
                        String vendor = ((MIDlet) AppContext.getMidlet()).getAppProperty("MIDlet-Vendor");
                        if (vendor == null) {
                            vendor = "??";
                        }
                        info[2] = vendor.toCharArray();
                        menu = infoScreen(20, 256, 65687, 65686, info, fromScreen);
                        break;
                    }
                case 21:
                    beginMenu(21, 2, MenuScreen.text(15), yesLabel, -1, noLabel, 6);
                    addItem(21, 0, MenuScreen.text(65684), (char[][]) null, -1);
                    menu = finishMenu();
                    break;
                case 23:
                    {
                        int language = 0;
                        beginMenu(23, 1, MenuScreen.text(65685), selectLabel, -2, this.backLabel, 7);
                        for (; language < MenuScreen.languageCount(); language++) {
                            addItem(23, language, MenuScreen.languageName(language), (char[][]) null, -1);
                        }
                        menu = finishMenu();
                        break;
                    }
                case 24:
                    beginMenu(24, 2, MenuScreen.text(65691), yesLabel, -1, noLabel, 6);
                    addItem(24, 0, MenuScreen.text(65695), (char[][]) null, -1);
                    menu = finishMenu();
                    break;
                case 25:
                    {
                        char[] text = this.firstInput;
                        if (isCursorVisible()) {
                            char[] extended = new char[text.length + 1];
                            System.arraycopy(text, 0, extended, 0, text.length);
                            int length = text.length;
                            int cursor;
                            if (cursorVisible) {
                                cursor = 42;
                            } else {
                                cursor = 32;
                            }
                            text = extended;
                            extended[length] = (char) cursor;
                        }
                        char[] title = MenuScreen.text(65691);
                        char[] leftLabel;
                        if (this.firstInput.length == 0) {
                            leftLabel = null;
                        } else {
                            leftLabel = selectLabel;
                        }
                        int leftTarget;
                        if (this.firstInput.length == 0) {
                            leftTarget = -3;
                        } else {
                            leftTarget = -1;
                        }
                        char[] rightLabel;
                        if (this.firstInput.length == 0) {
                            rightLabel = this.backLabel;
                        } else {
                            rightLabel = deleteLabel;
                        }
                        beginMenu(25, 4, title, leftLabel, leftTarget, rightLabel, -1);
                        addItem(25, 0, MenuScreen.text(65681), (char[][]) null, -3);
                        addItem(25, 1, text, (char[][]) null, -3);
                        menu = finishMenu();
                        menu.setSelected(1);
                        break;
                    }
                case 26:
                    beginMenu(26, 2, MenuScreen.text(65698), this.okLabel, -2, null, -3);
                    addItem(26, 0, MenuScreen.text(65683), (char[][]) null, -1);
                    menu = finishMenu();
                    break;
                case 29:
                    if (fromScreen != 29) {
                        beginMenu(29, 1, MenuScreen.text(65701), null, -3, this.backLabel, -1);
                        char[][] args = new char[1][];
                        for (int level = 0; level < 30; level++) {
                            args[0] = new StringBuffer().append("").append(level + 1).toString().toCharArray();
                            addItem(29, level, wrapText(this.textMenu, MenuScreen.text(139), textWidth(), args)[0], (char[][]) null, -1);
                        }
                        menu = finishMenu();
                        int selected = this.selectedLevel;
                        menu.setSelected(selected);
                        if (selected <= unlockedLevels) {
                            menu.setSoftkey(this.okLabel, -1);
                        }
                        break;
                    }
                    if (current.getSelected() > unlockedLevels) {
                        menu = current;
                        confirmLabel = null;
                        break;
                    }
                    confirmLabel = this.okLabel;
                    menu = current;
                    break;
                case 30:
                    beginMenu(30, 2, MenuScreen.text(65703), this.okLabel, -2, this.backLabel, 6);
                    addItem(30, 0, MenuScreen.text(65704), (char[][]) null, -1);
                    menu = finishMenu();
                    break;
                case 31:
                    {
                        beginMenu(31, 2, MenuScreen.text(134), this.okLabel, 6, null, -3);
                        char[][] args = {"".toCharArray(), MenuScreen.text(124 + progress.currentWorld), "3".toCharArray()};
                        addItem(31, 0, MenuScreen.text(133), args, 6);
                        menu = finishMenu();
                        break;
                    }
                case 32:
                    beginMenu(32, 2, MenuScreen.text(134), this.okLabel, 6, null, -3);
                    addItem(32, 0, MenuScreen.text(65699), (char[][]) null, 6);
                    menu = finishMenu();
                    break;
                case 33:
                    beginMenu(33, 2, MenuScreen.text(134), this.okLabel, 6, null, -3);
                    addItem(33, 0, MenuScreen.text(65700), (char[][]) null, 6);
                    menu = finishMenu();
                    break;
                case 34:
                    beginMenu(34, 512, MenuScreen.text(138), null, -3, null, -3);
                    menu = finishMenu();
                    break;
                case 35:
                    beginMenu(35, 512, MenuScreen.text(138), null, -3, null, -3);
                    menu = finishMenu();
                    break;
                default:
                    if (isInGame()) {
                        menu = this.currentMenu;
                        char[] text;
                        char[][] args;
                        int target;
                        int row;
                        int screen;
                        int textId;
                        switch (screenId) {
                            case 36:
                                beginMenu(36, 2, MenuScreen.text(119), null, -3, skipLabel, -1);
                                addItem(36, 0, MenuScreen.text(46), (char[][]) null, -3);
                                menu = finishMenu();
                                menu.setTimeout(60000);
                                break screenSwitch;
                            case 37:
                                beginMenu(37, 2, MenuScreen.text(56), nextLabel, -2, null, -3);
                                screen = 37;
                                row = 0;
                                text = scoreText(true);
                                target = -1;
                                args = (char[][]) null;
                                addItem(screen, row, text, args, target);
                                break;
                            case 38:
                                {
                                    beginMenu(38, 1, MenuScreen.text(55), selectLabel, -1, null, -3);
                                    int messageId;
                                    if (onlineMode != 2) {
                                        messageId = 41;
                                    } else {
                                        messageId = 22;
                                    }
                                    screen = 38;
                                    textId = 57;
                                    row = 1;
                                    addItem(38, 0, MenuScreen.text(messageId), (char[][]) null, -1);
                                    text = MenuScreen.text(textId);
                                    target = -1;
                                    args = (char[][]) null;
                                    addItem(screen, row, text, args, target);
                                    break;
                                }
                            case 39:
                            case 40:
                                {
                                    char[] first = this.firstInput;
                                    char[] second = this.secondInput;
                                    char[] firstText;
                                    int firstFilled;
                                    if (screenId != 39) {
                                        int hasRoom;
                                        if (this.secondInput.length < maxInputLength) {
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
                                        if (this.secondInput.length != 0) {
                                            firstText = first;
                                            firstFilled = 1;
                                        } else {
                                            firstFilled = 0;
                                            firstText = first;
                                        }
                                    } else {
                                        if (isCursorVisible()) {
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
                                        if (this.firstInput.length == 0) {
                                            firstFilled = 0;
                                        } else {
                                            firstFilled = 1;
                                        }
                                    }
                                    int canConfirm;
                                    if (this.firstInput.length > 0 && (onlineMode != 2 || this.secondInput.length > 0)) {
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
                                    char[] title = MenuScreen.text(47);
                                    char[] leftLabel;
                                    if (canConfirm != 0) {
                                        leftLabel = this.okLabel;
                                    } else {
                                        leftLabel = null;
                                    }
                                    int leftTarget;
                                    if (firstFilled != 0) {
                                        leftTarget = -1;
                                    } else {
                                        leftTarget = -3;
                                    }
                                    char[] rightLabel;
                                    if (firstFilled == 0) {
                                        rightLabel = this.backLabel;
                                    } else {
                                        rightLabel = deleteLabel;
                                    }
                                    beginMenu(screenId, style, title, leftLabel, leftTarget, rightLabel, -1);
                                    char[][] noArgs = (char[][]) null;
                                    addItem(screenId, 0, MenuScreen.text(48), noArgs, -3);
                                    addItem(screenId, 1, firstText, noArgs, -3);
                                    if (onlineMode == 2) {
                                        addItem(screenId, 2, MenuScreen.text(49), noArgs, -3);
                                        addItem(screenId, 3, second, noArgs, -3);
                                    }
                                    menu = finishMenu();
                                    int selection;
                                    if (screenId != 39) {
                                        selection = 3;
                                    } else {
                                        selection = 1;
                                    }
                                    menu.setSelected(selection);
                                    break screenSwitch;
                                }
                            case 41:
                                {
                                    int backTarget = 39;
                                    char[] message = this.serverMessage;
                                    if (responseCode <= 0 && responseCode > -40) {
                                        backTarget = 3;
                                        int messageId;
                                        if (onlineMode != 2) {
                                            messageId = 42;
                                        } else {
                                            messageId = 19;
                                        }
                                        message = MenuScreen.text(messageId);
                                    }
                                    if (fromScreen != screenId) {
                                        beginMenu(41, 2, MenuScreen.text(120), null, -3, null, -3);
                                        addItem(41, 0, message, (char[][]) null, -1);
                                        menu = finishMenu();
                                        break screenSwitch;
                                    }
                                    menu = this.currentMenu;
                                    if (!isWaiting()) {
                                        menu.setSoftkey(waitLabel, -2);
                                        break screenSwitch;
                                    }
                                    menu.setSoftkey(this.okLabel, backTarget);
                                    break screenSwitch;
                                }
                            case 42:
                                if (fromScreen != screenId) {
                                    beginMenu(42, 2, MenuScreen.text(120), null, -3, null, -3);
                                    if (onlineMode == 2) {
                                        textId = 18;
                                    } else {
                                        textId = 43;
                                    }
                                    screen = 42;
                                    row = 0;
                                    text = MenuScreen.text(textId);
                                    target = -1;
                                    args = (char[][]) null;
                                    addItem(screen, row, text, args, target);
                                    break;
                                }
                                if (isWaiting()) {
                                    menu.setSoftkey(this.okLabel, 3);
                                    break screenSwitch;
                                }
                                menu.setSoftkey(waitLabel, -2);
                                break screenSwitch;
                            case 43:
                                if (fromScreen != screenId) {
                                    beginMenu(43, 2, MenuScreen.text(121), null, -3, null, -3);
                                    text = this.serverMessage;
                                    row = 0;
                                    screen = 43;
                                    target = -1;
                                    args = (char[][]) null;
                                    addItem(screen, row, text, args, target);
                                    break;
                                }
                                if (!isWaiting()) {
                                    menu.setSoftkey(waitLabel, -2);
                                    break screenSwitch;
                                }
                                menu.setSoftkey(this.okLabel, 3);
                                break screenSwitch;
                            case 44:
                                {
                                    beginMenu(44, 1, MenuScreen.text(45), selectLabel, -2, this.backLabel, 49);
                                    int lastId;
                                    if (onlineMode != 1) {
                                        char[][] noArgs = (char[][]) null;
                                        addItem(44, 0, MenuScreen.text(30), noArgs, -1);
                                        addItem(44, 1, MenuScreen.text(31), noArgs, -1);
                                        addItem(44, 2, MenuScreen.text(32), noArgs, -1);
                                        addItem(44, 3, MenuScreen.text(33), noArgs, -1);
                                        addItem(44, 4, MenuScreen.text(34), noArgs, -1);
                                        addItem(44, 5, MenuScreen.text(35), noArgs, -1);
                                        addItem(44, 6, MenuScreen.text(36), noArgs, -1);
                                        addItem(44, 7, MenuScreen.text(37), noArgs, -1);
                                        addItem(44, 8, MenuScreen.text(38), noArgs, -1);
                                        lastId = 39;
                                    } else {
                                        char[][] noArgs = (char[][]) null;
                                        addItem(44, 5, MenuScreen.text(69), noArgs, -1);
                                        addItem(44, 6, MenuScreen.text(70), noArgs, -1);
                                        addItem(44, 7, MenuScreen.text(71), noArgs, -1);
                                        addItem(44, 8, MenuScreen.text(72), noArgs, -1);
                                        lastId = 73;
                                    }
                                    addItem(44, 9, MenuScreen.text(lastId), (char[][]) null, -1);
                                    break;
                                }
                            case 45:
                                {
                                    args = new char[1][];
                                    int index = this.errorIndex;
                                    int base;
                                    if (onlineMode != 2) {
                                        base = 69;
                                        index -= 5;
                                    } else {
                                        base = 30;
                                    }
                                    target = 49;
                                    screen = 45;
                                    args[0] = MenuScreen.text(base + index);
                                    beginMenu(45, 2, MenuScreen.text(45), nextLabel, -2, this.backLabel, 44);
                                    text = MenuScreen.text(27);
                                    row = 0;
                                    addItem(screen, row, text, args, target);
                                    break;
                                }
                            case 46:
                                row = 0;
                                beginMenu(46, 2, MenuScreen.text(120), this.okLabel, -2, null, -3);
                                text = MenuScreen.text(53);
                                target = 49;
                                screen = 46;
                                args = (char[][]) null;
                                addItem(screen, row, text, args, target);
                                break;
                            case 47:
                                args = (char[][]) null;
                                beginMenu(47, 2, MenuScreen.text(120), this.okLabel, -2, null, -3);
                                text = MenuScreen.text(52);
                                screen = 47;
                                target = 49;
                                row = 0;
                                addItem(screen, row, text, args, target);
                                break;
                            case 48:
                                if (fromScreen != screenId) {
                                    beginMenu(48, 16512, MenuScreen.text(51), null, -3, this.backLabel, 49);
                                    if (highScores.entryCount != 0) {
                                        int count = highScores.entryCount;
                                        for (int entry = 0; entry < count; entry++) {
                                            addItem(48, entry + 1, rankLine(entry + 1, highScores.names[entry].toCharArray(), highScores.scores[entry]),
                                                    (char[][]) null, -1);
                                        }
                                    } else {
                                        addItem(48, 0, MenuScreen.text(54), (char[][]) null, -1);
                                    }
                                    char[][] rankArgs;
                                    MenuScreen font;
                                    char[] footerText;
                                    int width;
                                    if (highScores.rank != 0) {
                                        rankArgs = new char[1][];
                                        rankArgs[0] = new StringBuffer().append("").append(highScores.rank).toString().toCharArray();
                                        font = this.textMenu;
                                        footerText = MenuScreen.text(58);
                                        width = this.footerWidth;
                                    } else {
                                        font = this.textMenu;
                                        footerText = MenuScreen.text(59);
                                        width = this.footerWidth;
                                        rankArgs = (char[][]) null;
                                    }
                                    footerLines = wrapText(font, footerText, width, rankArgs);
                                    break;
                                }
                                if (isWaiting()) {
                                    menu.setSoftkey(null, -3);
                                    break screenSwitch;
                                }
                                menu.setSoftkey(waitLabel, -2);
                                break screenSwitch;
                            case 49:
                                {
                                    int titleId;
                                    if (onlineMode == 2) {
                                        titleId = 20;
                                    } else {
                                        titleId = 40;
                                    }
                                    char[][] noArgs = (char[][]) null;
                                    beginMenu(49, 1, MenuScreen.text(titleId), selectLabel, -2, this.backLabel, 6);
                                    addItem(49, 0, MenuScreen.text(50), noArgs, -1);
                                    addItem(49, 1, MenuScreen.text(24), noArgs, -1);
                                    if (onlineMode == 2) {
                                        addItem(49, 3, MenuScreen.text(23), noArgs, -1);
                                        addItem(49, 2, MenuScreen.text(21), noArgs, -1);
                                    }
                                    break;
                                }
                            case 50:
                                beginMenu(50, 2, MenuScreen.text(23), null, -3, this.backLabel, -2);
                                target = 49;
                                row = 0;
                                text = MenuScreen.text(75);
                                args = (char[][]) null;
                                screen = 50;
                                addItem(screen, row, text, args, target);
                                break;
                            case 51:
                                {
                                    beginMenu(51, 2, MenuScreen.text(23), null, -3, this.backLabel, -2);
                                    StringBuffer list = new StringBuffer();
                                    list.insert(0, MenuScreen.text(25));
                                    list.append("\n\n");
                                    int item = 0;
                                    while (item < missingItems.length) {
                                        String name = missingItems[item];
                                        int separator;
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
                                    addItem(screen, row, text, args, target);
                                    break;
                                }
                            case 52:
                                beginMenu(52, 2, MenuScreen.text(120), this.okLabel, 49, null, -3);
                                text = MenuScreen.text(26);
                                args = (char[][]) null;
                                target = 49;
                                row = 0;
                                screen = 52;
                                addItem(screen, row, text, args, target);
                                break;
                            case 57:
                                beginMenu(57, 2, MenuScreen.text(122), yesLabel, -1, noLabel, -1);
                                screen = 57;
                                row = 0;
                                textId = 44;
                                text = MenuScreen.text(textId);
                                target = -1;
                                args = (char[][]) null;
                                addItem(screen, row, text, args, target);
                                break;
                            case 58:
                                if (fromScreen != screenId) {
                                    screen = 58;
                                    beginMenu(58, 2, MenuScreen.text(120), null, -3, null, -3);
                                    textId = 28;
                                    row = 0;
                                    text = MenuScreen.text(textId);
                                    target = -1;
                                    args = (char[][]) null;
                                    addItem(screen, row, text, args, target);
                                    break;
                                }
                                if (isWaiting()) {
                                    menu.setSoftkey(this.okLabel, -2);
                                    break screenSwitch;
                                }
                                menu.setSoftkey(waitLabel, -2);
                                break screenSwitch;
                            case 59:
                                if (fromScreen != screenId) {
                                    beginMenu(59, 2, MenuScreen.text(121), waitLabel, -2, null, -3);
                                    char[] message;
                                    if (this.serverMessage != null) {
                                        message = this.serverMessage;
                                    } else {
                                        message = MenuScreen.text(29);
                                    }
                                    addItem(59, 0, message, (char[][]) null, -1);
                                    break;
                                }
                                if (!isWaiting()) {
                                    menu.setSoftkey(waitLabel, -2);
                                    break screenSwitch;
                                }
                                menu.setSoftkey(this.okLabel, -2);
                                break screenSwitch;
                            default:
                                break screenSwitch;
                        }
                        menu = finishMenu();
                        break;
                    }
                    menu = current;
                    break;
            }
        }
        int linesHeight = 0;
        int flags = menu.getFlags();
        if (Util.hasFlag(131072, flags)) {
            linesHeight = menu.getLines().length * lineHeight;
        }
        int footerHeight = 0;
        if (Util.hasFlag(16384, flags)) {
            footerHeight = footerLines.length * lineHeight;
        }
        listTop = screenTop + headerHeight + 9 + linesHeight;
        listHeight = screenBottom - 1 - 9 - linesHeight - footerHeight;
        if (menu.getId() != current.getId()) {
            int oldStyle = current.getStyle();
            if (oldStyle != 0 && oldStyle != 1 && oldStyle != 4 && oldStyle != 8 && oldStyle != 512) {
                resetScroll();
            }
            int newStyle = menu.getStyle();
            if (newStyle != 0 && newStyle != 1 && newStyle != 4 && newStyle != 8 && newStyle != 512) {
                // Push a new scroll state for a scrollable screen.
                int areaHeight = listHeight + 3;
                int itemCount = menu.getItemCount();
                int rowHeight = lineHeight;
                scrollDepth = Math.min(scrollDepth + 1, 4);
                int base = scrollDepth * 7;
                int offsetIndex;
                short maxOffset;
                short[] stack;
                if (rowHeight != 0) {
                    offsetIndex = base + 2;
                    short visibleRows = (short) (areaHeight / rowHeight);
                    maxOffset = (short) (itemCount - visibleRows);
                    this.scrollStack[base + 1] = visibleRows;
                    stack = this.scrollStack;
                } else {
                    this.scrollStack[base + 2] = 0;
                    offsetIndex = base + 1;
                    stack = this.scrollStack;
                    maxOffset = 0;
                }
                int flagIndex = base + 6;
                stack[offsetIndex] = maxOffset;
                this.scrollStack[base + 3] = (short) rowHeight;
                this.scrollStack[base + 4] = (short) itemCount;
                this.scrollStack[base + 0] = 0;
                short[] sameStack = this.scrollStack;
                int flagValue;
                if (0 == 0) {
                    flagValue = 0;
                } else {
                    flagValue = 1;
                }
                sameStack[flagIndex] = (short) flagValue;
                this.scrollStack[base + 5] = (short) 0;
            }
        }
        if (screenId == 6 && mode != 6) {
            enterMode(6);
        }
        return menu;
    }
}
