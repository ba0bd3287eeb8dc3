// Stand-in for the AndroidPicker option picker (cn.qqtheme.framework.picker.OptionPicker): a bottom popup
// with a header (cancel, title, confirm) over a wheel of string items.
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

public class OptionPicker {

    private final String[] items;
    private final Dialog dialog;
    private final TextView cancelView;
    private final TextView titleView;
    private final TextView submitView;
    private final View topLine;
    private final NumberPicker wheel;
    private final int dividerHeight;
    private OnOptionPickListener pickListener;
    private OnWheelListener wheelListener;

    public OptionPicker(Activity activity, String[] items) {
        this.items = items;
        int padding = dp(activity, 12);
        cancelView = headerText(activity, "取消", padding);
        titleView = headerText(activity, "", padding);
        titleView.setGravity(Gravity.CENTER);
        submitView = headerText(activity, "确定", padding);
        LinearLayout header = new LinearLayout(activity);
        header.addView(cancelView);
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(submitView);
        topLine = new View(activity);
        topLine.setBackgroundColor(Color.LTGRAY);
        wheel = new NumberPicker(activity);
        wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        wheel.setMinValue(0);
        wheel.setDisplayedValues(items);
        wheel.setMaxValue(items.length - 1);
        dividerHeight = wheel.getSelectionDividerHeight();
        wheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (wheelListener != null) {
                    wheelListener.onWheeled(newVal, OptionPicker.this.items[newVal]);
                }
            }
        });
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(topLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        content.addView(wheel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                OptionPicker.this.onCancel();
            }
        });
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setGravity(Gravity.BOTTOM);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
    }

    private static TextView headerText(Activity activity, String text, int padding) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    private static int dp(Activity activity, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }

    /** Sets whether the wheel's selection lines show. */
    public void setLineVisible(boolean visible) {
        wheel.setSelectionDividerHeight(visible ? dividerHeight : 0);
    }

    /** Sets the wheel's text size in sp. */
    public void setTextSize(int size) {
        wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                wheel.getResources().getDisplayMetrics()));
    }

    /** Sets whether the wheel stops at its ends instead of wrapping around. */
    public void setCycleDisable(boolean cycleDisable) {
        wheel.setWrapSelectorWheel(!cycleDisable);
    }

    /** Sets the wheel's text color. */
    public void setTextColor(int color) {
        wheel.setTextColor(color);
    }

    /** Sets whether the line under the header shows. */
    public void setTopLineVisible(boolean visible) {
        topLine.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Sets the popup's window animation style. */
    public void setAnimationStyle(int animationStyle) {
        dialog.getWindow().setWindowAnimations(animationStyle);
    }

    /** Sets the cancel button's text color. */
    public void setCancelTextColor(int color) {
        cancelView.setTextColor(color);
    }

    /** Sets the confirm button's text color. */
    public void setSubmitTextColor(int color) {
        submitView.setTextColor(color);
    }

    /** Sets the title's text color. */
    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
    }

    /** Sets the cancel button's text size in sp. */
    public void setCancelTextSize(int size) {
        cancelView.setTextSize(size);
    }

    /** Sets the confirm button's text size in sp. */
    public void setSubmitTextSize(int size) {
        submitView.setTextSize(size);
    }

    /** Sets the title's text size in sp. */
    public void setTitleTextSize(int size) {
        titleView.setTextSize(size);
    }

    /** Selects the item on the wheel (when it is one of the items) and shows it as the title. */
    public void setSelectedItem(String item) {
        titleView.setText(item);
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(item)) {
                wheel.setValue(i);
                return;
            }
        }
    }

    /** Sets the listener told the item picked on confirm. */
    public void setOnOptionPickListener(OnOptionPickListener listener) {
        pickListener = listener;
    }

    /** Sets the listener told each item the wheel moves to. */
    public void setOnWheelListener(OnWheelListener listener) {
        wheelListener = listener;
    }

    /** Shows the popup at the bottom of the screen. */
    public void show() {
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** On cancel. */
    protected void onCancel() {
    }

    /** On confirm: picks the selected item. */
    public void onSubmit() {
        pickSelected();
    }

    /** Tells the pick listener the selected item and closes the popup. */
    protected void pickSelected() {
        int index = wheel.getValue();
        if (pickListener != null) {
            pickListener.onOptionPicked(index, items[index]);
        }
        dialog.dismiss();
    }

    /** Listener told the item picked on confirm. */
    public interface OnOptionPickListener {
        void onOptionPicked(int index, String item);
    }

    /** Listener told each item the wheel moves to. */
    public interface OnWheelListener {
        void onWheeled(int index, String item);
    }
}
