/*
 * Inflates template_view into itself at construction. Both setters route headline and body through
 * show, which also reveals ad_content, so the slot stays hidden until one of them gets an ad.
 */
package nativetemplates

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.master.lui.oneblock.R
import com.yandex.metrica.YandexMetrica

/** An ad slot: empty until a native ad or the app's own ad is set, then headline, body and a button. */
class TemplateView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.template_view, this, true)
    }

    fun setNativeAd(ad: NativeAd?) {
        // A null ad, as App.loadNative posts with ads off, leaves the slot as it was.
        ad ?: return
        show(ad.headline, ad.body)
        // Without a call to action, the button keeps its layout text.
        ad.callToAction?.let { findViewById<TextView>(R.id.ad_button).text = it }
    }

    fun setCustomNativeAd(ad: CustomNativeAd) {
        show(ad.title, ad.text)
        // A click reports the ad's event before opening its link with ACTION_VIEW.
        findViewById<TextView>(R.id.ad_button).setOnClickListener {
            YandexMetrica.reportEvent(ad.clickEvent)
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ad.link)))
        }
    }

    private fun show(headline: String?, body: String?) {
        findViewById<TextView>(R.id.ad_headline).text = headline
        findViewById<TextView>(R.id.ad_body).text = body
        findViewById<View>(R.id.ad_content).visibility = View.VISIBLE
    }
}
