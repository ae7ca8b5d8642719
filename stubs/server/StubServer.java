/*
 * StubServer: a stand-in for the game's online server (the "Unity" service behind the JAD's UNITYENTRYPOINT).
 * The real server can't be had; this one runs on this machine, keeps everything in memory, and speaks the
 * protocol of MarbleBoard.openPostStream / readServerResponse:
 *
 *   request  (HTTP POST, DataOutputStream, big-endian): int 90001, UTF user id, int device id, int game id,
 *            UTF language, int 0, int version (1), UTF command, then the command's arguments;
 *   response (HTTP 200): long time, int 0, UTF "", int 0 (read and skipped by the game), then the payload.
 *
 *   REGISTERUSER   UTF name [UTF password: SPR only]  -> int code, UTF message   (code > 0: registered / logged in)
 *   LookupUserProp UTF key ("nickname" | "status")   -> int code, UTF value     (-40: the user is not registered)
 *   RATEGAME       int rating [UTF comment]           -> int code                (1: taken)
 *   addHighScore   int score, UTF board, UTF extra    -> int rank, UTF message   (board "" or "ADVANCED")
 *   getHighScore   int first, int count, UTF board    -> int 0, UTF board, int entries, int player's rank (0: none),
 *                                                        int 0, int n, n x (int rank, UTF name, int score, UTF extra)
 *                                                        (the layout LevelScene.readHeader reads)
 *
 * Usage: java stubs/server/StubServer.java [port]   (default port 8765; listens on 127.0.0.1)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public final class StubServer implements HttpHandler {

    static final int MAGIC = 90001;
    static final int UNKNOWN_USER = -40;

    static final class Score {
        final String user;
        String name;
        int score;
        String extra;
        long time;

        Score(String user) {
            this.user = user;
        }
    }

    /** user id -> registered name */
    private final Map<String, String> names = new HashMap<>();
    /** name (lower case) -> user id that holds it */
    private final Map<String, String> owners = new HashMap<>();
    /** name (lower case) -> password (SPR) */
    private final Map<String, String> passwords = new HashMap<>();
    /** leaderboard -> best score of each user */
    private final Map<String, List<Score>> boards = new HashMap<>();
    private final List<Integer> ratings = new ArrayList<>();
    /** the running server and its state (main starts them): a caller in the same JVM reads them and stops it */
    static HttpServer server;
    static StubServer handler;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler = new StubServer());
        server.start();
        System.out.println("StubServer: stand-in online server on http://127.0.0.1:" + port + "/");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                reply(exchange, 200, "text/plain", "StubServer: stand-in for the game's online server\n".getBytes("UTF-8"));
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readAll(exchange.getRequestBody())));
            if (in.readInt() != MAGIC) {
                reply(exchange, 400, "text/plain", "bad request\n".getBytes("UTF-8"));
                return;
            }
            String user = in.readUTF().trim();
            in.readInt(); // device id
            in.readInt(); // game id
            in.readUTF(); // language
            in.readInt(); // 0
            in.readInt(); // version
            String command = in.readUTF();

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(System.currentTimeMillis());
            out.writeInt(0);
            out.writeUTF("");
            out.writeInt(0);
            synchronized (this) {
                answer(user, command, in, out);
            }
            out.flush();
            reply(exchange, 200, "application/octet-stream", bytes.toByteArray());
        } catch (IOException | RuntimeException e) {
            System.out.println("  error: " + e);
            reply(exchange, 400, "text/plain", ("bad request: " + e + "\n").getBytes("UTF-8"));
        }
    }

    private void answer(String user, String command, DataInputStream in, DataOutputStream out) throws IOException {
        switch (command) {
            case "REGISTERUSER": {
                String name = in.readUTF().trim();
                String password = in.available() > 0 ? in.readUTF().trim() : null;
                int code;
                String message;
                String key = name.toLowerCase();
                String owner = owners.get(key);
                if (name.length() == 0) {
                    code = -43;
                    message = "Please enter a name.";
                } else if (password != null && (password.length() == 0 || !password.matches("[0-9]+"))) {
                    code = -44;
                    message = "The password must be digits.";
                } else if (owner != null && !owner.equals(user)) {
                    if (password != null && password.equals(passwords.get(key))) {
                        bind(user, name);
                        code = 2;
                        message = "Welcome back, " + name + "!";
                    } else {
                        code = -41;
                        message = "The name " + name + " is taken.";
                    }
                } else if (owner != null) {
                    String stored = passwords.get(key);
                    if (stored != null && password != null && !stored.equals(password)) {
                        code = -42;
                        message = "Wrong password.";
                    } else {
                        bind(user, name);
                        code = 2;
                        message = "Welcome back, " + name + "!";
                    }
                } else {
                    String old = names.get(user);
                    if (old != null) {
                        owners.remove(old.toLowerCase());
                        passwords.remove(old.toLowerCase());
                    }
                    owners.put(key, user);
                    if (password != null) {
                        passwords.put(key, password);
                    }
                    bind(user, name);
                    code = 1;
                    message = name + " is registered. Welcome!";
                }
                log(user, command + " " + name + (password != null ? " (with password)" : "") + " -> " + code);
                out.writeInt(code);
                out.writeUTF(message);
                return;
            }
            case "LookupUserProp": {
                String key = in.readUTF();
                String name = names.get(user);
                int code;
                String value;
                if (name == null) {
                    code = UNKNOWN_USER;
                    value = "Unknown user.";
                } else if ("nickname".equals(key)) {
                    code = 1;
                    value = name;
                } else if ("status".equals(key)) {
                    TreeSet<String> others = new TreeSet<>();
                    for (Map.Entry<String, String> entry : names.entrySet()) {
                        if (!entry.getKey().equals(user)) {
                            others.add(entry.getValue());
                        }
                    }
                    code = 1;
                    value = String.join(",", others);
                } else {
                    code = -41;
                    value = "Unknown property " + key + ".";
                }
                log(user, command + " " + key + " -> " + code + " " + value);
                out.writeInt(code);
                out.writeUTF(value);
                return;
            }
            case "RATEGAME": {
                int rating = in.readInt();
                String comment = in.available() > 0 ? in.readUTF() : null;
                int code = rating >= 1 && rating <= 10 ? 1 : -41;
                if (code > 0) {
                    ratings.add(rating);
                }
                log(user, command + " " + rating + (comment != null ? " \"" + comment + "\"" : "") + " -> " + code
                        + " (" + ratings.size() + " ratings)");
                out.writeInt(code);
                return;
            }
            case "addHighScore": {
                int score = in.readInt();
                String board = in.readUTF();
                String extra = in.readUTF();
                List<Score> scores = boards.computeIfAbsent(board, b -> new ArrayList<>());
                Score entry = find(scores, user);
                if (entry == null) {
                    entry = new Score(user);
                    entry.score = Integer.MIN_VALUE;
                    scores.add(entry);
                }
                entry.name = names.containsKey(user) ? names.get(user) : user;
                if (score > entry.score) {
                    entry.score = score;
                    entry.extra = extra;
                    entry.time = System.currentTimeMillis();
                }
                sort(scores);
                int rank = scores.indexOf(entry) + 1;
                String message = "Score " + score + " sent. Your best, " + entry.score + ", ranks " + rank + " of "
                        + scores.size() + ".";
                log(user, command + " " + score + " board \"" + board + "\" -> rank " + rank);
                out.writeInt(rank);
                out.writeUTF(message);
                return;
            }
            case "getHighScore": {
                int first = Math.max(0, in.readInt());
                int count = in.readInt();
                String board = in.readUTF();
                List<Score> scores = boards.containsKey(board) ? boards.get(board) : new ArrayList<Score>();
                sort(scores);
                Score own = find(scores, user);
                int end = Math.min(scores.size(), first + Math.max(0, count));
                int n = Math.max(0, end - first);
                out.writeInt(0);
                out.writeUTF(board);
                out.writeInt(scores.size());
                out.writeInt(own != null ? scores.indexOf(own) + 1 : 0);
                out.writeInt(0);
                out.writeInt(n);
                for (int i = first; i < end; i++) {
                    Score s = scores.get(i);
                    out.writeInt(i + 1);
                    out.writeUTF(names.containsKey(s.user) ? names.get(s.user) : s.name);
                    out.writeInt(s.score);
                    out.writeUTF(s.extra != null ? s.extra : "");
                }
                log(user, command + " board \"" + board + "\" from " + first + " count " + count + " -> " + n + " rows");
                return;
            }
            default:
                log(user, "unknown command " + command);
                out.writeInt(-1);
                out.writeUTF("Unknown command " + command + ".");
        }
    }

    private void bind(String user, String name) {
        names.put(user, name);
    }

    private static Score find(List<Score> scores, String user) {
        for (Score s : scores) {
            if (s.user.equals(user)) {
                return s;
            }
        }
        return null;
    }

    private static void sort(List<Score> scores) {
        Collections.sort(scores, new Comparator<Score>() {
            public int compare(Score a, Score b) {
                if (a.score != b.score) {
                    return a.score > b.score ? -1 : 1;
                }
                return Long.compare(a.time, b.time);
            }
        });
    }

    private static void log(String user, String text) {
        System.out.println("[" + user + "] " + text);
        System.out.flush();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
