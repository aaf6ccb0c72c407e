/*
 * Shows one mod passed in the launch intent: it asks the activity-scoped ModViewModel to load it,
 * and on each result puts a new ModFragment1 into content_frame and hides the progress layout.
 * Download requests store the chosen mod and position, show the progress layout and start
 * DownloadService with both as extras. The progress layout grows and shrinks with 200 ms scale
 * animations, and showProgress and hideProgress check its current visibility first.
 */
package com.master.lui.oneblock.ui.mods

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.master.lui.oneblock.BaseViewModelFactory
import com.master.lui.oneblock.ModViewModel
import com.master.lui.oneblock.R
import com.master.lui.oneblock.model.Mod
import com.master.lui.oneblock.service.DownloadService

class ModActivity : AppCompatActivity() {

    companion object {
        /**
         * Uses request code 500, so the caller gets the outcome in onActivityResult. The mod
         * travels as a Serializable extra under "item", which onCreate reads back.
         */
        fun showActivity(context: AppCompatActivity, mod: Mod) {
            val intent = Intent(context, ModActivity::class.java)
            intent.putExtra("item", mod)
            context.startActivityForResult(intent, 500)
        }
    }

    /**
     * ModFragment1 asks the provider of this same activity for the same class, so both get one
     * shared ModViewModel instance.
     */
    val viewModel by lazy {
        ViewModelProviders.of(this, BaseViewModelFactory { ModViewModel(application) }).get(
            ModViewModel::class.java)
    }

    /**
     * Set only by the two-argument startDownload. selectPosition starts at 0, so calling
     * startDownload(item) first sends position 0.
     */
    var selectMod: Mod? = null
    var selectPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mod)
        // The cast throws if the activity was started without a Mod under "item".
        val mod = intent.getSerializableExtra("item") as Mod
        findViewById<TextView>(R.id.itemTitle).text = mod.title

        // The progress layout is hidden here directly, with no animation, once the first result
        // arrives.
        viewModel.getMod(mod).observeForever {
            setModFragment(ModFragment1())
            findViewById<LinearLayout>(R.id.progressBarLayout)?.visibility = View.GONE
        }
    }

    fun startDownload(mod: Mod, position: Int) {
        selectPosition = position
        selectMod = mod
        startDownload(mod)
    }

    /**
     * The position comes from selectPosition, not from a parameter, so it is whatever the last
     * two-argument call stored.
     */
    fun startDownload(item: Mod) {
        val progressBarLayout = findViewById<LinearLayout>(R.id.progressBarLayout)
        showView(progressBarLayout)
        val service = Intent(this, DownloadService::class.java)
        service.putExtra("mod", item)
        service.putExtra("position", selectPosition)
        startService(service)
    }

    fun showProgress() {
        // Runs only from GONE, so repeated calls do not restart the grow animation.
        if (findViewById<LinearLayout>(R.id.progressBarLayout).visibility == View.GONE) {
            val progressBarLayout = findViewById<LinearLayout>(R.id.progressBarLayout)
            showView(progressBarLayout)
        }
    }

    fun hideProgress() {
        // The view stays VISIBLE until hideView's animation ends, so a second call within those
        // 200 ms starts the shrink again.
        if (findViewById<LinearLayout>(R.id.progressBarLayout).visibility == View.VISIBLE) {
            val progressBarLayout = findViewById<LinearLayout>(R.id.progressBarLayout)
            hideView(progressBarLayout)
        }
    }

    fun showView(view: View) {
        view.visibility = View.VISIBLE
        // Scales from 0 to full size around the view's own centre (pivots 0.5, 0.5). fillAfter
        // keeps the final scale once the animation stops.
        val scale = ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f)
        scale.duration = 200
        scale.fillAfter = true
        scale.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {}

            override fun onAnimationRepeat(animation: Animation?) {}
        })
        view.startAnimation(scale)
    }

    fun hideView(view: View) {
        // Mirror of showView, shrinking from full size to 0.
        val scale = ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f)
        scale.duration = 200
        scale.fillAfter = true
        scale.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                // Hidden only once the shrink animation has finished
                view.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })
        view.startAnimation(scale)
    }

    fun setModFragment(fragment: Fragment) {
        // commitAllowingStateLoss lets the replace run even after the activity has saved its
        // state, as when a view-model result arrives in the background. The change may then be
        // lost on restore.
        supportFragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss()
    }
}
