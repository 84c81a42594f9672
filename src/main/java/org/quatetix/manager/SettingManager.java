/*
 * Keeps one process-wide copy of the user settings, loaded lazily from shared-preference storage
 * under a fixed key and written back under the same key. The first loadUserSetting call restores
 * the stored bean; if nothing comes back, it fills in defaults and saves them at once. Callers
 * change the returned object's public fields, then call saveUserSetting to persist them. Both
 * methods lock the same manager instance.
 */
package org.quatetix.manager;

import android.content.Context;

import org.quatetix.library.persistance.SharePreferencePersistance;

public class SettingManager {
    private static final String PERSISTANCE_NAME = "com.zalvovo.market.prefence.setting_1.0";

    private UserSetting mUserSetting;

    private static SettingManager mInstance;

    /**
     * Rechecks inside the class lock so that two threads racing on the first call do not both
     * construct a manager.
     */
    public static SettingManager getInstance() {
        if (mInstance == null) {
            synchronized (SettingManager.class) {
                if (mInstance == null) {
                    mInstance = new SettingManager();
                }
            }
        }
        return mInstance;
    }

    private SettingManager() {
    }

    /**
     * After the first call the cached object is returned unchanged, whatever context is passed
     * later.
     */
    public synchronized UserSetting loadUserSetting(Context context) {
        if (mUserSetting == null) {
            SharePreferencePersistance persistance = new SharePreferencePersistance();
            mUserSetting = persistance.restoreBean(context, PERSISTANCE_NAME, UserSetting.class);
            // A null restore means there is nothing to use, so defaults are written straight away
            // and the next process restores them.
            if (mUserSetting == null) {
                mUserSetting = new UserSetting();
                initDefaultValue(mUserSetting);
                // The lock is reentrant and mUserSetting is already set here, so saveUserSetting
                // writes directly without calling back into this method.
                saveUserSetting(context);
            }
        }
        return mUserSetting;
    }

    private void initDefaultValue(UserSetting setting) {
        setting.autoCheckUpdate = true;
        setting.autoShareWifi = false;
        setting.aroundWifiNoitce = true;
        setting.setDefaultWifiSys = true;
        setting.isFirstLaunch = true;
        setting.checkUpdateDay = 0;
    }

    public synchronized boolean saveUserSetting(Context context) {
        // This only runs before any load; loading may itself save defaults, and then this method
        // saves the same object again.
        if (mUserSetting == null) {
            loadUserSetting(context);
        }
        SharePreferencePersistance persistance = new SharePreferencePersistance();
        return persistance.saveBean(context, PERSISTANCE_NAME, mUserSetting);
    }
}
