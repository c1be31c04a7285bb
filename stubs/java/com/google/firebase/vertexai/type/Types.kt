// Stand-in for Firebase Vertex AI's types (firebase-vertexai is not served). Content.Builder has
// addText, the name the app's Kotlin calls (the real Kotlin name is text()).
package com.google.firebase.vertexai.type

class Content internal constructor(internal val text: String) {
    class Builder {
        private val texts = mutableListOf<String>()

        fun addText(text: String): Builder = apply { texts += text }

        fun build(): Content = Content(texts.joinToString("\n"))
    }
}

class GenerateContentResponse internal constructor(val text: String?)

class GenerationConfig internal constructor(val temperature: Float?, val topK: Int?, val topP: Float?) {
    class Builder {
        @JvmField var temperature: Float? = null
        @JvmField var topK: Int? = null
        @JvmField var topP: Float? = null

        fun build(): GenerationConfig = GenerationConfig(temperature, topK, topP)
    }
}

fun generationConfig(init: GenerationConfig.Builder.() -> Unit): GenerationConfig =
    GenerationConfig.Builder().apply(init).build()
