// Stand-in for the app's own server (ConfigService.API_BASE_URL, https://api.app.example/), which no machine here
// reaches. A run or test starts it on this machine and points the app at it with the JVM property
// valrorio.server=<baseUrl()>. It speaks what core's HttpManager sends: form-encoded POST, the fields AES-encrypted
// into one "data" field except on HttpManager's plain paths, and JSON replies {code, msg, data}, encrypted likewise.
// The work itself (records, sign-in, counts) is in Api; everything is held in memory. Binds to 127.0.0.1 only.
// The message websocket (Sockets) listens on the next port; the push channel (push/v3/online) is an event stream here.
// The OSS bucket that the app's uploads go to with the STS credentials that Api hands out (Oss) listens on the one after.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class StandInServer {
    // The key and cipher of core's SecurityService, which encrypts every request and decrypts every reply.
    private static final SecretKeySpec KEY =
        new SecretKeySpec("AES_KEY_PLACEHOLDER_32_BYTES_XXX".getBytes(StandardCharsets.UTF_8), "AES");
    // HttpManager sends these paths in plain form and reads their replies as plain JSON ("noenc": reply only).
    private static final List<String> PLAIN_PATHS =
        List.of("finance/", "v2/msg/", "v2/stat/", "v2/shop/", "v2/prize/", "preFapiao", "getDeviceStatus", "noenc");

    private final HttpServer http;
    private final Sockets sockets;
    private final Oss oss;
    private final Api api = new Api();
    // The open push channels of each user.
    private final Map<Long, List<OutputStream>> pushStreams = new ConcurrentHashMap<>();

    private StandInServer(int port) throws IOException {
        // The websocket (Sockets) listens on the port after the HTTP port, where ConfigService looks for it, and the OSS
        // stand-in (Oss) on the one after that, where Oss.credentials points the SDK.
        HttpServer server;
        ServerSocketChannel channel;
        ServerSocketChannel bucket;
        for (int tries = 1; ; tries++) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            channel = ServerSocketChannel.open();
            bucket = ServerSocketChannel.open();
            try {
                channel.bind(new InetSocketAddress("127.0.0.1", server.getAddress().getPort() + 1));
                bucket.bind(new InetSocketAddress("127.0.0.1", server.getAddress().getPort() + 2));
                break;
            } catch (IOException | IllegalArgumentException taken) {
                channel.close();
                bucket.close();
                server.stop(0);
                if (port != 0 || tries == 20) throw new IOException("no free ports for the websocket and OSS", taken);
            }
        }
        http = server;
        sockets = new Sockets(channel, api);
        sockets.start();
        oss = new Oss(bucket);
        api.baseUrl = baseUrl();
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
    }

    /** Starts the server on the port (0: any free port). */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        oss.stop();
        try {
            sockets.stop(1000);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** The last code sent to the phone by code/get, as the text message would tell the user; null when none. */
    public String codeFor(String phone) {
        return api.codeFor(phone);
    }

    /** Test hook: the only way a VIP status other than unpaid ("未开通") comes about, e.g. "已开通" or "已过期". */
    public void setVipStatus(long userId, String status) {
        api.setVipStatus(userId, status);
    }

    /** Test hook: the only way an order is paid. */
    public void markPaid(long orderId) {
        api.markPaid(orderId);
    }

    /** Starts on the given port (default 8123) and blocks. */
    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
        System.out.println("stand-in server at " + server.baseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            byte[] raw = exchange.getRequestBody().readAllBytes();
            // An image uploaded to the app's server (upload/img: a multipart form, the image in its "file" part) is kept
            // as one of the server's files and answered, in plain JSON as the uploader reads it, with its address.
            if (path.equals("upload/img")) {
                byte[] out = ("{\"code\":200,\"data\":{\"url\":\"" + api.keepUpload(filePart(raw)) + "\"}}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, out.length);
                exchange.getResponseBody().write(out);
                return;
            }
            String body = new String(raw, StandardCharsets.UTF_8);
            JSONObject params = readForm(exchange.getRequestURI().getRawQuery());
            params.putAll(readForm(body));
            Object sealed = params.size() == 1 ? params.get("data") : null;
            if (sealed instanceof String) {
                JSONObject opened = open((String) sealed);
                if (opened != null) params = opened;
            }
            String text;
            int status = 200;
            if (path.startsWith("websocket")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (path.equals("push/v3/online")) {
                streamPushes(exchange, params.getLongValue("userId"));
                return;
            }
            // A file the server keeps (Api: other/make/qrcode's PNG, an image uploaded to upload/img).
            if (path.startsWith("files/")) {
                byte[] file = api.file(path.substring("files/".length()));
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
                if (file != null) exchange.getResponseBody().write(file);
                return;
            }
            try {
                JSONObject reply = api.call(path, params);
                if (path.endsWith("msg/send/chat") && reply.getIntValue("code") == 200) chatSent(reply.getJSONObject("data"));
                text = JSON.toJSONString(reply, SerializerFeature.DisableCircularReferenceDetect);
            } catch (RuntimeException error) {
                status = 500;
                text = "{\"code\":500,\"msg\":\"" + error + "\"}";
            }
            if (PLAIN_PATHS.stream().noneMatch(path::contains)) text = seal(text);
            byte[] out = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
        }
    }

    /** The push channel that PushSocketService reads: a server-sent event stream that says "ready", then "ping" every
     *  15 s (the app answers through push/v3/online/pong and drops a stream silent for 22 s), and "push" (sealed) for a
     *  chat message sent to the user; it ends when the app goes. */
    private void streamPushes(HttpExchange exchange, long userId) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        List<OutputStream> streams = pushStreams.computeIfAbsent(userId, id -> new CopyOnWriteArrayList<>());
        streams.add(out);
        try {
            sendEvent(out, "ready", "{}");
            while (true) {
                Thread.sleep(15_000);
                sendEvent(out, "ping", "{}");
            }
        } catch (IOException | InterruptedException gone) {
            // the app closed the stream, or the server stops
        } finally {
            streams.remove(out);
        }
    }

    private static void sendEvent(OutputStream out, String event, String data) throws IOException {
        synchronized (out) {
            out.write(("event: " + event + "\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** A chat message stored through v2/msg/send/chat reaches its target: the stored row (its id as mid) as a "chat"
     *  frame on the user's websockets, and as a "push" with the sender's name and text on the user's push channels. */
    private void chatSent(JSONObject stored) {
        long target = stored.getLongValue("targetId");
        JSONObject frame = new JSONObject(true);
        frame.put("event", "chat");
        frame.put("data", stored);
        sockets.send(target, frame.toJSONString());
        JSONObject msg = stored.get("msg") instanceof Map ? stored.getJSONObject("msg") : new JSONObject();
        JSONObject push = new JSONObject(true);
        push.put("title", msg.get("userinfo") instanceof Map ? msg.getJSONObject("userinfo").getString("username") : null);
        push.put("content", msg.get("content") instanceof Map ? msg.getJSONObject("content").getString("text") : null);
        push.put("data", stored);
        for (OutputStream out : pushStreams.getOrDefault(target, List.of())) {
            try {
                sendEvent(out, "push", seal(push.toJSONString()));
            } catch (IOException gone) {
                // its own stream loop ends it
            }
        }
    }

    /** The bytes of a multipart form's "file" part. */
    private static byte[] filePart(byte[] form) {
        String text = new String(form, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"file\"")) + 4;
        return text.substring(start, text.indexOf("\r\n--", start)).getBytes(StandardCharsets.ISO_8859_1);
    }

    static String seal(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KEY);
            byte[] bytes = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(bytes).replace('/', '#');
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** The JSON object sealed in a request's "data" field, or null when the field is not such a text. */
    static JSONObject open(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, KEY);
            byte[] bytes = cipher.doFinal(Base64.getDecoder().decode(text.replace('#', '/').replaceAll("\\s", "")));
            Object value = JSON.parse(new String(bytes, StandardCharsets.UTF_8));
            return value instanceof JSONObject ? (JSONObject) value : null;
        } catch (Exception error) {
            return null;
        }
    }

    /** Form fields as HttpManager writes them: a[0]=x, a[1]=y and m[k]=v become a list and a map again. */
    static JSONObject readForm(String form) {
        JSONObject fields = new JSONObject(true);
        if (form == null || form.isEmpty()) return fields;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            String[] names = key.replace("]", "").split("\\[");
            JSONObject node = fields;
            for (int i = 0; i < names.length - 1; i++) {
                Object next = node.get(names[i]);
                if (!(next instanceof JSONObject)) node.put(names[i], next = new JSONObject(true));
                node = (JSONObject) next;
            }
            node.put(names[names.length - 1], value);
        }
        Object back = listsBack(fields);
        return back instanceof JSONObject ? (JSONObject) back : fields;
    }

    private static Object listsBack(Object value) {
        if (!(value instanceof JSONObject)) return value;
        JSONObject map = (JSONObject) value;
        map.replaceAll((key, child) -> listsBack(child));
        for (int i = 0; i < map.size(); i++) {
            if (!map.containsKey(String.valueOf(i))) return map;
        }
        if (map.isEmpty()) return map;
        JSONArray list = new JSONArray();
        for (int i = 0; i < map.size(); i++) list.add(map.get(String.valueOf(i)));
        return list;
    }
}
