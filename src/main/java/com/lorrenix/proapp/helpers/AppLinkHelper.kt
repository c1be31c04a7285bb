/*
 * Routes an incoming deep link either to a screen inside the app or to an outside browser.
 * handleDeepLinkIntent is the entry point. If a link's host starts with the shortener host named
 * in the manifest meta-data, an HTTPS request resolves it first, and the Location header of the
 * reply supplies the real link. Any other link is routed at once. Routing depends on login state:
 * handleScenarios maps path prefixes and the action query parameter to HomeActivity extras, while
 * handleNoLoginScenario offers only the login screen or the browser. Each start helper finishes
 * the calling activity after launching the next one.
 */
package com.lorrenix.proapp.helpers

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.lorrenix.proapp.ProApp
import com.lorrenix.proapp.R
import com.lorrenix.proapp.activities.HomeActivity
import com.lorrenix.proapp.activities.LoginActivity
import com.lorrenix.proapp.prefs.ProPrefs
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber
import java.io.IOException
import java.io.Serializable

object AppLinkHelper {

    /**
     * This is the key of the manifest meta-data entry whose string value is the host prefix
     * checked in handleDeepLinkIntent.
     */
    const val ShortenerHostName = "SHORTENER_HOST_NAME"
    /**
     * The Action values are written to the app_link_action extra that HomeActivity receives.
     */
    const val ActionOpenDispatchDetails = "app_link_action_open_dispatch_details"
    const val ActionNone = "app_link_action_none"
    const val ActionOpenJobRequest = "app_link_action_open_job_request"
    const val ActionSetAppointmentTime = "app_link_action_set_appointment_time"
    const val ActionCreateEstimate = "app_link_action_create_estimate"
    const val ActionUploadMedia = "app_link_action_upload_media"

    /**
     * The NoLogin values are compared against the link's action query parameter in
     * handleScenarios.
     */
    const val NoLoginActionEstimateCreation = "estimate_creation"
    const val NoLoginActionJobDetailsView = "servicer_view_job_details"
    const val NoLoginSetAppointmentTime = "set_appointment_time"
    const val NoLoginActionMediaUpload = "media_upload"

    /**
     * Returns true whenever the intent carries data, even if routing happens later in a network
     * callback or starts nothing; false means the intent had no link.
     */
    @JvmStatic
    fun handleDeepLinkIntent(activity: Activity, intent: Intent): Boolean {
        val deepLink = intent.data
        if (deepLink != null) {
            //Based on the URI found in manifest I am checking if it is the URI of our shortener service
            val applicationInfo = ProApp.getContext().packageManager.getApplicationInfo(
                ProApp.getContext().packageName,
                PackageManager.GET_META_DATA
            )
            val shortenerHost = applicationInfo.metaData.getString(ShortenerHostName)
            //If deepLinkHost == Host (shortenerHost) from manifest then is a shortener URL and we proceed to check where it redirects to
            if (deepLink.host!!.startsWith(shortenerHost.toString())) {
                val url = deepLink.toString()
                // This call returns at once, and routing continues later on an OkHttp worker
                // thread.
                redirectUrl(activity, url)
            } else {
                if (ProPrefs.isLoggedIn()) {
                    handleScenarios(activity, deepLink)
                } else {
                    handleNoLoginScenario(activity, deepLink)
                }
            }
            return true
        }
        return false
    }

