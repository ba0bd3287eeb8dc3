/*
 * Builds signed requests for the user's delivery addresses, plus a few coupon and order calls, and
 * hands each to one HttpUtil together with the caller's callback, which receives the result. Every
 * call except editAddress adds the current user's uid, read from AccountManager at the moment of
 * the call. Callers obtain the object through getInstance, which creates one shared object lazily.
 */
package cn.selvolio.mall.api;

import cn.selvolio.mall.entity.Address;

import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.util.HttpUtil;

import java.util.Map;

public class AddressRepository {

    private static AddressRepository instance;
    private HttpUtil client;
    /**
     * Captured once at construction; the user itself is looked up again through getUser() on every
     * request.
     */
    private AccountManager userSession = AccountManager.getInstance();

    public AddressRepository() {
        this.client = new HttpUtil();
    }

    /**
     * Creates the shared instance on the first call; later calls return that same object.
     */
    public static AddressRepository getInstance() {
        if (instance == null) {
            instance = new AddressRepository();
        }

        return instance;
    }

    public void editAddress(Address address, ChainedCallback callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/user/address/edit");
        // setBody turns the Address into a JSON string, and SignedRequest signs that string along
        // with the rest of the request.
        request.setBody(address);

        client.post(request, callback);
    }

    public void loadCouponCount(ChainedCallback callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/business/coupon/mall/personal/count");
        request.addParam("uid", userSession.getUser().uid);

        client.get(request, callback);
    }

    public void loadAddressById(String id, ChainedCallback callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/user/address/one");
        request.addParam("id", id);
        request.addParam("uid", userSession.getUser().uid);

        client.get(request, callback);
    }

    public void loadAddressList(Map<String, String> params, ChainedCallback callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/user/address/list");

        request.addParams(params);
        request.addParam("uid", userSession.getUser().uid);

        client.get(request, callback);
    }

    public void initCoupon(ChainedCallback callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/business/user/init/coupon");
        request.addParam("uid", userSession.getUser().uid);

        client.get(request, callback);
    }

    /**
     * ids travels as a single string parameter; whatever list format it uses is left to the
     * caller.
     */
    public void deleteAddresses(String ids, ChainedCallback callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/user/address/del");
        request.addParam("ids", ids);
        request.addParam("uid", userSession.getUser().uid);

        client.delete(request, callback);
    }

    public void cancelOrder(String id, ChainedCallback callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/business/merchant/order/cancel");
        // The uid scopes the cancel to the current user's orders alongside the order id.
        request.addParam("uid", userSession.getUser().uid);
        request.addParam("id", id);

        client.get(request, callback);
    }
}
