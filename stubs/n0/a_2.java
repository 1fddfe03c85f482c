// Stand-in for the image-picker library (camera, gallery, crop), which no registry here serves: a
// builder that keeps the options and starts the system's image picker for result with them as
// extras. Picking, cropping and resizing are the device's part and are not done here.
package n0;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

public class a_2 {
    public static final String EXTRA_CROP_MODE = "n0.crop_mode";
    public static final String EXTRA_MAX_SIZE = "n0.max_size";
    public static final String EXTRA_MAX_WIDTH = "n0.max_width";
    public static final String EXTRA_MAX_HEIGHT = "n0.max_height";
    public static final String EXTRA_SAVE_DIR = "n0.save_dir";
    public static final String EXTRA_ERROR = "n0.error";

    private final Activity activity;
    private final Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");

    private a_2(Activity activity) {
        this.activity = activity;
    }

    public static a_2 b(Activity activity) {
        return new a_2(activity);
    }

    /** One crop mode. */
    public a_2 f() {
        intent.putExtra(EXTRA_CROP_MODE, "f");
        return this;
    }

    /** The other crop mode. */
    public a_2 h() {
        intent.putExtra(EXTRA_CROP_MODE, "h");
        return this;
    }

    /** The size limit. */
    public a_2 e(int maxSize) {
        intent.putExtra(EXTRA_MAX_SIZE, maxSize);
        return this;
    }

    /** The largest width and height. */
    public a_2 j(int maxWidth, int maxHeight) {
        intent.putExtra(EXTRA_MAX_WIDTH, maxWidth);
        intent.putExtra(EXTRA_MAX_HEIGHT, maxHeight);
        return this;
    }

    /** The folder to save the picked image in. */
    public a_2 k(File saveDir) {
        intent.putExtra(EXTRA_SAVE_DIR, saveDir.getPath());
        return this;
    }

    public void m(int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    /** The error text that a result carries. */
    public static String a(Intent data) {
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        return error != null ? error : "Unknown Error";
    }
}
