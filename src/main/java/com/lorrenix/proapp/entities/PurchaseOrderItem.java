/*
 * Describes one line of a purchase order: its type, status, part data, reasons, timestamps, and
 * links to a parent item, logistics and payment. Identity rests on a non-null id alone. Two
 * transient flags hold expanded and selected state that is never serialized. The description falls
 * back from the name to the repair item levels. Only parent and the two flags have setters.
 */
package com.lorrenix.proapp.entities;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Objects;

public class PurchaseOrderItem implements Serializable {
    private Integer id;
    private Integer purchaseOrderId;
    private PurchaseOrderItemType type;
    private Integer taxonomyRepairItemId;
    /**
     * This is a stored flag, separate from isCore, which tests whether this item's own type is
     * CORE.
     */
    private boolean hasCoreItem;
    private boolean returnable;
    private String name;
    private String details;
    private String partNumber;
    private String unitModelNumber;
    private PurchaseOrderItemStatus status;
    private String deleteReason;
    private String replacementReason;
    private String replacementType;
    private Integer parentPurchaseOrderItemId;
    private Calendar deletedAt;
    private Calendar createdAt;
    private Calendar updatedAt;
    private RepairItemLevels repairItemLevels;
    /**
     * Unlike parentPurchaseOrderItemId, this object link can be set after loading through
     * setParent.
     */
    private PurchaseOrderItem parent;
    private PurchaseOrderLogistic logistic;
    private PurchaseOrderPayment payment;

    /**
     * Being transient, these fields are skipped by Java serialization and by the Moshi and Gson
     * reflective adapters, so they start false after deserialization.
     */
    private transient boolean expanded;
    private transient boolean selected;

    /**
     * Returns the name when it is non-null. Otherwise it returns the full description from
     * repairItemLevels, so an item without a name must have repairItemLevels set.
     */
    public CharSequence getItemDescription() {
        return name != null ? name : repairItemLevels.getFullDescription();
    }

    public Integer getId() {
        return id;
    }

    public Integer getPurchaseOrderId() {
        return purchaseOrderId;
    }

    public PurchaseOrderItemType getType() {
        return type;
    }

    public Integer getTaxonomyRepairItemId() {
        return taxonomyRepairItemId;
    }

    public String getName() {
        return name;
    }

    public String getDetails() {
        return details;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public String getUnitModelNumber() {
        return unitModelNumber;
    }

    public PurchaseOrderItemStatus getStatus() {
        return status;
    }

    public String getDeleteReason() {
        return deleteReason;
    }

    public String getReplacementReason() {
        return replacementReason;
    }

    public String getReplacementType() {
        return replacementType;
    }

    public Integer getParentPurchaseOrderItemId() {
        return parentPurchaseOrderItemId;
    }

    public Calendar getDeletedAt() {
        return deletedAt;
    }

    public Calendar getCreatedAt() {
        return createdAt;
    }

    public Calendar getUpdatedAt() {
        return updatedAt;
    }

    public PurchaseOrderLogistic getLogistic() {
        return logistic;
    }

    public PurchaseOrderPayment getPayment() {
        return payment;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public RepairItemLevels getRepairItemLevels() {
        return repairItemLevels;
    }

    public boolean hasCoreItem() {
        return hasCoreItem;
    }

    public PurchaseOrderItem getParent() {
        return parent;
    }

    public void setParent(PurchaseOrderItem parent) {
        this.parent = parent;
    }

    /**
     * This compares by reference, which works for enum constants.
     */
    public boolean isCore() {
        return type == PurchaseOrderItemType.CORE;
    }

    public boolean isReturnable() {
        return returnable;
    }

    /**
     * The getClass comparison means instances of different classes are never equal. Equality calls
     * id.equals, so this item's id must be non-null. Two items with the same id are equal even if
     * every other field differs.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PurchaseOrderItem that = (PurchaseOrderItem) o;
        return id.equals(that.id);
    }

    /**
     * Objects.hash accepts a null id and hashes only the id, consistent with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
