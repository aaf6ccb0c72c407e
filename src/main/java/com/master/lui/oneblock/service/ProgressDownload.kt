package com.master.lui.oneblock.service

import java.io.Serializable

/** A download's progress, 0 to 100; id is the file name. */
class ProgressDownload(val id: String, val progress: Int) : Serializable
