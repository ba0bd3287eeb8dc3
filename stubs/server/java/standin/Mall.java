/*
 * Stand-in for the app's backend API (test and local-run server, not shipped with the app):
 * merchants, catalogue, home page, cart, addresses, orders, coupons, app config and WeChat pay
 * orders.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Mall {

    private static final String PARTNER_ID = "1900000109";

    private final Accounts accounts;
    private final List<JSONObject> merchants;
    private final List<JSONObject> categories;
    private final List<JSONObject> goods;
    private final List<JSONObject> banners;
    private final List<JSONObject> articles;
    private final List<JSONObject> homes;
    private final List<JSONObject> places;
    final List<JSONObject> cities;
    final List<JSONObject> addresses;
    final List<JSONObject> orders;
    private final List<JSONObject> coupons;
    private final List<JSONObject> newUserCoupons;
    private final JSONArray hotWords;
    final JSONObject appConfig;
    /** uid + "|" + merchant_id → cart lines {id, sku_id, merchandise_id, count}. */
    private final Map<String, List<JSONObject>> carts = new HashMap<>();
    /** prepay id → order id. */
    private final Map<String, String> prepays = new HashMap<>();
    private final Set<String> couponsGiven = new HashSet<>();
    private int nextId = 1;
    int searchPageSize = 10;

    Mall(JSONObject seed, Accounts accounts) {
        this.accounts = accounts;
        merchants = objects(seed, "merchants");
        categories = objects(seed, "categories");
        goods = objects(seed, "goods");
        banners = objects(seed, "banners");
        articles = objects(seed, "articles");
        homes = objects(seed, "homes");
        places = objects(seed, "places");
        cities = objects(seed, "cities");
        addresses = objects(seed, "addresses");
        orders = objects(seed, "orders");
        coupons = objects(seed, "coupons");
        newUserCoupons = objects(seed, "new_user_coupons");
        hotWords = seed.getJSONArray("hot_words");
        appConfig = seed.getJSONObject("app_config");
        for (JSONObject order : orders) {
            fillOrder(order);
        }
    }

    static List<JSONObject> objects(JSONObject seed, String name) {
        List<JSONObject> list = new ArrayList<>();
        for (Object o : seed.getJSONArray(name)) {
            list.add((JSONObject) o);
        }
        return list;
    }

    // ---- merchants and catalogue ----

    JSONObject nearest(Call call) {
        double lat = call.number("lat");
        double lng = call.number("lng");
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JSONObject merchant : merchants) {
            double d = Util.distance(lat, lng, merchant.getDoubleValue("lat"), merchant.getDoubleValue("lng"));
            if (d < bestDistance) {
                best = merchant;
                bestDistance = d;
            }
        }
        JSONObject result = best.clone();
        result.put("distance", lat == 0 || lng == 0 ? 0 : (int) bestDistance);
        return result;
    }

    JSONObject firstClassify(Call call) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject category : categoriesOf(call.str("merchant_id"))) {
            JSONObject item = category.clone();
            item.remove("subs");
            list.add(item);
        }
        return Util.list(list);
    }

    JSONObject secondClassify(Call call) {
        JSONObject category = category(call.str("parent_id"));
        return Util.list(category == null ? new JSONArray() : category.getJSONArray("subs"));
    }

    /**
     * all=true: classify_id is a first-level category and its goods across its subs; else the goods
     * of that sub.
     */
    JSONObject classifyGoods(Call call) {
        Set<String> types = new HashSet<>();
        types.add(call.str("classify_id"));
        JSONObject category = category(call.str("classify_id"));
        if ("true".equals(call.str("all")) && category != null) {
            for (Object sub : category.getJSONArray("subs")) {
                types.add(((JSONObject) sub).getString("id"));
            }
        }
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject item : goodsOf(call.str("merchant_id"))) {
            if (types.contains(item.getString("type_id"))) {
                list.add(item);
            }
        }
        return Util.list(list);
    }

    JSONObject search(Call call) {
        String name = call.str("merchandise_name").toLowerCase();
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject item : goodsOf(call.str("merchant_id"))) {
            if (item.getString("sku_name").toLowerCase().contains(name)) {
                list.add(item);
            }
        }
        return Util.page(list, call, searchPageSize);
    }

    JSONObject guessLike(Call call) {
        JSONObject home = home(call.str("merchant_id"));
        return Util.list(home == null ? new ArrayList<JSONObject>() : goodsBySku(home.getJSONArray("guess_like")));
    }

    JSONObject hotWords() {
        return Util.list(hotWords);
    }

    // ---- home and config ----

    JSONObject homeData(Call call) {
        String merchantId = call.str("merchant_id");
        JSONObject home = home(merchantId);
        if (home == null) {
            throw new ApiError(1010, "门店不存在");
        }
        String now = Util.now();
        JSONObject data = new JSONObject();

        List<JSONObject> banner = new ArrayList<>();
        for (JSONObject b : banners) {
            if (b.getString("merchant_id").equals(merchantId) && b.getBooleanValue("valid") && !b.getBooleanValue("del_flag")
                    && b.getString("start_date").compareTo(now) <= 0 && b.getString("end_date").compareTo(now) > 0) {
                banner.add(b);
            }
        }
        Collections.sort(banner, bySequence("icon_sequence"));
        data.put("banner", banner);
        data.put("homeService", home.get("homeService"));
        data.put("homeIcon", home.get("homeIcon"));

        List<JSONObject> newest = new ArrayList<>(articles);
        Collections.sort(newest, Util.NEWEST_FIRST);
        data.put("headArticles", newest.subList(0, Math.min(3, newest.size())));
        List<JSONObject> health = new ArrayList<>();
        for (JSONObject article : newest) {
            if ("HEALTH".equals(article.getString("position"))) {
                health.add(article);
            }
        }
        data.put("healthArticles", health);

        data.put("kill", activity(home.getJSONObject("kill")));
        data.put("hot", activity(home.getJSONObject("hot")));
        data.put("guessLike", goodsBySku(home.getJSONArray("guess_like")));

        List<JSONObject> blocks = new ArrayList<>();
        for (JSONObject category : categoriesOf(merchantId)) {
            Set<String> types = new HashSet<>();
            for (Object sub : category.getJSONArray("subs")) {
                types.add(((JSONObject) sub).getString("id"));
            }
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject item : goodsOf(merchantId)) {
                if (item.getBooleanValue("home_show") && types.contains(item.getString("type_id"))) {
                    list.add(item);
                }
            }
            JSONObject block = new JSONObject();
            block.put("type_id", category.getString("id"));
            block.put("type_name", category.getString("name"));
            block.put("type_image", category.getString("image"));
            block.put("type_sequence", category.getIntValue("type_sequence"));
            block.put("type_sub_name", category.getString("sub_name"));
            block.put("type_sub_image", category.getString("sub_image"));
            block.put("list", list);
            blocks.add(block);
        }
        data.put("homeCategories", blocks);
        return data;
    }

    JSONObject homeAd(Call call) {
        JSONObject home = home(call.str("merchant_id"));
        return home == null ? null : home.getJSONObject("ad");
    }

    // ---- cart ----

    JSONObject cartItems(Call call) {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject line : cart(accounts.uid(call), call.str("merchant_id"))) {
            JSONObject item = goodsBySku(line.getString("sku_id"));
            int count = line.getIntValue("count");
            JSONObject cartItem = cartItem(item, count);
            cartItem.put("id", line.getString("id"));
            cartItem.put("status", item.getIntValue("stock") == 0 ? 2 : count > item.getIntValue("stock") ? 3 : 0);
            cartItem.put("coupon_is_available", "NONE".equals(item.getString("promotion_type")));
            if ("DOUBLE".equals(item.getString("promotion_type"))) {
                JSONObject gift = cartItem(item, count);
                gift.put("id", line.getString("id") + "-gift");
                gift.put("sale_price", 0);
                gift.put("activity_price", 0);
                cartItem.put("ext", gift);
            }
            items.add(cartItem);
        }
        return Util.list(items);
    }

    int cartTotal(Call call) {
        return cartCount(accounts.uid(call), call.str("merchant_id"));
    }

    /**
     * Add (sku_id, merchandise_id, count "1") adds one; update (id, count) sets the count, 0
     * deletes. Both answer the CartCount of that cart; 1002/1003 answer the line's count and the
     * most it can have; a line no longer in the cart is refused without data.
     */
    JSONObject changeCart(Call call) {
        String uid = accounts.uid(call);
        String merchantId = call.str("merchant_id");
        List<JSONObject> lines = cart(uid, merchantId);
        JSONObject line;
        JSONObject item;
        int wanted;
        if (call.str("id").isEmpty()) {
            item = goodsBySku(call.str("sku_id"));
            if (item == null || !item.getString("merchant_id").equals(merchantId)
                    || !item.getString("goods_id").equals(call.str("merchandise_id"))) {
                throw new ApiError(1011, "商品不存在", cartCount(lines));
            }
            line = Util.find(lines, "sku_id", item.getString("sku_id"));
            wanted = (line == null ? 0 : line.getIntValue("count")) + Math.max(1, call.integer("count", 1));
        } else {
            line = Util.find(lines, "id", call.str("id"));
            if (line == null) {
                throw new ApiError(1011, "购物车中没有该商品");
            }
            item = goodsBySku(line.getString("sku_id"));
            wanted = call.integer("count", -1);
            if (wanted < 0) {
                throw new ApiError(1012, "数量不正确", cartCount(lines));
            }
            if (wanted == 0) {
                lines.remove(line);
                call.msg = "删除成功";
                return cartCount(lines);
            }
        }

        int stock = item.getIntValue("stock");
        int limit = item.getIntValue("limit_count");
        int current = line == null ? 0 : line.getIntValue("count");
        if (wanted > stock) {
            throw new ApiError(1002, stock == 0 ? "该商品已售罄" : "该商品库存只有" + stock + "件", countPair(current, limit > 0 ? Math.min(stock, limit) : stock));
        }
        if (limit > 0 && wanted > limit) {
            throw new ApiError(1003, "该商品限购" + limit + "件", countPair(current, limit));
        }
        if (line == null) {
            line = new JSONObject();
            line.put("id", "ci" + nextId++);
            line.put("sku_id", item.getString("sku_id"));
            line.put("merchandise_id", item.getString("goods_id"));
            lines.add(line);
            call.msg = "已加入购物车";
        } else if (call.str("id").isEmpty()) {
            call.msg = "已加入购物车";
        }
        line.put("count", wanted);
        return cartCount(lines);
    }

    int cartCount(String uid, String merchantId) {
        return cartCount(cart(uid, merchantId)).getIntValue("count");
    }

    // ---- addresses ----

    JSONObject addressList(Call call) {
        return Util.page(addressesOf(accounts.uid(call)), call, 10);
    }

    JSONObject address(Call call) {
        JSONObject address = ownAddress(accounts.uid(call), call.str("id"));
        if (address == null) {
            throw new ApiError(1013, "地址不存在");
        }
        return address;
    }

    /**
     * The JSON body is the Address; an empty id adds a new one.
     */
    JSONObject editAddress(Call call) {
        String uid = accounts.uid(call);
        if (call.body == null) {
            throw new ApiError(1012, "地址信息不完整");
        }
        JSONObject address;
        if (call.str("id").isEmpty()) {
            address = new JSONObject();
            address.put("id", "ad" + nextId++);
            addresses.add(address);
            call.msg = "添加成功";
        } else {
            address = ownAddress(uid, call.str("id"));
            if (address == null) {
                throw new ApiError(1013, "地址不存在");
            }
            call.msg = "保存成功";
        }
        for (String field : new String[]{"name", "user_name", "floor", "gender", "mobile", "address", "detail",
                "area_name", "area_code", "latitude", "longitude", "cityName", "checked"}) {
            if (call.body.containsKey(field)) {
                address.put(field, call.body.get(field));
            }
        }
        address.put("uid", uid);
        address.put("del_flag", false);
        address.put("update_time", Util.now());
        return address;
    }

    Object deleteAddresses(Call call) {
        String uid = accounts.uid(call);
        for (String id : call.str("ids").split(",")) {
            addresses.remove(ownAddress(uid, id.trim()));
        }
        call.msg = "删除成功";
        return null;
    }

    /**
     * Seed places of the city (area code) whose name or address contains the keywords.
     */
    JSONObject searchPlaces(Call call) {
        String keywords = call.str("keywords");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject place : places) {
            if (place.getString("citycode").equals(call.str("city"))
                    && (place.getString("name").contains(keywords) || place.getString("address").contains(keywords))) {
                JSONObject item = new JSONObject();
                for (String field : new String[]{"id", "type", "location", "name", "adname", "address", "pname", "cityname"}) {
                    item.put(field, place.get(field));
                }
                list.add(item);
            }
        }
        return Util.page(list, call, 10);
    }

    /**
     * AMap's place-around answer: seed places within the radius, nearest first.
     */
    JSONObject placesAround(Call call) {
        String[] location = call.str("location").split(",");
        double lng = location.length == 2 ? parse(location[0]) : 0;
        double lat = location.length == 2 ? parse(location[1]) : 0;
        int radius = call.integer("radius", 3000);
        int offset = Math.max(1, call.integer("offset", 20));
        int page = Math.max(1, call.integer("page", 1));
        final Map<JSONObject, Double> distances = new HashMap<>();
        for (JSONObject place : places) {
            String[] p = place.getString("location").split(",");
            double d = Util.distance(lat, lng, parse(p[1]), parse(p[0]));
            if (d <= radius) {
                distances.put(place, d);
            }
        }
        List<JSONObject> found = new ArrayList<>(distances.keySet());
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(distances.get(a), distances.get(b));
            }
        });
        JSONArray pois = new JSONArray();
        for (JSONObject place : found.subList(Math.min(found.size(), (page - 1) * offset), Math.min(found.size(), page * offset))) {
            JSONObject poi = new JSONObject();
            for (String field : new String[]{"id", "name", "address", "location", "pname", "cityname", "adname", "citycode"}) {
                poi.put(field, place.get(field));
            }
            poi.put("distance", String.valueOf((int) (double) distances.get(place)));
            pois.add(poi);
        }
        JSONObject result = new JSONObject();
        result.put("status", "1");
        result.put("info", "OK");
        result.put("count", String.valueOf(found.size()));
        result.put("pois", pois);
        return result;
    }

    JSONArray areaCodes() {
        List<JSONObject> list = new ArrayList<>(cities);
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return a.getString("initial").compareTo(b.getString("initial"));
            }
        });
        return new JSONArray(new ArrayList<Object>(list));
    }

    // ---- orders, pay and coupons ----

    JSONObject orderList(Call call) {
        String uid = accounts.uid(call);
        String status = call.str("status");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject order : orders) {
            if (order.getString("uid").equals(uid) && (status.isEmpty() || status.equals(order.getString("status")))) {
                list.add(order);
            }
        }
        Collections.sort(list, Util.NEWEST_FIRST);
        return Util.page(list, call, 10);
    }

    Object cancelOrder(Call call) {
        JSONObject order = ownOrder(accounts.uid(call), call.str("id"));
        if (!"NOTPAY".equals(order.getString("status"))) {
            throw new ApiError(1014, "该订单不能取消");
        }
        order.put("status", "CANCEL");
        call.msg = "订单已取消";
        return null;
    }

    /**
     * A NOTPAY order of the user gets a new prepay id, remembered for /wxpay/confirm.
     */
    JSONObject payWechat(Call call) {
        JSONObject order = ownOrder(accounts.uid(call), call.str("business_id"));
        if (!"NOTPAY".equals(order.getString("status"))) {
            throw new ApiError(1015, "该订单不是待支付状态");
        }
        if (call.params.get("amount") != null && call.integer("amount", -1) != order.getIntValue("amount")) {
            throw new ApiError(1016, "支付金额与订单不符");
        }
        String prepayId = "wx" + Util.random(30);
        prepays.put(prepayId, order.getString("id"));
        JSONObject param = new JSONObject();
        param.put("hzid", PARTNER_ID);
        param.put("prepayid", prepayId);
        param.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        param.put("noncestr", Util.random(32));
        // The sign is the uppercase MD5 of just these fields, with no appid and no API key added,
        // whereas WeChat Pay's v2 app-payment signature also covers appid and appends "&key=" and
        // the merchant key before hashing.
        param.put("sign", md5("noncestr=" + param.getString("noncestr") + "&package=Sign=WXPay&partnerid=" + PARTNER_ID
                + "&prepayid=" + prepayId + "&timestamp=" + param.getString("timestamp")));
        return param;
    }

    /**
     * WeChat's server reports the payment of a prepay id: its order becomes PAID. False when the
     * prepay id is unknown.
     */
    boolean confirmPay(String prepayId) {
        String orderId = prepays.get(prepayId);
        if (orderId == null) {
            return false;
        }
        for (JSONObject order : orders) {
            if (order.getString("id").equals(orderId) && "NOTPAY".equals(order.getString("status"))) {
                order.put("status", "PAID");
                order.put("payment_channel", "ONLINE");
                order.put("payment_time", Util.now());
            }
        }
        return true;
    }

    int couponCount(Call call) {
        String uid = accounts.uid(call);
        int count = 0;
        for (JSONObject coupon : coupons) {
            if (coupon.getString("uid").equals(uid) && coupon.getBooleanValue("available")) {
                count++;
            }
        }
        return count;
    }

    /**
     * The new-user coupons, given once per user; later calls answer an empty list.
     */
    JSONObject initCoupons(Call call) {
        String uid = accounts.uid(call);
        List<JSONObject> given = new ArrayList<>();
        if (couponsGiven.add(uid)) {
            for (JSONObject template : newUserCoupons) {
                JSONObject coupon = template.clone();
                coupon.put("coupon_id", "cp" + nextId++);
                coupon.put("uid", uid);
                coupons.add(coupon);
                given.add(coupon);
            }
        }
        return Util.list(given);
    }

    JSONObject appConfig() {
        return appConfig;
    }

    // ---- helpers ----

    private JSONObject activity(JSONObject seed) {
        if (seed == null) {
            return null;
        }
        JSONObject activity = seed.clone();
        activity.remove("goods");
        activity.put("merchandises", goodsBySku(seed.getJSONArray("goods")));
        return activity;
    }

    private JSONObject cartItem(JSONObject item, int count) {
        JSONObject cartItem = new JSONObject();
        cartItem.put("merchandise_id", item.getString("goods_id"));
        cartItem.put("merchandise_name", item.getString("sku_name"));
        cartItem.put("sku_id", item.getString("sku_id"));
        cartItem.put("sku_name", item.getString("sku_name"));
        cartItem.put("image", item.getString("image"));
        cartItem.put("price", item.getIntValue("price"));
        cartItem.put("sale_price", item.getIntValue("sale_price"));
        cartItem.put("activity_price", item.getIntValue("activity_price"));
        cartItem.put("count", count);
        cartItem.put("limit_count", item.getIntValue("limit_count"));
        cartItem.put("promotion_type", item.getString("promotion_type"));
        cartItem.put("pack_form", item.getString("description"));
        return cartItem;
    }

    /**
     * count: all units in the cart; available_count: the units that can be bought (within stock).
     */
    private JSONObject cartCount(List<JSONObject> lines) {
        int count = 0;
        int available = 0;
        for (JSONObject line : lines) {
            count += line.getIntValue("count");
            available += Math.min(line.getIntValue("count"), goodsBySku(line.getString("sku_id")).getIntValue("stock"));
        }
        return countPair(count, available);
    }

    private static JSONObject countPair(int count, int available) {
        JSONObject result = new JSONObject();
        result.put("count", count);
        result.put("available_count", available);
        return result;
    }

    private List<JSONObject> cart(String uid, String merchantId) {
        String key = uid + "|" + merchantId;
        if (!carts.containsKey(key)) {
            carts.put(key, new ArrayList<JSONObject>());
        }
        return carts.get(key);
    }

    /**
     * Order lines get their amounts and merchandise snapshots from the goods (a DOUBLE line's gift as
     * ext; price the list price, discount its markdown, so the app's price - discount is the price
     * charged); the order amount is their sum plus delivery less the coupon.
     */
    private void fillOrder(JSONObject order) {
        int total = 0;
        JSONArray details = order.getJSONArray("details");
        for (int i = 0; i < details.size(); i++) {
            JSONObject detail = details.getJSONObject(i);
            JSONObject item = goodsBySku(detail.getString("sku_id"));
            int real = realPrice(item);
            int count = detail.getIntValue("count");
            detail.put("id", order.getString("id") + "-" + (i + 1));
            detail.put("order_id", order.getString("id"));
            detail.put("merchandise_id", item.getString("goods_id"));
            detail.put("type", "MERCHANDISE");
            detail.put("amount", real * count);
            JSONObject snapshot = new JSONObject();
            snapshot.put("name", item.getString("sku_name"));
            snapshot.put("image", item.getString("image"));
            snapshot.put("description", item.getString("description"));
            snapshot.put("price", item.getIntValue("price"));
            snapshot.put("discount", item.getIntValue("price") - real);
            if ("DOUBLE".equals(item.getString("promotion_type"))) {
                snapshot.put("ext", cartItem(item, count));
            }
            detail.put("merchandise_snapshot", snapshot);
            total += real * count;
        }
        JSONObject merchant = merchant(order.getString("merchant_id"));
        order.put("merchant_name", merchant.getString("name"));
        order.put("open_hour", merchant.getIntValue("open_hour"));
        order.put("close_hour", merchant.getIntValue("close_hour"));
        order.put("amount", total + order.getIntValue("delivery_fee") - order.getIntValue("coupon_discount"));
    }

    private static int realPrice(JSONObject item) {
        return item.getIntValue("activity_price") != 0 ? item.getIntValue("activity_price") : item.getIntValue("sale_price");
    }

    private JSONObject ownOrder(String uid, String id) {
        for (JSONObject order : orders) {
            if (order.getString("id").equals(id) && order.getString("uid").equals(uid)) {
                return order;
            }
        }
        throw new ApiError(1017, "订单不存在");
    }

    private List<JSONObject> addressesOf(String uid) {
        return Util.where(addresses, "uid", uid);
    }

    private JSONObject ownAddress(String uid, String id) {
        return Util.find(addressesOf(uid), "id", id);
    }

    private List<JSONObject> goodsOf(String merchantId) {
        List<JSONObject> list = Util.where(goods, "merchant_id", merchantId);
        Collections.sort(list, bySequence("sequence"));
        return list;
    }

    JSONObject goodsBySku(String skuId) {
        return Util.find(goods, "sku_id", skuId);
    }

    private List<JSONObject> goodsBySku(JSONArray skuIds) {
        List<JSONObject> list = new ArrayList<>();
        for (Object id : skuIds) {
            list.add(goodsBySku((String) id));
        }
        return list;
    }

    private List<JSONObject> categoriesOf(String merchantId) {
        List<JSONObject> list = Util.where(categories, "merchant_id", merchantId);
        Collections.sort(list, bySequence("type_sequence"));
        return list;
    }

    private JSONObject category(String id) {
        return Util.find(categories, "id", id);
    }

    private JSONObject merchant(String id) {
        return Util.find(merchants, "id", id);
    }

    private JSONObject home(String merchantId) {
        return Util.find(homes, "merchant_id", merchantId);
    }

    private static Comparator<JSONObject> bySequence(final String field) {
        return new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Integer.compare(a.getIntValue(field), b.getIntValue(field));
            }
        };
    }

    private static double parse(String number) {
        try {
            return Double.parseDouble(number.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
