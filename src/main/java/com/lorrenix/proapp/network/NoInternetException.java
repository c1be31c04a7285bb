package com.lorrenix.proapp.network;

import java.io.IOException;

/**
 * An {@link IOException} to be thrown when the device doesn't have an Internet connection.
 */
public class NoInternetException extends IOException {

    public NoInternetException() {
        super("No Internet connection");
    }

}
