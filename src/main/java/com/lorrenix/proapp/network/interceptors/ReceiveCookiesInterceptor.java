package com.lorrenix.proapp.network.interceptors;

import android.text.TextUtils;

import com.lorrenix.proapp.prefs.ProPrefs;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Interceptor to detect and reuse the authentication cookie for last authentication
 */

public class ReceiveCookiesInterceptor implements Interceptor {

    private static final String HEADER_SET_COOKIE = "Set-Cookie";

    @Override
    public Response intercept(Chain chain) throws IOException {

        Response originalResponse = chain.proceed(chain.request());

        // Response headers are only read here, and the response is returned unchanged.
        if (!originalResponse.headers(HEADER_SET_COOKIE).isEmpty()) {
            // Only the first auth token cookie is stored
            for (String header : originalResponse.headers(HEADER_SET_COOKIE)) {
                // Any Set-Cookie not starting with "_super_token" is ignored. The whole header
                // value, attributes included, is saved.
                if (!TextUtils.isEmpty(header) && header.startsWith("_super_token")) {
                    // Overwrites the previously stored cookie. With several matches, the later
                    // ones are never stored.
                    ProPrefs.putAuthCookie(header);
                    break;
                }
            }
        }
        return originalResponse;
    }
}
