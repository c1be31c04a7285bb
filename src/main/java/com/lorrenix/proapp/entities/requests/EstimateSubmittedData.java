/*
 * Collects estimate data for submission. Each repair item is turned into its request form, and
 * only answers without an existing answer id are kept.
 */
package com.lorrenix.proapp.entities.requests;

import com.lorrenix.proapp.entities.EstimateAnswer;
import com.lorrenix.proapp.entities.RepairItem;

import java.util.ArrayList;
import java.util.List;

public class EstimateSubmittedData {

  private final List<RepairItemRequest> repairItems = new ArrayList<>();

  private final List<EstimateAnswer> answers = new ArrayList<>();

  public EstimateSubmittedData(List<RepairItem> repairItems, List<EstimateAnswer> answers) {
    for (RepairItem item : repairItems) {
      this.repairItems.add(new RepairItemRequest(item));
    }

    for (EstimateAnswer answer : answers) {
      // Answers that already have an id are dropped, so only answers with a null id are sent. An
      // empty input list gives an empty list.
      if (answer.getAnswerId() == null) {
        this.answers.add(answer);
      }
    }
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("EstimateSubmittedData{");
    sb.append("repairItems=").append(repairItems);
    sb.append(", answers=").append(answers);
    sb.append('}');
    return sb.toString();
  }
}
