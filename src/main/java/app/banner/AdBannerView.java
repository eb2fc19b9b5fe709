/*
 * WebView that renders banner HTML, built by filling the config template with either ad markup or
 * filler, and sizes itself to the ad. It starts hidden (GONE). showAd and showFiller load content
 * and record the impression URL and the loaded flag, which callers read back through
 * getImpressionUrl and isAdLoaded. Link taps open an external ACTION_VIEW activity instead of
 * navigating the WebView, and set a pending flag that consumeTap reports once. reset clears the
 * page and all of this state so the view can be reused.
 */
package app.banner;

import app.config.AdResponse;
import app.config.AdSize;
import app.config.BannerConfig;

import app.ads.sdk.util.IntentResolver;
import app.ads.config.AdConfig;
import app.ads.banner.AdBanner;
import app.ads.log.Logger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.net.URL;

/**
 * バナー広告を表示するクラスです。
 */
public class AdBannerView extends WebView {
    static final Logger logger = new Logger(AdBannerView.class);

    /**
     * True only after showAd, or after showFiller when a filler exists; cleared by reset.
     */
    private boolean loaded;
    private URL impressionUrl;
    private boolean fitToScreenWidth = false;

    /**
     * Set by the WebViewClient when a link is tapped, and cleared by consumeTap or reset.
     */
    boolean tapPending = false;

    private AdBannerView(Context context) {
        super(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public AdBannerView(Context context, final AdBanner banner, AdConfig config, boolean fitToScreenWidth) {
        this(context);

        this.fitToScreenWidth = fitToScreenWidth;

        // Zero size until buildHtml applies the real ad dimensions.
        setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        getSettings().setJavaScriptEnabled(true);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // 背景を透明にし、ソフトウェアレイヤーで描画する
        setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setLayerType exists only from API 11, hence the version check.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // スクロール操作の無効化
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // MOVEイベントを無視
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });

        setVisibility(View.GONE);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView handle a null URL itself.
                if (url == null) {
                    return false;
                }

                logger.debug("AdBannerListener#onTapAd(AdBanner banner)");
                // Set before the availability check, so a tap counts even when no activity can
                // open the URL.
                tapPending = true;

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK allows starting the activity from a context that is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (IntentResolver.isAvailable(view.getContext(), intent)) {
                    view.getContext().startActivity(intent);
                } else {
                    logger.debug("This intent is not available. URL=" + url);
                }

                // Returning true keeps the WebView on the banner page.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                logger.debug("errorCode=" + errorCode);
                logger.debug("description=" + description);
                logger.debug("failingUrl=" + failingUrl);
            }
        });
    }

    /**
     * 広告データを表示します
     *
     * @param config   バナーの設定情報
     * @param response バナーの広告情報
     */
    public final void showAd(BannerConfig config, AdResponse response) {
        // Requires a real response, because the shared empty AdResponse has a null ad; failed
        // fetches go through showFiller instead.
        loadDataWithBaseURL("http://sdk.banner.example/", buildHtml(config.template, response.ad.markup, config.size), "text/html", "utf-8", null);
        impressionUrl = response.ad.impressionUrl;

        loaded = true;
        logger.debug("It loaded the ad data.");
    }

    /**
     * フィラーを表示します
     *
     * @param config バナーの設定情報
     */
    public final void showFiller(BannerConfig config) {
        // The impression URL is set to noAdUrl even when there is no filler.
        if (config.hasFiller) {
            loadDataWithBaseURL("http://sdk.banner.example/", buildHtml(config.template, config.filler, config.size), "text/html", "utf-8", null);
            impressionUrl = config.noAdUrl;

            loaded = true;
            logger.debug("It loaded the filler data.");
        } else {
            impressionUrl = config.noAdUrl;
            // Nothing is loaded in this branch; callers see loaded as false, and only the noAdUrl
            // impression remains.
            loaded = false;
            logger.debug("It loaded no data.");
        }
    }

    /**
     * HTMLを構築します
     *
     * @param template テンプレートHTML
     * @param markup   広告HTML
     * @param adSize   広告サイズ
     * @return HTML
     */
    private String buildHtml(String template, String markup, AdSize adSize) {
        if (fitToScreenWidth) {
            int w = getSmallerDisplaySide();
            // Height keeps the ad's aspect ratio: a 320x50 ad with a 1080-pixel short side gives
            // 50/320*1080 = 168.75, truncated to 168.
            int h = (int) (((float) adSize.height / adSize.width) * w);

            setLayoutParams(new RelativeLayout.LayoutParams(w, h));

            // Template scale is the short side in pixels over the ad width in pixels: at density
            // 3.0 a 320-wide ad is 960 px, so 1080/960 = 1.125 replaces %%adScale%%.
            float adRatio = getSmallerDisplaySide() / (adSize.width * getResources().getDisplayMetrics().density);
            String processedContent = com.adjust.sdk.AppUtil.fillMarkup(template, markup);
            return com.adjust.sdk.AppUtil.replace(processedContent, "%%adScale%%", String.valueOf(adRatio));
        } else {
            float density = getContext().getResources().getDisplayMetrics().density;
            // Ad units times density, truncated: a 320x50 ad at density 2.0 becomes 640x100 px.
            setLayoutParams(new RelativeLayout.LayoutParams((int) (adSize.width * density), (int) (adSize.height * density)));

            return com.adjust.sdk.AppUtil.fillMarkup(template, markup);
        }
    }

    /**
     * ディスプレイの短辺の長さを取得します
     *
     * @return ディスプレイの幅と高さのうち小さい方
     */
    private int getSmallerDisplaySide() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // getSize exists from API 13; older versions use the deprecated width and height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            //noinspection deprecation
            size.x = display.getWidth();
            //noinspection deprecation
            size.y = display.getHeight();
        }
        // Using the short side keeps the computed width the same in portrait and landscape.
        return size.x > size.y ? size.y : size.x;
    }

    /**
     * 広告が読み込まれているか判定
     *
     * @return 広告が読み込まれている場合はtrue
     */
    public final boolean isAdLoaded() {
        return loaded;
    }

    /**
     * タップ処理を消化します
     *
     * @return タップ処理がある場合はtrue
     */
    public final boolean consumeTap() {
        // Reports each tap at most once: the flag is cleared, so later calls return false until
        // another tap.
        if (!tapPending) {
            return false;
        }

        tapPending = false;
        return true;
    }

    /**
     * 広告またはフィラーのURLを取得します
     *
     * @return URL
     */
    public final URL getImpressionUrl() {
        return impressionUrl;
    }

    /**
     * AdViewをリセットします
     */
    public final void reset() {
        stopLoading();
        // Replaces the current page with an empty one before history and cache are cleared, then
        // the state fields return to their initial values.
        loadData("", "text/html", "utf-8");
        clearHistory();
        clearCache(true);

        loaded = false;
        impressionUrl = null;
        tapPending = false;
    }
}
