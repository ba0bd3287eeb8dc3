/*
 * Stand-in for the app's backend API (test and local-run server, not shipped with the app):
 * group buying (拼团): activities, their teams and the users' group orders.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Groups {

    private final Accounts accounts;
    private final Map<String, JSONObject> activities = new LinkedHashMap<>();
    private final Map<String, JSONObject> teams = new LinkedHashMap<>();
    final Map<String, JSONObject> orders = new LinkedHashMap<>();

    Groups(JSONObject seed, Accounts accounts) {
        this.accounts = accounts;
        for (JSONObject activity : Mall.objects(seed, "group_activities")) {
            activities.put(activity.getString("id"), activity);
        }
        for (JSONObject team : Mall.objects(seed, "teams")) {
            teams.put(team.getString("id"), team);
        }
        for (JSONObject order : Mall.objects(seed, "group_orders")) {
            orders.put(order.getString("id"), order);
        }
    }

    JSONObject activityDetail(Call call) {
        JSONObject activity = activity(call.str("id"));
        JSONObject detail = new JSONObject();
        for (String field : new String[]{"id", "start_time", "expiration_time", "status", "image", "detail_image",
                "introduce", "goods_name", "goods_description", "group_price", "price", "delivery_cost", "delivery_time"}) {
            detail.put(field, activity.get(field));
        }
        int count = 0;
        List<String> avatars = new ArrayList<>();
        for (JSONObject team : teamsOf(activity, false)) {
            for (Object uid : team.getJSONArray("members")) {
                count++;
                if (avatars.size() < 5) {
                    avatars.add(accounts.person((String) uid).getString("avatar"));
                }
            }
        }
        detail.put("all_count", count);
        detail.put("avatars", avatars);
        detail.put("min_number", minNumber(activity));
        detail.put("low_price", lowPrice(activity));
        detail.put("rules", rules(activity));
        JSONObject article = activity.getJSONObject("article").clone();
        article.put("content", JSON.toJSONString(article.get("content")));
        detail.put("article_dto", article);
        return detail;
    }

    /**
     * The underway teams of an activity; type 2 gives at most two, type 0 pages through all.
     * extras.total is the number of those teams.
     */
    JSONObject teamList(Call call) {
        JSONObject activity = activity(call.str("activity_id"));
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject team : teamsOf(activity, true)) {
            JSONArray members = team.getJSONArray("members");
            int stage = stage(activity, team);
            JSONArray steps = activity.getJSONArray("stage_number");
            JSONObject leader = accounts.person(members.getString(0));
            JSONObject item = new JSONObject();
            item.put("id", team.getString("id"));
            item.put("introduce", stage < steps.size()
                    ? "还差" + (steps.getIntValue(stage) - members.size()) + "人完成第" + (stage + 1) + "阶段" : "已拼满");
            item.put("stage_number", steps);
            item.put("leader_name", leader.getString("nickname"));
            item.put("avatar", leader.getString("avatar"));
            item.put("max_number", maxNumber(activity));
            item.put("number", members.size());
            item.put("full", members.size() >= maxNumber(activity));
            items.add(item);
        }
        JSONObject result = "2".equals(call.str("type")) ? Util.list(items.subList(0, Math.min(2, items.size())))
                : Util.page(items, call, 10);
        JSONObject extras = new JSONObject();
        extras.put("total", items.size());
        result.put("extras", extras);
        return result;
    }

    /**
     * True when the user may open or join a team: the activity runs and the user has no order in
     * one of its underway teams.
     */
    boolean precheck(Call call) {
        String uid = accounts.uid(call);
        JSONObject activity = activity(call.str("activity_id"));
        if (!"UNDERWAY".equals(activity.getString("status"))) {
            call.msg = "活动已结束";
            return false;
        }
        for (JSONObject order : orders.values()) {
            JSONObject team = teams.get(order.getString("team_id"));
            if (order.getString("uid").equals(uid) && team.getString("activity_id").equals(activity.getString("id"))
                    && "UNDERWAY".equals(team.getString("status"))) {
                call.msg = "您已参加该商品的拼团，请勿重复参团";
                return false;
            }
        }
        return true;
    }

    /**
     * The user's group orders, status "" for all or a team status (UNDERWAY, SUCCESS, FAIL).
     */
    JSONObject orderList(Call call) {
        String uid = accounts.uid(call);
        String status = call.str("status");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject order : orders.values()) {
            JSONObject team = teams.get(order.getString("team_id"));
            if (order.getString("uid").equals(uid) && (status.isEmpty() || status.equals(team.getString("status")))) {
                list.add(order);
            }
        }
        Collections.sort(list, Util.NEWEST_FIRST);
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject order : list) {
            JSONObject team = teams.get(order.getString("team_id"));
            JSONObject item = item(team, activities.get(team.getString("activity_id")), uid);
            item.put("id", order.getString("id"));
            item.put("status", order.getString("status"));
            items.add(item);
        }
        return Util.page(items, call, 10);
    }

    JSONObject teamDetail(Call call) {
        String uid = accounts.uid(call);
        JSONObject team = teams.get(call.str("team_id"));
        if (team == null || !team.getString("activity_id").equals(call.str("activity_id"))) {
            throw new ApiError(1020, "拼团不存在");
        }
        JSONObject activity = activities.get(team.getString("activity_id"));
        JSONObject detail = item(team, activity, uid);
        detail.put("id", team.getString("id"));
        detail.put("status", team.getString("status"));
        detail.put("price", activity.getIntValue("price"));
        detail.put("stage", stage(activity, team));
        detail.put("goods_name", activity.getString("goods_name"));
        detail.put("min_number", minNumber(activity));
        detail.put("delivery_time", activity.getString("delivery_time"));
        detail.put("rules", rules(activity));
        detail.put("image", activity.getString("image"));
        detail.put("low_price", lowPrice(activity));
        JSONArray members = new JSONArray();
        for (Object id : team.getJSONArray("members")) {
            JSONObject member = new JSONObject();
            member.put("id", id);
            member.put("avatar", accounts.person((String) id).getString("avatar"));
            member.put("me", uid.equals(id));
            members.add(member);
        }
        detail.put("member_dtos", members);
        return detail;
    }

    JSONObject orderDetail(Call call) {
        JSONObject order = ownOrder(accounts.uid(call), call.str("id"));
        JSONObject team = teams.get(order.getString("team_id"));
        JSONObject activity = activities.get(team.getString("activity_id"));
        JSONObject detail = new JSONObject();
        for (String field : new String[]{"id", "pay_type", "express_delivery", "address", "mobile", "consignee",
                "delivery_code", "status", "create_time", "remark"}) {
            detail.put(field, order.get(field));
        }
        detail.put("merchandise_name", activity.getString("goods_name"));
        detail.put("image", activity.getString("image"));
        detail.put("team_status", team.getString("status"));
        detail.put("group_price", activity.getIntValue("group_price"));
        detail.put("delivery_fee", activity.getIntValue("delivery_cost"));
        detail.put("cashback", cashBack(activity, team, order.getString("uid")));
        detail.put("delivery_time", activity.getString("delivery_time"));
        return detail;
    }

    Object complete(Call call) {
        JSONObject order = ownOrder(accounts.uid(call), call.str("id"));
        if (!"DISTRIBUTION".equals(order.getString("status"))) {
            throw new ApiError(1021, "该订单不能确认收货");
        }
        order.put("status", "COMPLETE");
        call.msg = "已确认收货";
        return null;
    }

    /**
     * A new underway team of the activity with the given members (the first leads), ending in two
     * days.
     */
    void openTeam(String activityId, String... members) {
        JSONObject team = new JSONObject();
        team.put("id", "t" + (teams.size() + 1));
        team.put("activity_id", activity(activityId).getString("id"));
        team.put("status", "UNDERWAY");
        team.put("expiration_time", Util.format(System.currentTimeMillis() + 2 * 86400000L));
        JSONArray list = new JSONArray();
        Collections.addAll(list, members);
        team.put("members", list);
        teams.put(team.getString("id"), team);
    }

    // ---- helpers ----

    /**
     * The fields a team shows in the user's list (MyGroupItem).
     */
    private JSONObject item(JSONObject team, JSONObject activity, String uid) {
        JSONArray members = team.getJSONArray("members");
        JSONObject item = new JSONObject();
        item.put("img", activity.getString("image"));
        item.put("detail_img", activity.getString("detail_image"));
        item.put("group_price", activity.getIntValue("group_price"));
        item.put("expiration_time", team.getString("expiration_time"));
        item.put("merchandise_name", activity.getString("goods_name"));
        item.put("team_id", team.getString("id"));
        item.put("team_status", team.getString("status"));
        item.put("share_title", "我在拼" + activity.getString("goods_name") + "，快来一起拼");
        item.put("activity_id", activity.getString("id"));
        item.put("min_numer", minNumber(activity));
        item.put("max_number", maxNumber(activity));
        item.put("cash_back", cashBack(activity, team, uid));
        item.put("leader", accounts.person(members.getString(0)).getString("nickname"));
        item.put("schedule", stage(activity, team));
        item.put("number", members.size());
        return item;
    }

    /**
     * The number of stage thresholds the team's member count has reached (0-3).
     */
    private static int stage(JSONObject activity, JSONObject team) {
        int stage = 0;
        for (Object step : activity.getJSONArray("stage_number")) {
            if (team.getJSONArray("members").size() >= (Integer) step) {
                stage++;
            }
        }
        return stage;
    }

    /**
     * The leader (first member) gets the leader cash back of the reached stage, the others the
     * member cash back; nothing before the first stage.
     */
    private static int cashBack(JSONObject activity, JSONObject team, String uid) {
        int stage = stage(activity, team);
        if (stage == 0 || !team.getJSONArray("members").contains(uid)) {
            return 0;
        }
        String list = uid.equals(team.getJSONArray("members").getString(0)) ? "leader_cashback" : "member_cashback";
        return activity.getJSONArray(list).getIntValue(stage - 1);
    }

    /**
     * One "members;leader cash back;member cash back" line per stage.
     */
    private static List<String> rules(JSONObject activity) {
        List<String> rules = new ArrayList<>();
        JSONArray steps = activity.getJSONArray("stage_number");
        for (int i = 0; i < steps.size(); i++) {
            rules.add(steps.getIntValue(i) + "人;返现" + Util.yuan(activity.getJSONArray("leader_cashback").getIntValue(i))
                    + "元;返现" + Util.yuan(activity.getJSONArray("member_cashback").getIntValue(i)) + "元");
        }
        return rules;
    }

    private static int minNumber(JSONObject activity) {
        return activity.getJSONArray("stage_number").getIntValue(0);
    }

    private static int maxNumber(JSONObject activity) {
        JSONArray steps = activity.getJSONArray("stage_number");
        return steps.getIntValue(steps.size() - 1);
    }

    private static int lowPrice(JSONObject activity) {
        JSONArray cashback = activity.getJSONArray("leader_cashback");
        return activity.getIntValue("group_price") - cashback.getIntValue(cashback.size() - 1);
    }

    private List<JSONObject> teamsOf(JSONObject activity, boolean underwayOnly) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject team : teams.values()) {
            if (team.getString("activity_id").equals(activity.getString("id"))
                    && (!underwayOnly || "UNDERWAY".equals(team.getString("status")))) {
                list.add(team);
            }
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return a.getString("expiration_time").compareTo(b.getString("expiration_time"));
            }
        });
        return list;
    }

    private JSONObject activity(String id) {
        JSONObject activity = activities.get(id);
        if (activity == null) {
            throw new ApiError(1020, "拼团活动不存在");
        }
        return activity;
    }

    private JSONObject ownOrder(String uid, String id) {
        JSONObject order = orders.get(id);
        if (order == null || !order.getString("uid").equals(uid)) {
            throw new ApiError(1022, "订单不存在");
        }
        return order;
    }
}
