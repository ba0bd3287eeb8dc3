// Stand-in for the AndroidPicker option picker (cn.qqtheme.framework.picker, obfuscated as a_2): a bottom
// popup with a header (cancel, title, confirm) over a wheel of string items. Keeps the callers' names.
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

public class a_2 {

    private final String[] items;
    private final Dialog dialog;
    private final TextView cancelView;
    private final TextView titleView;
    private final TextView submitView;
    private final View topLine;
    private final NumberPicker wheel;
    private final int dividerHeight;
    private a_3 pickListener;
    private b_2 wheelListener;

    public a_2(Activity activity, String[] items) {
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
                    wheelListener.a(newVal, a_2.this.items[newVal]);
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
                m();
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
                n();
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
    public void b(boolean visible) {
        wheel.setSelectionDividerHeight(visible ? dividerHeight : 0);
    }

    /** Sets the wheel's text size in sp. */
    public void b(int size) {
        wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                wheel.getResources().getDisplayMetrics()));
    }

    /** Sets whether the wheel stops at its ends instead of wrapping around. */
    public void c(boolean cycleDisable) {
        wheel.setWrapSelectorWheel(!cycleDisable);
    }

    /** Sets the wheel's text color. */
    public void c(int color) {
        wheel.setTextColor(color);
    }

    /** Sets whether the line under the header shows. */
    public void d(boolean visible) {
        topLine.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Sets the popup's window animation style. */
    public void d(int animationStyle) {
        dialog.getWindow().setWindowAnimations(animationStyle);
    }

    /** Sets the cancel button's text color. */
    public void e(int color) {
        cancelView.setTextColor(color);
    }

    /** Sets the confirm button's text color. */
    public void f(int color) {
        submitView.setTextColor(color);
    }

    /** Sets the title's text color. */
    public void g(int color) {
        titleView.setTextColor(color);
    }

    /** Sets the cancel button's text size in sp. */
    public void h(int size) {
        cancelView.setTextSize(size);
    }

    /** Sets the confirm button's text size in sp. */
    public void i(int size) {
        submitView.setTextSize(size);
    }

    /** Sets the title's text size in sp. */
    public void j(int size) {
        titleView.setTextSize(size);
    }

    /** Selects the item on the wheel (when it is one of the items) and shows it as the title. */
    public void a(String item) {
        titleView.setText(item);
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(item)) {
                wheel.setValue(i);
                return;
            }
        }
    }

    /** Sets the listener told the item picked on confirm. */
    public void a(a_3 listener) {
        pickListener = listener;
    }

    /** Sets the listener told each item the wheel moves to. */
    public void a(b_2 listener) {
        wheelListener = listener;
    }

    /** Shows the popup at the bottom of the screen. */
    public void l() {
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** On cancel. */
    protected void m() {
    }

    /** On confirm: picks the selected item. */
    public void n() {
        o();
    }

    /** Tells the pick listener the selected item and closes the popup. */
    protected void o() {
        int index = wheel.getValue();
        if (pickListener != null) {
            pickListener.a(index, items[index]);
        }
        dialog.dismiss();
    }

    /** Listener told the item picked on confirm. */
    public interface a_3 {
        void a(int index, String item);
    }

    /** Listener told each item the wheel moves to. */
    public interface b_2 {
        void a(int index, String item);
    }
}
