/*
 * Wraps any content view in the shared dialog frame and hands that frame to UiUtils.showDialog.
 * The frame's close icon is wired to dismiss the dialog that call returns.
 */
package cn.selvolio.mall.view;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.selvolio.mall.R;

import com.lantavan.common.util.UiUtils;

public class DialogUtils {
    public static Dialog createDialog(View view) {
        View dialogView = LayoutInflater.from(view.getContext()).inflate(R.layout.layout_base_dialog, null);
        final ImageView ivClose = (ImageView) dialogView.findViewById(R.id.iv_dialog_close);
        FrameLayout contentLayout = (FrameLayout) dialogView.findViewById(R.id.layout_dialog_content);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The content view must not already have a parent, or addView throws; it fills the frame's
        // width and wraps its height.
        contentLayout.addView(view, layoutParams);
        final Dialog dialog = UiUtils.showDialog(view.getContext(), dialogView);
        ivClose.setOnClickListener(new View.OnClickListener() { //点击"X"号可关闭dialog
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }
}
