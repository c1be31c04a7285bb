/*
 * Moshi adapter that turns a JSON string into an AppointmentStatus through its raw-value lookup,
 * and writes the enum's rawValue back out.
 */
package com.lorrenix.proapp.helpers.jsonadapters;

import com.lorrenix.proapp.entities.AppointmentStatus;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class AppointmentStatusJsonAdapter {

    @FromJson
    AppointmentStatus deserialize(String appointmentStatus) {
        return AppointmentStatus.getAppointmentStatusByRawValue(appointmentStatus);
    }

    @ToJson
    String serialize(AppointmentStatus appointmentStatus) {
        return appointmentStatus.rawValue;
    }
}
