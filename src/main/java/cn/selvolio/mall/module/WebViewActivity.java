/*
 * Shows a web page in a WebViewFragment, set up from intent extras and from the page URL's query
 * string. Calls follow the lifecycle: onCreate reads the title-bar and login extras before the
 * inherited setup runs, initViews creates the fragment, and onInitData parses the URL, signs
 * headers when token login is on, installs the URL interceptor and callbacks, then loads the page.
 * onStart attaches a JsBridge under the name "village" once. An address picked for the page
 * returns through onActivityResult with request 4001, and an account change signs the headers
 * again and reloads the page.
 */
package cn.selvolio.mall.module;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.SignedRequest;
import cn.selvolio.mall.entity.Address;
import cn.selvolio.mall.entity.event.AccountChangeEvent;

import com.lantavan.common.http.Header;
import com.lantavan.common.WebViewFragment;
import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.util.UriUtils;
import com.lantavan.common.view.TitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WebViewActivity extends BaseActivity {

    /**
     * Fills an Intent with the url and need_check_login extras, then starts this activity.
     */
    public static class WebViewBuilder {
        private Context context;
        private Intent intent;

        public WebViewBuilder(Context context) {
            this.context = context;
            this.intent = new Intent();
        }

        public WebViewBuilder setUrl(String url) {
            intent.putExtra("url", url);
            return this;
        }

        public WebViewBuilder setNeedCheckLogin(boolean needCheckLogin) {
            intent.putExtra("need_check_login", needCheckLogin);
            return this;
        }

        public void start() {
            intent.setClass(context, WebViewActivity.class);
            // A BaseActivity context starts it through startActivityBypass; any other context uses
            // plain startActivity.
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).startActivityBypass(intent, true);
            } else {
                context.startActivity(intent);
            }
        }
    }

    private String url;
    private String title;
    private boolean tokenLogin;
    private String rightButtonTitle;
    private String rightButtonUrl;
    private boolean showTitle;
    private boolean gestureCheck;
    private boolean cacheable;
    private boolean needCheckLogin;
    private WebViewFragment webFragment;
    private JsBridge jsBridge;
    private Map<String, String> queryParams;
    private String itemId;
    private String forType;
    /**
     * Guards onStart so repeated starts after a stop do not add a second bridge.
     */
    private boolean firstStart = true;

    /**
     * Signs the page URL and its query parameters with SignedRequest, then copies the headers into
     * a name-to-value map for the fragment. A null header list gives an empty map, and a repeated
     * header name keeps its last value.
     */
    private void injectHeaders() {
        SignedRequest request = new SignedRequest();
        request.setBasePath(url);
        request.setParams(queryParams);
        ArrayList<Header> signedHeaders = request.getHeaders();
        Map<String, String> headers = new HashMap<>();
        if (signedHeaders != null) {
            for (Header header : signedHeaders) {
                headers.put(header.getName(), header.getValue());
            }
        }

        webFragment.setHeaders(headers);
    }

    private void onPageLoaded() {
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        tokenLogin = getIntent().getBooleanExtra("isToken", false);

        cacheable = getIntent().getBooleanExtra("cache_able", true);

        rightButtonTitle = getIntent().getStringExtra("right_button_title");
        rightButtonUrl = getIntent().getStringExtra("right_button_url");
        // Only a null or empty url ends the activity here, since isNetworkUrl is false for both;
        // any non-empty url goes on whatever its scheme.
        if (TextUtils.isEmpty(url)) {
            if (!URLUtil.isNetworkUrl(url)) {
                finish();
                return;
            }
        }

        webFragment.setCacheable(cacheable);

        // An opaque URI such as "mailto:a" has no query to read, so the screen closes.
        Uri uri = Uri.parse(url);
        if (uri.isOpaque()) {
            finish();
            return;
        }

        queryParams = new HashMap<>();
        // Each query name maps to its first value: "?a=1&a=2" gives a=1.
        Set<String> queryParamNames = UriUtils.getQueryNames(uri);
        if (queryParamNames != null) {
            for (String paramName : queryParamNames) {
                queryParams.put(paramName, uri.getQueryParameter(paramName));
            }
        }

        if (!tokenLogin) {
            // Token login is on if either the isToken extra is true or the URL carries isToken=1.
            tokenLogin = "1".equals(queryParams.get("isToken"));
        }

        // The colour may come with or without '#', so "ff0000" becomes "#ff0000". A value
        // parseColor rejects throws, is ignored, and leaves the default colour in place.
        if (queryParams.containsKey("nav_bar_color") && titleBar != null) {
            try {
                String color = queryParams.get("nav_bar_color");
                if (!color.startsWith("#")) {
                    color = "#" + color;
                }
                int colorValue = Color.parseColor(color);
                titleBar.setBackgroundColor(colorValue);
                webFragment.setNavBarColor(colorValue);
            } catch (Exception e) {
                // ignore
            }
        }

        itemId = uri.getQueryParameter("id");
        forType = uri.getQueryParameter("for_type");

        if (tokenLogin) {
            injectHeaders();
        }

        webFragment.setUrlInterceptor(new WebViewFragment.UrlInterceptor() {
            @Override
            public boolean shouldOverrideUrl(String url) {
                int pos = url.indexOf("?");
                if (pos > 0) {
                    if (url.substring(pos).contains("goback")) {
                        finish();
                        return false;
                    }
                }

                return true;
            }
        });
        webFragment.loadUrl(url);
        webFragment.setLoadCallback(new ChainedCallback<String>() {
            @Override
            public void onStart() {
                super.onStart();
                if (titleBar != null) {
                    onPageLoaded();
                }
            }
        });

        if (titleBar != null) {
            // Without a title extra, the title bar shows the page title whenever the fragment
            // reports one.
            if (TextUtils.isEmpty(title)) {
                webFragment.setTitleCallback(new ChainedCallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        super.onSuccess(s);
                        title = s;
                        titleBar.setTitle(s);
                    }
                });
            } else {
                titleBar.setTitle(title);
            }

            if (!TextUtils.isEmpty(rightButtonTitle)) {
                // The right action opens right_button_url in another WebViewActivity; an empty URL
                // makes the button do nothing.
                titleBar.setRightAction(new TitleBar.TitleAction(rightButtonTitle) {
                    @Override
                    public void performAction(View v) {
                        if (!TextUtils.isEmpty(rightButtonUrl)) {
                            new WebViewBuilder(WebViewActivity.this)
                                    .setUrl(rightButtonUrl)
                                    .start();
                        }
                    }
                });
            }
        }
    }

    @Override
    protected boolean needsLogin() {
        return needCheckLogin;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Address address;
        // Request 4001 comes from JsBridge.selectAddress. RESULT_OK without data hands null, which
        // the bridge reports as a cancel; result codes other than OK and CANCELED leave the
        // callback pending.
        switch (requestCode) {
            case 4001:
                address = data != null ? (Address) data.getSerializableExtra("address") : null;
                if (jsBridge != null) {
                    if (resultCode == RESULT_OK) {
                        jsBridge.onAddressSelect(address);
                    } else if (resultCode == RESULT_CANCELED) {
                        jsBridge.onAddressSelect(null);
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment handles back first; the activity's own back handling runs only when the
        // fragment returns false.
        if (!webFragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showTitle = getIntent().getBooleanExtra("is_show_title", true);
        gestureCheck = getIntent().getBooleanExtra("need_gesture_check", false);
        // These extras are read before super.onCreate so the values are set before any inherited
        // setup runs.
        needCheckLogin = getIntent().getBooleanExtra("need_check_login", false);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (webFragment != null) {
            // Removes the "village" interface added in onStart before the activity is torn down.
            webFragment.removeJavaScriptInterface("village");
        }
        super.onDestroy();
    }

    @Override
    public void onEvent(AccountChangeEvent event) {
        super.onEvent(event);
        injectHeaders();
        webFragment.reload();
        onPageLoaded();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onInitData(null);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (firstStart) {
            firstStart = false;

            jsBridge = new JsBridge(webFragment.getWebView());
            webFragment.addJavaScriptInterface(jsBridge, "village");
        }
    }

    @Override
    protected void initViews() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        webFragment = new WebViewFragment();
        webFragment.setNavBarColor(getResources().getColor(R.color.bc2));
        transaction.replace(R.id.content, webFragment);
        // commitAllowingStateLoss does not throw if the state was already saved; the transaction
        // may then be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected boolean hasTitleBar() {
        // The title bar is shown unless the is_show_title extra is false.
        return showTitle;
    }

}
