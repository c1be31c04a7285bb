/*
 * Static helpers that answer display and workflow questions about a dispatch: which banners,
 * dialogs and buttons to show, whether estimates may be created or uploaded, which coverage
 * warning applies, which estimate questions are serial, model or age questions, which repair price
 * to use, and how to find a taxonomy repair item. Several checks also read the signed-in user's
 * servicer, technician and permissions from ProPrefs, and one reads a Firebase Remote Config flag,
 * so results depend on that global state as well as on the arguments. Some checks build on others,
 * such as the original-dispatch checks on the banner check.
 */
package com.lorrenix.proapp.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lorrenix.proapp.R;
import com.lorrenix.proapp.constants.Constants;
import com.lorrenix.proapp.entities.CoveredItemTOC;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.DispatchType;
import com.lorrenix.proapp.entities.Estimate;
import com.lorrenix.proapp.entities.EstimateQuestion;
import com.lorrenix.proapp.entities.Permission;
import com.lorrenix.proapp.entities.PlanType;
import com.lorrenix.proapp.entities.PurchaseOrderItemType;
import com.lorrenix.proapp.entities.RepairItem;
import com.lorrenix.proapp.entities.RepairPrice;
import com.lorrenix.proapp.entities.ServicerStatus;
import com.lorrenix.proapp.entities.TaxonomyRepairItem;
import com.lorrenix.proapp.prefs.ProPrefs;

import java.util.Calendar;
import java.util.List;

public class DispatchUtil {
    /**
     * Compared to covered item names by exact, case-sensitive equality.
     */
    private static final String COVERAGE_ENHANCED_HVAC = "Enhanced HVAC Incompatibility Coverage";
    private static final String TAXONOMY_HVAC = "HVAC";
    private static final String TAXONOMY_COOLING = "Cooling";

    /**
     * True only when the new taxonomy is HVAC at level 1 and Cooling at level 2; the dispatch must
     * have a non-null new taxonomy.
     */
    public static boolean shouldCallOptionalCoverage(final Dispatch dispatch) {
        return TAXONOMY_HVAC.equals(dispatch.getNewTaxonomy().getLevel1()) &&
                TAXONOMY_COOLING.equals(dispatch.getNewTaxonomy().getLevel2());
    }

    /**
     * Returns a warning text or null; for example a SUPER plan with no enhanced HVAC item, R22
     * covered but refrigerant not covered gives the new warning, while covering both gives null.
     */
    public static String getHvacCoolingWarningText(final Context context, final Dispatch dispatch,
                                                   final List<CoveredItemTOC> items) {
        if (!hasEnhancedHvacCovered(items) && dispatch.getPlanType() == PlanType.SUPER) {
            if (!dispatch.isFreonR22CoveredBySubscription()) {
                return context.getString(R.string.ajro_r22_warning_old);
            } else if (!dispatch.isRefrigerantCoveredBySubscription()) {
                return context.getString(R.string.ajro_r22_warning_new);
            }
        }
        return null;
    }

    /**
     * Keeps scanning after a match; the result only says whether any item had the enhanced HVAC
     * name, and a null list counts as not covered.
     */
    private static boolean hasEnhancedHvacCovered(final List<CoveredItemTOC> items) {
        boolean covered = false;
        if (items != null) {
            for (final CoveredItemTOC item : items) {
                if (item.getName().equals(COVERAGE_ENHANCED_HVAC)) {
                    covered = true;
                }
            }
        }
        return covered;
    }

    /**
     * Only RECALL counts here, whereas the dialog check below also accepts NEW_RECALL.
     */
    public static boolean isDispatchRecall(final Dispatch dispatch) {
        return dispatch.getDispatchType() == DispatchType.RECALL;
    }

    public static boolean shouldShowPotentialRecallDialog(final Dispatch dispatch) {
        return (dispatch.getDispatchType() == DispatchType.RECALL ||
                dispatch.getDispatchType() == DispatchType.NEW_RECALL);
    }

    /**
     * Every dispatch type except ORIGINAL and UNKNOWN gets the banner.
     */
    public static boolean shouldShowDispatchTypeBanner(final Dispatch dispatch) {
        return dispatch.getDispatchType() != DispatchType.ORIGINAL &&
                dispatch.getDispatchType() != DispatchType.UNKNOWN;
    }

    /**
     * Because it starts from the banner check, an ORIGINAL or UNKNOWN dispatch never shows the
     * original number even when one is linked.
     */
    public static boolean shouldShowOriginalDispatchConfirmationNumber(final Dispatch dispatch) {
        return shouldShowDispatchTypeBanner(dispatch) &&
                dispatch.getOriginalDispatch() != null &&
                !TextUtils.isEmpty(dispatch.getOriginalDispatch().getConfirmationNumber());
    }

