/*
 * Sends a transcription to a Gemini model through Firebase Vertex AI and returns the reply through
 * callbacks. generateText fills one instruction template and passes back the raw reply text.
 * generateRepairItems flattens a tree of taxonomy repair items into JSON for the system
 * instruction, fills a second template with the transcription, and parses the reply through
 * transformAiResults. Both run the request on a new IO coroutine, so callbacks arrive off the
 * calling thread.
 */
package com.lorrenix.proapp.helpers

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.vertexai.FirebaseVertexAI
import com.google.firebase.vertexai.type.Content
import com.google.firebase.vertexai.type.generationConfig
import com.lorrenix.proapp.entities.RepairItemAi
import com.lorrenix.proapp.entities.TaxonomyRepairItem
import com.lorrenix.proapp.entities.getPromptByName
import com.lorrenix.proapp.network.ServiceBuilder
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

object VertexHelper {

    private const val MODEL_NAME = "gemini-1.5-flash"
    /**
     * Insertion token in every template; String.replace substitutes every occurrence, so a
     * template holding it twice receives the value twice.
     */
    private const val PLACEHOLDER = "{{placeholder}}"

    /**
     * Fallback used when remote config has no "systemRepairItemsPrompt"; the placeholder receives
     * the flat item JSON from createJsonFromList.
     */
    private const val SYSTEM_REPAIR_ITEMS_INSTRUCTION = "This is the list of available repair items in json format $PLACEHOLDER. JSON fields are\n" +
            "- \"hasTax\": bool value that describes if the repair item has tax price\n" +
            "- \"taxonomyRepairItemId\": Int value that contains id of a taxonomy repair item id\n" +
            "- \"frequency\": Int value that describes how frequently this repair item is used in general.\n" +
            "- \"hasMaterial\": bool value that describes if the repair item has material price\n" +
            "- \"hasLabor\": bool value that describes if the repair item has labor price\n" +
            "- \"name\": string value that represents the name of the repair item\n" +
            "- \"repairItemId\": Int value that contains id of repair item\n" +
            "- \"synonyms\": Array of strings that are synonyms for the name of repair item\n" +
            "- \"children\": This filed is an array of repair items with the same fields as described above"

    /**
     * Public template meant to be passed as the instruction argument of generateText.
     */
    const val SINGLE_MODEL_SERIAL_NUMBER_INSTRUCTION =
        "Format this string: $PLACEHOLDER" +
            " by using only letters, numbers and special characters. Replace words representing numbers and special characters with numbers and special characters, all letters should be capitalized." +
            " If no formatting is needed print unchanged string without any additional explanations."

    /**
     * Fallback used when remote config lacks "mainRepairItemsPrompt". Prices are requested
     * multiplied by 100, so a spoken $55 should come back as 5500 in the material field.
     */
    private const val SINGLE_REPAIR_ITEMS_INSTRUCTION = "- This text contains repair items with quantity of items, material price, tax price and labor price: $PLACEHOLDER.\n" +
            "- For every repair item found in text, if it exist in provided json of available repair items, use information provided in json list.\n" +
            "- User can provide quantity/amount for a repair item. For example two door knobs.\n" +
            "- Repair item is found in text if:- it is exact match with json name or synonym of an item in provided repair items list (this condition should be checked first)" +
            "- or has Levenshtein distance of less than or equal 2 (this condition should be checked second). In this case return only one repair item with the lowest Levenshtein distance. If multiple items have the same Levenshtein distance return the first match.- If material price is not provided print out 0.\n" +
            "- Material price is price of an item. For example, if user said that Item A has price of $55, material price is $55\n" +
            "- If labor price is not provided print out 0.\n" +
            "- If tax is not provided print out 0.\n" +
            "- If amount or quantity of item is not provided print out 1\n" +
            "- Output should be valid json string without any additional explanations or comments.\n" +
            "- Every item found in provided text should match exactly one item in output json\n" +
            "- Total number of items in output json should match total number of items found in provided text\n" +
            "- Item in json array should have the following fields: \"name\" as String, \"amount\" as Int, \"material\" as Int multiplied by 100, \"labor\" as Int multiplied by 100, \"tax\" as Int multiplied by 100, \"repairItemId\" as Int and \"taxonomyRepairItemId\" as Int.\n" +
            "- If repair item name is not in the provided json list of repair items set \"repairItemId\" value to null and set \"taxonomyRepairItemId\" value to null as well."

    /**
     * Public template for generateText that asks only for punctuation and capitalization.
     */
    const val SINGLE_TEXT_FORMAT_INSTRUCTION = "Add punctuation and capitalization without quotation marks to this text $PLACEHOLDER. Do not explain anything."

