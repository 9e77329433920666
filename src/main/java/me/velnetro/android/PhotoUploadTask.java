/*
 * Uploads a JPEG with a filter name and device details as a multipart form POST on a background
 * thread, then hands the server's reply to ImgView. onPreExecute shows ImgView's shared progress
 * dialog, doInBackground runs upload with params[0] as filter and params[1] as file path, and
 * onPostExecute passes the reply body, or null on failure, to handleResult.
 */
package me.velnetro.android;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PhotoUploadTask extends AsyncTask<String, Void, String> {

    private Context context;

    private static final MediaType JPEG_TYPE = MediaType.parse("image/jpeg");

    public PhotoUploadTask(Context context)
    {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        ImgView.progressDialog.setTitle(context.getString(R.string.upload_title));
        ImgView.progressDialog.setMessage(context.getString(R.string.upload_title));
        ImgView.progressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {

        return upload(params);
    }

    /**
     * Expects at least two params; every exception is logged and swallowed, so callers only ever
     * see the body string or null.
     */
    protected String upload(String... params) {

        PhotoUrlTask photoUrlTask = new PhotoUrlTask(context);

        String responseBody = null;
        //  post filename and filter to server
        try {

            final File file = new File(params[1]);
            // The EXIF rotation is sent as a decimal string in the gradus field.
            int rotation = ImgView.getExifRotation(file);
            // Hash of the file name plus a fixed suffix, sent in the md field.
            String nameHash = ImgView.md5Hex(file.getName() + "-velnetro");

            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("filter", params[0])
                    .addFormDataPart("fileToUpload", file.getName(), RequestBody.create(JPEG_TYPE, file))
                    .addFormDataPart("os", Build.VERSION.RELEASE)
                    .addFormDataPart("device", Build.MANUFACTURER)
                    .addFormDataPart("model", Build.MODEL)
                    .addFormDataPart("md", nameHash)
                    .addFormDataPart("gradus", String.valueOf(rotation))
                    .build();

            // The URL comes from upload_url in the private settings preferences, falling back to
            // the built-in default when unset.
            Request request = new Request.Builder()
                    .url(context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("upload_url", "https://photo-api.example/post-photo2.php"))
                    .post(requestBody)
                    .build();

            // execute blocks until the reply arrives, which this method relies on running off the
            // main thread.
            Response response = new OkHttpClient().newCall(request).execute();

            // For a non-2xx status the response is closed before throwing, and the generic catch
            // leaves responseBody null.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }

            // string reads the whole body into memory and closes it.
            responseBody = response.body().string();

        } catch (UnknownHostException | UnsupportedEncodingException e) {
            Log.e("UPLOAD", "Error: " + e.getLocalizedMessage());
        } catch (Exception e) {
            Log.e("UPLOAD", "Other Error: " + e.getLocalizedMessage());
        }

        return responseBody;
    }

    @Override
    protected void onCancelled() {

    }


    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    /**
     * A non-null result becomes ImgView.pendingPath and dismisses the dialog; null clears
     * pendingPath and calls ImgView.showUploadError instead.
     */
    protected void handleResult(String result){
        if(result != null) {
            ImgView.pendingPath = result;
            ImgView.progressDialog.dismiss();
        } else {
            ImgView.pendingPath = null;
            ImgView.showUploadError();
        }
    }
}
