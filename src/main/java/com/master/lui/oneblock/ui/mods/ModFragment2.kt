/*
 * Shows the download entries of the mod held in the activity-scoped ModViewModel as a list, with
 * native and interstitial ads, and moves on to ModFragment3 once a file is in place. In
 * onActivityCreated the entries are first marked from the files already on disk. They are then
 * bound to a DownloadAdapter whose listener either starts the download at once or, in some
 * regions, first shows a native-ad dialog. Progress comes back as "message_progress" broadcasts,
 * which a receiver matches to list rows by file name while toggling ModActivity's progress
 * indicator. The receiver lives from onActivityCreated until onDestroyView, and every cast assumes
 * the host activity is a ModActivity.
 */
package com.master.lui.oneblock.ui.mods

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.master.lui.oneblock.App
import com.master.lui.oneblock.BaseViewModelFactory
import com.master.lui.oneblock.ModViewModel
import com.master.lui.oneblock.R
import com.master.lui.oneblock.adapters.DownloadAdapter
import com.master.lui.oneblock.model.Download
import com.master.lui.oneblock.service.FileUtil
import com.master.lui.oneblock.service.ProgressDownload

import nativetemplates.TemplateView

class ModFragment2 : Fragment() {

    /**
     * Scoped to the activity rather than the fragment, so the same ModViewModel instance, with its
     * localMod and whatever setDownload stores, is shared with anything else that asks that
     * activity for it.
     */
    val viewModel by lazy {
        ViewModelProviders.of(requireActivity(), BaseViewModelFactory { ModViewModel(requireActivity().application) })
            .get(ModViewModel::class.java)
    }

    /**
     * Stays null when localMod is null, in which case onDestroyView has nothing to unregister.
     */
    var receiver: BroadcastReceiver? = null
    var mRewardedAd: RewardedAd? = null
    /**
     * Filled asynchronously by the AdLoader started in onActivityCreated; onDownload shows it at
     * once if it has arrived and loads a fresh ad otherwise.
     */
    var nativDialog: NativeAd? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mod_2, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The ad can arrive either through the callback, as a custom ad, or through the returned
        // LiveData, as a NativeAd; both paths fill the same TemplateView.
        App.loadNative(requireContext(), "click5_install", "show5_install"){
            // The callback can come after the view is gone; then there is nothing to show it in.
            view?.findViewById<TemplateView>(R.id.nativeAd)?.setCustomNativeAd(it)
        }.observeForever {
            // observeForever keeps this observer after the fragment goes away, so updates that
            // arrive once it is detached are ignored.
            if (!isAdded) return@observeForever
            if (it != null) {
                view?.findViewById<TemplateView>(R.id.nativeAd)?.setNativeAd(it)
            }
        }

