/*
 * Base activity that can wrap each page in a layout it builds itself, with a title bar or a
 * status-bar spacer above a content frame, and routes setContentView into that frame. It also
 * turns VIEW-intent query parameters into extras and hides the soft keyboard on touches outside
 * the focused EditText. onCreate applies status-bar and orientation settings, then either returns
 * early while PermissionHelper handles a permission request or calls initActivity. initActivity
 * runs parseIntentParams, initContainer, initViews and onInitData in that order. Subclasses shape
 * the wrapper by overriding hasTitleBar, shouldWrapLayout, needsStatusBarSpace and
 * isStatusBarTranslucent.
 */
package com.lantavan.common;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lantavan.common.util.DeviceUtil;
import com.lantavan.common.util.DeviceUtils;
import com.lantavan.common.util.KeyboardAdjuster;
import com.lantavan.common.util.Permission;
import com.lantavan.common.util.PermissionHelper;
import com.lantavan.common.util.UiUtils;
import com.lantavan.common.util.UriUtils;
import com.lantavan.common.view.TitleBar;

import java.util.Set;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * rootLayout and contentFrame are created only when needsWrapper() is true during
     * initContainer; otherwise they stay null and the getters fall back to the window's decor
     * view.
     */
    private RelativeLayout rootLayout;
    private FrameLayout contentFrame;
    protected TitleBar titleBar;
    protected View statusBarView;
    protected Bundle savedState;
    protected PermissionHelper permissionHelper;
    /**
     * Set to true in onResume and back to false in onPause, so it reflects whether the activity is
     * between those two callbacks.
     */
    public boolean resumed;
    public boolean keyboardAdjustEnabled = true;

    /**
     * Returns true only when the focused view is an EditText and the touch point is not strictly
     * inside its bounds; a null or non-EditText focus gives false, so the keyboard is left alone.
     * For example, an EditText with left 100 and width 200 has right 300, so a touch at x = 300
     * counts as outside because the comparisons are exclusive.
     */
    private boolean isTouchOutsideEditText(View view, MotionEvent event) {
        if (view != null && view instanceof EditText) {
            int[] location = new int[]{0, 0};
            view.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();
            return !(event.getX() > left) || !(event.getX() < right) || !(event.getY() > top) || !(event
                    .getY() < bottom);
        }

        return false;
    }

    /**
     * The title bar takes precedence over the status-bar spacer, and both carry the id
     * R.id.titlebar. Either way the content frame's BELOW rule anchors under whichever one was
     * added. If neither was added, the rule has no sibling to anchor to and the frame starts at
     * the top.
     */
    private void initContainer() {
        if (needsWrapper()) {
            rootLayout = new RelativeLayout(this);

            if (hasTitleBar()) {
                createTitleBar();
                rootLayout.addView(titleBar);
            } else if (needsStatusBarSpace() && DeviceUtils.isImmersiveSupported()) {
                createStatusBarView();
                rootLayout.addView(statusBarView);
            }

            contentFrame = new FrameLayout(this);
            contentFrame.setId(R.id.content);
            RelativeLayout.LayoutParams layoutLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutLp.addRule(RelativeLayout.BELOW, R.id.titlebar);
            rootLayout.addView(contentFrame, layoutLp);

            // The bottom divider is pinned to the parent's bottom and is twice the
            // divider_line_thickness dimension tall.
            if (DeviceUtil.hasNavigationBar(this)) {
                // add bottom divider
                RelativeLayout.LayoutParams dividerLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelOffset(R.dimen.divider_line_thickness) * 2);
                dividerLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                View bottomDivider = LayoutInflater.from(this).inflate(R.layout.common_divider, null);
                rootLayout.addView(bottomDivider, dividerLp);
            }

            // Uses the (View, LayoutParams) overload, which is not overridden here, so rootLayout
            // goes to the window itself instead of being nested inside contentFrame by the
            // overridden setContentView(View).
            setContentView(rootLayout, new FrameLayout.LayoutParams(FrameLayout
                    .LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // KeyboardAdjuster is attached only when the status bar is translucent and the
            // window's soft input mode includes the adjustResize bit.
            if (DeviceUtil.isTranslucentStatus(this) && (getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) != 0) {
                KeyboardAdjuster.attach(this);
            }
        }
    }

    private boolean needsWrapper() {
        // && binds tighter than ||, so a title bar forces the wrapper even without immersive
        // support. Because the getters and setContentView call this again later, overrides must
        // keep returning the same answers they gave during initContainer, or contentFrame may be
        // null.
        return hasTitleBar() || shouldWrapLayout() && DeviceUtils.isImmersiveSupported();
    }

    /**
     * Only ACTION_VIEW intents with a data URI are parsed, and each query parameter is copied into
     * the current intent's extras. For example, ?id=7&edit=true gives "id" as the String "7" and
     * "edit" as the boolean true. Values such as "TRUE" stay Strings because the comparison is
     * case-sensitive.
     */
    protected void parseIntentParams() {
        Uri uri = getIntent().getData();

        if ((uri != null && Intent.ACTION_VIEW.equals(getIntent().getAction()))) {
            Set<String> params = UriUtils.getQueryParameterNames(uri);

            if (params != null) {
                for (String key : params) {
                    String value = uri.getQueryParameter(key);

                    if (!"true".equals(value) && !"false".equals(value)) {
                        getIntent().putExtra(key, value);
                    } else {
                        getIntent().putExtra(key, Boolean.parseBoolean(value));
                    }
                }
            }
        }
    }

    public ViewGroup getContentView() {
        if (needsWrapper()) {
            return contentFrame;
        } else {
            return (ViewGroup) getWindow().getDecorView();
        }
    }

    public ViewGroup getRootLayout() {
        if (needsWrapper()) {
            return rootLayout;
        } else {
            return (ViewGroup) getWindow().getDecorView();
        }
    }

    protected boolean shouldWrapLayout() {
        return true;
    }

    /**
     * With bypass true, this calls the superclass directly and skips the FLAG_ACTIVITY_SINGLE_TOP
     * override below; with false, it goes through this class's and any subclass's startActivity.
     */
    public void startActivityBypass(Intent intent, boolean bypass) {
        if (bypass) {
            super.startActivity(intent);
        } else {
            this.startActivity(intent);
        }
    }

    protected abstract void initViews();

    protected boolean hasTitleBar() {
        return true;
    }

    /**
     * Inflates with no parent and hands the view to setContentView(View), so layout resources also
     * end up inside contentFrame when wrapping.
     */
    @Override
    public void setContentView(int layoutResID) {
        setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        // When wrapping, contentFrame exists only after initContainer, so subclasses must call
        // this from initViews or later, never before initActivity has run. Any earlier content is
        // replaced.
        if (needsWrapper()) {
            contentFrame.removeAllViews();
            contentFrame.addView(view);
        } else {
            super.setContentView(view);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Adds SINGLE_TOP to the caller's intent object, so starting the activity already on top
        // reuses it through onNewIntent instead of stacking a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN triggers the check, and the event is still dispatched afterward, so
        // hiding the keyboard never consumes the touch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();

            if (isTouchOutsideEditText(view, ev)) {
                UiUtils.hideSoftInput(this);
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void finish() {
        // Dismisses any loading dialog before finishing; the title bar's back button and an
        // invalid page in initActivity both reach this path.
        UiUtils.dismissLoadingDialog(this);
        super.finish();
    }

    protected void createTitleBar() {
        titleBar = new TitleBar(this);
        titleBar.setId(R.id.titlebar);
        titleBar.setLeftImageResource(R.mipmap.ic_back);
        // The title bar's immersive mode follows whether the status bar is currently translucent.
        titleBar.setImmersive(DeviceUtil.isTranslucentStatus(this));
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * The spacer is exactly the status bar's height and reuses R.id.titlebar, so the content frame
     * lays out below it just as it would below a title bar.
     */
    protected void createStatusBarView() {
        statusBarView = new View(this);
        RelativeLayout.LayoutParams params = new RelativeLayout
                .LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DeviceUtil.getStatusBarHeight());
        statusBarView.setLayoutParams(params);
        statusBarView.setId(R.id.titlebar);
    }

    protected boolean needsStatusBarSpace() {
        return true;
    }

    protected boolean isStatusBarTranslucent() {
        return false;
    }

    protected boolean isPageValid() {
        return true;
    }

    protected Permission[] getRequiredPermissions() {
        return null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored so onInitData receives the same bundle even when initActivity runs later, after
        // the permission flow.
        savedState = savedInstanceState;

        // Status-bar translucency and icon colour are applied before super.onCreate. Any exception
        // from locking portrait orientation is swallowed so that creation continues.
        if (shouldWrapLayout()) {
            DeviceUtil.setTranslucentStatus(this, isStatusBarTranslucent());
        }

        DeviceUtil.setStatusBarDarkIcons(this, true);

        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
        }

        super.onCreate(savedInstanceState);
        Permission[] permissions = getRequiredPermissions();

        // A null or empty permission list, or a null helper, falls through to initActivity
        // immediately.
        if (permissions != null && permissions.length != 0) {
            permissionHelper = PermissionHelper.request(this, permissions);

            // initialization continues once the requested permissions are handled
            if (permissionHelper != null) {
                return;
            }
        }

        initActivity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull
    int[] grantResults) {
        // Results go to the helper first; only when there is no helper, or it does not claim the
        // result, are they passed to the superclass.
        if (permissionHelper == null || !permissionHelper.handleResult(requestCode,
                permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent must come first, because parseIntentParams reads getIntent() and writes extras
        // into the new intent. Views and onInitData are not rerun here.
        this.setIntent(intent);
        parseIntentParams();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    public void initActivity() {
        // start() is guarded by a flag, so calling it from every activity runs the application's
        // onStart only once per start/stop cycle.
        BaseApplication.getInstance().start();

        // When isPageValid() returns false, the activity finishes without building its container,
        // views or data.
        if (isPageValid()) {
            parseIntentParams();
            initContainer();
            initViews();
            onInitData(savedState);
        } else {
            finish();
        }
    }

    protected abstract void onInitData(Bundle savedInstanceState);
}
