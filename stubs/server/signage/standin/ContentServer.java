// Stand-in for the signage content server and its push server. The real ones command the screens
// and can't be had here (README). It serves, on this machine:
//  - view-screen/<code>: the "data" of the screen file while "vars.connected" is true, else {};
//  - check-content/<code>: the whole screen file, {"vars":{"connected":…},"data":…};
//  - media/<name>: the files beside the screen file, with byte ranges for resumed downloads;
//  - the posts of the app (screen-active, screen-inactive, screen-app-info, update-bulk-stats,
//    question-answer), logged and answered {};
//  - the Pusher protocol on the next port: connection, subscribe, ping, and the event
//    ScreenContentUpdated on every subscribed channel when the screen file changes or push() is
//    called.
package signage.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ContentServer implements AutoCloseable {
    private final Path screenFile;
    private final HttpServer http;
    private final PushServer push;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService watcher = Executors.newSingleThreadScheduledExecutor();
    private long lastModified;

    private final boolean watch;

    /**
     * HTTP on the port, the push server on the next one; 0 takes a free pair of ports. With
     * [watch], a change of the screen file is pushed.
     */
    public ContentServer(Path screenFile, int port, boolean watch) throws IOException {
        this.screenFile = screenFile.toAbsolutePath();
        this.watch = watch;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        push = new PushServer(new InetSocketAddress("127.0.0.1", http.getAddress().getPort() + 1));
        push.setReuseAddr(true);
    }

    public void start() throws InterruptedException {
        http.start();
        push.start();
        synchronized (push) {
            while (!push.started) push.wait();
        }
        lastModified = screenFile.toFile().lastModified();
        if (watch) watcher.scheduleWithFixedDelay(() -> {
            long modified = screenFile.toFile().lastModified();
            if (modified != lastModified) {
                lastModified = modified;
                push();
            }
        }, 500, 500, TimeUnit.MILLISECONDS);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int pushPort() {
        return push.getPort();
    }

    /** What the app asked for, in order: "METHOD /path?query body". */
    public List<String> requests() {
        return requests;
    }

    /** Sends ScreenContentUpdated on every subscribed screen channel. */
    public void push() {
        // A socket whose client is leaving stays in the map until its close completes.
        push.channels.forEach((socket, channels) -> channels.forEach(channel -> {
            if (!socket.isOpen()) return;
            log("push ScreenContentUpdated on " + channel);
            socket.send(message("ScreenContentUpdated", channel, "{}"));
        }));
    }

    @Override
    public void close() throws Exception {
        watcher.shutdownNow();
        http.stop(0);
        push.stop(1000);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/(api/)?", "");
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String range = exchange.getRequestHeaders().getFirst("Range");
        String request = exchange.getRequestMethod() + " /" + path + (query == null ? "" : "?" + query)
                + (body.isEmpty() ? "" : " " + body) + (range == null ? "" : " Range:" + range);
        requests.add(request);
        log(request);
        try {
            if (path.startsWith("media/")) {
                sendFile(exchange, screenFile.resolveSibling(path.substring("media/".length())), range);
            } else if (path.startsWith("view-screen/")) {
                JSONObject screen = screen();
                boolean connected = screen.getJSONObject("vars").getBoolean("connected");
                send(exchange, 200, connected ? String.valueOf(screen.get("data")) : "{}");
            } else if (path.startsWith("check-content/")) {
                send(exchange, 200, screen().toString());
            } else {
                send(exchange, 200, "{}");
            }
        } catch (RuntimeException | JSONException e) {
            log("error: " + e);
            send(exchange, 500, "{}");
        }
    }

    private JSONObject screen() throws IOException, JSONException {
        return new JSONObject(Files.readString(screenFile));
    }

    private void sendFile(HttpExchange exchange, Path file, String range) throws IOException {
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "not found");
            return;
        }
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (range != null) {
            exchange.getResponseHeaders().add("Content-Range",
                    "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, bytes.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes, from, bytes.length - from);
        }
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A Pusher message; its data is a JSON text inside the JSON, as the protocol has it. */
    static String message(String event, String channel, String data) {
        return "{\"event\":" + JSONObject.quote(event)
                + (channel == null ? "" : ",\"channel\":" + JSONObject.quote(channel))
                + ",\"data\":" + JSONObject.quote(data) + "}";
    }

    static void log(String message) {
        System.out.println("[stand-in server] " + message);
    }

    /** The Pusher protocol, as far as the app's client uses it. */
    private class PushServer extends WebSocketServer {
        final Map<WebSocket, Set<String>> channels = new ConcurrentHashMap<>();
        boolean started;

        PushServer(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            channels.put(socket, ConcurrentHashMap.newKeySet());
            socket.send(message("pusher:connection_established", null,
                    "{\"socket_id\":\"1." + socket.hashCode() + "\",\"activity_timeout\":120}"));
        }

        @Override
        public void onMessage(WebSocket socket, String message) {
            JSONObject json;
            try {
                json = new JSONObject(message);
            } catch (JSONException e) {
                return;
            }
            String event = json.optString("event");
            JSONObject data = json.optJSONObject("data");
            String channel = data == null ? null : data.optString("channel");
            if (event.equals("pusher:subscribe")) {
                channels.get(socket).add(channel);
                requests.add("SUBSCRIBE " + channel);
                log("subscribed " + channel);
                socket.send(message("pusher_internal:subscription_succeeded", channel, "{}"));
            } else if (event.equals("pusher:unsubscribe")) {
                channels.get(socket).remove(channel);
            } else if (event.equals("pusher:ping")) {
                socket.send(message("pusher:pong", null, "{}"));
            }
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            channels.remove(socket);
        }

        @Override
        public void onError(WebSocket socket, Exception e) {
            log("push error: " + e);
        }

        @Override
        public synchronized void onStart() {
            started = true;
            notifyAll();
        }
    }

    /** Serves a screen file until stopped: ContentServer SCREEN_FILE [PORT]. */
    public static void main(String[] args) throws Exception {
        ContentServer server = new ContentServer(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8765, true);
        server.start();
        log("http on " + server.port() + ", push on " + server.pushPort());
    }
}
