/*
 * Shows the mod list screen, with native ads in the list and in a dialog before a mod opens. On
 * activity creation it shows an interstitial through App, logs a first-visit event, and starts two
 * native ad requests: one only caches an ad in nativDialog, and the other calls initadapter when
 * it finishes, whether it succeeds or fails. initadapter sets up the RecyclerView with a
 * ModAdapter whose callbacks open mods, possibly behind an ad dialog, and save or remove
 * favourites through the ViewModel. It then observes the mod list and pushes each emission into
 * the adapter.
 */
package com.master.lui.oneblock.ui.mods

import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.master.lui.oneblock.App
import com.master.lui.oneblock.BaseViewModelFactory
import com.master.lui.oneblock.MainActivity
import com.master.lui.oneblock.MainViewModel
import com.master.lui.oneblock.R
import com.master.lui.oneblock.adapters.ModAdapter
import com.master.lui.oneblock.model.Mod
import com.yandex.metrica.YandexMetrica

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import nativetemplates.TemplateView

class ModsFragment : Fragment() {


    /**
     * Written only by the first AdLoader callback in onActivityCreated and read in onShow. It
     * stays null until that ad arrives, and stays null for good if the load fails, because that
     * loader's listener is empty. While it is null, onShow requests a fresh ad through
     * App.loadNative.
     */
    var nativDialog: NativeAd? = null

    /**
     * Set to true just before getMods is observed and back to false on each emission, so it is
     * true only while the first list is pending.
     */
    var refresh = false

