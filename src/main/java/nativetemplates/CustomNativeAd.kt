package nativetemplates

/** The app's own ad, shown by TemplateView when no AdMob ad loads; clicking it opens link and reports clickEvent. */
class CustomNativeAd(val title: String, val text: String, val link: String, val clickEvent: String)
