/*
 * Runs each online request on a thread of its own. Each public request method calls start, which
 * copies the request's kind, number, two strings and listener into a new worker DialogHandler that
 * points back to the instance it came from. run() then makes the matching blocking MarbleBoard
 * call and passes the result to one listener callback, unless close() was called on the
 * originating instance in the meantime. Every callback gets the request kind as its id.
 */
package unnamed;

import java.io.DataInputStream;

/*===============================================

 Class: DialogHandler
 The online client. Each request runs on a thread
 of its own through MarbleBoard's HTTP helpers;
 its answer goes to the listener's callbacks
 (ActionHandler). The id each callback gets is
 the request's kind.

===============================================*/

public final class DialogHandler implements Runnable {

    /**
     * The request kinds; run() switches on them, and each callback receives one as its id.
     */
    private static final int LOGIN = 0;
    private static final int PROFILE = 1;
    private static final int RATE = 2;
    private static final int SUBMIT = 3;
    private static final int RESUBMIT = 4;
    private static final int LEADERBOARD = 5;
    private static final int STATUS = 6;

    // LookupUserProp keys: the player's registered name, the names the server lists
    private static final String NAME_KEY = "nickname";
    private static final String STATUS_KEY = "status";

    // rows asked for the leaderboard
    private static final int RANK_ROWS = 10;

    /**
     * Set only on the instance that requests start from; workers read it through owner, and
     * volatile makes a close() from another thread visible to them.
     */
    private volatile boolean closed;

    /**
     * The instance built by the public constructor is its own owner; each worker points to that
     * instance, so they all share one closed flag.
     */
    private DialogHandler owner;

    private int command;

    /**
     * Depending on command: the score, the rating, or the first leaderboard row to ask for.
     */
    private int number;

    /**
     * Depending on command: the login name, the rating comment, or the board name.
     */
    private String text;

    /**
     * The login password or the extra value sent with a submitted score.
     */
    private String extra;

    private ActionHandler listener;

    public DialogHandler() {
        this.owner = this;
    }

    private DialogHandler(DialogHandler owner, int command, int number, String text, String extra, ActionHandler listener) {
        this.owner = owner;
        this.command = command;
        this.number = number;
        this.text = text;
        this.extra = extra;
        this.listener = listener;
    }

    // Registers the name (SPR: with its password), or logs in with it.
    public final void login(String name, String password, ActionHandler listener) {
        this.start(LOGIN, 0, name, password, listener);
    }

    // Asks the server for the player's registered name.
    public final void requestProfile(ActionHandler listener) {
        this.start(PROFILE, 0, null, null, listener);
    }

    // Rates the game.
    public final void rateGame(int rating, String comment, ActionHandler listener) {
        this.start(RATE, rating, comment, null, listener);
    }

    public final void submitScore(int score, String board, String extra, ActionHandler listener) {
        this.start(SUBMIT, score, board, extra, listener);
    }

    // Sends a stored score again.
    public final void resubmitScore(int score, String board, ActionHandler listener) {
        this.start(RESUBMIT, score, board, null, listener);
    }

    public final void fetchLeaderboard(String board, int first, ActionHandler listener) {
        this.start(LEADERBOARD, first, board, null, listener);
    }

    public final void requestStatus(ActionHandler listener) {
        this.start(STATUS, 0, null, null, listener);
    }

    // Drops the answer of the request under way.
    public final void close() {
        this.closed = true;
    }

    private void start(int command, int number, String text, String extra, ActionHandler listener) {
        // Each request gets a fresh worker and thread, so several can run at once and their
        // callbacks may arrive in any order.
        new Thread(new DialogHandler(this, command, number, text, extra, listener)).start();
    }

