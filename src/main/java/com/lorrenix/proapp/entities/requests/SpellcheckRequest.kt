/*
 * Spellcheck query that Moshi serializes, with the context flag and servicer id under snake_case
 * keys.
 */
package com.lorrenix.proapp.entities.requests

import com.squareup.moshi.Json

data class SpellcheckRequest(
    val token: String = "YOUR_SPELLCHECK_TOKEN",
    val phrase: String,
    @Json(name = "use_context")
    val useContext: Boolean = false,
    @Json(name = "servicer_id")
    val servicerId: String,
    val source: String = "android"
) {
    /**
     * Takes token, useContext false and source "android" from the defaults.
     */
    constructor(query: String, servicer: String) : this(phrase = query, servicerId = servicer)
}
