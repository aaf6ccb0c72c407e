/*
 * Shows the final step of a mod screen: a native ad, the mod title, a pager of its images, install
 * and next buttons, and an optional rating prompt. Mod data comes from a ModViewModel scoped to
 * the hosting activity, so it is the same instance other fragments of that activity get.
 * Installing turns the downloaded file into a FileProvider content URI and asks another app to
 * open it, with a MIME type built from the file extension. If no app can open it, an error dialog
 * with its own native ad is shown instead.
 */
package com.master.lui.oneblock.ui.mods

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProviders
import com.master.lui.oneblock.App
import com.master.lui.oneblock.BaseViewModelFactory
import com.master.lui.oneblock.ModViewModel
import com.master.lui.oneblock.R
import com.master.lui.oneblock.model.Download
import com.master.lui.oneblock.model.Image
import com.master.lui.oneblock.service.FileUtil
import com.master.lui.oneblock.ui.FragmentImage
import kotlinx.android.synthetic.main.fragment_mod_3.view.*
import nativetemplates.TemplateView

class ModFragment3 : Fragment() {

    /**
     * Lazy, so the activity is only touched on first use; requireActivity() means this must not be
     * read before the fragment is attached.
     */
    val viewModel: ModViewModel by lazy {
        ViewModelProviders.of(requireActivity(), BaseViewModelFactory { ModViewModel(requireActivity().application) })
            .get(ModViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_mod_3, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val context = requireContext()
        // The returned observable is watched with observeForever, which ignores this fragment's
        // lifecycle, so each callback checks isAdded before touching views.
        App.loadNative(context, "click7_all", "show7_all") {
            view?.nativeAd?.setCustomNativeAd(it)
        }
            .observeForever {
                if (!isAdded) return@observeForever
                if (it != null) view?.nativeAd?.setNativeAd(it)
            }

        // When localMod is null, neither the title, pager nor buttons are set up and only the
        // rating prompt can appear.
        val mod = viewModel.localMod
        if (mod != null) {
            // The title view lives in the activity's layout, not in this fragment's view.
            requireActivity().findViewById<TextView>(R.id.itemTitle).text =
                mod.title

            val images = mod.images
            if (images != null) {
                view?.viewPager?.adapter =
                    PageAdapter(requireContext(), childFragmentManager, images)
            }

            view?.buttonInstall?.setOnClickListener {
                // The download is read from the view model at click time, not when the listener is
                // set.
                installMod(viewModel.download)
            }

            view?.buttonNext?.setOnClickListener {
                requireActivity().onBackPressed()
            }


        }

        showRateDialog()
    }

    fun installMod(download: Download?) {
        if (download != null) {
            val file = FileUtil.getFile(requireContext(), download.fileName)
            val name = file.name
            // getUriForFile throws if no FileProvider is registered for the package name plus
            // ".provider".
            val uri: Uri = FileProvider.getUriForFile(
                requireContext(),
                requireActivity().packageName + ".provider", file
            )
            // Takes the text after the last dot, e.g. "pack.mcaddon" gives "mcaddon" and type
            // "application/mcaddon"; with no dot, lastIndexOf is -1, so the whole name is used.
            val extension: String = name.substring(name.lastIndexOf(".") + 1)
            val intent =
                Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/$extension")
            // setFlags replaces any earlier flags, and then the read grant is added so the
            // receiving app can open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                requireActivity().startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                (requireActivity() as ModActivity).showProgress()
                val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialod_error, null, false)
                val nativeAd = view.findViewById<TemplateView>(com.master.lui.realistic.R.id.nativeAd)

                val errorDialog = AlertDialog.Builder(requireContext())
                    .setView(view)
                    .show()

                // Either callback, the custom ad or the observed one, hides the progress that was
                // shown before this dialog was opened.
                App.loadNative(requireContext(), R.string.nativ_exit, "clickexit_all", "showexit_all") {
                            if (!isAdded) return@loadNative
                            (requireActivity() as ModActivity).hideProgress()
                            errorDialog.setCancelable(true)
                            nativeAd?.setCustomNativeAd(it)
                        }
                    .observeForever {
                        if (!isAdded) return@observeForever
                        (requireActivity() as ModActivity).hideProgress()
                        errorDialog.setCancelable(true)
                        if (it != null) nativeAd?.setNativeAd(it)
                    }


            }
        }
    }

    private fun showRateDialog() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Defaults to true, so the prompt appears until the user gives a high rating.
        val shouldShow = preferences.getBoolean("show_rate_key", true)
        if (shouldShow) {
            val view = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_rate_mod, null, false)

            val ratingBar = view.findViewById<RatingBar>(R.id.rating_bar)
            val rateNo = view.findViewById<TextView>(R.id.rateNo)

            val rateDialog = AlertDialog.Builder(requireContext())
                .setView(view)
                .show()


            rateNo.setOnClickListener {
                // Only four stars or more stop future prompts and open the store; e.g. 3.5 stars
                // just closes the dialog and the flag stays true.
                if (ratingBar.rating >= 4.0f) {
                    preferences.edit().putBoolean("show_rate_key", false).apply()
                    val packageName = requireActivity().packageName
                    try {
                        // The market scheme needs a store app; without one, the web page is opened
                        // instead.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                    } catch (e: ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
                    }
                }
                rateDialog.dismiss()
            }
        }
    }

    /**
     * A state pager adapter builds one FragmentImage per image URL.
     */
    class PageAdapter(var context: Context, fragmentManager: FragmentManager, var list: List<Image>) :
        FragmentStatePagerAdapter(fragmentManager) {
        override fun getCount(): Int {
            return list.size
        }

        /**
         * position ranges from 0 to list.size - 1, as bounded by getCount.
         */
        override fun getItem(position: Int): Fragment {
            val name = list[position].url
            return FragmentImage.getInstance(name)
        }

    }
}
