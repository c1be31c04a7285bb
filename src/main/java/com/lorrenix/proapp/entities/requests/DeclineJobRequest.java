/*
 * Builds a job decline body that pairs the DECLINED status with the chosen decline reason.
 */
package com.lorrenix.proapp.entities.requests;

import com.lorrenix.proapp.entities.DeclineReason;
import com.lorrenix.proapp.entities.JobRequestStatus;

public class DeclineJobRequest extends AnswerJobRequest {

  private DeclineReason declineReason;

  public DeclineJobRequest(DeclineReason declineReason) {
    super(JobRequestStatus.DECLINED);
    this.declineReason = declineReason;
  }
}
