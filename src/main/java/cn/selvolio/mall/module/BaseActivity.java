/*
 * Mall-wide activity base that styles the inherited title bar and status bar, keeps pages that
 * need login away from logged-out users, and answers EventBus account and token events by sending
 * the user to the login screen. Each instance registers on the default EventBus in onCreate and
 * unregisters in onDestroy, so the onEvent handlers only run while it exists. The static
 * loginPromptPending is shared by every screen: isPageValid sets it, onPause clears it, and
 * onResume shows a login dialog when it is set. Back navigation from a screen that is the task
 * root first opens MainActivity.
 */
package cn.selvolio.mall.module;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.greenrobot.event.EventBus;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AccountManager;
import cn.selvolio.mall.api.MallRepository;
import cn.selvolio.mall.entity.User;
import cn.selvolio.mall.entity.event.AccountChangeEvent;
import cn.selvolio.mall.module.main.MainActivity;
import cn.selvolio.mall.module.splash.SplashActivity;
import cn.selvolio.mall.module.user.LoginActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantavan.common.entity.event.TokenEmptyEvent;
import com.lantavan.common.entity.event.TokenExpiredEvent;
import com.lantavan.common.util.LibraryGate;
import com.lantavan.common.util.UiUtils;

public abstract class BaseActivity extends com.lantavan.common.BaseActivity {

    /**
     * 需要登录的页面在未登录时置位，回到前台时显示登录提示对话框
     */
    public static boolean loginPromptPending;

    @Override
    protected void createTitleBar() {
        super.createTitleBar();

        titleBar.setBackgroundResource(R.color.bc1);
        titleBar.setLeftImageResource(R.mipmap.ic_back_dark);
        titleBar.setLeftTextColor(getResources().getColor(R.color.tc1));
        titleBar.setActionTextColor(getResources().getColor(R.color.tc1));
        titleBar.setTitleColor(getResources().getColor(R.color.tc1));

        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The main screen is opened before finishing, so leaving an entry screen that is
                // the task root lands on MainActivity rather than emptying the task.
                openMainIfTaskRoot();
                finish();
            }
        });
        titleBar.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.divider_line_thickness));
        titleBar.setDividerColor(R.color.dc1);
    }

    @Override
    protected void createStatusBarView() {
        super.createStatusBarView();
        statusBarView.setBackgroundResource(R.color.bc4);
    }

    @Override
    protected boolean isStatusBarTranslucent() {
        return true;
    }

    @Override
    protected boolean isPageValid() {
        // A page is valid unless it needs login and no one is logged in; in that case the shared
        // flag is raised so the next onResume of a BaseActivity shows the login prompt.
        if (needsLogin() && !AccountManager.getInstance().isLoggedIn()) {
            loginPromptPending = true;
            return false;
        }
        return true;
    }

    /**
     * Every page needs login by default; subclasses return false to stay open for guests, as
     * WebViewActivity does unless told otherwise.
     */
    protected boolean needsLogin() {
        return true;
    }

    @Override
    public void onBackPressed() {
        openMainIfTaskRoot();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // The splash and login screens do not start locating; every other screen asks the
        // repository to start on creation.
        if (!(this instanceof SplashActivity) && !(this instanceof LoginActivity)) {
            MallRepository.getInstance().startLocating(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy keeps events from reaching an activity that is
        // being torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEvent(AccountChangeEvent event) {
        // Only a logout acts here, and only on pages that need login; a login event, or a page
        // open to guests, leaves the screen as it is.
        if (!event.isLogin && needsLogin()) {
            startLoginActivity();
            finish();
        }
    }

    /**
     * 用户未登录拦截事件
     */
    public void onEvent(TokenEmptyEvent event) {
        // The event data becomes a User only when it is a JSONObject; any other value passes null
        // to updateUserState.
        User user = event.data instanceof JSONObject
                ? JSON.parseObject(event.data.toString(), User.class)
                : null;

        AccountManager.getInstance().updateUserState(user);

        if (needsLogin()) {
            startLoginActivity();
            finish();
        }
    }

    /**
     * Token过期时触发的全局事件
     */
    public void onEvent(TokenExpiredEvent event) {
        // Shows the server's message first, then follows the same path as the empty-token case.
        UiUtils.showToast(this, event.response.msg);
        User user = event.response.data instanceof JSONObject
                ? JSON.parseObject(event.response.data.toString(), User.class)
                : null;
        AccountManager.getInstance().updateUserState(user);

        if (needsLogin()) {
            startLoginActivity();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LibraryGate.release(this);
        // Because the flag is cleared on every pause, only a flag raised after the last pause
        // reaches the next onResume.
        loginPromptPending = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LibraryGate.setUp(this);

        // Confirming opens the login screen, and any dismissal clears the flag so the prompt is
        // not shown again on the next resume.
        if (loginPromptPending) {
            UiUtils.showConfirmDialog(this, "登录提示", "您还没有登录，请先登录",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startLoginActivity();
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    loginPromptPending = false;
                }
            });
        }
    }

    /**
     * 外部入口，需要打开 MainActivity
     *
     * @return true - 需要
     */
    public boolean openMainIfTaskRoot() {
        // For example, a detail screen launched from outside the app as the only activity in its
        // task opens MainActivity and returns true; MainActivity itself, or any screen with others
        // below it, returns false.
        if (isTaskRoot() && !(this instanceof MainActivity)) {
            startActivity(new Intent(this, MainActivity.class));
            return true;
        }

        return false;
    }

    protected void startLoginActivity() {
        // CLEAR_TOP reuses an existing LoginActivity in the task and finishes the screens above
        // it, instead of stacking a second login screen.
        startActivity(new Intent(this, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
