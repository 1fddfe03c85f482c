/*
 * Starts the launcher activity under Robolectric. It checks that the activity publishes itself
 * through AppActivity.instance and that KiParFast already answers its package queries right after
 * start.
 */
package com.fenrorix.goldgo;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherActivityStartsAndServesTheJs() {
        AppActivity activity = Robolectric.setupActivity(AppActivity.class);

        assertSame(activity, AppActivity.instance);
        assertEquals(1, KiParFast.getPackageVersion());
        // The package list must contain this package name followed by an underscore.
        assertTrue(KiParFast.getAllPackage().contains("com.fenrorix.goldgo_"));
    }
}
