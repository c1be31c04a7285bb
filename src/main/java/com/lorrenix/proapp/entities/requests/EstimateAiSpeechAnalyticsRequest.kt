/*
 * Bundles one estimate's speech analytics, namely source, prompt version, typed input,
 * transcription, AI repair items and submitted data, all as strings.
 */
package com.lorrenix.proapp.entities.requests

import java.io.Serializable

class EstimateAiSpeechAnalyticsRequest(
    private val dispatchEstimateId: Int,
    private val source: String,
    private val repairItemsPromptVersion: String,
    private val aiTextInputData: String,
    private val transcription: String,
    private val aiRepairItemData: String,
    private val submittedData: String
): Serializable
