/*
 * Holds an offer status and treats three fixed strings as a positive status.
 */
package com.lorrenix.proapp.entities

import java.io.Serializable

class CashOutOffer : Serializable {
    var status: String? = null
        private set

    /**
     * The match is exact and case-sensitive, so a null status or any other string gives false.
     */
    fun hasPositiveStatus(): Boolean {
        return status == "accepted" ||
                status == "pending" ||
                status == "expired"
    }
}
