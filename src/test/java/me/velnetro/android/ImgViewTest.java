/*
 * Runs ImgView under Robolectric against a local HTTP server that keeps the request body and
 * answers "a.jpg". The test first checks the stored path and the hash in the body, then checks the
 * error toast for a file that does not exist.
 */
package me.velnetro.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImgViewTest {

    /**
     * Polls up to 200 times at 50 ms each, about 10 seconds in total. Each pass idles the main
     * looper so posted callbacks can close the dialog.
     */
    private void start(String path) throws InterruptedException {
        Robolectric.buildActivity(ImgView.class, new Intent().putExtra("filter", "sepia").putExtra("path", path)).setup();
        for (int i = 0; i < 200 && ImgView.progressDialog.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(ImgView.progressDialog.isShowing());
    }

    @Test
    public void uploadKeepsAnswerOrShowsError() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Port 0 lets the system choose a free port, which is read back when the upload URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().transferTo(body);
            // A length of 0 selects a chunked body, so the reply needs no fixed size.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("a.jpg".getBytes());
            exchange.close();
        });
        server.start();
        // The upload target is set through the "settings" preferences under "upload_url", which
        // the test expects the app to read.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("upload_url", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        File photo = File.createTempFile("photo", ".jpg");
        start(photo.getPath());
        server.stop(0);
        assertEquals("a.jpg", ImgView.pendingPath);
        // The body must contain the MD5 hex of the temp file's name plus "-velnetro".
        assertTrue(body.toString().contains(ImgView.md5Hex(photo.getName() + "-velnetro")));

        // The added "x" names a file that does not exist, and the server is already stopped. The
        // test expects the stored path to be cleared and the upload error toast to appear.
        start(photo + "x");
        assertNull(ImgView.pendingPath);
        assertEquals("Upload failed", ShadowToast.getTextOfLatestToast());
    }
}
