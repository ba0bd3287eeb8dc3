/*
 * Fragment base that caches its root view, so createView, initView and initData run only on the
 * first onCreateView; later calls detach the cached view from its old parent and return it. A
 * visible flag, updated from setUserVisibleHint and from onResume/onPause, makes onVisible and
 * onInvisible fire only on real transitions.
 */
package com.lantavan.common;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Fragment基类
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Cast in onCreate, so the host activity must be a BaseActivity or a ClassCastException is
     * thrown.
     */
    protected BaseActivity activity;
    protected View rootView;
    private boolean visible;

    protected abstract View createView(LayoutInflater inflater, Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so the cached view is removed from its previous
        // container before the framework adds it again.
        if (rootView != null) {
            ViewParent parent = rootView.getParent();

            if (parent != null) {
                ((ViewGroup) parent).removeView(rootView);
            }
        } else {
            rootView = createView(inflater, savedInstanceState);
            initView();
            initData(savedInstanceState);
        }

        return rootView;
    }

    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        super.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (BaseActivity) getActivity();
    }

    protected void onVisible() {

    }

    protected void onInvisible() {

    }

    /**
     * Uses isDestroyed on API 17 and above; on older versions only isFinishing is checked.
     */
    public boolean isActivityDestroyed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isDestroyed()) {
                return true;
            }
        }

        return activity.isFinishing();
    }

    public View getRootView() {
        return rootView;
    }

    protected abstract void initView();

    /**
     * The return type is inferred from the caller; this works only after createView has set
     * rootView.
     */
    protected <T extends View> T findView(int viewId) {
        return rootView.findViewById(viewId);
    }

    protected abstract void initData(Bundle savedInstanceState);

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Before the view exists, hint changes only update the superclass state; onResume later
        // raises onVisible if needed.
        if (rootView != null) {
            if (isVisibleToUser) {
                if (visible) {
                    return;
                }

                onVisible();
                visible = true;
            } else {
                if (!visible) {
                    return;
                }

                onInvisible();
                visible = false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume marks the fragment visible without looking at the user-visible hint.
        if (!visible) {
            onVisible();
            visible = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (visible) {
            onInvisible();
            visible = false;
        }
    }
}
