package cn.zalvovo.fitapp;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.quatetix.views.xlistview.XListView;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start run: the app starts from its launcher intent the way Android starts it (the manifest's
 * LocationApplication, then its launcher activity) against the backend stand-in holding a few users
 * and pairs; the welcome and the home screen are saved to target/start-welcome.png and
 * target/start-home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun extends AppTestBase {

    @Test
    public void startsFromTheLauncher() throws Exception {
        server.seedSample();
        signIn("visitor");
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        idle(500);
        screenshot("start-welcome");
        idle(2000);
        final XListView list = view(home(), R.id.xlistview_photo);
        assertTrue(waitFor(() -> list.getAdapter().getCount() > 2));
        idle(3000);
        screenshot("start-home");
    }

    private void screenshot(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
