/*
 * Shows each Image of list as one item_photo row, loading its url with Glide into the holder's
 * ImageView.
 */
package com.master.lui.oneblock.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.master.lui.oneblock.R
import com.master.lui.oneblock.model.Image

class PhotoAdapter(var context: Context, var list: ArrayList<Image>) : RecyclerView.Adapter<PhotoAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_photo, parent, false)
        return ViewHolder(view)
    }

    /**
     * list is read on every call, so replacing or changing it shows only after a RecyclerView
     * notify call.
     */
    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // This request replaces a recycled holder's earlier Glide request for the same ImageView.
        Glide.with(context).load(list[position].url).into(holder.image)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image = view.findViewById<ImageView>(R.id.item_photo)
    }
}
