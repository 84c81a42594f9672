/*
 * Sets up the process-wide Application: it creates a LocationClient whose listener copies each fix
 * into the default* fields, then hands itself to ApplicationStarter and answers both its forced
 * and automatic update callbacks by passing the VersionInfo to NewVersionController for download.
 */
package cn.zalvovo.fitapp;

import android.app.Application;
import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import org.quatetix.micorprovider.controller.NewVersionController;
import org.quatetix.micorprovider.entity.VersionInfo;

/**
 * Starts the app's services and owns the app-wide LocationClient, whose last fix is kept in the
 * default* fields.
 */
public class LocationApplication extends Application {

    /**
     * Created in onCreate with this Application as its context, so it lives as long as the process
     * does.
     */
    LocationClient mLocationClient;

    /** Address of the last fix, null until the first one arrives. */
    String defaultShowAddress;

    /**
     * Holds 0.0 until the first fix arrives, being a primitive; each fix overwrites it together
     * with the address and latitude.
     */
    double defaultLongitude;

    double defaultLatitude;

    @Override
    public void onCreate() {
        super.onCreate();
        mLocationClient = new LocationClient(this);
        // Each delivered location replaces all three default fields at once, so they always
        // describe the same fix.
        mLocationClient.registerLocationListener(new BDLocationListener() {

            @Override
            public void onReceiveLocation(BDLocation location) {
                defaultShowAddress = location.getAddrStr();
                defaultLongitude = location.getLongitude();
                defaultLatitude = location.getLatitude();
            }
        });

        ApplicationStarter.getInstance().init(this, new ApplicationStarter.OnInitFinishListener() {

            @Override
            public void onFinish() {
            }

            @Override
            public void onForceUpdate(Context context, VersionInfo versionInfo) {
                // Forced and automatic updates take the same path here: both start the download
                // with the Context and VersionInfo that ApplicationStarter passes in.
                NewVersionController.getInstance().downloadNewVersion(context, versionInfo);
            }

            @Override
            public void onAutoUpdate(Context context, VersionInfo versionInfo) {
                NewVersionController.getInstance().downloadNewVersion(context, versionInfo);
            }
        });
    }
}
