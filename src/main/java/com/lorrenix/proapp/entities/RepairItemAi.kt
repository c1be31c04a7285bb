/*
 * Serializable repair line whose money fields are ints, with an amount of one by default and
 * optional ids.
 */
package com.lorrenix.proapp.entities

import java.io.Serializable

data class RepairItemAi(
    val name: String? = null,
    val material: Int = 0,
    val amount: Int = 1,
    val labor: Int = 0,
    val tax: Int = 0,
    val repairItemId: Int? = null,
    val taxonomyRepairItemId: Int? = null
): Serializable
