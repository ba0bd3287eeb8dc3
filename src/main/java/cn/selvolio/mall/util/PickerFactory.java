/*
 * Builds a styled single-column string picker, preselects the given item, shows it and returns it,
 * so callers receive a picker that is already visible.
 */
package cn.selvolio.mall.util;

import android.app.Activity;

import cn.selvolio.mall.R;
import cn.qqtheme.framework.picker.OptionPicker;

import com.lantavan.common.view.picker.StringPicker;

/**
 * StringPicker工厂
 */
public class PickerFactory {

    public static OptionPicker createPicker(final Activity activity, String[] items, String selectedItem) {
        final OptionPicker picker = new StringPicker(activity, items);
        // Cycling is off, so the wheel stops at the first and last item.
        picker.setCycleDisable(true);
        picker.setAnimationStyle(R.style.dialogStyle);
        picker.setTopLineVisible(false);
        picker.setLineVisible(false);
        picker.setCancelTextColor(activity.getResources().getColor(R.color.tc2));
        picker.setCancelTextSize(16);
        picker.setTitleTextColor(activity.getResources().getColor(R.color.tc6));
        picker.setTitleTextSize(18);
        picker.setSubmitTextColor(activity.getResources().getColor(R.color.tc2));
        picker.setSubmitTextSize(16);
        picker.setTextColor(activity.getResources().getColor(R.color.tc1));
        picker.setTextSize(20);

        picker.setSelectedItem(selectedItem);
        picker.setOnWheelListener(new OptionPicker.OnWheelListener() {
            @Override
            public void onWheeled(int index, String item) {
                // Each wheel move marks the current item as selected, so the selection follows the
                // wheel before the user confirms.
                picker.setSelectedItem(item);
            }
        });
        // Shown here, before returning, so the caller only adds listeners to a picker already on
        // screen.
        picker.show();
        return picker;
    }
}
