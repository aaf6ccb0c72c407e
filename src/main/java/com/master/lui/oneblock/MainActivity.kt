/*
 * Sets activity_main as the content. showProgress and hideProgress look progressBarLayout up on
 * every call, so they work only after onCreate has set the layout.
 */
package com.master.lui.oneblock

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

/** Hosts ModsFragment (named in activity_main) under a progress overlay. */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    fun showProgress() {
        findViewById<View>(R.id.progressBarLayout).visibility = View.VISIBLE
    }

    fun hideProgress() {
        findViewById<View>(R.id.progressBarLayout).visibility = View.GONE
    }
}
