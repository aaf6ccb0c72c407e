/*
 * Shows the loaded mod's image list, its description rendered from HTML and two native ad slots,
 * reading the mod from the ModViewModel shared with ModActivity. The second ad slot is requested
 * only after the first request's result is observed. When App.isCom or App.isEs is set, the next
 * button shows ModActivity's progress layout, then a dialog with an ad whose install button
 * switches to ModFragment2. Otherwise it switches straight away. The host activity is cast to
 * ModActivity throughout.
 */
package com.master.lui.oneblock.ui.mods

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.master.lui.oneblock.App
import com.master.lui.oneblock.BaseViewModelFactory
import com.master.lui.oneblock.ModViewModel
import com.master.lui.oneblock.R
import com.master.lui.oneblock.adapters.PhotoAdapter
import nativetemplates.TemplateView

class ModFragment1 : Fragment() {

    /**
     * Scoped to the activity, so this reads the instance that ModActivity loaded the mod into.
     */
    val viewModel by lazy { ViewModelProviders.of(requireActivity(), BaseViewModelFactory { ModViewModel(requireActivity().application) }).get(ModViewModel::class.java) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mod, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Each slot can be filled two ways: the trailing lambda passes an ad to setCustomNativeAd,
        // and a non-null observed value goes to setNativeAd.
        App.loadNative(requireContext(), "click3_opisanie1", "show3_opisanie1") {
            view?.findViewById<TemplateView>(R.id.nativeAd0)?.setCustomNativeAd(it)
        }.observeForever {
            // observeForever ignores the fragment lifecycle, so this may fire after the fragment
            // is removed. isAdded keeps requireContext from throwing then.
            if (isAdded) {
                if (it != null) {
                    view?.findViewById<TemplateView>(R.id.nativeAd0)?.setNativeAd(it)
                }

                // Nested so the second slot is requested only after the first result, null or not.
                App.loadNative(requireContext(), "click4_opisanie2", "show4_opisanie2") {
                    view?.findViewById<TemplateView>(R.id.nativeAd)?.setCustomNativeAd(it)
                }.observeForever {
                    if (isAdded) {
                        if (it != null) {
                            view?.findViewById<TemplateView>(R.id.nativeAd)?.setNativeAd(it)
                        }
                    }
                }
            }
        }
        // With no localMod nothing is bound, not even the button listener. With null images the
        // list stays empty.
        viewModel.localMod?.let { mod ->
            mod.images?.let {
                requireView().findViewById<RecyclerView>(R.id.viewPager).layoutManager = LinearLayoutManager(requireContext())
                requireView().findViewById<RecyclerView>(R.id.viewPager).adapter = PhotoAdapter(requireContext(), it)
            }
            requireView().findViewById<TextView>(R.id.itemDescription).text = Html.fromHtml(mod.text)
            requireView().findViewById<TextView>(R.id.buttonNext).setOnClickListener {
                // Both branches end in setModFragment(ModFragment2()). Only here the path goes
                // through a progress layout and an ad dialog first.
                if (App.isCom || App.isEs) {
                    (requireActivity() as ModActivity).showProgress()
                    App.loadNative(requireContext(), "click7_all", "show7_all") {
                        // Unlike the observer below, this lambda checks isAdded and returns early
                        // when the fragment has been removed.
                        if (!isAdded) return@loadNative
                        (requireActivity() as ModActivity).hideProgress()
                        // Both dialog paths inflate the same layout. This one fills the ad with
                        // setCustomNativeAd, the observer path with setNativeAd.
                        val dialog = LayoutInflater.from(requireContext()).inflate(R.layout.dialod_download_2, null, false)
                        dialog.findViewById<TemplateView>(com.master.lui.realistic.R.id.nativeAd)?.setCustomNativeAd(it)
                        val alertDialog = AlertDialog.Builder(requireContext())
                            .setView(dialog).show()
                        alertDialog.window?.setBackgroundDrawable(null)

                        // Closes the dialog before replacing this fragment.
                        dialog.findViewById<TextView>(com.master.lui.realistic.R.id.buttonInstall).setOnClickListener {
                            alertDialog.dismiss()
                            (requireActivity() as ModActivity).setModFragment(ModFragment2())
                        }
                    }.observeForever {
                        if (isAdded) {
                            (requireActivity() as ModActivity).hideProgress()

                            val dialog = LayoutInflater.from(requireContext()).inflate(R.layout.dialod_download_2, null, false)

                            val nativeAd = dialog.findViewById<TemplateView>(com.master.lui.realistic.R.id.nativeAd)
                            // findViewById returns null when the layout has no view with that id,
                            // so the ad is set only if both the view and the value exist.
                            if (it != null && nativeAd != null) {
                                nativeAd.setNativeAd(it)
                            }
                            val alertDialog = AlertDialog.Builder(requireContext())
                                .setView(dialog).show()
                            alertDialog.window?.setBackgroundDrawable(null)

                            dialog.findViewById<TextView>(com.master.lui.realistic.R.id.buttonInstall).setOnClickListener {
                                alertDialog.dismiss()
                                (requireActivity() as ModActivity).setModFragment(ModFragment2())
                            }
                        }
                    }

                } else {
                    (requireActivity() as ModActivity).setModFragment(ModFragment2())
                }
            }
        }
    }
}