    /**
     * Built on first access and scoped to this fragment. The factory passes the activity's
     * Application to MainViewModel, so the first access must happen while the fragment is
     * attached.
     */
    val viewModel: MainViewModel by lazy {
        ViewModelProviders.of(this, BaseViewModelFactory {
            MainViewModel(
                requireActivity()
                    .application
            )
        }).get(MainViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout must contain recyclerView and progressBar, because initadapter looks up both
        // ids.
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        App.showInter(requireActivity()) { }
        // The key defaults to false, so the event is reported on the first run only; the flag is
        // then stored with asynchronous apply.
        var sPref = PreferenceManager.getDefaultSharedPreferences(requireContext())
        if (!sPref.getBoolean("1_list", false)) {
            sPref.edit().putBoolean("1_list", true).apply()
            YandexMetrica.reportEvent("1_list")
        }
        // The ad from this request is only cached for the mod dialog. Its AdListener overrides
        // nothing, so a failure just leaves nativDialog null.
        AdLoader.Builder(requireContext(), getString(R.string.nativ_dialog1))
            .forNativeAd { nativeAd: NativeAd ->
                nativDialog = nativeAd
            }
            .withAdListener(object : AdListener() {})
            .build()
            .loadAd(
                AdRequest
                    .Builder().build()
            )



        // The list is built only once this request finishes. A success passes the ad to the
        // adapter, and a failure passes null, so the list appears either way.
        AdLoader.Builder(requireContext(), getString(R.string.nativ_spisok))
            .forNativeAd {
                Log.e("tr", "Load forNativeAd")
                // The success path moves to the main dispatcher before touching views, while the
                // failure path calls initadapter directly.
                CoroutineScope(Dispatchers.Main).launch {
                    initadapter(it)
                }
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    super.onAdFailedToLoad(error)
                    Log.e("tr", "Load onAdFailedToLoad")
                    initadapter(null)
                }
            })
            .build().loadAd(AdRequest.Builder().build())
    }


    fun initadapter(nativeAd: NativeAd?) {
        // Needs the fragment's view to exist; returns if the ad request finishes after the view is
        // gone.
        if (view == null) return
        // The !! depends on fragment_home having a recyclerView; the null check above makes view
        // non-null at this point.
        view?.findViewById<RecyclerView>(R.id.recyclerView)!!.apply {
            layoutManager = LinearLayoutManager(requireActivity())
        }
        view?.findViewById<RecyclerView>(R.id.recyclerView)!!.apply {
            // The adapter starts with an empty list and gets its items from the getMods observer
            // at the end of this method.
            adapter = ModAdapter(requireContext(), nativeAd, arrayListOf(),
                object : ModAdapter.OnShowDialog {
                    override fun onShow(item: Mod) {
                        // In this region combination a native ad dialog is shown before the mod opens
                        if (App.isRu || !App.isDe || App.isPT) {

                            (requireActivity() as MainActivity).showProgress()
                            // Uses the cached ad. Nothing here clears nativDialog, so every later
                            // click reuses the same ad object.
                            nativDialog?.let { nativeAd ->
                                var sPref = PreferenceManager.getDefaultSharedPreferences(requireContext())
                                // The same "2_dialog" flag is checked on all three dialog paths,
                                // so the event is reported once no matter which path opens the
                                // first dialog.
                                if (!sPref.getBoolean("2_dialog", false)) {
                                    sPref.edit().putBoolean("2_dialog", true).apply()
                                    YandexMetrica.reportEvent("2_dialog")
                                }
                                (requireActivity() as MainActivity).hideProgress()
                                var view = LayoutInflater.from(requireContext())
                                    .inflate(R.layout.dialod_download_mod, null, false)
                                view.findViewById<TemplateView>(com.master.lui.realistic.R.id.nativeAd)?.setNativeAd(nativeAd)
                                var dialog = AlertDialog.Builder(requireContext())
                                    .setView(view)
                                    .show()

                                // Dismissing before starting ModActivity keeps the dialog from
                                // staying attached to the activity being left.
                                view.findViewById<TextView>(com.master.lui.realistic.R.id.buttonInstall)
                                    .setOnClickListener {
                                        dialog.dismiss()
                                        ModActivity.showActivity(
                                            requireActivity() as MainActivity,
                                            item
                                        )
                                    }
                            }

                            // Reached only when no ad is cached. App.loadNative gets the ad unit,
                            // two event names and a callback, and its returned value is also
                            // observed. Both the callback and the observer build the same download
                            // dialog.
                            if (nativDialog == null) {
                                App.loadNative(
                                    requireContext(),
                                    R.string.nativ_dialog1,
                                    "click2_dialog",
                                    "show2_dialog"
                                ) { customNative ->
                                    if (!isAdded) return@loadNative
                                    var sPref =
                                        PreferenceManager.getDefaultSharedPreferences(
                                            requireContext()
                                        )
                                    if (!sPref.getBoolean("2_dialog", false)) {
                                        sPref.edit().putBoolean("2_dialog", true).apply()
                                        YandexMetrica.reportEvent("2_dialog")
                                    }
                                    (requireActivity() as MainActivity).hideProgress()
                                    var view = LayoutInflater.from(requireContext())
                                        .inflate(R.layout.dialod_download_mod, null, false)
                                    view.findViewById<TemplateView>(com.master.lui.realistic.R.id.nativeAd)
                                        ?.setCustomNativeAd(customNative)
                                    var dialog = AlertDialog.Builder(requireContext())
                                        .setView(view)
                                        .show()

                                    view.findViewById<TextView>(com.master.lui.realistic.R.id.buttonInstall)
                                        .setOnClickListener {
                                            dialog.dismiss()
                                            ModActivity.showActivity(
                                                requireActivity() as MainActivity,
                                                item
                                            )
                                        }
                                }.observeForever { ad: NativeAd? ->
                                    if (!isAdded) return@observeForever
                                    var sPref =
                                        PreferenceManager.getDefaultSharedPreferences(
                                            requireContext()
                                        )
                                    if (!sPref.getBoolean("2_dialog", false)) {
                                        sPref.edit().putBoolean("2_dialog", true).apply()
                                        YandexMetrica.reportEvent("2_dialog")
                                    }
                                    (requireActivity() as MainActivity).hideProgress()
                                    var view = LayoutInflater.from(requireContext())
                                        .inflate(R.layout.dialod_download_mod, null, false)
                                    val templateView =
                                        view.findViewById<TemplateView>(com.master.lui.realistic.R.id.nativeAd)
                                    // The ad is bound only when both the ad and the template view
                                    // exist. With a null ad, the dialog still opens and still has
                                    // its install button.
                                    if (ad != null && templateView != null) {
                                        templateView.setNativeAd(ad)
                                    }
                                    var dialog = AlertDialog.Builder(requireContext())
                                        .setView(view)
                                        .show()

                                    view.findViewById<TextView>(com.master.lui.realistic.R.id.buttonInstall).apply {
                                        setOnClickListener {
                                            dialog.dismiss()
                                            ModActivity.showActivity(
                                                requireActivity() as MainActivity,
                                                item
                                            )
                                        }
                                    }

                                }

                            }
                        } else {
                            // Outside the region combination, the mod opens at once with no
                            // progress indicator and no dialog.
                            ModActivity.showActivity(
                                requireActivity() as MainActivity,
                                item
                            )
                        }

                    }

                    // item.fav decides the database action: true inserts the mod and false deletes
                    // it. The position argument is not used here.
                    override fun actionItem(item: Mod, position: Int) {
                        if (item.fav)
                            viewModel.dbProvider.insert(item)
                        else
                            viewModel.dbProvider.delete(item)
                    }
                })
        }

        refresh = true
        // Each emission replaces the adapter's whole list and hides the progress bar; the first
        // emission also clears refresh.
        viewModel.getMods()
            .observeForever {
                refresh = false
                // The safe calls let an emission that arrives after the view is destroyed do
                // nothing instead of crashing.
                view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                view?.findViewById<RecyclerView>(R.id.recyclerView)?.apply {
                    (adapter as ModAdapter?)?.let { adapter ->
                        adapter.list = it
                        // A full refresh rebinds every row, including any native ad row the
                        // adapter places among the items.
                        adapter.notifyDataSetChanged()
                    }
                }
            }
    }


}
