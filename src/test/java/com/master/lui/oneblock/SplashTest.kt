/*
 * Robolectric tests of the splash flow and of App.loadNative. Most tests start StubServer for a
 * country before the splash activity is built, then check the region flags on App, which are
 * static and so carry over from one test to the next. secondsToList steps the main looper one
 * second at a time until an activity is started, and requires that activity to be MainActivity.
 */
package com.master.lui.oneblock

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.time.Duration
import nativetemplates.CustomNativeAd
import nativetemplates.TemplateView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set either by secondsToList or by a test. It is stopped after every test so that the next
     * StubServer.start can bind the fixed port 18089 again.
     */
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        server?.stop(0)
    }

    /** Runs the splash against the stub server for [country] (none: no server) and returns the seconds until MainActivity starts. */
    private fun secondsToList(host: Host, country: String?): Int {
        // With a null country no server is started, so nothing listens on the port while the
        // splash runs.
        if (country != null) server = StubServer.start(country)
        Robolectric.buildActivity(splashActivity::class.java).setup()
        host.until { "0_splash" in host.events() }
        // Each pass runs the tasks that are due, checks for a started activity, then advances the
        // clock one second. A start that is due 7 s after "0_splash" is therefore found on the
        // eighth pass and returns 7, and 0 means the start needed no clock advance. After the 11
        // passes the helper gives up and throws.
        for (seconds in 0..10) {
            shadowOf(Looper.getMainLooper()).idle()
            val started = shadowOf(app).nextStartedActivity
            if (started != null) {
                // The started intent must name an explicit component, otherwise the !! throws.
                assertEquals(MainActivity::class.java.name, started.component!!.className)
                return seconds
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        throw AssertionError("MainActivity was not started")
    }

    @Test
    fun splashFromLauncherOpensListForRegion() {
        val host = Host()
        // This test goes through host.launch rather than secondsToList, so it starts the server
        // itself. stopServer stops it.
        server = StubServer.start("es")
        host.launch()
        assertTrue(App.isAdd && App.isEs)
        // Only the es flag may be set, along with isAdd.
        assertFalse(App.isRu || App.isPT || App.isCom || App.isDe)
        assertEquals(MainActivity::class.java, host.activity.javaClass)
    }

    @Test
    fun ruWaitsSevenSecondsForTheSplashAd() {
        val host = Host()
        assertEquals(7, secondsToList(host, "ru"))
        assertTrue(App.isAdd && App.isRu)
    }

    @Test
    fun otherCountryOrNoServerTurnsAdsOff() {
        assertEquals(0, secondsToList(Host(), "fr"))
        assertFalse(App.isAdd || App.isRu || App.isPT || App.isCom || App.isEs || App.isDe)
        // The server is stopped and the field cleared by hand, so stopServer doesn't stop it a
        // second time and the next run finds nothing on the port.
        server!!.stop(0)
        server = null
        // isAdd is forced true first, so the assertFalse below proves that the run without a
        // server cleared it.
        App.isAdd = true
        assertEquals(0, secondsToList(Host(), null))
        assertFalse(App.isAdd)
    }

    @Test
    fun loadNativeOutcomes() {
        val host = Host()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val posted = mutableListOf<Any?>()
        var custom: CustomNativeAd? = null

        App.loadNative(activity, R.string.nativ_splash, "click_off", "show_off") { custom = it }.observeForever { posted += it }
        host.until { posted.isNotEmpty() }
        // This first load posts one null and nothing else.
        assertEquals(listOf(null), posted)

        App.isAdd = true
        // This overload takes no string resource. Its ad reaches the test through the callback.
        App.loadNative(activity, "click_x", "show_x") { custom = it }.observeForever { posted += it }
        host.until { custom != null }
        // The size is still 1, so the second load posted nothing to its LiveData before its ad
        // arrived.
        assertEquals(1, posted.size)

        val template = TemplateView(activity)
        // The content view stays hidden until an ad is set.
        assertEquals(View.GONE, template.findViewById<View>(R.id.ad_content).visibility)
        template.setCustomNativeAd(custom!!)
        assertEquals(View.VISIBLE, template.findViewById<View>(R.id.ad_content).visibility)
        assertEquals(activity.getString(R.string.custom_ad_title), template.findViewById<TextView>(R.id.ad_headline).text.toString())
        template.findViewById<View>(R.id.ad_button).performClick()
        assertEquals(activity.getString(R.string.custom_ad_link), shadowOf(activity).nextStartedActivity.dataString)
        // Only the click name is recorded. The show name given to loadNative never appears here.
        assertEquals(listOf("click_x"), host.events())
    }
}
