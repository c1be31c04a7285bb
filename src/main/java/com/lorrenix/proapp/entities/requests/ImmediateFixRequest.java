/*
 * Wraps a single immediate-fix flag as a request body.
 */
package com.lorrenix.proapp.entities.requests;

public class ImmediateFixRequest {

  private final boolean immediateFix;

  public ImmediateFixRequest(boolean immediateFix) {
    this.immediateFix = immediateFix;
  }
}
