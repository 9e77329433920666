/*
 * Starts a photo upload when the activity is created, using the intent extras "filter" and "path".
 * The progress dialog and the last stored path live in static fields, so other classes in the
 * package and the tests can reach them after onCreate. The static helpers turn EXIF orientation
 * into degrees, build an MD5 hex string and report a failed upload.
 */
package me.velnetro.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.ExifInterface;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The app's start: uploads the photo at the extra "path" with the extra "filter".
 */
public class ImgView extends Activity {

    /**
     * This field is null until onCreate runs, and showUploadError dereferences it.
     */
    public static ProgressDialog progressDialog;

    public static String pendingPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is created before the task starts, so the task's error path can dismiss it.
        progressDialog = new ProgressDialog(this);
        // The filter is passed first and the path second. A missing extra arrives as null.
        new PhotoUploadTask(this).execute(getIntent().getStringExtra("filter"), getIntent().getStringExtra("path"));
    }

    static int getExifRotation(File file) throws IOException {
        // A missing tag falls back to 0. Mirrored and transposed orientations also end in the
        // default, so they count as no rotation.
        switch (new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
            case ExifInterface.ORIENTATION_ROTATE_90: return 90;
            case ExifInterface.ORIENTATION_ROTATE_180: return 180;
            case ExifInterface.ORIENTATION_ROTATE_270: return 270;
            default: return 0;
        }
    }

    static String md5Hex(String text) throws NoSuchAlgorithmException {
        // Signum 1 keeps the digest positive. %032x pads with zeros, so a digest whose first byte
        // is 0x0f still gives 32 characters.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    static void showUploadError() {
        progressDialog.dismiss();
        // The toast uses the dialog's context, so it needs an earlier onCreate.
        Toast.makeText(progressDialog.getContext(), R.string.upload_error, Toast.LENGTH_LONG).show();
    }
}