    /**
     * Adds the rule that the servicer stored in ProPrefs is the one assigned to the original
     * dispatch.
     */
    public static boolean shouldShowOriginalDispatchAction(final Dispatch dispatch) {
        return shouldShowOriginalDispatchConfirmationNumber(dispatch) &&
                ProPrefs.getServicerId() ==
                        dispatch.getOriginalDispatch().getServicerId();
    }

    /**
     * When the dispatch is its own original, both confirmation numbers are equal and the claim
     * number is shown instead; the original dispatch must be non-null.
     */
    public static String getOriginalConfirmationNumber(final Dispatch dispatch) {
        return dispatch.getConfirmationNumber().equals(
                dispatch.getOriginalDispatch().getConfirmationNumber()) ?
                dispatch.getClaimNumber() : dispatch.getOriginalDispatch().getConfirmationNumber();
    }

    /**
     * Labels are lowercased before the substring search, so "Unit Serial Number" and "MODEL NUMBER
     * (tag)" both match.
     */
    public static boolean isOcrCandidateQuestion(final EstimateQuestion question) {
        return isSerialNumberQuestion(question) || isModelNumberQuestion(question);
    }

    public static boolean isSerialNumberQuestion(final EstimateQuestion question) {
        return question.getLabel().toLowerCase().contains("serial number");
    }

    public static boolean isModelNumberQuestion(final EstimateQuestion question) {
        return question.getLabel().toLowerCase().contains("model number");
    }

    public static boolean isEstimatedAgeQuestion(final EstimateQuestion question) {
        return question.getLabel().toLowerCase().contains("estimated age");
    }

    /**
     * Needs all three: upcoming status, an end time still in the future and the job request
     * permission; a null ending makes Calendar.before return false.
     */
    public static boolean shouldShowEditAppointmentBtn(final Dispatch dispatch) {
        return dispatch.getServicerStatus() == ServicerStatus.UPCOMING_APPOINTMENT &&
                Calendar.getInstance().before(dispatch.getEnding()) &&
                ProPrefs.hasPermissions(Permission.MANAGE_JOB_REQUESTS);
    }

    /**
     * Only the day is compared, not the time; missing slots are skipped and a match on any of the
     * three slots is enough.
     */
    public static boolean isAppointmentTimeFromPreferredTimes(final Dispatch dispatch) {
        if (dispatch.getStarting() == null) {
            return false;
        }
        return (dispatch.getPreferredTimeSlot1() != null &&
                CalendarUtil.isSameDay(dispatch.getPreferredTimeSlot1().getDay(), dispatch.getStarting())) ||
                (dispatch.getPreferredTimeSlot2() != null &&
                        CalendarUtil.isSameDay(dispatch.getPreferredTimeSlot2().getDay(), dispatch.getStarting())) ||
                (dispatch.getPreferredTimeSlot3() != null &&
                        CalendarUtil.isSameDay(dispatch.getPreferredTimeSlot3().getDay(), dispatch.getStarting()));
    }

    /**
     * False without an estimate or once the media count reaches MAX_NUMBER_OF_IMAGES; otherwise
     * any status outside the listed ones enables upload.
     */
    public static boolean shouldEnableEstimateUpload(final Dispatch dispatch,
                                                     final Estimate estimate) {
        if (estimate == null) {
            return false;
        }
        if (estimate.getDispatchMedia() != null && estimate.getDispatchMedia().size() >= Constants.MAX_NUMBER_OF_IMAGES) {
            return false;
        }
        switch (dispatch.getServicerStatus()) {
            case NEEDS_APPOINTMENT:
            case UPCOMING_APPOINTMENT:
            case WORK_COMPLETED:
            case PAYMENT_REVIEW:
            case PAYMENT_PENDING:
            case PENDING_WITHDRAWAL:
            case PAID:
            case CANCELLATION_REVIEW:
            case CANCELED:
            case NOT_ASSIGNED:
                return false;
            default:
                return true;
        }
    }

    public static boolean isTaxonomyDisabledForEstimate(final Dispatch dispatch) {
        // for HVAC Retail we should not create estimate
        return "HVAC Retail".equals(dispatch.getNewTaxonomy().getLevel1());
    }

