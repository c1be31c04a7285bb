/*
 * Builds a dispatch cancellation body from the dispatch's id, the reason's raw string value and a
 * free-text description.
 */
package com.lorrenix.proapp.entities.requests;

import com.lorrenix.proapp.entities.CancellationReason;
import com.lorrenix.proapp.entities.Dispatch;

public class CancellationRequestForm {

  private final int problemReportId;

  private final String dispatchCancelRequestType;

  private final String description;

  public CancellationRequestForm(Dispatch dispatch, CancellationReason reason, String description) {
    // The dispatch id goes into the field named problemReportId.
    this.problemReportId = dispatch.getId();
    this.dispatchCancelRequestType = reason.rawValue;
    this.description = description;
  }
}
