/*
 * Creates fresh WifiNetworkSpecifier builders, an API added in Android 10; release() does nothing.
 */
package com.vellania.app.link

import android.net.wifi.WifiNetworkSpecifier

internal object WifiNetworkSpecifierApi29 {
    fun newBuilder(): WifiNetworkSpecifier.Builder {
        return WifiNetworkSpecifier.Builder()
    }

    fun release() {
    }
}
