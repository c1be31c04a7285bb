/*
 * Models one service dispatch as the client receives it: claim and confirmation numbers, contacts,
 * status and type, the broken product, the scheduled window with its timezone, and pricing and
 * subscription data. Besides plain accessors it derives display values. The contact name and email
 * fall back from the appointment contact to the main contact, the schedule is formatted once into
 * a cached string, and the plan type is picked from the external source text. Transient flags for
 * purchase orders and list headers are set by callers and are not carried through Java
 * serialization. As a RecyclerViewItem it always reports the dispatch view-holder type.
 */
package com.lorrenix.proapp.entities;

import android.text.TextUtils;

import com.lorrenix.proapp.helpers.RecyclerViewItem;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Contains details of the available dispatch
 */
public class Dispatch implements Serializable, RecyclerViewItem {

    /**
     * Unique dispatch id
     */
    private int id;
    /**
     * Confirmation number assigned to the dispatch once accepted
     */
    private String confirmationNumber;
    /**
     * Reference claim number of the dispatch
     */
    private String claimNumber;
    /**
     * Details about the contact assigned to the dispatch
     */
    private Contact contact;
    /**
     * Current status of the dispatch
     */
    private DispatchStatus status;
    private ServicerStatus servicerStatus;
    /**
     * Age of the broken product
     */
    private String age;
    /**
     * Problem with the broken product
     */
    private String problem;
    /**
     * Additional details about the broken product
     */
    private String details;
    /**
     * Name of the broken product
     */
    private String product;
    /**
     * Model for the broken product
     */
    private String model;
    /**
     * Brand name of the broken product
     */
    private String brand;
    /**
     * Subscriber notes associated with the dispatch
     */
    private String subscriberNotes;
    /**
     * Starting date and time for the dispatch
     */
    private Calendar starting;
    /**
     * Ending date and time for the dispatch
     */
    private Calendar ending;
    /**
     * Location's timezone of the dispatch
     */
    private String timezone;
    /**
     * Property associated with the dispatch
     */
    private Property property;
    /**
     * Details about the technician accepted the dispatch
     */
    private Technician technician;
    /**
     * Original dispatch in case of recall dispatch
     */
    private OriginalDispatch originalDispatch;
    /**
     * Preferred time slot by provider 1
     */
    private TimeSlot preferredTimeSlot1;
    /**
     * Preferred time slot by provider 2
     */
    private TimeSlot preferredTimeSlot2;
    /**
     * Preferred time slot by provider 3
     */
    private TimeSlot preferredTimeSlot3;
    /**
     * Dispatch type
     */
    private DispatchType dispatchType;
    /**
     * Indicates if active reminder for dispatch exists
     */
    private boolean hasActiveReminder;
    /**
     * Taxonomy id of assigned dispatch
     */
    private Integer taxonomyId;
    /**
     * Assigned taxonomy
     */
    private Taxonomy newTaxonomy;
    /**
     * External source associated with dispatch
     */
    private String externalSource;
    /**
     * Subscription of the dispatch
     */
    private Subscription subscription;
    /**
     * Additional information to certify technician
     */
    private CertifiedTaxonomy certifiedTaxonomy;
    /**
     * Defines current state of the appointment
     */
    private AppointmentStatus currentAppointmentStatus;
    /**
     * Defines contact details for the appointment
     */
    private Contact appointmentContact;
    /**
     * Indicates if new estimation data exist
     */
    private boolean hasNewEstimationData;
    /**
     * Indicates if freon r22 is covered by subscription
     */
    private boolean freonR22CoveredBySubscription;

    /**
     * Has a getter but no setter in this class, like servicerCostInfo and cashOutOfferData below,
     * so its value is whatever the object was populated with.
     */
    private boolean refrigerantCoveredBySubscription;

    private ServicerCostInfo servicerCostInfo;

    private CashOutOfferData cashOutOfferData;

    /**
     * Transient, as are the three fields below: Java serialization skips them, so a deserialized
     * copy starts with false or null, and the caller must set the purchase-order and header flags
     * again.
     */
    private transient boolean pendingPurchaseOrdersForConfirmation;

    private transient boolean pendingPurchaseOrdersForReturn;

    private transient boolean headerFlag;

    /**
     * Cache for getDisplayTimes; because it is transient, it is rebuilt on the first call after
     * deserialization rather than stored.
     */
    private transient String displayTimes;

    /**
     * @return true if Dispatch has confirmation number, otherwise false
     */
    public boolean hasConfirmationNumber() {
        // TextUtils.isEmpty treats both null and a zero-length string as missing, while a string
        // of only spaces still counts as a confirmation number.
        return !TextUtils.isEmpty(confirmationNumber);
    }

