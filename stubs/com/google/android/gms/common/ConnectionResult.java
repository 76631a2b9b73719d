// Stand-in for Google Play services (not the real SDK): the type handed to
// GoogleApiClient.OnConnectionFailedListener; the SDK reads nothing from it.
package com.google.android.gms.common;

public class ConnectionResult {
}
