/*
 * Robolectric tests of the session lifecycle: a guest counts as logged out, a revoked token on a
 * login-required screen leads to login, a refresh keeps the session, and logout closes
 * login-required screens. They reuse LoginTest.Events to check which login flags
 * AccountChangeEvent posts. They compare the user's token before and after to check that the
 * session replacing a lost login carries a new token.
 */
package cn.selvolio.mall.module.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import cn.selvolio.mall.AppTestBase;
import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AccountManager;
import cn.selvolio.mall.entity.User;
import cn.selvolio.mall.module.user.address.MyAddressActivity;

import com.lantavan.common.presenter.ChainedCallback;
import com.push.PushAgent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The guest session, the token events and logout. */
public class SessionTest extends AppTestBase {

    private static void assertLoginStarted() {
        // Checks that the next started activity is LoginActivity.
        assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void aGuestCountsAsLoggedOutAndIsAskedToLogIn() {
        awaitGuest();
        assertFalse(AccountManager.getInstance().isLoggedIn());
        // Only create() is run, and the login-required address screen has already finished itself
        // by then for a guest.
        MyAddressActivity address = Robolectric.buildActivity(MyAddressActivity.class).create().get();
        assertTrue(address.isFinishing());
        SettingActivity setting = launch(SettingActivity.class);
        // For a guest, the settings screen hides logout and shows a prompt dialog whose right
        // button starts login.
        assertEquals(View.GONE, setting.findViewById(R.id.btn_logout).getVisibility());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull(withText(prompt.getWindow().getDecorView(), "您还没有登录，请先登录"));
        prompt.findViewById(R.id.btn_confirm_right).performClick();
        assertLoginStarted();
    }

    @Test
    public void anUnknownTokenOnALoginRequiredScreenLeadsToLogin() {
        login();
        String token = AccountManager.getInstance().getUser().token;
        LoginTest.Events events = LoginTest.events();
        // Revoking server sessions makes the saved token unknown. Opening the address screen
        // afterwards is what leads to the single false event and the login screen.
        server.revokeSessions();
        MyAddressActivity address = launch(MyAddressActivity.class);
        await(address::isFinishing);
        assertLoginStarted();
        assertFalse(AccountManager.getInstance().isLoggedIn());
        // The token changes even though the user is now logged out.
        assertNotEquals(token, AccountManager.getInstance().getUser().token);
        assertEquals(Arrays.asList(false), events.logins);
    }

    @Test
    public void aRefreshedSessionStaysLoggedIn() {
        login();
        LoginTest.Events events = LoginTest.events();
        MyAddressActivity address = launch(MyAddressActivity.class);
        List<User> refreshed = new ArrayList<>();
        AccountManager.getInstance().refreshUser(new ChainedCallback<User>() {
            @Override
            public void onSuccess(User user) {
                refreshed.add(user);
            }
        });
        await(() -> !refreshed.isEmpty());
        // The checks run after the refresh callback has fired and the main looper is idle.
        awaitIdle();
        assertTrue(AccountManager.getInstance().isLoggedIn());
        assertEquals(UID, AccountManager.getInstance().getUser().uid);
        assertFalse(events.logins.contains(false));
        assertFalse(address.isFinishing());
        // After the refresh, the push alias is still bound to the user id.
        assertEquals(UID, PushAgent.getAlias(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void logoutEndsLoggedOutAndClosesLoginRequiredScreens() {
        login();
        String token = AccountManager.getInstance().getUser().token;
        LoginTest.Events events = LoginTest.events();
        MyAddressActivity address = launch(MyAddressActivity.class);
        SettingActivity setting = launch(SettingActivity.class);
        setting.findViewById(R.id.btn_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_right).performClick();
        await(setting::isFinishing);
        assertFalse(AccountManager.getInstance().isLoggedIn());
        assertEquals(Arrays.asList(false), events.logins);
        assertTrue(address.isFinishing());
        assertLoginStarted();
        awaitToast("已退出登录");
        awaitGuest();
        // After logout the session holds a different token and the push alias is gone, while the
        // login screen refills the last mobile used.
        assertNotEquals(token, AccountManager.getInstance().getUser().token);
        assertNull(PushAgent.getAlias(RuntimeEnvironment.getApplication()));
        LoginActivity login = launch(LoginActivity.class);
        assertEquals(MOBILE, text(login, R.id.edit_mobile));
    }
}
