/*
 * Checks how ChainedCallback turns a response into callbacks, using a Recorder that writes each
 * callback it gets into seen and comparing the order of the entries. handleResponse alone parses a
 * JSON envelope into onSuccess, onSuccessList or onError, follows it with onResponse, and toasts a
 * non-empty msg. HttpUtil.get adds onStart and onFinish around that, and an HTTP 404 skips
 * onResponse. The token test subscribes the test itself to EventBus, so session events land in
 * seen between the callbacks of a request.
 */
package com.lantavan.common.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.selvolio.mall.AppTestBase;
import cn.selvolio.mall.api.AccountManager;
import cn.selvolio.mall.api.AddressRepository;
import cn.selvolio.mall.api.SignedRequest;
import cn.selvolio.mall.entity.AppConfig;
import cn.selvolio.mall.entity.Area;
import cn.selvolio.mall.entity.Resp;
import cn.selvolio.mall.entity.User;
import cn.selvolio.mall.module.user.LoginActivity;
import cn.selvolio.mall.module.user.address.MyAddressActivity;

import com.alibaba.fastjson.JSONObject;
import com.lantavan.common.entity.BaseResponse;
import com.lantavan.common.entity.event.TokenEmptyEvent;
import com.lantavan.common.entity.event.TokenExpiredEvent;
import com.lantavan.common.exception.ApiException;
import com.lantavan.common.util.HttpUtil;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResponseCallbackTest extends AppTestBase {

    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty list;
     * Recorder is an inner class, so all its instances write here.
     */
    private final List<String> seen = new ArrayList<>();

    /** Notes every callback it gets. */
    private class Recorder<T> extends ChainedCallback<T> {
        @Override
        public void onStart() {
            seen.add("start");
        }

        @Override
        public void onSuccess(T data) {
            // Notes a User by uid, an AppConfig by its update version, and anything else as the
            // data itself, e.g. "success 3".
            seen.add("success " + (data instanceof User ? ((User) data).uid
                    : data instanceof AppConfig ? ((AppConfig) data).update_info.version : data));
        }

        @Override
        public void onSuccessList(List<T> list) {
            seen.add("list " + ((Area) list.get(0)).name);
        }

        @Override
        public void onError(Exception e) {
            super.onError(e);
            // Two ApiException classes feed this entry: the common.exception one gives the API
            // code and the common.http one the HTTP status, each adding nothing for the other,
            // e.g. "error 1003 超出限购数量" and "error 404 Not Found".
            seen.add("error " + (e instanceof ApiException ? ((ApiException) e).getCode() : "")
                    + (e instanceof com.lantavan.common.http.ApiException
                    ? ((com.lantavan.common.http.ApiException) e).getStatusCode() : "") + " " + e.getMessage());
        }

        @Override
        public void onResponse(BaseResponse response) {
            super.onResponse(response);
            seen.add("response " + response.code);
        }

        @Override
        public void onFinish() {
            seen.add("finish");
        }
    }

    @Test
    public void envelopeBecomesTypedOutcomeThenResponse() {
        // handleResponse gets a main-thread Handler, and idling the main looper runs what was
        // posted there, such as the toast of msg.
        Handler main = new Handler(Looper.getMainLooper());
        // The empty body makes an anonymous subclass, so the type argument User stays readable by
        // reflection on its superclass. Each Recorder below is built this way, and the entries
        // show the data parsed to that type.
        new Recorder<User>() {
        }.handleResponse("{\"code\":0,\"msg\":\"已保存\",\"data\":{\"uid\":\"u9\"}}", main);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        new Recorder<Area>() {
        }.handleResponse("{\"code\":0,\"msg\":\"\",\"data\":[{\"code\":\"021\",\"name\":\"上海\"}]}", main);
        new Recorder<Integer>() {
        }.handleResponse("{\"code\":0,\"data\":3}", main);
        // A non-zero code goes to onError with that code and msg even though data is present, and
        // the msg is toasted.
        new Recorder<User>() {
        }.handleResponse("{\"code\":1003,\"msg\":\"超出限购数量\",\"data\":{\"count\":2}}", main);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("超出限购数量", ShadowToast.getTextOfLatestToast());
        // handleResponse gives no start or finish entry, and each outcome is followed by its own
        // response entry.
        assertEquals(Arrays.asList("success u9", "response 0", "list 上海", "response 0", "success 3", "response 0",
                "error 1003 超出限购数量", "response 1003"), seen);
    }

    @Test
    public void httpUtilReportsStartOutcomeEndAndStatusErrors() {
        // Both requests go to the base's server; config answers with version 1.0.0 and missing
        // answers with 404.
        SignedRequest config = new SignedRequest();
        config.setUrl("https://www.market-backend.example/api/app/config");
        new HttpUtil().get(config, new Recorder<AppConfig>() {
        });
        // Waiting for the first finish keeps the second request's entries from mixing with the
        // first request's.
        await(() -> seen.contains("finish"));
        SignedRequest missing = new SignedRequest();
        missing.setUrl("https://www.market-backend.example/api/app/missing");
        new HttpUtil().get(missing, new Recorder<AppConfig>() {
        });
        await(() -> seen.size() == 7);
        // The 404 comes through as an error with its status text and no response entry, yet finish
        // still follows.
        assertEquals(Arrays.asList("start", "success 1.0.0", "response 0", "finish",
                "start", "error 404 Not Found", "finish"), seen);
    }

    @Test
    public void tokenErrorsPostTheirEventsBeforeTheError() {
        login();
        // EventBus finds the onEvent methods below by name. Registering before the screen launches
        // also catches the event from the screen's own request.
        EventBus.getDefault().register(this);
        // After expireSessions the logged-in session is refused; the screen's load yields the 402
        // expired event, and then the screen finishes.
        server.expireSessions();
        MyAddressActivity screen = launch(MyAddressActivity.class);
        await(screen::isFinishing);
        // the screens take the expired session: toast, the offered guest, the login screen
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
        User user = AccountManager.getInstance().getUser();
        // After the expiry the account keeps a token but no uid.
        assertTrue(TextUtils.isEmpty(user.uid));
        assertFalse(TextUtils.isEmpty(user.token));
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // Long.MIN_VALUE cannot pass the 60000 ms check below, so passing proves that the response
        // reset sTimeDiff.
        BaseResponse.sTimeDiff = Long.MIN_VALUE;
        AddressRepository.getInstance().loadAddressList(null, new Recorder<Resp.AddressListResponse>() {
        });
        await(() -> seen.contains("finish"));
        assertTrue(Math.abs(BaseResponse.sTimeDiff) < 60000);
        // The guest request is refused with 401. The TokenEmptyEvent comes after start and before
        // the error and its response.
        assertEquals(Arrays.asList("expired 402", "start", "empty guest", "error 401 请先登录", "response 401", "finish"), seen);
    }

    public void onEvent(TokenExpiredEvent event) {
        seen.add("expired " + event.response.code);
    }

    public void onEvent(TokenEmptyEvent event) {
        // event.data is cast to a fastjson JSONObject; "guest" is noted only when it holds a
        // token.
        seen.add("empty " + (((JSONObject) event.data).getString("token") != null ? "guest" : ""));
    }
}
