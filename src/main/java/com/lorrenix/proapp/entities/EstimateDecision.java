/*
 * Holds the outcome of an estimate decision: a status string, the chosen options, optional actions
 * and two timestamps, with Moshi mapping it from JSON. Two derived checks turn the raw status and
 * the nullable action flag into plain booleans, so callers don't have to compare strings or unwrap
 * values themselves.
 */
package com.lorrenix.proapp.entities;

import com.lorrenix.proapp.helpers.jsonadapters.CalendarStringJsonAdapter;
import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.Calendar;

public class EstimateDecision implements Serializable {

    /**
     * isApproved compares against this exact, case-sensitive value, so "Approved" or "APPROVED"
     * counts as not approved.
     */
    private static final String APPROVED_STATUS = "approved";

    private String status;

    private DecisionOption decisionOption;

    private String servicerDecisionOption;

    private String reasonOption;

    private DecisionActions decisionActions;

    /**
     * Marked with the CalendarString qualifier from CalendarStringJsonAdapter, so Moshi routes
     * this field through that adapter. Its key is the capitalised "CreatedAt", unlike the
     * lower-case field name.
     */
    @CalendarStringJsonAdapter.CalendarString
    @Json(name = "CreatedAt")
    private Calendar createdAt;

    @CalendarStringJsonAdapter.CalendarString
    private Calendar approvedAt;

    /**
     * The constant comes first, so a null status returns false instead of throwing.
     */
    public boolean isApproved() {
        return APPROVED_STATUS.equals(status);
    }

    /**
     * Returns true only when decisionActions exists and getHideReasons() is Boolean true. Both
     * null checks must come before the final unboxing, or a missing object or a null flag would
     * throw NullPointerException. A null flag therefore means false.
     */
    public boolean isHideReason() {
        return decisionActions != null &&
                decisionActions.getHideReasons() != null &&
                decisionActions.getHideReasons();
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public DecisionOption getDecisionOption() {
        return decisionOption;
    }

    public void setDecisionOption(DecisionOption decisionOption) {
        this.decisionOption = decisionOption;
    }

    public String getServicerDecisionOption() {
        return servicerDecisionOption;
    }

    public void setServicerDecisionOption(String servicerDecisionOption) {
        this.servicerDecisionOption = servicerDecisionOption;
    }

    public String getReasonOption() {
        return reasonOption;
    }

    public void setReasonOption(String reasonOption) {
        this.reasonOption = reasonOption;
    }

    public DecisionActions getDecisionActions() {
        return decisionActions;
    }

    public void setDecisionActions(DecisionActions decisionActions) {
        this.decisionActions = decisionActions;
    }

    public Calendar getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Calendar createdAt) {
        this.createdAt = createdAt;
    }

    public Calendar getApprovedAt() {
        return approvedAt;
    }

    public void setApprovedAt(Calendar approvedAt) {
        this.approvedAt = approvedAt;
    }
}
