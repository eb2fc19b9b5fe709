package com.tapjoy;

/** Stand-in for the Tapjoy SDK's connection callback. */
public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
