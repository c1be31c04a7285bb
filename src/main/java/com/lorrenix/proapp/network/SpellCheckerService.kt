/*
 * Declares a Retrofit API with two POST endpoints: one sends a spellcheck request body and returns
 * suggestions, the other posts feedback and returns a response message. Each returns an unexecuted
 * Call, so callers choose synchronous or asynchronous execution.
 */
package com.lorrenix.proapp.network

import com.lorrenix.proapp.entities.requests.SpellcheckFeedbackRequest
import com.lorrenix.proapp.entities.requests.SpellcheckRequest
import com.lorrenix.proapp.entities.responses.ResponseMessage
import com.lorrenix.proapp.entities.responses.SpellcheckResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface SpellCheckerService {
        /**
         * Get spellcheck suggestions
         */
        @POST("spellcheck")
        fun getSpellcheckSuggestions(@Body spellcheckRequest: SpellcheckRequest): Call<SpellcheckResponse>

        /**
         * Send spellcheck feedback
         */
        @POST("spellcheck_feedback")
        fun sendSpellcheckFeedback(@Body feedbackRequest: SpellcheckFeedbackRequest): Call<ResponseMessage>
}
