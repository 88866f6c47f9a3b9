/*
 * Stand-in for Google Play services' fused location entry point: the served client only forwards to
 * the Google Play services app, which is not here.
 */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
  public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
    return new FusedLocationProviderClient(activity);
  }
}
