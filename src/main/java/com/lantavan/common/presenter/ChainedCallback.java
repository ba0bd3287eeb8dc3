/*
 * Links callbacks into a chain where each link hands its outcome up to a parent, and the outermost
 * link (the one with no parent) decides whether toasts appear. onSuccess, onSuccessList and
 * onError set loaded on the link and on its parent, and copy this link's baseResponse upward
 * before delegating, so the parent sees the parsed envelope. When a parent exists, onResponse and
 * onFinish go to it instead of the base behaviour. onStart runs the base method on every link and
 * then the parent's.
 */
package com.lantavan.common.presenter;

import com.lantavan.common.BaseApplication;
import com.lantavan.common.exception.ApiException;
import com.lantavan.common.entity.BaseResponse;
import com.lantavan.common.util.UiUtils;

import java.util.List;

/**
 * 展示 toast (包括网络错误)， 多个回调连接到一条形式上, 简称 chain
 *
 */
public class ChainedCallback<T> extends ResponseCallback<T> {

    public boolean loaded;

    private ChainedCallback<T> parent; // 链上的父回调

    public ChainedCallback() {

        super();
    }

    public ChainedCallback(ChainedCallback<T> parent) {
        this();
        this.parent = parent;
    }

    public void onResponse(BaseResponse response) {
        if (parent != null) {
            parent.onResponse(response);
        } else {
            super.onResponse(response);
        }

        if (this.shouldShowToast() && response.isSuccess()) {
            UiUtils.showToast(BaseApplication.getInstance(), response.msg);
        }
    }

    /**
     * Toasts the exception's message for an ApiException, otherwise a fixed network-error message,
     * but only when the chain root allows toasts.
     */
    public void onError(Exception error) {

        loaded = false;

        if (parent != null) {
            parent.loaded = false;
            parent.baseResponse = this.baseResponse;

            parent.onError(error);
        }

        if (shouldShowToast()) {
            if (error instanceof ApiException) {
                UiUtils.showToast(BaseApplication.getInstance(),
                        error.getMessage());

            } else {
                UiUtils.showToast(BaseApplication.getInstance(),
                        "网络连接异常，请稍后再试");
            }
        }
    }

    /**
     * The base onSuccess is never called here, so the result reaches outer callbacks only through
     * the parent chain.
     */
    public void onSuccess(T response) {

        loaded = true;
        if (parent != null) {
            parent.loaded = true;
            parent.baseResponse = this.baseResponse;
            parent.onSuccess(response);
        }
    }

    public void onSuccessList(List<T> list) {
        super.onSuccessList(list);
        loaded = true;
        if (parent != null) {
            parent.loaded = true;
            parent.baseResponse = this.baseResponse;
            parent.onSuccessList(list);
        }
    }

    /**
     * Defers to the root of the chain, so an outermost link that overrides this to return false
     * silences every inner link that does not override it.
     */
    public boolean shouldShowToast() {
        if (parent != null) {
            return parent.shouldShowToast();
        }

        return true;
    }

    @Override
    public void onFinish() {
        if (parent != null) {
            parent.onFinish();
        } else {
            super.onFinish();
        }
    }

    @Override
    public void onStart() {
        // Unlike onFinish, the base onStart runs on every link as well as on the parent.
        super.onStart();
        if (parent != null) {
            parent.onStart();
        }
    }

}
