/*
 * Walks the add-on screens with Host: opening details from the list, fetching a file through
 * DownloadService from a StubServer, handing the installed file to another app, and the rating
 * prompt. Helpers open screens through taps and read state from views and from the activity's
 * ModViewModel. Region flags are set after Host(), because its init clears them.
 */
package com.master.lui.oneblock

import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.master.lui.oneblock.service.FileUtil
import com.master.lui.oneblock.ui.FragmentImage
import com.master.lui.oneblock.ui.mods.ModActivity
import com.master.lui.oneblock.ui.mods.ModFragment3
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class ModTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started only by the tests that need it, and stopped after each test with no grace period.
     */
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        server?.stop(0)
    }

    /** From the list (no region: through the ad dialog) to the add-on's details. */
    private fun Host.openMod(title: String) {
        launch(Intent(app, MainActivity::class.java))
        tap(title)
        tap("Install")
    }

    /**
     * Only the rows currently laid out as children, in display order.
     */
    private fun Host.rows() = activity.findViewById<RecyclerView>(R.id.recyclerDownloads).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * The activity-scoped instance, the same one the activity's fragments get.
     */
    private fun Host.viewModel() = ViewModelProvider(activity as ModActivity).get(ModViewModel::class.java)

    /** The install screen of the first file of Floating Island Survival, already on disk. */
    private fun Host.openInstallScreen() {
        // Writing the file first makes its row read Done, so tapping Next and then Done reaches
        // the install screen without a download.
        FileUtil.getFile(app, "floating_island.mcworld").apply { parentFile!!.mkdirs() }.writeText("map")
        openMod("Floating Island Survival")
        tap("Next")
        tap("Done")
    }

    @Test
    fun detailsShowModAndNextGoesThroughDialogForCom() {
        val host = Host()
        App.isAdd = true
        App.isCom = true
        host.openMod("Lucky Block Pack")
        assertEquals("Lucky Block Pack", host.activity.findViewById<TextView>(R.id.itemTitle).text.toString())
        assertEquals(View.GONE, host.activity.findViewById<View>(R.id.progressBarLayout).visibility)
        assertTrue("Break a lucky block" in host.activity.findViewById<TextView>(R.id.itemDescription).text.toString())
        assertEquals(2, host.activity.findViewById<RecyclerView>(R.id.viewPager).adapter!!.itemCount)
        host.tap("Next")
        // With isAdd and isCom set, Next opens one dialog before the files list.
        assertEquals(1, host.dialogs().size)
        host.tap("Continue")
        assertTrue("Lucky Block textures" in host.screen())
    }

    @Test
    fun downloadFetchesTheTappedRowsFile() {
        server = StubServer.start("fr")
        val host = Host()
        // The pre-written file marks the first row Done and lets the last check prove the download
        // left it untouched.
        FileUtil.getFile(app, "lucky_blocks.mcaddon").apply { parentFile!!.mkdirs() }.writeText("on disk")
        host.openMod("Lucky Block Pack")
        host.tap("Next")
        val texts = host.rows().map { it.findViewById<TextView>(R.id.item_text_download).text.toString() }
        assertEquals(listOf("Done", "Download Mod"), texts)
        host.rows()[1].findViewById<View>(R.id.item_download).performClick()
        // settle runs the started DownloadService and waits out its worker thread.
        host.settle()
        val file = FileUtil.getFile(app, "lucky_blocks_textures.mcpack")
        // The fetched bytes must equal the stub file exactly.
        assertArrayEquals(File("stubs/files/lucky_blocks_textures.mcpack").readBytes(), file.readBytes())
        assertEquals("on disk", FileUtil.getFile(app, "lucky_blocks.mcaddon").readText())
        assertTrue(host.viewModel().download!!.run { fileName == file.name && download })
        assertTrue(host.activity.findViewById<View>(R.id.buttonInstall).isShown)
        // Once the download is done, no progress receiver is still registered.
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction("message_progress") })
    }

    @Test
    fun installShowsModPicturesAndHandsFileToAnotherAppOrShowsError() {
        val host = Host()
        host.openInstallScreen()
        val screen = (host.activity as ModActivity).supportFragmentManager.fragments.filterIsInstance<ModFragment3>().single()
        val pages = screen.childFragmentManager.fragments.filterIsInstance<FragmentImage>().map { it.requireArguments().getString("name") }
        // Pages take their addresses in catalogue order.
        assertEquals(listOf("file:///android_asset/images/island.png", "file:///android_asset/images/tower.png"), pages)
        host.tap("Rate")
        host.tap("Install")
        // The install intent names another app's job, so Host records it instead of launching it.
        val intent = host.outside.single()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.master.lui.oneblock.provider/mods/floating_island.mcworld", intent.dataString)
        assertEquals("application/mcworld", intent.type)
        // The read grant lets the receiving app open the content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // From here on, an intent that no activity resolves throws in startActivity, which the app
        // answers with its error dialog.
        shadowOf(app).checkActivities(true)
        // Back before the error dialog's ad answers.
        host.tap("Install", settleAfter = false)
        assertTrue("No app on this device can open this file" in host.screen())
        host.leave()
        assertTrue(host.activity is MainActivity)
    }

    /** Back before an ad's answer comes, on the details and download screens. */
    @Test
    fun leavingBeforeAnAdAnswersDoesNotCrash() {
        val host = Host()
        App.isAdd = true
        App.isCom = true
        host.openMod("Lucky Block Pack")
        host.tap("Next", settleAfter = false)
        host.leave()
        // With isCom off, Next switches fragments without the dialog.
        App.isCom = false
        host.openMod("Lucky Block Pack")
        host.tap("Next", settleAfter = false)
        (host.activity as ModActivity).supportFragmentManager.executePendingTransactions()
        host.leave()
        assertTrue(host.activity is MainActivity)
    }

    private fun Host.rate(stars: Float) {
        // Sets the stars on the dialog's bar directly, then submits them.
        dialogs().last().findViewById<RatingBar>(R.id.rating_bar).rating = stars
        tap("Rate")
    }

    @Test
    fun ratingPromptStopsAtFourStars() {
        val host = Host()
        host.openInstallScreen()
        host.rate(3f)
        // Three stars closes the prompt and opens nothing outside the app.
        assertTrue(host.dialogs().isEmpty() && host.outside.isEmpty())
        // "Back" is a view's text here, not the Back key.
        host.tap("Back")
        host.openInstallScreen()
        host.rate(4f)
        // Four stars opens the store page and turns the prompt's preference off, so the third pass
        // shows no dialog.
        assertEquals("market://details?id=com.master.lui.oneblock", host.outside.single().dataString)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_rate_key", true))
        host.tap("Back")
        host.openInstallScreen()
        assertTrue(host.dialogs().isEmpty())
    }
}
