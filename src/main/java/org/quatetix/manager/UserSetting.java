/*
 * Mutable settings bean whose public fields SettingManager restores, defaults and saves.
 */
package org.quatetix.manager;

public class UserSetting {
    public boolean autoCheckUpdate;
    public boolean autoShareWifi;
    public boolean aroundWifiNoitce;

    public boolean setDefaultWifiSys;

    public boolean isFirstLaunch;

    public long checkUpdateDay;

}