    public final void run() {
        StringBuffer reply = new StringBuffer();
        ActionHandler listener = this.listener;
        int code;
        switch (this.command) {
            case LOGIN:
                code = MarbleBoard.registerUser(this.text, this.extra, reply);
                // The check comes after the blocking call, so close() drops the answer but not the
                // request itself.
                if (this.owner.closed) {
                    return;
                }
                // Only a positive code counts as a login; zero or below hands the server's reply
                // text and the code to the failure callback.
                if (code > 0) {
                    listener.onLoggedIn(LOGIN, this.text, reply.toString());
                } else {
                    listener.onLoginFailed(LOGIN, reply.toString(), code);
                }
                return;
            case PROFILE:
                code = MarbleBoard.lookupUserProp(NAME_KEY, reply);
                if (this.owner.closed) {
                    return;
                }
                // A positive code with an empty reply still counts as a failure.
                if (code > 0 && reply.length() > 0) {
                    listener.onNameReceived(PROFILE, reply.toString());
                } else {
                    listener.onProfileFailed(PROFILE, code);
                }
                return;
            case RATE:
                code = MarbleBoard.rateGame(this.number, this.text);
                if (this.owner.closed) {
                    return;
                }
                if (code > 0) {
                    listener.onRated(RATE, code);
                } else {
                    listener.onRateFailed(RATE);
                }
                return;
            case SUBMIT:
                code = MarbleBoard.addHighScore(this.number, this.text, this.extra, reply);
                if (this.owner.closed) {
                    return;
                }
                // Unlike login, rating and status, a submit treats code 0 as stored.
                if (code >= 0) {
                    listener.onScoreSubmitted(SUBMIT, code, reply.toString());
                } else {
                    listener.onSubmitFailed(SUBMIT);
                }
                return;
            case RESUBMIT:
                // a failure keeps the score stored for the next try
                code = MarbleBoard.addHighScore(this.number, this.text, null, reply);
                // There is no failure callback here; on a failure or a close nothing is reported.
                if (!this.owner.closed && code >= 0) {
                    listener.onScoreResubmitted(RESUBMIT, code, reply.toString());
                }
                return;
            case LEADERBOARD: {
                DataInputStream input = MarbleBoard.getHighScore(this.number, RANK_ROWS, this.text);
                LevelScene scores = new LevelScene();
                // A missing stream becomes -1 and takes the failure branch; otherwise readHeader's
                // result is passed on as the count.
                code = input != null ? scores.readHeader(input) : -1;
                if (this.owner.closed) {
                    return;
                }
                if (code >= 0) {
                    // The board name goes back as the message, so the screen knows which board it
                    // received.
                    listener.onLeaderboard(LEADERBOARD, scores, this.text, code);
                } else {
                    listener.onLeaderboardFailed(LEADERBOARD);
                }
                return;
            }
            case STATUS:
                code = MarbleBoard.lookupUserProp(STATUS_KEY, reply);
                if (this.owner.closed) {
                    return;
                }
                if (code > 0) {
                    // For example, the reply "ann, bob" becomes {"ann", "bob"}.
                    listener.onStatus(STATUS, split(reply.toString()));
                } else {
                    listener.onStatusFailed(STATUS);
                }
                return;
            default:
                return;
        }
    }

    // The comma-separated names of a reply.
    private static String[] split(String names) {
        // The commas are counted first, because their number plus one sizes the result.
        int count = 0;
        for (int i = 0; i < names.length(); ++i) {
            if (names.charAt(i) == ',') {
                ++count;
            }
        }
        // A blank reply gives no names at all, not a single empty name.
        if (names.trim().length() == 0) {
            return new String[0];
        }
        String[] result = new String[count + 1];
        int start = 0;
        // Each pass takes the text up to the next comma, or up to the end on the last pass. For
        // example, "a,,b" has two commas and gives {"a", "", "b"}, and "a," gives {"a", ""}.
        for (int i = 0; i <= count; ++i) {
            int end = names.indexOf(',', start);
            if (end < 0) {
                end = names.length();
            }
            result[i] = names.substring(start, end).trim();
            start = end + 1;
        }
        return result;
    }
}
