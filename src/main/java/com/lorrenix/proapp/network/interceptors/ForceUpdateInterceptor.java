package com.lorrenix.proapp.network.interceptors;

import android.content.Intent;

import com.lorrenix.proapp.ProApp;
import com.lorrenix.proapp.activities.ForceUpdateActivity;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Opens the force-update screen, replacing the app's task, when the backend answers that this
 * client version is no longer supported. The response is returned unchanged.
 */
public class ForceUpdateInterceptor implements Interceptor {

    /**
     * HTTP 426 Upgrade Required.
     */
    private static final int HTTP_UPGRADE_REQUIRED = 426;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (response.code() == HTTP_UPGRADE_REQUIRED) {
            Intent intent = new Intent(ProApp.getContext(), ForceUpdateActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ProApp.getContext().startActivity(intent);
        }
        return response;
    }
}
