/*
 * Process-wide holder for one ActionBarConfig, created on the first getInstance call.
 * NormalActionBar reads the config while it is being constructed, so the config must be set before
 * those bars are inflated. Bars built earlier keep their old look.
 */
package org.quatetix.micorprovider.views.actionbar;

public class ActionBarHelper {

    private static ActionBarHelper mInstance = null;
    private ActionBarConfig actionBarConfig;

    public static ActionBarHelper getInstance() {
        if (mInstance == null) {
            synchronized (ActionBarHelper.class) {
                if (mInstance == null) {
                    mInstance = new ActionBarHelper();
                }
            }
        }
        return mInstance;
    }

    private ActionBarHelper() {
    }

    public void setActionBarConfig(ActionBarConfig config) {
        this.actionBarConfig = config;
    }

    public ActionBarConfig getActionBarConfig() {
        return actionBarConfig;
    }

    /**
     * Resource ids. NormalActionBar treats 0 in any field as unset and leaves that part as
     * inflated.
     */
    public static class ActionBarConfig {
        public int iconMainRes;
        public int iconSecondaryRes;
        public int titleColorRes;
        public int backgroundRes;
    }
}
