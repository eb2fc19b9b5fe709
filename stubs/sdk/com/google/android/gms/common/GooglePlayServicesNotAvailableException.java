package com.google.android.gms.common;

/** Stand-in for Play services' error when they are missing from the device. */
public class GooglePlayServicesNotAvailableException extends Exception {
}
