/*
 * A purchase order with its number, procurement and distributor ids, distributor name, dispatch
 * confirmation number and item list. All of these are read-only, and one method builds a display
 * title from them.
 */
package com.lorrenix.proapp.entities;

import java.io.Serializable;
import java.util.List;

public class PurchaseOrder implements Serializable {
    private Integer id;
    private String purchaseOrderNumber;
    private Integer procurementId;
    private Integer distributorId;
    private String distributorName;
    private String dispatchConfirmationNumber;
    private List<PurchaseOrderItem> items;

    /**
     * Builds the title as prefix, number, separator and distributor name. For example, number
     * "123" and name "X" give "P#-123 / X". Both values must be non-null, because String.concat
     * throws NullPointerException on a null argument.
     */
    public String getOrderTitle() {
        return "P#-".concat(purchaseOrderNumber).concat(" / ").concat(distributorName);
    }

    public Integer getId() {
        return id;
    }

    public String getPurchaseOrderNumber() {
        return purchaseOrderNumber;
    }

    public Integer getProcurementId() {
        return procurementId;
    }

    public Integer getDistributorId() {
        return distributorId;
    }

    public String getDistributorName() {
        return distributorName;
    }

    public String getDispatchConfirmationNumber() {
        return dispatchConfirmationNumber;
    }

    public List<PurchaseOrderItem> getItems() {
        return items;
    }
}
