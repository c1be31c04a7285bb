/*
 * Serializable holder for a note, a TaxonomyCoverageStatus and an inspection-protection flag that
 * defaults to false; it has getters and no setters.
 */
package com.lorrenix.proapp.entities;

import java.io.Serializable;

public class CertifiedTaxonomy implements Serializable {

    private String note;
    private TaxonomyCoverageStatus coverageStatus;
    private boolean inspectionProtection;

    public CertifiedTaxonomy() {
    }

    public String getNote() {
        return note;
    }

    public TaxonomyCoverageStatus getCoverageStatus() {
        return coverageStatus;
    }

    public boolean isInspectionProtection() {
        return inspectionProtection;
    }
}
