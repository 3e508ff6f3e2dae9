/*
 * Stand-in for the game's servers (not part of this project): one small HTTP/HTTPS server on this
 * machine, on 127.0.0.1:80 and 127.0.0.1:443, serving every host that the code names at once with
 * one store of accounts, codes, orders, reports and serial numbers kept in memory. The hosts file
 * and the truststore in surefire's argLine point the code's hosts at it; its certificate is made at
 * build time (pom.xml). Each answer is computed from the request's form fields and query, in the
 * JSON that the code reads. There is no text-message service: a phone code is logged and recorded
 * in sentCodes instead. Requests are read by hand, since the code sends JSON unencoded in queries.
 */
package server;

import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class GameServer {
    /** Each request served, as scheme + host + path. */
    public static final List<String> requests = new ArrayList<String>();
    /** The last code "sent" by text message to each phone, by "country code + space + phone". */
    public static final Map<String, String> sentCodes = new HashMap<String, String>();

    private static final Set<String> GAMES = new HashSet<String>(Arrays.asList(
            "NAB", "NAC", "NAD", "LAD", "NAE", "NAF", "NAH", "NAJ", "NAK", "NAN", "NAO", "NAP", "TST"));
    /** The game's items by CardPayID: the store's product id and the price in points (NT$). */
    private static final Map<String, Object[]> ITEMS = new LinkedHashMap<String, Object[]>();
    /** The reward events: SerID, SerName, SerMemo. */
    private static final String[][] EVENTS = {
            {"E1", "新手禮包", "新手禮包：金幣 10000、體力藥水 5 瓶"},
            {"E2", "每月好禮", "每月好禮：鑽石 50 顆"}};

    static {
        ITEMS.put("1", new Object[]{"com.velmerex.arh.point30", 30});
        ITEMS.put("2", new Object[]{"com.velmerex.arh.point150", 150});
        ITEMS.put("3", new Object[]{"com.velmerex.arh.point300", 300});
    }

    private static class Account {
        String uid, guid, accId, recoveryId, token, createDate, lastLogin, partner = "", partnerId = "";
    }

    private static class Order {
        String orderId, uid, gameId, cardPayId, serverId, channel, payDate;
        boolean paid;
    }

    private static class Report {
        String nid, uid, gameId, subject, status = "處理中";
        List<String[]> entries = new ArrayList<String[]>();
    }

    private static final Map<String, Account> byUid = new HashMap<String, Account>();
    private static final Map<String, Account> byAccId = new HashMap<String, Account>();
    private static final Map<String, Account> byPartner = new HashMap<String, Account>();
    private static final Map<String, String> codes = new HashMap<String, String>();
    private static final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    private static final Set<String> usedPurchases = new HashSet<String>();
    private static final List<Report> reports = new ArrayList<Report>();
    private static final Set<String> serials = new HashSet<String>();
    private static final SecureRandom random = new SecureRandom();
    private static int sequence = 10000000;
    private static ServerSocket http, https;

    private GameServer() {
    }

    /** Starts listening on 127.0.0.1:80 and :443, unless it already does. */
    public static synchronized void start() throws Exception {
        if (http != null) {
            return;
        }
        char[] password = System.getProperty("stub.storepass").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = new ServerSocket(80, 50, local);
        https = tls.getServerSocketFactory().createServerSocket(443, 50, local);
        accept(http);
        accept(https);
    }

    /** Stops listening: a request then fails to connect, until start() is called again. */
    public static synchronized void stop() throws IOException {
        if (http != null) {
            http.close();
            https.close();
            http = null;
            https = null;
        }
    }

    private static void accept(final ServerSocket server) {
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        Thread worker = new Thread(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        });
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "game-server-" + server.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            String host = "";
            int length = 0;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                String name = line.substring(0, colon).trim().toLowerCase();
                String value = line.substring(colon + 1).trim();
                if (name.equals("host")) {
                    host = value.split(":")[0];
                } else if (name.equals("content-length")) {
                    length = Integer.parseInt(value);
                }
            }
            byte[] body = new byte[length];
            for (int read = 0; read < length; ) {
                int n = in.read(body, read, length - read);
                if (n < 0) {
                    throw new IOException("body cut short");
                }
                read += n;
            }
            String target = requestLine[1];
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            String query = q < 0 ? "" : target.substring(q + 1);
            Map<String, String> params = new HashMap<String, String>();
            parse(query, params);
            parse(new String(body, StandardCharsets.UTF_8), params);
            String[] answer = handle((s instanceof SSLSocket ? "https://" : "http://") + host, path, query, params);
            byte[] content = answer[1].getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + answer[0] + "\r\nContent-Type: " + answer[2] + "; charset=utf-8\r\nContent-Length: "
                    + content.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(content);
            out.flush();
        } catch (Exception e) {
            Log.w("GameServer", "request failed: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    private static void parse(String form, Map<String, String> params) throws IOException {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /**
     * @param origin the request's scheme and host
     * @return status line, body and content type
     */
    private static synchronized String[] handle(String origin, String path, String query, Map<String, String> p) throws Exception {
        requests.add(origin + path);
        Log.i("GameServer", origin + path + " " + p);
        String[] page = null;
        JSONObject answer = null;
        if (path.equals("/auth_login/auth_game/")) {
            answer = login(p);
        } else if (path.equals("/auth_sdk/sendPhoneAuth/")) {
            answer = sendPhoneAuth(p);
        } else if (path.equals("/auth_sdk/accBind/")) {
            answer = bind(p);
        } else if (path.equals("/auth_sdk/changePwd/")) {
            answer = changePassword(p);
        } else if (path.equals("/auth_sdk/payTracking/")) {
            answer = payTracking(p);
        } else if (path.equals("/auth_sdk/service_list/")) {
            answer = serviceList(p);
        } else if (path.equals("/auth_sdk/service_query/")) {
            answer = serviceQuery(p);
        } else if (path.equals("/auth_sdk/service_new/-1/")) {
            answer = serviceNew(p);
        } else if (path.startsWith("/auth_sdk/SDK_NewsUrl/") || path.startsWith("/auth_sdk/FansUrl/")) {
            answer = gamePage(path);
        } else if (path.equals("/auth_sdk/SerEvent/")) {
            answer = rewardEvents(p);
        } else if (path.equals("/auth_sdk/GetSerNum/")) {
            answer = serialNumber(p);
        } else if (path.equals("/mobile_main/api_askpay/")) {
            answer = askPay(p);
        } else if (path.equals("/pay/google/verify/")) {
            answer = verify(p);
        } else if (path.equals("/auth_sdk/HamiAward/")) {
            page = html(account(p) == null ? "帳號驗證失敗" : "Hami 會員獎勵：帳號 " + p.get("Uid") + "，伺服器 " + p.get("ServerID"));
        } else if (path.equals("/mobile_main/index/")) {
            page = store(query, p);
        } else if (path.startsWith("/news/") || path.startsWith("/fans/")) {
            page = html(path.substring(6) + (path.startsWith("/news/") ? " 最新消息" : " 粉絲團"));
        }
        if (answer != null) {
            return new String[]{"200 OK", answer.toString(), "application/json"};
        }
        return page != null ? page : new String[]{"404 Not Found", "not found", "text/plain"};
    }

    private static JSONObject ok(Object desc) throws JSONException {
        return new JSONObject().put("auth", "1").put("desc", desc);
    }

    private static JSONObject fail(String reason) throws JSONException {
        return new JSONObject().put("auth", "0").put("desc", reason);
    }

    private static String[] html(String text) {
        return new String[]{"200 OK", "<html><body><h1>" + text + "</h1></body></html>", "text/html"};
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String get(Map<String, String> p, String name) {
        String value = p.get(name);
        return value == null ? "" : value;
    }

    /** The account that the request's Uid and Token sign in, or null. */
    private static Account account(Map<String, String> p) {
        Account a = byUid.get(get(p, "Uid"));
        return a != null && a.token.equals(get(p, "Token")) ? a : null;
    }

    private static Account newAccount() {
        Account a = new Account();
        a.uid = String.valueOf(++sequence);
        a.accId = "A" + a.uid;
        a.guid = hex(16);
        a.token = hex(16);
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            password.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
        }
        a.recoveryId = password.toString();
        a.createDate = now();
        byUid.put(a.uid, a);
        byAccId.put(a.accId, a);
        return a;
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static void bindPartner(Account a, String partner, String partnerId) {
        a.partner = partner;
        a.partnerId = partnerId;
        byPartner.put(partner + " " + partnerId, a);
    }

    /** Takes the code that sendPhoneAuth issued for this type and phone, if it is the one given. */
    private static boolean takeCode(String type, String countryCode, String phone, String code) {
        String key = type + " " + countryCode + " " + phone;
        if (code.isEmpty() || !code.equals(codes.get(key))) {
            return false;
        }
        codes.remove(key);
        return true;
    }

    private static JSONObject login(Map<String, String> p) throws JSONException {
        String accId = get(p, "AccID");
        String pwd = get(p, "Pwd");
        Account a;
        switch (get(p, "LoginType")) {
            case "0":
                a = newAccount();
                break;
            case "3":
                a = byAccId.get(accId);
                if (a == null || !a.token.equals(pwd)) {
                    return fail("登入資訊已失效，請重新登入");
                }
                break;
            case "6":
                a = byUid.get(accId);
                if (a == null || !a.recoveryId.equals(pwd)) {
                    return fail("帳號或密碼錯誤");
                }
                break;
            case "4":
                if (accId.isEmpty()) {
                    return fail("Facebook帳號錯誤");
                }
                a = byPartner.get("FaceBook " + accId);
                if (a == null) {
                    a = newAccount();
                    bindPartner(a, "FaceBook", accId);
                }
                break;
            case "7":
                String countryCode = new JSONObject(get(p, "Desc")).optString("Codes");
                if (!takeCode("Login", countryCode, accId, pwd)) {
                    return fail("驗證碼錯誤");
                }
                a = byPartner.get("MobilePhone " + countryCode + " " + accId);
                if (a == null) {
                    a = newAccount();
                    bindPartner(a, "MobilePhone", countryCode + " " + accId);
                }
                break;
            default:
                return fail("不支援的登入方式");
        }
        a.lastLogin = now();
        String flag = a.partner.isEmpty() ? "0" : "1";
        return ok(new JSONObject().put("Uid", a.uid).put("Guid", a.guid).put("AccID", a.accId)
                .put("SGAccID", a.partnerId).put("RecoveryID", a.recoveryId).put("Token", a.token)
                .put("ProjectID", get(p, "GameID")).put("CreateDate", a.createDate).put("LastLogin", a.lastLogin)
                .put("AccWSGFlag", flag).put("PartnerName", a.partner)
                .put("Float_Acc", "1").put("Float_Order", "1").put("Float_Service", "1").put("Float_Fans", "1")
                .put("Float_News", "1").put("Float_Award", "1").put("Float_Award_Hami", "1"));
    }

    private static JSONObject sendPhoneAuth(Map<String, String> p) throws JSONException {
        String type = get(p, "Type");
        String phone = get(p, "Phone");
        if (phone.isEmpty()) {
            return fail("請輸入手機號碼");
        }
        if (!type.equals("Login") && !type.equals("AccBind")) {
            return fail("驗證類型錯誤");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(type + " " + get(p, "Codes") + " " + phone, code);
        sentCodes.put(get(p, "Codes") + " " + phone, code);
        Log.i("GameServer", "text message to +" + get(p, "Codes") + " " + phone + ": verification code " + code);
        return ok("驗證碼已發送");
    }

    private static JSONObject bind(Map<String, String> p) throws JSONException {
        Account a = account(p);
        if (a == null) {
            return fail("帳號驗證失敗");
        }
        String partner = get(p, "PartID");
        String partnerId = get(p, "BindUid");
        if (partner.equals("MobilePhone")) {
            JSONObject desc = new JSONObject(get(p, "Desc"));
            if (!takeCode("AccBind", desc.optString("Codes"), partnerId, desc.optString("AuthCodes"))) {
                return fail("驗證碼錯誤");
            }
            partnerId = desc.optString("Codes") + " " + partnerId;
        } else if (!partner.equals("FaceBook") || partnerId.isEmpty()) {
            return fail("不支援的綁定方式");
        }
        Account other = byPartner.get(partner + " " + partnerId);
        if (other != null && other != a) {
            return fail("此帳號已綁定其他遊戲帳號");
        }
        bindPartner(a, partner, partnerId);
        return ok(new JSONObject().put("AccWSGFlag", "1").put("SGAccID", partnerId).put("PartnerName", partner));
    }

    private static JSONObject changePassword(Map<String, String> p) throws JSONException {
        Account a = account(p);
        if (a == null) {
            return fail("帳號驗證失敗");
        }
        if (!a.recoveryId.equals(get(p, "OldPwd"))) {
            return fail("目前密碼錯誤");
        }
        String password = get(p, "NewPwd");
        if (password.length() < 6 || password.length() > 12) {
            return fail("新密碼長度須為6~12碼");
        }
        a.recoveryId = password;
        return ok("密碼修改成功");
    }

    private static JSONObject payTracking(Map<String, String> p) throws JSONException {
        Account a = account(p);
        if (a == null) {
            return fail("帳號驗證失敗");
        }
        String channel = get(p, "CardID").equals("APK") ? "A" : "G";
        JSONArray list = new JSONArray();
        for (Order o : orders.values()) {
            if (o.paid && o.uid.equals(a.uid) && o.gameId.equals(get(p, "GameID")) && o.channel.equals(channel)) {
                list.put(new JSONObject().put("OrderID", o.orderId).put("PayDate", o.payDate)
                        .put("Point", String.valueOf(ITEMS.get(o.cardPayId)[1])).put("ServerName", "伺服器 " + o.serverId));
            }
        }
        return list.length() == 0 ? fail("查無儲值紀錄") : ok(list);
    }

    private static JSONObject serviceList(Map<String, String> p) throws JSONException {
        Account a = account(p);
        if (a == null) {
            return fail("帳號驗證失敗");
        }
        JSONArray list = new JSONArray();
        for (Report r : reports) {
            if (r.uid.equals(a.uid) && r.gameId.equals(get(p, "GameID"))) {
                list.put(new JSONObject().put("nid", r.nid).put("Subject", r.subject).put("Status", r.status));
            }
        }
        return list.length() == 0 ? fail("查無回報紀錄") : ok(list);
    }

    private static JSONObject serviceQuery(Map<String, String> p) throws JSONException {
        Account a = account(p);
        for (Report r : reports) {
            if (a != null && r.uid.equals(a.uid) && r.nid.equals(get(p, "nid"))) {
                JSONArray entries = new JSONArray();
                for (String[] entry : r.entries) {
                    entries.put(new JSONObject().put("CreateDate", entry[0]).put("Content", entry[1]));
                }
                return ok(entries);
            }
        }
        return fail("查無此回報");
    }

    private static JSONObject serviceNew(Map<String, String> p) throws JSONException {
        Account a = account(p);
        if (a == null) {
            return fail("帳號驗證失敗");
        }
        if (get(p, "Subject").isEmpty() || get(p, "Content").isEmpty()) {
            return fail("請填寫標題與內容");
        }
        Report r = new Report();
        r.nid = String.valueOf(reports.size() + 1);
        r.uid = a.uid;
        r.gameId = get(p, "GameID");
        r.subject = get(p, "Subject");
        r.entries.add(new String[]{now(), get(p, "Content")});
        reports.add(r);
        Log.i("GameServer", "report " + r.nid + " from " + get(p, "PhoneModel") + ", SDK " + get(p, "SdkNo"));
        return ok("您的問題已送出，我們將盡快回覆");
    }

    private static JSONObject gamePage(String path) throws JSONException {
        String[] parts = path.split("/");
        String game = parts[parts.length - 1];
        if (!GAMES.contains(game)) {
            return fail("查無此遊戲");
        }
        return ok("https://portal.example/" + (parts[2].equals("FansUrl") ? "fans/" : "news/") + game);
    }

    private static JSONObject rewardEvents(Map<String, String> p) throws JSONException {
        if (account(p) == null) {
            return fail("帳號驗證失敗");
        }
        if (!GAMES.contains(get(p, "GameID"))) {
            return fail("目前沒有活動");
        }
        JSONArray list = new JSONArray();
        for (String[] e : EVENTS) {
            list.put(new JSONObject().put("SerID", e[0]).put("SerName", e[1]).put("SerMemo", e[2]));
        }
        return ok(list);
    }

    private static JSONObject serialNumber(Map<String, String> p) throws Exception {
        Account a = account(p);
        if (a == null) {
            return fail("帳號驗證失敗");
        }
        String key = a.uid + " " + get(p, "GameID") + " " + get(p, "SerID");
        boolean known = false;
        for (String[] e : EVENTS) {
            known |= e[0].equals(get(p, "SerID"));
        }
        if (!known) {
            return fail("查無此活動");
        }
        if (!serials.add(key)) {
            return fail("您已領取過此活動的序號");
        }
        byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        StringBuilder serial = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            serial.append(String.format("%02X", digest[i]));
        }
        return ok("領取成功").put("SerNum", serial.toString());
    }

    private static JSONObject askPay(Map<String, String> p) throws JSONException {
        Account a = byUid.get(get(p, "Uid"));
        if (a == null) {
            return fail("查無此帳號");
        }
        Object[] item = ITEMS.get(get(p, "CardPayID"));
        if (item == null) {
            return fail("查無此商品");
        }
        Order o = new Order();
        o.orderId = "O" + (orders.size() + 1);
        o.uid = a.uid;
        o.gameId = get(p, "GameID");
        o.cardPayId = get(p, "CardPayID");
        o.serverId = get(p, "ServerID");
        o.channel = get(p, "ChannelID");
        orders.put(o.orderId, o);
        if (o.channel.equals("A")) {
            return ok("訂單 " + o.orderId + " 已建立，請依網頁指示完成付款");
        }
        return ok(new JSONObject().put("FacPayID", item[0]).put("OrderID", o.orderId).put("Uid", a.uid)
                .put("GoogleKey", "stand-in-store-key"));
    }

    /** The web store: the game's items; choosing one creates its order and hands the answer to the page's bridge. */
    private static String[] store(String query, Map<String, String> p) throws JSONException {
        if (p.containsKey("CardPayID")) {
            String answer = Base64.encodeToString(askPay(p).toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            return new String[]{"200 OK", "<html><body><script>objResult.showResult('" + answer + "');</script></body></html>", "text/html"};
        }
        if (!byUid.containsKey(get(p, "Uid"))) {
            return html("查無此帳號");
        }
        StringBuilder page = new StringBuilder("<html><body><h1>遊戲儲值</h1><ul>");
        for (Map.Entry<String, Object[]> item : ITEMS.entrySet()) {
            page.append("<li><a href=\"?").append(query).append("&CardPayID=").append(item.getKey()).append("\">")
                    .append(item.getValue()[1]).append(" 點 (NT$").append(item.getValue()[1]).append(")</a></li>");
        }
        return new String[]{"200 OK", page.append("</ul></body></html>").toString(), "text/html"};
    }

    private static JSONObject verify(Map<String, String> p) throws JSONException {
        Order o = orders.get(get(p, "OrderID"));
        if (o == null || !o.uid.equals(get(p, "Uid"))) {
            return fail("查無此訂單");
        }
        if (o.paid) {
            return fail("此訂單已完成儲值");
        }
        JSONObject purchase = new JSONObject(get(p, "Desc"));
        Object[] item = ITEMS.get(o.cardPayId);
        if (!item[0].equals(purchase.optString("FacPayID")) || purchase.optString("FacToken").isEmpty()) {
            return fail("購買資料與訂單不符");
        }
        if (!usedPurchases.add(purchase.optString("FacOid"))) {
            return fail("此筆購買已使用");
        }
        o.paid = true;
        o.payDate = now();
        return ok("儲值成功，已發送 " + item[1] + " 點");
    }
}
