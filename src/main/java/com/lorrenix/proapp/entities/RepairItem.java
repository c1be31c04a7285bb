/*
 * A repair line in an estimate: a taxonomy entry or free-text custom name, an optional part
 * number, and material, labor and tax amounts with a quantity. Identity rests on the assigned id,
 * or on localId while id is 0, so unsaved items can still be told apart in collections.
 * setTaxonomyRepairItem keeps taxonomyRepairItemId in step with the linked entry. toString builds
 * the label shown for the line.
 */
package com.lorrenix.proapp.entities;

import android.text.TextUtils;

import com.lorrenix.proapp.constants.Constants;
import com.lorrenix.proapp.network.SerializeNulls;
import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.Objects;

public class RepairItem implements Serializable {

    private long localId;
    private int id;
    /**
     * Serialized under the key repairItemId. setTaxonomyRepairItem sets it from the linked entry,
     * or to null when that entry is null or its id is 0 or less.
     */
    @Json(name = "repairItemId")
    @SerializeNulls
    private Integer taxonomyRepairItemId;
    private TaxonomyRepairItem taxonomyRepairItem;
    private RepairItemLevels repairItemLevels;
    @Json(name = "materialPrice")
    private int materials;
    private int quantity;
    private Integer labor;
    private Integer taxes;
    private String customRepairItem;
    private boolean isAgreedPriceChanged = false;
    private String partNumber;

    public RepairItem() {

    }

    public RepairItem(long localId) {
        this.localId = localId;
    }

    /**
     * Copies only the id, the taxonomy id, the amounts and the custom name. localId stays 0, and
     * taxonomyRepairItem, repairItemLevels, partNumber and the agreed-price flag keep their
     * defaults.
     */
    public RepairItem(RepairItem repairItem) {
        this.id = repairItem.id;
        this.taxonomyRepairItemId = repairItem.taxonomyRepairItemId;
        this.materials = repairItem.materials;
        this.quantity = repairItem.quantity;
        this.labor = repairItem.labor;
        this.taxes = repairItem.taxes;
        this.customRepairItem = repairItem.customRepairItem;
    }

    /**
     * localId is taken from the clock. item must not be null, because its id is read after it is
     * linked. The AI-suggested name is kept only when item is the custom taxonomy entry.
     */
    public RepairItem(RepairItemAi itemAi, TaxonomyRepairItem item) {
        this.localId = System.currentTimeMillis();
        this.materials = itemAi.getMaterial();
        this.quantity = itemAi.getAmount();
        this.labor = itemAi.getLabor();
        this.taxes = itemAi.getTax();
        setTaxonomyRepairItem(item);
        if (item.getId() == Constants.CUSTOM_TAXONOMY_REPAIR_ITEM) {
            this.customRepairItem = itemAi.getName();
        }
    }

    @Override
    public String toString() {
        // Custom text takes priority over the taxonomy entry, which takes priority over
        // repairItemLevels. Example: partNumber " AB12 " with customRepairItem "Hose" gives
        // "[Custom] AB12 · Hose". Text already reading "[Custom] Hose" gets the prefix spliced in
        // after the marker, which gives the same result.
        String trimmedNumber = (partNumber != null) ? partNumber.trim() : "";
        String partNumberPrefix = !trimmedNumber.isEmpty() ? trimmedNumber + " · " : "";
        if (!TextUtils.isEmpty(customRepairItem)) {
            return customRepairItem.contains("[Custom] ")
                    ? customRepairItem.replace("[Custom] ", "[Custom] " + partNumberPrefix)
                    : "[Custom] " + partNumberPrefix + customRepairItem;
        }
        if (taxonomyRepairItem != null) {
            return partNumberPrefix + taxonomyRepairItem.getFullName();
        }
        if (repairItemLevels != null) {
            return partNumberPrefix + repairItemLevels.getFullDescription();
        }
        return "RepairItem{}";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        RepairItem that = (RepairItem) obj;
        // An id of 0 falls back to comparing localId. hashCode makes the same choice, so equal
        // items hash alike.
        return id == 0 ? localId == that.localId : id == that.id;
    }

    @Override
    public int hashCode() {
        return id == 0 ? Objects.hash(localId) : Objects.hash(id);
    }

    public int getTotal() {
        // Only materials scale with quantity; labor and taxes are added once and count as 0 when
        // null. Example: quantity 3, materials 250, labor 1000 and taxes null give 750 + 1000 + 0
        // = 1750.
        return quantity * materials + getLabor() + getTaxes();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public TaxonomyRepairItem getTaxonomyRepairItem() {
        return taxonomyRepairItem;
    }

    public void setTaxonomyRepairItem(TaxonomyRepairItem taxonomyRepairItem) {
        this.taxonomyRepairItem = taxonomyRepairItem;
        if (taxonomyRepairItem != null && taxonomyRepairItem.getId() > 0) {
            this.taxonomyRepairItemId = taxonomyRepairItem.getId();
        } else {
            this.taxonomyRepairItemId = null;
        }
    }

    public int getMaterials() {
        return materials;
    }

    public void setMaterials(int materials) {
        this.materials = materials;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getLabor() {
        return labor == null ? 0 : labor;
    }

    public void setLabor(int labor) {
        this.labor = labor;
    }

    public int getTaxes() {
        return taxes == null ? 0 : taxes;
    }

    public void setTaxes(int taxes) {
        this.taxes = taxes;
    }

    public String getCustomRepairItem() {
        return customRepairItem;
    }

    public void setCustomRepairItem(String customRepairItem) {
        this.customRepairItem = customRepairItem;
    }

    public Integer getTaxonomyRepairItemId() {
        return taxonomyRepairItemId;
    }

    /**
     * Takes a primitive, so it cannot clear the id. Only setTaxonomyRepairItem, given a null or
     * non-positive entry, sets it back to null.
     */
    public void setTaxonomyRepairItemId(int taxonomyRepairItemId) {
        this.taxonomyRepairItemId = taxonomyRepairItemId;
    }

    public RepairItemLevels getRepairItemLevels() {
        return repairItemLevels;
    }

    public void setRepairItemLevels(RepairItemLevels repairItemLevels) {
        this.repairItemLevels = repairItemLevels;
    }

    public boolean isAgreedPriceChanged() {
        return isAgreedPriceChanged;
    }

    public void setAgreedPriceChanged(boolean agreedPriceChanged) {
        isAgreedPriceChanged = agreedPriceChanged;
    }

    /**
     * The three shouldShow methods need a linked taxonomyRepairItem and throw NullPointerException
     * without one.
     */
    public boolean shouldShowMaterials() {
        return taxonomyRepairItem.hasMaterial();
    }

    public boolean shouldShowLabor() {
        return taxonomyRepairItem.hasLabor();
    }

    public boolean shouldShowTax() {
        return taxonomyRepairItem.hasTax();
    }

    public String getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(String partNumber) {
        this.partNumber = partNumber;
    }
}
