// Stand-in for Firebase Vertex AI (not served; answers come from a Gemini model). Answers are
// computed from the prompt: tidied dictation, a serial/model number, or repair items as JSON.
package com.google.firebase.vertexai

import com.google.firebase.vertexai.type.Content
import com.google.firebase.vertexai.type.GenerateContentResponse
import com.google.firebase.vertexai.type.GenerationConfig
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class FirebaseVertexAI private constructor() {

    fun generativeModel(
        modelName: String,
        generationConfig: GenerationConfig? = null,
        systemInstruction: Content? = null,
    ): GenerativeModel = GenerativeModel(modelName, generationConfig, systemInstruction)

    companion object {
        @JvmStatic
        val instance = FirebaseVertexAI()
    }
}

class GenerativeModel internal constructor(
    val modelName: String,
    val generationConfig: GenerationConfig?,
    private val systemInstruction: Content?,
) {

    /**
     * A system instruction means the repair-items prompt, whose instruction holds the taxonomy
     * JSON. Otherwise a prompt about special characters is the serial/model prompt, and any other
     * one the punctuation prompt. The dictation is read from where the app's prompts put it.
     */
    suspend fun generateContent(prompt: String): GenerateContentResponse {
        val text = when {
            systemInstruction != null ->
                repairItems(jsonArrayIn(systemInstruction.text), between(prompt, "price: ", ".\n"))
            "special characters" in prompt -> serial(between(prompt, "string: ", " by using"))
            else -> tidy(between(prompt, "this text ", ". Do not explain"))
        }
        return GenerateContentResponse(text)
    }

    private fun between(prompt: String, start: String, end: String): String {
        val from = prompt.indexOf(start).let { if (it < 0) 0 else it + start.length }
        val to = prompt.indexOf(end, from).let { if (it < 0) prompt.length else it }
        return prompt.substring(from, to).trim()
    }

    /** Capital first letter, "i" as "I", single spaces and a full stop at the end. */
    private fun tidy(text: String): String {
        val sentence = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
            .joinToString(" ") { if (it == "i") "I" else it }
            .replaceFirstChar { it.uppercaseChar() }
        return if (sentence.isEmpty() || sentence.last() in ".?!") sentence else "$sentence."
    }

    /** Number words become digits; other words keep their letters and digits, upper-cased. */
    private fun serial(text: String): String = text.split(Regex("\\s+")).joinToString("") { word ->
        NUMBERS.indexOf(word.lowercase()).takeIf { it >= 0 }?.toString()
            ?: word.filter { it.isLetterOrDigit() }.uppercase()
    }

    /**
     * Every taxonomy entry whose name or a synonym occurs in the dictation, with the amount said
     * just before it (1 if none) and no prices. A name said only within a longer name that was
     * said (the group "Pump" in "pump motor repair") is not an item of its own.
     */
    private fun repairItems(taxonomy: JSONArray, dictation: String): String {
        val said = dictation.lowercase()
        val items = List(taxonomy.length()) { taxonomy.getJSONObject(it) }
        val found = items.map { item ->
            val synonyms = item.optJSONArray("synonyms")
            (listOf(item.optString("name")) + List(synonyms?.length() ?: 0) { synonyms!!.optString(it) })
                .filter { it.isNotBlank() }
                .flatMap { name -> Regex(Regex.escape(name.lowercase())).findAll(said).map { it.range }.toList() }
        }
        val result = JSONArray()
        items.forEachIndexed { i, item ->
            val at = found[i].filter { range ->
                found.none { other -> other.any { it != range && it.first <= range.first && it.last >= range.last } }
            }.minOfOrNull { it.first } ?: return@forEachIndexed
            result.put(JSONObject()
                .put("name", item.optString("name"))
                .put("amount", amountBefore(said, at))
                .put("material", 0)
                .put("labor", 0)
                .put("tax", 0)
                .put("repairItemId", item.opt("repairItemId") ?: JSONObject.NULL)
                .put("taxonomyRepairItemId", item.opt("taxonomyRepairItemId") ?: JSONObject.NULL))
        }
        return result.toString()
    }

    private fun amountBefore(said: String, at: Int): Int {
        val word = said.substring(0, at).trim().substringAfterLast(' ')
        return word.toIntOrNull() ?: NUMBERS.indexOf(word).takeIf { it > 0 } ?: 1
    }

    /** The first JSON array in the text; none gives an empty one. */
    private fun jsonArrayIn(text: String): JSONArray =
        runCatching { JSONTokener(text.substring(text.indexOf('['))).nextValue() as JSONArray }
            .getOrDefault(JSONArray())

    private companion object {
        val NUMBERS = listOf("zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine")
    }
}
