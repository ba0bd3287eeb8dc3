// Stand-in for WeChat pay (the WeChat open SDK and app), a service that is not rebuilt: answers cancelled
// unless a test set the next payment paid; a paid payment is first confirmed to the stand-in server.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class WXPay {

    public static final int ERR_OK = 0;
    public static final int ERR_COMM = -1;
    public static final int ERR_USER_CANCEL = -2;

    private static boolean nextResultPaid;

    /** Test only: whether the next payment is paid; used once. */
    public static synchronized void setNextResultPaidForTest(boolean paid) {
        nextResultPaid = paid;
    }

    private static synchronized boolean takeNextResultPaid() {
        boolean paid = nextResultPaid;
        nextResultPaid = false;
        return paid;
    }

    /**
     * Pays the prepaid order; the result (ERR_OK, ERR_COMM or ERR_USER_CANCEL) arrives on the main looper.
     */
    public static void pay(Context context, final Request request, final Callback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        if (!takeNextResultPaid()) {
            post(handler, callback, ERR_USER_CANCEL);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(handler, callback, confirm(request.prepayId) ? ERR_OK : ERR_COMM);
            }
        }).start();
    }

    private static boolean confirm(String prepayId) {
        try {
            URL url = new URL(System.getProperty("http.base.override") + "/wxpay/confirm?prepayid="
                    + URLEncoder.encode(prepayId, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(0);
                connection.getOutputStream().close();
                int status = connection.getResponseCode();
                return status >= 200 && status < 300;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    private static void post(Handler handler, final Callback callback, final int errCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(errCode);
            }
        });
    }

    /** The prepaid order, as the merchant server signed it. */
    public static class Request {
        public String appId;
        public String partnerId;
        public String prepayId;
        public String nonceStr;
        public String timeStamp;
        public String sign;
    }

    public interface Callback {
        void onResult(int errCode);
    }
}
