/*
 * A stand-in for the app's backend, which can't be had. It keeps users, codes, socket tokens,
 * orders, notices, ratings, complaints and payments in memory and answers the calls the app makes
 * from that state: HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 (key: -Dstub.keystore, default
 * stubs/server.p12), routed by path alone, /api/ and .apk files over HTTPS only; the socket
 * /7geairen/websocket/{phone}/{n} on
 * 127.0.0.1:<-Dstub.ws.port, default 18080>; static files under /server_api/ from -Dstub.root
 * (default stubs/server/files). It does not send SMS (codes are printed on the console), take real
 * payments (pay parameters are made up from the order) or play the workers' side (orders move on
 * past 抢单中 only through the data it is given). Each call is logged to stdout.
 *
 * Data (file or load()), every part optional, ids made when absent, money in whole or decimal units:
 * {"users":[{"u_phone":"13800000000","u_password":"123456","u_id":1}],
 *  "orders":[{"o_cod":"100001","u_phone":"13800000000","o_w_kind":"a","status":"工人确认",
 *     "w_phone":"13900000001","w_head":"images/head.png","w_grade":"4","o_pleased":"3","o_assess":"",
 *     "o_pay_status":"0","o_province":"陕西省","o_city":"西安市","o_area":"雁塔区","o_address":"…",
 *     "o_ontime":"2024-05-01","o_cptime":"2024-04-28 10:00:00",
 *     "lines":[{"l_content":"开槽布线","l_unit":30,"l_units":"米","l_number":20}]}],
 *  "notices":[{"u_phone":"13800000000","n_text":"…","n_cptime":"2024-04-28 10:00:00"}]}
 * o_w_kind: a 水电工, b 木工, c 瓦工, d 油漆工, e 安装工, f 维修工, g 工长, h 拆除工.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class StubServer {
    private static StubServer running;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();  // by u_phone
    private final Map<String, String> codes = new HashMap<>();            // phone -> last code
    private final Map<WebSocket, String[]> sockets = new HashMap<>();     // open socket -> {phone, token}
    private final Map<String, JsonObject> orders = new LinkedHashMap<>(); // by o_cod
    private final List<JsonObject> notices = new ArrayList<>(), complaints = new ArrayList<>(),
            payments = new ArrayList<>();
    private final JsonObject version = new JsonObject();
    private final Random random = new Random();
    private final String root = System.getProperty("stub.root", "stubs/server/files");
    private int nextId = 1, nextCod = 100001, wsPort;
    private String failing;                                               // path prefix answered 500

    public static synchronized StubServer start(String dataFile) {
        if (running != null) return running;
        try {
            StubServer s = new StubServer();
            s.setVersion(1, "1.0", "/server_api/apk/app.apk");
            if (dataFile != null) s.load(new String(Files.readAllBytes(new File(dataFile).toPath()), StandardCharsets.UTF_8));
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            http.createContext("/", s::handle);
            http.start();
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "stubs/server.p12"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            ssl.createSSLEngine(); // before Robolectric puts Conscrypt first, or TLS fails later
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", s::handle);
            https.start();
            s.startSocket(Integer.getInteger("stub.ws.port", 18080));
            log("stub server: http 80, https 443, socket " + s.wsPort);
            return running = s;
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    public static void main(String[] args) {
        start(args.length > 0 ? args[0] : null); // its server threads keep the JVM running
    }

    public int wsPort() {
        return wsPort;
    }

    public synchronized void load(String json) {
        JsonObject d = JsonParser.parseString(json).getAsJsonObject();
        for (JsonElement e : list(d, "users")) {
            JsonObject u = e.getAsJsonObject();
            addUser(s(u, "u_phone"), s(u, "u_password"), u.has("u_id") ? u.get("u_id").getAsInt() : 0);
        }
        for (JsonElement e : list(d, "orders")) addOrder(e.getAsJsonObject().deepCopy());
        for (JsonElement e : list(d, "notices")) {
            JsonObject n = e.getAsJsonObject();
            JsonObject u = users.get(s(n, "u_phone"));
            notices.add(notice(u == null ? s(n, "n_objectid") : s(u, "u_id"), s(n, "n_text"),
                    n.has("n_cptime") ? s(n, "n_cptime") : now()));
        }
    }

    /** Closes the phone's open sockets, as a dropped connection does: their tokens stop being valid. */
    public synchronized void closeSockets(String phone) {
        for (Map.Entry<WebSocket, String[]> e : new ArrayList<>(sockets.entrySet())) {
            if (e.getValue()[0].equals(phone)) e.getKey().close();
        }
    }

    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    /** Answers every path that starts with prefix with 500, as a failing server does; null ends it. */
    public synchronized void fail(String prefix) {
        failing = prefix;
    }

    public synchronized void setVersion(int code, String name, String url) {
        version.addProperty("url", url);
        version.addProperty("version_name", name);
        version.addProperty("version_code", code);
    }

    private void startSocket(int port) throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        WebSocketServer ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
            @Override
            public void onOpen(WebSocket c, ClientHandshake h) {
                opened(c, h.getResourceDescriptor());
            }

            @Override
            public void onClose(WebSocket c, int code, String reason, boolean remote) {
                closed(c);
            }

            @Override
            public void onMessage(WebSocket c, String message) {
                log("WS <- " + message);
            }

            @Override
            public void onError(WebSocket c, Exception e) {
                log("WS error " + e);
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        ws.setReuseAddr(true);
        ws.start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("socket port " + port);
        wsPort = ws.getPort();
    }

    private synchronized void opened(WebSocket c, String path) {
        String[] p = path.split("/"); // "", 7geairen, websocket, phone, n
        String phone = p.length > 3 ? p[3] : "";
        if (!users.containsKey(phone)) {
            log("WS " + path + " -> not registered, closed");
            c.close();
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sockets.put(c, new String[]{phone, token});
        JsonObject t = new JsonObject();
        t.addProperty("token", token);
        c.send(t.toString());
        log("WS " + path + " -> " + t);
    }

    private synchronized void closed(WebSocket c) {
        String[] s = sockets.remove(c);
        if (s != null) log("WS closed " + s[0] + ", token " + s[1] + " no longer valid");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = "application/json; charset=utf-8";
        int status = 200;
        byte[] out;
        String failing;
        synchronized (this) {
            failing = this.failing;
        }
        if (failing != null && path.startsWith(failing)) {
            status = 500;
            out = new byte[0];
            log(method + " " + path + " -> 500");
        } else if ((path.startsWith("/api/") || path.endsWith(".apk")) && !(ex instanceof HttpsExchange)) {
            status = 403; // calls that carry phones, passwords, codes or tokens, and the app itself: https only
            out = new byte[0];
            log(method + " " + path + " over http -> 403");
        } else if (path.startsWith("/api/v1.0/")) {
            String reply;
            synchronized (this) {
                JsonObject b = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                reply = api(method, path.substring(10).split("/"), b).toString();
            }
            log(method + " " + path + " " + body + " -> " + reply);
            out = reply.getBytes(StandardCharsets.UTF_8);
        } else {
            File f = new File(root, path.replaceFirst("^/server_api/", ""));
            if (path.equals("/server_api/jsonfile/u_version.json")) {
                synchronized (this) {
                    out = version.toString().getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.startsWith("/server_api/") && f.isFile()) {
                out = Files.readAllBytes(f.toPath());
                if (path.endsWith(".png")) type = "image/png";
                else if (path.endsWith(".html")) type = "text/html; charset=utf-8";
            } else {
                status = 404;
                out = new byte[0];
            }
            log(method + " " + path + " -> " + status);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    private JsonObject api(String method, String[] p, JsonObject b) {
        String call = p[0];
        JsonObject u;
        switch (call) {
            case "user":
                if (method.equals("POST")) {
                    String phone = s(b, "u_phone");
                    if (users.containsKey(phone)) return reply("106", "该手机号已被注册", null);
                    if (!s(b, "code").equals(codes.get(phone))) return reply("105", "验证码错误", null);
                    addUser(phone, s(b, "u_password"), 0);
                    return reply("100", "注册成功", null);
                }
                u = users.get(at(p, 1));
                if (u == null) return reply("102", "该手机号未注册", null);
                if (!s(u, "u_password").equals(at(p, 2))) return reply("103", "密码错误", null);
                JsonObject d = new JsonObject();
                d.add("u_id", u.get("u_id"));
                d.addProperty("u_token", tokenOf(at(p, 1)));
                d.addProperty("u_phone", at(p, 1));
                JsonArray a = new JsonArray();
                a.add(d);
                return reply("100", "登录成功", a);
            case "identifying":
            case "alter":
                boolean registered = users.containsKey(at(p, 1));
                if (call.equals("identifying") && registered) return reply("106", "该手机号已被注册", null);
                if (call.equals("alter") && !registered) return reply("104", "该手机号未注册", null);
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(at(p, 1), code);
                log("[SMS] " + at(p, 1) + " 验证码：" + code);
                return reply("100", "验证码已发送", null);
            case "resetting":
                u = users.get(at(p, 1));
                if (u == null || !at(p, 2).equals(codes.get(at(p, 1)))) return reply("105", "验证码错误", null);
                u.addProperty("u_password", s(b, "u_password"));
                return reply("100", "修改成功", null);
        }
        String token = call.equals("bespoke") || call.equals("userComplain") ? s(b, "u_token")
                : call.equals("cancel") || call.equals("appraise") ? at(p, 2) : at(p, 1);
        String phone = null;
        for (String[] s : sockets.values()) if (s[1].equals(token)) phone = s[0];
        if (phone == null || !users.containsKey(phone)) return reply("107", "token无效", null);
        String uid = s(users.get(phone), "u_id");
        JsonArray data = new JsonArray();
        switch (call) {
            case "bespoke": {
                JsonObject o = row(b, "o_province", "o_city", "o_area", "o_address", "o_ontime", "o_w_kind");
                o.addProperty("u_phone", phone);
                addOrder(o);
                tell(s(b, "n_objectid"), "您的订单" + s(o, "o_cod") + "已提交，正在等待工人抢单");
                return reply("100", "预约成功", null);
            }
            case "userComplain":
                JsonObject c = row(b, "c_u_id", "c_context");
                c.addProperty("u_phone", phone);
                c.addProperty("c_cptime", now());
                complaints.add(c);
                return reply("100", "投诉已提交", null);
            case "back":
                for (JsonObject o : orders.values())
                    if (phone.equals(s(o, "u_phone")) && !s(o, "o_delstatus").equals("1")) {
                        JsonObject r = row(o, "o_cod", "o_cptime", "o_w_kind", "w_phone", "status", "o_pleased", "o_assess");
                        r.addProperty("total", money(total(o)));
                        data.add(r);
                    }
                if (data.isEmpty()) return reply("109", "此用户无订单信息", null);
                return reply("100", "ok", reversed(data));
            case "userNews":
                for (JsonObject n : notices)
                    if (uid.equals(s(n, "n_objectid"))) data.add(row(n, "n_cptime", "n_text"));
                if (data.isEmpty()) return reply("112", "此用户无消息", null);
                return reply("100", "ok", reversed(data));
        }
        String cod = call.equals("cancel") || call.equals("appraise") ? at(p, 1)
                : call.equals("userPayment") ? at(p, 2) : call.equals("userDefray") ? at(p, 2).split("_")[0] : s(b, "o_cod");
        JsonObject o = orders.get(cod);
        if (o == null || !phone.equals(s(o, "u_phone")) || s(o, "o_delstatus").equals("1"))
            return reply("108", "无此订单", null);
        double total = total(o);
        switch (call) {
            case "cancel":
                o.addProperty("o_delstatus", "1");
                tell(s(b, "o_u_id"), "您的订单" + cod + "已取消");
                return reply("100", "取消成功", null);
            case "appraise":
                o.addProperty("o_pleased", s(b, "o_pleased"));
                o.addProperty("o_assess", s(b, "o_assess"));
                return reply("100", "评价成功", null);
            case "userPayment":
                List<JsonElement> lines = list(o, "lines");
                for (int i = 0; i < Math.max(1, lines.size()); i++) {
                    JsonObject r = row(o, "o_cod", "o_w_kind", "o_province", "o_city", "o_area", "o_address",
                            "o_ontime", "w_phone", "w_head", "w_grade", "o_pay_status");
                    r.addProperty("total", money(total));
                    r.addProperty("begin", money(due(o, "1")));
                    r.addProperty("behind", money(total - due(o, "1")));
                    r.addProperty("status", total <= 1000 ? "支付全款" : s(o, "o_pay_status").equals("0") ? "首期支付" : "末期支付");
                    if (i < lines.size())
                        for (Map.Entry<String, JsonElement> e : lines.get(i).getAsJsonObject().entrySet()) r.add(e.getKey(), e.getValue());
                    data.add(r);
                }
                return reply("100", "ok", data);
            case "userWechat": {
                JsonObject w = new JsonObject();
                w.addProperty("appid", "YOUR_WECHAT_APP_ID");
                w.addProperty("partnerid", "1900000109");
                w.addProperty("prepayid", "wx" + cod + System.currentTimeMillis());
                w.addProperty("package", "Sign=WXPay");
                w.addProperty("noncestr", UUID.randomUUID().toString().replace("-", ""));
                w.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                w.addProperty("sign", Integer.toHexString(w.toString().hashCode()).toUpperCase());
                return reply("100", "ok", w);
            }
            case "userDefray": {
                String ps = at(p, 2).substring(cod.length()).replace("_", "");
                String order = "app_id=2021000000000000&biz_content={\"out_trade_no\":\"" + cod + "_" + ps
                        + "\",\"total_amount\":\"" + String.format(Locale.US, "%.2f", due(o, ps))
                        + "\",\"subject\":\"订单" + cod + "\"}&charset=utf-8&method=alipay.trade.app.pay&timestamp="
                        + now() + "&version=1.0";
                JsonObject r = reply("100", "ok", null);
                r.addProperty("data", order + "&sign=" + Integer.toHexString(order.hashCode()));
                return r;
            }
            case "alipayDateJudge": {
                String ps = s(b, "o_pay_status");
                JsonObject pay = row(b, "o_cod", "o_pay_status", "result");
                pay.addProperty("amount", due(o, ps));
                pay.addProperty("p_cptime", now());
                payments.add(pay);
                o.addProperty("o_pay_status", ps);
                o.addProperty("status", total <= 1000 ? "支付全款" : ps.equals("1") ? "首期付款" : "末期付款");
                return reply("100", "支付成功", null);
            }
        }
        return reply("108", "无此接口", null);
    }

    private void addUser(String phone, String password, int id) {
        JsonObject u = new JsonObject();
        if (id == 0) id = nextId;
        nextId = Math.max(nextId, id + 1);
        u.addProperty("u_id", id);
        u.addProperty("u_phone", phone);
        u.addProperty("u_password", password);
        users.put(phone, u);
    }

    private void addOrder(JsonObject o) {
        if (!o.has("o_cod")) o.addProperty("o_cod", String.valueOf(nextCod));
        String cod = s(o, "o_cod");
        if (cod.matches("\\d{1,9}")) nextCod = Math.max(nextCod, Integer.parseInt(cod) + 1);
        String[] defaults = {"o_w_kind", "a", "status", "抢单中", "w_phone", "null", "w_head", "images/head.png",
                "w_grade", "0", "o_pleased", "3", "o_assess", "", "o_pay_status", "0", "o_delstatus", "0",
                "o_province", "", "o_city", "", "o_area", "", "o_address", "", "o_ontime", "", "o_cptime", now()};
        for (int i = 0; i < defaults.length; i += 2) if (!o.has(defaults[i])) o.addProperty(defaults[i], defaults[i + 1]);
        if (!o.has("lines")) o.add("lines", new JsonArray());
        orders.put(cod, o);
    }

    // stores a notice for the user with this id and pushes it to the user's open sockets
    private void tell(String uid, String text) {
        notices.add(notice(uid, text, now()));
        JsonObject m = new JsonObject();
        m.addProperty("msg", text);
        for (Map.Entry<WebSocket, String[]> e : sockets.entrySet())
            if (uid.equals(s(users.get(e.getValue()[0]), "u_id"))) e.getKey().send(m.toString());
        log("notice " + uid + ": " + text);
    }

    private static JsonObject notice(String uid, String text, String time) {
        JsonObject n = new JsonObject();
        n.addProperty("n_objectid", uid);
        n.addProperty("n_cptime", time);
        n.addProperty("n_text", text);
        return n;
    }

    private String tokenOf(String phone) {
        for (String[] s : sockets.values()) if (s[0].equals(phone)) return s[1];
        return "";
    }

    private static double total(JsonObject o) {
        double t = 0;
        for (JsonElement e : list(o, "lines"))
            t += e.getAsJsonObject().get("l_unit").getAsDouble() * e.getAsJsonObject().get("l_number").getAsDouble();
        return t;
    }

    // what a payment of this pay_status costs: 1 is 40 %; 2 is the rest, or all when up to 1000
    private static double due(JsonObject o, String payStatus) {
        double t = total(o), begin = Math.round(t * 40) / 100.0;
        return payStatus.equals("1") ? begin : t <= 1000 ? t : t - begin;
    }

    private static String money(double v) {
        return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(v);
    }

    private static JsonObject reply(String code, String msg, JsonElement data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        if (data == null) r.addProperty("data", "");
        else r.add("data", data);
        return r;
    }

    private static JsonObject row(JsonObject from, String... keys) {
        JsonObject r = new JsonObject();
        for (String k : keys) r.addProperty(k, s(from, k));
        return r;
    }

    private static JsonArray reversed(JsonArray a) {
        JsonArray r = new JsonArray();
        for (int i = a.size() - 1; i >= 0; i--) r.add(a.get(i));
        return r;
    }

    private static List<JsonElement> list(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key).asList() : new ArrayList<>();
    }

    private static String s(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String at(String[] p, int i) {
        return i < p.length ? p[i] : "";
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static void log(String line) {
        System.out.println("[stub] " + line);
    }
}
