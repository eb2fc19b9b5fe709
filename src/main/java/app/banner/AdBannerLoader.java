/*
 * Fetches the banner config JSON and the ad JSON over HTTP on a dedicated background looper
 * thread, and reports results through AdBannerCallback on the main thread. Each load first
 * resolves the config, reusing the cached one when allowed, and then fetches the ad. A config
 * failure ends the load with onError. An ad failure delivers the config with the empty AdResponse
 * through onAdLoadFailed. Impressions are sent on the same thread, so all requests run one at a
 * time in posting order.
 */
package app.banner;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.AdResponse;
import app.config.BannerConfig;
import app.ads.core.http.UrlFetcher;
import app.error.ErrorCodeException;
import app.ads.log.Logger;

/**
 * 広告データを読み込むクラスです。
 */
public class AdBannerLoader {
    static final Logger logger = new Logger(AdBannerLoader.class);

    final URL configUrl;
    final URL adsUrl;
    final AdBannerCallback callback;

    /**
     * The "connection" thread is started in the constructor and runs until quit().
     */
    private final HandlerThread thread;
    private final Handler backgroundHandler;
    final Handler mainHandler;

    /**
     * Read and written only inside background runnables, so every load sees the last successfully
     * parsed config without locking.
     */
    BannerConfig cachedConfig;

    public AdBannerLoader(URL configUrl, URL adsUrl, AdBannerCallback callback) {
        this.configUrl = configUrl;
        this.adsUrl = adsUrl;
        this.callback = callback;

        // One thread serializes every config, ad and impression request.
        thread = new HandlerThread("connection");
        thread.start();
        backgroundHandler = new Handler(thread.getLooper());
        // Callbacks are posted here, so receivers can touch views directly.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Stops the background thread; work not yet started is dropped.
     */
    public final void quit() {
        thread.quit();
    }

    /**
     * 広告データ（キャッシュ利用）を読み込みます
     */
    public final void loadFromCache() {
        load(true);
    }

    /**
     * 広告データ（キャッシュ指定）を読み込みます
     *
     * @param useCache キャッシュの使用が可能な場合はtrue
     */
    public final void load(final boolean useCache) {
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // バナー設定（キャッシュ有無）
                final BannerConfig config;
                // Passing false forces a refetch even when a cache exists; the first load always
                // fetches because the cache starts null.
                if (useCache && cachedConfig != null) {
                    config = cachedConfig;
                } else {
                    try {
                        config = new BannerConfig(new JSONObject(UrlFetcher.fetchString(configUrl)));
                        logger.debug("Load AdBanner config. URL=" + configUrl.toString());
                        // Cached only after a successful parse, so a failed fetch leaves the
                        // previous good config in place.
                        cachedConfig = config;
                    } catch (final IOException | JSONException | ErrorCodeException e) {
                        logger.debug("Load failure of the AdBanner config. URL=" + configUrl.toString(), e);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(e);
                            }
                        });
                        // The ad fetch is skipped, since there is no config to pair it with.
                        return;
                    }
                }

                final AdResponse response;
                try {
                    response = new AdResponse(new JSONObject(UrlFetcher.fetchString(adsUrl)));
                    logger.debug("Load ads. URL=" + adsUrl.toString());
                } catch (final IOException | JSONException | ErrorCodeException e) {
                    logger.debug("Load failure of the AdBanner ads. URL=" + adsUrl.toString(), e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Passes the shared empty response instead of null; receivers can
                            // detect it with AdResponse.isEmpty and still use the config.
                            callback.onAdLoadFailed(new AdBannerData(config, AdResponse.getEmpty()), e);
                        }
                    });
                    return;
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAdLoaded(new AdBannerData(config, response));
                    }
                });
            }
        });
    }

    /**
     * インプレッションの送信
     *
     * @param url URL
     */
    public final void sendImpression(final URL url) {
        // A null URL is logged and dropped instead of being posted.
        if (url == null) {
            logger.debug("URL is null");
            return;
        }

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    UrlFetcher.send(url);
                    logger.debug("Send AdBanner impression. URL=" + url);
                } catch (final IOException | ErrorCodeException e) {
                    logger.debug("It failed to send impressions. URL=" + url, e);
                }
            }
        });
    }
}
