/*
 * Holds an estimate for a dispatch and computes its total in one of two modes chosen by
 * formBasedEstimate. Form-based estimates sum their repair items; the others add labor, taxes and
 * the value of the parts list. It also accumulates deleted parts across calls, turns stored image
 * strings into Uri objects, and carries answers, media, notes and decision data. Moshi's @Json
 * annotations map the servicerLabor, servicerTaxes and estimateQuestions keys onto differently
 * named fields.
 */
package com.lorrenix.proapp.entities;

import android.net.Uri;

import com.lorrenix.proapp.utils.Util;
import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Contains details about estimation data of the dispatch
 */
public class Estimate implements Serializable {

    /**
     * Unique id of the estimate
     */
    private int id;

    /**
     * Status of the estimate
     */
    private EstimateStatus status;

    /**
     * Servicer's labor fee for the dispatch
     */
    @Json(name = "servicerLabor")
    private int labor;

    /**
     * Servicer's taxes for the dispatch
     */
    @Json(name = "servicerTaxes")
    private int taxes;

    /**
     * Note added by admin user for the estimate
     */
    private String adminNote;

    private String servicerNote;

    private String phoneNumber;

    /**
     * List of parts for the estimate
     */
    @Deprecated
    private List<Part> parts;

    /**
     * Grows through addDeletedParts; setDeletedParts replaces it outright.
     */
    @Deprecated
    private List<Part> deletedParts;

    @Deprecated
    private List<String> submittedImages;

    @Deprecated
    private List<VoiceNote> submittedVoiceNotes;

    /**
     * Boxed, so null is possible, and getCanSolveIssue passes it through unchanged; callers must
     * handle the unset case. outOfPocketExist behaves the same way.
     */
    private Boolean canSolveIssue;

    private String canSolveIssueNotes;

    private Boolean outOfPocketExist;

    /**
     * Unlike canSolveIssue, its getter folds null into false.
     */
    private Boolean hasVendorReplacementOption;

    /**
     * Selects the branch in getTotal; when true, labor, taxes and parts are ignored entirely.
     */
    private boolean formBasedEstimate;

    private List<RepairItem> repairItems;

    /**
     * Filled from the JSON key estimateQuestions, though it holds EstimateAnswer objects.
     */
    @Json(name = "estimateQuestions")
    private List<EstimateAnswer> estimateAnswers;

    private List<String> images;

    private List<String> voiceMemos;

    /**
     * Media entries, each with a URL and an optional question id via DispatchMedia.
     */
    private List<DispatchMedia> dispatchMedia;

    private Calendar createdAt;

    private Calendar updatedAt;

    private EstimateDecision dispatchEstimateDecision;

    private TotalCharge totalCharge;

    /**
     * Enum identity check; a null status yields false.
     */
    public boolean isAccepted() {
        return status == EstimateStatus.ACCEPTED;
    }

    /**
     * Sums quantity times price for each part; for example, 3 at 150 plus 1 at 40 gives 490. A
     * list that Util.isListEmpty reports as empty gives 0.
     */
    public int getPartsValue() {
        if (Util.isListEmpty(parts)) {
            return 0;
        }

        int result = 0;
        for (Part part : parts) {
            result += part.getQuantity() * part.getPrice();
        }

        return result;
    }

    /**
     * Adds each RepairItem.getTotal; getTotal uses this for form-based estimates, and it returns 0
     * when the list is empty.
     */
    public int getRepairItemsTotal() {
        if (Util.isListEmpty(repairItems)) {
            return 0;
        }

        int result = 0;
        for (RepairItem repairItem: repairItems) {
            result += repairItem.getTotal();
        }


        return result;
    }

    /**
     * Counts entries in the parts list, not the sum of their quantities; 0 when the list is empty.
     */
    public int getPartsCount() {
        if (Util.isListEmpty(parts)) {
            return 0;
        }
        return parts.size();
    }

    /**
     * Appends the given parts to the accumulated list, creating it on first use. An empty argument
     * returns early and leaves the field as it was, possibly null. The argument list itself is not
     * kept; only its elements are added.
     */
    public void addDeletedParts(List<Part> deletedParts) {
        if (Util.isListEmpty(deletedParts)) {
            return;
        }
        if (this.deletedParts == null) {
            this.deletedParts = new ArrayList<>();
        }
        this.deletedParts.addAll(deletedParts);
    }

