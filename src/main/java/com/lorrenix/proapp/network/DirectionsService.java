/*
 * Retrofit declaration that fetches directions, sending each entry of the DirectionsRequest map as
 * a query parameter of the JSON endpoint.
 */
package com.lorrenix.proapp.network;

import com.lorrenix.proapp.entities.requests.DirectionsRequest;
import com.lorrenix.proapp.entities.responses.DirectionsResultResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface DirectionsService {

    @GET("api/directions/json")
    Call<DirectionsResultResponse> getDirections(@QueryMap DirectionsRequest directionsRequest);

}
