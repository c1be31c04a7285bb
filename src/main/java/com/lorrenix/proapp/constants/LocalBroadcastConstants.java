/*
 * Defines the action and event names passed through local broadcasts. Each value is the lower
 * snake_case form of its constant name, so a sender and a receiver match only when both use the
 * same constant.
 */
package com.lorrenix.proapp.constants;

public class LocalBroadcastConstants {

    public static final String UPLOAD_PHOTO_ACTION = "upload_photo_action";

    public static final String IMAGE_UPLOADED = "image_uploaded";
    public static final String VOICE_NOTE_UPLOADED = "voice_note_uploaded";
    public static final String ESTIMATE_UPDATED = "estimate_updated";
    public static final String DISPATCH_STATUS_UPDATED = "dispatch_status_updated";
    public static final String DISPATCH_UPDATED = "dispatch_updated";
    public static final String DISPATCH_SUBMITTED = "dispatch_submitted";
    public static final String DISPATCH_SUBMIT_FAILED = "dispatch_submit_failed";
}
