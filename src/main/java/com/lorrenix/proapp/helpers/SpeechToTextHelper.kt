/*
 * Creates a platform recognizer and routes its final result or error to a single replaceable
 * callback. setupSpeechRecognizer must run before startListening, stopListening or
 * cancelListening, since each does nothing while the recognizer is null. destroy releases the
 * recognizer and sets it back to null, so a new setup is needed afterwards. Partial results and
 * the other listener events are ignored.
 */
package com.lorrenix.proapp.helpers

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Wraps the platform SpeechRecognizer. Results and errors reach the callback on the main thread.
 */
class SpeechToTextHelper(private val activity: Activity) {

    private var recognizer: SpeechRecognizer? = null
    /**
     * The listener reads this at each event, so a callback set after setup still receives the
     * outcome; with none set, results are dropped.
     */
    private var callback: SpeechCallback? = null

    interface SpeechCallback {
        fun onSpeechRecognized(text: String)
        fun onError(errorCode: Int)
    }

    /**
     * Must run on the main thread.
     */
    fun setupSpeechRecognizer() {
        recognizer = SpeechRecognizer.createSpeechRecognizer(activity)
        recognizer?.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                // Only the first hypothesis is used; a missing bundle, a missing list or an empty
                // list is reported as ERROR_NO_MATCH.
                val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                if (text != null) callback?.onSpeechRecognized(text)
                else callback?.onError(SpeechRecognizer.ERROR_NO_MATCH)
            }

            override fun onError(error: Int) {
                callback?.onError(error)
            }

            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
    }

    fun setSpeechCallback(callback: SpeechCallback) {
        this.callback = callback
    }

    fun hasAudioPermission(): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * The result is not awaited; the caller starts listening on the next tap.
     */
    fun requestAudioPermission() {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), RC_RECORD_AUDIO)
    }

    fun startListening() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // FREE_FORM asks for dictation-style recognition; no language extra is set, so the
        // recognizer's default language applies.
        recognizer?.startListening(intent)
    }

    /**
     * The outcome arrives later through the callback.
     */
    fun stopListening() {
        recognizer?.stopListening()
    }

    fun cancelListening() {
        recognizer?.cancel()
    }

    fun destroy() {
        recognizer?.destroy()
        recognizer = null
    }

    companion object {
        /**
         * The request code an activity's permission-result callback would receive for this
         * request.
         */
        private const val RC_RECORD_AUDIO = 300

        /**
         * A null context counts as unavailable and never reaches the platform check.
         */
        fun isSpeechRecognizerAvailable(context: Context?): Boolean =
            context != null && SpeechRecognizer.isRecognitionAvailable(context)
    }
}
