/*
 * Pairs one question id with the text entered for it.
 */
package com.lorrenix.proapp.entities.requests

import java.io.Serializable

class EstimateAiSpeechTextInput(
    private val questionId: Int,
    private val input: String
): Serializable
