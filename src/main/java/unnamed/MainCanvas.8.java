package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas.
 */
public final class MainCanvas extends GameCanvas implements PlayerListener, CanvasListener, Runnable {
    private volatile int pendingCode;
    public volatile boolean running;
    public static int activeScreen;
    private boolean paused;
    private int pendingAction;
    private Object bufferLock;
    private LevelScene background;
    private Thread gameThread;
    private byte[] renderLock;
    private boolean dirty2;
    private LevelScene hudPanel;
    private byte[] cellFlags;
    private TextRenderer dialogText;
    private int cursorPos;
    private int[][] lineWidths;
    private char[][] labels;
    private int cursorIndex;
    private char[][] hints;
    private Vector eventQueue;
    private int selectedIndex;
    private StringBuffer textBuffer;
    private boolean canSaveSettings;
    private Vector listItems;
    private boolean loaded2;
    private Object lock;
    private int centerY;
    private int coins;
    private int health;
    private int halfCell;
    private int fontHeight3;
    private int rowCount;
    private int columnCount;
    private int delay;
    private int[] colWidths;
    private int shotCount;
    private int boardRight;
    private int currentCount;
    private boolean busy;
    private int eventCount;
    private int[] comboTable;
    private int bestScore2;
    private boolean dirty3;
    private int pendingEvents;
    private int musicIndex;
    private int elapsed;
    private int animFrame2;
    private int bonusPoints;
    private MainCanvas parentCanvas;
    private int fontSize;
    private int pendingCommand;
    private TextRenderer defaultFont;
    private int cursorPos2;
    public TextRenderer font;
    public int boardTopY;
    public int lastEvent;
    public int curY;
    public int bottomEdge;
    public int mode;
    public char[] sharedFont;
    public char[] fontA;
    public char[] titleText;
    public char[] hintText;
    public char[] nameText;
    public char[][] levelTexts;
    public char[] buttonText;
    public char[][] dialogLines;
    public char[][] menuLines;
    public LevelScene engine;
    public Board board;
    public LevelScene boardSprite;
    public int difficulty;
    public int fontHeight2;
    public boolean finished;
    public int hitCount;
    public int animFrames;
    public int score;
    public boolean bonusCollected;
    public boolean exiting;
    public LevelScene bonusSprite;
    public int cellHeight;
    public int cellCols;
    public int[] frameIndices;
    public char[][] frameNames;
    public int bestScore;
    public int currentSlot;
    public TextRenderer animFont;
    public ActionPicker clock2;
    public TextRenderer backdrop;
    public MarbleBoard animator;
    public int canvasWidth;
    public char[] iconChars;
    public int bet;
    public int creditsLeft;
    public int labelPad;
    public int gameState;
    public TextRenderer activeText2;
    public int counterValue;

    public static int drawLines(Graphics g, char[][] lines, int from, int until,
            TextRenderer f, int x, int y, int verticalGap, int align) {
        if (until > lines.length) until = lines.length;
        int rowHeight = f.getLineHeight() + verticalGap;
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

    public final void handleAction(TextRenderer t, int sense) {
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
            switch (sense) {
            case 17: case 16: case 18: case 19: case 20: case 13: case 14:
                showScreen(sense); return;
            case 41: case 42: case 43: case 48: case 58: case 59:
                showScreen(sense); return;
            }
            break;
        case  9:
            switch (sense) {
            case 17: case 16: case 18: case 19: showScreen(sense);
            }
            break;
        }
    }

    public final void refreshState() {
        switch (peekStack()) {
        case 13:
        case 10:
        case 12:
        case 11:
        case 18:
            goBack();
            break;
        case  6:
            if (counterValue==3||counterValue==5||counterValue==1)
                    { cursorPos2 = counterValue; pushStack(16); }
            break;
        case  2:
        case  3:
        case  4:
            TextRenderer t = activeText2;

            if (!busy) { busy    = true;
                    levelTexts = t.getTitleLines();
                buttonText  = TextRenderer.getText(4);
                t.setTitleLines(buttonText == null ? null
                        : buildLines(buttonText,(char[][])null));
            } else {
             t.setTitleLines(levelTexts == null ? null
                        : buildLines(buttonText,(char[][])null));
                      busy      = false;
            }

            break;
        }
    }

