/*
 * Spellcheck feedback body whose request id and selected phrase Moshi writes under snake_case
 * keys.
 */
package com.lorrenix.proapp.entities.requests

import com.squareup.moshi.Json

data class SpellcheckFeedbackRequest(
    val token: String = "YOUR_SPELLCHECK_TOKEN",
    @Json(name = "request_id")
    val requestId: String,
    @Json(name = "selected_phrase")
    val selectedPhrase: String
) {
    /**
     * Leaves token at its default.
     */
    constructor(id: String, phrase: String) : this(requestId = id, selectedPhrase = phrase)
}
