/*
 * Drives a content container's status views for one request: a loading view on start, an error
 * view with a retry click on failure, and hiding the notice on success. The container is either
 * given directly or taken from a BaseActivity's content view or a BaseFragment's root view.
 * ensureContainer repeats that lookup before each use until it succeeds. mode 0 shows the loading
 * and error views, other modes skip them, and mode 2 also leaves the notice in place on success.
 * shouldShowToast returns false, which silences this link and any inner link that has it as its
 * chain root.
 */
package com.lantavan.common.presenter;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.lantavan.common.BaseActivity;
import com.lantavan.common.BaseFragment;
import com.lantavan.common.R;
import com.lantavan.common.exception.ApiException;
import com.lantavan.common.util.NetworkUtil;
import com.lantavan.common.util.UiUtils;

import java.util.List;

/**
 * 处理网络状态回调，包括加载、空页面 (content container)
 *
 * 基类:显示Loading 加载框
 *
 */
public class StatusCallback<T> extends ChainedCallback<T> {

    private ViewGroup container;

    // 加载状态
    private boolean loading;

    private BaseActivity activityHost;

    private BaseFragment fragmentHost;

    private int mode;

    public StatusCallback(ViewGroup viewGroup) {
        this(viewGroup, 0);
    }

    public StatusCallback(ViewGroup viewGroup, int mode) {
        container = viewGroup;
        this.mode = mode;
        ensureContainer();
    }

    public StatusCallback(BaseFragment fragment) {
        this(fragment, 0);
    }

    public StatusCallback(BaseFragment fragment, int mode) {

        this.fragmentHost = fragment;

        this.mode = mode;

        ensureContainer();
    }

    public StatusCallback(BaseActivity baseActivity) {
        this(baseActivity, 0);
    }

    public StatusCallback(BaseActivity baseActivity, int mode) {
        activityHost = baseActivity;

        this.mode = mode;

        ensureContainer();
    }

    /**
     * An existing container is kept. Any exception from the host lookup is swallowed and leaves
     * the container null; onError then returns early, while onSuccess and onStart still pass null
     * to UiUtils.
     */
    private void ensureContainer() {
        if (container == null) {
            try {
                if (activityHost != null) {
                    container = activityHost.getContentView();
                } else if (fragmentHost != null) {
                    container = (ViewGroup) fragmentHost.getRootView();
                } else {
                    return;
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * isDestroyed exists only from API 17, so older versions rely on isFinishing alone. A fragment
     * host counts as gone when getActivity() returns null. A plain ViewGroup host is never gone.
     */
    private boolean isHostGone() {
        if (activityHost != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (activityHost.isDestroyed()) {
                    return true;
                }
            }
            return activityHost.isFinishing();
        }
        if (fragmentHost != null) {
            return fragmentHost.getActivity() == null;
        } else {
            return false;
        }

    }

    /**
     * With no container there is no Context to check, so the network counts as available.
     */
    private boolean isNetworkAvailable() {
        if (container != null) {
            return NetworkUtil.isConnected(container.getContext());
        }
        return true;
    }

    /**
     * 获取返回的错误状态码对应的ICON
     */
    public int getEmptyIcon(int code) {
        // Returns 0 here. Subclasses override it to map the error code to an icon, and the code is
        // 0 for errors that are not ApiException.
        return 0;
    }

    @Override
    public void onError(Exception error) {
        super.onError(error);

        // Message precedence: the message of an ApiException, otherwise getErrorMessage(). If the
        // network is down, the no-network string replaces either, and an empty message falls back
        // to the no-response string. Example: an ApiException with an empty message, while
        // connected, shows notice_no_response.
        String errorMessage = getErrorMessage();
        int errorCode = 0;
        if (error instanceof ApiException) {
            errorMessage = error.getMessage();
            errorCode = ((ApiException) error).getCode();
        }

        if (mode == 0) {

            ensureContainer();

            if (isHostGone() || container == null) {
                return;
            }

            final int errorIcon = getEmptyIcon(errorCode);

            if (!isNetworkAvailable()) {
                errorMessage = container.getResources().getString(
                        R.string.notice_no_network);
            } else if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = container.getResources().getString(
                        R.string.notice_no_response);
            }
            UiUtils.showErrorView(container, errorMessage, errorIcon,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            onRetry();

                        }
                    });
        }

    }

    // 加载成功
    @Override
    public void onSuccess(T response) {
        super.onSuccess(response);

        if (mode != 2) {
            ensureContainer();

            UiUtils.hideNotice(container);
        }

        loading = false;
    }

    @Override
    public void onSuccessList(List<T> list) {
        super.onSuccessList(list);

        if (mode != 2) {
            ensureContainer();

            UiUtils.hideNotice(container);
        }

        loading = false;
    }

    public void showLoading(boolean loading) {
        showLoading(loading, "");
    }

    /**
     * 显示加载框状态
     */
    public void showLoading(boolean loading, String message) {
        // Only true draws anything, using showNoData with a retry click rather than the
        // showLoading used by onStart. False just records the flag.
        this.loading = loading;

        if (loading) {
            ensureContainer();
            UiUtils.showNoData(container, message, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRetry();
                }
            });
        }
    }

    @Override
    public boolean shouldShowToast() {
        return false;
    }

    public void onRetry() {

    }

    public String getErrorMessage() {
        return "";
    }

    public String getLoadingMessage() {
        return "";
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mode == 0) {
            ensureContainer();

            UiUtils.showLoading(container, getLoadingMessage());
        }

    }

}
