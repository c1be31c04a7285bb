/*
 * Holds a job request's id, status, request time and automation type from a response.
 */
package com.lorrenix.proapp.entities.responses;

import com.lorrenix.proapp.entities.JobRequestStatus;

import java.util.Calendar;

public class AnsweredJobRequestResponse {

    private int id;

    private JobRequestStatus status;

    private Calendar requestedAt;

    private String automationType;
}
