package com.lantavan.common;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.util.UiUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a web page in a WebView with a thin progress line on top. The url comes from loadUrl()
 * or from the "url" argument. Settings made before the view exists are applied when it is built.
 */
public class WebViewFragment extends Fragment {
    private WebView webView;
    private View progressLine;
    private String url;
    private Map<String, String> headers = new HashMap<>();
    private boolean cacheable = true;
    private Integer navBarColor;
    private ChainedCallback<String> loadCallback;
    private ChainedCallback<String> titleCallback;
    private UrlInterceptor urlInterceptor;
    private boolean loadFailed;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        webView = new WebView(inflater.getContext());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(cacheable ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ChromeClient());
        root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        progressLine = new View(inflater.getContext());
        progressLine.setBackgroundColor(navBarColor != null ? navBarColor : getResources().getColor(R.color.tc0));
        progressLine.setPivotX(0);
        progressLine.setScaleX(0);
        root.addView(progressLine, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                UiUtils.dpToPx(2), Gravity.TOP));

        if (url == null && getArguments() != null) {
            url = getArguments().getString("url");
        }
        if (url != null) {
            webView.loadUrl(url, headers);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webView.destroy();
        webView = null;
    }

    public WebView getWebView() {
        return webView;
    }

    public void loadUrl(String url) {
        this.url = url;
        if (webView != null) {
            webView.loadUrl(url, headers);
        }
    }

    /**
     * Loads the current page again, sending the current headers.
     */
    public void reload() {
        if (webView != null) {
            String current = webView.getUrl();
            webView.loadUrl(current != null ? current : url, headers);
        }
    }

    /**
     * Extra HTTP headers sent with every page this fragment loads itself.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
        if (webView != null) {
            webView.getSettings().setCacheMode(cacheable ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
        }
    }

    /**
     * Colour of the progress line; tc0 until set.
     */
    public void setNavBarColor(int color) {
        navBarColor = color;
        if (progressLine != null) {
            progressLine.setBackgroundColor(color);
        }
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJavaScriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void removeJavaScriptInterface(String name) {
        if (webView != null) {
            webView.removeJavascriptInterface(name);
        }
    }

    /**
     * Page loads: onStart() when a page starts, then onSuccess(url) or onError(e), then
     * onFinish() when it ends.
     */
    public void setLoadCallback(ChainedCallback<String> callback) {
        loadCallback = callback;
    }

    /**
     * onSuccess(title) whenever the page reports its title.
     */
    public void setTitleCallback(ChainedCallback<String> callback) {
        titleCallback = callback;
    }

    public void setUrlInterceptor(UrlInterceptor interceptor) {
        urlInterceptor = interceptor;
    }

    /**
     * Goes back in the page history if it can.
     *
     * @return true if it went back
     */
    public boolean handleBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Asked for every link the page opens.
     */
    public interface UrlInterceptor {
        /**
         * @return true to have the fragment load the url itself (with its headers), false to let
         * the WebView load it as usual
         */
        boolean shouldOverrideUrl(String url);
    }

    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (urlInterceptor != null && urlInterceptor.shouldOverrideUrl(url)) {
                view.loadUrl(url, headers);
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loadFailed = false;
            if (loadCallback != null) {
                loadCallback.onStart();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            loadFailed = true;
            if (loadCallback != null) {
                loadCallback.onError(new Exception(description));
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (loadCallback != null) {
                if (!loadFailed) {
                    loadCallback.onSuccess(url);
                }
                loadCallback.onFinish();
            }
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressLine.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            progressLine.setScaleX(newProgress / 100f);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (titleCallback != null) {
                titleCallback.onSuccess(title);
            }
        }
    }
}
