// Stands in for the app's web API backend, which can't be had.
// It keeps real state (calls, blocks, logs, hearts) in memory while it runs.
// Run: java stubs/server/WebApiServer.java <port> <usersFile> [signalUrl]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class WebApiServer {
    static class BadRequest extends Exception {}

    static int startHeart, startCoin, imagePrice;
    static String signalUrl;
    static final Map<String, Integer> videoCk = new HashMap<>();
    static final Map<String, Boolean> blocks = new HashMap<>();
    static final Map<String, Integer> busy = new HashMap<>();
    static final Map<Integer, String[]> logs = new HashMap<>();
    static final Map<String, Integer> hearts = new HashMap<>();
    static final Map<String, Integer> coins = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        try (FileReader r = new FileReader(args[1])) { p.load(r); }
        startHeart = Integer.parseInt(p.getProperty("heart").trim());
        startCoin = Integer.parseInt(p.getProperty("coin").trim());
        imagePrice = Integer.parseInt(p.getProperty("image_price").trim());
        signalUrl = args.length > 2 ? args[2] : "";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", WebApiServer::handle);
        server.start();
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        String body;
        try {
            body = answer(ex.getRequestURI().getPath().substring(1), query(ex.getRequestURI().getRawQuery()));
        } catch (BadRequest e) {
            body = "{\"result\":2,\"error\":\"server_bad_request\"}";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                  URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String str(Map<String, String> q, String name) throws BadRequest {
        String v = q.get(name);
        if (v == null) throw new BadRequest();
        return v;
    }

    static int num(Map<String, String> q, String name) throws BadRequest {
        try { return Integer.parseInt(str(q, name).trim()); }
        catch (NumberFormatException e) { throw new BadRequest(); }
    }

    static String ok(String fields) {
        return "{\"result\":0" + fields + "}";
    }

    static synchronized String answer(String method, Map<String, String> q) throws BadRequest {
        switch (method) {
            case "getVideoCk":
                return ok(",\"videoIndex\":" + videoCk.getOrDefault(num(q, "caller") + ">" + num(q, "me"), 0));
            case "setVideoCk":
                videoCk.put(num(q, "me") + ">" + num(q, "other"), num(q, "state"));
                return ok("");
            case "setBlock": {
                String b = str(q, "block");
                if (!b.equals("true") && !b.equals("false")) throw new BadRequest();
                blocks.put(num(q, "me") + ">" + num(q, "other"), Boolean.parseBoolean(b));
                return ok("");
            }
            case "func_setBusy":
                busy.put(num(q, "me") + ">" + num(q, "other"), num(q, "busy"));
                return ok("");
            case "getVideoUrl":
                num(q, "me"); num(q, "other"); num(q, "encoding");
                return ok(",\"roomUrl\":\"" + signalUrl.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            case "getVideoLog": {
                String[] log = {str(q, "time"), str(q, "toUser"), str(q, "fromUser"), str(q, "roomId"), null};
                int index = logs.size() + 1;
                logs.put(index, log);
                return ok(",\"videoIndex\":" + index);
            }
            case "getVideoEndLog": {
                str(q, "time"); str(q, "toUser"); str(q, "fromUser");
                int seconds = num(q, "seconds");
                String[] log = logs.get(num(q, "videoIndex"));
                if (log == null) throw new BadRequest();
                log[4] = String.valueOf(seconds);
                return ok("");
            }
            case "getUserItem": {
                String user = String.valueOf(num(q, "user"));
                return ok(",\"Heart\":" + hearts.getOrDefault(user, startHeart)
                        + ",\"Coin\":" + coins.getOrDefault(user, startCoin));
            }
            case "msgImage": {
                String me = String.valueOf(num(q, "me"));
                num(q, "other");
                int h = hearts.getOrDefault(me, startHeart);
                if (h < imagePrice) return "{\"result\":1,\"error\":\"server_no_heart\"}";
                hearts.put(me, h - imagePrice);
                return ok(",\"UserHeart\":" + (h - imagePrice));
            }
            default:
                throw new BadRequest();
        }
    }
}
