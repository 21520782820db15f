/*
 * Starts the avatar flow. imageSelection launches the camera or the gallery under request code
 * 2000, and cropImageUri launches the system crop activity under 4000. The calling activity's
 * onActivityResult decides which step comes next. The files are shared with the external apps
 * through FileProvider URIs, and getCropPath gives the cropped file once the crop has been
 * started.
 */
package com.zenritia.wind.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * 选择头像：拍照或从相册选取（请求码2000），再裁剪（请求码4000）。
 * 结果由调用的 Activity 在 onActivityResult 中处理。
 */
public class PhotoSelectedHelper {
    /**
     * The host activity's onActivityResult must compare against these two values to tell the pick
     * result from the crop result.
     */
    private static final int PHOTO_REQUEST = 2000;
    private static final int CROP_REQUEST = 4000;

    private Activity activity;
    private Context context;
    private File captureFile;
    private File cropFile;

    public PhotoSelectedHelper(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    // mode 为 "take" 时拍照，否则从相册选取
    public void imageSelection(String student, String mode) {
        Intent intent;
        if (mode.equals("take")) {
            // One fixed file name per student in the cache directory, so each new capture
            // overwrites the last one.
            captureFile = new File(context.getCacheDir(), student + "_capture.jpg");
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the photo to captureFile rather than returning it, so the caller
            // reads it through getCaptureUri afterwards.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getCaptureUri());
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
        }
        activity.startActivityForResult(intent, PHOTO_REQUEST);
    }

    // 裁剪结果写入新的文件，文件名作为上传的头像名
    public void cropImageUri(Uri uri, int outputX, int outputY, String student) {
        // The timestamp gives each crop a new file name, for example student_1700000000000.jpg,
        // which is also used as the uploaded avatar name.
        cropFile = new File(context.getCacheDir(), student + "_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        // With return-data false the crop activity writes to EXTRA_OUTPUT instead of returning the
        // bitmap in the result intent.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriOf(cropFile));
        // These flags let the crop activity read the source URI and write to the output URI that
        // this app's FileProvider serves.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        activity.startActivityForResult(intent, CROP_REQUEST);
    }

    public Uri getCaptureUri() {
        // Valid only after imageSelection was called with "take"; before that captureFile is null.
        return uriOf(captureFile);
    }

    // 通过 FileProvider 把文件交给相机、裁剪程序（file:// 地址不能传给其他程序）
    private Uri uriOf(File file) {
        // getUriForFile throws IllegalArgumentException if the authority packageName +
        // ".fileprovider" or the file's directory is not configured for the provider.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public String getCropPath() {
        // Returns null until cropImageUri has been called at least once.
        return cropFile == null ? null : cropFile.getPath();
    }
}
