package com.lorrenix.proapp.entities;

import java.io.Serializable;

/**
 * A part on an estimate. A null id marks a part not yet saved on the server. Equality is
 * identity, since unsaved parts all share a null id.
 */
public class Part implements Serializable {

    private Integer id;
    private String modelNumber;
    private int quantity;
    /**
     * Unit price in cents.
     */
    private int price;
    private String description;

    public Part() {
    }

    public Integer getId() {
        return id;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
