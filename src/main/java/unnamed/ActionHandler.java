package unnamed;

/**
 * The callbacks of the online client (DialogHandler). MainCanvas implements them. The client calls them on its own
 * thread through the listener (a TextRenderer made with {@code new TextRenderer()}), which queues each call and
 * hands it on to the canvas on the game thread. The screen each one shows is in brackets; which failure belongs to
 * which request follows the order of the screens (rate 44, leaderboard 48, status 51, submit 57).
 */
public interface ActionHandler {

    /** requestProfile: the server knows the player by this name [37]. */
    void onNameReceived(int id, String name);

    /** requestProfile failed; code -40: the user is not registered [38], otherwise [42]. */
    void onProfileFailed(int id, int code);

    /** login: the name is registered; message is the server's reply [43]. */
    void onLoggedIn(int id, String name, String message);

    /** login failed: the server's text (or null) and its result code [41]. */
    void onLoginFailed(int id, String text, int code);

    /** submitScore: the score is stored; message is the server's reply [59, or the queued second score]. */
    void onScoreSubmitted(int id, int code, String message);

    /** resubmitScore: the stored score is sent again and taken. */
    void onScoreResubmitted(int id, int code, String message);

    /** rateGame: the rating is taken [45]. */
    void onRated(int id, int code);

    /** rateGame failed [46]. */
    void onRateFailed(int id);

    /** fetchLeaderboard failed [47]. */
    void onLeaderboardFailed(int id);

    /** requestStatus failed [52]. */
    void onStatusFailed(int id);

    /** submitScore failed [58]. */
    void onSubmitFailed(int id);

    /** fetchLeaderboard: the ranked scores, read by LevelScene.readHeader [48]. */
    void onLeaderboard(int id, LevelScene scores, String message, int count);

    /** requestStatus: the names the server lists [51], or none [50]. */
    void onStatus(int id, String[] names);
}