        App.showInter(requireActivity()) { }
        // Without a local mod no receiver is registered and the list stays empty.
        viewModel.localMod?.let { mod ->
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    intent?.let {
                        // The broadcast's id is compared with Download.fileName, so the sender has
                        // to use the file name as the progress id; the cast expects a
                        // ProgressDownload under "item".
                        val progress = it.getSerializableExtra("item") as ProgressDownload
                        view?.findViewById<RecyclerView>(R.id.recyclerDownloads)?.adapter?.let {
                            val adapter = it as DownloadAdapter
                            // Every row with a matching file name is handled, not just the first.
                            for (i in 0 until adapter.list.size) {
                                val download = adapter.list[i]
                                if (download.fileName == progress.id) {
                                    // Anything below 100 only keeps the indicator visible, e.g. 40
                                    // shows progress and changes nothing else. A value of 100 or
                                    // more marks the row as downloaded, records it in the view
                                    // model, refreshes that row and hands over to ModFragment3.
                                    if (progress.progress < 100) {
                                        (requireActivity() as ModActivity).showProgress()
                                    } else {
                                        download.download = true
                                        viewModel.setDownload(download)
                                        (requireActivity() as ModActivity).hideProgress()
                                        adapter.notifyItemChanged(i)
                                        (requireActivity() as ModActivity).setModFragment(
                                            ModFragment3()
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The receiver is registered on the activity and unregistered with this fragment's view.
            requireActivity().registerReceiver(receiver, IntentFilter("message_progress"))
            mod.downloads?.let { downloads ->
                for (download in downloads) {
                    // Done before the adapter is built so that rows for files already on disk
                    // start out as downloaded.
                    download.download = FileUtil.getFile(requireContext(), download.fileName).exists()
                }
                // Preloaded here so a dialog ad is usually ready by the time the user taps
                // download; the empty AdListener ignores load failures, which leaves nativDialog
                // null.
                AdLoader.Builder(requireContext(), getString(R.string.nativ_dialog2))
                    .forNativeAd { nativDialog = it }
                    .withAdListener(object : AdListener() {})
                    .build()
                    .loadAd(AdRequest.Builder().build())
                // The view exists here because onActivityCreated runs after onCreateView has
                // returned it.
                view?.findViewById<RecyclerView>(R.id.recyclerDownloads)!!.layoutManager =
                    LinearLayoutManager(requireContext())
                view?.findViewById<RecyclerView>(R.id.recyclerDownloads)!!.adapter =
                    DownloadAdapter(requireContext(), downloads, object : DownloadAdapter.DownloadListener {
                        // Outside the listed regions the download starts immediately. Inside them
                        // the progress indicator stays on until an ad dialog replaces it, and the
                        // download starts only from that dialog's install button.
                        override fun onDownload(download: Download, position: Int) {
                            // In these regions a native ad dialog is shown before the download starts
                            if (App.isRu || App.isCom || App.isDe || App.isPT) {
                                (requireActivity() as ModActivity).showProgress()
                                // The preloaded ad is never cleared, so the same NativeAd is shown
                                // again on every later tap.
                                nativDialog?.let {
                                    (requireActivity() as ModActivity).hideProgress()
                                    val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialod_download_3, null, false)
                                    view.findViewById<TemplateView>(com.master.lui.realistic.R.id.nativeAd)?.setNativeAd(it)
                                    view.findViewById<TextView>(com.master.lui.realistic.R.id.itemTitle).text = download.title
                                    val alertDialog = AlertDialog.Builder(requireContext())
                                        .setView(view)
                                        .show()
                                    // Dismissing first and then checking isAdded keeps
                                    // requireActivity from throwing if the fragment was detached
                                    // while the dialog was open.
                                    view.findViewById<TextView>(com.master.lui.realistic.R.id.buttonInstall).setOnClickListener {
                                        alertDialog.dismiss()
                                        if (!isAdded) return@setOnClickListener
                                        App.showInter(requireActivity()) { }
                                        (requireActivity() as ModActivity).startDownload(mod, position)
                                    }
                                }
                                // Reached only when no ad had been preloaded. The fresh ad can
                                // arrive through the callback or through the LiveData, and each
                                // path builds its own dialog with the same install behaviour.
                                if (nativDialog == null) {
                                    App.loadNative(requireContext(), R.string.nativ_dialog2, "click6_dialoginstall", "show6_dialoginstall") {
                                        if (!isAdded) return@loadNative
                                        (requireActivity() as ModActivity).hideProgress()
                                        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialod_download_3, null, false)
                                        view.findViewById<TemplateView>(com.master.lui.realistic.R.id.nativeAd)?.setCustomNativeAd(it)
                                        view.findViewById<TextView>(com.master.lui.realistic.R.id.itemTitle).text = download.title
                                        val alertDialog = AlertDialog.Builder(requireContext())
                                            .setView(view)
                                            .show()
                                        view.findViewById<TextView>(com.master.lui.realistic.R.id.buttonInstall).setOnClickListener {
                                            alertDialog.dismiss()
                                            if (!isAdded) return@setOnClickListener
                                            App.showInter(requireActivity()) { }
                                            (requireActivity() as ModActivity).startDownload(mod, position)
                                        }
                                    }.observeForever { ad ->
                                        if (!isAdded) return@observeForever
                                        (requireActivity() as ModActivity).hideProgress()
                                        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialod_download_3, null, false)
                                        // A null ad still produces the dialog, just with an empty
                                        // ad slot, so the user can install either way.
                                        ad?.let { view.findViewById<TemplateView>(com.master.lui.realistic.R.id.nativeAd)?.setNativeAd(it) }
                                        view.findViewById<TextView>(com.master.lui.realistic.R.id.itemTitle).text = download.title
                                        val alertDialog = AlertDialog.Builder(requireContext())
                                            .setView(view)
                                            .show()
                                        view.findViewById<TextView>(com.master.lui.realistic.R.id.buttonInstall).setOnClickListener {
                                            alertDialog.dismiss()
                                            if (!isAdded) return@setOnClickListener
                                            App.showInter(requireActivity()) { }
                                            (requireActivity() as ModActivity).startDownload(mod, position)
                                        }
                                    }
                                }
                            } else {
                                (requireActivity() as ModActivity).startDownload(mod, position)
                            }
                        }

                        // Records the finished entry in the shared view model before switching to
                        // ModFragment3.
                        override fun onDone(download: Download, position: Int) {
                            viewModel.setDownload(download)
                            (requireActivity() as ModActivity).setModFragment(ModFragment3())
                        }
                    })
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters from the same activity the receiver was registered on; the null check covers
        // the case where localMod was null and nothing was registered.
        receiver?.let { requireActivity().unregisterReceiver(it) }
    }
}
