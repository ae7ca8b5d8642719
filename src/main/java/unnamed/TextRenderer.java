package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * One class with several roles, told apart by the constructor:
 * <ul>
 * <li>(MainCanvas, int): the pool of moving objects that MarbleBoard, ActionPicker and Board extend;
 * (MainCanvas, int, boolean): the pool of the two side bouncers (SphereEffect) and their sprites;</li>
 * <li>(int, boolean): a font, drawn with the phone's own fonts;</li>
 * <li>(String): a PNG image;</li>
 * <li>(String, boolean): an animation sequence, filled by LevelScene's .ani loader;</li>
 * <li>(boolean): a menu or dialog screen;</li>
 * <li>(): the listener that hands the online client's callbacks on to the canvas on the game thread.</li>
 * </ul>
 * The statics hold the texts (/text_.utf8), the languages, the number format and resource reading.
 */
public class TextRenderer implements ActionHandler {

    // ---- pool ------------------------------------------------------------------------------------------------

    public MainCanvas canvas;
    /** The active objects: actors[0 .. actorCount-1]. */
    public RandomMotion[] actors;
    /**
     * actors[actorCount] and beyond are null.
     */
    public int actorCount;
    /** Bouncer role: the sprites of the two bouncers, loaded from MarbleBoard.bouncerPaths. */
    public LevelScene[] sprites;
    /**
     * The length of actors, released and free.
     */
    private int capacity;
    /** Released objects that are still in actors until compact(). */
    private RandomMotion[] released;
    private int releasedCount;
    /** Objects that compact() took out of actors, ready for acquire(). */
    private RandomMotion[] free;
    private int freeCount;

    // ---- font ------------------------------------------------------------------------------------------------

    private static final String[] FONT_NAMES = {"/shared", "/story", "/topbar", "/timer", "/score"};
    /**
     * Parallel to FONT_NAMES, as are FONT_STYLES and FONT_COLORS: one entry per font index.
     */
    private static final int[] FONT_SIZES = {Font.SIZE_SMALL, Font.SIZE_SMALL, Font.SIZE_SMALL, Font.SIZE_MEDIUM,
            Font.SIZE_MEDIUM};
    private static final int[] FONT_STYLES = {Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_BOLD, Font.STYLE_BOLD,
            Font.STYLE_BOLD};
    /** The bitmap fonts had their own colours; the light ones get a dark shadow so they read on any background. */
    private static final int[] FONT_COLORS = {0x000000, 0xFFFFFF, 0xFFFFFF, 0xFFFF00, 0xFFFFFF};
    /** Font id (Integer) -> index into FONT_NAMES, as loadFonts registered it. */
    private static Hashtable fontTable = new Hashtable();
    private Font font;
    private int fontColor;
    /**
     * True for every colour but black.
     */
    private boolean fontShadow;

    // ---- image -----------------------------------------------------------------------------------------------

    private Image image;

    // ---- animation sequence ------------------------------------------------------------------------------------

    public String name;
    /** Milliseconds per frame. */
    public int defaultSpeed;
    /** What happens after the last frame (LevelScene.advanceFrame). */
    public int mode;
    public int[] frameIndices;

    // ---- menu / dialog -----------------------------------------------------------------------------------------

    /** getParams()/applyParams(): 0 id, 1 style (type | flags), 2 selection, 3 highlight, 4 visible rows,
     * 5 timeout, 6 blink interval (-1: none). */
    private int[] params;
    private int id;
    private int style;
    private int selection;
    private int highlight;
    private int visibleRows;
    private int scroll;
    private int offset;
    private int timeout;
    private int blinkInterval;
    private char[][] titleLines;
    private char[][] bodyLines;
    private char[] primaryLabel;
    private int primaryTarget;
    private char[] secondaryLabel;
    private int secondaryTarget;
    private char[][][] items;
    private int[] values;
    private int[] actions;
    private Object data;

    // ---- listener --------------------------------------------------------------------------------------------

    /** Calls from the client's thread, each {int[]{kind, requestId, codeOrCount}, Object, Object}, replayed by dispatchCalls. */
    private Vector calls;

    // ---- statics: texts, languages, number format ----------------------------------------------------------

