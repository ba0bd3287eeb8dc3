package cn.selvolio.mall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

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
                locate(31.2304, 121.4737);
                quietSince = System.currentTimeMillis();
            }
        }
        show(top());
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void open(Intent intent) throws Exception {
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
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(target(intent));
        stack.add(Robolectric.buildActivity(type, intent).setup());
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        String shown = texts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            shown += " | dialog: " + texts(dialog.getWindow().getDecorView());
        }
        System.out.println("SCREEN " + activity.getClass().getName() + ": " + shown);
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
}
