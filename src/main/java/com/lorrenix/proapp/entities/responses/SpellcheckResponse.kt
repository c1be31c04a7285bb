/*
 * Holds a spellcheck reply that Moshi decodes from snake_case JSON keys: a request id, a
 * suggestion flag, and up to three suggestions, each with a frequency and a score.
 */
package com.lorrenix.proapp.entities.responses

import com.squareup.moshi.Json

data class SpellcheckResponse(
    @Json(name = "request_id") val requestId: String?,
    @Json(name = "has_suggestion") private val hasSuggestion: Boolean,
    @Json(name = "suggestion_1") val suggestion1: String?,
    @Json(name = "frequency_1") val frequency1: Int?,
    @Json(name = "score_1") val score1: Double?,
    @Json(name = "suggestion_2") val suggestion2: String?,
    @Json(name = "frequency_2") val frequency2: Int?,
    @Json(name = "score_2") val score2: Double?,
    @Json(name = "suggestion_3") val suggestion3: String?,
    @Json(name = "frequency_3") val frequency3: Int?,
    @Json(name = "score_3") val score3: Double?

    ) {
    /**
     * The flag is a private constructor property, so callers can read it only through this method.
     */
    fun hasSuggestion(): Boolean = hasSuggestion
}
