/*
 * Shows Mod entries with an image, title, favourite toggle and update line, and reports clicks to
 * an OnShowDialog host. Only the row at position 0 shows a native ad template. It uses the
 * NativeAd passed in, or else loads one through App.loadNative. A loaded ad is kept in the
 * adapter's nativeAd field, so later binds of row 0 reuse it instead of loading again. Favourite
 * taps change the Mod object in the list itself, so the state survives rebinding.
 */
package com.master.lui.oneblock.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.nativead.NativeAd
import com.master.lui.oneblock.App
import com.master.lui.oneblock.R
import com.master.lui.oneblock.model.Mod
import com.yandex.metrica.YandexMetrica
import java.text.SimpleDateFormat
import java.util.Date
import nativetemplates.TemplateView

class ModAdapter(var context: Context, var nativeAd: NativeAd?, var list: ArrayList<Mod>, var listener: OnShowDialog) : RecyclerView.Adapter<ModAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_mod, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = list.size

    @SuppressLint("SimpleDateFormat")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        holder.title.text = item.title
        // skipMemoryCache(true) bypasses Glide's memory cache, so each bind reads the image from
        // the disk cache or the source.
        Glide.with(context).load(item.image).skipMemoryCache(true).into(holder.image)
        // The grey tint applies to both the filled and the empty favourite icon set below.
        holder.fav.setColorFilter(Color.parseColor("#cccccc"))
        // The icon is set on every bind because a recycled holder still shows the previous item's
        // icon.
        if (item.fav) holder.fav.setImageResource(R.mipmap.fav) else holder.fav.setImageResource(R.mipmap.fav_empty)
        holder.fav.setOnClickListener {
            // Flips the flag on the Mod held in the list and updates the icon right away without
            // notifying the adapter. The listener then gets the changed item and its bind
            // position.
            item.fav = !item.fav
            if (item.fav) holder.fav.setImageResource(R.mipmap.fav) else holder.fav.setImageResource(R.mipmap.fav_empty)
            listener.actionItem(item, position)
        }
        // Formats the current date as two-digit day, two-digit month and four-digit year,
        // separated by dots. The item's own data is not used.
        val formattedDate: String = SimpleDateFormat("dd.MM.yyyy").format(Date())
        holder.update.text = "Updated $formattedDate"
        holder.itemView.setOnClickListener {
            listener.onShow(item)
        }
        // Non-zero rows hide the template, so a holder recycled from row 0 does not keep showing
        // the ad.
        if (position == 0) {
            holder.template.visibility = View.VISIBLE
            if (nativeAd != null) {
                holder.template?.setNativeAd(nativeAd)
            } else {
                // Passes the ad unit string resource and two event names. The trailing lambda
                // hides this row's template. Each non-null value emitted is stored in nativeAd and
                // attached to the template.
                App.loadNative(context, R.string.nativ_spisok, "click1_menu", "show1_menu") {
                    holder.template?.visibility = View.GONE
                }.observeForever {
                    if (position == 0) YandexMetrica.reportEvent("natPosition-$position")
                    if (it != null) {
                        nativeAd = it
                        holder.template?.setNativeAd(it)
                    }
                }
            }
        } else holder.template.visibility = View.GONE
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title = view.findViewById<TextView>(R.id.item_title)
        val update = view.findViewById<TextView>(R.id.itemUpdate)
        val image = view.findViewById<ImageView>(R.id.item_image)
        val template = view.findViewById<TemplateView>(com.master.lui.realistic.R.id.nativeAd)
        var nativeAd: NativeAd? = null
        val fav = view.findViewById<ImageView>(R.id.itemFav)

        init {
            nativeAd?.setOnPaidEventListener(OnPaidEventListener { })
        }
    }

    /**
     * Implemented by the host. onShow gets row taps, and actionItem gets favourite toggles after
     * the flag has flipped.
     */
    interface OnShowDialog {
        fun onShow(item: Mod)
        fun actionItem(item: Mod, position: Int)
    }
}
