/*
 * One file of an add-on; download starts false and may be set later.
 */
package com.master.lui.oneblock.model

import java.io.Serializable

class Download(val title: String, val fileName: String, var download: Boolean = false) : Serializable
