package com.lantavan.common.view.picker;

import android.app.Activity;

import cn.qqtheme.framework.picker.OptionPicker;

public class StringPicker extends OptionPicker {

    public StringPicker(Activity activity, String[] array) {
        super(activity, array);
    }

    /**
     * Empty override, so the behaviour of the inherited onCancel() no longer runs.
     */
    @Override
    protected void onCancel() {

    }

    @Override
    public void onSubmit() {
        pickSelected();
    }
}
