/*
 * Drives the pair-making flow under Robolectric. From a pair's camera button on home it goes
 * through the half-choice screen into TakePhotoFragment, covering preview, capture, tag menu,
 * drags, submit, failure and retry, expired session, offline and back. Two shadows stand in for
 * hardware: DeviceCamera limits picture sizes, rejects other ones and delivers a JPEG later on the
 * main looper, and DeviceSurface fires surface callbacks on layout and detach, so the fragment's
 * preview setup runs as on a device. prepareDevice resets the shadows' static state before each
 * test. The package-visible helpers (tapCamera, choose, shoot, pictureWidth) take any AppTestBase,
 * and several tests swap the https.proxyPort property or the stored token to force failures.
 */
package cn.zalvovo.fitapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.quatetix.entity.DataInfo;
import org.quatetix.library.persistance.SharePreferencePersistance;
import org.quatetix.until.SharedPreferencesUtil;
import org.quatetix.views.xalterdialog.SweetAlertDialog;
import org.quatetix.views.xlistview.XListView;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * The pair screens opened from a pair's camera button on home: the half choice and the take-photo
 * screen, with Robolectric's camera (a back and a front one) standing in for the device's.
 */
@Config(shadows = {PairMakingTest.DeviceCamera.class, PairMakingTest.DeviceSurface.class})
public class PairMakingTest extends AppTestBase {

    /**
     * Robolectric's camera with the picture sizes given here; as on a device, other picture sizes
     * fail and a capture delivers a JPEG of the picture size later.
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Every camera opened, in order; camera() takes the last. The list is static, so
         * prepareDevice clears it before each test.
         */
        static final List<Camera> opened = new ArrayList<>();
        /**
         * Comma-separated width x height list written into each opened camera's parameters, where
         * it becomes the supported picture sizes.
         */
        static String pictureSizes;
        @RealObject Camera camera;

