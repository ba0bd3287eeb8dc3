package com.lantavan.common.presenter;

import android.app.Activity;

import com.lantavan.common.util.UiUtils;

/**
 * 展示加载框的回调
 *
 */
public class ActivityCallback<T> extends ChainedCallback<T> {

    /**
     * Must be non-null: onStart and onFinish both use it directly.
     */
    private Activity activity;

    public ActivityCallback(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dismiss is skipped once the activity is finishing. onFinish below has no such check.
        if (!activity.isFinishing()) {
            UiUtils.dismissLoadingDialog(activity);
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();

        UiUtils.showLoadingDialog(activity);
    }

}
