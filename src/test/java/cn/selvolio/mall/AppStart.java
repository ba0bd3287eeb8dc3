package cn.selvolio.mall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.selvolio.mall.api.LocationManager;

import com.amap.api.location.AMapLocation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app the way Android does. BaseApp is created from the manifest, the
 * launcher activity is started, and the main looper runs so the app goes on by itself; each
 * activity it starts is created and resumed in turn, the one it leaves is paused and stopped (and
 * destroyed once it finished). For every screen the class and the texts shown are printed and a
 * PNG is written to target/screens. Once the main screen is up, a location fix arrives as the
 * device would deliver it. Run it with the command in the README.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AppStart extends AppTestBase {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int shots;

    @Test
    public void start() throws Exception {
        grantPermissions();
        Application app = RuntimeEnvironment.getApplication();
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        boolean located = false;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 4000) {
            idleFor(100);
            Thread.sleep(20);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                open(next);
                quietSince = System.currentTimeMillis();
            }
            if (!located && top() instanceof cn.selvolio.mall.module.main.MainActivity) {
                located = true;
                AMapLocation fix = new AMapLocation("gps");
                fix.setLatitude(31.2304);
                fix.setLongitude(121.4737);
                fix.setCity("上海市");
                fix.setCityCode("021");
                fix.setDistrict("黄浦区");
                fix.setPoiName("人民广场");
                fix.setAddress("上海市黄浦区人民大道");
                LocationManager.getInstance().onLocationChanged(fix);
                quietSince = System.currentTimeMillis();
            }
        }
        show(top());
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void open(Intent intent) throws Exception {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            name = info.activityInfo.name;
        }
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> previous = stack.get(stack.size() - 1);
            show(previous.get());
            previous.pause().stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
                stack.remove(previous);
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        stack.add(Robolectric.buildActivity(type, intent).setup());
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.append(" | dialog:");
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("SCREEN " + activity.getClass().getName() + ":" + texts);
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            File file = new File(dir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  -> " + file.getPath());
        }
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
