/*
 * Lets game code pick an image, upload it, and report the results back to JavaScript. A call to
 * cropCamera or crop2Camera stores the upload URL, player id, token and a picker mode in static
 * fields, then builds a new instance and runs doCapture. On API 23 to 28 doCapture first checks
 * the storage permissions; otherwise startImagePicker opens the picker on the main thread. When a
 * result comes in through onActivityResult, the file is sent as a multipart POST. JavaScript
 * receives the local path right away and the server reply later, each on the GL thread. The static
 * fields must be set before a result arrives, and a later crop call overwrites them.
 */
package com.fenrorix.goldgo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import n0.a_2;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class HiJobProvide {
    /**
     * Set by cropCamera and crop2Camera and read later by uploading, which posts to _url and sends
     * the other two as headers. Because these are static, the most recent call's values are the
     * ones used.
     */
    public static String _url;
    public static String _playerId;
    public static String _tokenId;

    /**
     * Selects the picker settings in startImagePicker: cropCamera stores "1" and crop2Camera
     * stores "2".
     */
    public static String _cropstr = "1";

    /**
     * Same as cropCamera except it stores "2", which sends startImagePicker into its second
     * branch.
     */
    public static void crop2Camera(String url, String playerId, String tokenId) {
        _url = url;
        _playerId = playerId;
        _tokenId = tokenId;
        _cropstr = "2";
        // Each call builds a fresh instance, so the URI fields below belong to that instance only.
        HiJobProvide pick = new HiJobProvide();
        pick.doCapture();
    }

    public static void cropCamera(String url, String playerId, String tokenId) {
        _url = url;
        _playerId = playerId;
        _tokenId = tokenId;
	 _cropstr = "1";
        HiJobProvide pick = new HiJobProvide();
        pick.doCapture();
    }

    /**
     * Only PROFILE_IMAGE_REQ_CODE is passed to the picker in this class, and it is the only case
     * in onActivityResult that uploads and calls JavaScript.
     */
    private static final int PROFILE_IMAGE_REQ_CODE = 101;
    private static final int GALLERY_IMAGE_REQ_CODE = 102;
    private static final int CAMERA_IMAGE_REQ_CODE = 103;

    private Uri mProfileUri;
    private Uri mGalleryUri;
    private Uri mCameraUri;

    /**
     * Has three outcomes: a toast when any permission needs a rationale, a permission request with
     * code 3923 when any permission is missing, and otherwise the picker starts at once. With the
     * empty array used outside API 23 to 28, both checks pass and the picker starts.
     */
    private void doCapture() {
        final String[] requiredPermissions = getMustRequiredPermissions();

        if (shouldShowRequestPermissionRationale(requiredPermissions)) {
            Toast.makeText(AppActivity.instance, "must permission(s)", Toast.LENGTH_SHORT).show();
        } else {
            final ArrayList<String> needRequestPermisisons = getNotGrantedPermissions(requiredPermissions);
            if (!needRequestPermisisons.isEmpty()) {
                // Asks for the whole array, not just the missing entries, and does not start the
                // picker itself.
                ActivityCompat.requestPermissions(AppActivity.instance, requiredPermissions, 3923);
            } else {
                startImagePicker();
            }
        }
    }

    /**
     * Returns true as soon as any one permission needs a rationale; an empty array gives false.
     */
    private boolean shouldShowRequestPermissionRationale(String[] requiredPermissions) {
        for (String requiredPermission : requiredPermissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(AppActivity.instance, requiredPermission)) {
                return true;
            }
        }

        return false;
    }

    private ArrayList<String> getNotGrantedPermissions(final String[] requiredPermissions) {
        final ArrayList<String> list = new ArrayList<>();

        // Below API 23 the list stays empty because runtime permission checks do not apply there.
        if (Build.VERSION.SDK_INT >= 23) {
            for (String requiredPermission : requiredPermissions) {
                if (ContextCompat.checkSelfPermission(AppActivity.instance, requiredPermission) != PackageManager.PERMISSION_GRANTED) {
                    list.add(requiredPermission);
                }
            }
        }

        return list;
    }

    private String[] getMustRequiredPermissions() {
        String[] mustDangerousPermissions = new String[0];
        // Storage permissions are required only on API 23 to 28. Elsewhere the array is empty and
        // doCapture goes straight to startImagePicker.
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 28) { //only 6.0 ~ 9.0
            mustDangerousPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        }

        return mustDangerousPermissions;
    }


    public void startImagePicker() {

        // Posting to the main looper means the caller's thread does not matter; the builder chain
        // always runs on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // When _cropstr is "1", as cropCamera sets it, the chain gets 2048 and 2048 by
                // 2048. Otherwise it gets 1024 and 500 by 500. Both branches pass the app's
                // external Downloads directory and PROFILE_IMAGE_REQ_CODE.
                if(_cropstr=="1"){
                    a_2.b(AppActivity.instance)
                            .f()
                            .e(2048)
                            .j(2048, 2048)
                            .k(AppActivity.instance.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
                            .m(PROFILE_IMAGE_REQ_CODE);
                }else{
                    a_2.b(AppActivity.instance)
                            .h()
                            .e(1024)
                            .j(500, 500)
                            .k(AppActivity.instance.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
                            .m(PROFILE_IMAGE_REQ_CODE);
                }


            }
        });
    }

    /**
     * Only an OK result with PROFILE_IMAGE_REQ_CODE does more than store a URI: it starts the
     * upload and sends the local path to JavaScript. The other two codes only keep their URI.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            switch (requestCode) {
                case PROFILE_IMAGE_REQ_CODE: {
                    mProfileUri = uri;
                    File file = new File(uri.getPath());
                    // The upload runs asynchronously, so onSelectImage is posted right away and
                    // does not wait for the upload to finish.
                    uploading(_url, file);

                    // The JavaScript call is posted to the GL thread. The path is escaped because
                    // it goes inside a single-quoted JS string.
                    AppActivity.instance.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxJavascriptJavaBridge.evalString("onSelectImage('" + escapeJs(uri.getPath()) + "')");
                        }
                    });

                    break;
                }
                case GALLERY_IMAGE_REQ_CODE: {
                    mGalleryUri = uri;
                    break;
                }
                case CAMERA_IMAGE_REQ_CODE: {
                    mCameraUri = uri;
                    break;
                }
            }
        } else if (resultCode == 64) {
            Toast.makeText(AppActivity.instance, a_2.a(data), Toast.LENGTH_SHORT).show();
        } else {
            // Any result code other than OK and 64 ends up here, including a cancelled pick.
            Toast.makeText(AppActivity.instance, "Task Cancelled", Toast.LENGTH_SHORT).show();
        }
    }

    // makes text safe to place inside a single-quoted JS string literal
    private static String escapeJs(String text) {
        if (text == null) {
            return null;
        }
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not doubled again; for example a'b\c becomes a\'b\\c.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }


    /**
     * Sends file to strUrl as a multipart form POST and, once a reply arrives, passes the reply
     * body to JavaScript as onSelectImageUrl.
     */
    public void uploading(String strUrl, File file) {
        MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
        // The body is labelled image/jpeg whatever the picked file's actual format is.
        RequestBody fileBody = RequestBody.create(MEDIA_TYPE_JPEG, file);

        // Builds two form parts: the file name as plain text under "name", and the file content
        // under "uploadedfile".
        RequestBody multpartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("name", file.getName())
                .addFormDataPart("uploadedfile", file.getName(), fileBody)
                .build();

        Request request = new Request.Builder()
                .addHeader("Connection", "Keep-Alive")
                .addHeader("Charset", "UTF-8")
                .addHeader("Content-Type", "multipart/form-data;boundary=*****")
                .addHeader("playerId", _playerId)
                .addHeader("token", _tokenId)
                .url(strUrl)
                .post(multpartBody).build();

        // Builds a new client for every upload, with connect, read and write each limited to 10
        // seconds.
        OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();

        // new call
        Call call = mOkHttpClient.newCall(request);
        // enqueue returns at once, and the callbacks below run on an OkHttp worker thread rather
        // than the caller's thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures and timeouts are only logged, and JavaScript gets no callback.
                Log.e("ff", "uploadMultiFile() e=" + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reads the whole reply into a string. The HTTP status is not checked, so an error
                // page reaches JavaScript the same way a success does.
                String loading_txt = response.body().string();

                AppActivity.instance.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString("onSelectImageUrl('" + escapeJs(loading_txt) + "')");
                    }
                });

            }
        });
    }
}
