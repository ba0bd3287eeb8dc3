/*
 * Robolectric tests of the SMS, password, register and social login flows, run against the base
 * class's `server`. An `Events` subscriber registered on the default EventBus records the login
 * flag of each AccountChangeEvent, so a test can check the exact sequence of login and logout
 * posts. `sendCode` fills the mobile, requests an SMS code and reads the issued code back from the
 * server; it must run before any code-based login, registration or phone binding. Each test begins
 * with `awaitGuest()` so it starts from a logged-out session.
 */
package cn.selvolio.mall.module.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.selvolio.mall.AppTestBase;
import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AccountManager;
import cn.selvolio.mall.entity.event.AccountChangeEvent;
import cn.sharesdk.framework.Platform;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginTest extends AppTestBase {

    /** Records the AccountChangeEvents the app posts. */
    public static class Events {
        /**
         * Holds one entry per event in posting order: true for a login, false for a logout. For
         * example, a QQ login, a logout and a second QQ login give [true, false, true].
         */
        public final List<Boolean> logins = new ArrayList<>();

        /**
         * EventBus finds this method by its onEvent name and calls it for each AccountChangeEvent
         * posted after registration.
         */
        public void onEvent(AccountChangeEvent event) {
            logins.add(event.isLogin);
        }
    }

    /**
     * Call this before the flow under test, because events posted before registration are not
     * recorded. SessionTest reuses it.
     */
    static Events events() {
        Events events = new Events();
        EventBus.getDefault().register(events);
        return events;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Types the mobile, taps 获取验证码 and returns the code the server issued. */
    static String sendCode(Activity activity, String mobile) {
        type(activity, R.id.edit_mobile, mobile);
        click(activity, R.id.tv_sendSms);
        // The wait needs both a stored code for this mobile on the server and a disabled send
        // button, which marks that the countdown has started. The second check keeps the test from
        // racing the UI update.
        await(() -> server.smsCode(mobile) != null && !activity.findViewById(R.id.tv_sendSms).isEnabled());
        awaitIdle();
        // The code is read again after the UI settles; this is the value the screen must be given.
        return server.smsCode(mobile);
    }

    static boolean loadingShown() {
        // Only Robolectric's most recent dialog is checked, so a dismissed loading dialog reads as
        // not shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void passwordLoginEndsLoggedInAndIsTheModeShownNextTime() {
        awaitGuest();
        Events events = events();
        LoginActivity login = launch(LoginActivity.class);
        // This button switches from SMS mode to password mode. The second launch below shows that
        // the chosen mode is remembered.
        click(login, R.id.btn_change_login);
        type(login, R.id.edit_mobile, MOBILE);
        type(login, R.id.edit_pwd, "secret123");
        click(login, R.id.btn_login);
        await(login::isFinishing);
        assertEquals(UID, AccountManager.getInstance().getUser().uid);
        assertEquals(Arrays.asList(true), events.logins);
        LoginActivity again = launch(LoginActivity.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.edit_pwd).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.layout_sms).getVisibility());
    }

    @Test
    public void codeLoginCountsDownAndEndsLoggedIn() {
        awaitGuest();
        Events events = events();
        LoginActivity login = launch(LoginActivity.class);
        String code = sendCode(login, MOBILE);
        assertFalse(loadingShown());
        TextView send = login.findViewById(R.id.tv_sendSms);
        idleFor(2000);
        // The label counts down in seconds. Two seconds in, the pattern accepts 50 to 58 to allow
        // for timing slack; after another sixty seconds the button is enabled again with the
        // resend label.
        assertTrue(send.getText().toString().matches("5[0-8]秒"));
        idleFor(60000);
        assertTrue(send.isEnabled());
        assertEquals("重发验证码", send.getText().toString());
        type(login, R.id.edit_verifycode, code);
        click(login, R.id.btn_login);
        await(login::isFinishing);
        assertEquals(UID, AccountManager.getInstance().getUser().uid);
        assertEquals(Arrays.asList(true), events.logins);
    }

    /**
     * The stand-in can't decrypt the password, so a wrong one can't be told from a right one: the
     * server's refusal of an unknown account takes the same path a wrong password's would.
     */
    @Test
    public void loginErrorsShowTheirMessageAndStay() {
        awaitGuest();
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.edit_mobile, "1380013800");
        click(login, R.id.btn_login);
        assertEquals("手机号码不正确", ShadowToast.getTextOfLatestToast());
        String code = sendCode(login, MOBILE);
        click(login, R.id.btn_login);
        assertEquals("验证码不能为空！", ShadowToast.getTextOfLatestToast());
        // Picks a code that always differs from the issued one: 000000, or 111111 if 000000 was
        // issued.
        type(login, R.id.edit_verifycode, code.equals("000000") ? "111111" : "000000");
        click(login, R.id.btn_login);
        awaitToast("验证码错误");
        // Switches to password mode and keeps the mobile that sendCode filled in.
        click(login, R.id.btn_change_login);
        type(login, R.id.edit_pwd, "");
        click(login, R.id.btn_login);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        // This number has no account on the server, so the refusal path is exercised.
        type(login, R.id.edit_mobile, "13900000000");
        type(login, R.id.edit_pwd, "secret123");
        click(login, R.id.btn_login);
        awaitToast("账号不存在");
        // The assertions run after a short pause, so a loading dialog still showing after the
        // toast would be caught.
        idleFor(100);
        assertFalse(loadingShown());
        assertFalse(login.isFinishing());
        assertFalse(AccountManager.getInstance().isLoggedIn());
    }

    @Test
    public void registerWithAnSmsCodeLogsTheNewUserInAndOpensTheAgreement() {
        awaitGuest();
        Events events = events();
        LoginActivity login = launch(LoginActivity.class);
        // The register link has no id used here, so it is found by its text.
        withText(login.getWindow().getDecorView(), "注册").performClick();
        RegisterActivity register = launch(RegisterActivity.class, nextStartedActivity());
        click(register, R.id.btn_agreement);
        assertEquals("https://shop.example/app-agreement", nextStartedActivity().getData().getQueryParameter("url"));
        String code = sendCode(register, "13912345678");
        // A code missing its first digit keeps the next button disabled; the full code enables it.
        type(register, R.id.edit_verifycode, code.substring(1));
        assertFalse(register.findViewById(R.id.btn_next).isEnabled());
        type(register, R.id.edit_verifycode, code);
        click(register, R.id.btn_next);
        await(register::isFinishing);
        // Finishing registration also finishes the login screen below it.
        assertTrue(login.isFinishing());
        String uid = AccountManager.getInstance().getUser().uid;
        assertEquals("13912345678", server.user(uid).getString("mobile"));
        assertEquals(Arrays.asList(true), events.logins);
    }

    @Test
    public void qqLoginBindsAPhoneOnceThenLogsInDirectly() {
        awaitGuest();
        Events events = events();
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.tv_qq_login);
        // With no phone bound yet, QQ login starts the bind screen with type "qq" and does not log
        // in.
        Intent started = awaitStarted();
        assertEquals(BindPhoneActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("qq", started.getStringExtra("type"));
        assertFalse(AccountManager.getInstance().isLoggedIn());
        BindPhoneActivity bind = launch(BindPhoneActivity.class, started);
        type(bind, R.id.edit_verifycode, sendCode(bind, "13700000001"));
        click(bind, R.id.btn_next);
        await(bind::isFinishing);
        assertTrue(login.isFinishing());
        String uid = AccountManager.getInstance().getUser().uid;
        assertEquals("13700000001", server.user(uid).getString("mobile"));

        // Passing null gives the false in the event list. The second QQ login then finds the bound
        // phone and finishes without starting another screen.
        AccountManager.getInstance().updateUserState(null);
        awaitGuest();
        LoginActivity again = launch(LoginActivity.class);
        click(again, R.id.tv_qq_login);
        await(again::isFinishing);
        assertEquals(uid, AccountManager.getInstance().getUser().uid);
        assertNull(nextStartedActivity());
        assertEquals(Arrays.asList(true, false, true), events.logins);
    }

    @Test
    public void wechatLoginShowsAFailureThenAsksToBindAPhone() {
        awaitGuest();
        LoginActivity login = launch(LoginActivity.class);
        // With next result 1 the click ends in the failure toast. With 2, the test only waits for
        // the loading dialog to close. The third click, with no result set, reaches the bind
        // screen with type "wx".
        Platform.setNextResultForTest(1);
        click(login, R.id.tv_wechat_login);
        awaitToast("登录失败");
        assertFalse(loadingShown());
        Platform.setNextResultForTest(2);
        click(login, R.id.tv_wechat_login);
        await(() -> !loadingShown());
        click(login, R.id.tv_wechat_login);
        Intent started = awaitStarted();
        assertEquals(BindPhoneActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("wx", started.getStringExtra("type"));
        assertFalse(loadingShown());
        assertFalse(login.isFinishing());
    }
}
