/*
 * Wraps the single message text a call returns.
 */
package com.lorrenix.proapp.entities.responses;

public class ResponseMessage {

    private String message;

    public String getMessage() {
        return message;
    }

}
