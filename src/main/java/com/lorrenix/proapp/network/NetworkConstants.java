/*
 * Shared header names, the auth cookie name and base URLs for network calls.
 */
package com.lorrenix.proapp.network;

public class NetworkConstants {

    /**
     * The name of the auth cookie.
     */
    public static final String AUTH_COOKIE_NAME = "_super_token";

    public static final String HEADER_COOKIE = "Cookie";
    public static final String HEADER_AUTHORIZATION = "Authorization";

    /**
     * Read from a system property when set, else the default; Retrofit requires the trailing
     * slash.
     */
    static final String BASE_URL = System.getProperty("proapp.base_url", "https://www.service.example/");
    static final String GOOGLE_MAPS_BASE_URL = System.getProperty("proapp.maps_base_url", "https://maps.googleapis.com/maps/");

}
