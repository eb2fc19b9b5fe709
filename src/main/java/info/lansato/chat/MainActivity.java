/*
 * Hosts the app's web pages in a WebView and builds native services around it. On creation it
 * checks and stores the device's Android ID, sets up the WebView with a JavaScript bridge named
 * appLink, starts FCM registration, and posts for ad settings; onResult decrypts the reply and
 * sets up a banner and Tapjoy or Unity video ads. Lifecycle callbacks keep the WebView, cookies
 * and video-reward state in step: onStop saves cookies that onFinished, the TokenCallback method,
 * loads back, and a finished Tapjoy video sets pendingReward, which onResume reports. Notification
 * intents, the back key, image picking and a dialog configured by the server each end in loading a
 * page, running page script or showing a managed dialog.
 */
package info.lansato.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

import common.util.ActionHandler;
import common.util.AppHelper;
import app.ads.banner.AdBanner;

import info.lansato.chat.fcm.FcmRegisterService;

import jp.co.belvevo.android.zucksmeasure.reporting.MeasureStarter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The activity is itself the Unity Ads listener, the TokenCallback given to TokenLoginTask and the
 * ResponseListener given to HttpRequestTask, so all those callbacks arrive here and share this
 * instance's fields.
 */
@SuppressLint("JavascriptInterface")
public class MainActivity extends Activity implements IUnityAdsListener, TokenCallback, ResponseListener {

    WebView webView;
    ProgressBar progressBar;
    ValueCallback<Uri[]> filePathCallback;
    String pageUrl;

    /**
     * Saves cookies in onStop and loads them back in onFinished, both for the app's timeline page.
     */
    SessionCookieManager cookieManager;

    AppHelper appHelper;
    /**
     * The keys read from it are name, probability, message, btn_yes, btn_no, repeat and url.
     * DialogConfigLoader fills it from XML, and maybeShowDialog and onCreateDialog(1) read it.
     */
    Map<String, String> dialogConfig = new HashMap<>();
    String formActionUrl = "";
    /**
     * Opens the URLs that are not loaded into the WebView: notification links that fail
     * isAppPageUrl, and the dialog's url.
     */
    ActionHandler urlOpener = new ActionHandler(this);

    /**
     * Set when onRestart starts a token login, so that onFinished keeps the current page instead
     * of loading the timeline.
     */
    private boolean fromRestart = false;
    /**
     * Set when a notification intent has already loaded a page, so that onFinished does not
     * replace it with the timeline.
     */
    private boolean urlLoaded = false;
    private String adKey = "";

    /**
     * Empty means no upload is pending, and onRequestPermissionsResult then does not open the
     * picker. onActivityResult compares it with prof, post, msg and topic.
     */
    String uploadType = "";

    /**
     * Tested against the dialog's probability in maybeShowDialog and reset to 0 each time the
     * dialog comes due.
     */
    int showCount = 0;

    /**
     * Set just before the image picker opens, so the onRestart that follows the picker skips the
     * token login once. That onRestart clears it again.
     */
    boolean skipReload = false;

    // When the page now loading started; 0 while none is loading.
    long pageStartTime = 0;

    private String belvevoEnabled = "";

    TJPlacement tapjoyPlacement;
    /**
     * Shared by the Tapjoy video listener and the Unity onShow/onHide callbacks. While it is true,
     * neither showTapjoyAd nor showUnityAd starts another ad.
     */
    Boolean videoPlaying = false;
    /**
     * 1 means a Tapjoy video finished and its completion is not yet reported; onResume reports it
     * and resets the value to 0. Any other non-zero value maps to no ad type and is left as it is.
     */
    int pendingReward = 0;
    /**
     * Set by a non-supplemental showTapjoyAd so that onContentReady shows the ad as soon as it has
     * loaded. It is cleared once the ad is shown.
     */
    boolean showWhenReady = false;
    /**
     * Holds type, display and page from the server's video_ad object, or the defaults written when
     * no video ad was set up. It stays empty if parsing stopped early, which is why isAdTypeActive
     * checks isEmpty first.
     */
    HashMap<String, String> videoAdConfig = new HashMap<>();
    /**
     * True from a requestContent call until onContentReady, so showTapjoyAd does not send a second
     * request while one is still outstanding.
     */
    boolean tapjoyRequested = false;

