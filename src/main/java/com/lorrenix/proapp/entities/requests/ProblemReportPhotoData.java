/*
 * Pairs an image name with an optional estimate question id, which may be null.
 */
package com.lorrenix.proapp.entities.requests;

public class ProblemReportPhotoData {

  private Integer taxonomyEstimateQuestionId;

  private String imageName;

  public ProblemReportPhotoData(Integer taxonomyEstimateQuestionId, String imageName) {
    this.taxonomyEstimateQuestionId = taxonomyEstimateQuestionId;
    this.imageName = imageName;
  }
}
