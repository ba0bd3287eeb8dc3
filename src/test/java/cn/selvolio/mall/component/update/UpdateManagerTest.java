/*
 * Drives the update flow of the main screen end to end. mainScreen tells the test server which
 * version to offer, launches MainActivity and waits until the cached config carries that version.
 * download then taps the button in the offer dialog and waits for the installer intent. The tests
 * compare the APK written to disk with the bytes the server serves. Dialogs are found by their
 * visible text among all the dialogs Robolectric has recorded.
 */
package cn.selvolio.mall.component.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import cn.selvolio.mall.AppTestBase;
import cn.selvolio.mall.api.AppConfigRepository;
import cn.selvolio.mall.entity.AppConfig;
import cn.selvolio.mall.module.main.MainActivity;

import com.lantavan.common.util.HttpUtil;
import com.lantavan.common.util.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import okhttp3.Request;

/** The update check the main screen runs after the config: offer, download with resume, install. */
public class UpdateManagerTest extends AppTestBase {

    /** StoragePaths are fixed when first read, as on a device, while Robolectric gives every test a new external storage. */
    @Before
    public void keepTheExternalStorageTheAppPathsAreIn() {
        // Uses the parent of ROOT_DIR as the storage root, so each test writes the APK under the
        // paths StoragePaths has already fixed.
        ShadowEnvironment.setExternalStorageDirectory(new File(StoragePaths.ROOT_DIR).getParentFile().toPath());
    }

    public static Dialog dialogWith(String text) {
        // Returns the first recorded dialog that is still showing and contains the text, or null,
        // which tests use to assert that a dialog is absent.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && withText(dialog.getWindow().getDecorView(), text) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** Offers the version, launches the main screen and waits until it has checked the config. */
    static MainActivity mainScreen(String version) {
        server.setUpdateVersion(version);
        MainActivity main = launch(MainActivity.class);
        // Checking the version as well as non-null keeps a config cached by an earlier launch from
        // ending the wait before the newly offered one arrives.
        await(() -> AppConfigRepository.getInstance().getCachedConfig() != null
                && version.equals(AppConfigRepository.getInstance().getCachedConfig().update_info.version));
        return main;
    }

    static File apk(String version) {
        AppConfig.UpdateInfo info = new AppConfig.UpdateInfo();
        info.version = version;
        info.url = "https://www.market-backend.example/download/selvolio-" + version + ".apk";
        // Only version and url are filled in, which is enough to compute the local path
        // UpdateManager uses for that download.
        return new File(UpdateManager.getInstance().getApkPath(info));
    }

    static byte[] served(String version) throws Exception {
        // The server's bytes for the version are the reference that the downloaded file must
        // match.
        return HttpUtil.client().newCall(new Request.Builder().url(server.baseUrl() + "/download/selvolio-" + version + ".apk")
                .build()).execute().body().bytes();
    }

    /** Taps 好的，去下载 and returns the intent handed to the installer. */
    static Intent download(Dialog offer) {
        withText(offer.getWindow().getDecorView(), "好的，去下载").performClick();
        assertNotNull(dialogWith("正在下载新版本"));
        Intent[] install = new Intent[1];
        // Started intents are taken from the queue until one has ACTION_VIEW. The assignment
        // inside the condition keeps that intent for the checks that follow.
        await(() -> (install[0] = nextStartedActivity()) != null && Intent.ACTION_VIEW.equals(install[0].getAction()));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertNull(dialogWith("正在下载新版本"));
        return install[0];
    }

    @Test
    public void aNewerVersionIsOfferedAndItsApkDownloadedForTheInstaller() throws Exception {
        mainScreen("1.0.1");
        Dialog offer = dialogWith("发现新版本");
        assertNotNull(withText(offer.getWindow().getDecorView(), "首页改版，秒杀专区上线\n购物车结算更顺畅\n修复已知问题"));
        assertTrue(shadowOf(offer).isCancelable());
        assertNotNull(withText(offer.getWindow().getDecorView(), "不，谢谢"));
        Intent install = download(offer);
        assertTrue(install.getData().getPath().endsWith(apk("1.0.1").getName()));
        assertArrayEquals(served("1.0.1"), Files.readAllBytes(apk("1.0.1").toPath()));
    }

    @Test
    public void onlyAVersionNewerPartByPartIsOffered() {
        String[][] cases = {{"1.0.0", "no"}, {"0.9.12", "no"}, {"1.0", "no"}, {"0.10.0", "no"}, {"1.0.0.1", "yes"}, {"1.0.10", "yes"}};
        for (String[] c : cases) {
            // The screen is closed at once. An offer that appears is dismissed so the lookup for
            // the next case cannot find it again.
            mainScreen(c[0]).finish();
            Dialog offer = dialogWith("发现新版本");
            assertEquals(c[0], "yes".equals(c[1]), offer != null);
            if (offer != null) {
                offer.dismiss();
            }
        }
    }

    @Test
    public void aPartialFileIsResumedAndA416CountsAsDone() throws Exception {
        byte[] full = served("1.1.0");
        File file = apk("1.1.0");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 100-byte zero prefix acts as an interrupted download. The asserts below require
            // those bytes to survive and only bytes 100 onward to come from the server, so the
            // download resumes from the file's length.
            out.write(new byte[100]);
        }
        mainScreen("1.1.0");
        download(dialogWith("发现新版本"));
        byte[] resumed = Files.readAllBytes(file.toPath());
        assertEquals(full.length, resumed.length);
        assertArrayEquals(new byte[100], Arrays.copyOf(resumed, 100));
        assertArrayEquals(Arrays.copyOfRange(full, 100, full.length), Arrays.copyOfRange(resumed, 100, full.length));

        // The second launch finds the file already complete. Per the test name the server answers
        // 416 here, which must still end in the installer with the length unchanged.
        launch(MainActivity.class);
        await(() -> dialogWith("发现新版本") != null);
        download(dialogWith("发现新版本"));
        assertEquals(full.length, file.length());
    }

    @Test
    public void aForcedUpdateCannotBeDeclinedAndEndsTheScreen() {
        server.setUpdateForced(true);
        MainActivity main = mainScreen("2.0.0");
        Dialog offer = dialogWith("发现新版本");
        assertFalse(shadowOf(offer).isCancelable());
        // In a forced update the cancel text stays in the layout but is hidden, and the dialog
        // cannot be cancelled.
        assertEquals(View.GONE, withText(offer.getWindow().getDecorView(), "取消").getVisibility());
        download(offer);
        assertTrue(main.isFinishing());
    }
}
