// Stand-in for ShareSDK's per-platform account store: the signed-in user's id, name and icon.
package cn.sharesdk.framework;

public class PlatformDb {
    private String mUserId;
    private String mUserName;
    private String mUserIcon;

    void put(String userId, String userName, String userIcon) {
        mUserId = userId;
        mUserName = userName;
        mUserIcon = userIcon;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getUserIcon() {
        return mUserIcon;
    }
}
