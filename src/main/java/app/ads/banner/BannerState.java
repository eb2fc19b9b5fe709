package app.ads.banner;

/**
 * The states a banner moves through: IDLE until load(), LOADING until the first result, LOADED
 * while it shows and refreshes, PAUSED while hidden.
 */
enum BannerState {
    /**
     * pause() never touches IDLE, and resume() acts only on PAUSED.
     */
    IDLE, LOADING, LOADED, PAUSED
}
