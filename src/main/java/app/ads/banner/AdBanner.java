/*
 * Shows a banner ad inside a RelativeLayout. load() checks the frame id and the network, then asks
 * DeviceInfoLoader for device data, and BannerLoadListener builds the loader and two child views
 * once that data arrives. The state field, shared with BannerEventListener, moves from IDLE to
 * LOADING to LOADED. Visibility changes move it to PAUSED and then back to LOADING. The handler
 * carries the refresh callbacks that BannerEventListener posts, and pause() drops them all.
 * Failures are reported as debug log lines that name listener callbacks.
 */
package app.ads.banner;

import app.ads.config.AdConfig;
import app.ads.log.Logger;
import app.adtype.AdNetwork;
import app.banner.AdBannerData;
import app.banner.AdBannerLoader;
import app.banner.AdBannerView;
import app.config.DeviceInfo;
import app.config.AdResponse;
import app.config.AdSize;
import app.error.DisplaySizeException;
import app.error.FrameNotFoundException;
import app.error.NetworkUnavailableException;
import app.error.NoParentViewException;

import app.ads.sdk.util.DeviceInfoLoader;
import app.ads.sdk.util.IntentResolver;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class AdBanner extends RelativeLayout {
    /**
     * Package-visible so that BannerEventListener and BannerLoadListener log under this class's
     * tag.
     */
    static final Logger log = new Logger(AdBanner.class);
    /**
     * One shared instance, used by every banner that receives no config of its own.
     */
    private static final DefaultAdConfig DEFAULT_CONFIG = new DefaultAdConfig();

    /**
     * Created on the constructing thread; delayed refresh swaps are posted here and cleared by
     * pause().
     */
    final Handler handler;
    final String frameId;
    private DeviceInfoLoader deviceInfoLoader;
    /**
     * Starts as DeviceInfo.getEmpty() and is replaced by BannerLoadListener.onLoaded before any ad
     * URL is built.
     */
    DeviceInfo deviceInfo;
    AdConfig config;
    /**
     * Null until device info first arrives. resume() uses it only in PAUSED, and state leaves IDLE
     * only after BannerLoadListener has assigned this.
     */
    AdBannerLoader adLoader;

    /**
     * Read and written by both listener classes; it decides whether an incoming ad result is
     * shown, staged or dropped.
     */
    BannerState state;
    boolean testMode;
    /**
     * ADMOB selects the single-show path in BannerEventListener, and on becoming visible it marks
     * the banner LOADED instead of reloading.
     */
    AdNetwork adNetwork;
    String extraParam1;
    String extraParam2;

    /**
     * currentBanner is the view on screen. nextBanner receives the following ad during refresh,
     * and the two references are swapped when the refresh timer fires.
     */
    AdBannerView currentBanner;
    AdBannerView nextBanner;

    /**
     * Public entry point; leaves the config null so that the shared default applies.
     */
    public AdBanner(Context context, String frameId) {
        this(context, frameId, null);
    }

    private AdBanner(Context context, String frameId, AdConfig config) {
        this(context, frameId, null, false);
    }

    private AdBanner(Context context, String frameId, AdConfig config, boolean testMode) {
        super(context);

        this.testMode = false;
        this.adNetwork = AdNetwork.OTHER;
        this.extraParam1 = "";
        this.extraParam2 = "";
        new AdSize(0, 0);
        this.frameId = frameId;
        this.handler = new Handler();
        this.state = BannerState.IDLE;

        // A null config falls back to the shared DEFAULT_CONFIG instance.
        if (config == null) {
            this.config = DEFAULT_CONFIG;
        } else {
            this.config = config;
        }
        this.deviceInfo = DeviceInfo.getEmpty();
        this.deviceInfoLoader = new DeviceInfoLoader();

        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        this.testMode = false;

        log.debug("SDK version=" + IntentResolver.getSdkVersion() + ", frame id=" + frameId);
    }

    /**
     * Acts only from IDLE; any later call while the banner is loading, loaded or paused just logs
     * and returns. The real work continues asynchronously in BannerLoadListener.
     */
    public final void load() {
        log.debug("load()");
        if (this.state != BannerState.IDLE) {
            log.debug("This banner is already loading.");
            return;
        }

        boolean isError = false;

        // A missing or empty frame id is checked first. The network check runs only when a frame
        // id is present.
        if (TextUtils.isEmpty(this.frameId)) {
            isError = true;
            log.debug("AdBannerListener#onFailure(AdBanner banner, FrameIdNotFoundException e)");
            new FrameNotFoundException();
        } else if (!IntentResolver.isNetworkAvailable(this.getContext())) {
            isError = true;
            log.debug("AdBannerListener#onFailure(AdBanner banner, NetworkNotFoundException e)");
            new NetworkUnavailableException();
        }

        // Device info is requested only when both checks pass.
        if (!isError) {
            this.deviceInfoLoader.load(this.getContext(), new BannerLoadListener(this));
        }
    }

    final boolean isAdMob() {
        return adNetwork == AdNetwork.ADMOB;
    }

    /**
     * Returns false when a non-AdMob banner has no parent, or when the ad's size scaled by density
     * exceeds the display in pixels. For example, a 320x50 ad at density 2.0 needs 640x100 px, so
     * a display 600 px wide fails.
     */
    final boolean canDisplay(AdBannerData data) {
        boolean isError = false;
        if (!isAdMob() && getParent() == null) {
            isError = true;
            log.debug("AdBannerListener#onFailure(AdBanner banner, ParentNotFoundException e)");
            new NoParentViewException();
        } else {
            final Context context = getContext();

            final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            final float density = metrics.density;

            final int displayWidth = display.getWidth();
            final int displayHeight = display.getHeight();
            final float width = data.getConfig().size.width * density;
            final float height = data.getConfig().size.height * density;

            // Overflow in either dimension alone is enough to reject the ad.
            if (displayWidth < width ||
                    displayHeight < height) {
                isError = true;
                log.debug("AdBannerListener#onFailure(AdBanner banner, DisplaySizeTooSmallException e)");
                new DisplaySizeException();
            }
        }
        return !isError;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        switch (visibility) {
            case VISIBLE: {
                // currentBanner is read only in PAUSED, which implies the views exist. The &&
                // skips consumeTap() in every other state.
                if (state == BannerState.PAUSED && currentBanner.consumeTap()) {
                    log.debug("AdBannerListener#onBackApplication(AdBanner banner)");
                }
                // AdMob banners are marked LOADED without a new request; other banners reload
                // through resume().
                if (isAdMob()) {
                    state = BannerState.LOADED;
                } else {
                    resume();
                }
                break;
            }
            case INVISIBLE:
            case GONE: {
                pause();
                break;
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Mirrors onWindowVisibilityChanged, but without the tap check or the AdMob branch.
        super.setVisibility(visibility);

        switch (visibility) {
            case VISIBLE: {
                resume();
                break;
            }
            case INVISIBLE:
            case GONE: {
                pause();
                break;
            }
        }
    }

    /**
     * Only a paused banner reloads. Setting LOADING first lets the next result take the LOADING
     * path in BannerEventListener and be shown.
     */
    private void resume() {
        log.debug("resume()");
        if (state == BannerState.PAUSED) {
            state = BannerState.LOADING;
            adLoader.load(false);
        }
    }

    /**
     * Before load() has progressed this does nothing. Passing null to removeCallbacksAndMessages
     * removes every pending refresh runnable on the handler.
     */
    private void pause() {
        log.debug("pause()");
        if (state != BannerState.IDLE) {
            state = BannerState.PAUSED;
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * A non-empty response is rendered as an ad; an empty one gets filler content built from the
     * config alone.
     */
    final void showAd(AdBannerView view, AdBannerData data) {
        if (!AdResponse.isEmpty(data.getAdResponse())) {
            view.showAd(data.getConfig(), data.getAdResponse());

            log.debug("AdBannerListener#onReceiveAd(AdBanner banner)");
        } else {
            view.showFiller(data.getConfig());
        }
    }
}
