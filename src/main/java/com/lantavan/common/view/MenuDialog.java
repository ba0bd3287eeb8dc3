package com.lantavan.common.view;

import android.app.Activity;
import android.app.Dialog;

/**
 * Dialog for menus that slide in from the bottom (themes menuDialog / menuDialog_keypad).
 */
public class MenuDialog extends Dialog {

    public MenuDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
        setOwnerActivity(activity);
    }
}
