package quickreply;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the quick-reply function that ReplyReceiver posts to (<url>/functions/v1/quick-reply),
 * which can't be had here. It takes the POST, checks the apikey header and the token it was
 * started with, keeps and prints each reply it accepts (to, group, text) and answers 200; a wrong
 * key or token gets 401, a body that isn't the expected JSON 400.
 * Start: java -cp "target/classes:$(cat target/classpath.txt)" quickreply.QuickReplyServer PORT TOKEN KEY
 */
public final class QuickReplyServer implements AutoCloseable {
    /** One accepted reply. */
    public static final class Reply {
        public final String to;
        public final String group;
        public final String text;

        Reply(String to, String group, String text) {
            this.to = to;
            this.group = group;
            this.text = text;
        }
    }

    public final List<Reply> replies = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final String token;
    private final String key;

    public QuickReplyServer(int port, String token, String key) throws IOException {
        this.token = token;
        this.key = key;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/functions/v1/quick-reply", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        if (!"POST".equals(ex.getRequestMethod())) {
            status = 405;
        } else {
            try {
                JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String text = body.getString("text");
                if (!key.equals(ex.getRequestHeaders().getFirst("apikey")) || !token.equals(body.optString("token"))) {
                    status = 401;
                } else {
                    Reply r = new Reply(body.isNull("to") ? null : body.optString("to"),
                        body.isNull("group") ? null : body.optString("group"), text);
                    replies.add(r);
                    System.out.println("reply to=" + r.to + " group=" + r.group + " text=" + r.text);
                    status = 200;
                }
            } catch (JSONException e) {
                status = 400;
            }
        }
        byte[] out = ("{\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        QuickReplyServer s = new QuickReplyServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("quick-reply stand-in on http://127.0.0.1:" + s.port());
    }
}