    /**
     * Receives the FCM_FINISHED broadcast through receiverFilter.
     */
    private FcmReceiver fcmReceiver;
    private IntentFilter receiverFilter;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The advertising-ID lookup runs asynchronously, and nothing below waits for it.
        new AdIdFetcher(this).execute();

        SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // An empty ID, or one equal to either listed value after lower-casing, is replaced by
        // null.
        String ignore[] = new String[]{"android_id", "9774d56d682e549c"};
        List blackList = Arrays.asList(ignore);
        if (TextUtils.isEmpty(androidId) || blackList.contains(androidId.toLowerCase(Locale.ENGLISH))) {
            androidId = null;
        }
        if (!TextUtils.isEmpty(androidId)) {
            // Ignore if androidId is including non-hexadecimal characters.
            Pattern p = Pattern.compile("[^0-9a-fA-F]");
            Matcher m = p.matcher(androidId);
            // For example, abc123DEF has no match and is kept, while abc-123 matches on the dash
            // and is dropped.
            if (m.find()) {
                androidId = null;
            }
        }
        // A rejected ID is stored as null, and SharedPreferences treats a null string as a
        // removal, so later reads of android_id return their default.
        editor.putString("android_id", androidId);
        editor.commit();

        // AppConstants is initialised here, before its userAgent fields are read and written
        // below.
        AppConstants.init();

        if (!TextUtils.isEmpty("YOUR_FLURRY_API_KEY")) {
            FlurryAgent.setLogEnabled(false);
            FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
        }

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        this.appHelper = new AppHelper(this);

        // Both maps start with display and page set to 0.
        this.initialParams.put("display", "0");
        this.initialParams.put("page", "0");
        this.resetParams.put("display", "0");
        this.resetParams.put("page", "0");

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (WebView)findViewById(R.id.webView);
        // Clearing the cache at start-up makes the first page load fetch fresh content.
        webView.clearCache(true);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setBuiltInZoomControls(false);
        settings.setDomStorageEnabled(true);

        // The WebView's default user agent is saved to AppConstants; a non-empty suffix is then
        // appended after one space, giving the default agent, a space and the suffix.
        AppConstants.userAgent = settings.getUserAgentString();
        if (AppConstants.userAgent.length() > 0 ) {
            settings.setUserAgentString(AppConstants.userAgent);
        }
        if (AppConstants.userAgentSuffix.length() > 0 ) {
            settings.setUserAgentString(settings.getUserAgentString() + " " + AppConstants.userAgentSuffix);
        }

