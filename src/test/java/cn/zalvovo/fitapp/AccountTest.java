/*
 * Drives the settings screen against the test server and checks each account change in three
 * places: the server's user record, the shared preferences and the visible views. The rename tests
 * cover a save, empty and blank names, a token the server refuses, and no network. The avatar
 * tests answer the camera, crop and gallery intents through Robolectric's activity shadow with a
 * temporary JPEG. They then check the upload, the stored path, the image tag and the
 * userIconChange broadcast. Every test starts with signedInSettings, which sets the token field
 * the helpers read.
 */
package cn.zalvovo.fitapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.quatetix.fragment.setting.SettingFragment;
import org.quatetix.library.persistance.SharePreferencePersistance;
import org.quatetix.micorprovider.web.ResultCode;
import org.quatetix.views.xalterdialog.SweetAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account as settings changes it: the nickname (its own screen) and the avatar. */
public class AccountTest extends AppTestBase {

    /**
     * Token of the user created by signedInSettings; it is the key for reading that user's record
     * on the server.
     */
    private String token;

    private static String pref(String key) {
        return SharePreferencePersistance.readString(context(), key, "");
    }

    private SettingFragment signedInSettings(String name) {
        token = signIn(name);
        // Seeds the stored avatar path with the server's value, so the avatar tests can detect
        // when it changes.
        SharePreferencePersistance.write(context(), "userIconPath",
                (String) server.user(token).get("avatar"));
        startApp();
        return openSettings();
    }

    private Fragment openRename(SettingFragment settings) {
        view(settings, R.id.txv_userName).performClick();
        // Lets the fragment transaction run before the fragment is looked up by its tag.
        idle(300);
        return fragment("ChangeNameFragment");
    }

