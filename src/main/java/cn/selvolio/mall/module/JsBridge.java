/*
 * Connects JavaScript in one WebView to native actions. The page calls callNative with JSON naming
 * a method, its params and a callback; the bridge moves to the UI thread, finds a private method
 * of this class by that name with two String parameters by reflection, and invokes it. Handlers
 * reply by running callback(JSON of a BaseResponse) in the page, with code 0 for success and 1000
 * for failure. Picking an address spans two activities: selectAddress stores the callback, and the
 * host's activity result reaches onAddressSelect, which answers and clears it.
 */
package cn.selvolio.mall.module;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import de.greenrobot.event.EventBus;

import cn.selvolio.mall.api.LocationManager;
import cn.selvolio.mall.component.pay.PayManager;
import cn.selvolio.mall.component.share.ShareDialog;
import cn.selvolio.mall.entity.Address;
import cn.selvolio.mall.entity.JsMessage;
import cn.selvolio.mall.entity.JsMethod;
import cn.selvolio.mall.entity.Location;
import cn.selvolio.mall.entity.WeixinParam;
import cn.selvolio.mall.entity.event.CartChangeEvent;
import cn.selvolio.mall.entity.event.WebViewCloseEvent;
import cn.selvolio.mall.module.user.address.MyAddressActivity;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.lantavan.common.entity.BaseResponse;
import com.lantavan.common.entity.Share;
import com.lantavan.common.presenter.ActivityCallback;
import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.util.WebUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JsBridge {
    private WebView mWebView;

    private PayManager mPayManager;

    /**
     * Holds one pending address callback at a time; a second selectAddress before the result
     * arrives replaces the first, which is then never answered.
     */
    private String mSelectAddressCallback;

    public JsBridge(WebView webView){
        mWebView = webView;
        mPayManager = PayManager.getInstance();
    }

    private void callJs(String method, BaseResponse data){
        // The callback name is placed in the script verbatim, so a callback "cb" with a response
        // yields "cb({...})". It must name a function the page can call.
        String script = method + "(" + JSON.toJSONString(data) + ")";
        WebUtils.evaluateJs(mWebView, script);
    }

    @JavascriptInterface
    public void callNative(final String json){
        // JavascriptInterface methods run on a WebView background thread; posting to the WebView
        // moves the dispatch onto its UI thread, where WebView and activity calls are allowed.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                JsMethod method = JSON.parseObject(json, JsMethod.class);
                try {
                    // getDeclaredMethod finds private methods declared in this class, hence
                    // setAccessible. An unknown name or a different signature throws
                    // NoSuchMethodException, which is only printed, so the page gets no reply.
                    Method declaredMethod = JsBridge.this.getClass()
                            .getDeclaredMethod(method.method, String.class, String.class);
                    declaredMethod.setAccessible(true);
                    declaredMethod.invoke(JsBridge.this, method.params, method.callback);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Marked unused because it is reached only by name through callNative; the same holds for the
     * other private handlers below.
     */
    @SuppressWarnings("unused")
    private void closeWindow(String params, String callback){
        // Posts the close event before finishing; the cast needs the WebView's context to be an
        // Activity.
        EventBus.getDefault().post(new WebViewCloseEvent());
        ((Activity)mWebView.getContext()).finish();
    }

    @SuppressWarnings("unused")
    private void payByWeixin(String params, final String callback){
        WeixinParam param = JSON.parseObject(params, WeixinParam.class);
        // An error answers code 1000 with the exception's message; success answers code 0 with a
        // fixed success text.
        mPayManager.pay(param , new ActivityCallback<String>(
                (Activity) mWebView.getContext()) {
            @Override
            public void onError(Exception error) {
                super.onError(error);
                BaseResponse response = new BaseResponse();
                response.code = 1000;
                response.msg = error.getLocalizedMessage();
                callJs(callback, response);
            }

            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                BaseResponse response = new BaseResponse();
                response.code = 0;
                response.msg = "支付成功";
                callJs(callback, response);
            }
        });
    }

    @SuppressWarnings("unused")
    private void postMessage(String params, String callback){
        JsMessage message = JSON.parseObject(params, JsMessage.class);
        // Only messages of type "cart_changed" act. For example, data {"count":3} posts
        // CartChangeEvent(3); a missing count, or any other type, posts nothing and sends no
        // reply.
        if("cart_changed".equals(message.type)){
            Integer count = message.data.getInteger("count");
            if(count != null){
                EventBus.getDefault().post(new CartChangeEvent(count));
            }
        }
    }

    @SuppressWarnings("unused")
    private void selectAddress(String params, String callback){
        mSelectAddressCallback = callback;
        Intent intent = new Intent(mWebView.getContext(), MyAddressActivity.class);
        // Request code 4001 must match the case in WebViewActivity.onActivityResult that routes
        // the result back to onAddressSelect.
        intent.putExtra("select", "1");
        ((Activity)mWebView.getContext()).startActivityForResult(intent, 4001);
    }

    @SuppressWarnings("unused")
    private void share(String params, final String callback){
        Share share = JSON.parseObject(params, Share.class);
        // A share failure answers code 1000 with a fixed message; success passes the dialog's
        // string through as msg.
        new ShareDialog().show(mWebView.getContext(), share, new ChainedCallback<String>() {

            @Override
            public void onError(Exception error) {
                super.onError(error);
                BaseResponse response = new BaseResponse();
                response.code = 1000;
                response.msg = "分享失败";
                callJs(callback, response);
            }

            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                BaseResponse response = new BaseResponse();
                response.code = 0;
                response.msg = s;
                callJs(callback, response);
            }
        });
    }

    @SuppressWarnings("unused")
    private void startLocation(String params, final String callback){
        // A one-shot listener: its first location update answers the page and removes it. A null
        // location answers code 1000 instead of coordinates.
        LocationManager.getInstance().addListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                BaseResponse response = new BaseResponse();
                if(aMapLocation != null){
                    response.code = 0;
                    Location location = new Location();
                    location.latitude = aMapLocation.getLatitude();
                    location.longitude = aMapLocation.getLongitude();
                    response.data = location;
                }else{
                    response.code = 1000;
                    response.msg = "定位失败";
                }
                LocationManager.getInstance().removeListener(this);
                callJs(callback, response);
            }
        });
    }

    /**
     * Does nothing without a pending callback. A null address, which means cancelled, answers code
     * 1000; otherwise code 0 carries the address. The callback is cleared afterwards, so a
     * repeated result cannot answer twice.
     */
    public void onAddressSelect(Address address){
        if(mSelectAddressCallback != null){
            BaseResponse response = new BaseResponse();
            if(address == null){
                response.code = 1000;
                response.msg = "取消选择";
            }else{
                response.code = 0;
                response.data = address;
            }
            callJs(mSelectAddressCallback, response);
            mSelectAddressCallback = null;
        }
    }
}
