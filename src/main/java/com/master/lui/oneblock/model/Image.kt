/*
 * One picture address; Serializable so a Mod holding it fits in intent extras.
 */
package com.master.lui.oneblock.model

import java.io.Serializable

class Image(val url: String) : Serializable
