package cn.zalvovo.fitapp;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.quatetix.views.xlistview.XListView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start run: the app starts the way Android starts it (LocationApplication, then MainActivity)
 * against the backend stand-in holding a few users and pairs, and home is saved as a screenshot to
 * target/start-home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun extends AppTestBase {

    @Test
    public void homeShowsPairsFromTheStandIn() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof LocationApplication);
        server.seedSample();
        signIn("visitor");
        startApp();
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
