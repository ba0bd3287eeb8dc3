/*
 * Base callback for an HTTP body wrapped in the server's BaseResponse envelope. handleResponse
 * parses the JSON, keeps the envelope in baseResponse for subclasses, and converts the data field
 * to the callback's type argument T, found by reflection. Every hook here has an empty body except
 * onResponse, which logs, so subclasses override only the ones they need. A non-success code also
 * broadcasts token events through EventBus before onError runs.
 */
package com.lantavan.common.presenter;

import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lantavan.common.exception.ApiException;
import com.lantavan.common.entity.BaseResponse;
import com.lantavan.common.entity.event.TokenEmptyEvent;
import com.lantavan.common.entity.event.TokenExpiredEvent;
import com.lantavan.common.util.LogUtil;

import de.greenrobot.event.EventBus;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 * 自定义响应体的回调
 */
public abstract class ResponseCallback<T> implements DataCallback<T> {

    /**
     * Set by handleResponse on the calling thread before the outcome runnables are posted.
     * ChainedCallback copies it up the chain.
     */
    protected BaseResponse baseResponse;

    public void onResponse(BaseResponse response) {

        LogUtil.log("okhttp:response->" + response);

    }

    public void onProgress(long total, long current, boolean done) {

    }

    public void onFinish() {

    }

    public void onError(Exception error) {

    }

    public void onCancel() {

    }

    public void onStart() {

    }

    /**
     * Parses the body on the calling thread, then posts exactly two runnables to the handler:
     * first the outcome (onSuccess, onSuccessList or onError), then onResponse. Both go to the
     * same handler, so onResponse always runs after the outcome.
     */
    public void handleResponse(String json, final Handler handler) {

        // A body that fails to parse, or parses to null, makes handleResponse throw before
        // anything is posted, so neither the outcome hook nor onResponse runs.
        final BaseResponse result = JSON.parseObject(json, BaseResponse.class);
        baseResponse = result;

        Runnable runnable = null;
        if (result.isSuccess()) {
            // Reads T from the runtime class's generic superclass. If that is not parameterized,
            // one more level up is tried. Example: a class Sub extends MyCb, where MyCb extends
            // StatusCallback<User>, finds no parameters on MyCb and then reads User from
            // StatusCallback<User>.
            Type type = getClass().getGenericSuperclass();

            if (!(type instanceof ParameterizedType)) {
                type = getClass().getSuperclass().getGenericSuperclass();
            }

            if (type instanceof ParameterizedType) {
                Class clazz = null;
                try {
                    clazz = (Class) ((ParameterizedType) type)
                            .getActualTypeArguments()[0];
                } catch (ClassCastException e) {

                }
                // clazz stays null when the type argument is not a plain Class. Examples are the
                // type variable T, seen for a callback created without an anonymous subclass, or a
                // type such as List<User>. In those cases the raw data object goes to onSuccess
                // unconverted.
                if (clazz == null) {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            onSuccess((T) result.data);

                        }
                    };
                } else {
                    // parse data
                    try {
                        // A JSON object becomes one T for onSuccess, and a JSON array becomes a
                        // List<T> for onSuccessList. Any other data, such as a string, a number or
                        // null, is passed through raw to onSuccess.
                        if (result.data instanceof JSONObject) {
                            final T data = (T) JSON.toJavaObject(
                                    (JSONObject) result.data, clazz);
                            if (data != null) {
                                runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        onSuccess(data);
                                    }
                                };
                            } else {

                                runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        onError(new Exception("网络连接异常，请稍后再试"));
                                    }
                                };
                            }

                        } else if (result.data instanceof JSONArray) {
                            final List<T> list = JSON.parseArray(
                                    result.data.toString(), clazz);
                            if (list != null) {
                                runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        onSuccessList(list);
                                    }
                                };
                            } else {
                                runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        onError(new Exception("网络连接异常，请稍后再试"));
                                    }
                                };
                            }
                        } else {
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    onSuccess((T) result.data);
                                }
                            };
                        }
                    } catch (Exception e) {
                        // Any conversion failure is reported through onError with the generic
                        // network message.
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                onError(new Exception("网络连接异常，请稍后再试"));
                            }
                        };
                    }
                }
            } else {
                // No parameterized supertype was found within two levels, so data is passed on
                // raw.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        onSuccess((T) result.data);

                    }
                };
            }
        } else {

            // token 过期
            // 未登录
            runnable = new Runnable() {
                @Override
                public void run() {
                    // An expired token takes priority; otherwise a 401 fires the empty-token event
                    // with result.data. Either event is sent before onError. For every 401 the
                    // server's time_diff is also stored in the static BaseResponse.sTimeDiff.
                    if (result.isTokenExpired()) {
                        EventBus.getDefault().post(new TokenExpiredEvent(result));
                    } else {

                        if (result.code == 401) {

                            EventBus.getDefault().post(new TokenEmptyEvent(result.data));

                        }

                    }

                    if (result.code == 401) {
                        BaseResponse.sTimeDiff = result.time_diff;
                    }

                    onError(new ApiException(result.code, result.msg));
                }
            };
        }

        handler.post(runnable);

        handler.post(new Runnable() {

            @Override
            public void run() {

                // notify the target callback
                onResponse(result);

            }
        });

    }

    /**
     * Called instead of onSuccess when data is a JSON array that converted to a list.
     */
    public void onSuccessList(List<T> list) {

    }
}
