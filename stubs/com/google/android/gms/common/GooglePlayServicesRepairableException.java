// Stand-in for Google Play services (not the real SDK): checked exception for "Play services
// needs repair", declared by AdvertisingIdClient.getAdvertisingIdInfo.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
