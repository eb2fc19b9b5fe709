/*
 * Handles the chat site's WebView page events and custom link schemes, keeping shared page state
 * in fields of MainActivity. A page start shows the progress bar, records the start time and URL,
 * and arms LoadTimeoutTask. A page finish saves cookies, clears the start time, hides form
 * controls, counts pages for video ads and starts banner injection. On a welcome page with no
 * saved token, it also sends a token request whose reply arrives in onResult.
 * shouldOverrideUrlLoading restores cookies, then maps each custom scheme to an app action,
 * returning false only for pages the WebView should load itself.
 */
package info.lansato.chat;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.adjust.sdk.AppUtil;

import common.util.ActionHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 自分のチャットサイト用のWebViewClient実装クラス。
 */
public final class ChatWebViewClient extends WebViewClient implements ResponseListener {
    /**
     * WebViewClientインスタンスのクロージャ参照用。
     */
    final MainActivity activity;

    /** コンストラクタ。
     * @param activity クロージャインスタンス
     */
    public ChatWebViewClient(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // Local asset pages, including the error page loaded on failure or timeout, neither show
        // the bar nor arm a timeout.
        if (!url.startsWith("file:///android_asset/")) {
        activity.progressBar.setVisibility(View.VISIBLE);
        // LoadTimeoutTask fires after 40 s and acts only while this start time is still set;
        // pageUrl is the page the reload: scheme returns to.
        activity.pageStartTime = System.currentTimeMillis();
        activity.pageUrl = url;

        //プログレスバー表示のタイムアウト設定
        final LoadTimeoutTask timeoutTask = new LoadTimeoutTask(this);
        (new Handler()).postDelayed(timeoutTask, 40000);
        }
    }
    @Override
    public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);

        activity.cookieManager.saveCookies(url);
        activity.progressBar.setVisibility(View.INVISIBLE);
        // Clearing the start time disarms the pending timeout for this load.
        activity.pageStartTime = 0;

      //JavaScript実行API互換対応
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // Hides the element with id 'file', every submit input and the element with id 'button';
        // below KitKat these stay visible.
        String js = "javascript:";

        js += "document.getElementById('file').style.display = 'none';";
        js += "var inputElements = document.getElementsByTagName('input');";
        js += "for (var i = 0; i < inputElements.length; i++) {";
        js += "if (inputElements[i].getAttribute('type') == 'submit') {";
        js += "inputElements[i].style.display = 'none'; } }";
        js += "document.getElementById('button').style.display = 'none';";

        activity.webView.evaluateJavascript(js, null);
      }

      //広告出稿
      activity.showCount++;
      final String videoAdType = activity.videoAdConfig.get(
              "type");
      // A configuration without "page" shows no video by page count.
      if (activity.isAdTypeActive(videoAdType) && activity.videoAdConfig.containsKey("page")) {
        // With a page value of 3, the third, sixth and later multiples of three show a video. A
        // value of zero or less turns this off and also avoids a modulo by zero; a non-numeric
        // value makes parseInt throw.
        final int pagesPerVideoAd = Integer.parseInt(
                activity.videoAdConfig.get("page"));
        if (pagesPerVideoAd > 0
                && activity.showCount % pagesPerVideoAd == 0) {

          // Types other than the two handled here show nothing.
          switch (videoAdType) {
            case "tapjoy":
              activity.showTapjoyAd(false);
              break;
            case "unity":
              activity.showUnityAd();
              break;
            default:
              break;
          }
        }
      }

      //バナー表示
      final String adId = activity.getSharedPreferences("user", Context.MODE_PRIVATE).getString("gps_adid", "");
      // The banner request blocks on the network, so it runs on a new thread; the ID is an empty
      // string until AdIdFetcher has stored one.
      new Thread(new AdBannerInjector(this, url, adId)).start();

      //ダイアログ表示
      activity.maybeShowDialog(false, true);

      //トークン取得
      if (url.contains("welcome.php")) {
        // A token is requested only while none is saved, so each welcome page visit retries until
        // onResult stores a non-empty one.
        final SharedPreferences token = activity.getApplicationContext().getSharedPreferences("token",
                Context.MODE_PRIVATE);
        final String savedToken = token.getString("token", "");

        if (TextUtils.isEmpty(savedToken)) {
          final HashMap<String, String> headerMap = new HashMap<>();
          // Carries the saved sess cookie; the header value is empty if none is stored.
          headerMap.put("Cookie", activity.cookieManager.getSessionCookie("https://webapp.example/timeline.php"));

          URL requestUrl = null;
          try {
            requestUrl = new URL("https://webapp.example/member/get_token.php");
          } catch (MalformedURLException e) {
            e.printStackTrace();
          }

          // Runs asynchronously with this client as listener, so the response is handled in
          // onResult.
          final HttpRequestTask requestTask = new HttpRequestTask(requestUrl,
                  "POST", this, headerMap, 0);
          requestTask.execute();

          if (!TextUtils.isEmpty(savedToken) && !Pattern.compile("[^0-9a-f]").matcher(savedToken).find()) {
            final SharedPreferences.Editor editor = token.edit();
            editor.putString("token", savedToken);
            editor.apply();
          }
        }
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
      // Saved session cookies are pushed back into the WebView cookie store before each navigation
      // decision.
      super.shouldOverrideUrlLoading(view, url);

      activity.cookieManager.loadCookies();

        // Returning false lets the WebView load asset pages itself; each branch below that does
        // not return early ends by hiding the progress bar and returning true.
        if (url.startsWith("file:///android_asset/")) {
            return false;
        }

        if (url.startsWith("reload:")) {
            // With back history, reloads the last page URL recorded at page start; otherwise goes
            // to the timeline.
            final String reloadUrl = (activity.webView.canGoBack())
                    ? activity.pageUrl
                    : "https://webapp.example/timeline.php";
            activity.webView.loadUrl(reloadUrl);
        } else if (url.startsWith("eval:")) {
            // Any occurrence of repeat_conf in the URL passes true as the second dialog argument.
            final boolean isRepeat = url.indexOf("repeat_conf") >= 0;
            activity.maybeShowDialog(true, isRepeat);
        } else if (url.startsWith("local://")) {
            final String localUrl = url.replace("local://", "file:///android_asset/");
            view.loadUrl(localUrl);
        } else if (url.startsWith("browser://")) {
            String browserUrl = url.substring(10)
                    .replace("http//", "http://")
                    .replace("https//", "https://");
            activity.urlOpener.openUrl(browserUrl);
        } else if (url.startsWith("fileopen://")) {
            final String uploadTypeStr = url.substring(11);
            activity.uploadType = AppUtil.urlDecode(uploadTypeStr, "UTF-8");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android M on, storage access needs a runtime grant. Without it, the
                // permission is requested with code 1 and this tap does not start JsonRequester.
                if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    if (!TextUtils.isEmpty(activity.uploadType)) {
                        activity.progressBar.setVisibility(View.VISIBLE);
                        JsonRequester.start(activity);
                    }
                } else {
                    ActivityCompat.requestPermissions(activity,
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }
            } else {
                if (!TextUtils.isEmpty(activity.uploadType)) {
                    activity.progressBar.setVisibility(View.VISIBLE);
                    JsonRequester.start(activity);
                }
            }
        } else if (url.startsWith("getlocation://")) {
            // 処理なし
        } else if (url.startsWith("datasend://")) {
            final HashMap<String, String> values = new HashMap<>();
            String valuesStr = null;
            String[] valuesArray = null;
            if (url.indexOf("?") >= 0) {
                    valuesStr = url.substring(12);
                    valuesArray = valuesStr.split("&");
            }
            if (valuesArray != null) {
                for (final String valueStr: valuesArray) {
                    String key = "";
                    String value = "";
                    final int pos = valueStr.indexOf("=");

                    if (pos >= 0) {
                        final String name = AppUtil.urlDecode(valueStr.substring(0, pos), "UTF-8");
                        // Names ending in [] get the next free index, so tag[]=x&tag[]=y are
                        // stored as tag[0] and tag[1]; a repeated plain name keeps only its last
                        // value.
                        final int bPos = name.indexOf("[]");
                        if (bPos < 0) {
                            key = name;
                        } else {
                            int aCount = 0;
                            final String aKey = name.substring(0, bPos);
                            key = String.format("%s[%d]", aKey, aCount);
                            while (values.containsKey(key)) {
                                aCount++;
                                key = String.format("%s[%d]", aKey, aCount);
                            }
                        }
                        value = AppUtil.urlDecode(valueStr.substring(pos + 1), "UTF-8");
                    } else {
                        // A part with no equals sign becomes a key with an empty value.
                        key = AppUtil.urlDecode(valueStr.substring(0), "UTF-8");
                    }

                    // actionUrl sets the form target directly instead of being sent as a field.
                    if (key.equals("actionUrl")) {
                        activity.formActionUrl = value;
                    } else {
                        values.put(key, value);
                    }
                }
                // Two-step form flow: a request carrying dataPreparing records the form target and
                // runs an ActionHandler script built with the button value. A later request
                // without it uploads the collected fields to that target.
                if (values.containsKey("dataPreparing")) {
                    final String buttonValue = (values.containsKey("button"))
                            ? values.get("button"): "";
                    if (values.containsKey("action")) {
                        // The target is the decoded raw text from action= to the end of the query,
                        // so action must come last; any parameters after it become part of the
                        // URL.
                        final int pos = valuesStr.indexOf("action=");
                        activity.formActionUrl = AppUtil.urlDecode(valuesStr.substring(pos + 7), "UTF-8");
                    } else {
                        activity.formActionUrl = activity.pageUrl;
                    }
                    final String script = ActionHandler.buildDataPreparingScript(buttonValue);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        activity.webView.evaluateJavascript(script, null);
                    } else {
                        activity.webView.loadUrl(script);
                    }
                } else {
                    // The target is cleared once the upload task has been started.
                    new MultipartUploadTask(activity,
                            activity.webView,
                            activity.formActionUrl,
                            values).execute();
                    activity.formActionUrl = "";
                }
            } else {
                // With no query, the current page becomes the target and the prepare script runs
                // with an empty button value.
                activity.formActionUrl = activity.pageUrl;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    activity.webView.evaluateJavascript(ActionHandler.buildDataPreparingScript(""), null);
                } else {
                    activity.webView.loadUrl(ActionHandler.buildDataPreparingScript(""));
                }
            }
        } else if (url.startsWith("profpic:")) {
            final Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
            imageIntent.addCategory(Intent.CATEGORY_OPENABLE);
            imageIntent.setType("image/*");
            // Opens a chooser for any openable image, with request code 1.
            activity.startActivityForResult(
                    Intent.createChooser(imageIntent, "画像選択"),
                    1);
        } else if (url.startsWith("tel:")) {
            final ActionHandler handler = activity.urlOpener;
            try {
                // Opens the dialer with the number filled in rather than calling; a device without
                // a dialer ignores the link.
                final Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                handler.activity.startActivity(dialIntent);
            } catch (ActivityNotFoundException e) {
            }
        } else if (url.startsWith("mailto:")) {
            final ActionHandler handler = activity.urlOpener;
            // The address is the part before any question mark, minus the 7-character mailto:
            // prefix; mailto:a%40b?subject=Hi gives a%40b, decoded to a@b.
            final Matcher matcher = Pattern.compile("([^\\?]*)\\??").matcher(url);
            final String address = (matcher.find() ? matcher.group(1) : "").substring(7);
            final String subject = AppUtil.getQueryParameter(url, "subject");
            final String body = AppUtil.getQueryParameter(url, "body");
            try {
                final Intent mailIntent = new Intent();
                mailIntent.setAction(Intent.ACTION_SEND);
                mailIntent.setType("message/rfc822");
                mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {AppUtil.urlDecode(address, "UTF-8")});
                if (subject.length() > 0) {
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, AppUtil.urlDecode(subject, "UTF-8"));
                }
                if (body.length() > 0) {
                    mailIntent.putExtra(Intent.EXTRA_TEXT, AppUtil.urlDecode(body, "UTF-8"));
                }
                handler.activity.startActivity(Intent.createChooser(mailIntent, null));
            } catch (ActivityNotFoundException e) {
            }
        } else if (url.startsWith("market://")) {
            activity.urlOpener.openUrl(url);
        } else if (url.indexOf("play.google.com") >= 0) {
            final int pos = url.indexOf("id=");
            final String marketUrl = (pos >= 0)
                    ? "market://details?id=" + url.substring(pos + 3)
                    : url;
            activity.urlOpener.openUrl(marketUrl);
        } else if (url.indexOf("youtube.com") >= 0) {
            final ActionHandler handler = activity.urlOpener;
            // A search link opens a search in the YouTube app with the q value cut at the first
            // ampersand. If that app is missing, the browser gets the base URL with only that q
            // parameter.
            final int pos = url.indexOf("?q=");
            if (pos >= 0) {
                String query = url.substring(pos + 3);
                final String baseUrl = url.substring(0, pos);
                final int ampPos = query.indexOf("&");
                if (ampPos >= 0) {
                    query = query.substring(0, ampPos);
                }
                try {
                    final Intent searchIntent = new Intent(Intent.ACTION_SEARCH);
                    searchIntent.setPackage("com.google.android.youtube");
                    searchIntent.putExtra("query", AppUtil.urlDecode(query, "UTF-8"));
                    searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    handler.activity.startActivity(searchIntent);
                } catch (ActivityNotFoundException e) {
                    handler.openUrl(baseUrl + "?q=" + query);
                }
            } else {
                handler.openUrl(url);
            }
        } else if (url.startsWith("clipboard://copy?")) {
            final String content = AppUtil.urlDecode(
                    url.substring(17), "UTF-8");
            final String message = content + "\n"
                    + ((activity.appHelper.copyToClipboard(content))
                            ? "をコピーしました。"
                            : "をコピーできませんでした。");
            Toast.makeText(activity.webView.getContext(), message, Toast.LENGTH_LONG).show();
        } else if (url.startsWith("showtapjoy://")) {
            activity.showTapjoyAd(false);
        } else if (url.startsWith("showunity://")) {
            activity.showUnityAd();
        } else if (activity.internalUrls.getClass().isArray()) {
            // Remaining URLs load in the WebView when the internal list is empty or the URL
            // contains any listed entry; anything else opens externally.
            if (activity.internalUrls.length == 0) {
                return false;
            }
            // 一致しないURLの時だけ外部ブラウザ起動
            for (int i = 0; i < activity.internalUrls.length; i++) {
                if (url.indexOf(activity.internalUrls[i]) >= 0) {
                    return false;
                }
            }
            activity.urlOpener.openUrl(url);
        }

        activity.progressBar.setVisibility(View.INVISIBLE);

        return true;
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode,
            final String description, final String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Any reported load error replaces the page with the local error page.
        activity.webView.loadUrl("file:///android_asset/error.html");
    }

    @Override
    public void onResult(final String result) {
        // An empty result stores nothing, so the token request is retried on the next welcome
        // page.
        if (!TextUtils.isEmpty(result)) {
            final SharedPreferences token = activity.getSharedPreferences("token", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = token.edit();
            editor.putString("token", result);
            editor.apply();
        }
    }
}