    public final TextRenderer buildMenu(int mx,int nLabel) {
        TextRenderer t;
        switch(mx){
        case 16:
            t = buildPrompt(mx,256,61,64,null,nLabel);
            break;
        case 17:
            t = buildPrompt(mx,256,60,66,new char[][]{(char[])titleText},nLabel);
            break;
        case 18:
            t = buildPrompt(mx,256,62,67,null,nLabel);
            break;
        case 19:
            t = buildPrompt(mx,256,63,68,null,nLabel);
            break;
        case 15:
        case 56:
            setDialog(mx,1,TextRenderer.getText(14),fontA,-2,sharedFont,nLabel);
            char[][] dummy = null;
            queueText(mx,0,TextRenderer.getText(61),dummy,16);
            queueText(mx,1,TextRenderer.getText(60),dummy,17);
            queueText(mx,2,TextRenderer.getText(62),dummy,18);
            queueText(mx,3,TextRenderer.getText(63),dummy,19);
                        if (mx==15) queueText(mx,4,TextRenderer.getText(65687),dummy,20);
            t = flushTextBuilder();
                return t;
        default: return null;
        }
        return t;
    }

        public final TextRenderer buildPrompt(int lockId, int keysumId,
            int qid, int aid,
            char[][] lines, int nLabel) {
        TextRenderer t;
        if (nLabel==lockId)
        {
        t = activeText2;
        if (isAtEnd()) { t.setPrimaryLabel(null,-3); }
        else { t.setPrimaryLabel(hintText,-2); }
        return t;
        }
        setDialog(lockId,keysumId,TextRenderer.getText(qid),hintText,-2,sharedFont,nLabel);
        queueText(lockId,0,TextRenderer.getText(aid),lines,-1);
            t = flushTextBuilder();
        return t;
        }

    public final void setDialog(int lockId, int keysumId,
                char[] sysMsg, char[] btnMsg, int btnType, char[] userMsg,
                int fetchOff) {
        dialogText = new TextRenderer(false);
        int[] odata = dialogText.getParams();
        odata[0] = lockId; odata[1] = keysumId; odata[5] = -1;
        odata[6] = -1;  dialogText.applyParams();

            dialogText.setTitleLines(sysMsg==null?null:buildLines(sysMsg,
            (char[][])null));

        dialogText.setBodyLines((char[][])null);
        dialogText.setPrimaryLabel (btnMsg,btnType);
        dialogText.setSecondaryLabel      (userMsg,fetchOff);
        dialogText.setData(null);
    }

    public final void queueText(int lockId, int sliceA, char[] lines, char[][] buttons, int sliceB) {
            if (buttons == null) { buttons = (char[][])null; }
    char[][] msgLines = buildLines(lines, buttons);
    if (eventQueue == null) { eventQueue = new Vector(2); }
    eventQueue.addElement(msgLines);
    eventQueue.addElement( new int[] { sliceA, sliceB } );
    }

    private void setKeyFlag(int keyCode, int collideFlags) {
        // map the key code to a key index
        // (0-9 digits, 10 = star, 11 = pound, 14-22 = soft and navigation keys)
        int pacIdx;
                if (keyCode>=48&&keyCode<=57) { pacIdx=keyCode-48; }
                else switch (keyCode) {
            case -7: pacIdx=22; break;
            case -6: pacIdx=21; break;
            case -99: pacIdx=20; break;
            case -98: pacIdx=19; break;
            case -5: pacIdx=14; break;
            case -4: pacIdx=18; break;
            case -3: pacIdx=17; break;
            case -2: pacIdx=16; break;
            case -1: pacIdx=15; break;
            case  42: pacIdx=10; break;
            case  35: pacIdx=11; break;
            default: pacIdx=-1;
        }
        synchronized(bufferLock) {
            if (pacIdx!=-1) { if (collideFlags!=1) { if (cellFlags[pacIdx]==0) return; collideFlags|=cellFlags[pacIdx]; } cellFlags[pacIdx]=(byte)collideFlags; }
        }
    }

    /*── Navigation ────────────────────────────────────────── */
            public final void handleCommand(int sense) {
        switch (sense){
        case  5: defaultFont = null; if (isUpgradePending()) { enterScreen(13); }
                else { curY = boardTopY - bottomEdge;
                     playSound(0,0);
                     showScreen(6); saveText(); }
                             return;
        case 22: case 4:
                                return;
        case  3:
                                        animFont = null; showScreen(5); return;
        }
        if (hasUpgradeCredits()) {          selectItem(sense);
                }
        }

    public final void resetProgress() {
        frameNames = new char[10][];
        setHighScoreValues(new int[10]);
        addHighScore("ALPHA".toCharArray(), 1000000);
        addHighScore("BRAVO".toCharArray(), 950000);
        addHighScore("CHARLIE".toCharArray(), 900000);
        addHighScore("DELTA".toCharArray(), 850000);
        addHighScore("ECHO".toCharArray(), 800000);
        addHighScore("FOXTROT".toCharArray(), 780000);
        addHighScore("GOLF".toCharArray(), 700000);
        addHighScore("HOTEL".toCharArray(), 650000);
        addHighScore("INDIA".toCharArray(), 600000);
        addHighScore("JULIET".toCharArray(), 550000);
        nameText = new char[0];
        board.resetAll();
        for (int k = 0; k < 13; k++) { setFlag(k, 2, false); }
        resetGame();
        setDialogTarget(-1, -1);
        labelPad = -1;
    }

