/*
 * Shrinks an activity's content view to the part of the window the soft keyboard leaves visible,
 * and restores it when the keyboard closes. attach registers a global layout listener that holds
 * the only reference to the instance; on each layout pass it calls resizeContent, which acts only
 * when the visible height has changed. Call attach after setContentView, because the first child
 * of the content frame is the view that gets resized.
 */
package com.lantavan.common.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.lantavan.common.BaseActivity;

public class KeyboardAdjuster {
    private View contentView;
    private boolean translucent;
    private int lastVisibleHeight;
    private FrameLayout.LayoutParams contentParams;
    private boolean keyboardVisible;

    private KeyboardAdjuster(final Activity activity) {
        contentView = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        translucent = DeviceUtil.isTranslucentStatus(activity);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // When a BaseActivity has keyboard adjustment disabled, resizing runs only while
                // the keyboard is judged visible, so a shrunken view can still return to full
                // height.
                if((activity instanceof BaseActivity) && !((BaseActivity)activity).keyboardAdjustEnabled)
                {
                    if(keyboardVisible)
                    {
                        resizeContent();
                    }
                }
                else
                {
                    resizeContent();
                }
            }
        });
        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private void resizeContent() {
        int visibleHeight = getVisibleHeight();
        if (visibleHeight != lastVisibleHeight) {
            int totalHeight = ((ViewGroup) contentView.getParent()).getHeight();
            int keyboardHeight = totalHeight - visibleHeight;
            // A hidden part larger than a quarter of the parent counts as a keyboard. Example:
            // parent 1920 and visible 1100 give 820 > 480, so the height becomes 1100; visible
            // 1800 gives 120, so the height becomes 1920.
            if (keyboardHeight > totalHeight / 4) {
                keyboardVisible = true;
                contentParams.height = totalHeight - keyboardHeight;
            } else {
                keyboardVisible = false;
                contentParams.height = totalHeight;
            }
            contentView.requestLayout();
            lastVisibleHeight = visibleHeight;
        }
    }

    public static void attach(Activity activity) {
        new KeyboardAdjuster(activity);
    }

    private int getVisibleHeight() {
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        // With a translucent status bar the content starts at the top of the screen, so
        // rect.bottom is the visible height; otherwise the status bar offset held in rect.top is
        // subtracted.
        if (translucent) {
            return rect.bottom;
        } else {
            return rect.bottom - rect.top;
        }
    }
}
