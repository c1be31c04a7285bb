/*
 * Wraps a single on-location flag as a request body.
 */
package com.lorrenix.proapp.entities.requests;

public class OnLocationRequest {

  private final boolean onLocation;

  public OnLocationRequest(boolean onLocation) {
    this.onLocation = onLocation;
  }
}