    public final void resetGame() {
        currentSlot = -1;
        bestScore = -1;
        difficulty = 0;
        fontHeight2 = 0;
        setLevel(0, true);
        finished = false;
        eventCount = 0;
        if (hudPanel != null) {
            cursorIndex = background.firstLine - 1 + eventCount;
            hudPanel.setText((String) null);
        }
        board.resetLevel();
        exiting = false;
        for (int k = 0; k < 13; k++) { setFlag(k, 1, false); }
        bonusCollected = false;
        score = 0;
    }

    public final void refreshLineCount() {
        eventCount = parentCanvas.engine.getCount();
        if (hudPanel != null) {
            cursorIndex = background.firstLine - 1 + eventCount;
            hudPanel.setText((String) null);
        }
    }

    public final void advanceLine() {
        eventCount++;
        cursorIndex++;
        dirty3 = true;
        if (fontHeight2 == 30) {
            pendingAction = 1;
        }
    }

    // appends a value to a ring buffer that grows by 10 when full
    private void enqueueEvent(int value) {
        if (pendingEvents == 0) {
            comboTable = new int[10];
            bestScore2 = 0;
            musicIndex = 0;
        }
        int length = comboTable.length;
        if (pendingEvents == length) {
            int[] grown = new int[length + 10];
            int tail = length - bestScore2;
            length += 10;
            System.arraycopy(comboTable, bestScore2, grown, 0, tail);
            System.arraycopy(comboTable, 0, grown, tail, bestScore2);
            comboTable = grown;
            bestScore2 = 0;
        }
        int slot = (bestScore2 + pendingEvents) % length;
        comboTable[slot] = value;
        pendingEvents++;
        musicIndex++;
    }

    private void updateControls() {
        if (engine.cachedLevel.isFinished()) {
            LevelScene.setSharedMode(3);
            setPhase(1);
        }
        if (isIdle()) {
            shotCount = 0;
            elapsed = 0;
            int left = boardSprite.x;
            int right = left + boardSprite.width;
            int bottom = clock2.getBottom() - 5 - bonusSprite.getSpanHeight(16);
            // place the four buttons around the board
            placeButton(0, left, bottom - bonusSprite.offsetY[0]);
            placeButton(1, right - bonusSprite.getSpanWidth(17) - bonusSprite.offsetX[6], bottom - bonusSprite.offsetY[0]);
            int middle = bottom - (bottom - boardSprite.y >> 2);
            placeButton(2, right - bonusSprite.getSpanWidth(18) - bonusSprite.offsetX[7], middle - (bonusSprite.getSpanHeight(18) >> 1) - bonusSprite.offsetY[7]);
            placeButton(3, left - bonusSprite.offsetX[8], middle - (bonusSprite.getSpanHeight(19) >> 1) - bonusSprite.offsetY[8]);
            updateButton(0);
            updateButton(1);
        }
        setState(2);
    }

    public final void tickAnimation(boolean alive) {
        if (animFrames>0)
        {
        if (isIdle()&&animFrames==engine.cachedLevel.posX-1) setPhase(0);
        animFrames = Math.max(animFrames-1,0);
        Cell cell;
            cell=animator.getCell(engine.cachedLevel.baseIndex,0,1);
            animator.activeSlot=cell.slot;
        } else if (alive) { setState(3); }
    }

    public final void keyPressed(int keyCode) {
        // '#' starts collecting typed keys, which are matched against the code list
        if (keyCode == 35) {
            textBuffer = new StringBuffer();
        }
        if (textBuffer != null) {
            if (textBuffer.length() < fontSize && keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
                textBuffer.append((char) keyCode);
                int indexOf = listItems.indexOf(textBuffer.toString());
                if (indexOf != -1) {
                    textBuffer = null;
                    pendingCommand = indexOf;
                }
            } else {
                textBuffer = null;
            }
        }
        System.currentTimeMillis();
        setKeyFlag(keyCode, 1);
    }

