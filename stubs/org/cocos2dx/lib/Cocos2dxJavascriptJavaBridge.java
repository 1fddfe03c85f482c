// Stand-in for the Cocos2d-x engine's Java-to-JS bridge, which is not rebuilt here: with no JS
// engine to run the script, it is written to the log under TAG, where a run can read it.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static void evalString(String script) {
        Log.i(TAG, script);
    }
}
