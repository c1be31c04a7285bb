/*
 * Builds a request that sets appointment times on a job while keeping the OPEN status. It also
 * sends the technician, the appointment type and whether the subscriber agreed.
 */
package com.lorrenix.proapp.entities.requests;

import com.lorrenix.proapp.entities.JobRequestStatus;
import com.lorrenix.proapp.entities.TimeFrameValue;
import com.lorrenix.proapp.entities.TimeSlot;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class SetAppointmentTimeRequest extends AnswerJobRequest {

  private final String starting;

  private final String ending;

  private final int technicianId;

  private final boolean subscriberContactedAndAgreed;

  private final String appointmentType;

  public SetAppointmentTimeRequest(TimeSlot timeSlot, TimeFrameValue start, TimeFrameValue end, int technicianId,
      String appointmentType, boolean subscriberContactedAndAgreed) {
    super(JobRequestStatus.OPEN);
    // The slot's date is formatted with a trailing 'T', and each time frame's value adds
    // "HH:mm:ss". A start of 08:00 gives the slot's date followed by "T08:00:00", and both ends
    // share that date.
    SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd'T'");
    String day = dayFormat.format(timeSlot.getDay().getTime());
    DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    this.starting = day + timeFormat.format(start.getValue().getTime());
    this.ending = day + timeFormat.format(end.getValue().getTime());
    this.subscriberContactedAndAgreed = subscriberContactedAndAgreed;
    this.appointmentType = appointmentType;
    this.technicianId = technicianId;
  }
}
