/*
 * Shows the settings screen for a signed-in or signed-out user and routes each row's tap to login,
 * profile, update check, about, feedback or logout. Login state is the "token" preference: setData
 * reads it to choose which views show, and each click reads it again. A new avatar comes from the
 * camera or the gallery. A camera shot is cropped first, and both paths end in handleAlbumPhoto,
 * which compresses the file and uploads it through changeIcon before the result is stored and
 * broadcast. A receiver kept from onCreateView to onDestroyView refreshes the name, icon and login
 * views on broadcasts, and the logout and update prompts share one two-button dialog built by
 * showDialog.
 */
package org.quatetix.fragment.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalvovo.fitapp.MainActivity;
import cn.zalvovo.fitapp.R;

import java.io.File;
import java.io.IOException;

import org.quatetix.controller.UserController;
import org.quatetix.fragment.FragmentStarter;
import org.quatetix.library.json.JsonUtil;
import org.quatetix.library.persistance.SharePreferencePersistance;
import org.quatetix.library.util.MediaStoreUtils;
import org.quatetix.library.util.NetworkUtil;
import org.quatetix.micorprovider.base.BaseFragment;
import org.quatetix.micorprovider.controller.NewVersionController;
import org.quatetix.micorprovider.entity.VersionInfo;
import org.quatetix.micorprovider.web.ResultCode;
import org.quatetix.serverapi.ChangeIconNameResponse;
import org.quatetix.serverapi.MultipartDataRequestTask;
import org.quatetix.until.BitmapUtil;
import org.quatetix.until.DialogUtil;
import org.quatetix.until.ImageHelper;
import org.quatetix.until.NetWorkTipUtil;
import org.quatetix.until.OnclickUtils;
import org.quatetix.until.TDReporter;
import org.quatetix.views.CircleImageView;
import org.quatetix.web.ObtainListener;
import org.json.JSONObject;

/**
 * 关于我的
 */

