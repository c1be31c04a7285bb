package com.lorrenix.proapp.helpers

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.lorrenix.proapp.entities.AiPrompt
import com.lorrenix.proapp.prefs.ProPrefs
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * Values are read and parsed again from Remote Config on every call, with no caching.
 */
object FirebaseRemoteConfigHelper {

    fun getAiPrompts(): List<AiPrompt> {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // The json is returned as string
        val jsonString = remoteConfig.getString("ai_prompts")
        // Creation of the moshi object
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        // We convert the string json in a list of AiPrompt objects
        val listType = Types.newParameterizedType(List::class.java, AiPrompt::class.java)
        val jsonAdapter: JsonAdapter<List<AiPrompt>> = moshi.adapter(listType)
        // A JSON null yields an empty list. Malformed JSON throws here, because this method has no
        // catch.
        return jsonAdapter.fromJson(jsonString) ?: emptyList()
    }

    private fun getAiServicersIds(): List<Int> {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val jsonString = remoteConfig.getString("ai_servicers")
        // Any element that is not an integer makes the whole result empty.
        return try {
            // We convert the json string in an array
            // Ex: "[ 1, 2, 3]" ——> [1, 2, 3]
            jsonString.removeSurrounding("[", "]")
                .split(",")
                .map { it.trim().toInt() }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Method to access to the aiPrompts by name
    fun getAiPromptByName(name: String): AiPrompt? {
        // Returns the first prompt whose name matches, or null if none does.
        return getAiPrompts().find { it.name == name }
    }

    // Method to validate if current user is allowed to use AI
    fun isSpeechAiEnabled(): Boolean {
        // To check if the user is in the list
        // Getting the servicer list from firebase "ai_servicers" key
        val servicerIds = getAiServicersIds()
        // Because a parse failure also yields an empty list, a malformed ai_servicers value grants
        // access to everyone.
        if (servicerIds.isEmpty()) {
            return true // empty list ——> all the servicers have access
        }
        // currentId (int) —> get from the ProPrefs
        // we validate if the currentId is inside the servicer list
        val currentId = ProPrefs.getTechnicianId()
        return servicerIds.contains(currentId)
    }
}
