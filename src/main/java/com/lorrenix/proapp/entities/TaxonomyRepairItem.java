/*
 * A node in the repair taxonomy tree. Each entry has an id, a name, optional synonyms and
 * frequency, flags for which price parts and part number it uses, and links to its parent and
 * children. Display and search labels are built by walking parent links up to the root and joining
 * names with " · ". Custom entries get a "[Custom] " marker through getName. Equality and hashing
 * use the id together with the raw name field.
 */
package com.lorrenix.proapp.entities;

import com.lorrenix.proapp.utils.Util;
import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class TaxonomyRepairItem implements Serializable {

    private List<TaxonomyRepairItem> children;
    @Json(name = "taxonomyRepairItemId")
    private int id;
    private String name;
    private List<String> synonyms;
    private TaxonomyRepairItem parent;
    private Integer frequency;
    private boolean customItem;
    private boolean hasMaterial;
    private boolean hasLabor;
    private boolean hasTax;
    private boolean hasPartNumber;
    private boolean partNumberRequired;
    private AgreedPricing agreedPricing;
    private boolean ignoreMultipleRepair;

    public TaxonomyRepairItem() {
    }

    public TaxonomyRepairItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Builds an entry with material, labor and tax all enabled. A part number is offered only when
     * the entry is custom.
     */
    public TaxonomyRepairItem(int id, String name, boolean customItem) {
        this.id = id;
        this.name = name;
        this.customItem = customItem;
        this.hasMaterial = true;
        this.hasLabor = true;
        this.hasTax = true;
        this.hasPartNumber = customItem;
    }

    public boolean hasChildren() {
        return !Util.isListEmpty(children);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        TaxonomyRepairItem that = (TaxonomyRepairItem) obj;
        // Compares the raw name, not getName, so the "[Custom] " marker never affects equality.
        return id == that.id && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    public String getFullName() {
        if (parent != null) {
            // Recurses through getName at every level, so custom ancestors show their marker.
            // Example: "Plumbing" above "Pipes" above "Hose" gives "Plumbing · Pipes · Hose". The
            // parent chain must end at a root, or the recursion never stops.
            return parent.getFullName() + " · " + getName();
        }
        return getName();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        // Adds the marker only when it is not already present, so a name stored as "[Custom] Hose"
        // is not prefixed twice.
        if (customItem && name != null && !name.contains("[Custom] ")) {
            return "[Custom] " + name;
        }
        return name;
    }

    public String getSearchName() {
        if (parent == null) {
            return name;
        }
        // Unlike getFullName, this uses the entry's own raw name, so only the ancestors carry a
        // "[Custom] " marker.
        return getParentSearchName(parent).concat(" · ").concat(name);
    }

    private String getParentSearchName(TaxonomyRepairItem parent) {
        if (parent.getParent() == null) {
            return parent.getName();
        }
        return getParentSearchName(parent.getParent()).concat(" · ").concat(parent.getName());
    }

    public void setName(String name) {
        this.name = name;
    }

    public TaxonomyRepairItem getParent() {
        return parent;
    }

    public void setParent(TaxonomyRepairItem parent) {
        this.parent = parent;
    }

    public List<TaxonomyRepairItem> getChildren() {
        return children;
    }

    public void setChildren(List<TaxonomyRepairItem> children) {
        this.children = children;
    }

    public boolean isCustomItem() {
        return customItem;
    }

    public void setCustomItem(boolean customItem) {
        this.customItem = customItem;
    }

    public List<String> getSynonyms() {
        return synonyms;
    }

    public int getFrequency() {
        return frequency == null ? 0 : frequency;
    }

    public boolean hasMaterial() {
        return hasMaterial;
    }

    public boolean hasTax() {
        return hasTax;
    }

    public boolean hasLabor() {
        return hasLabor;
    }

    public boolean hasPartNumber() {
        return hasPartNumber;
    }

    public void setHasPartNumber(boolean hasPartNumber) {
        this.hasPartNumber = hasPartNumber;
    }

    public boolean isPartNumberRequired() {
        return partNumberRequired;
    }

    public void setPartNumberRequired(boolean partNumberRequired) {
        this.partNumberRequired = partNumberRequired;
    }

    public String getSearchableSynonyms() {
        // Flattens synonyms with List.toString, so ["tap", "valve"] becomes "[tap, valve]". A null
        // list stays null.
        return synonyms == null ? null : synonyms.toString();
    }

    public AgreedPricing getAgreedPricing() {
        return agreedPricing;
    }

    public void setAgreedPricing(AgreedPricing agreedPricing) {
        this.agreedPricing = agreedPricing;
    }

    public boolean isIgnoreMultipleRepair() {
        return ignoreMultipleRepair;
    }

    public void setIgnoreMultipleRepair(boolean ignoreMultipleRepair) {
        this.ignoreMultipleRepair = ignoreMultipleRepair;
    }
}
