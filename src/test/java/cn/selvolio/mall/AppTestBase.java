package cn.selvolio.mall;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.selvolio.mall.api.AccountManager;
import cn.selvolio.mall.api.LocationManager;
import cn.selvolio.mall.api.MallRepository;
import cn.selvolio.mall.entity.Address;
import cn.selvolio.mall.entity.User;
import cn.selvolio.mall.module.main.MainActivity;

import com.amap.api.location.AMapLocation;
import com.lantavan.common.presenter.ChainedCallback;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.ApiServer;

/**
 * Runs the app on Robolectric against the stand-in server. The server address reaches the app's
 * HTTP layer through the http.base.override system property, which is set before the first
 * application is created. After each test the process-wide singletons and the event bus are
 * dropped and a fresh server (fresh seed) takes over, so every test starts as a new install.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {

    protected static ApiServer server;

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            // As on a device, a crash on a worker thread reaches a default handler (BaseApplication's
            // crash handler hands on to it).
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
            useNewServer();
        }
        // Each Robolectric sandbox (e.g. one per graphics mode) has its own server; the property
        // is process-wide, so it points at this sandbox's server again.
        System.setProperty("http.base.override", server.baseUrl());
    }

    protected static void useNewServer() {
        server = ApiServer.start(0);
        System.setProperty("http.base.override", server.baseUrl());
    }

    /**
     * In native graphics mode (the start, ProfileTest) the first image decodes, made at once on
     * ImageLoader's threads, can abort the process while Robolectric's native runtime sets itself
     * up; one small PNG file decoded on the main thread first sets it up.
     */
    @Before
    public void decodeOnePngFirst() throws Exception {
        File png = File.createTempFile("first", ".png");
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.mipmap.fail)) {
            Files.copy(in, png.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        BitmapFactory.decodeFile(png.getPath());
        png.delete();
    }

    @After
    public void resetApp() throws Exception {
        for (String name : new String[]{"cn.selvolio.mall.api.AccountManager", "cn.selvolio.mall.api.MallRepository",
                "cn.selvolio.mall.api.AddressRepository", "cn.selvolio.mall.api.LocationManager",
                "cn.selvolio.mall.api.AppConfigRepository", "cn.selvolio.mall.api.HomeRepository",
                "cn.selvolio.mall.api.OrderRepository", "cn.selvolio.mall.component.pay.PayManager",
                "cn.selvolio.mall.component.update.UpdateManager"}) {
            setStatic(Class.forName(name), "instance", null);
        }
        setStatic(de.greenrobot.event.EventBus.class, "defaultInstance", null);
        setStatic(cn.selvolio.mall.module.mall.view.HomeDialogs.class, "couponDialog", null);
        setStatic(cn.selvolio.mall.module.mall.view.HomeDialogs.class, "adDialog", null);
        cn.selvolio.mall.module.BaseActivity.loginPromptPending = false;
        // The toast UiUtils reuses belongs to this test's application; Robolectric counts a toast
        // in the application that made it.
        setStatic(com.lantavan.common.util.UiUtils.class, "toastRef", null);
        server.stop();
        useNewServer();
    }

    private static void setStatic(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Grants the permissions the splash asks for, as the user would at the first start. */
    protected static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Runs the main looper (and the HTTP threads meanwhile) until the condition holds. */
    protected static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in time");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until no HTTP call is under way and the main looper has run what they posted. */
    protected static void awaitIdle() {
        await(() -> com.lantavan.common.util.HttpUtil.client().dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper, running what falls due. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The seed's registered user. */
    protected static final String MOBILE = "13800138000";
    protected static final String UID = "u1001";

    /** Waits for the guest session that BaseApp starts. */
    protected static void awaitGuest() {
        await(() -> !TextUtils.isEmpty(AccountManager.getInstance().getUser().token));
    }

    /** Logs the seed user in with an SMS code, as the code login screen does (after the guest session). */
    protected static void login() {
        awaitGuest();
        AccountManager.getInstance().sendSmsCode(MOBILE, 2, new ChainedCallback());
        await(() -> server.smsCode(MOBILE) != null);
        User user = new User();
        user.mobile = MOBILE;
        user.verify_code = server.smsCode(MOBILE);
        AccountManager.getInstance().fastLogin(user, new ChainedCallback<User>());
        await(() -> AccountManager.getInstance().isLoggedIn());
    }

    /** Hands LocationManager a fix, as the AMap client does on the device. */
    protected static void locate(double latitude, double longitude) {
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setCity("上海市");
        fix.setCityCode("021");
        fix.setDistrict("黄浦区");
        fix.setPoiName("人民广场");
        fix.setAddress("上海市黄浦区人民大道");
        LocationManager.getInstance().onLocationChanged(fix);
    }

    /** Makes the merchant nearest to the seed's Shanghai store the current one. */
    protected static void chooseShanghaiMerchant() {
        MallRepository.getInstance().selectAddress(address(null, 31.2304, 121.4737));
        await(() -> !TextUtils.isEmpty(MallRepository.getInstance().getMerchant().id));
    }

    protected static Address address(String name, double latitude, double longitude) {
        Address address = new Address();
        address.name = name;
        address.latitude = latitude;
        address.longitude = longitude;
        return address;
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The main screen on the tab. */
    protected static MainActivity mainTab(int index) {
        return launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("tab_index", index));
    }

    /** The next activity the app asked to start, or null. */
    protected static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The class of the activity the intent starts, named in it or picked by Android from the filters. */
    protected static String target(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    /** Waits until the app asks to start an activity and returns its intent. */
    protected static Intent awaitStarted() {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = nextStartedActivity()) != null);
        return started[0];
    }

    protected static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The first view below, shown or not, whose text is exactly this; null when none. */
    protected static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown texts under the view, each in brackets. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        for (TextView t : all(view, TextView.class, new ArrayList<TextView>())) {
            out.append('[').append(t.getText()).append(']');
        }
        return out.toString();
    }

    /** The texts of the view with the id in each row of the list that has one. */
    protected static List<String> rowTexts(View list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; list != null && i < ((ViewGroup) list).getChildCount(); i++) {
            View view = ((ViewGroup) list).getChildAt(i).findViewById(id);
            if (view != null) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /** The shown views of the type under the view, in order. */
    protected static <T extends View> List<T> all(View view, Class<T> type, List<T> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
        return out;
    }

    /** The activity's web view. */
    protected static WebView webView(Activity activity) {
        return webView(activity.getWindow().getDecorView());
    }

    private static WebView webView(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof WebView ? (WebView) view : null;
    }

    /** The url the activity's web view loaded last. */
    protected static String loaded(Activity page) {
        return shadowOf(webView(page)).getLastLoadedUrl();
    }

    /** Drags a finger over the view from one height to another, as a swipe does. */
    protected static void drag(View view, float fromY, float toY) {
        long start = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10, MotionEvent.ACTION_MOVE, x,
                    fromY + (toY - fromY) * step / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, x, toY, 0));
    }
}
