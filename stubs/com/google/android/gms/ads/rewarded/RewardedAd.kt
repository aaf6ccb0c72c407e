// Stand-in for AdMob's rewarded ad (see ../Ads.kt): the app only declares a field of this type.
package com.google.android.gms.ads.rewarded

/**
 * Has no load or show, unlike AdMob's RewardedAd.
 */
abstract class RewardedAd
