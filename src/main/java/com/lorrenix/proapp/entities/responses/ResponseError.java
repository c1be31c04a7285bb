/*
 * Holds a failed call's error code, message and optional message list, and picks the text to show
 * the user.
 */
package com.lorrenix.proapp.entities.responses;

import android.content.Context;
import android.text.TextUtils;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.utils.Util;

public class ResponseError {
    private final String errorCode;
    private final String errorMessage;
    private final String[] messages;

    public ResponseError(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        messages = null;
    }

    /**
     * Prefers the first entry of messages, then errorMessage if it is neither null nor empty, then
     * the generic error string; e.g. messages ["A", "B"] gives "A".
     */
    public String getUiErrorMessage(Context context) {
        if(!Util.isArrayEmpty(messages)) {
            return messages[0];
        }

        if(!TextUtils.isEmpty(errorMessage)) {
            return errorMessage;
        }
        return context.getString(R.string.error_general);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {

        return errorMessage;
    }

    public String[] getMessages() {
        return messages;
    }
}
