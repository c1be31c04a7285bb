/*
 * Retrofit declarations to register, update and revoke a push token with the server.
 */
package com.lorrenix.proapp.network;

import com.lorrenix.proapp.entities.requests.RegisterPushTokenRequest;
import com.lorrenix.proapp.entities.requests.UpdatePushTokenRequest;
import com.lorrenix.proapp.entities.responses.ResponseMessage;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface PushNotificationWS {

    @POST("api/web/technician/push_tokens")
    Call<ResponseMessage> registerPushToken(@Body RegisterPushTokenRequest pushTokenRequest);

    @PUT("api/web/technician/push_tokens")
    Call<ResponseMessage> updatePushToken(@Body UpdatePushTokenRequest request);

    /**
     * Revoking sends no body, so the token goes as a query parameter and the Cookie header value
     * is supplied by the caller.
     */
    @DELETE("api/web/technician/push_tokens")
    Call<ResponseMessage> revokePushToken(@Header("Cookie") String cookie, @Query("token") String token);

}
