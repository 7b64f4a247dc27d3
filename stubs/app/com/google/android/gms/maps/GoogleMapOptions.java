// Stand-in for Google Maps' GoogleMapOptions: the app passes the defaults only, so it holds nothing.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
}
