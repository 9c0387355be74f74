// Stands in for com.google.android.gms.location.LocationCallback (Google Play services location):
// receives the locations of a request made through FusedLocationProviderClient.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
