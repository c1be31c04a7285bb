/*
 * Holds fixed app settings: support phone numbers, a feedback form address, map and location
 * defaults, phone-number length limits, media upload folders and extensions, and format patterns
 * for server paths.
 */
package com.lorrenix.proapp.constants;

import com.google.android.gms.maps.model.LatLng;

public class SuperConfig {
    public static final String CALL_SUPER_NUMBER = "+15555550100";
    public static final String CALL_HOME_SERVE_NUMBER = "+15555550101";
    public static final String CALL_PLATINUM_NUMBER = "+15555550102";

    public static final String FEEDBACK_URL = "https://form.asana.com/?hash=FEEDBACK_FORM_HASH_PLACEHOLDER&id=FEEDBACK_FORM_ID_PLACEHOLDER";
    public static final String LOGIN_PROBLEM_PHONE = "+15555550100";

    public static final long REMOTE_CONFIG_INTERVAL = 43200;

    public static final LatLng DEFAULT_MAP_CENTER = new LatLng(37.7635205, -122.46722);

    public static final String CRASHLYTICS_NOT_LOGGED_IN_IDENTIFIER = "NOT_LOGGED_IN";

    public static final String VOICE_NOTES_FOLDER_NAME = "VoiceNotes";

    /**
     * A phone entry needs 7 to 10 digits; EditTextQuestionView checks its text length against the
     * minimum.
     */
    public static final int PHONE_NUMBER_MIN_DIGITS = 7;
    public static final int PHONE_NUMBER_MAX_DIGITS = 10;

    public static final int MAX_IMAGE_SIZE_PX = 800;

    /**
     * 5_000 milliseconds is five seconds.
     */
    public static final int LOCATION_INTERVAL_MILLIS = 5_000;

    /**
     * String.format fills both %s slots in order, giving a path of the form
     * dispatches/temp_media/first/second.
     */
    public static final String OCR_URL_PLACEHOLDER = "dispatches/temp_media/%s/%s";

    public static final String MEDIA_UPLOAD_ITEM_IMAGE_FILE_EXTENSION = "jpg";
    public static final String MEDIA_UPLOAD_ITEM_IMAGE_FOLDER = "images";

    public static final String MEDIA_UPLOAD_ITEM_VOICE_MEMO_FILE_EXTENSION = "mp3";
    public static final String MEDIA_UPLOAD_ITEM_VOICE_MEMO_FOLDER = "voice_memos";

    /**
     * 4 * 60 * 60 * 1000 is 14,400,000 milliseconds, which is four hours and fits in an int.
     */
    public static final int MAX_APPOINTMENT_DURATION_IN_MILLIS = 4 * 60 * 60 * 1000;

    public static final float NEAR_DESTINATION_DISTANCE = 100f;

    public static final String IT_S_COVERED_URL = "https://www.company.example/terms-of-coverage#covered";
    public static final String IT_S_COVERED_UPGRADE = "It's Covered upgrade";
    public static final String TOC_URL_PLACEHOLDER = "/landing/technician/dispatches/%s/terms-of-coverage";

}
