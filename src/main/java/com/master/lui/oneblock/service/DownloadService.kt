/*
 * onStartCommand picks the file by index from the Mod extra and hands fetch to a new thread, which
 * stops the service when it ends. fetch streams the response to disk and calls publish after each
 * chunk. On an IOException it deletes the partial file and logs, so listeners get no final 100.
 */
package com.master.lui.oneblock.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.master.lui.oneblock.R
import com.master.lui.oneblock.model.Mod
import java.io.IOException
import java.net.URL
import kotlin.concurrent.thread

/**
 * Fetches the file at "position" of the add-on under "mod" from the server_url setting into
 * FileUtil's folder, broadcasting "message_progress" with a ProgressDownload as it goes, the last at 100.
 */
class DownloadService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val mod = intent?.getSerializableExtra("mod") as Mod
        // A missing position extra picks the first file.
        val fileName = mod.downloads[intent.getIntExtra("position", 0)].fileName
        thread {
            fetch(fileName)
            // stopSelf(startId) ends the service only when no later start came in, so a newer
            // download keeps it from stopping.
            stopSelf(startId)
        }
        // Not sticky: a killed service is not restarted with a null intent.
        return START_NOT_STICKY
    }

    private fun fetch(fileName: String) {
        val file = FileUtil.getFile(this, fileName)
        file.parentFile?.mkdirs()
        try {
            val connection = URL(getString(R.string.server_url) + fileName).openConnection()
            val total = connection.contentLengthLong
            connection.getInputStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var done = 0L
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        done += count
                        // Example: with total 2000, 500 bytes done publishes 25. The chunk that
                        // reaches total is skipped, leaving 100 to the call after the loop. An
                        // unknown length of -1 publishes only that 100.
                        if (total > 0 && done < total) publish(fileName, (done * 100 / total).toInt())
                    }
                }
            }
            publish(fileName, 100)
        } catch (e: IOException) {
            file.delete()
            Log.e("DownloadService", "download of $fileName failed", e)
        }
    }

    private fun publish(fileName: String, progress: Int) {
        sendBroadcast(Intent("message_progress").putExtra("item", ProgressDownload(fileName, progress)))
    }
}