    /**
     * The taxonomy block wins first; then SUBMIT_MY_ESTIMATES takes precedence, so a user holding
     * both estimate permissions may still only create estimates for dispatches assigned to their
     * own technician id.
     */
    public static boolean shouldEnableEstimateCreation(final Dispatch dispatch) {
        if (isTaxonomyDisabledForEstimate(dispatch)) {
            return false;
        }
        if (ProPrefs.hasPermissions(Permission.SUBMIT_MY_ESTIMATES)) {
            return dispatch.getTechnician() != null &&
                    ProPrefs.getTechnician().getId() ==
                            dispatch.getTechnician().getId();
        } else {
            return ProPrefs.hasPermissions(Permission.SUBMIT_ALL_ESTIMATES);
        }
    }

    /**
     * The single price is the base and the multiple price replaces it only for multiple items when
     * present; with no single price the result is null even if a multiple price exists.
     */
    public static RepairPrice getAgreedPricing(final RepairItem repairItem, final boolean isMultipleItem) {
        RepairPrice repairPrice = null;
        if (repairItem.getTaxonomyRepairItem() != null && repairItem.getTaxonomyRepairItem().getAgreedPricing() != null
                && repairItem.getTaxonomyRepairItem().getAgreedPricing().getSingleRepairPrice() != null) {
            repairPrice = repairItem.getTaxonomyRepairItem().getAgreedPricing().getSingleRepairPrice();
            if (isMultipleItem
                    && repairItem.getTaxonomyRepairItem().getAgreedPricing().getMultipleRepairPrice() != null) {
                repairPrice = repairItem.getTaxonomyRepairItem().getAgreedPricing().getMultipleRepairPrice();
            }
        }
        return repairPrice;
    }

    /**
     * Types not listed fall back to the gray background.
     */
    public static int getDrawableResForPurchaseOrderType(PurchaseOrderItemType purchaseOrderType) {
        switch (purchaseOrderType) {
            case REPLACEMENT:
                return R.drawable.bg_status_super_blue;
            case REBUILD:
            case GIFT_CARD:
                return R.drawable.bg_status_medium_slate_blue;
            case TAX:
            case SHIPMENT:
            case CORE:
                return R.drawable.bg_status_green_vogue;
            default:
                return R.drawable.bg_dispatch_status_gray;
        }
    }

    /**
     * Depth-first search that compares ids only on leaf items, so a parent whose own id matches is
     * never returned. As a side effect it links each visited child to its parent, up to the branch
     * where the item is found; null means no leaf matched.
     */
    public static TaxonomyRepairItem getTaxonomyRepairItem(List<TaxonomyRepairItem> taxonomyRepairItems,
                                                           int taxonomyRepairItemId) {
        for (TaxonomyRepairItem taxonomyRepairItem : taxonomyRepairItems) {
            if (taxonomyRepairItem.hasChildren()) {
                for (TaxonomyRepairItem childItem : taxonomyRepairItem.getChildren()) {
                    childItem.setParent(taxonomyRepairItem);
                }
                TaxonomyRepairItem nestedTaxonomyRepairItem = getTaxonomyRepairItem(taxonomyRepairItem.getChildren(),
                        taxonomyRepairItemId);
                if (nestedTaxonomyRepairItem != null) {
                    return nestedTaxonomyRepairItem;
                }
            } else {
                if (taxonomyRepairItem.getId() == taxonomyRepairItemId) {
                    return taxonomyRepairItem;
                }
            }
        }
        return null;
    }

    /**
     * A null or empty coverage list opens the page regardless of the flag; otherwise the remote
     * flag must be on and the plan must not be SUPER.
     */
    public static boolean shouldOpenCoverageUrl(final Dispatch dispatch, final List<CoveredItemTOC> coveredItems) {
        return (FirebaseRemoteConfig.getInstance().getBoolean("android_load_toc_webview") &&
                dispatch.getPlanType() != PlanType.SUPER) || Util.isListEmpty(coveredItems);
    }

    /**
     * The confirmation number fills the single placeholder of the fixed page address.
     */
    public static String getTermsOfCoverageUrl(final Dispatch dispatch) {
        return String.format("https://www.acmehome.example/landing/technician/dispatches/%s/terms-of-coverage",
                dispatch.getConfirmationNumber());
    }

    /**
     * Buckets the age into answers 1 to 7: below 1 gives 1, 1 to 2 gives 2, 3 to 5 gives 3, 6 to
     * 10 gives 4, 11 to 15 gives 5, 16 to 20 gives 6 and 21 or more gives 7; for example 10 gives
     * 4, and a negative age gives 1.
     */
    public static int mapApplianceAgeToAnswer(final int age) {
        if (age < 1) {
            return 1;
        } else if (age < 3) {
            return 2;
        } else if (age < 6) {
            return 3;
        } else if (age < 11) {
            return 4;
        } else if (age < 16) {
            return 5;
        } else if (age < 21) {
            return 6;
        } else {
            return 7;
        }
    }
}
