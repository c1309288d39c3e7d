// Stand-in for Google's User Messaging Platform, which no registry here serves. There is no
// consent server: an update succeeds while the device is online, after which ads may be requested
// and privacy options are required, and fails with a network error while it is offline; each form
// logs that it was shown and reports its dismissal with no error.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.Log

private const val TAG = "UserMessagingPlatform"

private fun later(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

class ConsentInformation internal constructor() {
    enum class PrivacyOptionsRequirementStatus { UNKNOWN, REQUIRED }

    private var updated = false

    val privacyOptionsRequirementStatus
        get() = if (updated) PrivacyOptionsRequirementStatus.REQUIRED
        else PrivacyOptionsRequirementStatus.UNKNOWN

    fun canRequestAds() = updated

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: () -> Unit,
        onFailure: (FormError) -> Unit
    ) {
        Log.d(TAG, "consent info update")
        val connectivityManager = activity.getSystemService(ConnectivityManager::class.java)
        @Suppress("DEPRECATION")
        val online = connectivityManager.activeNetworkInfo?.isConnected == true
        later {
            updated = updated || online
            if (online) onSuccess() else onFailure(FormError(2, "Network error"))
        }
    }
}

object UserMessagingPlatform {
    /**
     * New per call; the real one is shared app-wide.
     */
    fun getConsentInformation(context: Context) = ConsentInformation()

    /**
     * Always shows; the real call shows only when consent is required.
     */
    fun loadAndShowConsentFormIfRequired(activity: Activity, onDismissed: (FormError?) -> Unit) =
        showForm("consent form", onDismissed)

    fun showPrivacyOptionsForm(activity: Activity, onDismissed: (FormError?) -> Unit) =
        showForm("privacy options form", onDismissed)

    private fun showForm(name: String, onDismissed: (FormError?) -> Unit) {
        Log.d(TAG, "$name shown")
        later { onDismissed(null) }
    }
}
