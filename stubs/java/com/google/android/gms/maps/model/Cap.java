// Stand-in for Google Maps' Cap (play-services-maps is not served): how a polyline ends.
package com.google.android.gms.maps.model;

public class Cap {
}
