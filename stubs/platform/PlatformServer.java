// Stand-in for the platform server (passport sign-in, billing and statistics) that the SDK talks to: not the real service.
// Answers the paths of its api() switch below (see also the README) from accounts, codes, orders and events kept in memory;
// prints each code it "sends" and each event it receives. Run alone: java stubs/platform/PlatformServer.java [port] [gameKey]
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PlatformServer {
    private static final Map<Integer, PlatformServer> RUNNING = new HashMap<>();
    private static final SecureRandom RND = new SecureRandom();
    private static final String USER = "[a-z0-9_]{4,20}", PWD = ".{6,20}", MOBILE = "1\\d{10}";
    private static final String JSON = "application/json; charset=utf-8", HTML = "text/html; charset=utf-8";

    // 账号
    private static class Acc {
        String uid, username, password, fp, udid, token = "", mobile = "", mail = "";
    }

    private final int port;
    private final String gameKey;
    private final HttpServer server;
    private final ExecutorService pool;
    private final Map<String, Acc> accounts = new LinkedHashMap<>(); // uid -> account
    private final Map<String, String> nbTokens = new HashMap<>();    // uid -> NB token
    private final Map<String, String> codes = new HashMap<>();       // purpose|account -> code
    private final Map<String, String> lastCodes = new HashMap<>();   // account -> latest code
    private final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    private final List<String> events = new ArrayList<>();
    private final Set<String> discontinued = new HashSet<>();
    private volatile boolean phoneLogin;
    private int nextUid = 10001, nextOrder = 1;

    private PlatformServer(int port, String gameKey) throws Exception {
        this.port = port;
        this.gameKey = gameKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "platform-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        // 在守护线程里启动，分发线程继承 daemon
        Thread t = new Thread(server::start);
        t.setDaemon(true);
        t.start();
        t.join();
    }

    public static synchronized PlatformServer start(int port, String gameKey) {
        PlatformServer s = RUNNING.get(port);
        if (s == null) {
            try {
                s = new PlatformServer(port, gameKey);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            RUNNING.put(port, s);
        }
        return s;
    }

    public void stop() {
        synchronized (PlatformServer.class) {
            RUNNING.remove(port, this);
        }
        server.stop(0);
        pool.shutdownNow();
    }

    public synchronized String lastCode(String account) {
        return lastCodes.get(account);
    }

    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    public void setPhoneLogin(boolean on) {
        phoneLogin = on;
    }

    public synchronized void discontinue(String gameId) {
        discontinued.add(gameId);
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18500;
        String key = args.length > 1 ? args[1] : null;
        start(port, key);
        System.out.println("platform stand-in on http://127.0.0.1:" + port + (key == null ? " (sign not checked)" : " (sign checked)"));
        Thread.currentThread().join();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null ? "127.0.0.1:" + port : host);
            Map<String, String> p = new TreeMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            parse(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
            if (path.matches("/static/\\w+\\.png")) {
                send(ex, 200, "image/png", png(path));
            } else if (path.matches("/static/\\w+\\.jpg")) {
                send(ex, 200, "image/jpeg", poster());
            } else if (path.matches("/page/\\w+\\.html")) {
                send(ex, 200, HTML, page(path.substring(6), "<p>stand-in page</p>").getBytes(UTF_8));
            } else if (path.equals("/h5/game.html")) { // 游戏页 stand-in：以 lffsdk:// 链接调用 SDK
                StringBuilder b = new StringBuilder("<p>uid " + esc(g(p, "uid")) + "</p>");
                for (String call : List.of("updateNick?serverId=1&role_name=hero", "updateLevel?serverId=1&role_name=hero&level=2",
                        "loginServer?serverid=1&servername=S1", "recharge?serverId=1&rechargeValue=6&cporderid=cp1&extraPayInfo=x")) {
                    b.append("<a href=\"lffsdk://").append(esc(call)).append("\">").append(esc(call)).append("</a><br>");
                }
                send(ex, 200, HTML, page("game", b.toString()).getBytes(UTF_8));
            } else if (path.equals("/bonusmission/index")) {
                String page = bindPage(p, base);
                boolean done = page.startsWith("http"); // 绑定成功：跳转
                if (done) ex.getResponseHeaders().set("Location", page);
                send(ex, done ? 302 : 200, HTML, done ? new byte[0] : page.getBytes(UTF_8));
            } else {
                Map<String, Object> r = !path.matches("/(game|platform|user|pay|bonusmission|belsano|passport)/.+") ? null
                        : gameKey != null && !g(p, "sign").equals(sign(p, gameKey)) ? err(410, "sign error") : api(path, p, base);
                send(ex, r == null ? 404 : 200, JSON, json(r == null ? err(404, "not found") : r).getBytes(UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> api(String path, Map<String, String> p, String base) {
        String uid = g(p, "uid"), mobile = g(p, "mobile");
        Acc a;
        switch (path) {
            case "/game/check":
                return discontinued.contains(g(p, "game_id")) ? err(403, "game discontinued")
                        : ok(map("pfid", "pf" + g(p, "game_id")));
            case "/platform/game/sys-param":
                return ok(map("pop_url", base + "/static/pop.png", "kefu_appkey", "demo-kefu-appkey",
                        "parent_url", base + "/page/parent.html", "phone_login", phoneLogin ? 1 : 0, "menu", List.of(
                        map("name", "公告", "icon", base + "/static/notice.png", "url", base + "/page/notice.html", "kefu", 0),
                        map("name", "礼包", "icon", base + "/static/gift.png", "url", base + "/page/gift.html", "kefu", 0),
                        map("name", "客服", "icon", base + "/static/kefu.png", "url", "", "kefu", 1))));
            case "/passport/user/udid-users": {
                List<Object> list = new ArrayList<>();
                for (Acc u : accounts.values()) {
                    if (u.udid.equals(g(p, "udid"))) list.add(map("username", u.username, "fp", u.fp));
                }
                return ok(list);
            }
            case "/passport/user/login":
                a = find(g(p, "username"));
                if (a == null) return err(404, "no such account");
                if (!cred(a, g(p, "password"))) return err(406, "wrong password");
                if (!g(p, "password").equals(a.token)) a.token = token(); // 用令牌登录时沿用该令牌（客户端只在短信登录后存令牌）
                return ok(map("uid", a.uid, "token", a.token, "mobile_bind", a.mobile.isEmpty() ? "1" : "0"));
            case "/passport/user/register": {
                String u = g(p, "username"), pw = g(p, "password");
                if (!u.matches(USER) || !pw.matches(PWD)) return err(406, "invalid username or password");
                if (find(u) != null) return err(406, "username taken");
                return ok(session(create(u, pw, g(p, "udid")), "0"));
            }
            case "/passport/user/register-quick": {
                a = create(newName(), token().substring(0, 8), g(p, "udid"));
                Map<String, Object> m = session(a, "0");
                m.put("username", a.username);
                m.put("password", a.password);
                return ok(m);
            }
            case "/passport/user/change-pwd":
                a = find(g(p, "username"));
                if (a == null || !cred(a, g(p, "password"))) return err(406, "wrong password");
                if (!g(p, "newpassword").matches(PWD)) return err(406, "invalid password");
                a.password = g(p, "newpassword");
                return ok(map());
            case "/passport/user/retrieve-info":
                a = find(g(p, "username"));
                return a == null ? err(404, "no such account") : ok(map("phone", a.mobile, "mail", a.mail));
            case "/passport/user/retrieve-sendcode":
                if (byContact(g(p, "type"), g(p, "account")) == null) return err(404, "no account with that phone or mail");
                sendCode("pwd", g(p, "account"));
                return ok(map("delay", 60));
            case "/passport/user/reset-pwd":
                a = byContact(g(p, "type"), g(p, "account"));
                if (a == null || !codeOk("pwd", g(p, "account"), g(p, "authcode"))) return err(406, "wrong code");
                if (!g(p, "password").matches(PWD)) return err(406, "invalid password");
                a.password = g(p, "password");
                return ok(map("username", a.username));
            case "/passport/user/retrieve-account": {
                if (!codeOk("retrieve", mobile, g(p, "smscode"))) return err(406, "wrong code");
                List<Object> users = new ArrayList<>();
                for (Acc u : accounts.values()) {
                    if (u.mobile.equals(mobile)) users.add(u.username);
                }
                return ok(map("users", users));
            }
            case "/passport/mobile/sendcode":
                if (!mobile.matches(MOBILE)) return err(401, "bad number");
                if (!List.of("login", "bind", "retrieve").contains(g(p, "codetype"))) return err(406, "bad codetype");
                sendCode(g(p, "codetype"), mobile);
                return ok(map("delay", 60));
            case "/passport/mobile/smslogin": {
                if (!codeOk("login", mobile, g(p, "smscode"))) return dmsg(406, "wrong code");
                a = byMobile(mobile);
                boolean known = a != null;
                if (!known) {
                    a = create(newName(), token().substring(0, 8), g(p, "udid"));
                    a.mobile = mobile;
                }
                Map<String, Object> m = session(a, "0");
                m.put("msg", known ? "login ok" : "account created");
                m.put("username", known ? "" : a.username);
                m.put("password", known ? "" : a.password);
                return ok(m);
            }
            case "/passport/mobile/bind": {
                a = accounts.get(uid);
                if (!tokOk(a, g(p, "token"))) return dmsg(406, "token not valid");
                if (!codeOk("bind", mobile, g(p, "smscode"))) return dmsg(406, "wrong code");
                Acc o = byMobile(mobile);
                if (o != null && o != a) {
                    if (!g(p, "replace").equals("1")) {
                        String msg = "this phone is bound to " + o.username + ", bind it to this account instead?";
                        return dmsg(300, msg);
                    }
                    for (Acc u : accounts.values()) {
                        if (u.mobile.equals(mobile)) u.mobile = "";
                    }
                }
                a.mobile = mobile;
                return ok(map("msg", "phone bound"));
            }
            case "/user/login": {
                a = accounts.get(g(p, "openid"));
                if (!tokOk(a, g(p, "token"))) return err(406, "token not valid");
                String t = token();
                nbTokens.put(a.uid, t);
                return ok(map("uid", a.uid, "token", t));
            }
            case "/pay/order": {
                if (!nbOk(uid, g(p, "token"))) return err(406, "token not valid");
                String id = "SDK" + System.currentTimeMillis() + (nextOrder++);
                Map<String, String> o = new TreeMap<>(p);
                o.put("status", "unpaid");
                orders.put(id, o);
                return ok(map("sdkOrderId", id, "sdkGoodsId", g(p, "goods_id"), "sdkOrderAmount", g(p, "order_amount")));
            }
            case "/bonusmission/check":
                if (!nbOk(uid, g(p, "token"))) return err(406, "token not valid");
                return ok(map("is_bind_mobile", accounts.get(uid).mobile.isEmpty() ? 0 : 1));
            case "/bonusmission/get-auth-code":
                if (!mobile.matches(MOBILE)) return err(401, "bad number");
                sendCode("nbbind", mobile);
                return ok(map());
            case "/bonusmission/bind-mobile":
                a = accounts.get(uid);
                if (a == null || !codeOk("nbbind", mobile, g(p, "code"))) return err(406, "wrong code");
                a.mobile = mobile;
                return ok(map());
            default: { // 事件
                if (!path.matches("/belsano/(device-start|game-online|user-login|server-role|user-logout)")) return null;
                StringBuilder b = new StringBuilder(path);
                p.forEach((k, v) -> {
                    if (!k.equals("sign")) b.append(' ').append(k).append('=').append(v);
                });
                events.add(b.toString());
                System.out.println("[event] " + b);
                return ok(map());
            }
        }
    }

    // 网页绑定手机：GET 显示表单，POST act=code 发验证码，act=bind 绑定成功后返回跳转地址
    private String bindPage(Map<String, String> p, String base) {
        String uid = g(p, "uid"), mobile = g(p, "mobile"), act = g(p, "act"), msg = "";
        boolean tokenOk = nbOk(uid, g(p, "token"));
        if (!tokenOk) {
            msg = "token not valid";
        } else if (act.equals("code")) {
            msg = mobile.matches(MOBILE) ? "code sent" : "bad number";
            if (mobile.matches(MOBILE)) sendCode("nbbind", mobile);
        } else if (act.equals("bind")) {
            if (!codeOk("nbbind", mobile, g(p, "code"))) {
                msg = "wrong code";
            } else {
                accounts.get(uid).mobile = mobile;
                return base + "/bonusmission/belsano_e9jGvY8C_success";
            }
        }
        StringBuilder b = new StringBuilder("<p>" + esc(msg) + "</p>");
        if (tokenOk) {
            b.append("<form method=\"post\" action=\"/bonusmission/index\">");
            for (String k : List.of("uid", "token", "game_id")) {
                b.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(esc(g(p, k))).append("\">");
            }
            b.append("手机号 <input name=\"mobile\" value=\"").append(esc(mobile)).append("\"><br>")
                    .append("验证码 <input name=\"code\"> <button name=\"act\" value=\"code\">获取验证码</button><br>")
                    .append("<button name=\"act\" value=\"bind\">绑定</button></form>");
        }
        return page("绑定手机", b.append("<a href=\"").append(base).append("/bonusmission/belsano_e9jGvY8C_close\">关闭</a>").toString());
    }

    private static String page(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
                + "</title></head><body>" + body + "</body></html>";
    }

    private Acc create(String username, String password, String udid) {
        Acc a = new Acc();
        a.uid = String.valueOf(nextUid++);
        a.username = username;
        a.password = password;
        a.fp = token();
        a.udid = udid;
        accounts.put(a.uid, a);
        return a;
    }

    private Map<String, Object> session(Acc a, String mobileBind) {
        a.token = token();
        return map("uid", a.uid, "token", a.token, "mobile_bind", mobileBind);
    }

    private boolean cred(Acc a, String pw) {
        return !pw.isEmpty() && (pw.equals(a.password) || pw.equals(a.fp) || pw.equals(a.token));
    }

    private static boolean tokOk(Acc a, String token) {
        return a != null && !token.isEmpty() && token.equals(a.token);
    }

    private boolean nbOk(String uid, String token) {
        return accounts.containsKey(uid) && !token.isEmpty() && token.equals(nbTokens.get(uid));
    }

    // 用户名优先，其次绑定的手机号
    private Acc find(String name) {
        for (Acc a : accounts.values()) {
            if (a.username.equals(name)) return a;
        }
        return name.isEmpty() ? null : byMobile(name);
    }

    private Acc byMobile(String mobile) {
        for (Acc a : accounts.values()) {
            if (!mobile.isEmpty() && a.mobile.equals(mobile)) return a;
        }
        return null;
    }

    private Acc byContact(String type, String account) {
        for (Acc a : accounts.values()) {
            if (!account.isEmpty() && (type.equals("1") ? a.mobile : type.equals("2") ? a.mail : "").equals(account)) return a;
        }
        return null;
    }

    private String newName() {
        String n;
        do {
            n = "nb" + (100000 + RND.nextInt(900000));
        } while (find(n) != null);
        return n;
    }

    private void sendCode(String purpose, String account) {
        String code = String.format("%06d", RND.nextInt(1000000));
        codes.put(purpose + "|" + account, code);
        lastCodes.put(account, code);
        // Codes only go to standard output and to lastCode(account), never out as a real SMS or
        // mail.
        System.out.println((account.contains("@") ? "[mail] " : "[sms] ") + account + " code " + code);
    }

    private boolean codeOk(String purpose, String account, String code) {
        return !code.isEmpty() && code.equals(codes.get(purpose + "|" + account));
    }

    private static String token() {
        byte[] b = new byte[16];
        RND.nextBytes(b);
        return hex(b);
    }

    private static String sign(Map<String, String> p, String key) {
        StringBuilder b = new StringBuilder();
        p.forEach((k, v) -> { // p 已按名字排序
            if (!k.equals("sign")) b.append(b.length() > 0 ? "&" : "").append(k).append('=').append(v);
        });
        try {
            return hex(MessageDigest.getInstance("MD5").digest((b + key).getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static void parse(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            if (!k.isEmpty()) p.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
    }

    private static String g(Map<String, String> p, String k) {
        return p.getOrDefault(k, "");
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> ok(Object data) {
        return res(200, "ok", data);
    }

    private static Map<String, Object> dmsg(int code, String msg) {
        return res(code, msg, map("msg", msg));
    }

    private static Map<String, Object> err(int code, String msg) {
        return res(code, msg, null);
    }

    private static Map<String, Object> res(int code, String msg, Object data) {
        Map<String, Object> m = map("code", code, "msg", msg);
        if (data != null) m.put("data", data);
        return m;
    }

    // 小型 JSON 输出：Map、List、字符串、数字
    private static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(b.length() > 0 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return "{" + b + "}";
        }
        if (o instanceof List) {
            for (Object e : (List<?>) o) b.append(b.length() > 0 ? "," : "").append(json(e));
            return "[" + b + "]";
        }
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return "\"" + b + "\"";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // 悬浮球和菜单图标：按名字着色的圆
    private static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        int c = 0xff000000 | (name.hashCode() & 0xffffff);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                if ((x - 32) * (x - 32) + (y - 32) * (y - 32) < 900) img.setRGB(x, y, c);
            }
        }
        return encode(img, "png");
    }

    // NBImageUtils 例子的海报（.jpg）：540x960 的深蓝底，黄字写在其下方
    private static byte[] poster() throws IOException {
        BufferedImage img = new BufferedImage(540, 960, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 960; y++) {
            for (int x = 0; x < 540; x++) img.setRGB(x, y, 0x203060);
        }
        return encode(img, "jpg");
    }

    private static byte[] encode(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, format, o);
        return o.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
