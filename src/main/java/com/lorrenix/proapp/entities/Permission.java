/*
 * Maps server permission strings, written as area.action, to enum constants, with UNKNOWN for
 * anything that is not recognised.
 */
package com.lorrenix.proapp.entities;

import android.text.TextUtils;

public enum Permission {
    MANAGE_USERS("users.edit"),
    VIEW_ALL_JOBS("view_jobs.all"),
    VIEW_MY_JOBS("view_jobs.mine"),
    VIEW_COMPLETED_JOBS("completed_jobs.all"),
    MANAGE_INVOICE("invoices.edit"),
    VIEW_PAYMENTS("payments.view"),
    MANAGE_JOB_REQUESTS("job_request.manage"),
    JOBS_ASSIGNEE("jobs.receive"),
    MANAGE_LEGAL_DOCS("legal_docs.edit"),
    VIEW_STATISTICS("statistics.view"),
    USE_MOBILE_APP("mobile_app.use"),
    SUBMIT_ALL_ESTIMATES("estimate.all"),
    SUBMIT_MY_ESTIMATES("estimate.mine"),
    UNKNOWN("");

    public final String rawValue;

    Permission(String rawValue) {
        this.rawValue = rawValue;
    }

    /**
     * Null or empty input returns UNKNOWN without scanning. Otherwise the match must be exact. For
     * example, "jobs.receive" gives JOBS_ASSIGNEE, while "jobs.Receive" gives UNKNOWN.
     */
    public static Permission getPermissionByRawValue(String rawValue) {
        if (!TextUtils.isEmpty(rawValue)) {
            for (Permission permission : values()) {
                if (permission.rawValue.equals(rawValue)) {
                    return permission;
                }
            }
        }

        return UNKNOWN;
    }
}
