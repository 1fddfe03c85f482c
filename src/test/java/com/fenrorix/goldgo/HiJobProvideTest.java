/*
 * Drives the image pick the way the JS does. A static HiJobProvide crop call makes the started
 * activity launch the picker, and the test hands the picker's result back through the activity.
 * The upload goes to a local MockWebServer, and the scripts sent back to JS are read from the log,
 * where the bridge stub writes them. start() gives each test a fresh activity.
 */
package com.fenrorix.goldgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The photo pick, called as the game's JS calls it, answered to the started app. */
@RunWith(RobolectricTestRunner.class)
public class HiJobProvideTest {
    private AppActivity activity;
    private ShadowActivity shadow;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(AppActivity.class);
        shadow = shadowOf(activity);
    }

    private IntentForResult picker() {
        // Runs anything the crop call posted to the main looper, so the picker's start is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult started = shadow.getNextStartedActivityForResult();
        // Both crop calls must start the picker with request code 101.
        assertEquals(101, started.requestCode);
        return started;
    }

    @Test
    public void eachCropCallStartsThePickerWithItsOptions() {
        // Both crop calls must save into the app's external Downloads folder.
        String downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();

        HiJobProvide.cropCamera("http://127.0.0.1/up", "p", "t");
        // cropCamera expects crop mode f, a size limit of 2048, and a largest width and height of
        // 2048.
        assertOptions(picker().intent, "f", 2048, 2048, 2048, downloads);

        HiJobProvide.crop2Camera("http://127.0.0.1/up", "p", "t");
        // crop2Camera expects crop mode h, a size limit of 1024, and 500 by 500.
        assertOptions(picker().intent, "h", 1024, 500, 500, downloads);
    }

    private static void assertOptions(Intent picker, String crop, int size, int width, int height, String dir) {
        // A missing int extra reads as 0, so an option that is never set fails the check instead
        // of passing.
        assertEquals(crop, picker.getStringExtra("n0.crop_mode"));
        assertEquals(size, picker.getIntExtra("n0.max_size", 0));
        assertEquals(width, picker.getIntExtra("n0.max_width", 0));
        assertEquals(height, picker.getIntExtra("n0.max_height", 0));
        assertEquals(dir, picker.getStringExtra("n0.save_dir"));
    }

    @Test
    public void pickedFileIsUploadedAndJsGetsItsPathThenTheAnswer() throws Exception {
        MockWebServer server = new MockWebServer();
        // The answer holds an apostrophe, so the test can check that it is escaped inside the JS
        // string.
        server.enqueue(new MockResponse().setBody("https://img.test/it's.png"));
        // Port 0 lets the system choose a free port, which the upload URL below reads back.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        File photo = new File(activity.getCacheDir(), "photo.png");
        // Five known bytes let the form check find the exact file body and its stated length.
        byte[] bytes = {1, 2, 3, 4, 5};
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(bytes);
        }

        HiJobProvide.cropCamera("http://127.0.0.1:" + server.getPort() + "/upload", "player7", "tok9");
        // The picked image comes back as a file: Uri in the result data.
        shadow.receiveResult(picker().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // Waits up to ten seconds because the upload runs off the main thread; on a timeout this
        // gives null and the next line fails.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("/upload", request.getPath());
        assertEquals("player7", request.getHeader("playerId"));
        assertEquals("tok9", request.getHeader("token"));
        String type = request.getHeader("Content-Type");
        assertTrue(type, type.startsWith("multipart/form-data; boundary="));
        // ISO-8859-1 maps each byte to one char, so the raw file bytes survive into the string and
        // can be compared.
        String form = request.getBody().readString(StandardCharsets.ISO_8859_1);
        // The part must be named uploadedfile, keep the file's own name, declare image/jpeg even
        // for a .png file, and give its five-byte length.
        assertTrue(form, form.contains("name=\"uploadedfile\"; filename=\"photo.png\"\r\n"
                + "Content-Type: image/jpeg\r\nContent-Length: 5\r\n\r\n" + new String(bytes, StandardCharsets.ISO_8859_1)));

        // Two scripts are expected in order: first the local path, then the server's answer.
        List<String> js = jsAfter(2);
        assertEquals("onSelectImage('" + photo.getPath() + "')", js.get(0));
        // The apostrophe comes back as \' so the single-quoted JS string stays whole.
        assertEquals("onSelectImageUrl('https://img.test/it\\'s.png')", js.get(1));
        server.shutdown();
    }

    /** The answer is handed from okhttp's thread to the main thread: waits for it there. */
    private static List<String> jsAfter(int count) throws InterruptedException {
        List<String> js = List.of();
        // Tries up to 100 times at 50 ms apart, about five seconds in all, and stops once count
        // scripts have been logged.
        for (int i = 0; i < 100 && js.size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // Each pass rereads every log line under the bridge tag, so scripts logged earlier in
            // the same test count as well.
            js = ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG).stream()
                    .map(log -> log.msg).collect(Collectors.toList());
        }
        return js;
    }

    @Test
    public void pickerErrorAndCancelShowToasts() {
        HiJobProvide.cropCamera("http://127.0.0.1/up", "p", "t");
        // The intent is kept so the result can be sent back under the request code that picker()
        // checked.
        Intent picker = picker().intent;
        // A result code that is neither RESULT_OK nor RESULT_CANCELED, carrying the error extra,
        // must toast that error text.
        shadow.receiveResult(picker, 64, new Intent().putExtra("n0.error", "No camera"));
        assertEquals("No camera", ShadowToast.getTextOfLatestToast());

        HiJobProvide.cropCamera("http://127.0.0.1/up", "p", "t");
        // A cancel with no data must toast Task Cancelled.
        shadow.receiveResult(picker().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Task Cancelled", ShadowToast.getTextOfLatestToast());
    }
}
