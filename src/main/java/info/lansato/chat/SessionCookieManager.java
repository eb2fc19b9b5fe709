/*
 * Keeps the site's cookies across restarts by copying them between the WebView CookieManager and
 * private "session" preferences. saveCookies acts only for timeline URLs and stores each name and
 * value. loadCookies sets every stored pair on the timeline host. getSessionCookie refreshes the
 * store and builds a header with only the sess cookie. ChatWebViewClient calls save after each
 * page, load before each navigation and getSessionCookie for the token request.
 */
package info.lansato.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * User定義のCookieManager。
 * SharedPreferencesにCookieを保持し、再起動時に読み出し可能とする。
 *
 */
public final class SessionCookieManager {
  private Context context = null;
  private CookieManager cookieManager = null;


  /** コンストラクタ。
  * @param context 呼び出し元ActivityのContext
  */
  public SessionCookieManager(final Context context) {
    this.context = context;
    cookieManager = CookieManager.getInstance();
  }

  /** Cookie保存。
   * @param url 現在アクセス中のURL
   */
  public void saveCookies(final String url) {
    if (url.startsWith("https://webapp.example/timeline.php")) {
      if (cookieManager.getCookie(url) != null) {
        final List<String> cookies = Arrays.asList(
                cookieManager.getCookie(url).split(";"));
        final SharedPreferences preference = context.getSharedPreferences(
                "session", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preference.edit();
        for (final String cookie : cookies) {
          // Splits at the first equals sign only, so a=b=c stores a with value b=c, and a cookie
          // without a value is stored as an empty string. Saved names are not removed here, so a
          // cookie gone from the WebView keeps its saved value.
          final String[] cookieStrings = cookie.trim().split("=", 2);
          editor.putString(cookieStrings[0], (cookieStrings.length > 1) ? cookieStrings[1] : "");
        }
        editor.apply();
      }
    }
  }

  /** Cookie復元。
   */
  public void loadCookies() {
    final SharedPreferences preference = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    final Map<String, ?> sessionValues = preference.getAll();
    final Set<String> keys = sessionValues.keySet();
    final String timelineDomain = Uri.parse("https://webapp.example/timeline.php").getHost();
    for (final String key : keys) {
      final String cookieValue = String.format("%s=%s;", key, String.valueOf(sessionValues.get(key)));
      // Each pair is set on the bare host name; the store is synced below Lollipop and flushed
      // from Lollipop on, once per pair.
      cookieManager.setCookie(timelineDomain, cookieValue);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        final CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
        cookieSyncManager.sync();
      } else {
        cookieManager.flush();
      }
    }
  }

  /** セッションCookie取得。
   * @param url チェック対象URL
   * @return セッション用Cookie
   */
  public String getSessionCookie(final String url) {
    String cookieString = "";
    String urlDomain = Uri.parse(url).getHost();
    String timelineDomain = Uri.parse("https://webapp.example/timeline.php").getHost();
    // Any other host gets an empty string.
    if (!urlDomain.equals(timelineDomain)) {
      return cookieString;
    }

    // Saving first picks up a sess value set since the last page finish.
    saveCookies(url);

    final SharedPreferences values = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    final Map<String, ?> sessionValues = values.getAll();
    sessionValues.keySet();

    StringBuilder concatCookie = new StringBuilder();

    // The result is sess=<value>, or an empty string when no sess cookie has been saved.
    if (sessionValues.containsKey("sess")) {
      concatCookie.append("sess");
      concatCookie.append("=");
      concatCookie.append((String) sessionValues.get("sess"));
    }
    if (concatCookie.length() > 0) {
      cookieString = concatCookie.toString();
    }

    return cookieString;
  }
}
