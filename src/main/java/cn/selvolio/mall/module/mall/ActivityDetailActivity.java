/*
 * Turns an activityId extra into the activity page URL and stores it as the url extra before
 * WebViewActivity's own initialization runs; without an activityId the incoming url extra is kept.
 */
package cn.selvolio.mall.module.mall;

import android.os.Bundle;
import android.text.TextUtils;

import cn.selvolio.mall.module.WebViewActivity;

/**
 * 活动详情页
 */

public class ActivityDetailActivity extends WebViewActivity {

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        String activityId = getIntent().getStringExtra("activityId");
        if (!TextUtils.isEmpty(activityId)) {
            getIntent().putExtra("url", "https://wx.shop.example/home/hmall/activity?activityId=" + activityId);
        }
        super.onInitData(savedInstanceState);
    }
}
