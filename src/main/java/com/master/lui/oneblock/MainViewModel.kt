/*
 * Produces the list screen's data off the main thread: each call starts its own thread, returns a
 * fresh LiveData at once and posts one value when done. checkTds makes one HTTP request for its
 * redirect target. getMods joins the bundled catalogue with DbProvider's stored titles.
 */
package com.master.lui.oneblock

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.master.lui.oneblock.model.Download
import com.master.lui.oneblock.model.Image
import com.master.lui.oneblock.model.Mod
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray

class MainViewModel(application: Application) : AndroidViewModel(application) {

    val dbProvider = DbProvider(application)

    /** Posts the Location that url redirects to, or "" when there is no answer or no redirect. */
    fun checkTds(url: String): LiveData<String> {
        val location = MutableLiveData<String>()
        thread {
            location.postValue(
                try {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    // With redirects not followed, the header read is the first response's own
                    // Location.
                    connection.instanceFollowRedirects = false
                    try {
                        // A response that is not a redirect, such as a 200, has no Location and so
                        // posts an empty string.
                        connection.getHeaderField("Location") ?: ""
                    } finally {
                        connection.disconnect()
                    }
                } catch (e: IOException) {
                    ""
                }
            )
        }
        return location
    }

    /** Posts the catalogue from assets/mods.json, each add-on marked as a favourite when it is stored. */
    fun getMods(): LiveData<ArrayList<Mod>> {
        val mods = MutableLiveData<ArrayList<Mod>>()
        thread {
            val json = getApplication<Application>().assets.open("mods.json").bufferedReader().use { it.readText() }
            val favourites = dbProvider.favourites()
            val array = JSONArray(json)
            // Example: an entry with two image strings and one download object becomes a Mod with
            // two Image and one Download. Every key read is required, since the JSON getters throw
            // on a missing one.
            mods.postValue((0 until array.length()).mapTo(ArrayList()) { i ->
                val item = array.getJSONObject(i)
                val images = item.getJSONArray("images")
                val downloads = item.getJSONArray("downloads")
                Mod(
                    item.getString("title"), item.getString("image"), item.getString("text"),
                    (0 until images.length()).mapTo(ArrayList()) { Image(images.getString(it)) },
                    (0 until downloads.length()).mapTo(ArrayList()) {
                        val download = downloads.getJSONObject(it)
                        Download(download.getString("title"), download.getString("fileName"))
                    },
                    item.getString("title") in favourites
                )
            })
        }
        return mods
    }
}
