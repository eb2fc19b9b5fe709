package app.config;

/**
 * 端末情報のデータクラスです。
 */
public final class DeviceInfo {
    /**
     * Never null when built by DeviceInfoLoader. It is empty in the shared empty info.
     */
    private final String advertisingId;
    private final boolean limitAdTracking;

    public DeviceInfo(String advertisingId, boolean limitAdTracking) {
        this.advertisingId = advertisingId;
        this.limitAdTracking = limitAdTracking;
    }

    public final String getAdvertisingId() {
        return advertisingId;
    }

    public final boolean isLimitAdTrackingEnabled() {
        return limitAdTracking;
    }

    /**
     * The shared empty device info has no advertising ID and limits ad tracking.
     */
    private static final DeviceInfo EMPTY = new DeviceInfo("", true);

    /**
     * Always the same instance, so it can be compared by identity.
     */
    public static DeviceInfo getEmpty() {
        return EMPTY;
    }
}
