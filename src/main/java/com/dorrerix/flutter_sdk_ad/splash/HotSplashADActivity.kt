/*
 * Splash ad screen whose isHotStart is fixed to true, so it always uses the default layout.
 */
package com.dorrerix.flutter_sdk_ad.splash

class HotSplashADActivity : SplashADActivity() {

    override val isHotStart: Boolean = true
}