    /** Types the name and taps save, past the click debounce. */
    private static void save(Fragment rename, String name) {
        ((EditText) view(rename, R.id.name_txt)).setText(name);
        idle(600);
        view(rename, R.id.right_setting).performClick();
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) view(fragment, id)).getText().toString();
    }

    @Test
    public void renameSavesOnTheServerBroadcastsAndCloses() throws Exception {
        SettingFragment settings = signedInSettings("kim");
        Fragment rename = openRename(settings);
        assertEquals("kim", text(rename, R.id.name_txt));
        // performClick returns false when no click listener is attached, so this checks that save
        // has none before the text is edited.
        assertFalse("save is inert before an edit",
                view(rename, R.id.right_setting).performClick());
        save(rename, "Kim Lee");
        // Closing follows a background request, so this polls for up to 10 s of real time instead
        // of idling for a fixed time.
        assertTrue(waitFor(() -> fragment("ChangeNameFragment") == null));
        assertEquals("Kim Lee", server.user(token).get("nickname"));
        assertEquals("Kim Lee", pref("nickName"));
        assertEquals("Kim Lee", text(settings, R.id.txv_userName));
    }

    @Test
    public void renameRefusesAnEmptyOrBlankName() {
        Fragment rename = openRename(signedInSettings("lou"));
        // Both refusals are checked through the latest toast: one for an empty name and another
        // for a name of spaces only.
        save(rename, "");
        assertEquals(context().getString(R.string.nameNotNull_txt),
                ShadowToast.getTextOfLatestToast());
        save(rename, "   ");
        assertEquals("不能只输入空格", ShadowToast.getTextOfLatestToast());
        idle(300);
        // Idles first so any pending transaction runs; the fragment must still be there
        // afterwards.
        assertNotNull(fragment("ChangeNameFragment"));
        assertEquals("lou", server.user(token).get("nickname"));
        assertEquals("lou", pref("nickName"));
    }

    @Test
    public void renameRefusedByTheServerKeepsTheScreenAndTheName() throws Exception {
        SettingFragment settings = signedInSettings("max");
        // Replaces the stored token after sign-in, so the request carries a token the server does
        // not know, while the user's record on the server keeps its name.
        SharePreferencePersistance.write(context(), "token", "expired");
        Fragment rename = openRename(settings);
        save(rename, "Maxi");
        // Progress dialog raised by the save; once it is hidden, the request has finished.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(waitFor(() -> !progress.isShowing()));
        // The toast must carry the error message that ResultCode holds for code 3.
        assertEquals(ResultCode.getEnum(3).errorMsg, ShadowToast.getTextOfLatestToast());
        assertNotNull(fragment("ChangeNameFragment"));
        assertEquals("max", pref("nickName"));
        assertEquals("max", server.user(token).get("nickname"));
    }

    @Test
    public void offlineRenameShowsTheNetworkTip() {
        Fragment rename = openRename(signedInSettings("ned"));
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Removes the active network, after which the test expects a SweetAlertDialog and an
        // unchanged name on the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        save(rename, "Ned2");
        idle(300);
        assertTrue(ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        assertNotNull(fragment("ChangeNameFragment"));
        assertEquals("ned", server.user(token).get("nickname"));
    }

    /** Taps the avatar and then the dialog's row; returns the Intent the app started. */
    private Intent pickVia(SettingFragment settings, int row) {
        // Moves the clock past the debounce left by earlier clicks in the same test.
        idle(600);
        view(settings, R.id.img_userIcon).performClick();
        idle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(row).performClick();
        assertFalse(dialog.isShowing());
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // started activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void answer(Intent request, int resultCode, Intent result) {
        // Delivers the result to the activity as if the picker, camera or crop screen had
        // returned, then idles so the handling runs.
        shadowOf(activity).receiveResult(request, resultCode, result);
        idle(300);
    }

    private static Intent picked(File file) {
        return new Intent().setData(Uri.fromFile(file));
    }

    private static File photo() throws Exception {
        File file = File.createTempFile("photo", ".jpg", context().getCacheDir());
        // A real 640x480 JPEG written by ImageIO, so the app has a decodable file to upload; the
        // tests that use it run in native graphics mode.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private void assertNewAvatarShown(SettingFragment settings, String oldAvatar) throws Exception {
        // The upload runs in the background: first wait for the server's avatar to change, then
        // for the preference to take the same value.
        assertTrue(waitFor(() -> !oldAvatar.equals(server.user(token).get("avatar"))));
        String avatar = (String) server.user(token).get("avatar");
        assertTrue(waitFor(() -> avatar.equals(pref("userIconPath"))));
        assertEquals(avatar, view(settings, R.id.img_userIcon).getTag(R.id.image_url));
        boolean broadcast = false;
        // A broadcast counts only if its action and its extra both match, the extra being the new
        // avatar.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            broadcast |= "userIconChange".equals(intent.getAction())
                    && avatar.equals(intent.getStringExtra("userIconChange"));
        }
        assertTrue(broadcast);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraShotIsCroppedThenUploaded() throws Exception {
        SettingFragment settings = signedInSettings("olga");
        String oldAvatar = pref("userIconPath");
        Intent camera = pickVia(settings, R.id.takephoto);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to this URI, and the crop request that follows must take the same URI
        // as its data.
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        answer(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(shot, crop.getData());
        // The crop result carries the file that is actually uploaded.
        answer(crop, Activity.RESULT_OK, picked(photo()));
        assertNewAvatarShown(settings, oldAvatar);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryPickIsUploaded() throws Exception {
        SettingFragment settings = signedInSettings("pia");
        String oldAvatar = pref("userIconPath");
        Intent gallery = pickVia(settings, R.id.openphoto);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        answer(gallery, Activity.RESULT_OK, picked(photo()));
        assertNewAvatarShown(settings, oldAvatar);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anUploadFailingOrRefusedForTheSignInClosesTheProgress() throws Exception {
        SettingFragment settings = signedInSettings("rob");
        String avatar = pref("userIconPath");
        int closedPort;
        // Binding port 0 yields a free port; after the socket closes, nothing is listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Pointing the HTTPS proxy at that port makes the upload fail to connect; the finally
        // block restores it so that later tests reach the server.
        System.setProperty("https.proxyPort", String.valueOf(closedPort));
        try {
            answer(pickVia(settings, R.id.openphoto), Activity.RESULT_OK, picked(photo()));
            assertTrue(waitFor(() -> "更换头像失败,请重试!".equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        }
        // After the failure the progress dialog must be closed and the stored avatar left
        // unchanged.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(avatar, pref("userIconPath"));

        // Second case: with a refused token the app must open the login fragment, close the
        // progress dialog and clear the stored token to empty.
        SharePreferencePersistance.write(context(), "token", "expired");
        answer(pickVia(settings, R.id.openphoto), Activity.RESULT_OK, picked(photo()));
        assertTrue(waitFor(() -> fragment("login") != null));
        assertEquals("请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", pref("token"));
    }

    @Test
    public void aPickWithoutAFileShowsTheFailureToast() throws Exception {
        SettingFragment settings = signedInSettings("quin");
        String avatar = pref("userIconPath");
        // A cancelled pick is silent and shows no toast at all.
        answer(pickVia(settings, R.id.openphoto), Activity.RESULT_CANCELED, null);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // RESULT_OK with no data, and later with a file that has been deleted, must each show the
        // failure toast.
        answer(pickVia(settings, R.id.openphoto), Activity.RESULT_OK, new Intent());
        assertEquals("更换头像失败,请重试!", ShadowToast.getTextOfLatestToast());
        // Clears the toast record so that the last check cannot pass on the previous toast.
        ShadowToast.reset();
        File gone = photo();
        gone.delete();
        answer(pickVia(settings, R.id.openphoto), Activity.RESULT_OK, picked(gone));
        assertEquals("更换头像失败,请重试!", ShadowToast.getTextOfLatestToast());
        // Waits long enough for any late upload to reach the server before checking that the
        // avatar is unchanged.
        idle(1000);
        assertEquals(avatar, server.user(token).get("avatar"));
        assertEquals(avatar, pref("userIconPath"));
        assertNotEquals(null, fragment("SettingFragment"));
    }
}
