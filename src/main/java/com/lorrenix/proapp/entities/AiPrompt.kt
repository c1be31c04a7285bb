/*
 * Holds a prompt text labelled by name and version, which is looked up by name.
 */
package com.lorrenix.proapp.entities

data class AiPrompt(
    val name: String,
    val version: String,
    val prompt: String
)
