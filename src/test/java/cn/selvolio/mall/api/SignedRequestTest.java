/*
 * Checks that API requests carry an HMAC-SHA256 signature keyed with the current user's secret.
 * Real repository calls (login, goods search, add to cart) go to the test server, which records
 * each request. assertSignature then rebuilds the signed text from the recorded headers, path,
 * query and body and compares the hex MAC with the signature header.
 */
package cn.selvolio.mall.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cn.selvolio.mall.AppTestBase;
import cn.selvolio.mall.entity.CartCount;
import cn.selvolio.mall.entity.Resp;

import com.alibaba.fastjson.JSONObject;
import com.lantavan.common.presenter.ChainedCallback;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignedRequestTest extends AppTestBase {

    /** The headers SignedRequest puts into its signed block. */
    private static final String[] SIGNED = {"version", "app-version", "device", "screen-width", "screen-height",
            "platform", "os-version", "model", "access-token", "channel"};

    @Test
    public void requestsCarryHeadersSignedWithTheSessionSecret() throws Exception {
        awaitGuest();
        // Read before login() because the SMS request is made while the guest session is current,
        // so its signature must verify with this secret.
        String guestSecret = AccountManager.getInstance().getUser().secret;
        login();
        // a POST with a query and no body, signed with the guest's secret
        assertSignature(server.lastRequest("/api/user/sms"), guestSecret);

        chooseShanghaiMerchant();
        // A one-element array lets the callback set the flag that the lambda given to await reads,
        // since lambdas can only capture effectively final locals.
        final boolean[] done = new boolean[1];
        MallRepository.getInstance().searchGoods("红 苹果", null, new ChainedCallback<Resp.GoodsListResponse>() {
            @Override
            public void onFinish() {
                done[0] = true;
            }
        });
        await(() -> done[0]);
        MallRepository.getInstance().addToCart("g101", "s101", new ChainedCallback<CartCount>());
        // The cart call's callback is empty, so the test waits until the server's cart count for
        // UID and the chosen merchant is positive.
        await(() -> server.cartCount(UID, MallRepository.getInstance().getMerchant().id) > 0);

        String secret = AccountManager.getInstance().getUser().secret;
        JSONObject search = server.lastRequest("/api/merchandise/merchandise/search");
        assertEquals(AccountManager.getInstance().getUser().token, search.getJSONObject("headers").getString("access-token"));
        assertSignature(search, secret);
        JSONObject cart = server.lastRequest("/api/business/cart");
        assertEquals("s101", JSONObject.parseObject(cart.getString("body")).getString("sku_id"));
        assertSignature(cart, secret);
    }

    /**
     * Rebuilds the signed text from what the server received: prefix, request id and time, the
     * path below /api in lower case, the signed headers sorted by name, the query and the body.
     */
    private static void assertSignature(JSONObject request, String secret) throws Exception {
        JSONObject headers = request.getJSONObject("headers");
        // TreeMap orders the block by header name (access-token, app-version, channel, device,
        // ...), whatever the order of SIGNED; a missing header fails the assertNotNull first.
        Map<String, String> block = new TreeMap<>();
        for (String name : SIGNED) {
            assertNotNull(name, headers.getString(name));
            block.put(name, headers.getString(name));
        }
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> header : block.entrySet()) {
            signed.append(signed.length() == 0 ? "" : "&").append(header.getKey()).append('=').append(header.getValue());
        }
        // Cutting the first four characters turns /api/user/sms into /user/sms before
        // lower-casing. Query and body are appended with nothing between them, and a missing one
        // adds the text null through string concatenation.
        String text = "SIGN_PREFIX_PLACEHOLDER\nrequest-id=" + headers.getString("request-id")
                + "@client-request-time=" + headers.getString("client-request-time") + "\n"
                + request.getString("path").substring("/api".length()).toLowerCase() + "+" + signed + "+"
                + request.getString("query") + request.getString("body") + "\nSIGN_KEY_PLACEHOLDER";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            // Each of the 32 MAC bytes becomes two lowercase hex digits, giving a 64-character
            // signature.
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), headers.getString("signature"));
    }
}
