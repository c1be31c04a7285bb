/*
 * Gathers integer codes and intent action strings; each action value is the app package name
 * followed by an upper-case verb phrase.
 */
package com.lorrenix.proapp.constants;

/**
 * @description Contains request codes, result codes and job IDs.
 */
public class Codes {
    public static final int RESULT_CODE_REFRESH = 100;
    public static final int RESULT_CODE_FINISH = 101;
    public static final int RESULT_CODE_ADDED = 102;

    /**
     * These reuse 100 to 102 from the result codes above, so a request code and a result code can
     * hold the same number; compare each only against its own group.
     */
    public static final int RC_ACCEPT_JOB_REQUEST = 100;
    public static final int RC_DECLINE_JOB_REQUEST = 101;
    public static final int RC_SET_APPOINTMENT_REQUEST = 102;

    public static final int JOB_ID_HANDLE_PUSH_DISPATCH = 1000;
    public static final int JOB_ID_UPDATE_PUSH_TOKEN = 1001;

    public static final String ACTION_START_TRACKING = "com.lorrenix.proapp.START_TRACKING";
    public static final String ACTION_CANCEL_TRACKING = "com.lorrenix.proapp.CANCEL_TRACKING";
    public static final String ACTION_ARRIVED = "com.lorrenix.proapp.ARRIVED";
    public static final String ACTION_CANCEL_NEAR_DESTINATION = "com.lorrenix.proapp.CANCEL_NEAR_DESTINATION";
    public static final String ACTION_SHOW_DISPATCH_DETAILS_INFO = "com.lorrenix.proapp.SHOW_DISPATCH_DETAILS_INFO";

}
