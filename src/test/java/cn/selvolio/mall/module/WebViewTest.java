/*
 * Exercises WebViewActivity and the JS bridge its pages call. Pages are launched with a url extra,
 * and the shadow WebView reports the URL loaded, the extra headers sent and the last script
 * evaluated. callNative passes the bridge the same JSON a page script sends, and answer waits for
 * the app to evaluate callback(json) and parses that JSON, so each test pairs a call with its
 * answer. Results from other screens and SDKs are fed in through Robolectric and the test hooks of
 * those classes.
 */
package cn.selvolio.mall.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import cn.selvolio.mall.AppTestBase;
import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AccountManager;
import cn.selvolio.mall.entity.Address;
import cn.selvolio.mall.module.main.MainActivity;
import cn.sharesdk.framework.Platform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.c.a.b_2;
import com.lantavan.common.util.HttpUtil;
import com.tencent.mm.opensdk.openapi.WXPay;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.Request;
import okhttp3.RequestBody;

/** Web pages (WebViewActivity) and the JS bridge their scripts call. */
public class WebViewTest extends AppTestBase {

    static final String W1 = "https://wx.shop.example";

    static Intent page(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", url);
    }

    static WebViewActivity open(String url) {
        return launch(WebViewActivity.class, page(url));
    }

    /** Calls the bridge as the page's script does: village.callNative(JSON.stringify({method, params, callback})). */
    public static void callNative(WebView web, String method, String params, String callback) {
        JSONObject call = new JSONObject();
        call.put("method", method);
        call.put("params", params);
        call.put("callback", callback);
        ((JsBridge) shadowOf(web).getJavascriptInterface("village")).callNative(call.toJSONString());
        // Runs the work the bridge posted to the main looper before the test looks at the result.
        idleFor(0);
    }

    /** The BaseResponse the app evaluated in the page as callback(...). */
    public static JSONObject answer(WebView web, String callback) {
        await(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith(callback + "("));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // Evaluating an empty script replaces the recorded script, so a later answer with the same
        // callback name cannot match this one.
        web.evaluateJavascript("", null);
        // Strips the callback name, the opening parenthesis and the final one; for example,
        // onPay({"code":0}) yields {"code":0}.
        return JSON.parseObject(js.substring(callback.length() + 1, js.length() - 1));
    }

    @Test
    public void aTokenPageGetsTheSignedHeadersAgainAfterALogin() {
        awaitGuest();
        // With isToken=1 the page is loaded with the signed headers, and nav_bar_color ff8800
        // tints the title bar, read back as 0xffff8800 with full alpha.
        String url = W1 + "/home/hmall/point?isToken=1&nav_bar_color=ff8800";
        WebViewActivity page = open(url);
        WebView web = webView(page);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(AccountManager.getInstance().getUser().token, shadowOf(web).getLastAdditionalHttpHeaders().get("access-token"));
        assertEquals(0xffff8800, ((ColorDrawable) page.findViewById(R.id.titlebar).getBackground()).getColor());
        login();
        // After login the page gets the new token in its headers, so the test waits for that, and
        // the login also leaves a userinfo cookie on the shop web domain.
        await(() -> AccountManager.getInstance().getUser().token.equals(shadowOf(web).getLastAdditionalHttpHeaders().get("access-token")));
        assertTrue(CookieManager.getInstance().getCookie("https://m.shopweb.example").contains("userinfo="));
        // A page without isToken is loaded with no extra headers.
        assertTrue(shadowOf(webView(open(W1))).getLastAdditionalHttpHeaders().isEmpty());
    }

