/*
 * Checks the list screen through Host: the catalogue with its ad slot, and favourite hearts stored
 * in DbProvider. It also checks surviving an early exit while an ad is pending, and whether
 * tapping a row goes through the ad dialog for the region flags set. heart reads which mipmap a
 * row's icon came from.
 */
package com.master.lui.oneblock

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.master.lui.oneblock.model.Mod
import com.master.lui.oneblock.ui.mods.ModActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ModsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Catalogue order; row(i) shows titles[i].
     */
    private val titles = listOf("Floating Island Survival", "Stone Tower Adventure", "Lucky Block Pack")

    private fun Host.openList() = launch(Intent(app, MainActivity::class.java))

    private fun Host.row(position: Int) = activity.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(position)

    private fun Host.heart(position: Int) = shadowOf(row(position).findViewById<ImageView>(R.id.itemFav).drawable).createdFromResId

    @Test
    fun listShowsCatalogueWithAdSlotFirst() {
        val host = Host()
        host.openList()
        assertTrue(titles.all { it in host.screen() })
        assertTrue("Updated " in host.screen())
        assertEquals(View.GONE, host.activity.findViewById<View>(R.id.progressBar).visibility)
        // Only the first row shows the native ad slot.
        assertEquals(View.VISIBLE, host.row(0).findViewById<View>(R.id.nativeAd).visibility)
        assertEquals(View.GONE, host.row(1).findViewById<View>(R.id.nativeAd).visibility)
        host.openList()
        // After a second open of the list there is still only one 1_list event.
        assertEquals(1, host.events().count { it == "1_list" })
    }

    @Test
    fun heartStoresAndRemovesFavourite() {
        val host = Host()
        host.openList()
        assertEquals(R.mipmap.fav_empty, host.heart(1))
        host.row(1).findViewById<View>(R.id.itemFav).performClick()
        // A fresh DbProvider reads the same database file, which shows the click reached disk.
        assertEquals(setOf(titles[1]), DbProvider(app).favourites())
        // Reopening rebuilds the list from disk, so the heart shows the stored state.
        host.openList()
        assertEquals(R.mipmap.fav, host.heart(1))
        assertEquals(R.mipmap.fav_empty, host.heart(0))
        host.row(1).findViewById<View>(R.id.itemFav).performClick()
        assertEquals(emptySet<String>(), DbProvider(app).favourites())
    }

    /** Closed before the list's ad answers, and before the open dialog's ad answers. */
    @Test
    fun leavingBeforeAnAdAnswersDoesNotCrash() {
        // An activity destroyed right after start; the idle then runs its late posts, which must
        // not crash.
        Robolectric.buildActivity(MainActivity::class.java).create().start().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        val host = Host()
        App.isAdd = true
        host.openList()
        // Skipping settle leaves the dialog's ad unanswered when leave runs.
        host.tap(titles[0], settleAfter = false)
        host.leave()
    }

    private fun Host.openedMod() = (activity as ModActivity).intent.getSerializableExtra("item") as Mod

    @Test
    fun openGoesThroughAdDialogInsideRegionCombination() {
        val host = Host()
        App.isAdd = true
        App.isRu = true
        host.openList()
        host.tap(titles[1])
        // Still on the list: the tap opened the dialog, and Install leaves it.
        assertTrue(host.activity is MainActivity)
        host.tap("Install")
        assertEquals(titles[1], host.openedMod().title)
        assertEquals(1, host.events().count { it == "2_dialog" })
    }

    @Test
    fun openOutsideRegionCombinationGoesStraight() {
        val host = Host()
        App.isAdd = true
        // isDe with isAdd is outside the combination, so the tap opens the add-on at once.
        App.isDe = true
        host.openList()
        host.tap(titles[2])
        assertEquals(titles[2], host.openedMod().title)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }
}
