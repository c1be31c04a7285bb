/*
 * Wraps a cancellation request's id in a body that holds only that id.
 */
package com.lorrenix.proapp.entities.requests;

import com.lorrenix.proapp.entities.CancellationRequest;

public class CancellationRequestObject {

  private final int dispatchCancelRequestId;

  public CancellationRequestObject(CancellationRequest cancellationRequest) {
    this.dispatchCancelRequestId = cancellationRequest.getId();
  }
}
