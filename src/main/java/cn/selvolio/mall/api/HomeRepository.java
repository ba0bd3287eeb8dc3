/*
 * Lazily created singleton that sends signed GET requests for the home page data and for the home
 * advertisement, and hands each answer to the caller's callback. Both requests are scoped by the
 * id of the merchant that MallRepository holds when the call is made.
 */
package cn.selvolio.mall.api;

import cn.selvolio.mall.entity.HomeAd;
import cn.selvolio.mall.entity.HomeData;

import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.util.HttpUtil;

/**
 * Home page calls for the current merchant.
 */
public class HomeRepository {

    private static HomeRepository instance;
    private HttpUtil client;

    private HomeRepository() {
        this.client = new HttpUtil();
    }

    public static HomeRepository getInstance() {
        if (instance == null) {
            instance = new HomeRepository();
        }

        return instance;
    }

    public void loadHomeData(ChainedCallback<HomeData> callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/business/home");
        // Read at call time, so each request follows whichever merchant is current then;
        // getMerchant() must already return an object here.
        request.addParam("merchant_id", MallRepository.getInstance().getMerchant().id);

        client.get(request, callback);
    }

    /**
     * The answer is null when the merchant has no advertisement.
     */
    public void fetchAdvertising(ChainedCallback<HomeAd> callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/business/home/advertising");
        request.addParam("merchant_id", MallRepository.getInstance().getMerchant().id);

        // Same merchant parameter as loadHomeData, so both calls describe the same merchant only
        // if it did not change between them.
        client.get(request, callback);
    }
}
