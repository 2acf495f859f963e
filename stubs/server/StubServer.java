// Stand-in for the tuner's backend, in memory, on the loopback address:
//   java stubs/server/StubServer.java [port] [popup file]   (defaults: 18080, popup.json beside it)
// POST /login/tourist makes a user; GET /vip/state answers for the token's user; GET /popup
// returns the popup file's object, or none when the file is absent.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class StubServer {
    private static final Map<String, String> users = new ConcurrentHashMap<>();
    private static final AtomicLong nextUserId = new AtomicLong(10001);

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path popup = Path.of(args.length > 1 ? args[1] : "stubs/server/popup.json");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/login/tourist", exchange -> {
            String userId = String.valueOf(nextUserId.getAndIncrement());
            String token = UUID.randomUUID().toString();
            users.put(token, userId);
            answer(exchange, 200, "ok", "{\"user\":{\"vipInfo\":" + vipInfo() + ",\"userId\":\"" + userId + "\"},\"token\":\"" + token + "\"}");
        });
        server.createContext("/vip/state", exchange -> {
            String token = exchange.getRequestHeaders().getFirst("token");
            if (token == null || !users.containsKey(token)) {
                answer(exchange, 401, "登录已失效", "null");
            } else {
                answer(exchange, 200, "ok", vipInfo());
            }
        });
        server.createContext("/popup", exchange ->
            answer(exchange, 200, "ok", Files.exists(popup) ? Files.readString(popup).trim() : "null"));
        server.start();
        System.out.println("stub server on http://127.0.0.1:" + port);
    }

    // 未付费用户的会员信息
    private static String vipInfo() {
        return "{\"expireTime\":0,\"trialVip\":false,\"validVip\":false,\"vipType\":0,\"vipCount\":0}";
    }

    private static void answer(HttpExchange exchange, int code, String message, String data) throws IOException {
        byte[] body = ("{\"code\":" + code + ",\"message\":\"" + message + "\",\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
