package app.ads.banner;

import app.ads.config.AdViewHandler;

/**
 * Fallback config that a banner uses when it is given none.
 */
final class DefaultAdConfig extends AdViewHandler {

    private DefaultAdConfig() {
    }

    // Lets other classes in this package reach the private constructor.
    DefaultAdConfig(byte b) {
        this();
    }
}