public class SettingFragment extends BaseFragment implements MainActivity.OnBackPressedListener {
    private RelativeLayout userAbout, checkUpdate, about, exit, feedback;
    /**
     * Progress dialog shown while an avatar uploads. It is separate from dialog, which holds the
     * shared two-button prompt.
     */
    private Dialog mDialog;
    private TextView nickNameTxt;
    private TextView login;
    private CircleImageView img_userIcon;
    private ReceiveBroadCast receiveBroadCast;
    private String token;
    private Dialog dialog;
    /**
     * These buttons and the two text views below are rebound by showDialog each time it builds a
     * dialog, so callers must call showDialog before using them.
     */
    private Button sure, cancel;
    private TextView dialogTitle;
    private TextView dialogMsg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, null);
        // exit is looked up here, before initView, because setData (called inside initView) sets
        // its visibility.
        exit = (RelativeLayout) view.findViewById(R.id.exit);
        // The host must be a MainActivity, or this cast throws. Registering as its back listener
        // routes back presses to onBackPressed.
        MainActivity activity = (MainActivity) getActivity();
        activity.setBackPressListener(this);
        initView(view);
        initBroadcast();
        return view;
    }

    private void initBroadcast() {
        receiveBroadCast = new ReceiveBroadCast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.zalvovo.login");
        filter.addAction("userIconChange");
        filter.addAction("userNameChange");
        // Registered on the host activity; onDestroyView unregisters the same instance, so the two
        // calls must stay paired.
        getActivity().registerReceiver(receiveBroadCast, filter);
    }

    private void initView(View view) {
        Button back = (Button) view.findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        img_userIcon = (CircleImageView) view.findViewById(R.id.img_userIcon);
        login = (TextView) view.findViewById(R.id.txv_login);
        nickNameTxt = (TextView) view.findViewById(R.id.txv_userName);
        // setData runs only after the icon, login and name views are found, since it writes to all
        // three.
        setData();
        userAbout = (RelativeLayout) view.findViewById(R.id.about_user);
        checkUpdate = (RelativeLayout) view.findViewById(R.id.check_update);
        about = (RelativeLayout) view.findViewById(R.id.about);
        feedback = (RelativeLayout) view.findViewById(R.id.feedback);
        ClickListener mListener = new ClickListener();
        back.setOnClickListener(mListener);
        login.setOnClickListener(mListener);
        nickNameTxt.setOnClickListener(mListener);
        img_userIcon.setOnClickListener(mListener);
        userAbout.setOnClickListener(mListener);
        checkUpdate.setOnClickListener(mListener);
        about.setOnClickListener(mListener);
        feedback.setOnClickListener(mListener);
        exit.setOnClickListener(mListener);
    }

    private void setData() {
        // An empty token means logged out. The value is kept in the field for the click handler.
        token = SharePreferencePersistance.readString(getActivity(), "token", "");
        if (!TextUtils.isEmpty(token)) {
            exit.setVisibility(View.VISIBLE);
            nickNameTxt.setVisibility(View.VISIBLE);
            login.setVisibility(View.GONE);
            String name = SharePreferencePersistance.readString(getActivity(), "nickName", "");
            nickNameTxt.setText(name);
            String userIconPath = SharePreferencePersistance.readString(getActivity(), "userIconPath", "");
            if (!TextUtils.isEmpty(userIconPath)) {
                ImageHelper.displayUserIcon(img_userIcon, userIconPath);
            }
        } else {
            nickNameTxt.setVisibility(View.GONE);
            login.setVisibility(View.VISIBLE);
        }
    }

    //拍照
    private final int TAKE_PHOTO = 1;
    /**
     * The three request codes are distinct so onActivityResult can tell camera, gallery and crop
     * results apart.
     */
    private final int IMAGE_GALLERY = 2;
    private final int IMAGE_CROP = 3;
    /**
     * The camera output and the crop output both go to this one file URI, so the crop overwrites
     * the photo in place.
     */
    private Uri mImageUri = Uri.parse(IMAGE_FILE_LOCATION);

    private void takePhoto() {
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT set, the camera app writes the full image to mImageUri rather than
        // returning it in the result intent.
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(openCameraIntent, TAKE_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks and crops are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
                // A camera shot goes through the crop step first, while a gallery pick goes
                // straight to handleAlbumPhoto.
                cropPhoto(mImageUri);
            }
            if (requestCode == IMAGE_GALLERY) {
                handleAlbumPhoto(data);
            }
            if (requestCode == IMAGE_CROP) {
                // The crop result takes the same path as a gallery pick.
                handleAlbumPhoto(data);
            }
        }
    }

    private void cropPhoto(Uri uri) {
        // Asks for a square 1:1 crop scaled to 150 by 150 pixels and saved as JPEG back to the
        // same URI.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("scale", true);
        intent.putExtra("output", uri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, IMAGE_CROP);
    }

    private void getAlbumPhoto() {
        Intent intent_album = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent_album.setType("image/*");
        startActivityForResult(intent_album, IMAGE_GALLERY);
    }

    private void handleAlbumPhoto(Intent data) {
        // An empty path and a file that doesn't exist are both turned into an IOException, so both
        // failures share the catch block below.
        String filePath = MediaStoreUtils.getCapturePathFromCamera(getActivity(), data);
        try {
            if (TextUtils.isEmpty(filePath)) {
                throw new IOException();
            } else {
                // Any earlier progress dialog is closed first so only one is on screen. The new
                // one stays up until an upload callback closes it.
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                mDialog = DialogUtil.showProgressBar(getActivity(), "");
                mDialog.show();
                File imageFile = new File(filePath);
                if (imageFile != null && imageFile.exists()) {
                    // The compressed copy, not the original file, is what changeIcon uploads.
                    File file = BitmapUtil.compressImageFile(getActivity(), imageFile, true, 512L);
                    changeIcon(file);
                } else {
                    throw new IOException();
                }
            }
        } catch (IOException e) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            Toast.makeText(getActivity(), "更换头像失败,请重试!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    private static final String IMAGE_FILE_LOCATION = "file:///sdcard/temp.jpg";

    /**
     * One listener serves every row, and the branch is picked by view id. Rows that need an
     * account send a logged-out user to the login screen instead.
     */
    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The token is read again on each click, so a login or logout since setData is seen
            // here.
            String token = SharePreferencePersistance.readString(getActivity(), "token", "");
            switch (v.getId()) {
                case R.id.back:
                    // With a token present, finishFragment is called twice and two screens close;
                    // without one, only this screen closes.
                    if (!TextUtils.isEmpty(token)) {
                        finishFragment();
                        finishFragment();
                    } else {
                        finishFragment();
                    }
                    break;
                case R.id.img_userIcon:
                    TDReporter.reportEventStart(getActivity(), R.string.change_icon, R.string.person);
                    if (!TextUtils.isEmpty(token)) {
                        // A fast second tap is ignored so two chooser dialogs don't open.
                        if (!OnclickUtils.isFastDoubleClick()) {
                            final View layout = getLayoutInflater(getArguments()).inflate(R.layout.change_icon_dialog, null);
                            // This local dialog shadows the field of the same name, so the
                            // chooser's buttons close only the chooser.
                            final Dialog dialog = new AlertDialog.Builder(getActivity()).create();
                            dialog.show();
                            dialog.setContentView(layout);
                            TextView takephoto = (TextView) layout.findViewById(R.id.takephoto);
                            TextView openphoto = (TextView) layout.findViewById(R.id.openphoto);
                            RelativeLayout cancel = (RelativeLayout) layout.findViewById(R.id.cancel_rl);
                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            takephoto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    takePhoto();
                                }
                            });
                            openphoto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    getAlbumPhoto();
                                }
                            });
                        }
                    } else {
                        FragmentStarter.startLoginFragment(SettingFragment.this);
                    }
                    break;
                case R.id.txv_login:
                case R.id.txv_userName:
                    if (!TextUtils.isEmpty(token)) {
                        FragmentStarter.startChangeNameFragment(SettingFragment.this);
                    } else {
                        FragmentStarter.startLoginFragment(SettingFragment.this);
                    }
                    break;
                case R.id.about_user:
                    if (!TextUtils.isEmpty(token)) {
                        FragmentStarter.startMyNewsFragment(SettingFragment.this);
                    } else {
                        FragmentStarter.startLoginFragment(SettingFragment.this);
                    }
                    break;
                case R.id.check_update:
                    TDReporter.reportEventStart(getActivity(), R.string.check_update, R.string.person);
                    requestNewestVersion(getActivity(), getActivity().getPackageName());
                    break;
                case R.id.about:
                    FragmentStarter.startAboutFragment(SettingFragment.this);
                    break;
                case R.id.feedback:
                    FragmentStarter.startFeedbackFragment(SettingFragment.this);
                    break;
                case R.id.exit:
                    // cancel, sure and dialog are assigned inside showDialog, which builds a dialog
                    // unless one is already showing.
                    showDialog();
                    // No title or message is set for the logout prompt, unlike the update prompts
                    // in checkVersion.
                    cancel.setVisibility(View.VISIBLE);
                    sure.setVisibility(View.VISIBLE);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    sure.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TDReporter.reportEventStart(getActivity(), R.string.exit_login, R.string.person);
                            // Without a network, logout is refused: the network tip shows and the
                            // stored login is left as it was.
                            if (!NetworkUtil.isNetworkConnected(getActivity())) {
                                NetWorkTipUtil.showDialog(getActivity());
                                dialog.dismiss();
                            } else {
                                // Logout clears userIconPath, nickName and token in preferences
                                // and resets the views. The blank path is read back and displayed,
                                // and then the default user_icon drawable replaces it.
                                SharePreferencePersistance.write(getActivity(), "userIconPath", "");
                                String userIconPath = SharePreferencePersistance.readString(getActivity(), "userIconPath", "");
                                ImageHelper.displayUserIcon(img_userIcon, userIconPath);
                                img_userIcon.setImageResource(R.drawable.user_icon);
                                nickNameTxt.setVisibility(View.GONE);
                                SharePreferencePersistance.write(getActivity(), "nickName", "");
                                login.setVisibility(View.VISIBLE);
                                SharePreferencePersistance.write(getActivity(), "token", "");
                                dialog.dismiss();
                                exit.setVisibility(View.GONE);
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Builds the shared two-button dialog and rebinds the title, message and button fields; a
     * fast repeat while the dialog shows keeps that one. Callers set the texts, visibility and
     * listeners afterwards.
     */
    public void showDialog() {
        if (!OnclickUtils.isFastDoubleClick() || dialog == null || !dialog.isShowing()) {
            final View layout = getLayoutInflater(getArguments()).inflate(R.layout.dialog, null);
            dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.show();
            dialog.setContentView(layout);
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            // Sizes the window from the display using integer division. For example, a 1080 by
            // 1920 display gives a width of 1080/10*7 = 756 and a height of 1920/4 = 480.
            dialog.getWindow().setLayout(display.getWidth() / 10 * 7, display.getHeight() / 4);
            dialogTitle = (TextView)layout.findViewById(R.id.tv_title);
            dialogMsg = (TextView)layout.findViewById(R.id.tv_content);
            cancel = (Button)layout.findViewById(R.id.cancel);
            sure = (Button)layout.findViewById(R.id.sure);
        }
    }

    public void changeIcon(final File file) {
        String token = SharePreferencePersistance.readString(getActivity(), "token", "");
        // The token is read at upload time. The callback below parses the reply and then reports
        // either success or failure.
        UserController.getInstance().changeIcon(getActivity(), token, file, new MultipartDataRequestTask.MultipartRequestCallBack<ChangeIconNameResponse>() {
            @Override
            public ChangeIconNameResponse parseMultipartDataInBackground(String response) throws Throwable {
                ChangeIconNameResponse responseObj = null;
                if (!TextUtils.isEmpty(response)) {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (ResultCode.OK.code == code) {
                        String data = jsonObject.optString("data", "");
                        responseObj = JsonUtil.fromJson(data, ChangeIconNameResponse.class);
                    }
                    // Code 3 clears the stored token and sends the user to log in again, on the UI
                    // thread.
                    if (code == 3) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.dismiss();
                                Toast.makeText(getActivity(), "请重新登录", Toast.LENGTH_SHORT).show();
                                SharePreferencePersistance.write(getActivity(), "token", "");
                                FragmentStarter.startLoginFragment(SettingFragment.this);
                            }
                        });
                    }
                }
                return responseObj;
            }

            @Override
            public void onPostMultipartDataSuccess(ChangeIconNameResponse data) {
                // The progress dialog closes whatever the reply held. A null result or an empty
                // avatar leaves the icon and preferences unchanged.
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                if (data != null && !TextUtils.isEmpty(data.avatar)) {
                    // The temporary camera and crop file is deleted once the new avatar is known.
                    File file1 = new File(Uri.parse(IMAGE_FILE_LOCATION).getPath());
                    if (file1.exists()){
                        file1.delete();
                    }
                    ImageHelper.displayUserIcon(img_userIcon, data.avatar);
                    SharePreferencePersistance.write(getActivity(), "userIconPath", data.avatar);
                    Intent intent = new Intent();
                    intent.putExtra("userIconChange", data.avatar);
                    intent.setAction("userIconChange");
                    // This broadcast also reaches this fragment's own receiver, which displays the
                    // same path again.
                    getActivity().sendBroadcast(intent);
                }
            }

            @Override
            public void onPostMultipartDataException(Throwable throwable) {
                throwable.printStackTrace();
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                Toast.makeText(getActivity(), "更换头像失败,请重试!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 检查版本
     *
     * @param context 上下文
     */
    private void requestNewestVersion(Context context, String packageName) {
        // With no network, only the tip dialog shows and no request is made.
        if (!NetworkUtil.isNetworkConnected(getActivity())) {
            NetWorkTipUtil.showDialog(getActivity());
        } else {
            UserController.getInstance().checkUpdate(context, packageName, new ObtainListener<VersionInfo>() {
                @Override
                public void onSucceed(Context context, VersionInfo result) {
                    checkVersion(context, result);
                }

                @Override
                public void onFinished(Context context, ResultCode code) {
                }

                @Override
                public void onError(Context context, ResultCode code) {
                    setLoadFailedMessage(code.errorMsg);
                }
            });
        }
    }

    private void checkVersion(Context context, final VersionInfo appMarketVersion) {
        // Nothing is shown when the version info is null or lacks a versionName or an rsurl.
        if (appMarketVersion != null && !TextUtils.isEmpty(appMarketVersion.versionName) && !TextUtils.isEmpty(appMarketVersion.rsurl)) {
            // The update decision uses versionCode, while versionName only appears in the message
            // text.
            boolean isNeedUpdate = NewVersionController.getInstance().isNeedUpdate(context, appMarketVersion.versionCode);
            if (isNeedUpdate) {
                // showDialog must run first because it assigns the cancel, sure, title and message
                // views used next.
                showDialog();
                cancel.setVisibility(View.VISIBLE);
                sure.setVisibility(View.VISIBLE);
                dialogTitle.setText("升级提示");
                dialogMsg.setText(getActivity().getResources().getString(R.string.version_code)+appMarketVersion.versionName);
                sure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NewVersionController.getInstance().downloadNewVersion(getActivity(), appMarketVersion);
                        dialog.dismiss();
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            } else {
                // With no update, only the confirm button shows, and it just closes the dialog.
                showDialog();
                cancel.setVisibility(View.GONE);
                sure.setVisibility(View.VISIBLE);
                dialogTitle.setText("升级提示");
                dialogMsg.setText(getActivity().getResources().getString(R.string.no_update));
                sure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Closes settings only while it is the top screen of the container; a screen above it,
        // or a settings already closed, leaves back to the activity.
        if (getFragmentManager() == null || getFragmentManager().findFragmentById(getId()) != this) {
            return false;
        }
        finishFragment();
        return true;
    }

    public class ReceiveBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A login broadcast re-runs setData, which reads the token, name and icon path again.
            if ("cn.zalvovo.login".equals(intent.getAction())) {
                setData();
            } else if ("userIconChange".equals(intent.getAction())) {
                String path = intent.getStringExtra("userIconChange");
                // A broadcast without the path extra leaves the current icon in place.
                if (path != null) {
                    ImageHelper.displayUserIcon(img_userIcon, path);
                }
            } else if ("userNameChange".equals(intent.getAction())) {
                String name = intent.getStringExtra("userNameChange");
                nickNameTxt.setText(name);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the receiver that onCreateView registered, so each created view has exactly
        // one receiver on the activity.
        getActivity().unregisterReceiver(receiveBroadCast);
    }
}
