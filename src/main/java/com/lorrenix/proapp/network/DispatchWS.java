/*
 * Retrofit declarations for a technician's dispatches. They list dispatches by technician id,
 * either active or completed. Then, by confirmation number, they load one, complete it, and read
 * its reminders, appointments, answers and destination coordinates. They also post appointment
 * times, reminder responses, immediate fixes and on-location reports. Every call except the two
 * list calls names the dispatch by its confirmation number in the path.
 */
package com.lorrenix.proapp.network;

import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.DispatchAppointment;
import com.lorrenix.proapp.entities.DispatchReminder;
import com.lorrenix.proapp.entities.LocationUpdate;
import com.lorrenix.proapp.entities.requests.ImmediateFixRequest;
import com.lorrenix.proapp.entities.requests.OnLocationRequest;
import com.lorrenix.proapp.entities.requests.ResponseToReminderRequest;
import com.lorrenix.proapp.entities.requests.SetAppointmentTimeRequest;
import com.lorrenix.proapp.entities.responses.AnswersResponse;
import com.lorrenix.proapp.entities.responses.ResponseMessage;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Interface for web service calls related to dispatches.
 */
public interface DispatchWS {

    @GET("api/web/technicians/{id}/dispatches")
    Call<List<Dispatch>> getDispatches(@Path("id") int id);

    /**
     * The completed=true query is fixed in the path string, so callers cannot change it.
     */
    @GET("api/web/technicians/{id}/dispatches?completed=true")
    Call<List<Dispatch>> getPastDispatches(@Path("id") int id);

    @GET("api/web/technician/dispatches/{confirmationNumber}")
    Call<Dispatch> getDispatch(@Path("confirmationNumber") String confirmationNumber);

    /**
     * Sends a PUT with no body and receives a Dispatch.
     */
    @PUT("api/web/dispatches/{confirmationNumber}/complete")
    Call<Dispatch> completeDispatch(@Path("confirmationNumber") String confirmationNumber);

    /**
     * Reminders here and appointments below come back as arrays, not as lists like getDispatches.
     */
    @GET("api/web/technician/dispatches_reminders/dispatch/{confirmationNumber}")
    Call<DispatchReminder[]> getDispatchReminders(@Path("confirmationNumber") String confirmationNumber);

    @GET("api/web/technician/dispatches/{confirmationNumber}/appointments")
    Call<DispatchAppointment[]> getDispatchAppointments(@Path("confirmationNumber") String confirmationNumber);

    @POST("api/web/technician/dispatches/{confirmationNumber}/set_appointment_time")
    Call<DispatchAppointment> setDispatchAppointmentTime(@Path("confirmationNumber") String confirmationNumber,
                                                         @Body SetAppointmentTimeRequest request);

    /**
     * Both the confirmation number and the appointment id are needed to address the reminder
     * response.
     */
    @POST("api/web/technician/dispatches/{confirmationNumber}/appointment/{appointmentId}/response")
    Call<ResponseMessage> sendResponseToReminder(@Path("confirmationNumber") String confirmationNumber,
                                                 @Path("appointmentId") int appointmentId,
                                                 @Body ResponseToReminderRequest request);

    /**
     * Uses PATCH, unlike the other writes here, which use POST or PUT.
     */
    @PATCH("api/web/technician/dispatch/{confirmationNumber}/estimate/immediate_fix")
    Call<ResponseMessage> sendImmediateFix(@Path("confirmationNumber") String confirmationNumber,
                                           @Body ImmediateFixRequest request);

    /**
     * The path ends in a slash, which Retrofit keeps in the request URL.
     */
    @POST("api/web/technician/on_location/dispatch/{confirmationNumber}/")
    Call<ResponseMessage> sendOnLocationResponse(@Path("confirmationNumber") String confirmationNumber,
                                                 @Body OnLocationRequest request);

    @GET("api/web/technician/problem_report_answers/{confirmationNumber}")
    Call<AnswersResponse> getAnswers(@Path("confirmationNumber") String confirmationNumber);

    /**
     * Unlike every other path here, this one does not start with api/web.
     */
    @GET("tracker/{confirmationNumber}/coordinates")
    Call<LocationUpdate> getDestinationCoordinates(@Path("confirmationNumber") String confirmationNumber);

}
