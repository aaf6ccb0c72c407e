/*
 * Drives the app's screens in tests through Robolectric controllers kept as a stack. launch, leave
 * and tap change the stack or the screen, then call settle. settle advances the main looper's
 * clock, serves what the app started, and waits until the screen text and worker threads are
 * quiet. until runs only posts already due, for waiting on one condition. Tests name views by
 * their shown text.
 */
package com.master.lui.oneblock

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/**
 * Plays Android's part for the app under Robolectric: starts the activities and services it
 * starts, runs the main looper with its delayed posts, and destroys what finish() closes.
 */
class Host(private val print: Boolean = false) {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The top controller is last; activity throws when this list is empty.
     */
    private val activities = mutableListOf<ActivityController<out Activity>>()

    /** Intents the app started that name no class of its own (another app's job). */
    val outside = mutableListOf<Intent>()

    val activity: Activity get() = activities.last().get()

    init {
        // App's region flags outlive a test in Robolectric's sandbox; a new process starts with none set.
        App.isAdd = false
        App.isRu = false
        App.isPT = false
        App.isCom = false
        App.isEs = false
        App.isDe = false
    }

    fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) {
        // The intent must name a class, so implicit intents cannot be launched here.
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // The old top is stopped but not destroyed, so leave or a finish can restart it later.
        activities.lastOrNull()?.pause()?.stop()
        activities += Robolectric.buildActivity(type, intent).setup()
        settle()
    }

    /** Closes the top screen at once, before the main looper runs what is already posted to it (an ad's late answer). */
    fun leave() {
        activity.finish()
        // Taken off the stack by hand, because settle notices finishing activities only after
        // idling the looper.
        activities.removeAt(activities.lastIndex).pause().stop().destroy()
        activities.lastOrNull()?.restart()?.resume()
        settle()
    }

    /** Runs until the screen has been still for half a second, with at least 8 s of the app's clock gone by. */
    fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        var shown = ""
        var stillSince = System.currentTimeMillis()
        // After 30 s of wall time the loop ends with no error, leaving any unsettled state to the
        // test's assertions.
        val deadline = stillSince + 30_000
        var ticks = 0L
        while (System.currentTimeMillis() < deadline) {
            // Moves the looper's clock 100 ms and runs what falls due, so delayed posts and timers
            // fire.
            looper.idleFor(Duration.ofMillis(100))
            ticks++
            Thread.sleep(5)
            // At most one started service and one started activity are taken per tick. The
            // service's start runs synchronously here.
            shadowOf(app).nextStartedService?.let { startService(it) }
            shadowOf(app).nextStartedActivity?.let { intent ->
                if (intent.component?.packageName != app.packageName) {
                    outside += intent
                } else {
                    if (print) println(screen())
                    // launch settles on its own, so this settle ends here.
                    return launch(intent)
                }
            }
            val top = activities.lastOrNull()
            // If the top called finish(), it is removed and destroyed, and the one below is then
            // restarted and resumed.
            activities.removeAll { controller ->
                controller.get().isFinishing.also { if (it) controller.pause().stop().destroy() }
            }
            if (top != activities.lastOrNull()) activities.lastOrNull()?.restart()?.resume()
            val now = screen()
            // The app's background work runs on kotlin.concurrent.thread's unnamed threads.
            val working = Thread.getAllStackTraces().keys.any { it.name.matches(Regex("Thread-\\d+")) }
            // Any change of text, or any live worker, resets the quiet timer.
            if (now != shown || working) {
                shown = now
                stillSince = System.currentTimeMillis()
            } else if (ticks >= 80 && System.currentTimeMillis() - stillSince > 500) {
                return
            }
        }
    }

    /** Runs the main looper, without moving its clock, until [condition] holds. */
    fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // After 10 s of wall time this throws with the screen's text attached.
            check(System.currentTimeMillis() < deadline) { "timed out\n" + screen() }
            // Only posts already due run, so delayed ones stay pending however long this waits.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The analytics events reported so far. */
    fun events(): List<String> = ShadowLog.getLogsForTag("YandexMetrica").map { it.msg }

    private fun startService(intent: Intent) {
        val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
        Robolectric.buildService(type, intent).create().startCommand(0, 1)
    }

    /** The current activity's showing dialogs, the top one last. */
    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing && ownerOf(it) == activity }

    private fun ownerOf(dialog: Dialog): Context? {
        var context: Context? = dialog.context
        // Unwraps context wrappers down to the Activity, so a dialog built on a wrapped activity
        // context still counts as that activity's.
        while (context is ContextWrapper && context !is Activity) context = context.baseContext
        return context
    }

    /** The screen's activity and its visible texts, dialogs included. */
    fun screen(): String = buildString {
        // buildString is inline, so this return leaves screen itself.
        if (activities.isEmpty()) return "(no activity)"
        append("== ").append(activity.javaClass.simpleName).append('\n')
        texts(activity.window.decorView).forEach { append("  ").append(it).append('\n') }
        for (dialog in dialogs()) {
            append("  -- dialog\n")
            texts(dialog.window!!.decorView).forEach { append("    ").append(it).append('\n') }
        }
    }

    /** Taps the first visible view of the top window showing [text], or its clickable parent; "back" presses Back. */
    fun tap(text: String, settleAfter: Boolean = true) {
        if (text == "back") {
            // Lowercase back presses Back on the top dialog, or else on the activity. "Back" with
            // a capital is looked up as text like any other.
            dialogs().lastOrNull()?.onBackPressed() ?: activity.onBackPressed()
        } else {
            val top = (dialogs().lastOrNull()?.window ?: activity.window).decorView
            var view: View? = find(top, text) ?: throw AssertionError("no view shows \"$text\"\n" + screen())
            // Climbs from the matched view, often a plain TextView, to its first clickable
            // ancestor, such as a list row.
            while (view != null && !view.isClickable) view = view.parent as? View
            view?.performClick() ?: throw AssertionError("\"$text\" is not on anything tappable")
        }
        if (settleAfter) settle()
    }

    private fun find(view: View, text: String): View? = when {
        // isShown is false when this view or any ancestor is hidden, so hidden subtrees are
        // skipped whole.
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        // Blank texts are left out, so empty labels do not change what settle compares.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
