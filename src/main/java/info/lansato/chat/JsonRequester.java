package info.lansato.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.adjust.sdk.AppUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * POSTs JSON to the app's server, and the picture helpers of the upload flow.
 */
final class JsonRequester {
    private final Context context;

    JsonRequester(Context context) {
        this.context = context;
    }

    /**
     * @return the reply body, null on failure
     */
    String send(JSONObject json, String url) {
        return post(url, "application/json; charset=UTF-8", json.toString());
    }

    /**
     * POSTs the body; the reply body on a 200 reply, otherwise null.
     */
    static String post(String url, String contentType, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // 60 seconds each for connecting and reading.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Content-Type", contentType);
            // The body is written and the stream closed before the reply is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            // Reading the response code here completes the request. A non-200 reply gives null.
            return AppUtil.body(connection);
        } catch (IOException e) {
            // A network error and a non-200 reply both reach the caller as null.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Opens the image picker; onActivityResult takes the picked picture under request code 1.
     */
    static void openImagePicker(MainActivity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // Request code 1 must match what onActivityResult checks.
        activity.startActivityForResult(Intent.createChooser(intent, "画像選択"), 1);
    }

    /**
     * Opens the picker without the token re-login that the return from it would start.
     */
    static void start(MainActivity activity) {
        // Set before the picker opens, so the return to the activity already sees it.
        activity.skipReload = true;
        openImagePicker(activity);
    }

    /**
     * @return the decoded picture, null when the file can't be decoded
     */
    static Bitmap loadBitmap(String path) {
        // Decodes at full size. resizeBitmap shrinks it afterwards.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Scales the picture down to fit max × max, keeping its shape.
     */
    static Bitmap resizeBitmap(String path, Bitmap bitmap, int max) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A picture already within bounds is returned as the same object.
        if (width <= max && height <= max) {
            return bitmap;
        }
        // The longest side becomes max: 4000x3000 with max 1000 gives a scale of 0.25 and
        // 1000x750. Math.max(1, …) keeps a very thin side from rounding to 0.
        float scale = (float) max / Math.max(width, height);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }
}