    private static String textPath = "/text_.utf8";
    /** Text id of soft-key label 0; loadText(i) is the label i. */
    private static final int LABEL_BASE = 196608;
    /** Text id (Integer) -> char[] of the loaded language (loadedLanguage; -1: the default one). */
    private static Hashtable texts;
    private static String[] languageCodes;
    private static String[] languageNames;
    /** The language chosen by the player, -1 while none is chosen. */
    private static int languageIndex = -1;
    /**
     * The argument readTexts last got (-1 included), not the language it resolved to; it is
     * compared with languageIndex.
     */
    private static int loadedLanguage = -1;
    private static int loadState;
    /** formatNumber: the pattern's characters that are kept for values >= 0 ... */
    public static char[] positivePrefix = {};
    /** ... and for values < 0. */
    public static char[] negativePrefix = {'-'};

    // ======== constructors ========

    /** The listener. */
    public TextRenderer() {
        // The listener's queue; post() and dispatchCalls() lock on it.
        this.calls = new Vector();
    }

    /** A menu or dialog screen. */
    public TextRenderer(boolean dialog) {
        // Seven slots, in the layout the params field gives.
        this.params = new int[7];
        this.selection = 0;
        this.highlight = -1;
        this.timeout = -1;
        this.blinkInterval = -1;
        // -3: no target for either soft key.
        this.primaryTarget = -3;
        this.secondaryTarget = -3;
    }

    /** An image from a PNG resource. */
    public TextRenderer(String path) {
        try {
            this.image = Image.createImage(path);
        } catch (IOException e) {
            // An unreadable image becomes an unchecked exception with the path in its message.
            throw new IllegalArgumentException("image " + path + ": " + e.getMessage());
        }
    }

    /** An animation sequence. */
    public TextRenderer(String name, boolean sequence) {
        this.name = name;
    }

