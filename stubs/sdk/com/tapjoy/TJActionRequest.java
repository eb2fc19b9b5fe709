package com.tapjoy;

/** Stand-in for the Tapjoy SDK's purchase or reward request. */
public interface TJActionRequest {
}
