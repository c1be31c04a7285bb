/*
 * Builds an estimate submission through setters. Any part that is never set stays null, and only
 * setRepairItems transforms its input.
 */
package com.lorrenix.proapp.entities.requests;

import com.lorrenix.proapp.entities.EstimateAnswer;
import com.lorrenix.proapp.entities.RepairItem;

import java.util.ArrayList;
import java.util.List;

public class SubmitEstimateRequest {

  private List<EstimateAnswer> estimateQuestions;

  private List<RepairItemRequest> repairItems;

  private List<String> images;

  private List<ProblemReportPhotoData> problemReportPhotoData;

  private List<String> voiceMemos;

  public void setEstimateQuestions(List<EstimateAnswer> estimateQuestions) {
    this.estimateQuestions = estimateQuestions;
  }

  public void setRepairItems(List<RepairItem> repairItems) {
    // Each call replaces the list with a new one of RepairItemRequest copies, so it does not add
    // to earlier items.
    this.repairItems = new ArrayList<>();
    for (RepairItem item : repairItems) {
      this.repairItems.add(new RepairItemRequest(item));
    }
  }

  public void setImages(List<String> images) {
    this.images = images;
  }

  public void setProblemReportPhotoData(List<ProblemReportPhotoData> problemReportPhotoData) {
    this.problemReportPhotoData = problemReportPhotoData;
  }

  public void setVoiceMemos(List<String> voiceMemos) {
    this.voiceMemos = voiceMemos;
  }
}
