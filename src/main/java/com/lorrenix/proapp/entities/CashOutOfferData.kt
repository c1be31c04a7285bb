/*
 * Pairs two optional offers and reports whether either one has a positive status.
 */
package com.lorrenix.proapp.entities

import java.io.Serializable

class CashOutOfferData : Serializable {
    var cashOutOfferInLieu: CashOutOffer? = null
        private set
    var cashOutOfferReplacement: CashOutOffer? = null
        private set

    fun hasCashOutOffer() : Boolean {
        // A missing offer gives null, and null == true is false, so it counts as no offer.
        return (cashOutOfferInLieu?.hasPositiveStatus() == true ||
                cashOutOfferReplacement?.hasPositiveStatus() == true)
    }
}
