/*
 * Shows a list of Download items, each row with its title and a button whose label and click
 * action depend on the item's download flag. Clicks are not handled here; they are passed to the
 * DownloadListener with the item and the row position it was bound at.
 */
package com.master.lui.oneblock.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.master.lui.oneblock.R
import com.master.lui.oneblock.model.Download

class DownloadAdapter(
        var context: Context,
        var list: ArrayList<Download>,
        var listener: DownloadListener
) : RecyclerView.Adapter<DownloadAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_download, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        // Rows are recycled, so both branches set the label and replace the click listener.
        // Otherwise a reused row would keep the label and handler of the item it showed before.
        if (item.download) {
            holder.textDownload.text = "Done"
            holder.download.setOnClickListener {
                listener.onDone(item, position)
            }
        } else {
            holder.textDownload.text = "Download Mod"
            holder.download.setOnClickListener {
                listener.onDownload(item, position)
            }
        }
        holder.name.text = item.title
    }

    /**
     * The host implements these. Position is the adapter position captured when the row was bound.
     */
    interface DownloadListener {
        fun onDone(item: Download, position: Int)
        fun onDownload(item: Download, position: Int)
    }

    /**
     * Looks up the row's views once, when the row is inflated, so binding does not search for them
     * again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name = view.findViewById<TextView>(R.id.item_name)
        val textDownload = view.findViewById<TextView>(R.id.item_text_download)
        val download = view.findViewById<LinearLayout>(R.id.item_download)
    }
}
