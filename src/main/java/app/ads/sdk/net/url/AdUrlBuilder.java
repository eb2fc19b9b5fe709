/*
 * Builds the ad request address on ConfigUrlBuilder's base, URL-encoding each text value as UTF-8
 * and writing the two flags as 1 or 0, in a fixed parameter order. The finished string is parsed
 * into a URL, so a malformed base throws MalformedURLException.
 */
package app.ads.sdk.net.url;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import app.adtype.AdNetwork;
import app.config.DeviceInfo;

/**
 * The address of a frame's ad on the ad server, carrying the device info, the test flag, the
 * network's key and the two extra parameters.
 */
public final class AdUrlBuilder {
    private AdUrlBuilder() {
    }

    public static URL build(Context context, String frameId, DeviceInfo deviceInfo, boolean testMode,
            AdNetwork adNetwork, String extraParam1, String extraParam2)
            throws UnsupportedEncodingException, MalformedURLException {
        StringBuilder url = new StringBuilder(ConfigUrlBuilder.BASE_URL).append("ad");
        url.append("?frame_id=").append(URLEncoder.encode(frameId, "UTF-8"));
        url.append("&ad_id=").append(URLEncoder.encode(deviceInfo.getAdvertisingId(), "UTF-8"));
        // The shared empty device info has limit-ad-tracking set, so it is sent as lat=1.
        url.append("&lat=").append(deviceInfo.isLimitAdTrackingEnabled() ? 1 : 0);
        url.append("&test=").append(testMode ? 1 : 0);
        url.append("&network=").append(URLEncoder.encode(adNetwork.getKey(), "UTF-8"));
        // A null extra parameter would make URLEncoder.encode throw, so callers pass "" when they
        // have nothing.
        url.append("&p1=").append(URLEncoder.encode(extraParam1, "UTF-8"));
        url.append("&p2=").append(URLEncoder.encode(extraParam2, "UTF-8"));
        return new URL(url.toString());
    }
}
