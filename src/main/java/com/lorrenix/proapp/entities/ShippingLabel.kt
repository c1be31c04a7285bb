/*
 * Serializable label with a document URL and a file name, exposed as plain Java fields.
 */
package com.lorrenix.proapp.entities

import java.io.Serializable

class ShippingLabel : Serializable {
    @JvmField
    var documentURL: String? = null
    @JvmField
    var filename: String? = null
}
