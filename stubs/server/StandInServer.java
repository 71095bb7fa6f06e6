// Stand-in for the app's own server (ConfigService.API_BASE_URL, https://api.app.example/), which no machine here
// reaches. A run or test starts it on this machine and points the app at it with the JVM property
// valrorio.server=<baseUrl()>. It speaks what core's HttpManager sends: form-encoded POST, the fields AES-encrypted
// into one "data" field except on HttpManager's plain paths, and JSON replies {code, msg, data}, encrypted likewise.
// The work itself (records, sign-in, counts) is in Api; everything is held in memory. Binds to 127.0.0.1 only.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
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
    private final Api api = new Api();

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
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
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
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
            try {
                text = JSON.toJSONString(api.call(path, params), SerializerFeature.DisableCircularReferenceDetect);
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
