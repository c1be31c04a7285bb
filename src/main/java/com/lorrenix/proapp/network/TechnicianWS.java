/*
 * Retrofit endpoints for technician sessions and profiles: logging in, listing technicians,
 * reading and updating the current one, and opening a session as a chosen technician. The session
 * rests on a cookie: ServiceBuilder's interceptors store a _super_token Set-Cookie and send it
 * back on later calls.
 */
package com.lorrenix.proapp.network;

import com.lorrenix.proapp.entities.Servicer;
import com.lorrenix.proapp.entities.Technician;
import com.lorrenix.proapp.entities.requests.LoginRequest;
import com.lorrenix.proapp.entities.requests.UpdateTechnicianRequest;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Service for Technician
 */
public interface TechnicianWS {

    @POST("api/web/sessions")
    Call<Servicer> login(@Body LoginRequest loginRequest);

    /**
     * Retrofit writes the boolean into the query string as true or false.
     */
    @GET("api/web/technician/technicians")
    Call<List<Technician>> getTechnicians(@Query("forAssignment") boolean forAssignment);

    @GET("api/web/technician/me")
    Call<Technician> getCurrentTechnician();

    @POST("api/web/technicians/{id}/sessions")
    Call<Technician> chooseTechnician(@Path("id") int technicianId);

    @PUT("api/web/technician")
    Call<Technician> updateTechnician(@Body UpdateTechnicianRequest updateTechnicianRequest);
}
