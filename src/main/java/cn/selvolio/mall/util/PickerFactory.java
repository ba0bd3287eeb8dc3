package cn.selvolio.mall.util;

import android.app.Activity;

import cn.selvolio.mall.R;
import cn.qqtheme.framework.picker.a_2;

import com.lantavan.common.view.picker.StringPicker;

/**
 * StringPicker工厂
 */
public class PickerFactory {

    public static a_2 createPicker(final Activity activity, String[] items, String selectedItem) {
        final a_2 picker = new StringPicker(activity, items);
        picker.c(true);
        picker.d(R.style.dialogStyle);
        picker.d(false);
        picker.b(false);
        picker.e(activity.getResources().getColor(R.color.tc2));
        picker.h(16);
        picker.g(activity.getResources().getColor(R.color.tc6));
        picker.j(18);
        picker.f(activity.getResources().getColor(R.color.tc2));
        picker.i(16);
        picker.c(activity.getResources().getColor(R.color.tc1));
        picker.b(20);

        picker.a(selectedItem);
        picker.a(selectedItem);
        picker.a(new a_2.b_2() {
            @Override
            public void a(int index, String item) {
                picker.a(item);
            }
        });
        picker.l();
        return picker;
    }
}
