/*
 * Lazily created singleton that builds one signed request per group-buying call, each with its own
 * endpoint and parameters, and hands the caller's callback straight to the HTTP client. All calls
 * here are GET, including the receipt confirmation. Paged lists add the previous page's
 * more_params to the request. Status labels come from MallRepository, so both order kinds show the
 * same text for a code.
 */
package cn.selvolio.mall.api;

import cn.selvolio.mall.entity.GroupOrderDetail;
import cn.selvolio.mall.entity.MerchandiseDetail;
import cn.selvolio.mall.entity.MyGroupDetail;
import cn.selvolio.mall.entity.Resp;

import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.util.HttpUtil;

import java.util.Map;

/**
 * Group-buying (拼团) activities, teams and orders.
 */
public class OrderRepository {

    private static OrderRepository instance;
    private HttpUtil client;

    private OrderRepository() {
        this.client = new HttpUtil();
    }

    public static OrderRepository getInstance() {
        if (instance == null) {
            instance = new OrderRepository();
        }

        return instance;
    }

    public void fetchGroupDetail(String id, ChainedCallback<MerchandiseDetail> callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/group/activity/detail");
        request.addParam("id", id);

        client.get(request, callback);
    }

    /**
     * Teams of a group activity. more carries the more_params of the previous page, or null.
     */
    public void fetchTeamList(String activityId, int type, Map<String, String> more, ChainedCallback<Resp.GroupListResponse> callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/group/team/list");
        request.addParam("activity_id", activityId);
        // Sent as its decimal string, so 2 becomes "2".
        request.addParam("type", String.valueOf(type));
        request.addParams(more);

        client.get(request, callback);
    }

    /**
     * The answer is a boolean: whether the user may order in this activity.
     */
    public void precheckOrder(String activityId, ChainedCallback<Boolean> callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/group/order/precheck");
        request.addParam("activity_id", activityId);

        client.get(request, callback);
    }

    /**
     * Group orders of the current user; an empty status lists them all.
     */
    public void fetchOrderList(String status, Map<String, String> more, ChainedCallback<Resp.MyGroupListResponse> callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/group/order/list");
        // Reads the stored user, so getUser() must not be null when this is called.
        request.addParam("uid", AccountManager.getInstance().getUser().uid);
        request.addParam("status", status);
        request.addParams(more);

        client.get(request, callback);
    }

    public void fetchTeamActivityDetail(String teamId, String activityId, ChainedCallback<MyGroupDetail> callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/group/team/detail");
        request.addParam("team_id", teamId);
        request.addParam("activity_id", activityId);

        // Both ids go on the same request, so the caller needs the activity id as well as the team
        // id.
        client.get(request, callback);
    }

    public void fetchOrderDetail(String id, ChainedCallback<GroupOrderDetail> callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/group/order/detail");
        request.addParam("id", id);

        client.get(request, callback);
    }

    /**
     * Confirms the receipt of a group order.
     */
    public void completeOrder(String id, ChainedCallback callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/group/order/complete");
        request.addParam("id", id);

        // The callback is raw, so its answer has no declared type.
        client.get(request, callback);
    }

    /**
     * Group orders use the same status codes as the mall orders.
     */
    public String getStatusText(String status) {
        return MallRepository.getInstance().getStatusText(status);
    }
}
