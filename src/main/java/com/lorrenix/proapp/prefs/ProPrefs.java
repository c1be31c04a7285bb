/*
 * Gives the app named, typed accessors for the signed-in session (auth cookie, servicer,
 * technician, push token), the technician's permissions, sets of already-seen ids and a few dialog
 * flags. Every value is read and written through EncryptedPrefs, so EncryptedPrefs.init must have
 * run first. Writing the servicer or technician id also updates the Crashlytics user id, and
 * logout clears the session entries and resets the dialog flags. Sets of ids are kept by reading
 * the whole set, adding one id and writing the set back.
 */
package com.lorrenix.proapp.prefs;

import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorrenix.proapp.entities.Permission;
import com.lorrenix.proapp.entities.Servicer;
import com.lorrenix.proapp.entities.Technician;
import com.lorrenix.proapp.utils.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProPrefs {

    // general
    private static final String AUTH_COOKIE = "auth_cookie";
    /**
     * Each constant below is the plain key, and EncryptedPrefs encrypts it before storage;
     * changing a value here makes data stored under the old key unreachable.
     */
    private static final String SERVICER_ID = "servicer_id";
    private static final String SERVICER_NAME = "servicer_name";
    private static final String APP_VERSION = "app_version";

    // technician
    private static final String TECHNICIAN_ID = "technician_id";
    private static final String TECHNICIAN_NAME = "technician_name";
    private static final String TECHNICIAN_PHONE = "technician_phone";
    private static final String TECHNICIAN_EMAIL = "technician_email";
    private static final String PUSH_TOKEN = "push_token";

    // properties ids
    private static final String NEW_PROPERTIES = "new_properties";

    // permissions
    private static final String PERMISSIONS = "permissions";

    // recall dispatches seen
    private static final String RECALL_DISPATCHES_SEEN = "recall_dispatches_seen";

    // technician id kept under the old key
    private static final String OLD_TECHNICIAN_ID = "current_technician_id";

    // to show ocr guideline alert dialog
    private static final String SHOW_OCR_GUIDELINE = "show_ocr_guideline";

    // how often the notification permission dialog was shown
    private static final String NOTIFICATION_DIALOG_OPENED = "notification_dialog_opened";

    // -------------------------------------------------------------------------------------------
    // app methods
    // -------------------------------------------------------------------------------------------

    public static boolean isLoggedIn() {
        // After logout the cookie entry is removed, getString returns the default "", and this
        // gives false.
        return !TextUtils.isEmpty(getAuthCookie());
    }

    public static void putAuthCookie(String authCookie) {
        EncryptedPrefs.putString(AUTH_COOKIE, authCookie);
    }

    public static String getAuthCookie() {
        return EncryptedPrefs.getString(AUTH_COOKIE);
    }

    public static void putServicer(Servicer servicer) {
        //noinspection ConstantConditions
        putServicerId(servicer.getId());
        // putTechnician writes the servicer id and name again from the technician object, so where
        // the two differ, the technician's values are the ones kept.
        putServicerName(servicer.getName());
        putTechnician(servicer.getTechnician());
    }

    public static void putServicerId(int servicerId) {
        // crash reporting
        FirebaseCrashlytics.getInstance().setUserId(String.valueOf(servicerId));
        EncryptedPrefs.putInt(SERVICER_ID, servicerId);
    }

    public static int getServicerId() {
        return EncryptedPrefs.getInt(SERVICER_ID);
    }

    public static void putServicerName(String servicerName) {
        EncryptedPrefs.putString(SERVICER_NAME, servicerName);
    }

    public static String getServicerName() {
        return EncryptedPrefs.getString(SERVICER_NAME);
    }

    public static void putAppVersion(String appVersion) {
        EncryptedPrefs.putString(APP_VERSION, appVersion);
    }

    public static String getAppVersion() {
        return EncryptedPrefs.getString(APP_VERSION);
    }

    // -------------------------------------------------------------------------------------------
    // technician methods
    // -------------------------------------------------------------------------------------------

    public static void putTechnician(Technician technician) {
        // The servicer id is stored before the technician id because putTechnicianId reads
        // getServicerId for the Crashlytics identifier, and apply makes the new value readable at
        // once.
        ProPrefs.putServicerId(technician.getServicerId());
        ProPrefs.putServicerName(technician.getServicerName());
        ProPrefs.putTechnicianId(technician.getId());
        ProPrefs.putTechnicianName(technician.getName());
        ProPrefs.putTechnicianEmail(technician.getEmail());
        ProPrefs.putTechnicianPhone(technician.getPhone());
        ProPrefs.putPermissions(technician.getPermissions());
    }

    public static Technician getTechnician() {
        // After logout this yields ids of -1, empty strings for the removed text entries and null
        // permissions.
        return new Technician(getTechnicianId(), getTechnicianName(), getTechnicianPhone(), getTechnicianEmail(),
                getServicerId(), getServicerName(), getPermissions());
    }

    public static void putTechnicianId(int technicianId) {
        // crash reporting
        FirebaseCrashlytics.getInstance().setUserId(Util.getCrashlyticsIdentifier(getServicerId(), technicianId));
        EncryptedPrefs.putInt(TECHNICIAN_ID, technicianId);
    }

    public static int getTechnicianId() {
        return EncryptedPrefs.getInt(TECHNICIAN_ID);
    }

    public static long getOldTechnicianId() {
        // Reads the long stored under the old key; it returns 0 when no entry exists and -1 once
        // deleteOldTechnicianId has run, so the two cases can be told apart.
        return EncryptedPrefs.getLong(OLD_TECHNICIAN_ID);
    }

    public static void deleteOldTechnicianId() {
        EncryptedPrefs.putLong(OLD_TECHNICIAN_ID, -1);
    }

    public static void putTechnicianName(String technicianName) {
        EncryptedPrefs.putString(TECHNICIAN_NAME, technicianName);
    }

    public static String getTechnicianName() {
        return EncryptedPrefs.getString(TECHNICIAN_NAME);
    }

    public static void putTechnicianPhone(String technicianPhone) {
        EncryptedPrefs.putString(TECHNICIAN_PHONE, technicianPhone);
    }

    public static String getTechnicianPhone() {
        return EncryptedPrefs.getString(TECHNICIAN_PHONE);
    }

    public static void putTechnicianEmail(String technicianEmail) {
        EncryptedPrefs.putString(TECHNICIAN_EMAIL, technicianEmail);
    }

    public static String getTechnicianEmail() {
        return EncryptedPrefs.getString(TECHNICIAN_EMAIL);
    }

    public static void putPushToken(String pushToken) {
        EncryptedPrefs.putString(PUSH_TOKEN, pushToken);
    }

    public static String getPushToken() {
        return EncryptedPrefs.getString(PUSH_TOKEN);
    }

    // -------------------------------------------------------------------------------------------
    // other methods
    // -------------------------------------------------------------------------------------------

    public static void logout() {
        // Setting String entries to null removes them, so later reads return the default "".
        EncryptedPrefs.putString(AUTH_COOKIE, null);
        EncryptedPrefs.putInt(SERVICER_ID, -1);
        EncryptedPrefs.putString(SERVICER_NAME, null);
        EncryptedPrefs.putInt(TECHNICIAN_ID, -1);
        EncryptedPrefs.putString(TECHNICIAN_NAME, null);
        EncryptedPrefs.putString(TECHNICIAN_EMAIL, null);
        EncryptedPrefs.putString(TECHNICIAN_PHONE, null);
        EncryptedPrefs.putString(PUSH_TOKEN, null);
        // PERMISSIONS and RECALL_DISPATCHES_SEEN hold string sets, but putString with null still
        // removes the whole entry whatever its type.
        EncryptedPrefs.putString(PERMISSIONS, null);
        EncryptedPrefs.putString(RECALL_DISPATCHES_SEEN, null);

        // Resets the dialog flags so that the OCR guideline and the notification permission prompt
        // can appear again for the next user.
        EncryptedPrefs.putBoolean(SHOW_OCR_GUIDELINE, true);
        EncryptedPrefs.putInt(NOTIFICATION_DIALOG_OPENED, 0);

        // crash reporting
        FirebaseCrashlytics.getInstance().setUserId("NOT_LOGGED_IN");
    }

    // -------------------------------------------------------------------------------------------
    // new properties methods
    // -------------------------------------------------------------------------------------------

    public static boolean isNewPropertyStored(String propertyId) {
        // getStringSet never returns null here because the default is a new empty HashSet, so
        // contains is safe on a first run.
        Set<String> propertyIds = EncryptedPrefs.getStringSet(NEW_PROPERTIES);
        return propertyIds.contains(propertyId);
    }

    public static void storeNewProperty(String propertyId) {
        // Works because getStringSet returns a fresh set; adding an id that is already present
        // leaves the set unchanged, and the whole set is encrypted and written again.
        Set<String> propertyIds = EncryptedPrefs.getStringSet(NEW_PROPERTIES);
        propertyIds.add(propertyId);
        EncryptedPrefs.putStringSet(NEW_PROPERTIES, propertyIds);
    }

    // -------------------------------------------------------------------------------------------
    // permissions methods
    // -------------------------------------------------------------------------------------------

    public static List<Permission> getPermissions() {
        Set<String> permissions = EncryptedPrefs.getStringSet(PERMISSIONS);
        // No stored permissions gives null, not an empty list, so callers must check for null, as
        // hasPermissions does.
        if (Util.isSetEmpty(permissions))
            return null;
        List<Permission> permissionsList = new ArrayList<>();
        for (String permission : permissions) {
            permissionsList.add(Permission.getPermissionByRawValue(permission));
        }
        return permissionsList;
    }

    public static void putPermissions(List<Permission> permissions) {
        // A null or empty list removes the stored set, so getPermissions then returns null.
        if (Util.isListEmpty(permissions)) {
            EncryptedPrefs.putStringSet(PERMISSIONS, null);
            return;
        }
        // Duplicates collapse in the HashSet, and the order of the list is not kept.
        Set<String> permissionsSet = new HashSet<>();
        for (Permission permission : permissions) {
            permissionsSet.add(permission.rawValue);
        }
        EncryptedPrefs.putStringSet(PERMISSIONS, permissionsSet);
    }

    public static boolean hasPermissions(Permission permission) {
        List<Permission> permissions = getPermissions();
        // Covers the null that getPermissions returns when nothing is stored.
        if (Util.isListEmpty(permissions))
            return false;
        return permissions.contains(permission);
    }

    // -------------------------------------------------------------------------------------------
    // recall dispatches seen methods
    // -------------------------------------------------------------------------------------------

    public static boolean hasSeenRecallDialog(String dispatchId) {
        Set<String> dispatchIds = EncryptedPrefs.getStringSet(RECALL_DISPATCHES_SEEN);
        // Same read pattern as isNewPropertyStored, so an unknown or never-stored id gives false.
        return dispatchIds.contains(dispatchId);
    }

    public static void setRecallDispatchSeen(String dispatchId) {
        // Read, add and write back, like storeNewProperty; marking the same dispatch twice changes
        // nothing.
        Set<String> dispatchIds = EncryptedPrefs.getStringSet(RECALL_DISPATCHES_SEEN);
        dispatchIds.add(dispatchId);
        EncryptedPrefs.putStringSet(RECALL_DISPATCHES_SEEN, dispatchIds);
    }

    // -------------------------------------------------------------------------------------------
    // OCR guideline methods
    // -------------------------------------------------------------------------------------------

    public static void doNotShowOcrGuideline() {
        EncryptedPrefs.putBoolean(SHOW_OCR_GUIDELINE, false);
    }

    public static boolean shouldShowOcrGuideline() {
        // Defaults to true, so the guideline shows until doNotShowOcrGuideline stores false, and
        // logout sets it back to true.
        return EncryptedPrefs.getBoolean(SHOW_OCR_GUIDELINE, true);
    }

    // -------------------------------------------------------------------------------------------
    // Notification permission dialog methods
    // -------------------------------------------------------------------------------------------

    public static void putNotificationPermissionDialogShown() {
        // Counter increment starting from the default 0: the first show stores 1, the second
        // stores 2.
        EncryptedPrefs.putInt(NOTIFICATION_DIALOG_OPENED,
                EncryptedPrefs.getInt(NOTIFICATION_DIALOG_OPENED) + 1);
    }

    public static boolean shouldShowNotificationPermission() {
        // True while fewer than two shows are recorded: counts 0 and 1 allow the dialog, and after
        // the second show (count 2) it is no longer offered until logout resets the count.
        return EncryptedPrefs.getInt(NOTIFICATION_DIALOG_OPENED) < 2;
    }
}
