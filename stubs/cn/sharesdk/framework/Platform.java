// Stand-in for ShareSDK's sign-in platform: authorize() signs in a fixed local account of this
// platform for this device, on a background thread and without network.
package cn.sharesdk.framework;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public abstract class Platform {
    public static final int ACTION_AUTHORIZING = 1;

    private final Context mContext;
    private final String mName;
    private final String mUserName;
    private PlatformDb mDb = new PlatformDb();
    private PlatformActionListener mListener;
    private boolean mSsoDisabled;

    protected Platform(Context context, String name, String userName) {
        mContext = context;
        mName = name;
        mUserName = userName;
    }

    public String getName() {
        return mName;
    }

    public PlatformDb getDb() {
        return mDb;
    }

    public boolean isAuthValid() {
        return mDb.getUserId() != null;
    }

    public void removeAccount(boolean removeCookie) {
        mDb = new PlatformDb();
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    /** true: sign in through the web page instead of the platform's client app. */
    public void SSOSetting(boolean disabled) {
        mSsoDisabled = disabled;
    }

    /** Fills the account store, then reports ACTION_AUTHORIZING complete with no data. */
    public void authorize() {
        final PlatformActionListener listener = mListener;
        new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d("ShareSDK", mName + " authorize via " + (mSsoDisabled ? "web" : "client"));
                String deviceId = Settings.Secure.getString(mContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String userId = mName + "_" + (deviceId != null ? deviceId : "0");
                mDb.put(userId, mUserName, "https://server.example/avatar/" + userId + ".png");
                listener.onComplete(Platform.this, ACTION_AUTHORIZING, null);
            }
        }).start();
    }
}
