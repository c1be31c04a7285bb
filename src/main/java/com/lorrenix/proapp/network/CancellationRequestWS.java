/*
 * Retrofit declarations for a dispatch cancellation request: creating one from a form, fetching it
 * by problem report id, and marking it seen or cancelling it. Each call returns a
 * CancellationRequest.
 */
package com.lorrenix.proapp.network;

import com.lorrenix.proapp.entities.CancellationRequest;
import com.lorrenix.proapp.entities.requests.CancellationRequestForm;
import com.lorrenix.proapp.entities.requests.CancellationRequestObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface CancellationRequestWS {

    @POST("api/web/technician/dispatch_cancel_request")
    Call<CancellationRequest> createCancellationRequest(@Body CancellationRequestForm form);

    /**
     * The id is sent as the problemReportId query parameter, on the same path that the create call
     * posts to.
     */
    @GET("api/web/technician/dispatch_cancel_request")
    Call<CancellationRequest> getCancellationRequest(@Query("problemReportId") int id);

    @POST("api/web/technician/dispatch_cancel_request/seen")
    Call<CancellationRequest> markCancellationRequestSeen(@Body CancellationRequestObject request);

    @POST("api/web/technician/dispatch_cancel_request/cancel")
    Call<CancellationRequest> cancelCancellationRequest(@Body CancellationRequestObject request);

}
