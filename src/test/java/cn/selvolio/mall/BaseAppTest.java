/*
 * Checks app start-up under Robolectric: the application the manifest creates is the BaseApp
 * singleton and opens a guest session, and the package's launcher intent resolves to
 * SplashActivity, which is set up with the AppTheme style.
 */
package cn.selvolio.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import cn.selvolio.mall.api.AccountManager;
import cn.selvolio.mall.module.splash.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class BaseAppTest extends AppTestBase {

    @Test
    public void manifestCreatesBaseAppWhichStartsAGuestSession() {
        assertSame(RuntimeEnvironment.getApplication(), BaseApp.getInstance());
        // awaitGuest waits for the guest session before the user is read; a guest is expected to
        // hold a secret but an empty uid.
        awaitGuest();
        assertNotNull(AccountManager.getInstance().getUser().secret);
        assertTrue(TextUtils.isEmpty(AccountManager.getInstance().getUser().uid));
    }

    @Test
    public void launcherStartsTheSplashUnderTheAppTheme() throws Exception {
        grantPermissions();
        Application app = RuntimeEnvironment.getApplication();
        // The intent comes from the package manager, so the assertion below checks the manifest's
        // launcher entry rather than a class chosen by the test.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertEquals(R.style.AppTheme, (int) shadowOf(splash).callGetThemeResId());
    }
}
