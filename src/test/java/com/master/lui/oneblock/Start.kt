/*
 * Prints each screen of the app as it runs against the stub server: once after launch, and once
 * after each tap. The server is stopped in the finally block, so a failing tap doesn't leave port
 * 18089 bound.
 */
package com.master.lui.oneblock

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * The app's start, with Robolectric as the host; left out of the plain test run. Run from the
 * project's root:  mvn -q test -Dtest=Start -Dstart="ru,Floating Island Survival,Install,Next,Download Mod"
 * The first word is the region the stub server answers with; each further one is tapped in turn.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // With no property the run uses "ru" and makes no taps, because the first word is only the
        // region.
        val words = System.getProperty("start", "ru").split(",")
        // A device here has no other app: an intent for one fails as it would there.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val server = StubServer.start(words[0])
        try {
            val host = Host(print = true)
            host.launch()
            println(host.screen())
            for (word in words.drop(1)) {
                println("> tap $word")
                host.tap(word)
                println(host.screen())
            }
        } finally {
            server.stop(0)
        }
    }
}
