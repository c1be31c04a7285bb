/*
 * Builds query parameters for a driving directions lookup from either map LatLng points or Android
 * Location objects. It also sets a fixed key entry.
 */
package com.lorrenix.proapp.entities.requests;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Locale;

public class DirectionsRequest extends HashMap<String, String> {

  public DirectionsRequest(LatLng origin, LatLng destination) {
    // "%f" with the US locale always writes six decimal places with a dot. For example, 40.5 and
    // -73.25 become "40.500000,-73.250000".
    put("origin", String.format(Locale.US, "%f,%f", origin.latitude, origin.longitude));
    put("destination", String.format(Locale.US, "%f,%f", destination.latitude, destination.longitude));
    put("mode", "driving");
    put("key", "YOUR_GOOGLE_MAPS_API_KEY");
  }

  public DirectionsRequest(Location origin, Location destination) {
    put("origin", String.format(Locale.US, "%f,%f", origin.getLatitude(), origin.getLongitude()));
    put("destination", String.format(Locale.US, "%f,%f", destination.getLatitude(), destination.getLongitude()));
    put("mode", "driving");
    put("key", "YOUR_GOOGLE_MAPS_API_KEY");
  }
}