    /**
     * Path prefixes are tested in order and the first match wins; a path that matches none opens
     * the link in a browser. This runs on the main thread from handleDeepLinkIntent, or on an
     * OkHttp thread after a shortener redirect.
     */
    fun handleScenarios(activity: Activity, deepLink: Uri) {
        var confNumber: String?
        if (deepLink.path!!.startsWith("/servicer-admin/redirect")
            || deepLink.path!!.startsWith("/servicer-job/redirect")
        ) {
            confNumber = deepLink.getQueryParameter("confNumber")
            // confirmationNumber overrides confNumber when both are present; for example,
            // ?confNumber=A&confirmationNumber=B yields B.
            if (deepLink.getQueryParameter("confirmationNumber") != null) {
                confNumber = deepLink.getQueryParameter("confirmationNumber")
            }
            val action = deepLink
                .getQueryParameter("action")
            // If neither confirmation parameter is present, nothing is started and the current
            // activity stays open.
            if (confNumber != null) {
                if (action != null) {
                    // Maps the web action name to an app action; an unknown action falls back to
                    // dispatch details, the same as a missing action.
                    when (action) {
                        NoLoginSetAppointmentTime -> startHomeActivity(
                            activity,
                            confNumber,
                            ActionSetAppointmentTime,
                        )
                        NoLoginActionMediaUpload -> startHomeActivity(
                            activity,
                            confNumber,
                            ActionUploadMedia,
                        )
                        NoLoginActionJobDetailsView -> {
                            // This action still requires a confirmation number, but only the
                            // job-request id is passed on; if the id is missing, null is sent.
                            val jobRequestId = deepLink.getQueryParameter("job-request")
                            startHomeActivityForJobRequest(activity, jobRequestId?.toInt())
                        }
                        NoLoginActionEstimateCreation -> startHomeActivity(
                            activity,
                            confNumber,
                            ActionCreateEstimate,
                        )
                        else -> startHomeActivity(
                            activity,
                            confNumber,
                            ActionOpenDispatchDetails,
                        )
                    }
                } else {
                    startHomeActivity(
                        activity,
                        confNumber,
                        ActionOpenDispatchDetails,
                    )
                }
            }
        } else if (deepLink.path!!.startsWith("/servicer-admin/dispatches/")) {
            // The confirmation number is the last path segment; for example,
            // /servicer-admin/dispatches/12345 gives 12345.
            confNumber = deepLink.lastPathSegment
            if (confNumber != null) {
                startHomeActivity(
                    activity,
                    confNumber,
                    ActionOpenDispatchDetails,
                )
            }
        } else if (deepLink.path!!.startsWith("/servicer-admin/create-estimate/")) {
            // As above, the last segment is the number; for example,
            // /servicer-admin/create-estimate/777 opens estimate creation for 777.
            confNumber = deepLink.lastPathSegment
            startHomeActivity(
                activity,
                confNumber,
                ActionCreateEstimate,
            )
        } else if (deepLink.path!!.startsWith("/servicer-job/servicer-job-request/")) {
            // Here the id comes from the query string; for example, ?job-request=42 opens job
            // request 42.
            val jobRequestId = deepLink.getQueryParameter("job-request")
            startHomeActivityForJobRequest(
                activity,
                jobRequestId?.toInt()
            )
        } else if (deepLink.path!!.startsWith("/login") || deepLink.path!! == "") {
            //redirect to default home screen
            startHomeActivity(
                activity,
                null,
                ActionNone
            )
        } else {
            // Any path not handled above leaves the app for a browser.
            startDefaultBrowserActivity(activity, deepLink)
        }
    }

    fun handleNoLoginScenario(activity: Activity, deepLink: Uri) {
        // Logged-out users reach the login screen only from paths under /login/; because of the
        // trailing slash, /login by itself goes to the browser.
        if (deepLink.path!!.startsWith("/login/")) {
            startLoginActivity(activity)
        } else {
            startDefaultBrowserActivity(activity, deepLink)
        }
    }

    private fun redirectUrl(activity: Activity, url: String) {
        // Redirects must not be followed, because if OkHttp followed them it would return the
        // final page and the Location header carrying the target link would be lost.
        val client = OkHttpClient.Builder()
            .followRedirects(false)
            .build()
        // An http link is upgraded to https before the request is sent.
        val httpsUrl = convertToHttps(url)
        val request: Request = Request.Builder().url(httpsUrl).build()
        // enqueue runs the call off the main thread, and both callbacks run on an OkHttp worker
        // thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handleShortenerFail(activity)
            }

