/** Stand-in for Google Play services' GooglePlayServicesRepairableException: services need a user fix. */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
