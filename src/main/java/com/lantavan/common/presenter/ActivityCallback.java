package com.lantavan.common.presenter;

import android.app.Activity;

import com.lantavan.common.util.UiUtils;

/**
 * 展示加载框的回调
 *
 */
public class ActivityCallback<T> extends ChainedCallback<T> {

    /**
     * Must be non-null: onFinish and onStart both use it directly.
     */
    private Activity activity;

    public ActivityCallback(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onFinish() {
        super.onFinish();

        // The dismiss is skipped once the activity is finishing. onStart below has no such check.
        if (!activity.isFinishing()) {
            UiUtils.dismissLoadingDialog(activity);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        UiUtils.showLoadingDialog(activity);
    }

}
