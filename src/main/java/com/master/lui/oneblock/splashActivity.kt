/*
 * Splash screen that asks MainViewModel to resolve a location from the tds URL and sets App's
 * region and ad flags from the result. It then starts loading an interstitial and, when ads are
 * enabled, loads and shows an app-open ad. Dismissing it, failing to show it or failing to load it
 * all lead to init. For the ru and pt flags, init waits up to seven seconds for a native ad and
 * shows it with a Next button. Otherwise init shows an interstitial and moves on to MainActivity.
 * The shared handler and runnable carry the timeout, and onDestroy cancels it.
 */
package com.master.lui.oneblock

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.yandex.metrica.YandexMetrica
import nativetemplates.TemplateView

class splashActivity : AppCompatActivity() {
    /**
     * Created on first access through a factory that builds MainViewModel with the application.
     */
    val viewModel: MainViewModel by lazy { ViewModelProviders.of(this, BaseViewModelFactory { MainViewModel(application) })[MainViewModel::class.java] }

    /**
     * The no-argument Handler uses the looper of the creating thread, the main thread here.
     */
    val handler = Handler()

    /**
     * Timeout path: opens MainActivity, asks for an interstitial with an empty callback, then
     * closes the splash.
     */
    val runnable = Runnable {
        startActivity(Intent(this, MainActivity::class.java))
        App.showInter(this) {

        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val tds = getString(R.string.tds_url)
        // observeForever is not tied to the lifecycle, so the destroyed check stops late results
        // from touching a finished activity.
        viewModel.checkTds(tds).observeForever { location ->
            if (isDestroyed) return@observeForever
            YandexMetrica.reportEvent("0_splash")
            Log.e("tr", "location $location")
            App.isAdd = true
            if (location.contains("https://www.google.ru/")) {
                App.isRu = true
            } else if (location.contains("https://www.google.pt/")) {
                App.isPT = true
            } else if (location.contains("https://www.google.com/")) {
                App.isCom = true
            } else if (location.contains("https://www.google.es/")) {
                App.isEs = true
            } else if (location.contains("https://www.google.de/")) {
                App.isDe = true
            } else {
                App.isAdd = false
            }
            // The interstitial load starts whether or not ads are enabled.
            App.loadInter(this)
            if (App.isAdd) {
                val request = AdRequest.Builder().build()
                // Requests a portrait app-open ad. Dismissal, failure to show and failure to load
                // each call init, so the splash continues in every outcome.
                AppOpenAd.load(this, resources.getString(R.string.open), request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, object : AppOpenAd.AppOpenAdLoadCallback() {
                    override fun onAdLoaded(ad: AppOpenAd) {
                        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                init()
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                init()
                            }
                        }
                        ad.show(this@splashActivity)
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        init()
                    }
                })

            } else {
                init()
            }
        }
    }


    fun init() {
        if (App.isRu || App.isPT) {
            // A 7000 ms fallback: if no native ad arrives first, the runnable opens MainActivity.
            handler.postDelayed(runnable, 7000)
            App.loadNative(this, R.string.nativ_splash, "click_splash", "show_splash") {

            }.observeForever {
                if (isDestroyed) return@observeForever
                // A null value is ignored and the timer keeps running. A real ad cancels the
                // timer, so leaving then needs a tap on Next.
                if (it != null) {
                    findViewById<TemplateView>(R.id.nativeAd).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.layoutLoading).visibility = View.GONE
                    handler.removeCallbacks(runnable)
                    findViewById<TemplateView>(R.id.nativeAd)?.setNativeAd(
                            it
                    )
                    findViewById<TextView>(R.id.buttonNext).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.buttonNext).setOnClickListener {
                        startActivity(Intent(this, MainActivity::class.java))
                        App.showInter(this) {

                        }
                        finish()
                    }
                }
            }
        } else {
            // Navigation happens inside the interstitial callback, so MainActivity opens only once
            // App.showInter invokes it.
            App.showInter(this) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Cancels a pending timeout so it cannot open MainActivity after the splash is gone.
        handler.removeCallbacks(runnable)
        super.onDestroy()
    }
}
