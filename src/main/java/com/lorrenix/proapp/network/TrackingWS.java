/*
 * Retrofit endpoints that move a dispatch through tracking states: en route, arrived, or tracking
 * cancelled. The dispatch is named by its confirmation number in the path. Each is a PUT that
 * returns the updated dispatch.
 */
package com.lorrenix.proapp.network;

import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.requests.EnRouteRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Servicer whether is or not in site
 */
public interface TrackingWS {

    /**
     * Only this call sends a body; the other two carry just the confirmation number.
     */
    @PUT("api/web/dispatches/{confirmationNumber}/en_route")
    Call<Dispatch> setEnRoute(@Path("confirmationNumber") String confirmationNumber, @Body EnRouteRequest enRouteRequest);

    @PUT("api/web/dispatches/{confirmationNumber}/arrived")
    Call<Dispatch> setArrived(@Path("confirmationNumber") String confirmationNumber);


    @PUT("api/web/dispatches/{confirmationNumber}/cancel_tracking")
    Call<Dispatch> cancelTracking(@Path("confirmationNumber") String confirmationNumber);

}
