/*
 * Stand-in for the WeChat push service that MessengerJob posts to, not the real one: a small HTTP
 * server on 127.0.0.1 run by the tests and the start command. POST /send takes {token, title,
 * content}; a message for a token added with user is recorded and answered with code 200, and any
 * other token, empty included, gets code 401, which the app reports as a refusal.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class PushService {
    final HttpServer server;
    final Set<String> users = new HashSet<>();
    /** Every accepted message, in arrival order. */
    public final List<JSONObject> messages = new ArrayList<>();

    public PushService() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/send", this::handle);
        server.start();
    }

    /** The address for the friends.push setting. */
    public String address() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** A token the service knows, as if its owner had followed the service account. */
    public synchronized void user(String token) { users.add(token); }

    synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            JSONObject message = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (users.contains(message.optString("token"))) {
                messages.add(message); reply = new JSONObject().put("code", 200).put("msg", "已受理");
            } else reply = new JSONObject().put("code", 401).put("msg", "token 无效");
        } catch (Exception invalid) {
            reply = new JSONObject();
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream body = exchange.getResponseBody()) { body.write(out); }
    }
}
