// Stand-in for the Jice analytics SDK, which can't be had here: each tracked event and its
// properties are written to the log under the tag JiceSDK.
package com.lndata.jice.api;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class JiceSDK {
    private static final String TAG = "JiceSDK";

    public static JiceSDK getInstance(Context context, JiceConfig config) {
        return new JiceSDK();
    }

    public void trackEventName(String name) {
        Log.i(TAG, name);
    }

    public void trackEventName(String name, Map<String, String> properties) {
        Log.i(TAG, name + " " + properties);
    }
}
