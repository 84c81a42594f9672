// Stand-in for ShareSDK's platform callback: the outcome of a platform action such as authorize().
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

    void onCancel(Platform platform, int action);

    void onComplete(Platform platform, int action, HashMap<String, Object> data);

    void onError(Platform platform, int action, Throwable t);
}
