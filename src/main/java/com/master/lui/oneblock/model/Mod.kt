/*
 * One catalogue add-on; fav is its only reassignable field, and Serializable lets intents carry
 * it.
 */
package com.master.lui.oneblock.model

import java.io.Serializable

class Mod(
    val title: String,
    val image: String,
    val text: String,
    val images: ArrayList<Image>,
    val downloads: ArrayList<Download>,
    var fav: Boolean = false
) : Serializable
