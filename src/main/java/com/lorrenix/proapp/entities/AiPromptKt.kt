@file:JvmName("AiPromptKt")

package com.lorrenix.proapp.entities

/**
 * Returns the first prompt whose name matches exactly, or null, and ignores any later duplicates.
 */
fun List<AiPrompt>.getPromptByName(name: String) = this.firstOrNull { it.name == name }
