/*
 * Static helpers that game code uses to reach Android: the clipboard, lists of installed launcher
 * apps, opening another app or a browser, screen orientation, the app's version code, and sharing
 * text or images through ACTION_SEND. Most of them act through AppActivity.instance, so that
 * activity must exist before any call. wakeOtherApp uses runOnUiThread to get onto the main
 * thread, which posts to UTIL_HANDLER when the caller is on another thread. The image shares read
 * a file or asset, pass it through picDecrypt, decode it into a bitmap, and attach it either
 * through MediaStore or through a file written by saveImg. The gamstr field is shared static state
 * that only getGamstr reads.
 */
package com.fenrorix.goldgo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

public class KiParFast {
    public static final String TAG = "KiParFast";

    /**
     * Bound to the main looper; runOnUiThread posts work here when the caller is not on the main
     * thread.
     */
    static final Handler UTIL_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Returns false instead of throwing when getting the clipboard service or setting the clip
     * fails.
     */
    public static boolean copyTextToClipboard(String text) {
        try {
            Log.d("copystr", text);
            ClipboardManager clipboard = (ClipboardManager) AppActivity.instance.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Label", text);
            clipboard.setPrimaryClip(clip);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Joins the package name of each launcher activity, each followed by "_"; for example, apps a
     * and b give "a_b_", and no results give "". A package with several launcher activities
     * appears once for each of them.
     */
    public static String getAllPackage(){
        PackageManager packageManager = AppActivity.instance.getPackageManager();    
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);   
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_MATCH_EXTERNAL);
        List<ResolveInfo> resolved = packageManager.queryIntentActivities(mainIntent, 1);
        String strr = "";
        for (int i = 0; i < resolved.size(); i++) {
            strr += (resolved.get(i).activityInfo.packageName + "_");
        }
        return strr;
    }

    /**
     * Uses the same launcher query as getAllPackage. It returns an intent aimed at the first
     * matching activity of packageName, or null when no launcher activity belongs to that package.
     */
    public static Intent getAppOpenIntentByPackageName(Context context, String packageName) {
         
        PackageManager pm = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_MATCH_EXTERNAL);

        // These extras are carried on the returned intent to the activity it launches.
        mainIntent.putExtra("fwleif","fwjefoiwejf3");
        mainIntent.putExtra("fwleif2","fwjefoiwejf2");
 