    /**
     * @return Product field with " / " separators replaced by a middle dot
     */
    public String getProductWithMiddleDot() {
        // replaceAll takes a regular expression, but " / " has no special characters, so only the
        // exact space-slash-space sequence is replaced: "Washer / Dryer" becomes "Washer · Dryer"
        // while "Washer/Dryer" stays as is. A null or empty product is returned unchanged.
        return !TextUtils.isEmpty(product) ? product.replaceAll(" / ", " · ") : product;
    }

    /**
     * Picks the same contact as getDefaultContact: the appointment contact wins whenever it is
     * non-null, even if its name is null, with no fall back to the main contact in that case.
     */
    public String getContactName() {
        if (appointmentContact != null) {
            return appointmentContact.getName();
        }
        if (contact != null) {
            return contact.getName();
        }
        // Empty string rather than null only when neither contact exists.
        return "";
    }

    /**
     * Same precedence as getContactName: a non-null appointment contact supplies the email even
     * when that email is null.
     */
    public String getContactEmail() {
        if (appointmentContact != null) {
            return appointmentContact.getEmail();
        }
        if (contact != null) {
            return contact.getEmail();
        }
        return "";
    }

    /**
     * Builds the schedule label lazily and caches it. Once the cache is set, later changes to
     * starting, ending or timezone are not reflected, because the non-empty cache skips the
     * rebuild. With no start time and no cache it returns null.
     */
    public String getDisplayTimes() {
        if (TextUtils.isEmpty(displayTimes) && starting != null) {
            // Both formatters render in the dispatch's own timezone rather than the device's;
            // TimeZone.getTimeZone falls back to GMT for an unrecognised ID. The date part ends
            // with a middle dot so the time can follow directly.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy · ", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone(timezone));
            SimpleDateFormat standardTime = new SimpleDateFormat("h:mma", Locale.US);
            standardTime.setTimeZone(TimeZone.getTimeZone(timezone));

            StringBuilder stringBuilder = new StringBuilder(sdf.format(starting.getTime()));
            // With Locale.US, h:mma yields for example 9:00AM, lowercased to 9:00am. With an
            // ending the label ends like 9:00am - 11:30am; without one, only the start time
            // follows the date.
            stringBuilder.append(standardTime.format(starting.getTime()).toLowerCase());
            if (ending != null) {
                stringBuilder.append(" - ");
                stringBuilder.append(standardTime.format(ending.getTime()).toLowerCase());
            }
            // Stored so later calls return this string without formatting again.
            displayTimes = stringBuilder.toString();
        }

        return displayTimes;
    }

