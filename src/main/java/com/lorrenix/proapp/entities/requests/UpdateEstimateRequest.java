/*
 * Copies the servicer-editable estimate fields into an update body.
 */
package com.lorrenix.proapp.entities.requests;

import com.lorrenix.proapp.entities.Estimate;

public class UpdateEstimateRequest {

  private final String servicerNote;

  private final int servicerLabor;

  private final int servicerTaxes;

  private final String phoneNumber;

  private Boolean canSolveIssue;

  private String canSolveIssueNotes;

  private final Boolean outOfPocketExist;

  public UpdateEstimateRequest(Estimate estimate) {
    this.servicerNote = estimate.getServicerNote();
    // The estimate's labor and taxes are sent as servicerLabor and servicerTaxes.
    this.servicerLabor = estimate.getLabor();
    this.servicerTaxes = estimate.getTaxes();
    this.phoneNumber = estimate.getPhoneNumber();
    this.canSolveIssue = estimate.getCanSolveIssue();
    this.canSolveIssueNotes = estimate.getCanSolveIssueNotes();
    this.outOfPocketExist = estimate.getOutOfPocketExist();
  }
}
