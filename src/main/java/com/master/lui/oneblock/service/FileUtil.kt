/*
 * getFile only builds filesDir/mods/fileName; callers must create the mods folder before writing.
 */
package com.master.lui.oneblock.service

import android.content.Context
import java.io.File

/** Where downloaded add-on files live (res/xml/provider_paths shares this folder). */
object FileUtil {
    fun getFile(context: Context, fileName: String) = File(File(context.filesDir, "mods"), fileName)
}
