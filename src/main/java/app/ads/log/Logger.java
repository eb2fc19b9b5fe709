/*
 * Wraps android.util.Log with a tag built from the given class's name. While the static disabled
 * flag is set, every method writes nothing and returns 0; otherwise it returns the result of the
 * Log call.
 */
package app.ads.log;

import android.util.Log;

public final class Logger {
    // When true, all SDK log output is disabled.
    private static boolean disabled = true;
    private final String tag;

    public Logger(Class<?> clazz) {
        this.tag = "BelvevoAdNetworkSDK:" + clazz.getName();
    }

    public final int debug(String message) {
        return disabled ? 0 : Log.d(this.tag, message);
    }

    public final int debug(String message, Throwable e) {
        return disabled ? 0 : Log.d(this.tag, message, e);
    }

    public final int debug(Throwable e) {
        return disabled ? 0 : Log.d(this.tag, Log.getStackTraceString(e));
    }

    public final int error(String message, Throwable e) {
        return disabled ? 0 : Log.e(this.tag, message, e);
    }
}
