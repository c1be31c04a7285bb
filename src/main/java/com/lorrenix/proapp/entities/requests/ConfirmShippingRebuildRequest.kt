/*
 * Carries a shipping timestamp, a free-text comment and purchase order item ids.
 */
package com.lorrenix.proapp.entities.requests

class ConfirmShippingRebuildRequest(
    private val shippedAt: String,
    private val shippingAdditionalComment: String,
    private val purchaseOrderItemIds: IntArray
)
