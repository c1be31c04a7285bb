/*
 * Shows a bottom sheet that records speech, shows the elapsed time and hands the recognized text
 * to a callback before closing. onStart checks the RECORD_AUDIO permission and, once granted,
 * setupUI builds the speech helper, the handler and the tick runnable. The main button toggles
 * between start and stop through its selected state. A recognition result and an error both
 * dismiss the sheet, and onDestroy ends the tick chain.
 */
package com.lorrenix.proapp.dialogs

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lorrenix.proapp.R
import com.lorrenix.proapp.helpers.SpeechToTextHelper
import com.lorrenix.proapp.helpers.SuperToast
import com.lorrenix.proapp.utils.StringUtil
import com.lorrenix.proapp.utils.Util

/**
 * The callback is the only route by which recognized text leaves the sheet.
 */
class SmartVoiceDialog(private val callback: SmartVoiceCallback) : BottomSheetDialogFragment() {

    private var handler: Handler? = null
    private var tvTitle: TextView? = null
    private var tvRecordTime: TextView? = null
    private var lavMainButton: LottieAnimationView? = null
    private var tvActionMessage: TextView? = null
    private var tvPoweredBy: TextView? = null
    /**
     * Wall-clock milliseconds at the start of recording; each tick subtracts it from the current
     * time.
     */
    private var recordStartTime = 0L
    /**
     * Last elapsed time written to the label, so setTimeIndicator can refuse to move backwards.
     */
    private var previousTime = 0L
    /**
     * Gates the tick runnable: set true in startRecording and cleared in onDestroy.
     */
    private var isRecording = false
    private var timeIndicatorRunnable: Runnable? = null
    private var speechToTextHelper: SpeechToTextHelper? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set before the dialog is built, which is why this happens in
        // onCreate.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_smart_voice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.dsv_close).setOnClickListener {
            // The helper is still null when the permission step has not set it up.
            speechToTextHelper?.cancelListening()
            dismiss()
        }

        tvTitle = view.findViewById(R.id.dsv_title)
        tvRecordTime = view.findViewById(R.id.dsv_record_time)

        lavMainButton = view.findViewById(R.id.dsv_main_button)
        lavMainButton!!.setOnClickListener { onMainButtonClicked() }

        tvActionMessage = view.findViewById(R.id.dsv_action_message)
        tvPoweredBy = view.findViewById(R.id.dsv_powered_by)
    }

    override fun onStart() {
        super.onStart()
        // onStart runs each time the sheet becomes visible, so with permission held setupUI runs
        // again and builds a new helper and handler.
        requestAllPermissions()
    }

    private fun requestAllPermissions() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            setupUI()
            return
        }
        // The answer arrives in onRequestPermissionsResult under RC_PERMISSIONS.
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), RC_PERMISSIONS)
    }

    private fun setupUI() {
        Util.applySmartVoiceGradient(tvTitle)
        Util.applySmartVoiceGradient(tvPoweredBy)
        setupSpeechHelper()

        // Handler() binds to the calling thread's Looper, which is the UI thread here, so ticks
        // may touch views.
        handler = Handler()
        // Refreshes the elapsed time label and reschedules itself while recording
        timeIndicatorRunnable = Runnable {
            if (!isRecording) return@Runnable
            // Example: a start at 10000 and a tick at 12350 give 2350 ms.
            setTimeIndicator(System.currentTimeMillis() - recordStartTime, true)
            // Ticks run every 100 ms, but the label only changes about once a second because of
            // the division below.
            handler!!.postDelayed(timeIndicatorRunnable!!, UPDATE_INTERVAL)
        }
    }

    private fun setTimeIndicator(elapsedTime: Long, increaseOnly: Boolean) {
        // With increaseOnly set, the label only moves forward. A repeated or earlier time leaves it
        // untouched.
        if (increaseOnly && previousTime >= elapsedTime) return

        previousTime = elapsedTime
        // Integer division drops the milliseconds: 2350 / 1000 = 2, so formatSeconds gets 2.
        tvRecordTime!!.text = StringUtil.formatSeconds((elapsedTime / 1000).toInt(), false)
    }

    private fun setupSpeechHelper() {
        speechToTextHelper = SpeechToTextHelper(requireActivity())
        speechToTextHelper!!.setupSpeechRecognizer()
        speechToTextHelper!!.setSpeechCallback(object : SpeechToTextHelper.SpeechCallback {
            override fun onSpeechRecognized(text: String) {
                // The text goes to the caller before dismiss tears the sheet down.
                callback.onTextRecognized(text)
                lavMainButton!!.pauseAnimation()
                dismiss()
            }

            override fun onError(errorCode: Int) {
                lavMainButton!!.pauseAnimation()
                toastAndDismiss(R.string.error_estimate_speech, R.style.ToastWarning)
            }
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Other request codes, and the empty result array that a cancelled request yields, return
        // without calling setupUI.
        if (requestCode == RC_PERMISSIONS && grantResults.size == 1) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                toastAndDismiss(R.string.error_record_audio_permission_not_granted, R.style.ToastError)
                return
            }
        } else {
            return
        }
        setupUI()
    }

    private fun onMainButtonClicked() {
        // The view's selected flag holds the toggle state, so no separate field is needed.
        if (lavMainButton!!.isSelected) {
            stopAndSaveRecording()
            return
        }
        lavMainButton!!.isSelected = true
        startRecording()
    }

    private fun startRecording() {
        tvActionMessage!!.setText(R.string.tap_to_stop_recording_and_save)
        lavMainButton!!.playAnimation()
        speechToTextHelper!!.startListening()
        recordStartTime = System.currentTimeMillis()
        isRecording = true
        // The first tick comes one interval after the start, and each later tick is posted by the
        // runnable itself.
        handler!!.postDelayed(timeIndicatorRunnable!!, UPDATE_INTERVAL)
    }

    private fun stopAndSaveRecording() {
        // Only the pending tick is removed, and isRecording is left as it is.
        handler?.removeCallbacks(timeIndicatorRunnable!!)

        tvActionMessage!!.setText(R.string.tap_to_start)
        lavMainButton!!.pauseAnimation()
        // Stopping leads to onSpeechRecognized or onError, and both of them dismiss the sheet.
        speechToTextHelper!!.stopListening()
    }


    override fun onDestroy() {
        // Covers a close, an error or a result while recording: the tick chain stops with the
        // sheet.
        isRecording = false
        // If permission was never granted, handler is null and the safe call skips the whole call,
        // argument included, so the runnable's !! is never evaluated.
        handler?.removeCallbacks(timeIndicatorRunnable!!)
        super.onDestroy()
    }

    private fun toastAndDismiss(messageRes: Int, toastLevel: Int) {
        SuperToast.show(context, messageRes, toastLevel)
        dismiss()
    }

    interface SmartVoiceCallback {
        fun onTextRecognized(text: String)
    }

    companion object {
        const val TAG: String = "SmartVoiceDialog"
        /**
         * Tick period in milliseconds.
         */
        private const val UPDATE_INTERVAL: Long = 100
        private const val RC_PERMISSIONS = 200

        fun newInstance(callback: SmartVoiceCallback): SmartVoiceDialog {
            return SmartVoiceDialog(callback)
        }
    }
}
