/*
 * Checks how a page asks for a picture and receives it. A link makes MainActivity request storage
 * permission when it is not yet granted and start a picker. The test answers the picker with a
 * URI, and the activity reads the file, shrinks it, and passes it to the page's setPic as a Base64
 * JPEG. Gallery answers every query with one row holding a file path set by the test, and openApp
 * registers it under the gallery.test authority. The pictures are real JPEG files written into a
 * temporary folder.
 */
package info.lansato.chat;

import static info.lansato.chat.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest {
    /** The gallery: each picked picture's file path, as the media store gives it. */
    public static class Gallery extends ContentProvider {
        /**
         * This field is shared by every instance. It is set before each pick and returned whatever
         * the URI, projection or selection.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A single DATA column, which is the column the media store uses for file paths.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a JPEG.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The write methods change nothing: insert returns null, and delete and update report
            // zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void openApp() throws Exception {
        activity = launch(standin.StandInServers.start()).get();
        webView = activity.webView;
        client = shadowOf(webView).getWebViewClient();
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
    }

    /**
     * Points Gallery at the given file, then picks a URI under Gallery's authority.
     */
    private void pick(String path) {
        Gallery.path = path;
        pick(Uri.parse("content://gallery.test/images/1"));
    }

    private void pick(Uri picked) {
        // Answers the pending picker request with RESULT_OK and the picked URI. It reuses the
        // request's own intent, so the result matches the request code the activity used.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picked));
    }

    /** The picture sent to the page's setPic. */
    private Bitmap sentPicture() {
        // Takes the Base64 argument of the last evaluated setPic call and decodes it into a
        // bitmap. The assertion fails if the last evaluated script was not a setPic call.
        Matcher sent = Pattern.compile("setPic\\('([^']*)'\\)").matcher(shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(sent.find());
        byte[] jpeg = Base64.decode(sent.group(1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private File photo(int width, int height) throws Exception {
        // Writes a solid blue JPEG at quality 90, so only its dimensions matter to the tests.
        File photo = folder.newFile();
        Bitmap original = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        original.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            original.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return photo;
    }

    @Test
    public void fileLinkAsksForStorageThenPicksAndSendsAJpegOfAtMost300px() throws Exception {
        // Because the permission was not granted in advance, the link first requests write access
        // to storage.
        assertTrue(client.shouldOverrideUrlLoading(webView, "fileopen://post"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Granting the permission continues to the picker, which is a chooser wrapping a
        // GET_CONTENT intent.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The 900×600 photo is scaled so its longer side is 300 and its aspect ratio is kept:
        // 900/3 = 300 and 600/3 = 200.
        pick(photo(900, 600).getPath());

        Bitmap resized = sentPicture();
        assertEquals(300, resized.getWidth());
        assertEquals(200, resized.getHeight());
    }

    @Test
    public void pictureFromDownloadsWithAPathDocumentIdIsSent() throws Exception {
        // A ResolveInfo for the documents provider interface makes the downloads authority visible
        // to the activity.
        ResolveInfo downloads = new ResolveInfo();
        downloads.providerInfo = new ProviderInfo();
        downloads.providerInfo.authority = "com.android.providers.downloads.documents";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(client.shouldOverrideUrlLoading(webView, "fileopen://msg"));

        // The document id is raw: followed by a file path, and the 600×300 photo arrives shrunk to
        // 300 wide.
        pick(DocumentsContract.buildDocumentUri(downloads.providerInfo.authority, "raw:" + photo(600, 300).getPath()));
        assertEquals(300, sentPicture().getWidth());
    }

    @Test
    public void unreadableFileShowsTheFailureToast() throws Exception {
        // The permission is granted in advance, so the test can pick without answering a
        // permission request.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(client.shouldOverrideUrlLoading(webView, "fileopen://msg"));
        // The link sets skipReload before the picker returns.
        assertTrue(activity.skipReload);
        // This path in the temporary folder was never created, so reading it fails and the failure
        // toast appears.
        pick(new File(folder.getRoot(), "missing.jpg").getPath());
        assertEquals("画像の読み込みに失敗しました。\nファイルサイズが大きすぎます。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profilePictureLinkPicksForTheSamePath() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "profpic:"));
        // profpic: starts the picker with request code 1.
        assertEquals(1, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
    }
}
