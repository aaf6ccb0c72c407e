// Stand-in for Yandex AppMetrica analytics, which is not served here: each reported event goes to the log.
package com.yandex.metrica

import android.util.Log

object YandexMetrica {
    fun reportEvent(eventName: String) {
        Log.i("YandexMetrica", eventName)
    }
}
