// Stand-in for the Cocos2d-x engine's activity, which is not rebuilt here: a plain Activity with
// no GL view. The game's GL thread is played by the main thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }

    /** The running engine activity. */
    public static Context getContext() {
        return sContext;
    }

    /** Runs r where the engine's JS runs; here, on the main thread. */
    public void runOnGLThread(Runnable r) {
        // This stub runs r on the main thread, while Cocos2d-x queues it on its GL thread.
        runOnUiThread(r);
    }
}
