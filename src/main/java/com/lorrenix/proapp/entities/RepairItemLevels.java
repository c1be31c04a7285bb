package com.lorrenix.proapp.entities;

import com.lorrenix.proapp.utils.StringUtil;

import java.io.Serializable;

/**
 * Taxonomy levels of a repair item, root first.
 */
public class RepairItemLevels implements Serializable {

    private String level1;
    private String level2;
    private String level3;

    public RepairItemLevels() {
    }

    /**
     * The non-empty levels joined like TaxonomyRepairItem.getFullName, e.g. "Washer · Pump".
     */
    public String getFullDescription() {
        return StringUtil.stringAppender(" · ", null, level1, level2, level3);
    }
}
