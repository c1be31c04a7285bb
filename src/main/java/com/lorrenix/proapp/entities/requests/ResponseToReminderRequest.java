/*
 * Answer to a reminder, given as one of the constant answer codes plus an optional start and end
 * time.
 */
package com.lorrenix.proapp.entities.requests;

import com.lorrenix.proapp.utils.CalendarUtil;

import java.util.Calendar;

public class ResponseToReminderRequest {

  public static final String ANSWER_NEW_APPOINTMENT = "new_appointment";
  public static final String ANSWER_TECH_CALL = "tech_call";
  public static final String ANSWER_SUPER_CALL = "super_call";
  public static final String ANSWER_JOB_COMPLETED = "job_completed";

  private final String answer;

  private final String starting;

  private final String ending;

  public ResponseToReminderRequest(String answer) {
    this.answer = answer;
    // With only an answer, both times stay null.
    this.starting = null;
    this.ending = null;
  }

  public ResponseToReminderRequest(String answer, Calendar starting, Calendar ending) {
    this.answer = answer;
    // Both times are formatted with CalendarUtil.getServerDateFormat, unlike the request classes
    // here that build their timestamps with SimpleDateFormat.
    this.starting = CalendarUtil.getServerDateFormat(starting);
    this.ending = CalendarUtil.getServerDateFormat(ending);
  }
}
