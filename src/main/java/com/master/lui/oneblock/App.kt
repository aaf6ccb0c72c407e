/*
 * Keeps process-wide ad state in the companion: the region flags, of which this code reads only
 * isAdd, and one cached interstitial. loadInter fills the interstitial slot when its load answers.
 * showInter takes that ad out once and ends in onDone on every path, so callers put their next
 * step there. loadNative returns a LiveData at once and posts the AdMob ad later; on a failed load
 * it hands onCustom a fallback CustomNativeAd instead. loadInter ignores isAdd, but showing and
 * native loading both check it.
 */
package com.master.lui.oneblock

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.yandex.metrica.YandexMetrica
import nativetemplates.CustomNativeAd

class App : Application() {

    companion object {
        /** Region flags, set by splashActivity from the traffic-distribution server's answer. */
        var isAdd = false
        var isRu = false
        var isPT = false
        var isCom = false
        var isEs = false
        var isDe = false

        /**
         * Holds at most one loaded ad. The load callback sets it, and a failed load or showInter
         * clears it, so each ad is shown once.
         */
        private var interstitial: InterstitialAd? = null

        fun loadInter(activity: Activity) {
            InterstitialAd.load(activity, activity.getString(R.string.inter), AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        interstitial = ad
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        interstitial = null
                    }
                })
        }

        /** Shows the loaded interstitial and calls onDone when it closes; with none loaded or ads off, calls onDone at once. */
        fun showInter(activity: Activity, onDone: () -> Unit) {
            val ad = interstitial
            if (ad == null || !isAdd) {
                onDone()
                return
            }
            // Cleared before showing, so a second call during this show gets onDone at once
            // instead of the same ad.
            interstitial = null
            // Set before show, so both dismissal and a failed show lead on to onDone.
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() = onDone()

                override fun onAdFailedToShowFullScreenContent(adError: AdError) = onDone()
            }
            ad.show(activity)
        }

        fun loadNative(context: Context, clickEvent: String, showEvent: String, onCustom: (CustomNativeAd) -> Unit) =
            loadNative(context, R.string.nativ_all, clickEvent, showEvent, onCustom)

        /**
         * Posts a loaded AdMob native ad, or null with ads off. When the load fails, nothing is
         * posted and onCustom gets the app's own fallback ad instead.
         */
        fun loadNative(context: Context, unitId: Int, clickEvent: String, showEvent: String, onCustom: (CustomNativeAd) -> Unit): LiveData<NativeAd?> {
            val result = MutableLiveData<NativeAd?>()
            // With ads off a value is still posted, so an observer gets one answer on both
            // branches.
            if (!isAdd) {
                result.postValue(null)
                return result
            }
            AdLoader.Builder(context, context.getString(unitId))
                .forNativeAd {
                    // The show event counts a finished load, before any view displays the ad.
                    YandexMetrica.reportEvent(showEvent)
                    result.postValue(it)
                }
                .withAdListener(object : AdListener() {
                    override fun onAdClicked() = YandexMetrica.reportEvent(clickEvent)

                    // The LiveData then gets no value. The fallback reuses clickEvent, which
                    // TemplateView reports when it is clicked.
                    override fun onAdFailedToLoad(error: LoadAdError) = onCustom(
                        CustomNativeAd(context.getString(R.string.custom_ad_title), context.getString(R.string.custom_ad_text),
                            context.getString(R.string.custom_ad_link), clickEvent))
                })
                .build()
                .loadAd(AdRequest.Builder().build())
            return result
        }
    }
}