    private void buildStatusLines() {
        menuLines = (char[][]) null;
        TextRenderer textFont;
        char[] text;
        int width;
        char[][] args;
        switch (pendingAction) {
            case 1:
                args = (char[][]) null;
                textFont = this.font;
                text = TextRenderer.getText(65704);
                width = this.canvasWidth;
                break;
            default:
                dialogLines[0] = new StringBuffer().append("").append(parentCanvas.engine.getEntry(currentCount)).toString().toCharArray();
                textFont = this.font;
                text = TextRenderer.getText(65702);
                width = this.canvasWidth;
                args = dialogLines;
                break;
        }
        menuLines = wrapText(textFont, text, width, args);
    }

    public final void loadGame() {
        byte[] data = readRecord("a");
        if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            try {
                nameText = in.readUTF().toCharArray();
                int count = in.readInt();
                frameNames = new char[count][];
                setHighScoreValues(new int[count]);
                for (int k = 0; k < count; k++) {
                    frameNames[k] = in.readUTF().toCharArray();
                    frameIndices[k] = in.readInt();
                }
                bestScore = in.readInt();
                currentSlot = in.readByte();
                iconChars = in.readUTF().toCharArray();
                setDialogTarget(in.readInt(), in.readInt());
                int savedDelay = in.readInt();
                int savedHits = in.readInt();
                delay = savedDelay;
                hitCount = savedHits;
                fontHeight2 = in.readInt();
                difficulty = Math.min(fontHeight2, 29);
                for (int k = 0; k < board.values.length; k++) { board.setValue(k, in.readInt()); }
                for (int k = 0; k < board.flags.length; k++) { board.setFlag(k, in.readBoolean()); }
                exiting = in.readBoolean();
                bonusCollected = in.readBoolean();
                score = in.readInt();
                for (int k = 0; k < 13; k++) { setFlag(k, 1, in.readBoolean()); }
                for (int k = 0; k < 13; k++) { setFlag(k, 2, in.readBoolean()); }
            } catch (Exception ex) {
            } finally {
                try { in.close(); } catch (Exception ex) { }
            }
        }
        loaded2 = true;
    }

    private static boolean writeRecordDummyGuard() { return false; }

    public static boolean writeRecord(byte[] data, String name) {
                RecordStore store;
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
        if (slot>4||!loaded2) return false;
        ByteArrayOutputStream arr = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(arr);
        boolean result = false;
        try {
            data.writeUTF(new String(nameText));
            int n = (frameIndices == null)
                ? 0
                : frameIndices.length;
            data.writeInt(n);
            for (int k=0; k<((frameIndices == null)
                        ? 0
                        : frameIndices.length); k++) {
                data.writeUTF(new String(frameNames[k]));
                data.writeInt(frameIndices[k]);
            }

            data.writeInt(bestScore);
            data.writeByte(currentSlot);
            data.writeUTF(new String(getShortName(false)));
            data.writeInt(bet);
            data.writeInt(creditsLeft);
            data.writeInt(getIndex(true));
            data.writeInt(hitCount);
            data.writeInt(fontHeight2);
            for (int k=0; k<board.values.length; k++) { data.writeInt(board.getValue(k)); }
            for (int k=0; k<board.flags.length; k++) { data.writeBoolean(board.getFlag(k)); }
            data.writeBoolean(exiting);
            data.writeBoolean(bonusCollected);
            data.writeInt(score);
            for (int k=0; k<13; k++) { data.writeBoolean(isFlagSet(k,1)); }
            for (int k=0; k<13; k++) { data.writeBoolean(isFlagSet(k,2)); }
            data.flush();
            result=writeRecord(arr.toByteArray(),"a");
        } catch (Exception ex) { result = false; } finally {
                    try { data.close(); } catch (Exception ex) { }
                    }
        return result;
    }

        public final boolean saveSettings(int slot) {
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
        synchronized (renderLock) {
        if (pendingCode==1) pendingCode=3; else if (pendingCode!=3) { pendingCode=0; renderLock.notifyAll(); }
        }
    }

    public final void startThread() {
        synchronized (renderLock) {
        if (gameThread!=null||!running) signalWait(); else { pendingCode=0; gameThread=new Thread(this); gameThread.start(); }
        }
    }

    public final void drawText(Graphics g,
            TextRenderer f, int from, int until, int x, int y, int verticalGap, int align)
    { f.draw(g,from,until,x,y,verticalGap,align); }

    public final void drawSprites(Graphics g,
            LevelScene c, int sliceA, int pos, int sliceB,
            int x, int y, int iter, int align) {
                                int k = c.getSpanWidth(sliceA);
                if (sliceA!=-1)
                { drawTiled(g,c,sliceA,x-k,y,k,align); }
                drawTiled(g,c,pos,x,y,iter,align); k=sliceB;
                                if (sliceB!=-1)
                {drawTiled (g,c,sliceB ,x+iter,y,c.
                 getSpanWidth (k ),align ); }
    }

}
