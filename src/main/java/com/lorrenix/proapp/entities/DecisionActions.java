/*
 * Holds one optional flag read by Moshi from the "hide_reasons" key; the Boolean stays null when
 * the key is absent.
 */
package com.lorrenix.proapp.entities;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class DecisionActions implements Serializable {

    @Json(name = "hide_reasons")
    private Boolean hideReasons;

    public Boolean getHideReasons() {
        return hideReasons;
    }

    public void setHideReasons(Boolean hideReasons) {
        this.hideReasons = hideReasons;
    }

}
