/*
 * Carries a model type, a serial id and a nullable Integer appliance age, exposed through getters
 * only.
 */
package com.lorrenix.proapp.entities;

import java.io.Serializable;

public class OcrMetadata implements Serializable {

    private String modelType;
    private String serialId;
    private Integer applianceAge;

    public String getModelType() {
        return modelType;
    }

    public String getSerialId() {
        return serialId;
    }

    public Integer getApplianceAge() {
        return applianceAge;
    }
}
