/*
 * Opens a health article page in the inherited web view screen, building its address from the "id"
 * extra; the screen needs no login.
 */
package cn.selvolio.mall.module.article;

import android.os.Bundle;
import android.text.TextUtils;

import cn.selvolio.mall.module.WebViewActivity;

public class ArticleDetailActivity extends WebViewActivity {

    @Override
    protected boolean needsLogin() {
        return false;
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        String id = getIntent().getStringExtra("id");
        // With an empty or missing id no url extra is written, so any url the intent already
        // carries is left as it is.
        if (!TextUtils.isEmpty(id)) {
            getIntent().putExtra("url", "https://wx.shop.example/health_article/info?id=" + id);
        }
        super.onInitData(savedInstanceState);
    }
}