    /** A font, as loadFonts registered the id. */
    public TextRenderer(int fontId, boolean bitmap) {
        Integer index = (Integer) fontTable.get(new Integer(fontId));
        // An id that loadFonts did not register gets index 0 (/shared).
        int i = index != null ? index.intValue() : 0;
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, FONT_STYLES[i], FONT_SIZES[i]);
        this.fontColor = FONT_COLORS[i];
        this.fontShadow = this.fontColor != 0;
    }

    /** The pool base of MarbleBoard, ActionPicker and Board. */
    public TextRenderer(MainCanvas canvas, int capacity) {
        this.canvas = canvas;
        this.capacity = capacity;
    }

    /** The pool of the two side bouncers. */
    public TextRenderer(MainCanvas canvas, int capacity, boolean bouncers) {
        this(canvas, capacity);
        this.sprites = new LevelScene[2];
    }

    // ======== pool ========

    /** Empties the pool. The subclasses' initSprites start with it. */
    public void initialize() {
        // New arrays, so whatever the pool held is dropped. No pool method works before this.
        this.actors = new RandomMotion[this.capacity];
        this.actorCount = 0;
        this.released = new RandomMotion[this.capacity];
        this.releasedCount = 0;
        this.free = new RandomMotion[this.capacity];
        this.freeCount = 0;
    }

    /** The bouncer pool: empties it and makes the two SphereEffects and their sprites. */
    public void init() {
        this.initialize();
        if (this.sprites != null) {
            for (int side = 0; side < this.sprites.length; ++side) {
                // One SphereEffect per side, so the bouncers are actors 0 and 1.
                this.actors[this.actorCount++] = new SphereEffect(this);
                String path = MarbleBoard.bouncerPaths[side];
                LevelScene assets = new LevelScene(this.canvas, false, false, false);
                assets.readLevelAsset(path + ".png", path + ".dat", path + ".ani");
                this.sprites[side] = new LevelScene(assets);
                this.sprites[side].selectSequence("sphere");
            }
        }
    }

    /** A released object to use again, or null; the caller appends it to actors. */
    public RandomMotion acquire() {
        if (this.freeCount > 0) {
            RandomMotion object = this.free[--this.freeCount];
            // The slot is cleared so the free list keeps no stale reference.
            this.free[this.freeCount] = null;
            return object;
        }
        return null;
    }

    /** Marks the object released; compact() takes it out of actors. */
    public void release(RandomMotion object) {
        // A second release of the same object is ignored, so released (capacity long) fills only
        // with distinct objects.
        for (int i = 0; i < this.releasedCount; ++i) {
            if (this.released[i] == object) {
                return;
            }
        }
        // An object that is not in actors is dropped by compact() without going to the free list.
        this.released[this.releasedCount++] = object;
    }

    /** Takes the released objects out of actors, keeping the order of the rest, and keeps them for acquire(). */
    public void compact() {
        for (int r = 0; r < this.releasedCount; ++r) {
            RandomMotion object = this.released[r];
            this.released[r] = null;
            for (int i = 0; i < this.actorCount; ++i) {
                if (this.actors[i] == object) {
                    // Shifting keeps the update and draw order of the rest.
                    System.arraycopy(this.actors, i + 1, this.actors, i, this.actorCount - i - 1);
                    this.actors[--this.actorCount] = null;
                    // An object beyond the free list's room is not kept.
                    if (this.freeCount < this.free.length) {
                        this.free[this.freeCount++] = object;
                    }
                    break;
                }
            }
        }
        this.releasedCount = 0;
    }

    /** Moves every object one step of the given length (16.16). */
    public void stepMovement(int step) {
        for (int i = 0; i < this.actorCount; ++i) {
            this.actors[i].advance(step);
        }
    }

    /** Takes every object back to the given part (16.16) of its last step: the time of the first hit. */
    public void advance(int part) {
        for (int i = 0; i < this.actorCount; ++i) {
            this.actors[i].interpolate(part);
        }
    }

    /** Releases every object. */
    public void resetToDefault() {
        // The loop only marks the objects; removing them afterwards matters because compact()
        // shifts actors.
        for (int i = 0; i < this.actorCount; ++i) {
            this.release(this.actors[i]);
        }
        this.compact();
    }

    /** Bouncers: plays their animations. */
    public void update() {
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.length; ++i) {
                this.sprites[i].advanceFrame(false);
            }
        }
    }

    /** Bouncers: draws each enabled one in its box. */
    public void draw(Graphics graphics) {
        if (this.sprites != null) {
            int left = this.canvas.getViewOffsetX();
            for (int i = 0; i < this.actorCount; ++i) {
                SphereEffect bouncer = (SphereEffect) this.actors[i];
                if (bouncer.enabled) {
                    // Subtraction binds tighter than >>, so this is the box's left edge in 16.16,
                    // then in pixels.
                    int x = (bouncer.currX - bouncer.halfWidth >> 16) + left;
                    int y = bouncer.currY - bouncer.halfHeight >> 16;
                    // A flipped bouncer takes sprite 0, the other one sprite 1.
                    this.sprites[bouncer.flipped ? 0 : 1].drawCurrent(graphics, x, y);
                }
            }
        }
    }

    // ======== font ========

    /** Forgets the registered fonts. */
    public static void resetFonts() {
        fontTable = new Hashtable();
    }

    /** Registers the font ids under the font name (/shared, /story, /topbar, /timer, /score). */
    public static void loadFonts(int[] ids, String prefix) {
        int index = 0;
        // A name that matches none registers the ids under index 0.
        for (int i = 0; i < FONT_NAMES.length; ++i) {
            if (FONT_NAMES[i].equals(prefix)) {
                index = i;
            }
        }
        for (int i = 0; i < ids.length; ++i) {
            // An id registered again takes the newer font.
            fontTable.put(new Integer(ids[i]), new Integer(index));
        }
    }

    /** Font: the line height; image: the height. */
    public int getHeight() {
        // The image role has an image; the font role has a Font and no image.
        if (this.image != null) {
            return this.image.getHeight();
        }
        return this.font.getHeight();
    }

    public int charsWidth(char[] chars, int offset, int length) {
        return this.font.charsWidth(chars, offset, length);
    }

    public void drawChars(Graphics graphics, char[] chars, int offset, int length, int x, int y, int anchor) {
        // MIDP text anchors do not take VCENTER, so y moves up half a line and TOP is used
        // instead.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.font.getHeight() >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        // Anchor 0 means TOP | LEFT. Any other anchor needs one vertical and one horizontal bit,
        // so a missing one is filled in.
        if (anchor != 0) {
            if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
                anchor |= Graphics.TOP;
            }
            if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
                anchor |= Graphics.LEFT;
            }
        }
        // The colour and font are put back at the end, so the caller's Graphics state is
        // unchanged.
        int color = graphics.getColor();
        Font previous = graphics.getFont();
        graphics.setFont(this.font);
        if (this.fontShadow) {
            // A black copy 1 px right and down, drawn first so the text covers it.
            graphics.setColor(0);
            graphics.drawChars(chars, offset, length, x + 1, y + 1, anchor);
        }
        graphics.setColor(this.fontColor);
        graphics.drawChars(chars, offset, length, x, y, anchor);
        graphics.setColor(color);
        graphics.setFont(previous);
    }

    public void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        this.drawChars(graphics, text.toCharArray(), 0, text.length(), x, y, anchor);
    }

    // ======== image ========

    public int getWidth() {
        return this.image.getWidth();
    }

    /** As Image.getRGB. */
    public void readPixels(int[] rgb, int offset, int scanLength, int x, int y, int width, int height) {
        this.image.getRGB(rgb, offset, scanLength, x, y, width, height);
    }

    /** Draws pixels of this image's size (as readPixels read them) with alpha. */
    public void drawPixels(Graphics graphics, int[] rgb, int x, int y) {
        int width = this.image.getWidth();
        graphics.drawRGB(rgb, 0, width, x, y, width, this.image.getHeight(), true);
    }

    /** Draws the region (sx, sy, width, height) of the image with its top left corner at (dx, dy). */
    public void draw(Graphics graphics, int sx, int sy, int width, int height, int dx, int dy) {
        // Clipped to the image, because drawRegion rejects a region past the source's edge. A
        // negative sx or sy draws nothing.
        width = Math.min(width, this.image.getWidth() - sx);
        height = Math.min(height, this.image.getHeight() - sy);
        if (sx >= 0 && sy >= 0 && width > 0 && height > 0) {
            graphics.drawRegion(this.image, sx, sy, width, height, Sprite.TRANS_NONE, dx, dy,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public void draw(Graphics graphics, int x, int y, int anchor) {
        graphics.drawImage(this.image, x, y, anchor);
    }

    // ======== menu / dialog ========

    /** The params block (see the field); applyParams() takes back what the caller put in it. */
    public int[] getParams() {
        this.params[0] = this.id;
        this.params[1] = this.style;
        this.params[2] = this.selection;
        this.params[3] = this.highlight;
        this.params[4] = this.visibleRows;
        this.params[5] = this.timeout;
        this.params[6] = this.blinkInterval;
        return this.params;
    }

    public void applyParams() {
        this.id = this.params[0];
        this.style = this.params[1];
        this.selection = this.params[2];
        this.highlight = this.params[3];
        this.visibleRows = this.params[4];
        this.timeout = this.params[5];
        this.blinkInterval = this.params[6];
    }

    public int getId() {
        return this.id;
    }

    public void setScreenId(int id) {
        this.id = id;
    }

    /** The screen type: 1 list, 2 text, 4 and 8 text entry, 16/32/64 picture, 128 scores, 256, 512, 1024. */
    public int getType() {
        // The low 11 bits.
        return this.style & 2047;
    }

    /** The type with its flags (2048 and up). */
    public int getFlags() {
        return this.style;
    }

    public void setTitleLines(char[][] lines) {
        this.titleLines = lines;
    }

    public char[][] getTitleLines() {
        return this.titleLines;
    }

    /** The lines under the title (shown with flag 131072). */
    public void setBodyLines(char[][] lines) {
        this.bodyLines = lines;
    }

    public char[][] getBodyLines() {
        return this.bodyLines;
    }

    /** The left soft key: its label and its target (-3 none, -2 select, -1 the canvas decides, else a screen). */
    public void setPrimaryLabel(char[] label, int target) {
        this.primaryLabel = label;
        this.primaryTarget = target;
    }

    public void setSecondaryLabel(char[] label, int target) {
        this.secondaryLabel = label;
        this.secondaryTarget = target;
    }

    public char[] getPrimaryLabel() {
        return this.primaryLabel;
    }

    public char[] getSecondaryLabel() {
        return this.secondaryLabel;
    }

    /** The target of the soft key with this label, -3 if no key has it. */
    public int findKey(char[] label) {
        // Compared by reference: only the very array given to setPrimaryLabel or setSecondaryLabel
        // matches.
        if (label == this.primaryLabel) {
            return this.primaryTarget;
        }
        if (label == this.secondaryLabel) {
            return this.secondaryTarget;
        }
        return -3;
    }

    /** Makes room for count items. */
    public void setCount(int count) {
        // Items stay null until setLabel fills them, and the selection goes back to the first.
        this.items = new char[count][][];
        this.values = new int[count];
        this.actions = new int[count];
        this.selection = 0;
    }

    /** Item i: its lines and its value. */
    public void setLabel(int i, char[][] lines, int value) {
        this.items[i] = lines;
        this.values[i] = value;
    }

    /** Item i: the screen it leads to (-3 none, -1 the canvas decides). */
    public void setAction(int i, int target) {
        this.actions[i] = target;
    }

    public char[][][] getItems() {
        return this.items;
    }

    public int[] getActions() {
        return this.actions;
    }

    public int getItemCount() {
        return this.items != null ? this.items.length : 0;
    }

    /** The lines of all items. */
    public int getTotalLines() {
        int lines = 0;
        for (int i = 0; i < this.getItemCount(); ++i) {
            lines += this.items[i].length;
        }
        return lines;
    }

    /** The first line of the selected item. */
    public int getSelectedLine() {
        int line = 0;
        // Also bounded by the item count, so a selection past the end gives the total.
        for (int i = 0; i < this.selection && i < this.getItemCount(); ++i) {
            line += this.items[i].length;
        }
        return line;
    }

    public int getSelection() {
        return this.selection;
    }

    public void setSelection(int selection) {
        this.selection = selection;
    }

    public int getSelectedValue() {
        return this.values[this.selection];
    }

    /** The canvas calls it for the DOWN key (and 8): the next item. */
    public void selectNext() {
        int count = this.getItemCount();
        if (count > 0) {
            // Wraps: with 3 items, 2 goes to 0.
            this.selection = (this.selection + 1) % count;
        }
    }

    /** The canvas calls it for the UP key (and 2): the item before. */
    public void selectPrevious() {
        int count = this.getItemCount();
        if (count > 0) {
            // Adding count keeps the sum positive: with 3 items, 0 goes to 2.
            this.selection = (this.selection + count - 1) % count;
        }
    }

    public void setHighlight(int highlight) {
        this.highlight = highlight;
    }

    public void setVisibleRows(int rows) {
        this.visibleRows = rows;
    }

    public void setScroll(int scroll) {
        this.scroll = scroll;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** After this many ms the canvas leaves the screen (-1: never). */
    public void setTimeout(int ms) {
        this.timeout = ms;
    }

    public int getTimeout() {
        return this.timeout;
    }

    /** Every this many ms the canvas blinks or counts down (-1: never). */
    public void setBlinkInterval(int ms) {
        this.blinkInterval = ms;
    }

    public int getBlinkInterval() {
        return this.blinkInterval;
    }

    /** Clears the items, the params and the timers. */
    public void resetDialog() {
        // The selection, highlight, title, body and soft-key labels are kept.
        this.items = null;
        this.values = null;
        this.actions = null;
        this.id = 0;
        this.style = 0;
        this.visibleRows = 0;
        this.timeout = -1;
        this.blinkInterval = -1;
        this.data = null;
    }

    // ======== listener ========

    /** Hands the queued calls on to the canvas; the game calls it each frame on its own thread. */
    public void dispatchCalls(MainCanvas canvas) {
        // The canvas to call is set here, on the game thread.
        this.canvas = canvas;
        while (true) {
            Object[] call;
            // The lock is held only to take one call, so the client threads can post while the
            // canvas handles one. Calls run in the order they were posted.
            synchronized (this.calls) {
                if (this.calls.size() == 0) {
                    return;
                }
                call = (Object[]) this.calls.elementAt(0);
                this.calls.removeElementAt(0);
            }
            int[] header = (int[]) call[0];
            int requestId = header[1];
            int codeOrCount = header[2];
            switch (header[0]) {
                case 0:
                    canvas.onNameReceived(requestId, (String) call[1]);
                    break;
                case 1:
                    canvas.onProfileFailed(requestId, codeOrCount);
                    break;
                case 2:
                    canvas.onLoggedIn(requestId, (String) call[1], (String) call[2]);
                    break;
                case 3:
                    canvas.onLoginFailed(requestId, (String) call[1], codeOrCount);
                    break;
                case 4:
                    canvas.onScoreSubmitted(requestId, codeOrCount, (String) call[1]);
                    break;
                case 5:
                    canvas.onScoreResubmitted(requestId, codeOrCount, (String) call[1]);
                    break;
                case 6:
                    canvas.onRated(requestId, codeOrCount);
                    break;
                case 7:
                    canvas.onRateFailed(requestId);
                    break;
                case 8:
                    canvas.onLeaderboardFailed(requestId);
                    break;
                case 9:
                    canvas.onStatusFailed(requestId);
                    break;
                case 10:
                    canvas.onSubmitFailed(requestId);
                    break;
                case 11:
                    canvas.onLeaderboard(requestId, (LevelScene) call[1], (String) call[2], codeOrCount);
                    break;
                // Kind 12, onStatus.
                default:
                    canvas.onStatus(requestId, (String[]) call[1]);
                    break;
            }
        }
    }

    private void post(int kind, int requestId, int codeOrCount, Object first, Object second) {
        synchronized (this.calls) {
            // The header is {kind, requestId, codeOrCount}, the layout dispatchCalls reads.
            this.calls.addElement(new Object[]{new int[]{kind, requestId, codeOrCount}, first, second});
        }
    }

    public void onNameReceived(int id, String name) {
        this.post(0, id, 0, name, null);
    }

    public void onProfileFailed(int id, int code) {
        this.post(1, id, code, null, null);
    }

    public void onLoggedIn(int id, String name, String message) {
        this.post(2, id, 0, name, message);
    }

    public void onLoginFailed(int id, String text, int code) {
        this.post(3, id, code, text, null);
    }

    public void onScoreSubmitted(int id, int code, String message) {
        this.post(4, id, code, message, null);
    }

    public void onScoreResubmitted(int id, int code, String message) {
        this.post(5, id, code, message, null);
    }

    public void onRated(int id, int code) {
        this.post(6, id, code, null, null);
    }

    public void onRateFailed(int id) {
        this.post(7, id, 0, null, null);
    }

    public void onLeaderboardFailed(int id) {
        this.post(8, id, 0, null, null);
    }

    public void onStatusFailed(int id) {
        this.post(9, id, 0, null, null);
    }

    public void onSubmitFailed(int id) {
        this.post(10, id, 0, null, null);
    }

    public void onLeaderboard(int id, LevelScene scores, String message, int count) {
        this.post(11, id, count, scores, message);
    }

    public void onStatus(int id, String[] names) {
        this.post(12, id, 0, names, null);
    }

    // ======== statics: texts ========

    /** The text with this id in the loaded language, or null. */
    public static char[] getText(int id) {
        if (texts == null) {
            // The first use loads the chosen language, or the default one.
            readTexts(languageIndex);
        }
        return (char[]) texts.get(new Integer(id));
    }

    /** Soft-key label i (OK, Cancel, Clear, Back, Continue, Yes, No, More). */
    public static char[] loadText(int i) {
        return getText(LABEL_BASE + i);
    }

    /**
     * Load phase 0 (boot), 1 (menus) or 2 (level): makes sure that the texts of the chosen language (before one is
     * chosen: the default language) are loaded from the text resource. All texts stay loaded in every phase.
     */
    public static void loadTexts(int phase, String path) {
        loadState = phase;
        textPath = path;
        // Reloaded only when the chosen language differs from the loaded one.
        if (texts == null || loadedLanguage != languageIndex) {
            readTexts(languageIndex);
        }
    }

    /**
     * Reads the languages of the text resource and the texts of one of them; -1 means the one that the JAD's
     * UNITYLANGUAGE names, else the first.
     * Format: lines "#LANG code name" start a language, lines "id=text" follow ("\n" is a line break);
     * empty lines and lines starting with "//" are skipped.
     */
    private static void readTexts(int language) {
        String[] lines;
        try {
            // Decoded as UTF-8. A missing resource gives no lines, so there are no languages and
            // every getText is null.
            lines = split(new String(readResource(textPath), "UTF-8"), '\n');
        } catch (IOException e) {
            lines = new String[0];
        }
        Vector codes = new Vector();
        Vector names = new Vector();
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i];
            if (line.startsWith("#LANG ")) {
                line = line.substring(6).trim();
                int space = line.indexOf(' ');
                // "#LANG de Deutsch" gives code "de" and name "Deutsch"; with no space, the code
                // is the name too.
                codes.addElement(space < 0 ? line : line.substring(0, space));
                names.addElement(space < 0 ? line : line.substring(space + 1).trim());
            }
        }
        languageCodes = new String[codes.size()];
        codes.copyInto(languageCodes);
        languageNames = new String[names.size()];
        names.copyInto(languageNames);
        int wanted = language;
        // -1 or any index past the list takes the default language.
        if (wanted < 0 || wanted >= languageCodes.length) {
            wanted = defaultLanguage();
        }
        Hashtable table = new Hashtable();
        int current = -1;
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i];
            if (line.startsWith("#LANG ")) {
                // current counts the #LANG lines, so lines before the first one belong to no
                // language.
                ++current;
            } else if (current == wanted && line.length() > 0 && !line.startsWith("//")) {
                int equals = line.indexOf('=');
                // A line that starts with '=' or has none is skipped, and so is a non-numeric id.
                // A later id overwrites an earlier one.
                if (equals > 0) {
                    try {
                        int id = Integer.parseInt(line.substring(0, equals).trim());
                        // Only the id is trimmed, and the text after the first '=' is kept as it
                        // is: "12=a=b" gives id 12 and text "a=b".
                        table.put(new Integer(id), unescape(line.substring(equals + 1)).toCharArray());
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        texts = table;
        // The argument is stored, not wanted, so -1 stays -1 and matches languageIndex -1.
        loadedLanguage = language;
    }

    /** Splits at c, dropping a byte order mark and carriage returns. */
    private static String[] split(String text, char c) {
        Vector parts = new Vector();
        // A leading byte order mark is skipped.
        int start = text.length() > 0 && text.charAt(0) == '\uFEFF' ? 1 : 0;
        // The <= also yields the part after the last separator: "a\nb\n" makes "a", "b" and "",
        // and "" makes one empty part.
        while (start <= text.length()) {
            int end = text.indexOf(c, start);
            if (end < 0) {
                end = text.length();
            }
            String part = text.substring(start, end);
            if (part.endsWith("\r")) {
                part = part.substring(0, part.length() - 1);
            }
            parts.addElement(part);
            start = end + 1;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Turns each backslash-n into a line break. */
    private static String unescape(String text) {
        StringBuffer result = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            // Only backslash-n is an escape; every other backslash stays.
            if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
                result.append('\n');
                ++i;
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /** The language that the JAD's UNITYLANGUAGE names (e.g. en, de-DE), else 0. */
    private static int defaultLanguage() {
        String wanted = null;
        MIDlet midlet = AppHolder.getMidlet();
        if (midlet != null) {
            wanted = midlet.getAppProperty("UNITYLANGUAGE");
        }
        if (wanted != null) {
            wanted = wanted.trim().toLowerCase();
            for (int i = 0; i < languageCodes.length; ++i) {
                // A prefix match, so "de-de" matches code "de". The first code that matches wins,
                // so the order in the resource decides between "en" and "en-GB".
                if (wanted.startsWith(languageCodes[i].toLowerCase())) {
                    return i;
                }
            }
        }
        return 0;
    }

    private static void readLanguages() {
        if (languageCodes == null) {
            readTexts(languageIndex);
        }
    }

    // ======== statics: languages ========

    public static int languageCount() {
        readLanguages();
        return languageCodes.length;
    }

    public static char[] languageName(int i) {
        readLanguages();
        return languageNames[i].toCharArray();
    }

    /** The chosen language, -1 while none is chosen. */
    public static int getLanguageIndex() {
        return languageIndex;
    }

    /** What the settings record keeps: the chosen language. */
    public static int getStoredSetting() {
        return languageIndex;
    }

    /** Chooses language i (-1: none; the texts are then the default language's) and loads its texts. */
    public static void selectLanguage(int i) {
        readLanguages();
        // An index past the list means no choice.
        if (i >= languageCodes.length) {
            i = -1;
        }
        languageIndex = i;
        // A language that is already loaded is not read again.
        if (texts == null || i != loadedLanguage) {
            readTexts(i);
        }
    }

    /** The code of language i (as the server takes it), or null. */
    public static char[] getLanguageCode(int i) {
        readLanguages();
        if (i < 0 || i >= languageCodes.length) {
            return null;
        }
        return languageCodes[i].toCharArray();
    }

    /** Menus or level. All texts stay loaded, so only the state is kept. */
    public static void setLoadState(int state) {
        loadState = state;
    }

    /** The mark in front of an award: 0 won, 1 not yet. */
    public static char[] checkbox(int glyph) {
        return glyph == 0 ? "[x]".toCharArray() : "[ ]".toCharArray();
    }

    // ======== statics: lines ========

    /** Puts args[0], args[1] ... in place of %1, %2 ... and splits the text at its line breaks. */
    public static char[][] toLines(char[] text, char[][] args) {
        if (text == null) {
            return new char[0][];
        }
        StringBuffer buffer = new StringBuffer(text.length);
        for (int i = 0; i < text.length; ++i) {
            char c = text[i];
            // Only %1 to %9 are replaced; a missing or null argument leaves "%n" as it stands.
            // "Score %1" with {"120"} gives "Score 120".
            if (c == '%' && i + 1 < text.length && text[i + 1] >= '1' && text[i + 1] <= '9') {
                int arg = text[i + 1] - '1';
                if (args != null && arg < args.length && args[arg] != null) {
                    // The argument is inserted without being scanned, so a % in it stays.
                    buffer.append(args[arg]);
                    ++i;
                    continue;
                }
            }
            buffer.append(c);
        }
        String[] parts = split(buffer.toString(), '\n');
        char[][] lines = new char[parts.length][];
        for (int i = 0; i < parts.length; ++i) {
            lines[i] = parts[i].toCharArray();
        }
        return lines;
    }

    /** Breaks each line at spaces (or, for a word too long, inside it) so that it fits maxWidth in the font. */
    public static char[][] wrapLines(TextRenderer font, char[][] lines, int maxWidth) {
        Vector result = new Vector(lines.length);
        for (int lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
            char[] line = lines[lineIndex];
            int start = 0;
            // A maxWidth of 0 or less turns wrapping off.
            while (maxWidth > 0 && font.charsWidth(line, start, line.length - start) > maxWidth) {
                int end = start;
                int space = -1;
                while (end < line.length && font.charsWidth(line, start, end - start + 1) <= maxWidth) {
                    if (line[end] == ' ') {
                        space = end;
                    }
                    ++end;
                }
                // A space right after the fitting part is the cleanest break.
                if (end < line.length && line[end] == ' ') {
                    space = end;
                }
                // The break is the last space after start, else the fitting length, but at least
                // one character so the loop always moves on.
                int cut = space > start ? space : Math.max(end, start + 1);
                result.addElement(copy(line, start, cut));
                start = cut;
                // Spaces at a break are dropped so that no line starts with them.
                while (start < line.length && line[start] == ' ') {
                    ++start;
                }
            }
            // The rest of the line, which fits; an empty line stays an empty line.
            result.addElement(copy(line, start, line.length));
        }
        char[][] wrapped = new char[result.size()][];
        result.copyInto(wrapped);
        return wrapped;
    }

    private static char[] copy(char[] chars, int from, int to) {
        char[] part = new char[to - from];
        System.arraycopy(chars, from, part, 0, to - from);
        return part;
    }

    // ======== statics: resources ========

    public static DataInputStream openStream(String path) throws IOException {
        InputStream stream = TextRenderer.class.getResourceAsStream(path);
        if (stream == null) {
            // getResourceAsStream gives null for a missing resource; turning that into an
            // IOException leaves callers one failure path.
            throw new IOException("no resource " + path);
        }
        return new DataInputStream(stream);
    }

    public static byte[] readResource(String path) throws IOException {
        InputStream stream = openStream(path);
        try {
            return readStream(stream);
        } finally {
            // Closed even when reading fails.
            stream.close();
        }
    }

    public static byte[] readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = stream.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
