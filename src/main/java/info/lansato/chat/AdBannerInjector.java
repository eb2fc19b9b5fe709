/*
 * Fetches banner HTML for a finished page and injects it into the WebView. It runs off the UI
 * thread because it makes a blocking HTTP request, and an empty response shows nothing. Otherwise
 * the HTML is wrapped in a script that adds a viewport tag, a bottom-fixed style and the banner
 * div. BannerScriptRunnable then runs that script on the UI thread.
 */
package info.lansato.chat;

import android.net.Uri;
import android.util.DisplayMetrics;

import com.adjust.sdk.AppUtil;

final class AdBannerInjector implements Runnable {
    final ChatWebViewClient owner;

    private String url;
    private String adId;


    AdBannerInjector(ChatWebViewClient owner, String url, String adId) {
        this.owner = owner;

        this.url = url;
        this.adId = adId;
    }

    @Override
    public void run() {

        //バナー表示
        String adCode = "https://webapp.example/ad/banner.php";
        adCode += (adCode.indexOf("?") >= 0) ? "&" : "?";
        adCode += "url=" + Uri.encode(url) + "&ad=" + adId;
        adCode += "&appver=" + owner.activity.urlOpener.getAppVersion();
        adCode = AppUtil.httpGet(adCode);

        if (adCode.length() > 0) {
          // Line breaks are removed because the HTML goes inside a single-quoted JavaScript
          // string, where a raw line break would end the statement.
          adCode = adCode.replaceAll("[\n\r]", "");
          final DisplayMetrics dm = new DisplayMetrics();
          owner.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
          // Scales the banner height to the screen width at 100/320 in whole pixels; for example,
          // a width of 1080 gives 337, and the body padding becomes 347.
          int adfitHeight = (dm.widthPixels * 100) / 320;

          // 挿入用js生成
          String js = "javascript:";
          js += "var app_viewport = document.createElement('meta');";
          js += "app_viewport.setAttribute('name', 'viewport');";
          js +=
                  "app_viewport.setAttribute('content', 'initial-scale=1,maximum-scale=1,user-scalable=no');";
          js += "var app_style = document.createElement('style');";
          js += "app_style.setAttribute('type', 'text/css');";
          js += "app_style.innerHTML = '#app_bnr {";
          js += "position:fixed; z-index:100010; bottom:-1px; left:0; width:100%;";
          js += "} body {";
          js += "padding-bottom:" + (adfitHeight + 10) + "px;";
          js += "}';";
          js += "var app_div = document.createElement('div');";
          js += "app_div.setAttribute('id', 'app_bnr');";
          // Backslashes are doubled before quotes are escaped; in the other order, the backslash
          // added for each quote would itself be doubled.
          js += "app_div.innerHTML = '" + adCode.replace("\\", "\\\\").replace("'", "\\'") + "';";
          js +=
                  "var app_body = document.getElementsByTagName('body').item(0);";
          js += "app_body.appendChild(app_viewport);";
          js += "app_body.appendChild(app_style);";
          js += "app_body.appendChild(app_div);";

          // 広告表示
          owner.activity.runOnUiThread(new BannerScriptRunnable(this, js));
        }
    }
}
