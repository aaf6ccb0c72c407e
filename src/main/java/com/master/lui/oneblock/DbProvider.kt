/*
 * Stores favourite titles in one table keyed by title. insert keeps a title once, delete drops it,
 * and favourites reads every row into a set that MainViewModel matches against catalogue titles.
 */
package com.master.lui.oneblock

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.master.lui.oneblock.model.Mod

/** The favourite add-ons, kept by title. */
class DbProvider(context: Context) : SQLiteOpenHelper(context, "favourites.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE favourites (title TEXT PRIMARY KEY)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun insert(mod: Mod) {
        // CONFLICT_IGNORE makes a second insert of the same title a no-op instead of an error.
        writableDatabase.insertWithOnConflict("favourites", null, ContentValues().apply { put("title", mod.title) }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun delete(mod: Mod) {
        writableDatabase.delete("favourites", "title = ?", arrayOf(mod.title))
    }

    fun favourites(): Set<String> =
        readableDatabase.query("favourites", arrayOf("title"), null, null, null, null, null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toSet()
        }
}
