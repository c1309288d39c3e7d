// Stand-in for Google Mobile Ads' interstitials (see ../MobileAds.kt): a load answers with a blank
// ad while the device is online and fails with a network error while it is offline; showing the ad
// logs the show and reports at once that it was dismissed.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.TAG
import com.google.android.gms.ads.later

class InterstitialAd private constructor(private val adUnitId: String) {
    val responseInfo = ResponseInfo(null)
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        Log.d(TAG, "interstitial $adUnitId shown")
        // Called before show returns; the real ad calls it only once the user closes it.
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            Log.d(TAG, "interstitial $adUnitId loads an ad")
            val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
            @Suppress("DEPRECATION")
            val online = connectivityManager.activeNetworkInfo?.isConnected == true
            later {
                if (online) callback.onAdLoaded(InterstitialAd(adUnitId))
                else callback.onAdFailedToLoad(LoadAdError(2, "Network error"))
            }
        }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
