// Stand-in for Firebase Analytics, which no registry here serves: events are written to the log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        Log.d("FirebaseAnalytics", "event $name $params")
    }

    companion object {
        /**
         * A new object per call; the real getInstance gives one shared instance.
         */
        fun getInstance(context: Context) = FirebaseAnalytics()
    }
}
