package com.lorrenix.proapp.entities.requests;

import com.squareup.moshi.Json;

/**
 * Body sent when going en route, holding the tracking flag and an eta.
 */
public class EnRouteRequest {

  /**
   * Moshi writes this field under the JSON name "tracking_enabled" rather than its Java name.
   */
  @Json(name = "tracking_enabled")
  private final boolean trackingEnabled;

  private final int eta;

  public EnRouteRequest(boolean trackingEnabled, int eta) {
    this.trackingEnabled = trackingEnabled;
    this.eta = eta;
  }
}
