// Stand-in for the game's server (the host in api.ApiClient, the paths in api.ApiEndpoints): an HTTP server on
// 127.0.0.1 that computes each reply from the request and the products, accounts, tokens, e-mail codes, orders,
// heartbeats and Facebook gift state it holds in memory. The e-mails it would send are printed instead.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

public class GameServer implements HttpHandler {

    /** How long a login token stays valid. */
    public long tokenLifetime = 7L * 24 * 3600 * 1000;

    private final HttpServer server;
    private final Random random = new Random();
    private final Map<String, JSONObject> products = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Long> tokenTimes = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Integer> heartbeats = new HashMap<>();
    private final Map<String, int[]> gifts = new HashMap<>();
    private int nextId = 100001;

    static class Account {
        String uid, userName, password, email = "", facebookId = "";
        boolean guest;
    }

    static class Order {
        String orderNo, productOrderNo, goodsId, status = "unpaid";
    }

    public GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds or replaces a product: payWay, payFast, updateInfo, walletInfo, logoInfo, onlineService, agreement. */
    public synchronized void putProduct(String productId, JSONObject config) {
        products.put(productId, config);
    }

    public synchronized String lastCode(String email) {
        return codes.get(email);
    }

    public synchronized int heartbeats(String uid) {
        return heartbeats.containsKey(uid) ? heartbeats.get(uid) : 0;
    }

