/*
 * Stand-in for the vendor's cloud HTTP API (POST /iot/ctrl/iot.php, field "cmd") and for its SMS
 * gateway (codes are printed to stdout instead of being texted), plus the app's version file
 * (GET .../version). Accounts and devices live in memory only; every answer is built from them.
 * Plain JDK 17. Run: java stubs/java/stubs/CloudServer.java [port]   (default port 80)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CloudServer {

    static class Device {
        String id, name, pw, qos = "0", w_on = "", w_off = "", retain = "0", t_create, pdata = "";
    }

    static class Account {
        String phone, pw, ctrl_id, ctrl_pw, t_reg, dev_max = "10", vip = "0";
        List<Device> devs = new ArrayList<>();
    }

    /** phone -> last SMS code sent to it (tests read it). */
    public final Map<String, String> sms = new ConcurrentHashMap<>();
    /** Version announced by the version file; tests change it. */
    public volatile String version = "1.0";

    private final Map<String, Account> accounts = new LinkedHashMap<>();   // phone -> account
    private final Map<String, String> codes = new HashMap<>();             // phone + " " + event -> code
    private final SecureRandom rnd = new SecureRandom();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        start(port);
        System.out.println("CloudServer listening on port " + port);
    }

    public static CloudServer start(int port) throws IOException {
        CloudServer cs = new CloudServer();
        Account trial = cs.new_account("16816816816", "123456");
        cs.new_device(trial, "体验设备", "12345678", "0000000010");
        cs.server = HttpServer.create(new InetSocketAddress(System.getProperty("stub_host", "127.0.0.1"), port), 0);
        cs.server.createContext("/", cs::handle);
        cs.server.start();
        return cs;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = null, host = ex.getRequestHeaders().getFirst("Host");
        if (ex.getRequestMethod().equals("GET") && path.endsWith("/version")) {
            if (host == null) host = ex.getLocalAddress().getAddress().getHostAddress();
            body = "{\"url\":" + q("http://" + host + "/download/app.apk")
                    + ",\"version\":" + q(version) + "}";
        } else if (ex.getRequestMethod().equals("POST") && path.endsWith("/iot.php")) {
            Map<String, String> f = parse_form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Map<String, Object> r = cmd(f, ex.getLocalAddress().getAddress().getHostAddress());
            if (r != null) body = json(r);
        }
        byte[] out = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : out.length);
        if (body != null) try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        ex.close();
    }

    /** Answers one iot.php request; null for an unknown cmd. */
    private Map<String, Object> cmd(Map<String, String> f, String ser_ip) {
        String cmd = f.getOrDefault("cmd", "");
        String phone = f.getOrDefault("phone", "");
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("cmd", cmd);
        Account a = accounts.get(phone);
        Account c = by_ctrl(f.get("ctrl_id"), f.get("ctrl_id_pw"));
        String st;
        switch (cmd) {
            case "send_sms": {
                String event = f.getOrDefault("event", "");
                if (!valid_phone(phone)) st = "10";
                else if (event.equals("register") && a != null) st = "1";          // already registered
                else if (event.equals("forgetpassword") && a == null) st = "1";    // no such account
                else {
                    String code = String.format("%04d", rnd.nextInt(10000));
                    codes.put(phone + " " + event, code);
                    sms.put(phone, code);
                    System.out.println("SMS to " + phone + ": " + code);
                    st = "0";
                }
                break;
            }
            case "register":
                if (!valid_phone(phone)) st = "10";
                else if (a != null) st = "1";
                else if (!code_ok(phone, "register", f.get("sms"))) st = "5";
                else if (!f.getOrDefault("password", "").equals(f.get("password1"))) st = "3";
                else { codes.remove(phone + " register"); new_account(phone, f.get("password")); st = "0"; }
                break;
            case "forget_password":
                if (!valid_phone(phone)) st = "10";
                else if (a == null) st = "1";
                else if (!code_ok(phone, "forgetpassword", f.get("sms"))) st = "5";
                else if (!f.getOrDefault("password", "").equals(f.get("password1"))) st = "1";
                else { codes.remove(phone + " forgetpassword"); a.pw = f.get("password"); st = "0"; }
                break;
            case "login": {
                String pw = f.getOrDefault("password", "");
                if (!valid_phone(phone)) st = "10";
                else if (a == null) st = "1";
                else if (pw.isEmpty()) st = "3";
                else if (!a.pw.equals(pw)) st = "2";
                else st = "0";
                break;
            }
            case "get_user_info":
                if (a == null || !a.pw.equals(f.get("password"))) st = "404";
                else {
                    r.put("username", a.phone);
                    r.put("dev_id", a.ctrl_id);
                    r.put("dev_pw", a.ctrl_pw);
                    r.put("dev_num", String.valueOf(a.devs.size()));
                    r.put("dev_max", a.dev_max);
                    r.put("vip", a.vip);
                    r.put("ser_ip", ser_ip);
                    r.put("t_reg", a.t_reg);
                    st = "0";
                }
                break;
            case "modify_ctrl_pw":
                if (a == null || !a.pw.equals(f.get("password")) || f.get("ctrl_pw") == null) st = "1";
                else { a.ctrl_pw = f.get("ctrl_pw"); st = "0"; }
                break;
            case "modify_user_pw":
                if (a == null || !a.pw.equals(f.get("old_pw")) || f.get("new_pw") == null) st = "1";
                else { a.pw = f.get("new_pw"); st = "0"; }
                break;
            case "get_all_device":
                if (c == null) st = "404";
                else { r.put("data", c.devs); st = "0"; }
                break;
            case "add_device_info": {
                String id_pre = f.get("id_pre");
                if (c == null) st = "404";
                else if (c.devs.size() >= Integer.parseInt(c.dev_max)) st = "1";
                else if (id_pre.length() != 10 || f.get("pw") == null) st = "1";
                else { r.put("data", List.of(new_device(c, f.getOrDefault("name", ""), f.get("pw"), id_pre))); st = "0"; }
                break;
            }
            case "del_device_info": {
                Device d = c == null ? null : own_device(c, f.get("dev_id"));
                if (c == null) st = "404";
                else if (d == null) st = "1";
                else { c.devs.remove(d); st = "0"; }
                break;
            }
            case "modify_device_info": {
                Device d = c == null ? null : own_device(c, f.get("id"));
                String id_pre = f.get("id_pre");
                if (c == null) st = "404";
                else if (d == null || id_pre.length() != 10) st = "1";
                else {
                    d.id = id_pre + d.id.substring(10);
                    if (f.get("name") != null) d.name = f.get("name");
                    if (f.get("pw") != null) d.pw = f.get("pw");
                    if (f.get("w_on") != null) d.w_on = f.get("w_on");
                    if (f.get("w_off") != null) d.w_off = f.get("w_off");
                    if (f.get("retain") != null) d.retain = f.get("retain");
                    st = "0";
                }
                break;
            }
            case "modify_device_pdata": {
                Device d = find_device(f.get("dev_id"));
                String p = f.get("pdata");
                if (d == null || !d.pw.equals(f.get("dev_pw")) || p == null) st = "1";
                else {
                    if (p.length() >= 2 && p.startsWith("'") && p.endsWith("'")) p = p.substring(1, p.length() - 1);
                    d.pdata = p;
                    st = "0";
                }
                break;
            }
            default:
                return null;
        }
        r.put("status", st);
        return r;
    }

    private Account new_account(String phone, String pw) {
        Account a = new Account();
        a.phone = phone;
        a.pw = pw;
        do a.ctrl_id = String.valueOf(10000000 + rnd.nextInt(90000000)); while (by_ctrl_id(a.ctrl_id) != null);
        a.ctrl_pw = String.format("%08d", rnd.nextInt(100000000));
        a.t_reg = now();
        accounts.put(phone, a);
        return a;
    }

    private Device new_device(Account a, String name, String pw, String id_pre) {
        Device d = new Device();
        do d.id = id_pre + String.format("%010d", (long) (rnd.nextDouble() * 1e10)); while (find_sn(d.id.substring(10)));
        d.name = name;
        d.pw = pw;
        d.t_create = now();
        a.devs.add(d);
        return d;
    }

    private boolean code_ok(String phone, String event, String code) {
        return code != null && code.equals(codes.get(phone + " " + event));
    }

    private Account by_ctrl_id(String ctrl_id) {
        for (Account a : accounts.values()) if (a.ctrl_id.equals(ctrl_id)) return a;
        return null;
    }

    private Account by_ctrl(String ctrl_id, String ctrl_pw) {
        Account a = by_ctrl_id(ctrl_id);
        return a != null && a.ctrl_pw.equals(ctrl_pw) ? a : null;
    }

    private static Device own_device(Account a, String id) {
        for (Device d : a.devs) if (d.id.equals(id)) return d;
        return null;
    }

    private Device find_device(String id) {
        for (Account a : accounts.values()) { Device d = own_device(a, id); if (d != null) return d; }
        return null;
    }

    private boolean find_sn(String sn) {
        for (Account a : accounts.values()) for (Device d : a.devs) if (d.id.endsWith(sn)) return true;
        return false;
    }

    private static boolean valid_phone(String p) {
        return p.matches("1\\d{10}");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static Map<String, String> parse_form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String json(Map<String, Object> r) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : r.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(q(e.getKey())).append(':');
            if (e.getValue() instanceof List) {
                sb.append('[');
                List<?> l = (List<?>) e.getValue();
                for (int i = 0; i < l.size(); i++) sb.append(i > 0 ? "," : "").append(json((Device) l.get(i)));
                sb.append(']');
            } else sb.append(q((String) e.getValue()));
        }
        return sb.append('}').toString();
    }

    private static String json(Device d) {
        return "{\"name\":" + q(d.name) + ",\"id\":" + q(d.id) + ",\"pw\":" + q(d.pw) + ",\"qos\":" + q(d.qos)
                + ",\"w_on\":" + q(d.w_on) + ",\"w_off\":" + q(d.w_off) + ",\"retain\":" + q(d.retain)
                + ",\"t_create\":" + q(d.t_create) + ",\"pdata\":" + q(d.pdata) + "}";
    }

    private static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }
}
