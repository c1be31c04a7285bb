package com.lorrenix.proapp.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.ActivityCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorrenix.proapp.R;
import com.lorrenix.proapp.activities.LoginActivity;
import com.lorrenix.proapp.entities.responses.ResponseError;
import com.lorrenix.proapp.helpers.SuperToast;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.ResponseBody;

import retrofit2.Response;

import timber.log.Timber;

/**
 * Class containing helper methods for handling responses with error.
 */
public class ErrorResponseHelper {

    public static final String JOB_EXPIRED_ERROR_CODE = "job_request_expired";
    public static final String JOB_EXPIRED_ERROR_MESSAGE = "This job is no longer available.";

    private static final int HTTP_CODE_UNAUTHORIZED = 401;
    private static final String DEFAULT_ERROR_CODE = "general_error";
    private static final String DEFAULT_ERROR_MESSAGE = "An error occurred. Please try again later.";

    /**
     * The adapter is held weakly, so it can be garbage collected and is then rebuilt on the next
     * call.
     */
    private static WeakReference<JsonAdapter<ResponseError>> wrJsonAdapter;

    private static JsonAdapter<ResponseError> getJsonAdapter() {
        JsonAdapter<ResponseError> adapter = wrJsonAdapter != null ? wrJsonAdapter.get() : null;
        if (adapter == null) {
            Moshi moshi = new Moshi.Builder().build();
            adapter = moshi.adapter(ResponseError.class);
            wrJsonAdapter = new WeakReference<>(adapter);
        }
        return adapter;
    }

    public static ResponseError parseErrorBody(Response response) {
        return parseErrorBody(response.errorBody());
    }

    /**
     * A null body, an IOException while reading or a body with the wrong shape (JsonDataException)
     * gives the default error.
     */
    public static ResponseError parseErrorBody(ResponseBody responseBody) {
        if (responseBody != null) {
            try {
                // Callers still check the result for null before using it.
                return getJsonAdapter().fromJson(responseBody.source());
            } catch (IOException | JsonDataException e) {
                Timber.e(e);
            }
        }

        // Codes and messages used when nothing can be parsed from the body.
        return new ResponseError(DEFAULT_ERROR_CODE, DEFAULT_ERROR_MESSAGE);
    }

    /**
     * Checks if the given response is unauthorized, and if true, opens {@link LoginActivity}
     * as the root activity.
     * <p>
     * This should be used each time a WS response is received.
     *
     * @param activity The activity that finishAffinity() will be called on.
     * @param response The WS response.
     * @return True if the response contains the HTTP Code 401 (Unauthorized), otherwise false.
     */
    public static boolean handleIfUnauthorized(Activity activity, Response response) {
        // Returns true for a 401 even when the activity is null or finishing; only the navigation
        // is skipped then.
        if (response.code() == HTTP_CODE_UNAUTHORIZED) {
            Timber.d("WS Call is unauthorized. Killing the activity and opening LoginActivity.");
            if (activity != null && !activity.isFinishing()) {
                Intent intent = new Intent(activity, LoginActivity.class);
                // CLEAR_TOP together with finishAffinity leaves LoginActivity as the only screen
                // in the task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                ActivityCompat.finishAffinity(activity);
            }
            return true;
        }
        return false;
    }

    /**
     * Checks if the given response is unsuccessful, and if true, logs the error message
     * and shows a Toast containing it.
     * If the response is unauthorized, performs additional auth handling. See {@link #handleIfUnauthorized(Activity, Response)} for details.
     * <p>
     * This should be used each time a WS response is received.
     *
     * @param activity The Activity's context (used to create the Toast and access strings).
     * @param response The WS response.
     * @return True if the response is unsuccessful, false otherwise.
     */
    public static boolean handleError(Activity activity, Response response) {
        return handleError(activity, response, true);
    }

    public static boolean handleError(Activity activity, Response response, boolean showToast) {
        // The 401 check runs first, so an unauthorized response returns true without a toast.
        if (handleIfUnauthorized(activity, response)) {
            return true;
        }

        if (!response.isSuccessful()) {
            ResponseError parsedError = parseErrorBody(response);
            // Falls back to the generic string resource when nothing was parsed.
            String errorMessage = parsedError != null ? parsedError.getUiErrorMessage(activity) : activity.getString(R.string.error_general);
            Timber.d("WS Error: %s", errorMessage);

            if (showToast) {
                SuperToast.show(activity, errorMessage, R.style.ToastError);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike the Activity overloads, this has no 401 handling. An unauthorized response only logs
     * and shows a toast.
     */
    public static boolean handleError(Context context, Response response) {
        return handleError(context, response, true);
    }

    public static boolean handleError(Context context, Response response, boolean showToast) {
        if (!response.isSuccessful()) {
            ResponseError parsedError = parseErrorBody(response);
            String errorMessage = parsedError != null ? parsedError.getUiErrorMessage(context) : context.getString(R.string.error_general);
            Timber.d("WS Error: %s", errorMessage);

            if (showToast) {
                SuperToast.show(context, errorMessage, R.style.ToastError);
            }

            return true;
        } else {
            return false;
        }
    }

    public static void handleFailure(Context context, Throwable throwable) {
        handleFailure(context, throwable, true);
    }

    /**
     * Always logs and checks for a parsing error. A null context only skips the toast.
     */
    public static void handleFailure(Context context, Throwable throwable, boolean showToast) {
        Timber.e(throwable);
        handlePotentialParsingException(throwable);
        if (context != null && showToast) {
            // A NoInternetException gets its own message; every other failure gets the generic
            // one.
            SuperToast.show(context, throwable instanceof NoInternetException ? R.string.error_no_internet : R.string.error_general, R.style.ToastError);
        }
    }

    /**
     * Handles failure cases that might indicate deserialization error when parsing a JSON response.
     *
     * @param throwable The Throwable received in results.
     */
    private static void handlePotentialParsingException(Throwable throwable) {
        // Only Moshi data mismatches go to Crashlytics; network failures are only logged.
        if (throwable instanceof JsonDataException) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(throwable);
        }
    }

}
