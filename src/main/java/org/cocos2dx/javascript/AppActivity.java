/*
 * A Cocos2d-x activity that stores itself in a static field after the engine's own creation and
 * passes every activity result, whatever its request code, on to HiJobProvide once the engine has
 * seen it.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import com.fenrorix.goldgo.HiJobProvide;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The app's start. The Java methods that the game's JS calls reach it through instance, set once
 * it is created.
 */
public class AppActivity extends Cocos2dxActivity {
    public static AppActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    /** The image picker answers here; HiJobProvide uploads the picked file. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new HiJobProvide is made for each result, so nothing kept from the pick call can live
        // on this object.
        new HiJobProvide().onActivityResult(requestCode, resultCode, data);
    }
}
