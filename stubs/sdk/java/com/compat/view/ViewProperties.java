// Stand-in for a small view-property compat helper (com.compat.view.ViewProperties): hands the values on
// to the View setters.
package com.compat.view;

import android.view.View;

public class ViewProperties {

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public static void setTranslationX(View view, float translationX) {
        view.setTranslationX(translationX);
    }
}
