/** Stand-in for Google Play services' GooglePlayServicesNotAvailableException: services are missing. */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
