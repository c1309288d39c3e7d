// Stand-in for Google Mobile Ads, which no registry here serves: there is no ad network, so it
// only logs what it is asked to do and answers on the main looper. Only the members the app calls.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View

internal const val TAG = "MobileAds"

internal fun later(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}

class AdapterStatus(val description: String, val latency: Int)

class InitializationStatus(val adapterStatusMap: Map<String, AdapterStatus>)

object MobileAds {
    fun initialize(context: Context, listener: (InitializationStatus) -> Unit) {
        Log.d(TAG, "initialize")
        later { listener(InitializationStatus(emptyMap())) }
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        const val FULL_WIDTH = -1
    }
}

open class AdError(val code: Int, val message: String) {
    override fun toString() = "AdError(code=$code, message=$message)"
}

class LoadAdError(code: Int, message: String) : AdError(code, message)

class ResponseInfo(val mediationAdapterClassName: String?)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

/** A grey box across the width, of the ad size's height in dp (the app asks only for FULL_WIDTH). */
class AdView(context: Context) : View(context) {
    var adUnitId = ""
    var adSize: AdSize? = null
        private set

    init {
        setBackgroundColor(Color.LTGRAY)
    }

    /**
     * Can be set again here; the real AdView throws on a second call.
     */
    fun setAdSize(size: AdSize) {
        adSize = size
    }

    fun loadAd(request: AdRequest) {
        Log.d(TAG, "banner $adUnitId loads an ad")
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = adSize ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (size.height * resources.displayMetrics.density).toInt())
    }
}
