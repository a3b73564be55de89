/*
 * Plain stand-in for the SDK's account server (a sign-in service, not rebuilt here), on 127.0.0.1. It
 * answers from what it is sent: accounts registered and their passwords checked, tokens issued and
 * looked up, guests created and bound, WeChat and QQ codes exchanged for accounts. An account with a
 * phone needs a second step (an SMS code, printed as "sms -> PHONE: CODE"); three wrong passwords in a
 * row ask for a captcha. Orders are recorded, signed for Alipay and charged for Ping++, never paid
 * by the server itself. Real names need a name and an ID of 15 or 18 characters, phones the SMS code
 * sent to them; the TapTap open API (certify, profile) knows a TapTap user by its token id. A WeChat code names its WeChat user before any "-". start() points the SDK at it through the system property "xd.api.host".
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountServer {
    static final class Account {
        final String id;
        final String name;
        String password;
        String mobile;
        String realId;
        String site = "xd";
        boolean boundGuest;

        Account(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static AccountServer running;
    /** client id -> what get_weixin_appid answers; the game's client is registered to this package. */
    final Map<String, JSONObject> clients = new HashMap<>();
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Account> tokens = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    /** Orders as created; the server never marks one paid by itself. */
    public final Map<String, JSONObject> orders = new HashMap<>();
    /** TapTap users' profiles by token id, for the open API. */
    final Map<String, JSONObject> profiles = new HashMap<>();
    private final String signKey = UUID.randomUUID().toString();
    final Map<String, Integer> wrongPasswords = new HashMap<>();
    final Map<String, String> captchas = new HashMap<>();
    private String captchaAsked = "";
    private final Random random = new Random();
    private int nextId = 1000;
    private final HttpServer http;

    private AccountServer() throws IOException, JSONException {
        clients.put("game", new JSONObject().put("wx_appid", "wxgame").put("appstore_bid", "com.xd.byg.zenlelix")
                .put("pingpp_wx_status", true));
        clients.put("other", new JSONObject().put("wx_appid", "wxother").put("appstore_bid", "com.other.game"));
        account("phoneuser", "secret1").mobile = "13800000000";
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server once per process and points the SDK's API hosts at it. */
    public static synchronized AccountServer start() throws Exception {
        if (running == null) running = new AccountServer();
        System.setProperty("xd.api.host", "http://127.0.0.1:" + running.http.getAddress().getPort());
        return running;
    }

    /** The last SMS code sent to a phone, as its owner would read it. */
    public String sms(String mobile) {
        return smsCodes.get(mobile);
    }

    private Account account(String name, String password) {
        Account a = new Account(String.valueOf(nextId++), name);
        a.password = password;
        accounts.put(name, a);
        return a;
    }

    private JSONObject token(Account a) throws JSONException {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, a);
        return new JSONObject().put("access_token", t);
    }

    private synchronized Answer route(String method, String path, Map<String, String> p, String cookie, String auth)
            throws Exception {
        switch (method + " " + path) {
            case "GET /v1/user/get_weixin_appid": {
                JSONObject c = clients.get(p.get("client_id"));
                return ok(c == null ? new JSONObject() : c);
            }
            case "POST /v1/user/register": {
                String name = p.getOrDefault("username", "");
                if (name.isEmpty() || accounts.containsKey(name)) return ok(error("用户名已存在或为空"));
                if (p.getOrDefault("password", "").length() < 6) return ok(error("密码至少6位"));
                return ok(token(account(name, p.get("password"))));
            }
            case "POST /v1/authorizations":
            case "POST /v1/user/bind":
                return login(p, path.endsWith("bind"));
            case "POST /v1/authorizations/get_mobile_verify_code": {
                Account a = null;
                for (Account x : accounts.values()) if (x.id.equals(p.get("user_id"))) a = x;
                if ("bind_mobile".equals(p.get("type")) && tokens.get(p.get("access_token")) == null) {
                    return new Answer(401, error("请先登录"));
                }
                String mobile = a != null ? a.mobile : p.get("mobile");
                if (mobile == null || mobile.isEmpty()) return new Answer(400, error("没有手机号"));
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(mobile, code);
                System.out.println("sms -> " + mobile + ": " + code);
                return ok(new JSONObject().put("status", true));
            }
            case "POST /v1/authorizations/guest": {
                Account guest = new Account("guest" + nextId++, "游客");
                guest.site = "";
                tokens.put(guest.id, guest);
                return ok(new JSONObject().put("id", guest.id));
            }
            case "GET /v1/user": {
                Account a = tokens.get(p.get("access_token"));
                if (a == null) return new Answer(401, error("invalid_token"));
                return ok(new JSONObject().put("id", a.id).put("name", a.name).put("site", a.site)
                        .put("phone", a.mobile == null ? "" : a.mobile).put("authoriz_state", a.realId == null ? 0 : 1)
                        .put("tmp_to_xd", a.boundGuest).put("xd_id", a.site.isEmpty() ? "" : a.id));
            }
            case "POST /v1/authorizations/weixin": {
                Account a = p.containsKey("refresh_token") ? tokens.remove("refresh:" + p.get("refresh_token"))
                        : p.getOrDefault("code", "").isEmpty() || tokens.containsKey("code:" + p.get("code")) ? null
                        : third("wx:" + p.get("code").replaceAll("-.*", ""));
                if (a == null) return new Answer(400, error("code invalid"));
                if (p.containsKey("code")) tokens.put("code:" + p.get("code"), a);
                String refresh = UUID.randomUUID().toString().replace("-", "");
                tokens.put("refresh:" + refresh, a);
                return ok(token(a).put("refresh_token", refresh));
            }
            case "POST /v1/authorizations/qq":
                if (p.getOrDefault("openid", "").isEmpty() || p.getOrDefault("access_token", "").isEmpty()) {
                    return new Answer(400, error("openid and access_token are required"));
                }
                return ok(token(third("qq:" + p.get("openid"))));
            case "GET /v1/authorizations/cookie": {
                Account a = cookie == null ? null : tokens.get(cookie.replaceAll(".*session=([^;]*).*", "$1"));
                return a == null ? new Answer(401, error("no session")) : ok(token(a));
            }
            case "GET /v1/user/auto_login_key": {
                Account a = tokens.get(p.get("access_token"));
                return a == null ? new Answer(401, error("invalid_token")) : ok(new JSONObject().put("key", a.id));
            }
            case "GET /v1/apps/info":
                return ok(new JSONObject().put("name", clients.containsKey(p.get("client_id")) ? p.get("client_id") : ""));
            case "POST /v1/orders": {
                Account a = tokens.get(p.get("access_token"));
                if (a == null) return new Answer(401, error("invalid_token"));
                JSONObject order = new JSONObject(p).put("id", "order" + nextId++).put("user_id", a.id)
                        .put("status", "unpaid");
                order.remove("access_token");
                orders.put(order.getString("id"), order);
                System.out.println("order <- " + order);
                return ok(order);
            }
            case "POST /v1/orders/sign": {
                JSONObject order = orders.get(p.get("order_id"));
                if (order == null) return new Answer(404, error("no such order"));
                String info = "out_trade_no=\"" + order.getString("id") + "\"&total_fee=\"" + order.getString("amount") + "\"";
                return ok(new JSONObject().put("res", info + "&sign=\"" + sign(info) + "\""));
            }
            case "POST /v1/orders/check_sign": {
                String result = p.getOrDefault("sign", "");
                String info = result.replaceAll("&sign=.*", "");
                return ok(new JSONObject().put("res", !info.isEmpty() && result.contains("&sign=\"" + sign(info) + "\"")));
            }
            case "POST /v1/sdk/pingpp_charge": {
                JSONObject order = orders.get(p.get("order_id"));
                if (order == null) return new Answer(404, error("no such order"));
                JSONObject wx = new JSONObject().put("appId", clients.get("game").get("wx_appid")).put("partnerId", "1900000109")
                        .put("prepayId", "wx" + nextId++).put("nonceStr", Integer.toHexString(random.nextInt()))
                        .put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000)).put("packageValue", "Sign=WXPay");
                // The sign is this server's digest of the credential's JSON text, where WeChat Pay
                // signs the sorted key=value fields with the merchant's key, so this credential
                // checks out only against this server.
                wx.put("sign", sign(wx.toString()));
                return ok(new JSONObject().put("id", "ch" + nextId++).put("object", "charge").put("order_no", order.get("id"))
                        .put("amount", order.get("amount")).put("channel", "wx").put("paid", false)
                        .put("credential", new JSONObject().put("wx", wx)));
            }
            case "POST /v1/user/user_fcm_set":
            case "POST /v1/user/bind_mobile_and_shiming":
            case "POST /v1/user/bind_mobile": {
                Account a = tokens.get(p.get("access_token"));
                if (a == null) return new Answer(401, error("请先登录"));
                boolean realName = !path.endsWith("bind_mobile");
                String id = p.getOrDefault("realid", "");
                if (realName && (p.getOrDefault("realname", "").isEmpty() || (id.length() != 15 && id.length() != 18))) {
                    return new Answer(400, error("请输入有效身份信息"));
                }
                boolean phone = !path.endsWith("user_fcm_set");
                if (phone && (p.get("code") == null || !p.get("code").equals(smsCodes.get(p.get("mobile"))))) {
                    return new Answer(400, error("验证码错误"));
                }
                if (realName) a.realId = id;
                if (phone) {
                    a.mobile = p.get("mobile");
                    smsCodes.remove(a.mobile);
                }
                return ok(new JSONObject().put("status", true));
            }
            case "POST /account/certify-idcard/v1":
            case "GET /account/profile/v1": {
                String kid = auth == null ? null : auth.replaceAll(".*id=\"([^\"]*)\".*", "$1");
                if (kid == null || !auth.startsWith("MAC ")) return new Answer(401, error("invalid token"));
                JSONObject profile = profiles.get(kid);
                if (profile == null) profiles.put(kid, profile = new JSONObject().put("name", kid).put("openid", kid).put("is_certified", 0));
                if (path.startsWith("/account/certify")) {
                    String id = p.getOrDefault("idcard", "");
                    if (p.getOrDefault("real_name", "").isEmpty() || (id.length() != 15 && id.length() != 18)) {
                        return ok(new JSONObject().put("success", false).put("data", error("身份证号码无效")));
                    }
                    profile.put("is_certified", 1);
                }
                return ok(new JSONObject().put("success", true).put("data", profile));
            }
            case "POST /v1/authorizations/taptap":
                if (p.getOrDefault("kid", "").isEmpty() || p.getOrDefault("mac_key", "").isEmpty()) {
                    return new Answer(400, error("kid and mac_key are required"));
                }
                return ok(token(third("taptap:" + p.get("kid"))));
            case "GET /app-board/list/v1": {
                int page = Integer.parseInt(p.getOrDefault("page", "1"));
                org.json.JSONArray list = new org.json.JSONArray();
                for (int i = 1; i <= 3; i++) {
                    String id = p.get("client_id") + "-" + page + "-" + i;
                    list.put(new JSONObject().put("id", id).put("title", "Article " + page + "." + i).put("summary", "News " + id)
                            .put("banner", "").put("uri", "tapitk://forum/article?id=" + id).put("created_time", 1700000000L + i));
                }
                String next = page < 2 ? "https://openapi.service.example/app-board/list/v1?client_id=" + p.get("client_id")
                        + "&page=" + (page + 1) : null; // the last page has no prev link
                return ok(new JSONObject().put("success", true).put("data", new JSONObject().put("list", list)
                        .put("paging", new JSONObject().put("prev", next))));
            }
            case "GET /v1/captcha":
                return new Answer(200, captcha());
            default:
                return new Answer(404, error("no such api: " + method + " " + path));
        }
    }

    private Account third(String name) {
        Account a = accounts.get(name);
        if (a == null) {
            a = account(name, null);
            a.site = name.substring(0, name.indexOf(':'));
        }
        return a;
    }

    private Answer login(Map<String, String> p, boolean bind) throws JSONException {
        String name = p.getOrDefault("username", "");
        Account a = accounts.get(name);
        String captcha = captchas.get(name);
        if (captcha != null && !captcha.equalsIgnoreCase(p.getOrDefault("captcha", ""))) {
            captchaAsked = captcha;
            return ok(error("请输入验证码").put("needCaptcha", true));
        }
        if (a == null || a.password == null || !a.password.equals(p.get("password"))) {
            int wrong = wrongPasswords.merge(name, 1, Integer::sum);
            if (wrong >= 3) captchas.put(name, String.format("%04d", random.nextInt(10000)));
            return ok(error("用户名或密码错误"));
        }
        wrongPasswords.remove(name);
        captchas.remove(name);
        if (a.mobile != null) {
            String code = p.get("code");
            if (code == null) return ok(error("需要短信验证").put("needTwoauth", true).put("user_id", a.id).put("mobile", a.mobile));
            if (!code.equals(smsCodes.get(a.mobile))) return ok(error("验证码错误"));
            smsCodes.remove(a.mobile);
        }
        if (bind) {
            Account guest = tokens.get(p.get("guest_token"));
            if (guest == null || !guest.site.isEmpty()) return new Answer(400, error("not a guest"));
            tokens.remove(guest.id);
            a.boundGuest = true;
        }
        return ok(token(a));
    }

    /**
     * Signs with the hex SHA-256 digest of the text followed by a key drawn fresh for each run,
     * where Alipay's order strings carry an RSA signature; only this server's check_sign verifies
     * it, and only within the same run.
     */
    private String sign(String info) throws Exception {
        byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest((info + signKey).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** The captcha asked last, as a picture of its digits. */
    private byte[] captcha() throws IOException {
        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 40);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
        g.drawString(captchaAsked, 20, 30);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", message).put("error_description", message);
    }

    private static final class Answer {
        final int status;
        final byte[] body;

        Answer(int status, Object body) {
            this.status = status;
            this.body = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    private static Answer ok(Object body) {
        return new Answer(200, body);
    }

    private void handle(HttpExchange x) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = x.getRequestURI().getRawQuery();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Answer answer;
        try {
            if (body.trim().startsWith("{")) {
                JSONObject json = new JSONObject(body);
                for (java.util.Iterator<String> k = json.keys(); k.hasNext(); ) {
                    String key = k.next();
                    params.put(key, json.get(key).toString());
                }
            } else {
                form(body, params);
            }
            form(query, params);
            answer = route(x.getRequestMethod(), x.getRequestURI().getPath(), params, x.getRequestHeaders().getFirst("Cookie"),
                    x.getRequestHeaders().getFirst("Authorization"));
        } catch (Exception e) {
            e.printStackTrace();
            answer = new Answer(500, "{\"error\":\"" + e + "\"}");
        }
        x.sendResponseHeaders(answer.status, answer.body.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(answer.body);
        }
    }

    private static void form(String encoded, Map<String, String> into) throws IOException {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }
}