    /**
     * @return Preferred contact for the dispatch appointment
     */
    public Contact getDefaultContact() {
        // Returns the appointment contact when set, otherwise the main contact, which may itself
        // be null.
        if (appointmentContact != null) {
            return appointmentContact;
        }
        return contact;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getConfirmationNumber() {
        return confirmationNumber;
    }

    public void setConfirmationNumber(String confirmationNumber) {
        this.confirmationNumber = confirmationNumber;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public Contact getAppointmentContact() {
        return appointmentContact;
    }

    public void setAppointmentContact(Contact appointmentContact) {
        this.appointmentContact = appointmentContact;
    }

    public DispatchStatus getStatus() {
        return status;
    }

    public void setStatus(DispatchStatus status) {
        this.status = status;
    }

    public ServicerStatus getServicerStatus() {
        return servicerStatus;
    }

    public void setServicerStatus(ServicerStatus servicerStatus) {
        this.servicerStatus = servicerStatus;
    }

    public boolean isHasNewEstimationData() {
        return hasNewEstimationData;
    }

    public void setHasNewEstimationData(boolean hasNewEstimationData) {
        this.hasNewEstimationData = hasNewEstimationData;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getProblem() {
        return problem;
    }

    public void setProblem(String problem) {
        this.problem = problem;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getModel() {
        return model;
    }

    public String getBrand() {
        return brand;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public DispatchType getDispatchType() {
        return dispatchType;
    }

    public void setDispatchType(DispatchType dispatchType) {
        this.dispatchType = dispatchType;
    }

    public String getSubscriberNotes() {
        return subscriberNotes;
    }

    public void setSubscriberNotes(String subscriberNotes) {
        this.subscriberNotes = subscriberNotes;
    }

    public Calendar getStarting() {
        return starting;
    }

    public void setStarting(Calendar starting) {
        this.starting = starting;
    }

    public Calendar getEnding() {
        return ending;
    }

    public void setEnding(Calendar ending) {
        this.ending = ending;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public Property getProperty() {
        return property;
    }

    public void setProperty(Property property) {
        this.property = property;
    }

    public Technician getTechnician() {
        return technician;
    }

    public void setTechnician(Technician technician) {
        this.technician = technician;
    }

    public OriginalDispatch getOriginalDispatch() {
        return originalDispatch;
    }

    public void setOriginalDispatch(OriginalDispatch originalDispatch) {
        this.originalDispatch = originalDispatch;
    }

    public TimeSlot getPreferredTimeSlot1() {
        return preferredTimeSlot1;
    }

    public void setPreferredTimeSlot1(TimeSlot preferredTimeSlot1) {
        this.preferredTimeSlot1 = preferredTimeSlot1;
    }

    public TimeSlot getPreferredTimeSlot2() {
        return preferredTimeSlot2;
    }

    public void setPreferredTimeSlot2(TimeSlot preferredTimeSlot2) {
        this.preferredTimeSlot2 = preferredTimeSlot2;
    }

    public TimeSlot getPreferredTimeSlot3() {
        return preferredTimeSlot3;
    }

    public void setPreferredTimeSlot3(TimeSlot preferredTimeSlot3) {
        this.preferredTimeSlot3 = preferredTimeSlot3;
    }

    /**
     * The boxed field maps a missing value to 0, so callers cannot tell an absent taxonomy id from
     * an id of 0; the int setter never stores null again.
     */
    public int getTaxonomyId() {
        if (taxonomyId == null) {
            return 0;
        }

        return taxonomyId;
    }

    public void setTaxonomyId(int taxonomyId) {
        this.taxonomyId = taxonomyId;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public Taxonomy getNewTaxonomy() {
        return newTaxonomy;
    }

    public void setNewTaxonomy(Taxonomy newTaxonomy) {
        this.newTaxonomy = newTaxonomy;
    }

    public boolean isHasActiveReminder() {
        return hasActiveReminder;
    }

    public void setHasActiveReminder(boolean hasActiveReminder) {
        this.hasActiveReminder = hasActiveReminder;
    }

    public CertifiedTaxonomy getCertifiedTaxonomy() {
        return certifiedTaxonomy;
    }

    public void setCertifiedTaxonomy(CertifiedTaxonomy certifiedTaxonomy) {
        this.certifiedTaxonomy = certifiedTaxonomy;
    }

    public boolean isFreonR22CoveredBySubscription() {
        return freonR22CoveredBySubscription;
    }

    /**
     * Separate from the freon R22 flag; neither getter consults the other.
     */
    public boolean isRefrigerantCoveredBySubscription() {
        return refrigerantCoveredBySubscription;
    }

    public AppointmentStatus getCurrentAppointmentStatus() {
        return currentAppointmentStatus;
    }

    public ServicerCostInfo getServicerCostInfo() {
        return servicerCostInfo;
    }

    public CashOutOfferData getCashOutOfferData() {
        return cashOutOfferData;
    }

    public boolean isPendingPurchaseOrdersForConfirmation() {
        return pendingPurchaseOrdersForConfirmation;
    }

    public void setPendingPurchaseOrdersForConfirmation(boolean pendingPurchaseOrdersForConfirmation) {
        this.pendingPurchaseOrdersForConfirmation = pendingPurchaseOrdersForConfirmation;
    }

    public boolean isPendingPurchaseOrdersForReturn() {
        return pendingPurchaseOrdersForReturn;
    }

    public void setPendingPurchaseOrdersForReturn(boolean pendingPurchaseOrdersForReturn) {
        this.pendingPurchaseOrdersForReturn = pendingPurchaseOrdersForReturn;
    }

    /**
     * True if either transient purchase-order flag is set; both default to false, including after
     * deserialization.
     */
    public boolean hasPurchaseOrderPending() {
        return pendingPurchaseOrdersForConfirmation || pendingPurchaseOrdersForReturn;
    }

    public void setHeaderFlag(boolean headerFlag) {
        this.headerFlag = headerFlag;
    }

    public boolean hasHeaderFlag() {
        return headerFlag;
    }

    /**
     * Calls equals on each constant's type string, so a null externalSource is allowed and, like
     * any unmatched value, yields SUPER. HOME_SERVE is checked before PLATINUM, so it wins if both
     * match.
     */
    public PlanType getPlanType() {
        if (PlanType.HOME_SERVE.type.equals(externalSource)) {
            return PlanType.HOME_SERVE;
        }
        if (PlanType.PLATINUM.type.equals(externalSource)) {
            return PlanType.PLATINUM;
        }

        return PlanType.SUPER;
    }

    /**
     * Returns the same constant from RecyclerViewItem for every instance, independent of the
     * dispatch's fields or headerFlag.
     */
    @Override
    public int getViewHolderType() {
        return DISPATCH_VIEW_HOLDER;
    }
}
