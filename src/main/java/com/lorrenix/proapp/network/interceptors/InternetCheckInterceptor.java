/*
 * Stops each call before it is sent when the device reports no connected network, by throwing
 * NoInternetException; otherwise it passes the request on unchanged.
 */
package com.lorrenix.proapp.network.interceptors;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorrenix.proapp.ProApp;
import com.lorrenix.proapp.network.NoInternetException;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Fails the call with NoInternetException before sending when no network is connected.
 */
public class InternetCheckInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        ConnectivityManager cm = ProApp.getContext().getSystemService(ConnectivityManager.class);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null NetworkInfo means there is no default network; a network that exists but is not
        // yet connected also fails.
        if (info == null || !info.isConnected()) {
            throw new NoInternetException();
        }
        return chain.proceed(chain.request());
    }
}
