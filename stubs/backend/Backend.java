/*
 * Stand-in for the app's backend service at Const.BASE_URL, which can't be had here: a small
 * working replacement on the JDK's own HTTP server. It answers api/api?action=... from the data
 * files beside this file (servers, banner, plans, notifications) and from the per-device state it
 * keeps (first open, last active, referral code and count, orders); flag/<name> with the flag
 * images in flag/; ip with the caller's address as plain text.
 * Billing stays in force: an order stays unpaid until a test's own call to markPaid, which has no
 * HTTP route.
 * Run from the project root: java stubs/backend/Backend.java PORT
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Backend {
    /** An order for a product by a device; expiry 0 while it is unpaid. */
    public record Order(String device, String product, long expiry) {
    }

    static final Set<String> DEVICE_ACTIONS = Set.of("get_servers", "first_open", "update_last_active",
            "get_referral_info", "verify_subscription", "get_user_status");

    public final Map<String, Order> orders = new ConcurrentHashMap<>();
    final Map<String, Long> lastActive = new ConcurrentHashMap<>();
    final Map<String, String> referralCodes = new ConcurrentHashMap<>();
    final Map<String, Integer> referrals = new ConcurrentHashMap<>();
    final Path dir;
    final HttpServer server;

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(Integer.parseInt(args[0]), Path.of("stubs/backend"));
        System.out.println("Backend stand-in at http://127.0.0.1:" + backend.port() + "/");
    }

    public Backend(int port, Path dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Marks an order paid until expiry (ms). Only a test's own call does this. */
    public void markPaid(String purchaseToken, long expiry) {
        orders.computeIfPresent(purchaseToken, (token, o) -> new Order(o.device(), o.product(), expiry));
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = "application/json; charset=utf-8";
        byte[] body;
        int code = 200;
        Path flag = dir.resolve("flag").resolve(Path.of(path).getFileName() + "");
        if (path.startsWith("/flag/") && Files.isRegularFile(flag)) {
            type = "image/png";
            body = Files.readAllBytes(flag);
        } else if (path.equals("/ip")) {
            type = "text/plain";
            body = exchange.getRemoteAddress().getAddress().getHostAddress().getBytes();
        } else if (path.equals("/api/api")) {
            body = api(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
        } else {
            code = 404;
            body = fail("Not found").getBytes();
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    String api(Map<String, String> p) throws IOException {
        String action = p.getOrDefault("action", "");
        String device = p.get("device_id");
        switch (action) {
            case "get_banner":
                String banner = read("banner.json").trim();
                return ok(banner.substring(1, banner.length() - 1));
            case "get_plans":
                return ok("\"plans\":" + read("plans.json"));
            case "get_notifications":
                return ok("\"notifications\":" + read("notifications.json"));
        }
        if (!DEVICE_ACTIONS.contains(action)) return fail("Unknown action: " + action);
        if (device == null || device.isEmpty()) return fail("Missing device_id");
        switch (action) {
            case "get_servers":
                return ok("\"servers\":" + read("servers.json"));
            case "first_open":
                boolean first = lastActive.putIfAbsent(device, System.currentTimeMillis()) == null;
                String referrer = p.get("referral_code");
                if (first && referrer != null && referralCodes.containsValue(referrer)) {
                    referrals.merge(referrer, 1, Integer::sum);
                }
                return ok("\"first_open\":" + first + ",\"is_premium\":false,\"welcome_message\":"
                        + quote(first ? "Welcome! Your device is registered." : "Welcome back!"));
            case "update_last_active":
                long now = System.currentTimeMillis();
                lastActive.put(device, now);
                return ok("\"last_active\":" + now);
            case "get_referral_info":
                String referralCode = referralCodes.computeIfAbsent(device,
                        d -> UUID.randomUUID().toString().substring(0, 8).toUpperCase());
                return ok("\"referral_code\":" + quote(referralCode) + ",\"referral_count\":"
                        + referrals.getOrDefault(referralCode, 0));
            case "verify_subscription":
                String token = p.get("purchase_token"), product = p.get("product_id");
                if (token == null || product == null) return fail("Missing purchase_token or product_id");
                Order order = orders.computeIfAbsent(token, t -> new Order(device, product, 0));
                if (!order.device().equals(device)) return fail("Purchase token belongs to another device");
                return ok(status(token, order));
            default: // get_user_status
                return orders.entrySet().stream().filter(e -> e.getValue().device().equals(device))
                        .max(Comparator.comparingLong(e -> e.getValue().expiry()))
                        .map(e -> ok(status(e.getKey(), e.getValue())))
                        .orElse(ok("\"is_premium\":false,\"status\":\"none\""));
        }
    }

    /** An order's fields: pending until paid, then active until its expiry, then expired. */
    static String status(String token, Order order) {
        long expiry = order.expiry();
        String status = expiry == 0 ? "pending" : expiry > System.currentTimeMillis() ? "active" : "expired";
        return "\"is_premium\":" + status.equals("active") + ",\"status\":\"" + status + "\",\"purchase_token\":"
                + quote(token) + ",\"plan\":" + quote(order.product()) + (expiry > 0 ? ",\"expiry_time\":" + expiry : "");
    }

    String read(String name) throws IOException {
        return Files.readString(dir.resolve(name));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    static String ok(String fields) {
        return "{\"success\":true," + fields + "}";
    }

    static String fail(String message) {
        return "{\"success\":false,\"message\":" + quote(message) + "}";
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
