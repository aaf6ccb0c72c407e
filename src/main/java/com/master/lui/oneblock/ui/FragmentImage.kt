/*
 * getInstance keeps the address in arguments under name, and arguments survive the fragment being
 * recreated. onCreateView has Glide load that address into a bare ImageView tied to this
 * fragment's lifecycle.
 */
package com.master.lui.oneblock.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide

/** One page of ModFragment3's pager: the picture at the address it is given. */
class FragmentImage : Fragment() {

    companion object {
        fun getInstance(name: String) = FragmentImage().apply {
            arguments = Bundle().apply { putString("name", name) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val image = ImageView(requireContext())
        Glide.with(this).load(requireArguments().getString("name")).into(image)
        return image
    }
}
