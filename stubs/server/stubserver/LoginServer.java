// Stand-in server, own code: WeChat's sign-in API (a plain stand-in: /sns/oauth2/access_token and
// /sns/userinfo) and the shop's customer login (a working replacement:
// /merchants/api/front/1.9/customers/login), neither of which can be had here. Seeded from a JSON
// data file such as stubs/example-data.json; run: LoginServer PORT DATA_FILE (port 0: any free one).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public class LoginServer {
    private final HttpServer server;
    private final JsonArray wechatUsers;
    private final Map<String, JsonObject> customers = new HashMap<>(); // by username, the WeChat openid
    private final Map<String, JsonObject> tokens = new HashMap<>(); // access token -> the WeChat user it was issued for
    private long nextCustomerId = 1;

    public LoginServer(int port, String dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get(dataFile))).getAsJsonObject();
        wechatUsers = data.getAsJsonArray("wechat_users");
        for (JsonElement element : data.getAsJsonArray("customers")) {
            JsonObject customer = element.getAsJsonObject();
            customers.put(customer.get("username").getAsString(), customer);
            nextCustomerId = Math.max(nextCustomerId, customer.get("customer_id").getAsLong() + 1);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route("/sns/oauth2/access_token", fields -> accessToken(fields.get("code")));
        route("/sns/userinfo", fields -> userInfo(fields.get("access_token")));
        route("/merchants/api/front/1.9/customers/login", this::login);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("listening on http://127.0.0.1:" + new LoginServer(Integer.parseInt(args[0]), args[1]).start());
    }

    /** Starts serving; gives the port. */
    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers the path with JSON, from the fields of the query and of a posted form. */
    private void route(String path, Function<Map<String, String>, JsonObject> handler) {
        server.createContext(path, exchange -> {
            Map<String, String> fields = fields(exchange.getRequestURI().getRawQuery());
            fields.putAll(fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            byte[] body = handler.apply(fields).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private JsonObject accessToken(String code) {
        for (JsonElement element : wechatUsers) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("code").getAsString().equals(code)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                JsonObject answer = pick(user, "openid", "unionid");
                answer.addProperty("access_token", token);
                answer.addProperty("expires_in", 7200);
                answer.addProperty("refresh_token", UUID.randomUUID().toString());
                return answer;
            }
        }
        return error(40029, "invalid code");
    }

    private JsonObject userInfo(String token) {
        JsonObject user = tokens.get(token);
        return user == null ? error(40001, "invalid access_token") : pick(user, "openid", "unionid", "nickname", "sex", "headimgurl");
    }

    /** A first login creates the customer from the posted fields; a known customer keeps what it has. */
    private JsonObject login(Map<String, String> form) {
        JsonObject customer = customers.computeIfAbsent(form.get("username"), username -> {
            JsonObject created = new JsonObject();
            form.forEach(created::addProperty);
            created.addProperty("customer_id", nextCustomerId++);
            created.addProperty("age_range", "");
            created.addProperty("is_member", false);
            created.addProperty("has_cell_phone_number", false);
            created.add("unpaid_meals", new JsonArray());
            return created;
        });
        return pick(customer, "customer_id", "avatar", "nickname", "age_range", "is_member", "has_cell_phone_number", "unpaid_meals");
    }

    /** The keys that the object has; one that it lacks stays out of the answer, as in WeChat's. */
    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject picked = new JsonObject();
        for (String key : keys) {
            if (from.has(key)) {
                picked.add(key, from.get(key));
            }
        }
        return picked;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("errcode", code);
        error.addProperty("errmsg", message);
        return error;
    }

    /** The fields of a query string or a form body. */
    private static Map<String, String> fields(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            String[] keyValue = pair.split("=", 2);
            fields.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }
}
