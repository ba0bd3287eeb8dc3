/*
 * Two entry points lead to the same WeChat step. pay(PayRequest) first posts the order to the
 * backend for prepay parameters, while pay(WeixinParam) starts from parameters the caller already
 * holds. The backend callback passes onStart and errors on to the caller. After a success it holds
 * back onFinish, so the caller's onFinish then comes from the WeChat result. A successful payment
 * is also posted as a PaySuccessEvent on the EventBus.
 */
package cn.selvolio.mall.component.pay;

import cn.selvolio.mall.BaseApp;
import cn.selvolio.mall.api.SignedRequest;
import cn.selvolio.mall.entity.PayRequest;
import cn.selvolio.mall.entity.WeixinParam;
import cn.selvolio.mall.entity.event.PaySuccessEvent;

import com.lantavan.common.exception.ApiException;
import com.lantavan.common.presenter.ActivityCallback;
import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.util.HttpUtil;
import com.tencent.mm.opensdk.openapi.WXPay;

import de.greenrobot.event.EventBus;

/**
 * WeChat payment: asks the backend for the prepay parameters of an order, then hands them to
 * WeChat pay. The callback gets "支付成功" or an error, then onFinish once the payment ends.
 */
public class PayManager {

    /**
     * Sent as the appId of every WeChat pay request built in payByWechat.
     */
    private static final String WX_APP_ID = "WX_APP_ID_PLACEHOLDER";

    private static PayManager instance;
    private HttpUtil client;

    private PayManager() {
        this.client = new HttpUtil();
    }

    public static PayManager getInstance() {
        if (instance == null) {
            instance = new PayManager();
        }

        return instance;
    }

    /**
     * The request's onFinish is passed on only when it failed; after a success the payment goes on
     * in WeChat and ends there.
     */
    public void pay(PayRequest payRequest, final ActivityCallback<String> callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/pay/wechat");
        request.setBody(payRequest);

        client.post(request, new ChainedCallback<WeixinParam>() {
            @Override
            public void onStart() {
                super.onStart();
                callback.onStart();
            }

            @Override
            public void onSuccess(WeixinParam param) {
                super.onSuccess(param);
                // Hands over to WeChat with the same callback, which then gets its onSuccess or
                // onError and its onFinish from the WeChat result.
                payByWechat(param, callback);
            }

            @Override
            public void onError(Exception error) {
                super.onError(error);
                callback.onError(error);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (!loaded) {
                    callback.onFinish();
                }
            }

            @Override
            public boolean shouldShowToast() {
                // No toast from this link; the caller receives the error through its own callback
                // and decides what to show.
                return false;
            }
        });
    }

    public void pay(WeixinParam param, ActivityCallback<String> callback) {
        // With the parameters already in hand there is no backend step, so onStart is sent here
        // before WeChat opens.
        callback.onStart();
        payByWechat(param, callback);
    }

    private void payByWechat(WeixinParam param, final ActivityCallback<String> callback) {
        WXPay.Request request = new WXPay.Request();
        request.appId = WX_APP_ID;
        // The backend field hzid fills WeChat's partnerId; the other fields map across by name.
        request.partnerId = param.hzid;
        request.prepayId = param.prepayid;
        request.nonceStr = param.noncestr;
        request.timeStamp = param.timestamp;
        request.sign = param.sign;

        WXPay.pay(BaseApp.getContext(), request, new WXPay.Callback() {
            @Override
            public void onResult(int errCode) {
                if (errCode == WXPay.ERR_OK) {
                    callback.onSuccess("支付成功");
                    // Besides the caller, any EventBus subscriber to PaySuccessEvent learns of the
                    // payment; the event carries no details.
                    EventBus.getDefault().post(new PaySuccessEvent());
                } else if (errCode == WXPay.ERR_USER_CANCEL) {
                    // A cancel has its own message but still arrives through onError, and the
                    // ApiException keeps the WeChat code.
                    callback.onError(new ApiException(errCode, "支付已取消"));
                } else {
                    callback.onError(new ApiException(errCode, "支付失败"));
                }
                // Runs for every result code, so the payment ends for the caller whether it
                // succeeded or not.
                callback.onFinish();
            }
        });
    }
}
