/*
 * Carries purchase order confirmation data: where the order was obtained, the delivery outcome, a
 * comment, and the ids of the affected items.
 */
package com.lorrenix.proapp.entities.requests;

public class ConfirmPurchaseOrderRequest {

  private String obtainedAt;

  private String deliveryOutcome;

  private String additionalComment;

  private int[] purchaseOrderItemIds;

  public ConfirmPurchaseOrderRequest(String obtainedAt, String deliveryOutcome, String additionalComment,
      int[] purchaseOrderItemIds) {
    this.obtainedAt = obtainedAt;
    this.deliveryOutcome = deliveryOutcome;
    this.additionalComment = additionalComment;
    // The array is stored as given, not copied, so later changes by the caller show up here.
    this.purchaseOrderItemIds = purchaseOrderItemIds;
  }
}