        // Both clients are given this activity; onDestroy detaches them again before it destroys
        // the WebView.
        webView.setWebViewClient(new ChatWebViewClient(this));
        webView.setVerticalScrollbarOverlay(true);
        webView.setHorizontalScrollbarOverlay(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebChromeClient(new ChatWebChromeClient(this));

        cookieManager = new SessionCookieManager(this);

        // FCM registration runs in a service, and the end of registration is observed through the
        // FCM_FINISHED action registered just below.
        Intent intent = new Intent(this, FcmRegisterService.class);
        startService(intent);
        fcmReceiver = new FcmReceiver(this);
        receiverFilter = new IntentFilter();
        receiverFilter.addAction("FCM_FINISHED");
        // Registered here and unregistered in onDestroy, so the receiver lives as long as this
        // activity instance.
        registerReceiver(fcmReceiver, receiverFilter);

        // Page scripts reach the activity as window.appLink. The bridge is given the string user,
        // which is also the name of the preferences file written above.
        AppLinkInterface jsInterface = new AppLinkInterface(this, this, "user");
        webView.addJavascriptInterface(jsInterface, "appLink");

        // The launch intent goes through the same path as later ones, so a notification that
        // started the app loads its url now that the WebView and bridge are ready.
        onNewIntent(getIntent());

        // The ad-settings request sends the final user agent, suffix included, with request code
        // 1. onResult is this activity's ResponseListener callback for the reply.
        HashMap<String, String> params = new HashMap<>();
        params.put("user_agent", webView.getSettings().getUserAgentString());
        try {
            URL url = new URL("https://webapp.example/ad/sdk_conf.php");
            new HttpRequestTask(url, "POST", this, params, 1).execute();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy(){
        // Loading stops and both clients are detached before destroy(). The field is then set to
        // null, so the null check lets this block run at most once.
        if (webView != null) {
            webView.removeAllViews();
            webView.clearCache(true);
            webView.clearHistory();
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(fcmReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        progressBar.setVisibility(View.INVISIBLE);
        webView.onPause();
    }

    @Override
    protected void onStart() { super.onStart(); }

    @Override
    protected void onStop() {
        super.onStop();
        // Cookies are saved each time the activity stops, so a token login after onRestart can
        // restore the session through onFinished.
        cookieManager.saveCookies("https://webapp.example/timeline.php");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the value 1 maps to an ad type. The completion is reported here, once the activity
        // is in front again, and showTapjoyAd(true) then requests the next video without showing
        // it.
        if (pendingReward != 0) {
            String adType = "";
            switch (pendingReward) {
                case 1:
                    adType = "tapjoy";
                    break;
            }
            if (adType.equals("tapjoy")) {
                reportVideoCompletion(adType);
                pendingReward = 0;
                showTapjoyAd(true);
            }
        }
        // When Unity is the active ad type, Unity Ads is pointed at this activity on every resume.
        if (isAdTypeActive("unity")) {
            UnityAds.changeActivity(this);
        }
        webView.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A return from the image picker has skipReload set, so it only clears the flag. Any other
        // restart logs in again with the stored token, if there is one.
        if (!skipReload) {
            SharedPreferences preferences = getSharedPreferences("token", MODE_PRIVATE);
            if (!preferences.getString("token", "").equals("")) {
                // Makes onFinished keep the page that was showing before the activity stopped.
                fromRestart = true;
                new TokenLoginTask(this, this).execute();
            }
        } else {
            skipReload = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents without extras are ignored.
        if (intent.getExtras() != null) {
            String url = intent.getStringExtra("url");
            long timestamp = intent.getLongExtra("timestamp", 0);
            SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
            long lastTimestamp = preferences.getLong("timestamp", -1);
            // A missing timestamp extra reads as 0 and the stored default is -1. So the first
            // intent without a timestamp is handled and stores 0, and a second such intent matches
            // the stored 0 and is skipped. An intent delivered twice opens its url once.
            if (timestamp != lastTimestamp) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("timestamp", timestamp);
                editor.commit();
                // Extras without a "url" (or with an empty one) open nothing.
                if (!TextUtils.isEmpty(url)) {
                    // App pages load in the WebView and mark urlLoaded; any other link goes to
                    // urlOpener.
                    if (isAppPageUrl(url)) {
                        webView.loadUrl(url);
                        urlLoaded = true;
                    } else {
                        urlOpener.openUrl(url);
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the scheme is https and the host is the app's web host, both compared
     * without regard to case. An http link to that host, or an https link to another host, returns
     * false.
     */
    private boolean isAppPageUrl(String url) {
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme()) && "webapp.example".equalsIgnoreCase(uri.getHost());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's history is saved into the same bundle and read back in
        // onRestoreInstanceState.
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back moves through the WebView history first. With no history left it shows the exit
        // confirmation (dialog 0), and the key is consumed either way.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                showDialog(0);
            }
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menu_exit:
                exitApp();
                break;
        }
        // Returns true for every item, so the event counts as handled even when the item is not
        // menu_exit.
        return true;
    }

    public String[] internalUrls = new String[0];

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the image picker's result. A null data intent, such as a cancelled
        // pick, does nothing.
        switch (requestCode) {
            case 1:
                if (data != null) {
                    String filePath = "";
                    // Before KitKat the picker returns a media content URI whose first queried
                    // column, DATA, holds the file path.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        Uri uri = data.getData();
                        String[] columns = new String[] {MediaStore.Images.Media.DATA,
                                MediaStore.Images.Media.DISPLAY_NAME};
                        Cursor cur = getContentResolver().query(uri, columns, null, null, null);
                        cur.moveToFirst();
                        filePath = cur.getString(0);
                        cur.close();
                    } else {
                        Uri uri = data.getData();
                        if(DocumentsContract.isDocumentUri(this, uri)) {
                            String authority = uri.getAuthority();
                            // External-storage document ids look like primary:DCIM/a.jpg. They
                            // split on the colon, and the part after it is resolved under the
                            // external storage directory. Other volumes leave filePath empty.
                            if(authority.equals("com.android.externalstorage.documents")) {
                                String fullPath = DocumentsContract.getDocumentId(uri);
                                String parts[] = fullPath.split(":");
                                if(parts[0].equalsIgnoreCase("primary")) {
                                    filePath = new File(Environment.getExternalStorageDirectory(), parts[1]).getAbsolutePath();
                                }
                            } else if(authority.equals("com.android.providers.downloads.documents")) {
                                String fullPath = DocumentsContract.getDocumentId(uri);
                                // The downloads document id is a numeric row id, appended to the
                                // public downloads URI, or on newer versions "raw:" and the file's
                                // path; any other id leaves filePath empty.
                                if (fullPath.startsWith("raw:")) {
                                    filePath = fullPath.substring(4);
                                } else if (TextUtils.isDigitsOnly(fullPath)) {
                                    // A numeric id such as 17 becomes the public downloads URI
                                    // with 17 appended, and the DATA column of its first row
                                    // supplies the path.
                                    Uri externalUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(fullPath));
                                    Cursor cursor = getContentResolver().query(externalUri, null, null, null, null);
                                    startManagingCursor(cursor);
                                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                    cursor.moveToFirst();
                                    filePath = cursor.getString(column_index);
                                }
                            } else if(authority.equals("com.android.providers.media.documents")) {
                                String fullPath = DocumentsContract.getDocumentId(uri);
                                // Media document ids look like image:42. The part after the colon
                                // is used as the _id, and the row is looked up in external images.
                                String parts[] = fullPath.split(":");
                                Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                String[] projections = new String[] {MediaStore.Images.Media.DATA,
                                        MediaStore.Images.Media.DISPLAY_NAME};
                                String selection = "_id=?";
                                String[] selectionArgs = new String[]{
                                        parts[1]
                                };
                                Cursor cursor = getContentResolver().query(contentUri, projections, selection, selectionArgs, null);
                                startManagingCursor(cursor);
                                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                cursor.moveToFirst();
                                filePath = cursor.getString(column_index);
                            }
                        } else if (uri.getScheme().equalsIgnoreCase("content")) {
                            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                            startManagingCursor(cursor);
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            cursor.moveToFirst();
                            filePath = cursor.getString(column_index);
                        }
                    }
                    // A null bitmap shows the load-failure toast and skips the page update.
                    Bitmap origBitmap = JsonRequester.loadBitmap(filePath);
                    if (origBitmap == null) {
                        Toast.makeText(this, "画像の読み込みに失敗しました。\nファイルサイズが大きすぎます。", Toast.LENGTH_LONG).show();
                    } else {
                        if (uploadType.equals("prof") || uploadType.equals("post") || uploadType.equals("msg")) {
                        }
                        if (uploadType.equals("topic")) {
                        }
                        // Resizes the bitmap with the value 300, then clears the WebView cache
                        // before the page gets the new image.
                        Bitmap bitmap = JsonRequester.resizeBitmap(filePath, origBitmap, 300);
                        webView.clearCache(true);
                        String base64 = null;
                        if (bitmap != null) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // JPEG at quality 100, then Base64 with NO_WRAP: a wrapped encoding
                            // would contain line breaks inside the single-quoted script literal.
                            // If resizing returned null, the text null is passed instead.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            byte[] bitmapBytes = baos.toByteArray();
                            base64 = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
                        }
                        // setPic is called only when the page defines it as a function, so pages
                        // without an upload handler ignore the image.
                        String code = String.format("javascript:if(typeof setPic == 'function'){setPic('%s');}", base64);
                        // evaluateJavascript exists from KitKat on, so earlier versions run the
                        // same code through a javascript: URL.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            webView.loadUrl(code);
                        } else {
                            webView.evaluateJavascript(code, null);
                        }
                    }
                }
                break;
        }
    }

    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Exit confirmation opened by the back key; the positive button calls exitApp and the
            // negative one just closes the dialog.
            case 0:
                dialog = new AlertDialog.Builder(this)
                        .setMessage("アプリを終了しますか？")
                        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                exitApp();
                            }
                        })
                        .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .create();
                break;
            case 1:
                if (true) {
                    // A literal backslash followed by n in the configured message becomes a real
                    // line break. Managed dialogs are built once per id by showDialog, so later
                    // changes to dialogConfig do not reach a dialog that has already been created.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                            .setMessage(dialogConfig.get("message").replaceAll("\\\\n", "\n"))
                            .setPositiveButton(dialogConfig.get("btn_yes"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Unless repeat is set to a non-zero value, accepting stores a
                                    // true flag under the dialog's name in pref. maybeShowDialog
                                    // reads that flag to avoid showing the dialog again.
                                    if (!dialogConfig.containsKey("repeat") || ActionHandler.toInt(dialogConfig.get("repeat")) == 0) {
                                        SharedPreferences preferences = getSharedPreferences("pref", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putBoolean(dialogConfig.get("name"), true);
                                        editor.commit();
                                    }
                                    if (dialogConfig.containsKey("url")) {
                                        urlOpener.openUrl(dialogConfig.get("url"));
                                    }
                                }
                            });
                    // The dialog has a negative button only when btn_no is configured.
                    if (dialogConfig.containsKey("btn_no")) {
                        builder.setNegativeButton(dialogConfig.get("btn_no"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    }
                    dialog = builder.create();
                }
                break;
        }
        return dialog;
    }

    /**
     * A non-empty token starts a token login, after which onFinished decides which page to load.
     * An empty token loads the timeline directly.
     */
    public final void loadPage(String token) {
        if (!token.equals("")) {
            new TokenLoginTask(this, this).execute();
        } else {
            String url = "https://webapp.example/timeline.php";
            webView.loadUrl(url);
        }
    }

    @Override
    public final void onFinished() {
        // Loads the saved cookies first, so the timeline request below carries the session. The
        // timeline is loaded only when neither a restart nor a notification has chosen the page.
        cookieManager.loadCookies();
        if (!fromRestart && !urlLoaded) {
            urlLoaded = false;
            String url = "https://webapp.example/timeline.php";
            webView.loadUrl(url);
        }
    }

    @Override
    public final void onResult(String response) {
        try {
            // The reply is decrypted, Base64-decoded and parsed as JSON. Any exception stops
            // processing at that step, and values set before it are kept.
            CipherUtil cipher = new CipherUtil(AppConstants.appSecret, AppConstants.appValue);
            byte[] decrypted = cipher.decrypt(response);
            String decoded = new String(Base64.decode(decrypted, Base64.DEFAULT));
            JSONObject jsonObject = new JSONObject(decoded);
            String programId = "";
            String securityKey = "";
            if (jsonObject.has("belvevo")) {
                belvevoEnabled = jsonObject.getString("belvevo");
            }
            if (jsonObject.has("belvevo_program_id")) {
                programId = jsonObject.getString("belvevo_program_id");
            }
            if (jsonObject.has("belvevo_security_key")) {
                securityKey = jsonObject.getString("belvevo_security_key");
            }
            // Measurement starts only when both the program id and the security key are non-empty.
            if (!TextUtils.isEmpty(programId) && !TextUtils.isEmpty(securityKey)) {
                MeasureStarter.getInstance();
                MeasureStarter.startMeasure(this, programId, securityKey);
            }
            // A belvevo value of 1 adds a banner, centred horizontally, to bannerLayout and loads
            // it.
            if (belvevoEnabled.equals("1" ) && !TextUtils.isEmpty("YOUR_BELVEVO_FRAME_ID")) {
                AdBanner banner = new AdBanner(this, "YOUR_BELVEVO_FRAME_ID");

                LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.bannerLayout);
                bannerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                bannerLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
                bannerLayout.addView(banner);
                // バナーの読込み
                banner.load();
            }
            Boolean initiated = false;
            if (jsonObject.has("video_ad")) {
                initiated = true;
                JSONObject videoAdObject = (JSONObject) jsonObject.get("video_ad");
                // A video ad is configured only when type is present and display equals 1; page is
                // copied when present. If display is anything else, initiated stays true and
                // videoAdConfig is left empty.
                if (videoAdObject.has("type") && videoAdObject.has("display") && videoAdObject.getString("display").equals("1")) {
                    String type = videoAdObject.getString("type");
                    videoAdConfig.put("type", type);
                    videoAdConfig.put("display", videoAdObject.getString("display"));
                    if (videoAdObject.has("page")) {
                        videoAdConfig.put("page", videoAdObject.getString("page"));
                    }
                    switch (type) {
                        case "tapjoy":
                            // Connects only when this guard holds; otherwise initiated is cleared
                            // so that the defaults below are written. When the connection
                            // succeeds, a placement is created, its listeners are attached and
                            // content is requested.
                            if (!TextUtils.isEmpty("") && !TextUtils.isEmpty("")) {
                                Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
                                Tapjoy.connect(this.getApplicationContext(), "", connectFlags, new TJConnectListener() {
                                    @Override
                                    public void onConnectSuccess() {
                                        tapjoyPlacement = new TJPlacement(MainActivity.this, "", new TJPlacementListener() {
                                            @Override
                                            public void onRequestSuccess(TJPlacement tjPlacement) {

                                            }

                                            @Override
                                            public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
                                            }

                                            @Override
                                            public void onContentReady(TJPlacement tjPlacement) {
                                                // Ends the outstanding request. The ad is shown here
                                                // only when a non-supplemental showTapjoyAd asked
                                                // for it while content was still loading.
                                                tapjoyRequested = false;
                                                if (tjPlacement.isContentAvailable()) {
                                                    if (tjPlacement.isContentReady() && showWhenReady) {
                                                        showWhenReady = false;
                                                        tjPlacement.showContent();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onContentShow(TJPlacement tjPlacement) {
                                            }

                                            @Override
                                            public void onContentDismiss(TJPlacement tjPlacement) {
                                            }

                                            @Override
                                            public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {
                                            }

                                            @Override
                                            public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {
                                            }
                                        });
                                        tapjoyPlacement.setVideoListener(new TJPlacementVideoListener() {
                                            @Override
                                            public void onVideoStart(TJPlacement tjPlacement) {
                                                videoPlaying = true;
                                            }

                                            @Override
                                            public void onVideoError(TJPlacement tjPlacement, String s) {
                                                videoPlaying = false;
                                            }

                                            @Override
                                            public void onVideoComplete(TJPlacement tjPlacement) {
                                                videoPlaying = false;
                                                // Only records the reward here; onResume sends the
                                                // report later.
                                                pendingReward = 1;
                                            }
                                        });
                                        tapjoyPlacement.requestContent();
                                        tapjoyRequested = true;
                                    }

                                    @Override
                                    public void onConnectFailure() {
                                    }
                                });
                            } else {
                                initiated = false;
                            }
                            break;
                        case "unity":
                            UnityAds.init(this, String.valueOf(""), this);
                            break;
                        // An unknown type leaves no ad set up, so the defaults are written below.
                        default:
                            initiated = false;
                            break;
                    }
                }
            }
            // The defaults are type empty and display 0, so isAdTypeActive returns false for every
            // type.
            if (!initiated) {
                videoAdConfig.put("type", "");
                videoAdConfig.put("display", "0");
                videoAdConfig.put("page", "0");
            }
        } catch (JSONException e) {
        } catch (Exception exception) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {

                // Only request code 1 is handled; the picker opens only if an upload was requested
                // and the first permission was granted (an interrupted request grants none).
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    if (!TextUtils.isEmpty(uploadType)) {
                        // Makes the onRestart that follows the picker skip the token login.
                        skipReload = true;
                        JsonRequester.openImagePicker(this);
                    }
                }
            }
            return;
        }
    }

    private HashMap<String, String> initialParams = new HashMap<String, String>();

    private HashMap<String, String> resetParams = new HashMap<String, String>();

    public final void showTapjoyAd(Boolean supplemental) {
        if (isAdTypeActive("tapjoy") && !videoPlaying) {
            // With supplemental false and content ready, the ad shows at once. Otherwise a request
            // is sent if none is outstanding, and showWhenReady decides whether onContentReady
            // shows it: true for a call from the page, false for the follow-up request from
            // onResume.
            if (tapjoyPlacement.isContentAvailable() && tapjoyPlacement.isContentReady() && !supplemental) {
                tapjoyPlacement.showContent();
            } else {
                if (!tapjoyRequested) {
                    tapjoyPlacement.requestContent();
                    tapjoyRequested = true;
                }
            }
            if (supplemental) {
                showWhenReady = false;
            } else {
                showWhenReady = true;
            }
        }
    }

    public final void showUnityAd() {
        if (isAdTypeActive("unity") && !videoPlaying) {
            // A configured zone must be accepted by setZone before the ad is shown; without a zone
            // the ad shows whenever canShow allows.
            if (!TextUtils.isEmpty("")) {
                if (UnityAds.setZone("")) {
                    if (UnityAds.canShow()) {
                        UnityAds.show();
                    }
                }
            } else {
                if (UnityAds.canShow()) {
                    UnityAds.show();
                }
            }
        }
    }

    @Override
    public void onHide() {
        videoPlaying = false;
    }

    @Override
    public void onShow() {
        videoPlaying = true;
    }

    @Override
    public void onVideoStarted() {
    }

    @Override
    public void onVideoCompleted(String zone, boolean skipped) {
        // Skipped Unity videos are not reported; completed ones are reported right away.
        if (!skipped) {
            reportVideoCompletion("unity");
        }
    }

    @Override
    public void onFetchCompleted() {
    }

    @Override
    public void onFetchFailed() {
    }

    /**
     * Posts the ad type and the user agent Android to the completion endpoint. An empty type sends
     * nothing.
     */
    private void reportVideoCompletion(String adType) {
        if (!TextUtils.isEmpty(adType)) {
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("user_agent", "Android");
            postParams.put("ad", adType);
            String url = "https://webapp.example/ad/video_completion.php";
            new MultipartUploadTask(this, webView, url, postParams).execute();
        }
    }

    /**
     * True only when the config is non-empty, its type equals the argument and display is 1. For
     * example, type unity with display 0 returns false for unity.
     */
    public final Boolean isAdTypeActive(String type) {
        if (!videoAdConfig.isEmpty() && videoAdConfig.get("type").equals(type) && videoAdConfig.get("display").equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loading stops before finish(), so no page keeps loading while the activity closes.
     */
    final void exitApp() {

        webView.stopLoading();

        finish();
    }

    /**
     * The dialog needs name, probability, message and btn_yes, and it is considered only when
     * repeat is also present. With probability 3, a showCount of 6 passes because 6 % 3 == 0, and
     * showCount goes back to 0. A probability of 0 or less never passes.
     */
    public final void maybeShowDialog(boolean isCheck, boolean inMessage) {
        if (dialogConfig.containsKey("name") && dialogConfig.containsKey("probability") && dialogConfig.containsKey("message")
            && dialogConfig.containsKey("btn_yes")) {
            if (dialogConfig.containsKey("repeat")) {
                int probability = 0;
                // isCheck forces a probability of 1, which every showCount passes.
                if (isCheck) {
                    probability = 1;
                } else {
                    probability = ActionHandler.toInt(dialogConfig.get("probability"));
                }
                if (probability > 0 && showCount % probability == 0) {
                    showCount = 0;
                    // In a message context with repeat at 0 or below, the dialog appears only if
                    // the pref flag stored for its name by the positive button is absent.
                    // Otherwise it appears every time it comes due.
                    if (inMessage && (!dialogConfig.containsKey("repeat") || ActionHandler.toInt(dialogConfig.get("repeat")) <= 0)) {
                        SharedPreferences preferences = getSharedPreferences("pref", MODE_PRIVATE);
                        boolean alreadyShown = preferences.getBoolean(dialogConfig.get("name"), false);
                        if (!alreadyShown) {
                            showDialog(1);
                        }
                    } else {
                        showDialog(1);
                    }
                }
            }
        }
    }

    /**
     * Fetches the dialog settings XML and fills the activity's dialog config with it.
     */
    static final class DialogConfigLoader implements Runnable {
        /**
         * Address of the XML that is fetched when run executes.
         */
        private String url;
        /**
         * The activity whose dialogConfig receives the parsed values.
         */
        private MainActivity activity;

        DialogConfigLoader(MainActivity activity, String url) {
            this.activity = activity;
            this.url = url;
        }

        public final void run() {
            // An empty or failed fetch leaves dialogConfig unchanged.
            String dataXml = com.adjust.sdk.AppUtil.httpGet(url);
            //XML解析
            if (dataXml.length() > 0) {
                XmlPullParser xpp = Xml.newPullParser();
                try {
                    xpp.setInput(new StringReader(dataXml));
                    int event = xpp.getEventType();
                    String currentKey = null;
                    // Each non-blank text is stored under the name of the most recent start tag.
                    // For example, <probability>3</probability> stores probability as 3.
                    // Whitespace-only text between tags fails the trim check and is skipped, while
                    // stored text keeps its own spaces.
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                currentKey = xpp.getName();
                                break;
                            case XmlPullParser.TEXT:
                                if (xpp.getText().trim().length() > 0) {
                                    // A repeated tag overwrites its earlier value, and keys
                                    // already in the map but absent from the XML are kept.
                                    activity.dialogConfig.put(currentKey, xpp.getText());
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                break;
                        }
                        event = xpp.next();
                    }
                } catch (XmlPullParserException e) {
                } catch (IOException e) {
                }
            }
        }
    }
}