        @Implementation
        protected static Camera open(int id) {
            // Lets ShadowCamera create and record the camera, then replaces its supported picture
            // sizes with this test's list.
            Camera camera = ShadowCamera.open(id);
            camera.getParameters().set("picture-size-values", pictureSizes);
            opened.add(camera);
            return camera;
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            // A picture size outside the supported list throws, so the app must pick a listed
            // size; the 1280x960-only test depends on this.
            if (!parameters.getSupportedPictureSizes().contains(parameters.getPictureSize())) {
                throw new RuntimeException("setParameters failed");
            }
            super.setParameters(parameters);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            // Reads the size the app last set through setParameters, so the JPEG matches its
            // choice.
            Camera.Size size = camera.getParameters().getPictureSize();
            Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            // A solid colour is enough: the tests check only the size and bytes of what is shown
            // and sent.
            picture.eraseColor(Color.rgb(200, 120, 40));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Posting to the main looper delivers the JPEG after takePicture returns, as a device
            // does; the tests' idle calls run it.
            new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(out.toByteArray(), camera));
        }
    }

    /** A surface is created once its view is laid out and destroyed when the view is removed. */
    @Implements(SurfaceView.class)
    public static class DeviceSurface extends ShadowSurfaceView {
        @Implementation
        protected void onAttachedToWindow() {
            SurfaceView view = (SurfaceView) realView;
            FakeSurfaceHolder holder = getFakeSurfaceHolder();
            // The view has no size until it is laid out, so surfaceCreated waits for the first
            // layout that gives it a width.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (view.getWidth() > 0 && view.isAttachedToWindow()) {
                        // Removing the listener makes surfaceCreated fire once per attach, not on
                        // every later layout.
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Iterates over a copy, since a callback may add or remove callbacks while
                        // it runs.
                        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                            callback.surfaceCreated(holder);
                        }
                        // Then reports the surface's size, as a device does after creating it;
                        // format 0 is passed as given.
                        holder.emitSurfaceChanged(0, view.getWidth(), view.getHeight());
                    }
                }
            });
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Detaching destroys the surface, which is when the app releases the camera.
                    for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                        callback.surfaceDestroyed(holder);
                    }
                }
            });
        }
    }

    /** A back and a front camera, and mounted storage. */
    static void prepareDevice() {
        DeviceCamera.opened.clear();
        // The default sizes; with them a capture comes out 640 wide, as the tests assert.
        DeviceCamera.pictureSizes = "640x480,1280x960";
        ShadowCamera.clearCameraInfo();
        // Each camera's id is its facing constant, so getLastOpenedCameraId can be compared with a
        // facing value.
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // Mounted storage, so the app can write its picture files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Before
    public void device() {
        prepareDevice();
    }

    /** Signs in, opens home and taps the first pair's camera button; returns that pair. */
    static DataInfo tapCamera(AppTestBase test) throws Exception {
        String token = test.signIn("maker");
        // One pair for the maker, so home has a pair with a camera button to tap.
        server.addPair(token, "外滩", 121.49, 31.24, "#江风#", 0);
        test.startApp();
        return tapCameraOnHome(test);
    }

    /** Taps the camera button of the first pair shown on home; returns that pair. */
    static DataInfo tapCameraOnHome(AppTestBase test) throws Exception {
        XListView list = view(test.home(), R.id.xlistview_photo);
        // The count includes the list's header and footer rows, so more than 2 means at least one
        // pair has loaded.
        assertTrue(waitFor(() -> list.getAdapter().getCount() > 2));
        idle(300);
        // Scans the visible rows; the header has no camera button, so the first row that has one
        // is the first pair.
        for (int i = 0; i < list.getChildCount(); i++) {
            View camera = list.getChildAt(i).findViewById(R.id.btn_camara);
            if (camera != null) {
                camera.performClick();
                idle(300);
                // A child index counts from the first visible position, so the two are added to
                // get the adapter position.
                return (DataInfo) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            }
        }
        throw new AssertionError("no pair on home");
    }

    /** Taps a half choice (btn_shangheti, btn_newcamera, btn_xiaheti) of the open choice screen. */
    static TakePhotoFragment choose(AppTestBase test, int choice) {
        view(test.fragment("PhotographicFragment"), choice).performClick();
        // The long idle lets the take-photo screen open and its camera start.
        idle(1500);
        return (TakePhotoFragment) test.fragment(TakePhotoFragment.FRAGMENT_TAG);
    }

    static void shoot(TakePhotoFragment f) {
        view(f, R.id.btn_camera).performClick();
        idle(600);
    }

    private static Camera camera() {
        // The camera opened most recently, which the live preview uses.
        return DeviceCamera.opened.get(DeviceCamera.opened.size() - 1);
    }

    /** The half whose first child is the live preview; the preview shows the last opened camera. */
    private static void assertPreviewIn(TakePhotoFragment f, int half, int facing) {
        // The preview is expected to be the half's first child.
        View preview = ((ViewGroup) view(f, half)).getChildAt(0);
        assertTrue(preview instanceof SurfaceView);
        assertEquals(facing, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        // The camera draws into this surface's holder, not just any surface.
        assertSame(((SurfaceView) preview).getHolder(), shadowOf(camera()).getPreviewDisplay());
    }

    /** Width of the picture shown: 640 for a capture, 16 for the loader's placeholders. */
    static int pictureWidth(TakePhotoFragment f, int id) {
        ImageView image = view(f, id);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The drawable's intrinsic width tells a capture (640) from a placeholder (16).
        return image.getDrawable().getIntrinsicWidth();
    }

    /** Shows a pair's picture from the stand-in (320 wide, fitted to the half by the loader). */
    static void assertPairPicture(TakePhotoFragment f, int id) {
        int width = pictureWidth(f, id);
        // A pair picture is 320 wide and is fitted into the half, so it shows above 160 and at
        // most 320.
        assertTrue("width " + width, width > 160 && width <= 320);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void topHalfKeepsThePairsBottomPictureAndShootsTheTop() throws Exception {
        DataInfo pair = tapCamera(this);
        TakePhotoFragment f = choose(this, R.id.btn_shangheti);

        // The top-half choice stores direct 2 with the bottom picture's path and pid, the half
        // being kept.
        assertEquals(2, SharedPreferencesUtil.getDirect(context(), "direct"));
        assertEquals(pair.pictureList.get(1).path, SharedPreferencesUtil.getDirectUrl(context(), "DirectUrl"));
        assertEquals((int) pair.pictureList.get(1).pid, SharedPreferencesUtil.getDirect(context(), "pid"));
        // The camera shoots the top half while the pair's bottom picture stays below it.
        assertPreviewIn(f, R.id.up_layout, Camera.CameraInfo.CAMERA_FACING_BACK);
        assertPairPicture(f, R.id.bot_picture_iv);
        assertEquals(View.GONE, view(f, R.id.tv_submit).getVisibility());

        shoot(f);
        assertEquals(640, pictureWidth(f, R.id.top_picture_iv));
        // After the capture the camera is released, the shutter hides and submit appears.
        assertTrue(shadowOf(camera()).isReleased());
        assertEquals(View.VISIBLE, view(f, R.id.tv_submit).getVisibility());
        assertEquals(View.GONE, view(f, R.id.btn_camera).getVisibility());
    }

    @Test
    public void bottomHalfKeepsTheTopPictureAndItsCameraTurnsToTheFront() throws Exception {
        DataInfo pair = tapCamera(this);
        TakePhotoFragment f = choose(this, R.id.btn_xiaheti);

        // The bottom-half choice stores direct 0 with the top picture's path and pid.
        assertEquals(0, SharedPreferencesUtil.getDirect(context(), "direct"));
        assertEquals(pair.pictureList.get(0).path, SharedPreferencesUtil.getDirectUrl(context(), "DirectUrl"));
        assertEquals((int) pair.pictureList.get(0).pid, SharedPreferencesUtil.getDirect(context(), "pid"));
        assertPreviewIn(f, R.id.down_layout, Camera.CameraInfo.CAMERA_FACING_BACK);
        assertPairPicture(f, R.id.top_picture_iv);

        Camera back = camera();
        // turn_bot releases the back camera and opens the front one in the same half; a second tap
        // turns it back.
        view(f, R.id.turn_bot).performClick();
        idle(300);
        assertTrue(shadowOf(back).isReleased());
        assertPreviewIn(f, R.id.down_layout, Camera.CameraInfo.CAMERA_FACING_FRONT);
        view(f, R.id.turn_bot).performClick();
        idle(300);
        assertPreviewIn(f, R.id.down_layout, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    @Test
    public void newPairShootsTopThenBottomThenOffersSubmit() throws Exception {
        tapCamera(this);
        TakePhotoFragment f = choose(this, R.id.btn_newcamera);

        // A new pair stores direct 1 and cannot swap halves, since neither half is kept.
        assertEquals(1, SharedPreferencesUtil.getDirect(context(), "direct"));
        assertPreviewIn(f, R.id.up_layout, Camera.CameraInfo.CAMERA_FACING_BACK);
        assertEquals(View.GONE, view(f, R.id.btn_change).getVisibility());
        shoot(f);
        assertEquals(640, pictureWidth(f, R.id.top_picture_iv));
        // After the top shot the preview moves to the bottom half, and submit waits for the second
        // shot.
        assertPreviewIn(f, R.id.down_layout, Camera.CameraInfo.CAMERA_FACING_BACK);
        assertEquals(View.GONE, view(f, R.id.tv_submit).getVisibility());
        shoot(f);
        assertEquals(640, pictureWidth(f, R.id.bot_picture_iv));
        assertEquals(View.VISIBLE, view(f, R.id.tv_submit).getVisibility());
        assertEquals(View.GONE, view(f, R.id.btn_camera).getVisibility());
    }

    /** The half menu: no path of the screen shows it (direct 1 always shoots on), so it is shown here. */
    @Test
    public void aCameraWithoutPicturesOfThePreviewSizeShootsAtItsOwnSize() throws Exception {
        // Only 1280x960 is offered, so the app cannot use 640x480 and the capture comes out 1280
        // wide.
        DeviceCamera.pictureSizes = "1280x960";
        tapCamera(this);
        TakePhotoFragment f = choose(this, R.id.btn_newcamera);
        shoot(f);
        assertEquals(1280, pictureWidth(f, R.id.top_picture_iv));
    }

    @Test
    public void halfMenuOffersTheHalvesAndOpensTheChosenOne() throws Exception {
        tapCamera(this);
        TakePhotoFragment f = choose(this, R.id.btn_newcamera);
        // The test shows the menu button itself, then checks that a tap on it hides it and shows
        // the half choices.
        view(f, R.id.camera_menu).setVisibility(View.VISIBLE);
        view(f, R.id.camera_menu).performClick();
        assertEquals(View.GONE, view(f, R.id.camera_menu).getVisibility());
        assertEquals(View.VISIBLE, view(f, R.id.shangheti).getVisibility());
        assertEquals(View.VISIBLE, view(f, R.id.newcamera).getVisibility());
        // Each half choice moves the back camera's preview into that half.
        view(f, R.id.xiaheti).performClick();
        idle(300);
        assertPreviewIn(f, R.id.down_layout, Camera.CameraInfo.CAMERA_FACING_BACK);
        view(f, R.id.shangheti).performClick();
        idle(300);
        assertPreviewIn(f, R.id.up_layout, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    @Test
    public void tapOutsideTheChoicesClosesThem() throws Exception {
        tapCamera(this);
        // A tap on the choice screen's own root view, outside its buttons, closes it.
        fragment("PhotographicFragment").getView().performClick();
        idle(300);
        assertNull(fragment("PhotographicFragment"));
        assertTrue(home().isVisible());
    }

    @Test
    public void swappingMovesThePairsPictureAndTheCameraThereAndBack() throws Exception {
        tapCamera(this);
        TakePhotoFragment f = choose(this, R.id.btn_shangheti);
        // btn_change swaps the preview and the pair's picture between halves; the long idle covers
        // the swap.
        view(f, R.id.btn_change).performClick();
        idle(1000);
        assertPreviewIn(f, R.id.down_layout, Camera.CameraInfo.CAMERA_FACING_BACK);
        assertPairPicture(f, R.id.top_picture_iv);
        view(f, R.id.btn_change).performClick();
        idle(1000);
        assertPreviewIn(f, R.id.up_layout, Camera.CameraInfo.CAMERA_FACING_BACK);
        assertPairPicture(f, R.id.bot_picture_iv);
    }

    private static void touch(View v, int action, float x, float y) {
        // Builds a single-pointer event at (x, y) in v's coordinates and recycles it after
        // dispatch.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
        idle(100);
    }

    private static int[] margins(View v) {
        // Assumes the view sits in a RelativeLayout; its left and top margins give its position.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        return new int[] {lp.leftMargin, lp.topMargin};
    }

    private static void assertMargins(View v, int left, int top) {
        // Compares as one string so a failure shows both margins together.
        assertEquals(left + "," + top, margins(v)[0] + "," + margins(v)[1]);
    }

    @Test
    public void tapOnAPictureOpensTheTagAndAddressMenuAtTheClampedPoint() throws Exception {
        tapCamera(this);
        TakePhotoFragment f = choose(this, R.id.btn_shangheti);
        shoot(f);
        ViewGroup up = view(f, R.id.up_layout);
        View picture = view(f, R.id.top_picture_iv);
        int w = f.getResources().getDimensionPixelSize(R.dimen.address_tag_select_menu_width);
        int h = f.getResources().getDimensionPixelSize(R.dimen.address_tag_select_menu_height);

        // A tap near the top-left corner adds the tag and address menu as the half's last child,
        // clamped to margins (0, 0).
        tap(picture, 2, 2);
        View menu = up.getChildAt(up.getChildCount() - 1);
        assertNotNull(menu.findViewById(R.id.take_photo_choose_tag_menu));
        assertMargins(menu, 0, 0);
        menu.findViewById(R.id.take_photo_choose_tag_menu).performClick();
        idle(100);
        // Choosing the tag removes the menu and shows the label at (w / 2, h).
        assertNull(menu.getParent());
        assertEquals(View.VISIBLE, view(f, R.id.rl_a_label).getVisibility());
        assertMargins(view(f, R.id.rl_a_label), w / 2, h);

        // Tapping at the right edge, h + 30 down: the menu's left is clamped to width - w so it
        // stays inside, and its top is 30 - the tap point less the menu height.
        tap(picture, up.getWidth() - 1, h + 30);
        assertSame(up, menu.getParent());
        assertMargins(menu, up.getWidth() - w, 30);
        // A tap while the menu is open closes it rather than moving it.
        tap(picture, 50, 50);
        assertNull(menu.getParent());
    }

    @Test
    public void labelDialogSetsTheLabelAndTheCloseMarksHideLabelAndSite() throws Exception {
        tapCamera(this);
        TakePhotoFragment f = choose(this, R.id.btn_shangheti);
        shoot(f);
        // A tap on the label text opens the mood dialog; its text becomes the label and is stored
        // as "topmood".
        view(f, R.id.atxv_userlabel).performClick();
        idle(100);
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.et_write_your_mood)).setText("#海风#");
        dialog.findViewById(R.id.btn_confirm_mood).performClick();
        idle(100);
        assertFalse(dialog.isShowing());
        assertEquals("#海风#", ((TextView) view(f, R.id.atxv_userlabel)).getText().toString());
        assertEquals("#海风#", SharedPreferencesUtil.getAppInfo(context(), "topmood"));

        // The close mark hides the label and leaves the site; the site's close mark hides it too
        // and resets its text.
        view(f, R.id.iv_a_label_xx).performClick();
        assertEquals(View.GONE, view(f, R.id.rl_a_label).getVisibility());
        assertEquals(View.VISIBLE, view(f, R.id.ll_aaddr).getVisibility());
        view(f, R.id.iv_a_site_xx).performClick();
        assertEquals(View.GONE, view(f, R.id.ll_aaddr).getVisibility());
        assertEquals("点击重新获取", ((TextView) view(f, R.id.atxv_userSite)).getText().toString());
    }

    /** A finger's drag through the window from point (x, y) of v by (dx, dy). */
    private void drag(View v, float x, float y, float dx, float dy) {
        int[] at = new int[2];
        // v's window position turns points of v into window coordinates for the decor view.
        v.getLocationInWindow(at);
        View window = activity.getWindow().getDecorView();
        // Dispatching through the decor view sends the drag through the whole hierarchy, as a
        // finger would.
        touch(window, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y);
        touch(window, MotionEvent.ACTION_MOVE, at[0] + x + dx, at[1] + y + dy);
        touch(window, MotionEvent.ACTION_UP, at[0] + x + dx, at[1] + y + dy);
        idle(100);
    }

    @Test
    public void dragsMoveBadgeLabelAndSiteInsideTheirHalfNotThePhotoAndAreSentWhereDropped() throws Exception {
        tapCamera(this);
        TakePhotoFragment f = choose(this, R.id.btn_shangheti);
        shoot(f);
        ViewGroup up = view(f, R.id.up_layout);
        View badge = view(f, R.id.a_icon);
        View label = view(f, R.id.rl_a_label);
        View site = view(f, R.id.ll_aaddr);
        ImageView photo = view(f, R.id.top_picture_iv);
        Matrix shown = new Matrix(photo.getImageMatrix());

        // A drag far down and right is clamped: the badge's right edge meets the half's edge and
        // it stays within the half's height.
        drag(badge, 20, 20, 2000, 2000);
        int[] at = margins(badge);
        assertEquals(up.getWidth(), at[0] + badge.getWidth());
        assertTrue(at[1] > 0 && at[1] + badge.getHeight() <= up.getHeight());
        drag(badge, 20, 20, -2000, -2000);
        assertMargins(badge, 0, 0);
        int[] labelAt = margins(label);
        int[] siteAt = margins(site);
        // Small drags stay inside the half, so label and site move by exactly the drag distance.
        drag(label, 5, 5, 40, 30); // the frame around the text
        drag(site, 5, 5, 60, 90);
        assertMargins(label, labelAt[0] + 40, labelAt[1] + 30);
        assertMargins(site, siteAt[0] + 60, siteAt[1] + 90);
        // The photo's image matrix is unchanged, so the drags moved the overlays and not the
        // picture.
        assertEquals(shown, photo.getImageMatrix());
        // A drag of zero distance on the label text acts as a tap and opens the mood dialog.
        drag(view(f, R.id.atxv_userlabel), 10, 10, 0, 0); // a tap on the text
        assertTrue(dialog().isShowing() && dialog().findViewById(R.id.et_write_your_mood) != null);
        dialog().findViewById(R.id.btn_cancel_mood).performClick();

        view(f, R.id.tv_submit).performClick();
        assertTrue(waitFor(() -> text(dialog(), R.id.tv_uploading).equals("好的")));
        // Positions are sent as fractions of the half: the badge at left 0 gives xavatar 0.0, and
        // the label's x divided by the half's width gives xlabel.
        Map<String, Object> top = newestPictures().get(0);
        assertEquals(0.0, (Double) top.get("xavatar"), 1e-6);
        assertEquals(label.getX() / up.getWidth(), (Double) top.get("xlabel"), 1e-6);
        assertEquals(site.getY() / up.getHeight(), (Double) top.get("ysite"), 1e-6);
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads a sent picture back from the server at its stored path.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> newestPictures() {
        // The newest pair is the last of the server's ids.
        List<Integer> ids = server.pairIds();
        return (List<Map<String, Object>>) server.pair(ids.get(ids.size() - 1)).get("pictureList");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void submitUploadsBothHalvesAsDrawnAndHomeReloads() throws Exception {
        DataInfo shown = tapCamera(this);
        TakePhotoFragment f = choose(this, R.id.btn_shangheti);
        shoot(f);
        // The pair count before submitting; a success adds one.
        int pairs = server.pairIds().size();
        ViewGroup up = view(f, R.id.up_layout);

        view(f, R.id.tv_submit).performClick();
        Dialog dialog = dialog();
        assertTrue(dialog.isShowing());
        // The upload dialog first shows the sending text, then the done text once the upload ends.
        assertEquals("发送中···", text(dialog, R.id.tv_uploading));
        assertTrue(waitFor(() -> text(dialog, R.id.tv_uploading).equals("好的")));

        assertEquals(pairs + 1, server.pairIds().size());
        List<Map<String, Object>> pictures = newestPictures();
        assertEquals("上海市黄浦区人民大道", pictures.get(0).get("site"));
        assertEquals(121.4737, (Double) pictures.get(0).get("longitude"), 1e-6);
        assertEquals("", pictures.get(0).get("content"));
        // Drawn at the half's size, then its longer side brought down to 1024.
        float scale = Math.min(1f, 1024f / Math.max(up.getWidth(), up.getHeight()));
        for (Map<String, Object> picture : pictures) {
            byte[] jpeg = fetch((String) picture.get("path"));
            Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertEquals(Math.round(up.getWidth() * scale), sent.getWidth());
            assertEquals(Math.round(up.getHeight() * scale), sent.getHeight());
        }
        XListView list = view(home(), R.id.xlistview_photo);
        // Home reloads after the upload: row 1, after the header, is now a different item from the
        // tapped one.
        assertTrue(waitFor(() -> list.getItemAtPosition(1) != null && list.getItemAtPosition(1) != shown));

        ((View) dialog.findViewById(R.id.tv_uploading)).performClick();
        idle(300);
        assertFalse(dialog.isShowing());
        assertNull(fragment(TakePhotoFragment.FRAGMENT_TAG));
        assertNull(fragment("PhotographicFragment"));
    }

    /** The compressed pictures in the cache, less those given. */
    private static Set<File> compressed(Set<File> except) {
        // Only files named "compress_..." in the cache count as compressed pictures.
        Set<File> files = new HashSet<>();
        for (File file : context().getCacheDir().listFiles()) {
            if (file.getName().startsWith("compress_") && !except.contains(file)) {
                files.add(file);
            }
        }
        return files;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void failedUploadOffersRetryWhichSendsTheSameFilesAgain() throws Exception {
        tapCamera(this);
        TakePhotoFragment f = choose(this, R.id.btn_shangheti);
        shoot(f);
        int pairs = server.pairIds().size();
        // Files already there are left out, so only this submit's files are counted.
        Set<File> before = compressed(new HashSet<>());
        String port = System.getProperty("https.proxyPort");
        // The closed port makes the upload fail to connect; the previous proxy port is restored in
        // finally.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        Dialog failed;
        try {
            view(f, R.id.tv_submit).performClick();
            failed = dialog();
            assertTrue(waitFor(() -> text(failed, R.id.tv_uploading).equals("再试一次")));
        } finally {
            System.setProperty("https.proxyPort", port);
        }
        // The failure dialog offers retry through the same text view and shows a cancel option.
        assertEquals(View.VISIBLE, failed.findViewById(R.id.tv_cancel).getVisibility());
        assertEquals(pairs, server.pairIds().size());
        Set<File> sent = compressed(before);
        // One compressed file per half.
        assertEquals(2, sent.size());

        failed.findViewById(R.id.tv_uploading).performClick();
        Dialog retry = dialog();
        // Retry opens a new dialog rather than reusing the failed one.
        assertNotSame(failed, retry);
        assertTrue(waitFor(() -> text(retry, R.id.tv_uploading).equals("好的")));
        assertEquals(pairs + 1, server.pairIds().size());
        // Retry made no new compressed files, so it reused the first attempt's.
        assertEquals(sent, compressed(before));
        Set<String> files = new HashSet<>();
        for (File file : sent) {
            // Byte arrays have no value equality, so their contents are compared as strings in
            // sets.
            files.add(Arrays.toString(Files.readAllBytes(file.toPath())));
        }
        Set<String> uploaded = new HashSet<>();
        for (Map<String, Object> picture : newestPictures()) {
            uploaded.add(Arrays.toString(fetch((String) picture.get("path"))));
        }
        assertEquals(files, uploaded);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void expiredSessionGoesToLoginWhoseBackIsItsOwn() throws Exception {
        tapCamera(this);
        // The token expires after home has loaded, so only the upload is rejected.
        SharePreferencePersistance.write(context(), "token", "expired");
        TakePhotoFragment f = choose(this, R.id.btn_shangheti);
        shoot(f);
        view(f, R.id.tv_submit).performClick();
        Dialog upload = dialog();
        assertTrue(waitFor(() -> fragment("login") != null));
        // The rejection closes the upload dialog and opens login with a toast.
        assertFalse(upload.isShowing());
        assertEquals("请重新登录", ShadowToast.getTextOfLatestToast());

        // Back pops login alone; the take-photo screen and its dialog remain.
        pressBack();
        assertNull(fragment("login"));
        assertSame(upload, dialog());
        assertTrue(f.isVisible());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void offlineSubmitShowsTheNetworkTip() throws Exception {
        tapCamera(this);
        TakePhotoFragment f = choose(this, R.id.btn_shangheti);
        shoot(f);
        int pairs = server.pairIds().size();
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app shows a tip before sending anything.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        view(f, R.id.tv_submit).performClick();
        idle(500);
        Dialog tip = dialog();
        assertTrue(tip instanceof SweetAlertDialog && tip.isShowing());
        assertEquals("网络未连接，请检查网络设置", text(tip, R.id.title_text));
        // No pair reached the server.
        assertEquals(pairs, server.pairIds().size());
    }

    @Test
    public void backAsksBeforeDiscardingAndConfirmingClosesThePairScreens() throws Exception {
        tapCamera(this);
        TakePhotoFragment f = choose(this, R.id.btn_shangheti);
        // Back first asks whether to discard; cancel closes the dialog and keeps the screen.
        pressBack();
        Dialog discard = dialog();
        assertEquals("是否放弃当前双拼？", text(discard, R.id.tv_content));
        discard.findViewById(R.id.cancel).performClick();
        assertFalse(discard.isShowing());
        assertTrue(f.isVisible());

        pressBack();
        // Confirming closes both pair screens and returns to home.
        dialog().findViewById(R.id.sure).performClick();
        idle(300);
        assertNull(fragment(TakePhotoFragment.FRAGMENT_TAG));
        assertNull(fragment("PhotographicFragment"));
        assertTrue(home().isVisible());
    }
}
