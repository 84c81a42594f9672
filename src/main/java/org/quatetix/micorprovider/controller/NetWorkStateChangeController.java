/*
 * Listens for connectivity broadcasts and, when the network goes from disconnected to connected,
 * calls netResume with the parameters saved earlier by netOffLine. Subclasses override netResume
 * to restart work after a reconnect. The receiver starts in the connected state, so only a real
 * disconnect followed by a connect triggers a resume. Saved parameters are used for one resume and
 * then discarded. Nothing happens until registerNetworkStateReceiver is called, and
 * unregisterNetworkStateReceiver detaches the receiver again.
 */
package org.quatetix.micorprovider.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

/**
 * 监听网络状态 ，
 * 在连接网络之后可以执行某些操作
 */
public abstract class NetWorkStateChangeController extends BaseController{
    private NetworkStateReceiver mNetworkStateReceiver;
    /**
     * Set by netOffLine and read by the receiver on reconnect; it is null when nothing was saved
     * or after a resume has used it.
     */
    private Object[] mOffLineParams;

    /**
     * Exceptions from unregistering are ignored. The field is nulled only after a successful
     * unregister, so the next register builds a fresh receiver whose connection flag is reset to
     * true.
     */
    public synchronized void unregisterNetworkStateReceiver(Context context) {
        try {
            if (mNetworkStateReceiver != null) {
                context.unregisterReceiver(mNetworkStateReceiver);
                mNetworkStateReceiver = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * An existing receiver is reused rather than replaced, and registration failures are ignored.
     */
    public synchronized void registerNetworkStateReceiver(Context context) {
        if (mNetworkStateReceiver == null) {
            mNetworkStateReceiver = new NetworkStateReceiver();
        }
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(mNetworkStateReceiver, filter);
        } catch (Exception e) {

        }
    }
    //网络恢复连接之后执行的操作
    protected void netResume(Context context,NetworkInfo networkInfo,Object... params) {

    }
    //网络断开时保存参数，恢复连接后传给netResume
    protected void netOffLine(Object... params) {
        mOffLineParams = params;
    }

    private class NetworkStateReceiver extends BroadcastReceiver {
        /**
         * Starts as true so the first broadcast that reports a live connection is not treated as a
         * reconnect.
         */
        private boolean isConnected = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                NetworkInfo networkInfo = (NetworkInfo) bundle.get(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (null != networkInfo) {
                    boolean isConnectedNow = networkInfo.isConnected();
                    // Only the false-to-true transition resumes: a sequence of disconnected then
                    // connected fires netResume once, while connected then connected does nothing.
                    if (!isConnected && isConnectedNow) {
                        //联网之后，获取参数，调用该方法
                        netResume(context, networkInfo, mOffLineParams);
                        mOffLineParams = null;
                    }
                    isConnected = isConnectedNow;
                }
            }
        }
    }

}
