/*
 * Stands in for the app's own backend (the server behind Api.HOST): base configuration, version
 * check, cities and cinemas, SMS verify codes, register, password and code login, password reset,
 * WeChat sign-in and phone binding, avatar upload, and the H5 pages. It listens on 127.0.0.1 and
 * starts from the members and data in /backend/data.json, keeping all changes in memory.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class BackendServer {

    private final HttpServer server;
    private final JSONObject data;
    private final JSONArray members;
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private Map<String, String> lastParams;

    private static class Refusal extends RuntimeException {
        Refusal(String desc) {
            super(desc);
        }
    }

    private BackendServer(int port) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/data.json")) {
            data = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
        members = data.getJSONArray("members");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server; port 0 takes a free one. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the app's server setting ("url"). */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The form fields of the last request. */
    public synchronized Map<String, String> getLastParams() {
        return lastParams;
    }

    /** Sets the version name that getVersion answers with. */
    public synchronized void setVersionName(String versionName) {
        data.getJSONObject("version").put("versionName", versionName);
    }

    /** The code issued for this phone and verifyCode type, null once used or never issued. */
    public synchronized String getCode(String phone, String type) {
        return codes.get(type + ":" + phone);
    }

    /** The bytes stored for an uploaded image's URL (as answered in imgNew). */
    public synchronized byte[] getUpload(String url) {
        return uploads.get(url.substring(url.indexOf("/upload/")));
    }

    /** A copy of the member with this phone (password, unionid and openid included), or null. */
    public synchronized JSONObject getMember(String phone) {
        JSONObject m = member(phone);
        return m == null ? null : (JSONObject) m.clone();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/").trim();
            Map<String, String> p = params(ex);
            lastParams = p;
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            if ("GET".equals(ex.getRequestMethod())) {
                if (path.endsWith("/page") && data.getJSONObject("pages").containsKey(p.get("pagePath"))) {
                    reply(ex, 200, "text/html;charset=UTF-8", page(base, p.get("pagePath")).getBytes(StandardCharsets.UTF_8));
                } else if (path.contains("/upload/") && uploads.containsKey(path.substring(path.indexOf("/upload/")))) {
                    reply(ex, 200, URLConnection.guessContentTypeFromName(path), uploads.get(path.substring(path.indexOf("/upload/"))));
                } else {
                    reply(ex, 404, "text/plain;charset=UTF-8", "Not Found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            String[] seg = path.split("/");
            String name = seg.length > 2 ? seg[seg.length - 2] + "/" + seg[seg.length - 1] : path;
            JSONObject answer = new JSONObject(true);
            try {
                Object result = answer(name, p, base);
                answer.put("resultCode", "0");
                answer.put("resultDesc", "成功");
                answer.put("resultData", result);
            } catch (Refusal r) {
                answer.put("resultCode", "1");
                answer.put("resultDesc", r.getMessage());
                answer.put("resultData", "");
            }
            reply(ex, 200, "application/json;charset=UTF-8", JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            reply(ex, 500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object answer(String name, Map<String, String> p, String base) {
        switch (name) {
            case "CommonSystem/getBaseConfiguration": {
                JSONArray list = new JSONArray();
                for (Object tab : data.getJSONArray("tabs")) {
                    JSONObject entry = new JSONObject(true);
                    entry.put("cacheName", data.getJSONObject("pages").getJSONObject((String) tab).getString("title"));
                    entry.put("cacheUrl", base + "/page?pagePath=" + tab);
                    list.add(entry);
                }
                JSONObject configuration = new JSONObject();
                configuration.put("baseCacheVoList", list);
                return configuration;
            }
            case "CommonSystem/getVersion": {
                JSONObject version = (JSONObject) data.getJSONObject("version").clone();
                version.put("downloadUrl", base + version.remove("downloadPath"));
                version.put("isUpdate", newer(version.getString("versionName"), p.get("CVersion")) ? "1" : "0");
                return version;
            }
            case "CommonSystem/getCinemasCities":
                return cities(number(p.get("lat")), number(p.get("lon")));
            case "CommonSystem/verifyCode": {
                String phone = phone(p);
                String type = p.get("type");
                if ("0".equals(type) && member(phone) != null) throw new Refusal("该手机号已注册");
                if ("2".equals(type) && member(phone) == null) throw new Refusal("该手机号未注册");
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(type + ":" + phone, code);
                return "";
            }
            case "member/register": {
                String phone = phone(p);
                if (member(phone) != null) throw new Refusal("该手机号已注册");
                String password = required(p, "memberPassword", "请输入密码");
                useCode("0", phone, p.get("verifyCode"));
                JSONObject m = newMember(phone);
                m.put("password", password);
                return view(m);
            }
            case "member/login": {
                JSONObject m = member(phone(p));
                if (m == null) throw new Refusal("该手机号未注册");
                if (m.getString("password") == null) throw new Refusal("该账号未设置密码，请使用验证码登录");
                if (!m.getString("password").equals(p.get("password"))) throw new Refusal("密码错误");
                return signIn(m);
            }
            case "member/verifyCodeLogin": {
                String phone = phone(p);
                useCode("3", phone, p.get("verifyCode"));
                JSONObject m = member(phone);
                return signIn(m != null ? m : newMember(phone));
            }
            case "member/setpassword": {
                if (!"1".equals(p.get("type"))) throw new Refusal("不支持的修改方式");
                String phone = phone(p);
                JSONObject m = member(phone);
                if (m == null) throw new Refusal("该手机号未注册");
                String password = required(p, "newPassword", "请输入新密码");
                useCode("2", phone, p.get("verifyCode"));
                m.put("password", password);
                return "";
            }
            case "member/wxCheckLogin": {
                JSONObject m = wxMember(p.get("unionid"), p.get("openid"));
                if (m != null) return signIn(m);
                JSONObject unbound = new JSONObject();
                unbound.put("isBinding", "0");
                return unbound;
            }
            case "member/wxBindingPhone": {
                String phone = phone(p);
                String unionid = p.get("unionid");
                if (empty(unionid) && empty(p.get("openid"))) throw new Refusal("微信授权信息缺失，请重新授权");
                useCode("3", phone, p.get("verifyCode"));
                JSONObject m = member(phone);
                if (m != null && !empty(m.getString("unionid")) && !m.getString("unionid").equals(unionid)) {
                    throw new Refusal("该手机号已绑定其他微信");
                }
                if (m == null) {
                    m = newMember(phone);
                    m.put("memberName", p.get("nickname"));
                    m.put("memberHeadImg", p.get("headimgurl"));
                    m.put("memberSex", p.get("sex"));
                }
                m.put("unionid", unionid);
                m.put("openid", p.get("openid"));
                return signIn(m);
            }
            case "member/headImageupload": {
                byte[] bytes = Base64.getMimeDecoder().decode(required(p, "fileData", "图片数据为空"));
                String suffix = p.containsKey("fileSuffix") ? p.get("fileSuffix").replaceAll("[^A-Za-z0-9]", "") : "jpg";
                String file = "/upload/" + UUID.randomUUID().toString().replace("-", "") + "." + suffix;
                uploads.put(file, bytes);
                JSONObject image = new JSONObject();
                image.put("imgNew", base + file);
                return image;
            }
            default:
                throw new Refusal("接口不存在");
        }
    }

    /** Cities grouped by first letter, each cinema with its distance in metres from (lat, lon). */
    private JSONArray cities(double lat, double lon) {
        boolean located = lat != 0 || lon != 0;
        TreeMap<String, JSONArray> groups = new TreeMap<>();
        for (Object o : data.getJSONArray("cities")) {
            JSONObject city = (JSONObject) ((JSONObject) o).clone();
            JSONArray cinemas = new JSONArray();
            for (Object c : city.getJSONArray("cinemaList")) {
                JSONObject cinema = (JSONObject) ((JSONObject) c).clone();
                if (located) {
                    cinema.put("distance", String.valueOf(Math.round(haversine(lat, lon,
                            cinema.getDoubleValue("lat"), cinema.getDoubleValue("lon")))));
                }
                cinemas.add(cinema);
            }
            if (located) {
                cinemas.sort((a, b) -> Double.compare(((JSONObject) a).getDoubleValue("distance"),
                        ((JSONObject) b).getDoubleValue("distance")));
            }
            city.put("cinemaList", cinemas);
            if (!groups.containsKey(city.getString("firstLetter"))) {
                groups.put(city.getString("firstLetter"), new JSONArray());
            }
            groups.get(city.getString("firstLetter")).add(city);
        }
        JSONArray result = new JSONArray();
        for (Map.Entry<String, JSONArray> group : groups.entrySet()) {
            JSONObject citys = new JSONObject(true);
            citys.put("firstLetter", group.getKey());
            citys.put("cities", group.getValue());
            result.add(citys);
        }
        return result;
    }

    private static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private String page(String base, String pagePath) {
        JSONObject page = data.getJSONObject("pages").getJSONObject(pagePath);
        StringBuilder nav = new StringBuilder();
        for (Object tab : data.getJSONArray("tabs")) {
            nav.append("<a href=\"").append(base).append("/page?pagePath=").append(tab).append("\">")
                    .append(data.getJSONObject("pages").getJSONObject((String) tab).getString("title")).append("</a> ");
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page.getString("title")
                + "</title><script>function reloadFn(){location.reload()}function goBack(){history.back()}</script>"
                + "</head><body><h1>" + page.getString("title") + "</h1><p>" + page.getString("text")
                + "</p><nav>" + nav + "</nav></body></html>";
    }

    private JSONObject member(String phone) {
        for (Object o : members) {
            if (((JSONObject) o).getString("memberPhone").equals(phone)) return (JSONObject) o;
        }
        return null;
    }

    private JSONObject wxMember(String unionid, String openid) {
        for (Object o : members) {
            JSONObject m = (JSONObject) o;
            if (!empty(unionid) ? unionid.equals(m.getString("unionid")) : !empty(openid) && openid.equals(m.getString("openid"))) {
                return m;
            }
        }
        return null;
    }

    private JSONObject newMember(String phone) {
        JSONObject m = new JSONObject(true);
        m.put("memberCode", String.format("M%08d", members.size() + 1));
        m.put("memberPhone", phone);
        m.put("memberCredit", "0");
        m.put("memberLevel", "普通会员");
        members.add(m);
        return m;
    }

    private JSONObject signIn(JSONObject m) {
        m.put("token", UUID.randomUUID().toString().replace("-", ""));
        return view(m);
    }

    /** The member as the app's User sees it: no password or WeChat ids, phone bound. */
    private static JSONObject view(JSONObject m) {
        JSONObject user = (JSONObject) m.clone();
        user.remove("password");
        user.remove("unionid");
        user.remove("openid");
        user.put("isBinding", "1");
        return user;
    }

    /** Uses up the code issued for phone and type when given is that code. */
    private void useCode(String type, String phone, String given) {
        String code = codes.get(type + ":" + phone);
        if (code == null) throw new Refusal("请先获取验证码");
        if (!code.equals(given)) throw new Refusal("验证码错误");
        codes.remove(type + ":" + phone);
    }

    private static String phone(Map<String, String> p) {
        String phone = p.get("memberPhone");
        if (phone == null || !phone.matches("1\\d{10}")) throw new Refusal("请输入正确的手机号码");
        return phone;
    }

    private static String required(Map<String, String> p, String key, String desc) {
        if (empty(p.get(key))) throw new Refusal(desc);
        return p.get(key);
    }

    private static boolean empty(String s) {
        return s == null || s.length() == 0;
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** True when version a is later than b, comparing dotted numbers. */
    private static boolean newer(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long d = (long) number(i < x.length ? x[i] : "0") - (long) number(i < y.length ? y[i] : "0");
            if (d != 0) return d > 0;
        }
        return false;
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return p;
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
