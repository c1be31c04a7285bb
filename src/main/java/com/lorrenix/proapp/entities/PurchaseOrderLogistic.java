/*
 * Holds the logistics record of a purchase order: pickup, tracking, delivery, ETA, cancellation
 * and return data, plus when the record was confirmed, obtained, created and updated. No
 * constructor or setter assigns any field, so values can only arrive by reflection, such as JSON
 * binding, or by Java deserialization, which Serializable permits. Each getter returns its field
 * as stored, nulls included, except isServicerConfirmed, which turns a missing flag into false.
 */
package com.lorrenix.proapp.entities;

import com.lorrenix.proapp.helpers.jsonadapters.CalendarStringJsonAdapter;

import java.io.Serializable;
import java.util.Calendar;

public class PurchaseOrderLogistic implements Serializable {

    private Integer id;
    private String pickupNumber;
    private String pickupLocation;
    /**
     * Date fields carrying the CalendarString qualifier are bound through
     * CalendarStringJsonAdapter. createdAt and updatedAt carry no qualifier, so that adapter is
     * not selected for them by it.
     */
    @CalendarStringJsonAdapter.CalendarString
    private Calendar pickupDeadline;
    private String trackingNumber;
    private String trackingLink;
    private String deliveryAddress;
    @CalendarStringJsonAdapter.CalendarString
    private Calendar servicerETA;
    /**
     * Unlike servicerETA, which is a calendar date, this is a range bucket from the SubscriberEta
     * enum.
     */
    private SubscriberEta subscriberETA;
    private String cancelReason;
    /**
     * Kept boxed so an absent value stays null. Read it through isServicerConfirmed rather than
     * the field.
     */
    private Boolean servicerConfirmed;
    private String technicianId;
    private DeliveryMethod deliveryMethod;
    private DeliveryOutcome deliveryOutcome;
    private Integer purchaseOrderItemId;
    @CalendarStringJsonAdapter.CalendarString
    private Calendar replacementETA;
    @CalendarStringJsonAdapter.CalendarString
    private Calendar returnDeadline;
    private String deliveryOutcomeAdditionalComment;
    private String installer;
    @CalendarStringJsonAdapter.CalendarString
    private Calendar confirmedAt;
    @CalendarStringJsonAdapter.CalendarString
    private Calendar obtainedAt;
    private Calendar createdAt;
    private Calendar updatedAt;
    private ShippingLabel shippingLabel;

    public Integer getId() {
        return id;
    }

    public String getPickupNumber() {
        return pickupNumber;
    }

    public String getPickupLocation() {
        return pickupLocation;
    }

    public Calendar getPickupDeadline() {
        return pickupDeadline;
    }

    public String getTrackingNumber() {
        return trackingNumber;
    }

    public String getTrackingLink() {
        return trackingLink;
    }

    public String getDeliveryAddress() {
        return deliveryAddress;
    }

    public Calendar getServicerETA() {
        return servicerETA;
    }

    public SubscriberEta getSubscriberETA() {
        return subscriberETA;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    /**
     * Maps null to false before unboxing. Returning a null Boolean through the primitive return
     * type would throw NullPointerException.
     */
    public boolean isServicerConfirmed() {
        return servicerConfirmed == null ? false : servicerConfirmed;
    }

    public String getTechnicianId() {
        return technicianId;
    }

    public DeliveryMethod getDeliveryMethod() {
        return deliveryMethod;
    }

    public DeliveryOutcome getDeliveryOutcome() {
        return deliveryOutcome;
    }

    public Integer getPurchaseOrderItemId() {
        return purchaseOrderItemId;
    }

    public Calendar getReplacementETA() {
        return replacementETA;
    }

    public Calendar getReturnDeadline() {
        return returnDeadline;
    }

    public String getDeliveryOutcomeAdditionalComment() {
        return deliveryOutcomeAdditionalComment;
    }

    public String getInstaller() {
        return installer;
    }

    public Calendar getConfirmedAt() {
        return confirmedAt;
    }

    public Calendar getObtainedAt() {
        return obtainedAt;
    }

    public Calendar getCreatedAt() {
        return createdAt;
    }

    public Calendar getUpdatedAt() {
        return updatedAt;
    }

    public ShippingLabel getShippingLabel() {
        return shippingLabel;
    }
}
