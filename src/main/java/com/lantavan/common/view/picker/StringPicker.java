package com.lantavan.common.view.picker;

import android.app.Activity;

import cn.qqtheme.framework.picker.a_2;

public class StringPicker extends a_2 {

    public StringPicker(Activity activity, String[] array) {
        super(activity, array);
    }

    /**
     * Empty override, so the behaviour of the inherited m() no longer runs.
     */
    @Override
    protected void m() {

    }

    @Override
    public void n() {
        o();
    }
}
