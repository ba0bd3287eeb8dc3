/*
 * Robolectric tests of the profile and settings screens, run with native graphics and a fixed
 * 360x720dp xhdpi screen so bitmaps are really encoded, decoded and drawn. Most tests log in
 * first, then check both the UI and the server's stored user after each change: avatar upload
 * through the photo picker, nickname and gender, password reset by SMS code, the push alias
 * toggle, cache clearing and the invite share. The nested MediaProvider serves MediaStore image
 * rows from its static `rows` array, which a test must fill before registering the provider.
 * `photo` writes the solid-colour JPEG files those rows point at.
 */
package cn.selvolio.mall.module.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;

import cn.selvolio.mall.AppTestBase;
import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AccountManager;
import cn.selvolio.mall.api.AppConfigRepository;
import cn.selvolio.mall.entity.AppConfig;
import cn.selvolio.mall.module.PhotoPickActivity;

import cn.sharesdk.framework.Platform;

import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.util.ImageLoader;
import com.push.PushAgent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.net.URL;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ProfileTest extends AppTestBase {

    @Test
    public void profileShowsTheServersUser() {
        login();
        UserInfoActivity activity = launch(UserInfoActivity.class);
        assertEquals("小鲜", text(activity, R.id.tv_nickname));
        assertEquals("女", text(activity, R.id.tv_sex));
        assertEquals("138****8000", text(activity, R.id.tv_mobile));
        ImageView avatar = activity.findViewById(R.id.iv_avator);
        // The avatar counts as loaded once the image view holds a bitmap drawable.
        await(() -> avatar.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void photoPickedFromAnAlbumBecomesTheAvatarOnTheServer() throws Exception {
        // Each row holds a file path, a bucket name and a long third value. IMG_1 is red in Camera
        // and SHOT_1 is blue in Screenshots, which lets the upload check below tell them apart.
        MediaProvider.rows = new Object[][]{{photo("IMG_1.jpg"), "Camera", 2000L}, {photo("SHOT_1.jpg"), "Screenshots", 1000L}};
        // Registering under MediaStore.AUTHORITY routes the picker's media queries to
        // MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        login();
        UserInfoActivity profile = launch(UserInfoActivity.class);
        profile.findViewById(R.id.ll_avator).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(PhotoPickActivity.class.getName(), target(new Intent(pick.getAction())));
        PhotoPickActivity picker = Robolectric.buildActivity(PhotoPickActivity.class, new Intent(pick)).setup().get();
        // The picker's grid is the first child of its content view; the two rows give two cells.
        RecyclerView grid = (RecyclerView) ((ViewGroup) picker.findViewById(R.id.content)).getChildAt(0);
        await(() -> grid.getChildCount() == 2);
        withText(picker.getWindow().getDecorView(), "相册").performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        // The bucket dialog lists each bucket as name(count). Choosing Screenshots(1) leaves only
        // the blue photo in the grid.
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Screenshots(1)").performClick();
        await(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        withText(picker.getWindow().getDecorView(), "完成").performClick();
        await(picker::isFinishing);
        // Robolectric does not pass results between separately built activities, so the picker's
        // result code and intent are delivered to the profile by hand, along with the original
        // request intent.
        shadowOf(profile).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        awaitToast("上传成功");
        String avatar = server.user(UID).getString("avatar");
        assertTrue(avatar, avatar.startsWith("https://img.shop.example/upload/avatar/u1001_"));
        // The avatar URL's host part is replaced with the server's base URL so the uploaded file
        // can be fetched in the test.
        try (InputStream in = new URL(server.baseUrl() + avatar.substring("https://img.shop.example".length())).openStream()) {
            Bitmap uploaded = BitmapFactory.decodeStream(in);
            // The 800x600 source comes back 500 pixels wide. Its centre pixel (250, 250) is
            // strongly blue with little red, which shows that the Screenshots photo, not the red
            // Camera one, was uploaded.
            assertEquals(500, uploaded.getWidth());
            int pixel = uploaded.getPixel(250, 250);
            assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60);
        }
    }

    @Test
    public void newNicknameAndGenderAreSavedAndShown() {
        login();
        ActivityController<UserInfoActivity> controller = Robolectric.buildActivity(UserInfoActivity.class).setup();
        UserInfoActivity profile = controller.get();
        profile.findViewById(R.id.ll_name).performClick();
        SetNameActivity setName = Robolectric.buildActivity(SetNameActivity.class, nextStartedActivity()).setup().get();
        EditText input = setName.findViewById(R.id.et_nickname);
        View confirm = setName.findViewById(R.id.btn_confirm);
        assertEquals("小鲜", input.getText().toString());
        // Empty text disables confirm, nine characters are refused with a toast and eight are
        // accepted, so the limit is eight.
        input.setText("");
        assertFalse(confirm.isEnabled());
        input.setText("一二三四五六七八九");
        confirm.performClick();
        assertEquals("昵称不能超过8个字~", ShadowToast.getTextOfLatestToast());
        input.setText("一二三四五六七八");
        confirm.performClick();
        await(setName::isFinishing);
        assertEquals("一二三四五六七八", server.user(UID).getString("nickname"));
        // The nickname is checked only after the profile controller is paused and resumed.
        controller.pause().resume();
        assertEquals("一二三四五六七八", text(profile, R.id.tv_nickname));

        profile.findViewById(R.id.ll_sex).performClick();
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Setting the gender dialog's first NumberPicker to 0 leads to gender "1" on the server
        // and 男 on the profile.
        all(picker, NumberPicker.class, new ArrayList<NumberPicker>()).get(0).setValue(0);
        withText(picker, "确定").performClick();
        await(() -> "1".equals(server.user(UID).getString("gender")));
        await(() -> "男".equals(text(profile, R.id.tv_sex)));
    }

    @Test
    public void passwordResetSucceedsWithTheRightCodeOnly() {
        login();
        UserInfoActivity profile = launch(UserInfoActivity.class);
        profile.findViewById(R.id.ll_pwd).performClick();
        CheckVerifyCodeActivity check = Robolectric.buildActivity(CheckVerifyCodeActivity.class, nextStartedActivity()).setup().get();
        // The mobile shows with its middle four digits masked.
        assertEquals("请输入138****8000手机短信验证码", text(check, R.id.tv_tip));
        check.findViewById(R.id.tv_sendSms).performClick();
        // A send label ending in the seconds suffix shows that the code was sent and the countdown
        // is running.
        await(() -> text(check, R.id.tv_sendSms).endsWith("秒"));
        String code = server.smsCode(MOBILE);
        EditText codeEdit = check.findViewById(R.id.edit_verifycode);
        // Picks a code that always differs from the issued one, so the server must refuse it.
        codeEdit.setText(code.equals("000000") ? "111111" : "000000");
        check.findViewById(R.id.btn_submit).performClick();
        awaitToast("验证码错误");
        assertNull(nextStartedActivity());
        codeEdit.setText(code);
        check.findViewById(R.id.btn_submit).performClick();
        // Peeking instead of taking leaves the started intent queued for nextStartedActivity on
        // the next line.
        await(() -> shadowOf(check).peekNextStartedActivity() != null);
        Intent next = nextStartedActivity();
        // A copy is launched so the original `next` intent can be matched when the result is
        // handed to the check screen.
        SetPasswordActivity setPwd = Robolectric.buildActivity(SetPasswordActivity.class, new Intent(next)).setup().get();
        type(setPwd, R.id.et_pwd, "secret123");
        setPwd.findViewById(R.id.btn_confirm).performClick();
        await(setPwd::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(setPwd).getResultCode());
        // Setting the password spends the code, and the server no longer holds one for this
        // mobile.
        assertNull(server.smsCode(MOBILE));
        // Delivering RESULT_OK by hand is what finishes the check screen.
        shadowOf(check).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(check.isFinishing());

        // The code is spent: a second reset with it fails and leaves the screen usable.
        SetPasswordActivity again = Robolectric.buildActivity(SetPasswordActivity.class, new Intent(next)).setup().get();
        type(again, R.id.et_pwd, "secret456");
        // Clearing earlier toasts makes sure the toast checked below is a new one.
        ShadowToast.reset();
        again.findViewById(R.id.btn_confirm).performClick();
        awaitToast("验证码错误");
        assertFalse(again.isFinishing());
        // No dialog may still be showing, so any loading dialog was closed after the failure.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pushToggleSetsAndDeletesTheAlias() {
        Context app = RuntimeEnvironment.getApplication();
        // Starting with no alias, the login must bind the user id as the alias.
        PushAgent.deleteAlias(app);
        login();
        assertEquals(UID, PushAgent.getAlias(app));
        SettingActivity setting = launch(SettingActivity.class);
        View toggle = setting.findViewById(R.id.switch_push);
        toggle.performClick();
        assertNull(PushAgent.getAlias(app));
        // While push is off a new login binds nothing.
        AccountManager.getInstance().bindPushAlias();
        assertNull(PushAgent.getAlias(app));
        toggle.performClick();
        assertEquals(UID, PushAgent.getAlias(app));
    }

    @Test
    public void clearingTheCacheEmptiesIt() throws Exception {
        // The cache directory comes from a new ImageLoader on the application context, the same
        // one the settings screen reports on.
        File dir = new ImageLoader(RuntimeEnvironment.getApplication()).getCacheDir();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "cached"))) {
            // Exactly 1024*1024 bytes must read as "1.00M", and an empty directory as "0.00M".
            out.write(new byte[1024 * 1024]);
        }
        SettingActivity setting = launch(SettingActivity.class);
        await(() -> "1.00M".equals(text(setting, R.id.tv_clear_cache)));
        setting.findViewById(R.id.ll_clear_cache).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_right).performClick();
        awaitToast("清除成功");
        await(() -> "0.00M".equals(text(setting, R.id.tv_clear_cache)));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void inviteSharesTheConfigsShare() {
        // The config is fetched and cached before the settings screen opens, so the invite share
        // has a cached config to use.
        AppConfigRepository.getInstance().fetchConfig(new ChainedCallback<AppConfig>());
        await(() -> AppConfigRepository.getInstance().getCachedConfig() != null);
        SettingActivity setting = launch(SettingActivity.class);
        setting.findViewById(R.id.ll_invite).performClick();
        RecyclerView targets = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view_share);
        // Three share targets are listed. Tapping the second (index 1) shares the config's URL and
        // title, which are read back through Platform.getLastShared.
        await(() -> targets.getChildCount() == 3);
        targets.getChildAt(1).performClick();
        await(() -> Platform.getLastShared() != null && "https://wx.shop.example/share/app".equals(Platform.getLastShared().getUrl()));
        assertEquals("鲜选生活", Platform.getLastShared().getTitle());
    }

    /** MediaStore's images as the device's media provider lists them. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so a test can fill it before Robolectric creates the provider. Column 1 is the
         * bucket name that selections match.
         */
        static Object[][] rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection as its columns, and addRow fills them by
            // position, so each row must follow that column order.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                // A null selection returns every row. Otherwise only rows whose column 1 equals
                // args[0] are returned; for example, "Screenshots" keeps just the SHOT_1 row.
                if (selection == null || row[1].equals(args[0])) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // None of the flows here use getType, insert, delete or update, which return null or
            // 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static String photo(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        // Files whose names start with "IMG" are filled red and all others blue. Each is saved as
        // a JPEG at quality 90 in the app's external files directory, and the file's path is
        // returned for the rows.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(name.startsWith("IMG") ? Color.RED : Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }
}
