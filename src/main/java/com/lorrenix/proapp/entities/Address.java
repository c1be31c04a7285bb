package com.lorrenix.proapp.entities;

import com.lorrenix.proapp.utils.StringUtil;

import java.io.Serializable;

/**
 * Address of a property. The formatters skip empty parts and never return null, e.g.
 * "12 Oak St, Apt 4, Springfield, IL 62704".
 */
public class Address implements Serializable {

    private String street;
    private String unit;
    private String city;
    private String state;
    private String zipCode;

    public Address() {
    }

    /**
     * Street, unit, city and state, without the zip code (the short form used in lists).
     */
    public String getFullAddress() {
        return getFullAddress(false);
    }

    /**
     * @param withZipCode true on detail screens, where the zip code follows the state
     */
    public String getFullAddress(boolean withZipCode) {
        return StringUtil.stringAppender(", ", null, street, unit, city,
                withZipCode ? getStateAndZipCode() : state);
    }

    /**
     * Street, city, state and zip code.
     */
    public String getAddressWithoutUnit() {
        return StringUtil.stringAppender(", ", null, street, city, getStateAndZipCode());
    }

    private String getStateAndZipCode() {
        return StringUtil.stringAppender(" ", null, state, zipCode);
    }

    /**
     * The full address with zip code, as shown to the user.
     */
    @Override
    public String toString() {
        return getFullAddress(true);
    }

    public String getZipCode() {
        return zipCode;
    }
}
