/*
 * An Android Location holding only the given latitude and longitude, provider "CFLocation".
 */
package com.renleren.common.utils;

import android.location.Location;

public class CFLocation extends Location {

    public CFLocation(double lat, double lng) {
        super("CFLocation");
        setLatitude(lat);
        setLongitude(lng);
    }
}
