/*
 * Base request body that carries only a job status. The accept, decline and appointment-time
 * requests extend it.
 */
package com.lorrenix.proapp.entities.requests;

import com.lorrenix.proapp.entities.JobRequestStatus;

public class AnswerJobRequest {

  private final JobRequestStatus status;

  public AnswerJobRequest(JobRequestStatus status) {
    this.status = status;
  }
}
