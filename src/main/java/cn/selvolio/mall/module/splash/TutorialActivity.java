/*
 * Sets up the shared library's tutorial screen with three pages and opens MainActivity when it
 * ends. createConfig supplies each page's colors, images and headings. onTutorialCreate sets the
 * window, orientation and bottom-layout options, and onTutorialReady wires the bottom layout's
 * button to finishTutorial. The finishTutorial override starts MainActivity before handing over to
 * the library's own finishing.
 */
package cn.selvolio.mall.module.splash;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import cn.selvolio.mall.R;
import cn.selvolio.mall.module.main.MainActivity;

import com.lantavan.common.util.DeviceUtils;
import com.lantavan.common.util.DeviceUtil;
import com.lantavan.common.view.tutorial.TutorialConfig;

/**
 * 关于 APP 的教程
 */
public class TutorialActivity extends com.lantavan.common.view.tutorial.TutorialActivity {
    /**
     * Passed to TutorialConfig; the background, image and heading arrays below each hold one entry
     * per page.
     */
    private final int pageCount = 3;

    @Override
    protected TutorialConfig createConfig() {
        TutorialConfig config = new TutorialConfig(pageCount);

        // All pages share the bc1 background.
        config.setBackgroundColors(new int[]{R.color.bc1, R.color.bc1, R.color.bc1});

        config.setImages(new int[]{
                R.mipmap.ic_launcher,
                R.mipmap.ic_launcher,
                R.mipmap.ic_launcher,
        });

        // Each heading uses a newline to split into two lines.
        config.setHeadings(new String[]{
                "搜索空余车位\n不再盲目寻找",
                "一键预约停车\n车位为您保留",
                "线上自动支付\n停车无需等待"
        });

        config.setHeadingColors(new int[]{
                R.color.tc0, R.color.tc0, R.color.tc0, R.color.tc0
        });
        // Headings are set to size 28.
        config.setHeadingSizes(new int[]{28, 28, 28, 28});

        config.setDefaultBackground(R.color.bc4);
        config.setDefaultColor(R.color.tc7);

        return config;
    }

    @Override
    protected void onTutorialCreate(Bundle savedInstanceState) {
        DeviceUtil.setStatusBarTransparent(this, false);
        DeviceUtil.setNavigationBarTransparent(this, true);

        if (DeviceUtils.shouldTranslucentStatus()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // NOSENSOR ignores the physical rotation of the device.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setStyle(0);
        setMode(2);
        setCustomLayout(R.layout.layout_tutorial_bottom);
        setSkippable(false);
    }

    @Override
    protected void onTutorialReady() {
        // btn_go comes from layout_tutorial_bottom, which was set in onTutorialCreate. Tapping it
        // goes through the finishTutorial override below, so MainActivity is opened.
        findViewById(R.id.btn_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTutorial();
            }
        });
    }

    @Override
    protected void finishTutorial() {
        // MainActivity is started before super so the next screen is requested before the library
        // finishes this one.
        startActivity(new Intent(this, MainActivity.class));
        super.finishTutorial();
    }
}
