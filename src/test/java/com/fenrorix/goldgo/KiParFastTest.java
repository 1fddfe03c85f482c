/*
 * Calls KiParFast's static methods on a freshly started AppActivity, as the JS would. It checks
 * their effects through Robolectric shadows: the clipboard, the intents started on the activity,
 * the requested orientation, and fake package-manager entries that decide whether the other app
 * counts as installed. Image shares get PNGs built at runtime, both plain and in the marked XOR
 * form, plus a file that is no image and must fall back to a text share. NATIVE graphics mode
 * makes Bitmap.compress write real PNG bytes.
 */
package com.fenrorix.goldgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/** The JS calls, made as the game makes them on the started app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KiParFastTest {
    /**
     * The package whose install state the launch calls follow; each test either adds its launcher
     * activity or leaves it out.
     */
    private static final String GAME = "com.RummyA1.game";
    private static final String URL = "https://example.com/play?x=1";

    private AppActivity activity;
    private ShadowActivity shadow;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(AppActivity.class);
        shadow = shadowOf(activity);
    }

    @Test
    public void copyTextToClipboard() {
        assertTrue(KiParFast.copyTextToClipboard("invite 42"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text is read from the first item of the primary clip, so it must be put there.
        assertEquals("invite 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void otherAppMissingOpensTheUrlInChrome() {
        // With no activity registered for GAME, it counts as not installed, has no launch intent,
        // and launchAPK3 reports false.
        assertFalse(KiParFast.isInstalled(GAME));
        assertNull(KiParFast.getAppOpenIntentByPackageName(activity, GAME));
        assertFalse(KiParFast.launchAPK3());

        // Although given any.pkg, wakeOtherApp follows GAME's install state in both tests; with
        // GAME missing, it opens the URL in Chrome.
        KiParFast.wakeOtherApp("any.pkg", URL);
        Intent opened = shadow.getNextStartedActivity();
        assertEquals(Uri.parse(URL), opened.getData());
        assertEquals("com.android.chrome", opened.getComponent().getPackageName());
    }

    @Test
    public void otherAppInstalledIsLaunchedWithTheExtras() {
        ComponentName main = new ComponentName(GAME, GAME + ".Main");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // An activity with a MAIN/LAUNCHER filter is what lets the package manager return a launch
        // intent for GAME.
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);

        assertTrue(KiParFast.isInstalled(GAME));
        assertTrue(KiParFast.launchAPK3());
        // Both launch paths must target GAME's Main activity and carry the same two string extras.
        assertLaunched(main, shadow.getNextStartedActivity());

        KiParFast.wakeOtherApp("any.pkg", URL);
        assertLaunched(main, shadow.getNextStartedActivity());
    }

    private static void assertLaunched(ComponentName main, Intent intent) {
        assertEquals(main, intent.getComponent());
        assertEquals("fwjefoiwejf3", intent.getStringExtra("fwleif"));
        assertEquals("fwjefoiwejf2", intent.getStringExtra("fwleif2"));
    }

    @Test
    public void browserIntents() {
        KiParFast.openAnotherApp(URL);
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(URL), view.getData());

        KiParFast.openChrome(URL);
        Intent chrome = shadow.getNextStartedActivity();
        // Chrome is addressed by an explicit component, so this start only works where that
        // component exists.
        assertEquals(new ComponentName("com.android.chrome", "com.google.android.apps.chrome.IntentDispatcher"),
                chrome.getComponent());
        assertEquals(Uri.parse(URL), chrome.getData());

        // without Chrome: any viewer of the url
        ComponentName browser = new ComponentName("some.browser", "some.browser.View");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(browser);
        IntentFilter viewer = new IntentFilter(Intent.ACTION_VIEW);
        viewer.addCategory(Intent.CATEGORY_DEFAULT);
        viewer.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, viewer);
        // With checkActivities on, starting an intent that nothing resolves throws, so the Chrome
        // intent fails and openChrome must retry with a plain view intent, which the added https
        // viewer answers.
        shadowOf(activity.getApplication()).checkActivities(true);
        KiParFast.openChrome(URL);
        Intent fallback = shadow.getNextStartedActivity();
        // No component is set, so the system picks the viewer.
        assertNull(fallback.getComponent());
        assertEquals(Intent.ACTION_VIEW, fallback.getAction());
        assertEquals(Uri.parse(URL), fallback.getData());
    }

    @Test
    public void setLanscape() {
        // The flag is a string: "1" asks for landscape and "0" for portrait.
        KiParFast.setLanscape("1");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        KiParFast.setLanscape("0");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void fixedValuesAndAFreshUuid() {
        assertEquals("2001", KiParFast.getQu());
        assertEquals("", KiParFast.getJDIE());
        assertEquals("", KiParFast.getIDId());
        assertEquals("0", KiParFast.getGamstr());
        // Two calls must differ, so the UUID is made on each call and not stored.
        assertNotEquals(KiParFast.getDeviceUUID(), KiParFast.getDeviceUUID());
    }

    @Test
    public void shareTofacebookSharesTheUrlAsText() {
        // The value under the JSON's url key is shared as plain text to the Facebook package.
        KiParFast.shareTofacebook("{\"url\":\"" + URL + "\"}");
        Intent share = shadow.getNextStartedActivity();
        assertEquals("com.facebook.katana", share.getPackage());
        assertEquals("text/plain", share.getType());
        assertEquals(URL, share.getStringExtra(Intent.EXTRA_TEXT));

        KiParFast.shareTofacebook("{\"link\":\"" + URL + "\"}");
        // Without a url key nothing is started, and getNextStartedActivity gives null.
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void shareToTelegramImg() throws IOException {
        // Each share runs once on the plain PNG and once on its marked XOR form, and both must go
        // out as images.
        for (byte[] picture : new byte[][] {png(), encrypted(png())}) {
            Intent share = shareTo(KiParFast::shareToTelegramImg, picture);
            assertEquals("org.telegram.messenger", share.getPackage());
            assertEquals("image/*", share.getType());
            // Telegram must get a content: Uri, not a raw path.
            assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
            assertEquals("come and play", share.getStringExtra(Intent.EXTRA_TEXT));
        }
        // A file that is no image must fall back to a text-only share with the same caption.
        assertSharedAsText(shareTo(KiParFast::shareToTelegramImg, "no picture".getBytes()));
    }

    @Test
    public void shareToWhatsappImg() throws IOException {
        // WhatsApp shares go through a copy saved as ws_share.png in the app's external files
        // folder.
        String saved = new File(activity.getExternalFilesDir(null), "ws_share.png").getPath();
        for (byte[] picture : new byte[][] {png(), encrypted(png())}) {
            // Deleting the copy first makes the length check prove that each pass wrote the file
            // again.
            new File(saved).delete();
            Intent share = shareTo(KiParFast::shareToWhatsappImg, picture);
            assertEquals("com.whatsapp", share.getPackage());
            assertEquals("image/*", share.getType());
            // The stream extra must equal the bare path parsed as a Uri, with no file: or content:
            // scheme.
            assertEquals(Uri.parse(saved), share.getParcelableExtra(Intent.EXTRA_STREAM));
            assertTrue(new File(saved).length() > 0);
        }
        assertSharedAsText(shareTo(KiParFast::shareToWhatsappImg, "no picture".getBytes()));
    }

    private Intent shareTo(Consumer<String> share, byte[] content) throws IOException {
        File file = new File(activity.getCacheDir(), "share.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        // The share methods read the file path and the caption from this JSON.
        String json = "{\"path\":\"" + file.getPath() + "\",\"content\":\"come and play\"}";
        share.accept(json);
        // Returns the next intent started on the activity, or null if none was started.
        return shadow.getNextStartedActivity();
    }

    private static void assertSharedAsText(Intent share) {
        assertEquals("text/plain", share.getType());
        assertEquals("come and play", share.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void picDecrypt() throws IOException {
        byte[] png = png();
        // The marked form decrypts back to the PNG, and a plain PNG passes through unchanged.
        assertArrayEquals(png, KiParFast.picDecrypt(new ByteArrayInputStream(encrypted(png))).readAllBytes());
        assertArrayEquals(png, KiParFast.picDecrypt(new ByteArrayInputStream(png)).readAllBytes());
        // The marker alone, with no key byte or body, gives null.
        assertNull(KiParFast.picDecrypt(new ByteArrayInputStream("rummya1abc".getBytes())));
    }

    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The 4x4 bitmap is filled with one opaque colour; PNG is lossless, so the quality of 100
        // has no effect.
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The share-image format: the marker, a key byte, then every byte XORed with the key. */
    private static byte[] encrypted(byte[] plain) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte key = 0x5A;
        // The ten marker bytes come first, so the encrypted image is the plain one plus 11 bytes.
        out.write("rummya1abc".getBytes(), 0, 10);
        out.write(key);
        for (byte b : plain) {
            // XOR with 0x5A turns the PNG's first byte 0x89 into 0xD3; write(int) keeps only the
            // low eight bits, so sign extension does no harm.
            out.write(b ^ key);
        }
        return out.toByteArray();
    }

    @Test
    public void shareToSystemTextOffersAChooser() {
        KiParFast.shareToSystemText("join my table");
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent is wrapped in a system chooser and read back from EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("join my table", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void runOnUiThreadFromAnotherThreadRunsOnTheMainThread() throws InterruptedException {
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        // Called from a background thread, runOnUiThread must post the task rather than run it on
        // the caller.
        Thread other = new Thread(() -> KiParFast.runOnUiThread(() -> ranOn.set(Thread.currentThread())));
        other.start();
        other.join();
        // Idling the main looper runs what was posted, and the thread it ran on must be the main
        // one.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), ranOn.get());
    }
}
