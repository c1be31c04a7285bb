/*
 * Carries a purchase order payment amount and quantity; a null quantity reads as 0, a null amount
 * stays null.
 */
package com.lorrenix.proapp.entities;

import java.io.Serializable;

public class PurchaseOrderPayment implements Serializable {

    private Integer amount;
    private Integer quantity;

    public Integer getAmount() {
        return amount;
    }

    public Integer getQuantity() {
        return quantity == null ? 0 : quantity;
    }
}
