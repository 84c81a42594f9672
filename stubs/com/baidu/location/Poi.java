// Stand-in for the Baidu location SDK's point of interest near a location result.
package com.baidu.location;

public class Poi {
    private final String mName;

    Poi(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
