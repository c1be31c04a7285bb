/*
 * Collects fixed limits, date and time patterns, status strings, remote-config and prompt keys,
 * and sentinel values shared across the app.
 */
package com.lorrenix.proapp.constants;

public class Constants {

    public static final int MAX_NUMBER_OF_IMAGES = 20;
    public static final int MAX_NUMBER_OF_CUSTOM_DAYS = 7;
    public static final int NUMBER_OF_IMAGE_COLUMNS = 5;

    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * HHmm formats 9:05 as 0905, in 24-hour time with no separator.
     */
    public static final String TIME_FORMAT = "HHmm";
    public static final String DATE_TIME_FORMAT_IMAGE = "yyyyMMdd_HHmmss";

    public static final String SOURCE = "android";

    public final static String APPOINTMENT_STATUS_REVERSE_BOOKING = "reverse_booking";
    public final static String APPOINTMENT_STATUS_MANUAL = "manual";

    /**
     * Holds the same text as CANCEL_ERROR_MESSAGE below; changing one without the other makes the
     * two disagree.
     */
    public final static String NETWORK_REQUEST_CANCELED_MESSAGE = "Canceled";

    public final static String VERSION_LOCAL = "local";

    public final static String REMOTE_CONFIG_AI_PROMPTS = "ai_prompts";
    public final static String REMOTE_CONFIG_AI_SERVICERS = "ai_servicers";

    public final static String PROMPT_DESCRIPTION_PUNCTUATION = "punctuationPrompt";
    public final static String PROMPT_REPAIR_ITEMS_MAIN = "mainRepairItemsPrompt";
    public final static String PROMPT_REPAIR_ITEMS_SYSTEM = "systemRepairItemsPrompt";
    public final static String PROMPT_MODEL_SERIAL_NUMBER = "serialModelNumberPrompt";

    public final static String CANCEL_ERROR_MESSAGE = "Canceled";

    public final static String HOME_SERVE_SHOW_TOC_FROM_URL = "android_load_toc_webview";

    /**
     * Minus 500 lies outside both the latitude range of -90 to 90 and the longitude range of -180
     * to 180, so it cannot be mistaken for a real position.
     */
    public final static double INVALID_COORDINATE = -500d;
    public final static String HVAC_RETAIL_TAXONOMY = "HVAC Retail";

    public final static String CUSTOM_REPAIR_ITEM_PREFIX = "[Custom] ";
    public final static int CUSTOM_TAXONOMY_REPAIR_ITEM = -3;
    public final static int CUSTOM_INPUT_TAXONOMY_REPAIR_ITEM = -4;
}
