/*
 * getMod records the add-on in localMod and returns a LiveData already holding it. setDownload
 * stores the chosen file, which is read back through the read-only download. Both live only in
 * memory and are lost when the ViewModel is cleared.
 */
package com.master.lui.oneblock

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.master.lui.oneblock.model.Download
import com.master.lui.oneblock.model.Mod

/** Shared by ModActivity and its fragments: the add-on shown and the file chosen for install. */
class ModViewModel(application: Application) : AndroidViewModel(application) {

    var localMod: Mod? = null

    private var selectedDownload: Download? = null

    val download: Download?
        get() = selectedDownload

    fun getMod(mod: Mod): LiveData<Mod> {
        localMod = mod
        return MutableLiveData(mod)
    }

    fun setDownload(download: Download) {
        selectedDownload = download
    }
}