            override fun onResponse(call: Call, response: Response) {
                // Any response without a Location header, whatever its status, counts as a failed
                // shortener lookup.
                val locationUrl = response.header("Location")
                if (locationUrl != null) {
                    Timber.d("redirectUrl - %s", locationUrl)
                    val deepLinkUri = Uri.parse(locationUrl)
                    // Login state is read again here, when the response arrives, not when the link
                    // came in.
                    if (ProPrefs.isLoggedIn()) {
                        handleScenarios(activity, deepLinkUri)
                    } else {
                        handleNoLoginScenario(activity, deepLinkUri)
                    }
                } else {
                    handleShortenerFail(activity)
                }
            }
        })
    }

    private fun convertToHttps(url: String): String {
        val uri = Uri.parse(url)
        val convertedUrl: String
        // Only the scheme changes; the host, path and query stay the same. A link with https or
        // any other scheme is returned unchanged.
        if (uri.scheme == "http") {
            val uriBuilder = uri.buildUpon()
            uriBuilder.scheme("https")
            convertedUrl = uriBuilder.toString()
        } else {
            convertedUrl = url
        }
        return convertedUrl
    }

    fun handleShortenerFail(activity: Activity) {
        // This is reached from the OkHttp thread, so the toast and finish are posted to the UI
        // thread.
        activity.runOnUiThread {
            SuperToast.show(
                activity,
                activity.getString(R.string.error_deep_link),
                R.style.ToastError
            )
            activity.finish()
        }
    }

    private fun startHomeActivity(
        activity: Activity,
        confirmationNumber: String?,
        appLinkAction: String?,
    ) {
        val intent = Intent(activity, HomeActivity::class.java)
        // Both extras are always put, even when null, so HomeActivity finds each key present with
        // a null value; the /login route relies on this for the confirmation number.
        intent.putExtra("confirmation_number", confirmationNumber)
        intent.putExtra("app_link_action", appLinkAction)
        activity.startActivity(intent)
        activity.finish()
    }

    private fun startHomeActivityForJobRequest(
        activity: Activity,
        jobRequestId: Int?,
    ) {
        val intent = Intent(activity, HomeActivity::class.java)
        // The cast selects the Serializable putExtra overload so that a null id can be stored; a
        // non-null Int is boxed.
        intent.putExtra("job_request_id", jobRequestId as Serializable?)
        intent.putExtra("app_link_action", ActionOpenJobRequest)
        activity.startActivity(intent)
        activity.finish()
    }

    private fun startLoginActivity(activity: Activity) {
        activity.startActivity(Intent(activity, LoginActivity::class.java))
        activity.finish()
    }

    private fun startDefaultBrowserActivity(activity: Activity, deepLink: Uri) {
        // Below API level S, the plain VIEW intent is started as is, and the system picks the
        // handler.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, deepLink))
            activity.finish()
        } else {
            // From API level S on, a fixed browser package is tried first, then any app that can
            // view the link, then an error toast if nothing resolves; the activity finishes in
            // every case.
            var intent = Intent(Intent.ACTION_VIEW, deepLink)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setPackage("com.android.chrome")
            val pm = activity.packageManager
            // MATCH_DEFAULT_ONLY limits the query to activities that accept an implicit start, so
            // an empty result means startActivity would find no target.
            var results = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            if (results.size > 0) {
                activity.startActivity(intent)
            } else {
                intent = Intent(Intent.ACTION_VIEW, deepLink)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                results = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                if (results.isNotEmpty()) {
                    activity.startActivity(intent)
                } else {
                    // The toast is posted to the UI thread because this code can run on the OkHttp
                    // thread after a shortener redirect.
                    activity.runOnUiThread {
                        SuperToast.show(
                            activity,
                            R.string.error_open_url_in_browser,
                            R.style.ToastError
                        )
                    }
                }
            }
            activity.finish()
        }
    }

}
