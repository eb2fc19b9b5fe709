package com.tapjoy;

/** Stand-in for the Tapjoy SDK's error of a failed request. */
public class TJError {
}
