/*
 * Sends a Share to one of four platforms through ShareSDK, by platform name. share calls onStart
 * synchronously, copies the title, brief, thumb and link into the share parameters, and attaches a
 * listener to the platform before starting the share. Each listener method posts to the main
 * thread, then runs exactly one of onSuccess, onError or onCancel followed by onFinish, whatever
 * thread the SDK reports on.
 */
package com.lantavan.common.util;

import android.os.Handler;
import android.os.Looper;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.lantavan.common.entity.Share;
import com.lantavan.common.presenter.ChainedCallback;

import java.util.HashMap;

/**
 * 分享到第三方平台，结果在主线程回调
 */
public class ShareUtils {

    public static void shareToWechat(Share share, ChainedCallback<String> callback) {
        share(Wechat.NAME, share, callback);
    }

    public static void shareToWechatMoments(Share share, ChainedCallback<String> callback) {
        share(WechatMoments.NAME, share, callback);
    }

    public static void shareToQQ(Share share, ChainedCallback<String> callback) {
        share(QQ.NAME, share, callback);
    }

    public static void shareToWeibo(Share share, ChainedCallback<String> callback) {
        share(SinaWeibo.NAME, share, callback);
    }

    /**
     * Share fields are passed as they are, with no check for null or empty values.
     */
    private static void share(String platformName, Share share, final ChainedCallback<String> callback) {
        callback.onStart();
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(share.title);
        params.setText(share.brief);
        params.setImageUrl(share.thumb);
        params.setUrl(share.shareUrl);
        // The handler is bound to the main looper, so callbacks run on the UI thread even when
        // created elsewhere.
        final Handler handler = new Handler(Looper.getMainLooper());
        Platform platform = ShareSDK.getPlatform(platformName);
        // The listener is attached to the platform object before share is called, so the outcome
        // of this share reaches it.
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform p, int action, HashMap<String, Object> result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess("分享成功");
                        callback.onFinish();
                    }
                });
            }

            @Override
            public void onError(Platform p, int action, Throwable error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The SDK's throwable is not passed on. The callback receives a new
                        // exception with a fixed message.
                        callback.onError(new Exception("分享失败"));
                        callback.onFinish();
                    }
                });
            }

            @Override
            public void onCancel(Platform p, int action) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCancel();
                        callback.onFinish();
                    }
                });
            }
        });
        platform.share(params);
    }
}
