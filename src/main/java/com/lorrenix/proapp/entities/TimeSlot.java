/*
 * Models one bookable appointment slot: a calendar day plus separate start and end times, an id, a
 * time-of-day label and an availability flag, with the three Calendar fields read through a JSON
 * adapter. The getters combine the day with the start or end time, or format them as display text.
 * Each result is computed on first call and kept in a transient field. Later calls return that
 * kept value even if a setter has changed the fields since.
 */
package com.lorrenix.proapp.entities;

import android.text.TextUtils;

import com.lorrenix.proapp.helpers.jsonadapters.CalendarStringJsonAdapter;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeSlot implements Serializable {

  private int id;

  @CalendarStringJsonAdapter.CalendarString
  private Calendar day;

  private String timeOfDay;

  @CalendarStringJsonAdapter.CalendarString
  private Calendar startTime;

  @CalendarStringJsonAdapter.CalendarString
  private Calendar endTime;

  private boolean available;

  /**
   * Values that are not in server model. They were calculated in the client app to avoid recalculating on every binding
   */
  private transient String month;
  /**
   * These fields are transient, so Java serialization skips them. Each is filled lazily by its
   * getter, and no setter resets it.
   */
  private transient String weekDay;
  private transient Calendar startDateAndTime;
  private transient Calendar endDateAndTime;
  private transient String displayDate;
  private transient String displayTimes;
  private transient String fullDisplayTimes;

  public TimeSlot() {
  }

  public TimeSlot(Calendar day, Calendar startTime, Calendar endTime) {
    this.day = day;
    this.startTime = startTime;
    this.endTime = endTime;
  }

  @Override
  public boolean equals(Object obj) {
    // Two slots are equal when their ids match, so two slots that never had an id set (both 0)
    // compare equal. Any non-TimeSlot or null falls through to Object.equals, which returns false
    // for them.
    if (obj != null && obj instanceof TimeSlot) {
      TimeSlot timeSlot = (TimeSlot) obj;
      return id == timeSlot.id;
    }
    return super.equals(obj);
  }

  public boolean isInvalid() {
    // Only the day decides validity. Null start or end times still count as valid here.
    return day == null;
  }

  public Calendar getStartDateTime() {
    if (startDateAndTime == null && day != null) {
      // The day is cloned so that setting the hour, minute and second never changes the stored
      // day. Milliseconds stay as they were in the day value.
      startDateAndTime = (Calendar) day.clone();
      // Only the time fields of startTime are used. For example, a startTime of 9:30:00 on the
      // slot's day gives that day at 9:30:00.
      startDateAndTime.set(Calendar.HOUR_OF_DAY, startTime.get(Calendar.HOUR_OF_DAY));
      startDateAndTime.set(Calendar.MINUTE, startTime.get(Calendar.MINUTE));
      startDateAndTime.set(Calendar.SECOND, startTime.get(Calendar.SECOND));
    }
    return startDateAndTime;
  }

  public Calendar getEndDateAndTime() {
    if (endDateAndTime == null && day != null) {
      // This mirrors getStartDateTime but uses endTime. The clone keeps day unchanged.
      endDateAndTime = (Calendar) day.clone();
      endDateAndTime.set(Calendar.HOUR_OF_DAY, endTime.get(Calendar.HOUR_OF_DAY));
      endDateAndTime.set(Calendar.MINUTE, endTime.get(Calendar.MINUTE));
      endDateAndTime.set(Calendar.SECOND, endTime.get(Calendar.SECOND));
    }
    return endDateAndTime;
  }

  public String getFullDisplayTimes() {
    return getFullDisplayTimes(false);
  }

  public String getFullDisplayTimes(boolean withFrom) {
    // The cache ignores withFrom. Whichever flag the first successful call passes fixes the text
    // for every later call.
    if (TextUtils.isEmpty(fullDisplayTimes) && day != null && startTime != null) {
      // The US locale keeps English day and month names on every device. The prefix ends in either
      // " from " or " · ", and the time is appended right after it.
      DateFormat fullDateFormat = new SimpleDateFormat(withFrom ? "EEE, MMM d 'from' " : "EEE, MMM d · ", Locale.US);
      StringBuilder fullDateBuilder = new StringBuilder(fullDateFormat.format(day.getTime()));
      DateFormat timeDateFormat = new SimpleDateFormat("h:mma", Locale.US);
      // "h:mma" yields "9:30AM", and lowercasing turns it into "9:30am". An end of 11:00 adds " -
      // 11:00am", and with no end time only the start time is shown.
      fullDateBuilder.append(timeDateFormat.format(startTime.getTime()).toLowerCase());
      if (endTime != null) {
        fullDateBuilder.append(" - ").append(timeDateFormat.format(endTime.getTime()).toLowerCase());
      }
      fullDisplayTimes = fullDateBuilder.toString();
    }
    return fullDisplayTimes;
  }

  public String getWeekDay() {
    if (TextUtils.isEmpty(weekDay) && day != null) {
      weekDay = new SimpleDateFormat("EEE", Locale.US).format(day.getTime());
    }
    return weekDay;
  }

  public String getMonth() {
    if (TextUtils.isEmpty(month) && day != null) {
      month = new SimpleDateFormat("MMM", Locale.US).format(day.getTime());
    }
    return month;
  }

  public String getDayOfMonthAsString() {
    if (day != null) {
      return String.valueOf(day.get(Calendar.DAY_OF_MONTH));
    }
    return null;
  }

  public String getDisplayDate() {
    if (TextUtils.isEmpty(displayDate) && day != null) {
      displayDate = new SimpleDateFormat("EEE MMM dd", Locale.US).format(day.getTime());
    }
    return displayDate;
  }

  public String getDisplayTimes() {
    if (TextUtils.isEmpty(displayTimes)) {
      // "ha" keeps only the hour and an uppercase marker. For example, 9:30 to 11:00 shows as "9AM
      // - 11AM", and this text is not lowercased.
      DateFormat dateFormat = new SimpleDateFormat("ha", Locale.US);
      displayTimes = dateFormat.format(startTime.getTime()) + " - " + dateFormat.format(endTime.getTime());
    }
    return displayTimes;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public Calendar getDay() {
    return day;
  }

  public void setDay(Calendar day) {
    this.day = day;
  }

  public String getTimeOfDay() {
    return timeOfDay;
  }

  public void setTimeOfDay(String timeOfDay) {
    this.timeOfDay = timeOfDay;
  }

  public Calendar getStartTime() {
    return startTime;
  }

  public void setStartTime(Calendar startTime) {
    this.startTime = startTime;
  }

  public Calendar getEndTime() {
    return endTime;
  }

  public void setEndTime(Calendar endTime) {
    this.endTime = endTime;
  }

  public boolean isAvailable() {
    return available;
  }

  public void setAvailable(boolean available) {
    this.available = available;
  }
}
