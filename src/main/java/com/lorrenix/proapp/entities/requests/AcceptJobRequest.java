/*
 * Builds the body that accepts a job for a chosen slot and time frame. It sends the accepted
 * status, the slot id, the servicer and technician ids, a confirmation number, and start and end
 * timestamps built from the slot's date.
 */
package com.lorrenix.proapp.entities.requests;

import com.lorrenix.proapp.entities.JobRequestStatus;
import com.lorrenix.proapp.entities.TimeFrameValue;
import com.lorrenix.proapp.entities.TimeSlot;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class AcceptJobRequest extends AnswerJobRequest {

  private final int appointmentInventoryId;

  private final String starting;

  private final String ending;

  private final int servicerId;

  private final int technicianId;

  private final String confirmationNumber;

  public AcceptJobRequest(TimeSlot timeSlot, TimeFrameValue startTime, TimeFrameValue endTime, int servicerId,
      int technicianId, String confirmationNumber) {
    super(JobRequestStatus.ACCEPTED);
    this.appointmentInventoryId = timeSlot.getId();
    // The date and the times use separate patterns. The date part ends in a literal 'T', so
    // joining the two makes a local timestamp with no zone offset. It uses the device's default
    // time zone.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'");
    String date = dateFormat.format(timeSlot.getDay().getTime());
    DateFormat format = new SimpleDateFormat("HH:mm:ss");
    // A start value of 14:30 becomes the slot's date followed by "T14:30:00". End uses the same
    // date, so a frame past midnight is not moved to the next day.
    this.starting = date + format.format(startTime.getValue().getTime());
    this.ending = date + format.format(endTime.getValue().getTime());
    this.servicerId = servicerId;
    this.technicianId = technicianId;
    this.confirmationNumber = confirmationNumber;
  }
}
