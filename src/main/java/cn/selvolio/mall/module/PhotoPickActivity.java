/*
 * Photo picker screen that wraps its base context with CalligraphyContextWrapper and restyles the
 * inherited title bar with the bc4 background and tc0 text colours. Its back action only finishes
 * the screen, and the status bar is not translucent, unlike the mall's BaseActivity screens.
 */
package cn.selvolio.mall.module;

import android.content.Context;
import android.view.View;

import cn.selvolio.mall.R;

import com.lantavan.common.view.photopick.BasePhotoPickActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PhotoPickActivity extends BasePhotoPickActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void createTitleBar() {
        super.createTitleBar();
        titleBar.setBackgroundResource(R.color.bc4);
        titleBar.setLeftTextColor(getResources().getColor(R.color.tc0));
        titleBar.setActionTextColor(getResources().getColor(R.color.tc0));
        titleBar.setTitleColor(getResources().getColor(R.color.tc0));
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only closes the picker; there is no fallback to the main screen here.
                finish();
            }
        });
    }

    @Override
    protected boolean isStatusBarTranslucent() {
        return false;
    }
}