    @JvmStatic
    fun generateText(transcription: String, instruction: String, callback: BasicVertexCallback) {
        // Temperature 0 with topK 1 makes the model take the most likely token at each step, so
        // the same prompt tends to give the same output.
        val config = generationConfig {
            temperature = 0.0f
            topK = 1
            topP = 1.0f
        }

        // A new model object is built on each call; nothing is cached between calls.
        val model = FirebaseVertexAI.instance.generativeModel(MODEL_NAME, generationConfig = config)

        val prompt = instruction.replace(PLACEHOLDER, transcription)

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = model.generateContent(prompt)

                print(response.text)

                response.text?.let { callback.onResult(it) }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log(prompt)
                FirebaseCrashlytics.getInstance().recordException(e)
                callback.onResult("")
            }
        }
    }

    @JvmStatic
    fun generateRepairItems(transcription: String, items: List<TaxonomyRepairItem>, callback: RepairItemProcessingCallback) {
        val config = generationConfig {
            temperature = 0.0f
            topK = 1
            topP = 1.0f
        }

        val itemsJson = createJsonFromList(items)

        // Each built-in template is overridden independently, so one prompt may come from config
        // while the other falls back.
        val aiPrompts = FirebaseRemoteConfigHelper.getAiPrompts()

        val systemRepairItemsInstruction: String = aiPrompts.getPromptByName("systemRepairItemsPrompt")?.prompt ?: SYSTEM_REPAIR_ITEMS_INSTRUCTION
        val systemPrompt = systemRepairItemsInstruction.replace(PLACEHOLDER, itemsJson)

        val model = FirebaseVertexAI.instance.generativeModel(
            modelName = MODEL_NAME,
            generationConfig = config,
            systemInstruction = Content.Builder().addText(systemPrompt).build(),
        )

        val mainRepairItemsInstruction: String = aiPrompts.getPromptByName("mainRepairItemsPrompt")?.prompt ?: SINGLE_REPAIR_ITEMS_INSTRUCTION
        val prompt = mainRepairItemsInstruction.replace(PLACEHOLDER, transcription)

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = model.generateContent(prompt)

                print(response.text)

                response.text?.let { transformAiResults(callback, it) }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log(prompt)
                FirebaseCrashlytics.getInstance().recordException(e)
                callback.onError()
            }
        }
    }

    /**
     * Parses the reply as a JSON array of RepairItemAi. A null or empty list goes to onError. An
     * IOException, which Moshi raises for malformed JSON, is logged together with the raw reply
     * and also ends in onError.
     */
    private fun transformAiResults(callback: RepairItemProcessingCallback, jsonRepairItems: String) {
        // Strip markdown code fences the model may wrap around the JSON
        val cleanJson = jsonRepairItems.replace("```json", "").replace("```", "")

        val moshi: Moshi = ServiceBuilder.getMoshi()

        try {
            // MutableList::class.java is java.util.List at runtime, so this type matches the
            // List<RepairItemAi> the adapter is declared with.
            val listType = Types.newParameterizedType(MutableList::class.java, RepairItemAi::class.java)
            val adapter: JsonAdapter<List<RepairItemAi>> = moshi.adapter(listType)

            val repairItems: List<RepairItemAi>? = adapter.fromJson(cleanJson)

            if (repairItems.isNullOrEmpty()) {
                callback.onError()
                return
            }

            callback.onResult(repairItems)
        } catch (e: IOException) {
            Timber.e(e)
            FirebaseCrashlytics.getInstance().log(jsonRepairItems)
            FirebaseCrashlytics.getInstance().recordException(e)
            callback.onError()
        }
    }

    /**
     * Serializes the whole tree as one flat JSON array with parent and children nulled, so each
     * item is written once with no nested copies and no parent links. For example, root A with
     * children B and C, where B has child D, gives [A, B, D, C]. Returns "" for empty input or a
     * serialization failure.
     */
    private fun createJsonFromList(items: List<TaxonomyRepairItem>): String {
        if (items.isEmpty()) {
            return ""
        }

        // toMutableList copies only the list. The items are the same objects the caller passed in,
        // so the parent and children cleared below are put back once serialized.
        val cleanList = items.toMutableList()
        flattenInPlace(cleanList)

        // Links are saved by index before clearing; the indexes still match in the finally block
        // because cleanList is not changed in between.
        val links = cleanList.map { it.parent to it.children }
        for (item in cleanList) {
            item.parent = null
            item.children = null
        }

        val moshi = ServiceBuilder.getMoshi()

        val type = Types.newParameterizedType(List::class.java, TaxonomyRepairItem::class.java)
        val adapter = moshi.adapter<List<TaxonomyRepairItem>>(type)

        try {
            val json = adapter.toJson(cleanList)
            Timber.d("JSON Output: $json")
            return json
        } catch (e: Exception) {
            Timber.e(e)
            return ""
        } finally {
            // Runs on success and failure alike, so the caller's tree has its links back once this
            // method returns.
            cleanList.forEachIndexed { i, item -> item.parent = links[i].first; item.children = links[i].second }
        }
    }

    /**
     * Replaces the list's contents with a depth-first preorder walk. It performs the same walk as
     * flatten but writes the result back into the given list.
     */
    private fun flattenInPlace(items: MutableList<TaxonomyRepairItem>) {
        val flattenedList = mutableListOf<TaxonomyRepairItem>()

        for (item in items) {
            flattenedList.add(item)
            item.children?.let { children ->
                flattenedList.addAll(flatten(children))
            }
        }

        items.clear()
        items.addAll(flattenedList)
    }

    /**
     * Recursive preorder: each item comes before its descendants, and all of them come before the
     * next sibling. A null children list ends the branch, and recursion depth equals tree depth.
     */
    private fun flatten(items: List<TaxonomyRepairItem>): List<TaxonomyRepairItem> {
        val flattenedList = mutableListOf<TaxonomyRepairItem>()

        for (item in items) {
            flattenedList.add(item)
            item.children?.let { children ->
                flattenedList.addAll(flatten(children))
            }
        }
        return flattenedList
    }

    /**
     * Receives the model reply text, or "" after a failed request.
     */
    interface BasicVertexCallback {
        fun onResult(result: String)
    }

    /**
     * onResult always gets a non-empty parsed list. onError covers a failed request, an
     * unparseable reply, and a null or empty list.
     */
    interface RepairItemProcessingCallback {
        fun onResult(repairItems: List<RepairItemAi>)

        fun onError()
    }
}
