// Stand-in for the Google Play services class of this name (the services app is a host program on
// the device that cannot be had here): only the constant that the app reads.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() { }
}