        List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 1);
        String className = null;
        for (int i = 0; i < list.size(); i++) {
            ResolveInfo info = list.get(i);
            if (info.activityInfo.packageName.equals(packageName)) {
                className = info.activityInfo.name;
                break;
            }
        }
        // TextUtils.isEmpty also catches className still being null when no entry matched.
        if (TextUtils.isEmpty(className)) {
            return null;
        }
        mainIntent.setComponent(new ComponentName(packageName, className));
        return mainIntent;
    }

    /**
     * Returns true only if a launcher intent for the fixed package was found and startActivity
     * returned without throwing; otherwise it returns false and starts nothing.
     */
    public static boolean launchAPK3() {
       
         
        final String tar = "com.RummyA1.game";
        Intent DEFAULT_INTENT = getAppOpenIntentByPackageName(Cocos2dxActivity.getContext() , tar);
        if (DEFAULT_INTENT != null) {
             
            Cocos2dxActivity.getContext().startActivity(DEFAULT_INTENT);

            return true;
        }

        return false;
    }
    
    /**
     * getPackageInfo throws NameNotFoundException when the package is absent. The inner block
     * repeats the same lookup, so false comes back only after both lookups fail.
     */
    public static boolean isInstalled(String packageName){
            PackageManager pm = AppActivity.instance.getPackageManager();
	    try {
	        pm.getPackageInfo(packageName,0);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
                    try {
	            pm.getPackageInfo(packageName , 0);
	            return true;
	        } catch (PackageManager.NameNotFoundException ef) {
                       return false;
                    }
	    }
    }

   
    /**
     * On the main thread the runnable runs inline, before this method returns. From any other
     * thread it is posted and runs later, after the caller has moved on.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            UTIL_HANDLER.post(runnable);
        }
    }

    /**
     * Launches the fixed package when it is installed and has a launcher activity. In every other
     * case it opens url in a browser instead, and both paths run on the main thread.
     */
    public static void wakeOtherApp(final String packageName , final String url){
        Runnable runtask = new Runnable() {
            @Override
            public void run() {
                boolean isOpen=false;
                
                if(isInstalled("com.RummyA1.game")){
                        // 通过应用程序的包名启动该应用程序
                        isOpen = launchAPK3();
                }
                 
                if(isOpen){
                    return;
                }
                else {
                    openChrome(url); 
                    return; 
                }
                
            }
        };
        runOnUiThread(runtask);
    }
        

    /**
     * Lets the system pick any app that handles ACTION_VIEW for url. If no app handles it,
     * startActivity throws ActivityNotFoundException, and this method does not catch it.
     */
    public static void openAnotherApp(final String url){
        Intent intent = new Intent();  
        intent.setAction(Intent.ACTION_VIEW);   
        intent.setData(Uri.parse(url));
        AppActivity.instance.startActivity(intent);
    }

    /**
     * Aims first at one fixed browser component. If startActivity throws for any reason, the catch
     * block retries with a plain VIEW intent.
     */
    public static void openChrome(final String url){
        Uri uri = Uri.parse(url);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(uri);
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // try to open with google chrome
            intent.setClassName("com.android.chrome", "com.google.android.apps.chrome.IntentDispatcher");
            AppActivity.instance.startActivity(intent);
        } catch (Exception ex) {


            // if no chrome then open with any browser
            Intent intent2 = new Intent();
            // The fallback intent carries only the action and the URI, without the flags or the
            // BROWSABLE category set above.
            intent2.setAction(Intent.ACTION_VIEW);
            
            intent2.setData(uri);
            AppActivity.instance.startActivity(intent2);
        }
    }

    /**
     * These three getters return fixed values: an empty string here and from getIDId, and "2001"
     * from getQu.
     */
    public static String getJDIE(){
        return "";
    }

    public static String getIDId(){
        return "";
    }

    public static String getQu(){
        return "2001";
    }

    /**
     * Starts as "0" and is read only by getGamstr; nothing in this class assigns it again.
     */
    public static String gamstr="0";
    public static void setLanscape(String str){
        // Only "1" gives landscape. Any other value, null included, gives portrait, because
        // "1".equals(null) is false.
        if("1".equals(str)){
            AppActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            
        }else{
            AppActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    
        }
        
    }

    public static String getGamstr(){
        return gamstr;
    }

    /**
     * Makes a new random UUID on every call, so two calls never return the same id.
     */
    public static String getDeviceUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns 0 when looking up the app's own package throws NameNotFoundException.
     */
    public static int getPackageVersion() {
        int versionCode = 0;
        try {
            PackageManager packageManager = AppActivity.instance.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(AppActivity.instance.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

   

    /**
     * A null path gives false without touching the file system.
     */
    private static boolean isFileExist(String filePath){
        if(filePath != null){
            File file = new File(filePath);
            return file.exists();
        }else {
            return false;
        }
    }

    /**
     * Sends to one fixed app package. If filePath names an existing file, that file goes as an
     * image stream through a file URI; otherwise linkUrl goes as plain text.
     */
    private static void shareLinkToByType(String type, String linkUrl, String filePath){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage("com.facebook.katana");
        
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if(isFileExist(filePath)){
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(new File(filePath)));
        }else{
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, linkUrl);
        }
        AppActivity.instance.startActivity(intent);
    }

    private static void shareLinkToFacebook(final String linkUrl) {
        // Passing null as filePath means isFileExist is false, so the link is always shared as
        // text.
        shareLinkToByType("facebook", linkUrl, null);
        
        
    }

    /**
     * Reads the "url" key from the JSON and shares it. Malformed JSON or a missing key is logged,
     * and no share starts.
     */
    public static void shareTofacebook(final String jsonStr){
        try{

            JSONObject jobj = new JSONObject(jsonStr);
            String img_url = jobj.getString("url");
            shareLinkToFacebook(img_url);
        }catch(Exception e){

            e.printStackTrace();
            Log.e("test", e.toString());
        }  
    
    }
    
    /**
     * The intent starts as a text share of "content" and switches to an image share only when the
     * picture decodes. If picDecrypt returns null, the method returns before startActivity, so
     * nothing is shared.
     */
    public static void shareToTelegramImg(final String jsonStr){
        try{
            JSONObject jobj = new JSONObject(jsonStr);
            String img_url = jobj.getString("path");
            String img_txt = jobj.getString("content");
        

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setPackage("org.telegram.messenger");

            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT,img_txt);

            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if(img_url!=null){
                InputStream is = null;
                // A path starting with "@assets/" is read from the APK's assets with that
                // 8-character prefix removed; for example, "@assets/a.png" opens asset "a.png".
                if(img_url.indexOf("@assets/")==0)
                {
                    is = AppActivity.instance.getAssets().open(img_url.substring(8));
                }
                else{
                    is = new FileInputStream(img_url);
		}
                is = picDecrypt(is);
                if(is==null) return;
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                if(bitmap!=null){
                    // The bitmap is inserted into the shared MediaStore images, and the content
                    // URI that comes back is what gets attached.
                    String imageUri = MediaStore.Images.Media.insertImage(Cocos2dxActivity.getContext().getContentResolver(), bitmap, "Share"+System.currentTimeMillis(), null);
                    Uri iUri = Uri.parse(imageUri);

                    share.setType("image/*");
                    share.putExtra(Intent.EXTRA_STREAM, iUri);
                }

            }else{
                System.out.println("bitmap == null");
            }

            AppActivity.instance.startActivity(share);
        }catch(Exception e){

            e.printStackTrace();
        }
        
    }
    
    /**
     * Writes bitmap as PNG into the app's external files directory under name, replacing any file
     * already there. Returns the full path, or null if writing fails.
     */
    public static String saveImg(Bitmap bitmap, String name) {
        Context mContext = AppActivity.instance;
        String filePath = mContext.getExternalFilesDir(null).getPath() + "/" + name;
         

        
        File file = new File(filePath);
        //写入压缩图片
        try {
            OutputStream os=new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG,100,os);
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return   filePath;
    }

    /**
     * Reads the whole stream into memory and closes it. Data not starting with the 10-byte marker
     * "rummya1abc" is returned unchanged. Otherwise byte 10 is the key and every later byte is
     * XORed with it.
     */
    public static InputStream picDecrypt(InputStream is){
        {
            try {
                int byteread = 0;
                byte[] buffer = new byte[1024];

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Reads 1024 bytes at a time until read returns -1, so the whole input ends up in
                // memory.
                while ((byteread = is.read(buffer)) > -1) {
                    baos.write(buffer, 0, byteread);
                }
                baos.flush();
                is.close();
                byte[] b = baos.toByteArray();
                // This text form is used only for the prefix test; the output is built from the
                // raw bytes in b.
                String fst = baos.toString();
                
                if(fst.indexOf("rummya1abc")!=0)
                {
                    return new ByteArrayInputStream(b);
                }

                // The output is 11 bytes shorter than the input: 10 marker bytes plus the key
                // byte. For example, 111 input bytes give 100 output bytes, and newb[0] is b[11]
                // XOR b[10].
                byte[] newb = new byte[b.length-10-1];
                byte h = b[10];
                for(int i=11;i<b.length;i++){
                    newb[i-10-1] = (byte)(b[i]^h);
                }
                
                ByteArrayInputStream bais=new ByteArrayInputStream(newb);
                // Closing a ByteArrayInputStream has no effect, so the returned stream can still
                // be read.
                bais.close();
                return bais;
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        // Reached only when an exception was caught. The share methods treat null as a reason to
        // stop without sharing.
        return null;
    }

    /**
     * Works like shareToTelegramImg, except the decoded bitmap is saved with saveImg as
     * ws_share.png in the app's external files directory. The same file is overwritten on each
     * share, and its path is parsed into the attached URI.
     */
    public static void shareToWhatsappImg(final String jsonStr){
        
        try{
            JSONObject jobj = new JSONObject(jsonStr);
            String img_url = jobj.getString("path");
            String img_txt = jobj.getString("content");
        
           
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setPackage("com.whatsapp");
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT,img_txt );
            share.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if(img_url!=null){
                 
                InputStream is = null;
                if(img_url.indexOf("@assets/")==0)
		{
                    is = AppActivity.instance.getAssets().open(img_url.substring(8));
		}
		else{
                    is = new FileInputStream(img_url);
		}

                
                is = picDecrypt(is);
                if(is==null) return;
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                
                 
                if(bitmap!=null){
                    String imageUri = saveImg(bitmap, "ws_share.png");
                    // If saveImg returns null, the share goes ahead as text only.
                    if(imageUri!=null){
                        
                       Uri iUri = Uri.parse(imageUri); 
                       share.setType("image/*");
	               share.putExtra(Intent.EXTRA_STREAM, iUri);
                    }
                    
                }

            }else{
                System.out.println("bitmap == null");
            }

            AppActivity.instance.startActivity(share);
        }catch(Exception e){

            e.printStackTrace();
            Log.e("test", "异常信息:" + e.toString());
        }
    }

 

    /**
     * Wraps a plain-text share in a system chooser with no title and no fixed target app, so the
     * user picks where the text goes.
     */
    public static void shareToSystemText(final String str){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, str);
        intent.setType("text/plain");
        intent = Intent.createChooser(intent, null);
        AppActivity.instance.startActivity(intent);
    }
   
}