    public int getTotal() {
        // For example, labor 100, taxes 8 and parts worth 490 give 598 when not form-based; a
        // form-based estimate with repair items totalling 250 gives 250 whatever labor holds.
        return formBasedEstimate ? getRepairItemsTotal() : labor + taxes + getPartsValue();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public EstimateStatus getStatus() {
        return status;
    }

    public void setStatus(EstimateStatus status) {
        this.status = status;
    }

    public int getLabor() {
        return labor;
    }

    public void setLabor(int labor) {
        this.labor = labor;
    }

    public int getTaxes() {
        return taxes;
    }

    public void setTaxes(int taxes) {
        this.taxes = taxes;
    }

    public String getAdminNote() {
        return adminNote;
    }

    public void setAdminNote(String adminNote) {
        this.adminNote = adminNote;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getServicerNote() {
        return servicerNote;
    }

    public void setServicerNote(String servicerNote) {
        this.servicerNote = servicerNote;
    }

    public List<Part> getParts() {
        return parts;
    }

    /**
     * Replaces the list read by getPartsValue and getPartsCount; nothing is cached, so totals
     * follow it immediately.
     */
    public void setParts(List<Part> parts) {
        this.parts = parts;
    }

    public List<Part> getDeletedParts() {
        return deletedParts;
    }

    public void setDeletedParts(List<Part> deletedParts) {
        this.deletedParts = deletedParts;
    }

    /**
     * Parses each stored string with Uri.parse into a new list on every call; an empty list of
     * strings yields null rather than an empty list.
     */
    public List<Uri> getSubmittedImages() {
        if (Util.isListEmpty(submittedImages)) {
            return null;
        }
        List<Uri> result = new ArrayList<>();
        for (String image : submittedImages) {
            result.add(Uri.parse(image));
        }
        return result;
    }

    public void setSubmittedImages(List<String> submittedImages) {
        this.submittedImages = submittedImages;
    }

    public List<VoiceNote> getSubmittedVoiceNotes() {
        return submittedVoiceNotes;
    }

    public void setSubmittedVoiceNotes(List<VoiceNote> submittedVoiceNotes) {
        this.submittedVoiceNotes = submittedVoiceNotes;
    }

    public Boolean getCanSolveIssue() {
        return canSolveIssue;
    }

    public void setCanSolveIssue(Boolean canSolveIssue) {
        this.canSolveIssue = canSolveIssue;
    }

    public String getCanSolveIssueNotes() {
        return canSolveIssueNotes;
    }

    public void setCanSolveIssueNotes(String canSolveIssueNotes) {
        this.canSolveIssueNotes = canSolveIssueNotes;
    }

    public Boolean getOutOfPocketExist() {
        return outOfPocketExist;
    }

    public void setOutOfPocketExist(Boolean outOfPocketExist) {
        this.outOfPocketExist = outOfPocketExist;
    }
    public Calendar getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Calendar createdAt) {
        this.createdAt = createdAt;
    }

    public Calendar getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Calendar updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean isFormBasedEstimate() {
        return formBasedEstimate;
    }

    public void setFormBasedEstimate(boolean formBasedEstimate) {
        this.formBasedEstimate = formBasedEstimate;
    }

    public List<RepairItem> getRepairItems() {
        return repairItems;
    }

    public void setRepairItems(List<RepairItem> repairItems) {
        this.repairItems = repairItems;
    }

    public List<EstimateAnswer> getEstimateAnswers() {
        return estimateAnswers;
    }

    public void setEstimateAnswers(List<EstimateAnswer> estimateAnswers) {
        this.estimateAnswers = estimateAnswers;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public List<String> getVoiceMemos() {
        return voiceMemos;
    }

    public void setVoiceMemos(List<String> voiceMemos) {
        this.voiceMemos = voiceMemos;
    }

    public EstimateDecision getDispatchEstimateDecision() {
        return dispatchEstimateDecision;
    }

    public void setDispatchEstimateDecision(EstimateDecision dispatchEstimateDecision) {
        this.dispatchEstimateDecision = dispatchEstimateDecision;
    }

    /**
     * Null is treated as false.
     */
    public boolean getHasVendorReplacementOption() {
        return hasVendorReplacementOption != null && hasVendorReplacementOption;
    }

    public void setHasVendorReplacementOption(Boolean hasVendorReplacementOption) {
        this.hasVendorReplacementOption = hasVendorReplacementOption;
    }

    public TotalCharge getTotalCharge() {
        return totalCharge;
    }

    public List<DispatchMedia> getDispatchMedia() {
        return dispatchMedia;
    }

    public void setDispatchMedia(List<DispatchMedia> dispatchMedia) {
        this.dispatchMedia = dispatchMedia;
    }

}
