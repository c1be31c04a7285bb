/*
 * Starts a media session for a confirmation number through a background network call. Callers use
 * enqueueWork, which puts the number into an Intent extra. onHandleWork later reads that extra on
 * a worker thread, executes the request synchronously and logs I/O failures.
 */
package com.lorrenix.proapp.services

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import com.lorrenix.proapp.network.ServiceBuilder

import java.io.IOException

import timber.log.Timber

/**
 * Service that starts Media Session
 */
class EstimateMediaSessionService : JobIntentService() {
    companion object {
        /**
         * JobIntentService identifies this service's queued work by this ID, so it must stay the
         * same across enqueues.
         */
        private const val JOB_ID = 1002

        /**
         * Enqueues work to this JobIntentService
         *
         * @param context
         * @param confirmationNumber Confirmation number the media session is started for
         *
         */
        fun enqueueWork(context: Context, confirmationNumber: String) {
            val work = Intent()
            work.putExtra(
                "confirmation_number",
                confirmationNumber
            )
            enqueueWork(context, EstimateMediaSessionService::class.java, JOB_ID, work)
        }
    }

    override fun onHandleWork(intent: Intent) {
        try {
            val confirmationNumber = intent.getStringExtra("confirmation_number")

            // execute() blocks until the response arrives, which onHandleWork allows because it
            // runs off the main thread.
            ServiceBuilder.getEstimateWS().startMediaSession(
                confirmationNumber
            ).execute()

        } catch (e: IOException) {
            Timber.e(e)
        }
    }
}
