/*
 * Covers the splash screen's ways on to MainActivity: waiting for the app config, showing a cached
 * launch ad with its timer and link, retrying failed requests, and the no-network dialog. Before
 * each test the ad image file is deleted and permissions are granted, so an ad shows only through
 * launchWithCachedAd, which fetches the config and waits for the ad download before launching.
 * Network failures come from cutServer, which points the http.base.override property at a local
 * port where nothing listens; the retry test later points it back at the server's base URL.
 */
package cn.selvolio.mall.module.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import cn.selvolio.mall.AppTestBase;
import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AppConfigRepository;
import cn.selvolio.mall.entity.AppConfig;
import cn.selvolio.mall.module.main.MainActivity;

import com.lantavan.common.presenter.ChainedCallback;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;

public class SplashActivityTest extends AppTestBase {

    private static final String AD_URL = "https://img.shop.example/ad/launch.png";
    private static final String AD_LINK = "https://wx.shop.example/home/hmall/activity?activityId=k1";
    /**
     * The path comes from the ad URL, so the deletion and the size checks apply to the file the
     * repository writes.
     */
    private final File adFile = new File(AppConfigRepository.getAdImagePath(AD_URL));

    @Before
    public void noCachedAd() {
        adFile.delete();
        grantPermissions();
    }

    @Test
    public void goesToMainOnceTheConfigArrivesAndFetchesTheAd() {
        launch(SplashActivity.class);
        await(() -> AppConfigRepository.getInstance().getCachedConfig() != null);
        assertNull(nextStartedActivity());
        // The config has arrived but MainActivity has not started yet; it starts within the next
        // 300 ms.
        idleFor(300);
        assertMain(nextStartedActivity());
        // The ad download continues after MainActivity starts; it is done once the file has bytes
        // and isDownloadingAd is false.
        await(() -> adFile.length() > 0 && !AppConfigRepository.getInstance().isDownloadingAd());
    }

    @Test
    public void showsTheCachedAdForItsDurationWithSkip() {
        SplashActivity splash = launchWithCachedAd();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btnAd).getVisibility());
        // The ad lasts 3000 ms: nothing has started at 2900 ms, and by 3000 ms MainActivity has
        // started and the splash is finishing.
        idleFor(2900);
        assertNull(nextStartedActivity());
        idleFor(100);
        assertMain(nextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void tappingTheAdOpensMainThenTheLink() {
        SplashActivity splash = launchWithCachedAd();
        // One click starts two activities, the link's screen and MainActivity, and the link
        // travels as the url query parameter of the first intent's data.
        splash.findViewById(R.id.adView).performClick();
        // the latest start first
        assertEquals(AD_LINK, nextStartedActivity().getData().getQueryParameter("url"));
        assertMain(nextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void retriesEveryThreeSecondsWhileTheNetworkIsUp() throws Exception {
        awaitGuest();
        cutServer();
        launch(SplashActivity.class);
        awaitToast("网络请求失败，正在重试...");
        // The property is restored while the retry timer runs. There is no config at 2900 ms, and
        // one is fetched after the retry at 3000 ms.
        System.setProperty("http.base.override", server.baseUrl());
        idleFor(2900);
        assertNull(AppConfigRepository.getInstance().getCachedConfig());
        idleFor(100);
        await(() -> AppConfigRepository.getInstance().getCachedConfig() != null);
        idleFor(300);
        assertMain(nextStartedActivity());
    }

    @Test
    public void offersSettingsOrExitWithTheNetworkDown() throws Exception {
        awaitGuest();
        cutServer();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the splash shows a dialog instead of retrying.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity splash = launch(SplashActivity.class);
        Dialog first = awaitDialog(null);
        assertEquals("网络连接异常，请检查网络配置", ((TextView) first.findViewById(R.id.tv_confirm_msg)).getText().toString());
        first.findViewById(R.id.btn_confirm_right).performClick();

        // The right-hand button starts system settings for a result, and returning result 0 brings
        // up a new dialog whose left-hand button finishes the splash.
        ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_SETTINGS, settings.intent.getAction());
        shadowOf(splash).receiveResult(settings.intent, 0, null);
        Dialog again = awaitDialog(first);
        again.findViewById(R.id.btn_confirm_left).performClick();
        assertTrue(splash.isFinishing());
    }

    /** Caches the config and its ad image as a first start does, then starts the splash again. */
    private SplashActivity launchWithCachedAd() {
        AppConfigRepository.getInstance().fetchConfig(new ChainedCallback<AppConfig>());
        await(() -> adFile.length() > 0 && !AppConfigRepository.getInstance().isDownloadingAd());
        SplashActivity splash = launch(SplashActivity.class);
        View adView = splash.findViewById(R.id.adView);
        // Idling inside the polled condition lets the splash's delayed work run until the ad view
        // turns visible; by then no activity has started.
        await(() -> {
            idleFor(50);
            return adView.getVisibility() == View.VISIBLE;
        });
        assertNull(nextStartedActivity());
        return splash;
    }

    /** Points the app at a port where nothing listens. */
    private static void cutServer() throws Exception {
        // Binding port 0 takes a free port from the system, and closing the socket leaves that
        // port with no listener, so connections to it fail.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        System.setProperty("http.base.override", "http://127.0.0.1:" + socket.getLocalPort());
    }

    private static Dialog awaitDialog(Dialog previous) {
        // Waits for a showing dialog other than previous; pass null when waiting for the first
        // one.
        await(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void assertMain(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }
}