    @Test
    public void titleRightButtonBackGobackAndLoginCheckOfAPage() {
        WebViewActivity page = launch(WebViewActivity.class, page(W1 + "/home/hmall/activity?activityId=k1")
                .putExtra("right_button_title", "规则").putExtra("right_button_url", W1 + "/rule"));
        WebView web = webView(page);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "秒杀专场");
        assertNotNull(withText(page.findViewById(R.id.titlebar), "秒杀专场"));
        withText(page.findViewById(R.id.titlebar), "规则").performClick();
        assertEquals(W1 + "/rule", nextStartedActivity().getStringExtra("url"));
        // When the page has history, the back key goes back inside the WebView and the activity
        // stays open.
        shadowOf(web).setCanGoBack(true);
        page.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        new WebViewActivity.WebViewBuilder(page).setUrl(W1 + "/home/hmall/mycoupon").setNeedCheckLogin(true).start();
        // A page that requires login finishes during create when no user is logged in, and it sets
        // loginPromptPending.
        assertTrue(Robolectric.buildActivity(WebViewActivity.class, nextStartedActivity()).create().get().isFinishing());
        assertTrue(BaseActivity.loginPromptPending);
        // A URL carrying goback=1 closes the page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, W1 + "/home?goback=1");
        assertTrue(page.isFinishing());
    }

    @Test
    public void cartChangedSetsTheBadgeStartLocationAnswersTheFixCloseWindowCloses() {
        MainActivity main = launch(MainActivity.class);
        WebViewActivity page = open(W1 + "/home/waresDetail?goods_id=g1");
        WebView web = webView(page);
        // A cart_changed message with count 7 shows 7 on the main screen's cart badge, which is
        // found two levels above the tab's label.
        callNative(web, "postMessage", "{\"type\":\"cart_changed\",\"data\":{\"count\":7}}", null);
        TextView badge = ((View) withText(main.findViewById(R.id.main_tabBar), "购物车").getParent().getParent()).findViewById(R.id.tv_point);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("7", badge.getText().toString());
        callNative(web, "startLocation", null, "onLocation");
        // locate supplies the fix to the location request the bridge started, and the answer
        // carries it under data.
        locate(31.2304, 121.4737);
        JSONObject fix = answer(web, "onLocation").getJSONObject("data");
        assertEquals(31.2304, fix.getDoubleValue("latitude"), 1e-6);
        assertEquals(121.4737, fix.getDoubleValue("longitude"), 1e-6);
        callNative(web, "closeWindow", null, null);
        assertTrue(page.isFinishing());
    }

    @Test
    public void selectAddressAnswersWithThePickedAddressOrACancel() {
        WebViewActivity page = open("https://web.market-portal.example/home/hmall/settle");
        WebView web = webView(page);
        callNative(web, "selectAddress", null, "onAddress");
        Intent request = nextStartedActivity();
        // The address screen is started with select set to 1, and its result is delivered to the
        // page through receiveResult.
        assertEquals("1", request.getStringExtra("select"));
        Address picked = new Address();
        picked.id = "a2";
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("address", picked));
        assertEquals("a2", answer(web, "onAddress").getJSONObject("data").getString("id"));
        callNative(web, "selectAddress", null, "onAddress");
        shadowOf(page).receiveResult(nextStartedActivity(), Activity.RESULT_CANCELED, null);
        JSONObject cancelled = answer(web, "onAddress");
        // A cancelled pick answers with code 1000 and a cancel message; joining the two makes a
        // single assertion.
        assertEquals("1000取消选择", cancelled.getIntValue("code") + cancelled.getString("msg"));
    }

    @Test
    public void shareOpensTheDialogAndSharesThroughThePickedPlatform() {
        WebView web = webView(open(W1 + "/home/waresDetail?goods_id=g1"));
        String share = "{\"title\":\"红富士苹果\",\"desc\":\"脆甜多汁\",\"thumb\":\"https://img.shop.example/g1.png\",\"url\":\"" + W1 + "/g1\"}";
        // Each row holds the entry label in the share dialog, the suffix of the recorded event and
        // the result Platform returns next, where 0 is success and 1 is failure.
        String[][] picks = {{"微信朋友圈", "wechat_moment", "0"}, {"微信好友", "wechat", "0"}, {"QQ", "qq", "1"}};
        for (String[] pick : picks) {
            Platform.setNextResultForTest(Integer.parseInt(pick[2]));
            callNative(web, "share", share, "onShare");
            Dialog dialog = ShadowDialog.getLatestDialog();
            idleFor(500);
            ((View) withText(dialog.getWindow().getDecorView(), pick[0]).getParent()).performClick();
            assertFalse(dialog.isShowing());
            JSONObject answer = answer(web, "onShare");
            assertEquals("0".equals(pick[2]) ? "0分享成功" : "1000分享失败", answer.getIntValue("code") + answer.getString("msg"));
            assertEquals("click_share_" + pick[1], b_2.getEvents().get(b_2.getEvents().size() - 1));
        }
        // Only the last share, through QQ, is checked against the title, desc, thumb and url of
        // the share JSON.
        Platform.ShareParams shared = Platform.getLastShared();
        assertEquals("红富士苹果 脆甜多汁 https://img.shop.example/g1.png " + W1 + "/g1",
                shared.getTitle() + " " + shared.getText() + " " + shared.getImageUrl() + " " + shared.getUrl());
    }

    @Test
    public void payByWeixinAnswersCancelledUnlessPaid() throws Exception {
        login();
        WebView web = webView(open(W1 + "/home/hmall/order/details?id=o1001"));
        callNative(web, "payByWeixin", "{\"prepayid\":\"wx0\"}", "onPay");
        // With no paid result set on WXPay, the bridge answers that payment was cancelled.
        assertEquals("支付已取消", answer(web, "onPay").getString("msg"));
        // Fetches a real prepay payload for order o1001 from the test server's wechat pay
        // endpoint, using the logged-in token, and passes it to the bridge unchanged.
        String prepay = JSON.parseObject(HttpUtil.client().newCall(new Request.Builder().url("https://www.market-backend.example/api/pay/wechat")
                .header("access-token", AccountManager.getInstance().getUser().token)
                .post(RequestBody.create(null, "{\"business_id\":\"o1001\"}")).build()).execute().body().string()).getString("data");
        WXPay.setNextResultPaidForTest(true);
        callNative(web, "payByWeixin", prepay, "onPay");
        JSONObject paid = answer(web, "onPay");
        assertEquals(0, paid.getIntValue("code"));
        assertEquals("支付成功", paid.getString("msg"));
        // A paid answer also moves the order to PAID on the server.
        assertEquals("PAID", server.orderStatus("o1001"));
    }
}
