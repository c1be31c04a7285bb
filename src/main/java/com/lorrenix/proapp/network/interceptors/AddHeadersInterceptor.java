/*
 * Adds the stored auth cookie, when one exists, and a fixed client header to each outgoing request
 * before passing it on.
 */
package com.lorrenix.proapp.network.interceptors;

import android.text.TextUtils;

import com.lorrenix.proapp.prefs.ProPrefs;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor to add global headers
 */

public class AddHeadersInterceptor implements Interceptor {
    public static final String X_SUPER_CLIENT_NAME = "X-Super-Client";
    public static final String X_SUPER_CLIENT_VALUE = "pro android 2.7.10";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder newRequest = chain.request().newBuilder();
        // Cookie sent in every request to enable last authentication
        String authCookie = ProPrefs.getAuthCookie();
        // With no stored cookie, null or empty, the Cookie header is left out. addHeader appends
        // rather than replaces, so a Cookie already on the request stays alongside this one.
        if (!TextUtils.isEmpty(authCookie))
            newRequest.addHeader("Cookie", authCookie);

        newRequest.addHeader(X_SUPER_CLIENT_NAME, X_SUPER_CLIENT_VALUE);

        return chain.proceed(newRequest.build());
    }
}
