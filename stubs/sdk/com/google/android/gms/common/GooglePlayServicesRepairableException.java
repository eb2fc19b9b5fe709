package com.google.android.gms.common;

/** Stand-in for Play services' error when they need an update on the device. */
public class GooglePlayServicesRepairableException extends Exception {
}
