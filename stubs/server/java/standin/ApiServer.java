/*
 * Stand-in for the app's backend API (test and local-run server, not shipped with the app).
 * A plain JDK HTTP server on 127.0.0.1 with in-memory state loaded from standin/seed.json; the app
 * reaches it through the system property http.base.override, so only path and query matter.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    private static final Object NOT_FOUND = new Object();
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer server;
    private final ExecutorService executor;
    private final Accounts accounts;
    private final Mall mall;
    private final Groups groups;
    /** Qiniu stand-in uploads: key → file. */
    private final Map<String, Call.Part> uploads = new HashMap<>();
    /** The last API request per path, as the test hook lastRequest shows it. */
    private final Map<String, JSONObject> lastRequests = new HashMap<>();

    private ApiServer(int port) throws IOException {
        JSONObject seed = loadSeed();
        accounts = new Accounts(seed);
        mall = new Mall(seed, accounts);
        groups = new Groups(seed, accounts);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Starts a server with a fresh copy of the seed; port 0 picks a free port.
     */
    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
        System.out.println(server.baseUrl());
    }

    // ---- test hooks ----

    /** The last SMS code issued for the mobile, null when none. */
    public synchronized String smsCode(String mobile) {
        return accounts.smsCodes.get(mobile);
    }

    /** Every logged-in session answers 402 from now on. */
    public synchronized void expireSessions() {
        accounts.expireSessions();
    }

    /** Every token becomes unknown (401). */
    public synchronized void revokeSessions() {
        accounts.revokeSessions();
    }

    /** The version (and APK url) that app/config offers. */
    public synchronized void setUpdateVersion(String version) {
        JSONObject update = mall.appConfig.getJSONObject("update_info");
        update.put("version", version);
        update.put("url", "https://www.market-backend.example/download/selvolio-" + version + ".apk");
    }

    /** Whether the offered update is forced. */
    public synchronized void setUpdateForced(boolean force) {
        mall.appConfig.getJSONObject("update_info").put("force", force);
    }

    /** Items per page of the goods search. */
    public synchronized void setSearchPageSize(int size) {
        mall.searchPageSize = size;
    }

    /** A copy of the user's profile, null when unknown. */
    public synchronized JSONObject user(String uid) {
        JSONObject user = accounts.users.get(uid);
        return user == null ? null : user.clone();
    }

    /** Units in the user's cart at the merchant. */
    public synchronized int cartCount(String uid, String merchantId) {
        return mall.cartCount(uid, merchantId);
    }

    /** The cart marks a line above the stock as low (status 3) and a stock of 0 as sold out (2). */
    public synchronized void setStock(String skuId, int stock) {
        mall.goodsBySku(skuId).put("stock", stock);
    }

    public synchronized String orderStatus(String orderId) {
        JSONObject order = Util.find(mall.orders, "id", orderId);
        return order == null ? null : order.getString("status");
    }

    /** Gives the order's owner that many more orders like it, with ids orderId-1, orderId-2, .... */
    public synchronized void copyOrder(String orderId, int copies) {
        for (JSONObject order : new ArrayList<>(mall.orders)) {
            for (int i = 1; order.getString("id").equals(orderId) && i <= copies; i++) {
                JSONObject copy = order.clone();
                copy.put("id", orderId + "-" + i);
                mall.orders.add(copy);
            }
        }
    }

    /** Copies of the user's addresses. */
    public synchronized List<JSONObject> addresses(String uid) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject address : Util.where(mall.addresses, "uid", uid)) {
            list.add(address.clone());
        }
        return list;
    }

    /**
     * The last API request to the path as received: path, query (raw, "" when none), body (""
     * when none) and headers (names in lower case, first value); null when none came.
     */
    public synchronized JSONObject lastRequest(String path) {
        return lastRequests.get(path);
    }

    /** A new underway team of the group activity; the first member leads. */
    public synchronized void openTeam(String activityId, String... members) {
        groups.openTeam(activityId, members);
    }

    public synchronized String groupOrderStatus(String orderId) {
        JSONObject order = groups.orders.get(orderId);
        return order == null ? null : order.getString("status");
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange);
        String path = call.path;
        if (path.startsWith("/api/")) {
            Map<String, Object> envelope = new LinkedHashMap<>();
            synchronized (this) {
                record(exchange, call);
                try {
                    Object data = api(call);
                    if (data == NOT_FOUND) {
                        send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    envelope.put("code", 0);
                    envelope.put("msg", call.msg);
                    envelope.put("data", data);
                } catch (ApiError e) {
                    envelope.put("code", e.code);
                    envelope.put("msg", e.getMessage());
                    envelope.put("data", e.data);
                }
            }
            envelope.put("time_diff", call.timeDiff());
            sendJson(exchange, 200, envelope);
        } else if ("/wxpay/confirm".equals(path) && "POST".equals(call.method)) {
            boolean known;
            synchronized (this) {
                known = mall.confirmPay(call.str("prepayid"));
            }
            JSONObject answer = new JSONObject();
            answer.put("return_code", known ? "SUCCESS" : "FAIL");
            sendJson(exchange, known ? 200 : 404, answer);
        } else if ("/v3/place/around".equals(path)) {
            synchronized (this) {
                sendJson(exchange, 200, mall.placesAround(call));
            }
        } else if ("/code/area_code.json".equals(path)) {
            JSONArray areas;
            synchronized (this) {
                areas = mall.areaCodes();
            }
            sendJson(exchange, 200, areas);
        } else if ("/".equals(path) && "POST".equals(call.method)) {
            upload(exchange, call);
        } else if (path.startsWith("/upload/") && uploadOf(path) != null) {
            Call.Part file = uploadOf(path);
            send(exchange, 200, file.contentType, file.data);
        } else if (path.endsWith(".png")) {
            send(exchange, 200, "image/png", Util.png(path));
        } else if (path.startsWith("/download/") && path.endsWith(".apk")) {
            download(exchange, Util.apk(path.substring("/download/".length())));
        } else {
            send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void record(HttpExchange exchange, Call call) {
        JSONObject request = new JSONObject();
        request.put("path", call.path);
        String query = exchange.getRequestURI().getRawQuery();
        request.put("query", query == null ? "" : query);
        request.put("body", call.rawBody);
        JSONObject headers = new JSONObject();
        for (String name : exchange.getRequestHeaders().keySet()) {
            headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
        }
        request.put("headers", headers);
        lastRequests.put(call.path, request);
    }

    private Object api(Call call) {
        String method = call.method;
        switch (call.path) {
            case "/api/user/token/guest":
                return accounts.guest();
            case "/api/user/token":
                if ("POST".equals(method)) {
                    return accounts.loginByPassword(call);
                } else if ("PUT".equals(method)) {
                    return accounts.refresh(call);
                } else if ("DELETE".equals(method)) {
                    return accounts.logout(call);
                }
                return NOT_FOUND;
            case "/api/user/token/code":
                return accounts.loginByCode(call);
            case "/api/user/token/wechat":
            case "/api/user/token/qq":
            case "/api/user/token/weibo":
                return accounts.loginByPlatform(call, call.path.substring("/api/user/token/".length()));
            case "/api/user/sms":
                return accounts.sendSms(call);
            case "/api/user/sms/verification":
                return accounts.verifySms(call);
            case "/api/user/user/info":
                return accounts.info(call);
            case "/api/user/user/password":
                return accounts.setPassword(call);
            case "/api/merchandise/common/qiniu":
                return accounts.uploadToken(call);

            case "/api/app/config":
                return mall.appConfig();
            case "/api/business/home":
                return mall.homeData(call);
            case "/api/business/home/advertising":
                return mall.homeAd(call);
            case "/api/business/merchant/nearest":
                return mall.nearest(call);
            case "/api/merchandise/classify/merchant/first":
                return mall.firstClassify(call);
            case "/api/merchandise/classify/second":
                return mall.secondClassify(call);
            case "/api/merchandise/merchandise/classify/list":
                return mall.classifyGoods(call);
            case "/api/merchandise/merchandise/search":
                return mall.search(call);
            case "/api/merchandise/merchandise/guesslike":
                return mall.guessLike(call);
            case "/api/business/search/find/app":
                return mall.hotWords();
            case "/api/business/cart/user":
                return mall.cartItems(call);
            case "/api/business/cart/get":
                return mall.cartTotal(call);
            case "/api/business/cart":
                return "POST".equals(method) ? mall.changeCart(call) : NOT_FOUND;
            case "/api/user/address/list":
                return mall.addressList(call);
            case "/api/user/address/one":
                return mall.address(call);
            case "/api/user/address/edit":
                return mall.editAddress(call);
            case "/api/user/address/del":
                return mall.deleteAddresses(call);
            case "/api/user/address/web":
                return mall.searchPlaces(call);
            case "/api/business/merchant/order/user/list":
                return mall.orderList(call);
            case "/api/business/merchant/order/cancel":
                return mall.cancelOrder(call);
            case "/api/business/coupon/mall/personal/count":
                return mall.couponCount(call);
            case "/api/business/user/init/coupon":
                return mall.initCoupons(call);
            case "/api/pay/wechat":
                return "POST".equals(method) ? mall.payWechat(call) : NOT_FOUND;

            case "/api/group/activity/detail":
                return groups.activityDetail(call);
            case "/api/group/team/list":
                return groups.teamList(call);
            case "/api/group/order/precheck":
                return groups.precheck(call);
            case "/api/group/order/list":
                return groups.orderList(call);
            case "/api/group/team/detail":
                return groups.teamDetail(call);
            case "/api/group/order/detail":
                return groups.orderDetail(call);
            case "/api/group/order/complete":
                return groups.complete(call);
            default:
                return NOT_FOUND;
        }
    }

    /**
     * The Qiniu upload stand-in: multipart token, key and file; the token must be one the qiniu
     * endpoint issued. The file is then served at /upload/<key>.
     */
    private void upload(HttpExchange exchange, Call call) throws IOException {
        JSONObject answer = new JSONObject();
        int status;
        synchronized (this) {
            Call.Part file = call.files.get("file");
            if (!accounts.canUpload(call.str("token"))) {
                status = 401;
                answer.put("error", "bad token");
            } else if (call.str("key").isEmpty() || file == null) {
                status = 400;
                answer.put("error", "key and file are required");
            } else {
                uploads.put(call.str("key"), file);
                status = 200;
                // The reply carries only the key, unlike Qiniu's form upload, whose default reply
                // also carries the file's hash.
                answer.put("key", call.str("key"));
            }
        }
        sendJson(exchange, status, answer);
    }

    private synchronized Call.Part uploadOf(String path) {
        return uploads.get(path.substring("/upload/".length()));
    }

    /**
     * Range "bytes=N-" answers 206 from N, 416 when N is past the end; no Range answers 200.
     */
    private static void download(HttpExchange exchange, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches()) {
            send(exchange, 200, "application/vnd.android.package-archive", data);
            return;
        }
        long start = Long.parseLong(m.group(1));
        if (start >= data.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        int end = m.group(2).isEmpty() ? data.length - 1 : (int) Math.min(data.length - 1, Long.parseLong(m.group(2)));
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        byte[] part = new byte[end - (int) start + 1];
        System.arraycopy(data, (int) start, part, 0, part.length);
        send(exchange, 206, "application/vnd.android.package-archive", part);
    }

    private static void sendJson(HttpExchange exchange, int status, Object value) throws IOException {
        String json = JSON.toJSONString(value, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static JSONObject loadSeed() throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream("/standin/seed.json");
        if (in == null) {
            throw new IOException("standin/seed.json is not on the class path");
        }
        JSONObject seed = JSON.parseObject(new String(Call.readAll(in), StandardCharsets.UTF_8));
        in.close();
        Util.resolveDates(seed, System.currentTimeMillis());
        return seed;
    }
}
