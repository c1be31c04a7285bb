/*
 * Pairs a transcription with a list of AI repair items.
 */
package com.lorrenix.proapp.entities.requests

import com.lorrenix.proapp.entities.RepairItemAi
import java.io.Serializable

/**
 * Java serialization needs each RepairItemAi to be Serializable.
 */
class EstimateSpeechVertexData(
    private val transcription: String,
    private val aiRepairItemList: List<RepairItemAi>
): Serializable
