/*
 * Declares string constants that serve as key names, so code that stores a value and code that
 * reads it back use one shared constant rather than retyped text. Most values are the lower
 * snake_case form of the constant name. LATITUDE and LONGITUDE are the exceptions, holding the
 * short forms lat and lng. Every value in the class is distinct, which keeps two entries from
 * overwriting each other when placed in the same keyed container.
 */
package com.lorrenix.proapp.constants;

public class BundleKeys {
    public static final String LATITUDE = "lat";
    public static final String LONGITUDE = "lng";
    public static final String RESCHEDULE_MODE = "reschedule_mode";
    public static final String APPOINTMENT_ID = "appointment_id";
    public static final String DISPATCH_APPOINTMENT = "dispatch_appointment";
    public static final String IMAGES = "images";
    public static final String CONFIRMATION_NUMBER = "confirmation_number";
    public static final String SERVICER_STATUS = "servicer_status";
    public static final String DISPATCH = "dispatch";
    public static final String INITIAL_CONTRACT = "initial_contract";
    public static final String TIME_SLOT = "time_slot";
    public static final String ESTIMATE = "estimate";
    public static final String REPAIR_ITEM = "repair_item";
    /**
     * The values of PARTS and PART differ only by a trailing s, as do TAXONOMY_REPAIR_ITEMS and
     * TAXONOMY_REPAIR_ITEM below. Picking the wrong one reads a different entry, so it finds
     * nothing or a value of the wrong type.
     */
    public static final String PARTS = "parts";
    public static final String PART = "part";
    public static final String PURCHASE_ORDER = "purchase_order";
    public static final String UPDATE_SUPER = "update_super";

    public static final String DISPATCH_STATUS = "dispatch_status";

    public static final String DELETED_PARTS = "deleted_parts";

    public static final String MANDATORY = "mandatory";

    public static final String TAG = "tag";
    public static final String DISPATCH_PLAN_TYPE = "dispatch_plan_type";

    public static final String VOICE_NOTES = "voice_notes";
    public static final String ESTIMATE_WRAPPER = "estimate_wrapper";

    public static final String OPEN_ESTIMATE = "open_estimate";

    public static final String ESTIMATE_ACCEPTED = "estimate_accepted";

    public static final String ESTIMATE_DECISION = "estimate_decision";

    public static final String TOKEN = "token";
    public static final String TAXONOMY_REPAIR_ITEMS = "taxonomy_repair_items";
    public static final String TAXONOMY_REPAIR_ITEM = "taxonomy_repair_item";
    public static final String JOB_REQUEST = "job_request";
    public static final String JOB_REQUEST_ID = "job_request_id";
    public static final String APP_LINK_ACTION = "app_link_action";
    public static final String ADD_AUTH = "add_auth";
    public static final String JOB_DECLINE_OPTION = "job_decline_option";
    public static final String COVERED_ITEMS_TOC_LIST = "covered_items_toc_list";
    public static final String CANCELLATION_REQUEST = "cancellation_request";
    public static final String TECHNICIAN_ID = "technician_id";

    public static final String LOCAL_VOICE_NOTE = "local_voice_note";
    public static final String UPLOADED_VOICE_NOTE = "uploaded_voice_note";
    public static final String ESTIMATE_QUESTIONS = "estimate_questions";
    public static final String MAPPED_ESTIMATE_QUESTIONS = "mapped_estimate_questions";

    /**
     * URL, TITLE and MESSAGE are generic values, so check the whole list for a value before adding
     * a new key; a repeat would collide with an existing one.
     */
    public static final String URL = "url";
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";

    public static final String PUSH_DATA = "push_data";

    public static final String USE_MULTIPLE_ITEM_PRICING = "use_multiple_item_pricing";

    public static final String POSITION = "position";

    public static final String FILE_NAME = "file_name";
}