    public synchronized String orderStatus(String orderNo) {
        return orders.containsKey(orderNo) ? orders.get(orderNo).status : null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), p);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int len; (len = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, len);
        }
        parse(body.toString("UTF-8"), p);
        String path = exchange.getRequestURI().getPath();
        String type = "application/json";
        String reply;
        try {
            if (path.startsWith("/v1/")) {
                reply = answer(path, p).toString();
            } else if (path.equals("/pay/finish")) {
                exchange.getResponseHeaders().add("Location", finish(p.get("orderNo"), p.get("status")));
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            } else {
                type = "text/html";
                reply = page(path, p);
            }
        } catch (JSONException e) {
            reply = "{\"result\":false,\"error\":{\"id\":500,\"message\":\"" + e.getMessage() + "\"}}";
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static void parse(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private synchronized JSONObject answer(String path, Map<String, String> p) throws JSONException {
        String productId = p.get("productId");
        JSONObject product = products.get(productId);
        if (product == null) {
            return error(1, "Unknown product " + productId);
        }
        Account account = accounts.get(p.get("uid"));
        if (path.startsWith("/v1/auth/") && (account == null || !account.uid.equals(uidOf(p.get("token"))))) {
            return error(2, "Please log in again");
        }
        String email = p.get("email");
        switch (path) {
            case "/v1/system/init":
                return ok(product);
            case "/v1/system/getAgreement":
                return ok(new JSONObject().put("agreement", product.optString("agreement", "User agreement of product " + productId)));
            case "/v1/user/registerUser":
                if (!isEmail(p.get("username")) || isEmpty(p.get("password"))) {
                    return error(3, "Invalid account or password");
                }
                if (findByName(p.get("username")) != null) {
                    return error(4, "Account already exists");
                }
                account = newAccount(p.get("username"), false);
                account.email = account.userName;
                account.password = p.get("password");
                return ok(session(account));
            case "/v1/user/loginByName":
                account = findByName(p.get("username"));
                if (account == null) {
                    return error(5, "Account does not exist");
                }
                if (!p.get("password").equals(account.password)) {
                    return error(6, "Wrong password");
                }
                return ok(session(account));
            case "/v1/user/autoLogin":
                account = accounts.get(uidOf(p.get("token")));
                if (account == null) {
                    return error(7, "Login expired, please log in again");
                }
                tokenTimes.put(p.get("token"), System.currentTimeMillis());
                return ok(userInfo(account).put("token", p.get("token")));
            case "/v1/user/registerVisitor":
                account = newAccount(null, true);
                account.userName = "Guest" + account.uid;
                return ok(session(account));
            case "/v1/user/userLoginByOtherSdk":
                if (isEmpty(p.get("userOpenId")) || isEmpty(p.get("access_token"))) {
                    return error(8, "Invalid " + p.get("openType") + " login");
                }
                account = findByFacebook(p.get("userOpenId"));
                if (account == null) {
                    account = newAccount("fb_" + p.get("userOpenId"), false);
                    account.facebookId = p.get("userOpenId");
                }
                return ok(session(account));
            case "/v1/user/sendCodeByEmail":
                if (!isEmail(email)) {
                    return error(3, "Invalid e-mail");
                }
                // sendType 2: reset the password of an existing account; otherwise bind a new e-mail
                if ("2".equals(p.get("sendType")) != (findByName(email) != null)) {
                    return error(9, "2".equals(p.get("sendType")) ? "Account does not exist" : "E-mail already in use");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(email, code);
                System.out.println("[game server] mail to " + email + ": your verification code is " + code);
                return ok(new JSONObject().put("expires_in", "600"));
            case "/v1/user/findPassByEmail":
                account = findByName(email);
                if (account == null || !p.get("code").equals(codes.get(email))) {
                    return error(10, "Wrong verification code");
                }
                codes.remove(email);
                account.password = p.get("newPassword");
                return ok(session(account));
            case "/v1/auth/bindMail":
                if (!p.get("code").equals(codes.get(email))) {
                    return error(10, "Wrong verification code");
                }
                codes.remove(email);
                account.userName = account.email = email;
                account.password = p.get("password");
                account.guest = false;
                return ok(userInfo(account).put("token", p.get("token")));
            case "/v1/auth/getUserInfo":
                return ok(userInfo(account));
            case "/v1/auth/changePassword":
                if (!p.get("oldPassword").equals(account.password)) {
                    return error(11, "Old password is wrong");
                }
                account.password = p.get("newPassword");
                return ok(new JSONObject());
            case "/v1/auth/userBindOtherSdk":
                Account bound = findByFacebook(p.get("userOpenId"));
                if (bound != null && bound != account) {
                    return error(12, "This Facebook account is bound to another user");
                }
                account.facebookId = p.get("userOpenId");
                return ok(userInfo(account));
            case "/v1/auth/unBindOtherInfo":
                if (!account.facebookId.equals(p.get("userOpenId"))) {
                    return error(13, "This Facebook account is not bound");
                }
                account.facebookId = "";
                return ok(userInfo(account));
            case "/v1/auth/createOrder":
                for (Order order : orders.values()) {
                    if (order.productOrderNo.equals(p.get("productOrderNo"))) {
                        return error(14, "Order " + order.productOrderNo + " already exists");
                    }
                }
                Order order = new Order();
                order.orderNo = "QG" + nextId++;
                order.productOrderNo = p.get("productOrderNo");
                order.goodsId = p.get("goodsId");
                orders.put(order.orderNo, order);
                return ok(new JSONObject().put("orderNo", order.orderNo).put("productOrderNo", order.productOrderNo)
                        .put("goodsId", order.goodsId).put("payUrl", getUrl() + "/pay/page?orderNo=" + order.orderNo));
            case "/v1/user/postGooglePlayVerify":
                JSONObject purchase = new JSONObject(p.get("purchaseData"));
                order = orders.get(purchase.optString("developerPayload"));
                if (order == null || !order.goodsId.equals(purchase.optString("productId")) || isEmpty(p.get("signature"))) {
                    return error(15, "Purchase does not match an order");
                }
                order.status = "paid";
                return ok(new JSONObject().put("orderNo", order.orderNo).put("productOrderNo", order.productOrderNo).put("status", order.status));
            case "/v1/auth/userOnLine":
                heartbeats.put(account.uid, heartbeats(account.uid) + 1);
                System.out.println("[game server] user " + account.uid + " online, heartbeat " + heartbeats(account.uid));
                return ok(new JSONObject().put("uid", account.uid));
            case "/v1/auth/getOpenUrl":
                if (product.optJSONObject("onlineService") == null || !product.getJSONObject("onlineService").optBoolean("enabled")) {
                    return error(16, "Online service is not enabled");
                }
                return ok(new JSONObject().put("url", getUrl() + "/service?uid=" + account.uid));
            default:
                return path.startsWith("/v1/auth/fb") ? facebook(path, p, product) : error(404, "Unknown path " + path);
        }
    }

    // gift state per user, server and role: like status, invite count, invite status, share status (0 open, 1 claimable, 2 claimed)
    private JSONObject facebook(String path, Map<String, String> p, JSONObject product) throws JSONException {
        if (isEmpty(p.get("serverInfo")) || isEmpty(p.get("roleInfo"))) {
            return error(17, "Server or role missing");
        }
        String key = p.get("uid") + "|" + p.get("serverInfo") + "|" + p.get("roleInfo");
        int[] state = gifts.containsKey(key) ? gifts.get(key) : new int[4];
        gifts.put(key, state);
        int inviteTotal = product.optInt("inviteTotal", 5);
        if (path.equals("/v1/auth/fbLikeEvent") && state[0] == 0) {
            state[0] = 1;
        } else if (path.equals("/v1/auth/fbInviteEvent")) {
            state[1] += Integer.parseInt(p.get("totalUser"));
            state[2] = state[2] == 0 && state[1] >= inviteTotal ? 1 : state[2];
        } else if (path.equals("/v1/auth/fbShareEvent")) {
            if (!"1".equals(p.get("shareStatus"))) {
                return error(18, "Share was not completed");
            }
            state[3] = state[3] == 0 ? 1 : state[3];
        } else if (path.equals("/v1/auth/fbUserClaimEvent")) {
            int index = "like".equals(p.get("actId")) ? 0 : "invite".equals(p.get("actId")) ? 2 : 3;
            if (state[index] != 1) {
                return error(19, "This gift cannot be claimed");
            }
            state[index] = 2;
        }
        JSONArray list = new JSONArray();
        list.put(new JSONObject().put("actId", "like").put("type", "like").put("title", "Like us on Facebook")
                .put("content", "Like our page and get 50 gems").put("url", "https://www.facebook.com/game" + p.get("productId"))
                .put("status", state[0]));
        list.put(new JSONObject().put("actId", "invite").put("type", "invite").put("title", "Invite friends")
                .put("content", "Invite " + inviteTotal + " friends and get 100 gems").put("inviteCurrent", String.valueOf(state[1]))
                .put("inviteTotal", String.valueOf(inviteTotal)).put("status", state[2]));
        list.put(new JSONObject().put("actId", "share").put("type", "share").put("title", "Share the game")
                .put("content", "Share the game and get 30 gems").put("url", getUrl() + "/share/page").put("status", state[3]));
        return new JSONObject().put("result", true).put("data", list);
    }

    private synchronized String page(String path, Map<String, String> p) {
        if (path.equals("/pay/page") && orders.containsKey(p.get("orderNo"))) {
            Order order = orders.get(p.get("orderNo"));
            String link = "/pay/finish?orderNo=" + order.orderNo + "&status=";
            return "<html><body><p>Order " + order.orderNo + ": " + order.goodsId + "</p><a href=\"" + link + "paid\">Pay</a> <a href=\""
                    + link + "cancel\">Cancel</a></body></html>";
        } else if (path.equals("/service")) {
            return "<html><body>Online service for user " + p.get("uid") + "</body></html>";
        } else if (path.equals("/share/page")) {
            return "<html><body>Come and play with me!</body></html>";
        }
        return "<html><body>Not found</body></html>";
    }

    /** Ends a web payment and sends the page to the result address the SDK's web view watches. */
    private synchronized String finish(String orderNo, String status) {
        Order order = orders.get(orderNo);
        if (order != null && "unpaid".equals(order.status)) {
            order.status = "paid".equals(status) ? "paid" : "cancelled";
        }
        return "qgpay://result?orderNo=" + orderNo + "&status=" + (order == null ? "failed" : order.status);
    }

    private Account newAccount(String userName, boolean guest) {
        Account account = new Account();
        account.uid = String.valueOf(nextId++);
        account.userName = userName;
        account.guest = guest;
        accounts.put(account.uid, account);
        return account;
    }

    private Account findByName(String name) {
        for (Account account : accounts.values()) {
            if (account.userName.equals(name) || account.email.equals(name)) {
                return account;
            }
        }
        return null;
    }

    private Account findByFacebook(String facebookId) {
        for (Account account : accounts.values()) {
            if (!isEmpty(facebookId) && account.facebookId.equals(facebookId)) {
                return account;
            }
        }
        return null;
    }

    private String uidOf(String token) {
        Long time = tokenTimes.get(token);
        return time == null || System.currentTimeMillis() - time > tokenLifetime ? null : tokens.get(token);
    }

    private JSONObject session(Account account) throws JSONException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account.uid);
        tokenTimes.put(token, System.currentTimeMillis());
        return userInfo(account).put("token", token);
    }

    private static JSONObject userInfo(Account account) throws JSONException {
        return new JSONObject()
                .put("userData", new JSONObject().put("uid", account.uid).put("userName", account.userName).put("isGuest", account.guest))
                .put("bindInfo", new JSONObject().put("email", account.email).put("facebookId", account.facebookId));
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("result", true).put("data", data);
    }

    private static JSONObject error(int id, String message) throws JSONException {
        return new JSONObject().put("result", false).put("error", new JSONObject().put("id", id).put("message", message));
    }

    private static boolean isEmail(String text) {
        return text != null && text.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
