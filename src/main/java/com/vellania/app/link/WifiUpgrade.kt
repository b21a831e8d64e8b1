package com.vellania.app.link

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.net.Inet4Address

/**
 * Sube el canal a Wi-Fi *directo* sin router: un extremo crea un punto de
 * acceso local-only (LocalOnlyHotspot) y el otro se une a él con
 * `WifiNetworkSpecifier`.
 *
 * Requiere Android 10+ y el permiso `NEARBY_WIFI_DEVICES` (13+) o
 * `ACCESS_FINE_LOCATION` (anteriores), que se piden en tiempo de ejecución.
 */
class WifiUpgrade(context: Context) {
    private val app = context.applicationContext
    private val wm = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val handler = Handler(Looper.getMainLooper())

    // Reserva del hotspot activo; cerrarla apaga el AP.
    private var reservation: WifiManager.LocalOnlyHotspotReservation? = null
    private var netCb: ConnectivityManager.NetworkCallback? = null

    /** Android 10+ y el permiso de Wi-Fi que corresponde a la versión concedido. */
    fun isSupported(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            granted("android.permission.NEARBY_WIFI_DEVICES")
        } else {
            granted("android.permission.ACCESS_FINE_LOCATION")
        }
    }

    private fun granted(perm: String): Boolean =
        ContextCompat.checkSelfPermission(app, perm) == PackageManager.PERMISSION_GRANTED

    /**
     * Arma el hotspot local-only. Los callbacks corren en el hilo principal:
     * [onReady] recibe SSID y contraseña; [onFail] un mensaje legible.
     */
    fun startHotspot(onReady: (ssid: String, pass: String) -> Unit, onFail: (String) -> Unit) {
        stopHotspot()
        try {
            wm.startLocalOnlyHotspot(object : WifiManager.LocalOnlyHotspotCallback() {
                override fun onStarted(res: WifiManager.LocalOnlyHotspotReservation) {
                    reservation = res
                    try {
                        // Android 11+ expone config vía softApCfg (API 30+); versiones
                        // anteriores usaban wifiConfiguration.SSID/preSharedKey.
                        val ssid: String?
                        val pass: String?
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            val cfg = res.softApConfiguration
                            ssid = cfg.ssid
                            pass = cfg.passphrase
                        } else {
                            @Suppress("DEPRECATION")
                            val cfg = res.wifiConfiguration
                            ssid = cfg?.SSID?.trim(*charArrayOf())
                            pass = cfg?.preSharedKey?.trim(*charArrayOf())
                        }
                        if (ssid.isNullOrEmpty() || pass.isNullOrEmpty()) {
                            stopHotspot(); onFail("el móvil no dio las credenciales del Wi-Fi directo"); return
                        }
                        onReady(ssid, pass)
                    } catch (e: Exception) {
                        stopHotspot(); onFail(e.message ?: "error al crear el Wi-Fi directo")
                    }
                }
                override fun onStopped() { reservation = null }
                override fun onFailed(reason: Int) {
                    onFail("el móvil no pudo crear el Wi-Fi directo (código $reason)")
                }
            }, handler)
        } catch (e: Exception) {
            onFail(e.message ?: "Wi-Fi directo no disponible")
        }
    }

    fun stopHotspot() {
        try { reservation?.close() } catch (_: Exception) {}
        reservation = null
    }

    /**
     * Se une al AP que el otro extremo levantó con [startHotspot] (Android 10+).
     * Al conectar, [onReady] recibe el `Network` y el host IPv4 del gateway (o
     * la `.1` de la propia subred si LinkProperties no trae el gateway).
     * Cualquier `Exception` o timeout → [onFail] con un mensaje legible.
     */
    fun joinHotspot(
        ssid: String,
        psk: String,
        onReady: (Network, String) -> Unit,
        onFail: (String) -> Unit,
    ) {
        releaseClient()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            onFail("hace falta Android 10 o superior")
            return
        }
        try {
            val spec = WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(psk)
                .build()
            val req = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(spec)
                .build()
            var fired = false
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onLinkPropertiesChanged(net: Network, lp: LinkProperties) {
                    if (fired) return
                    // Preferimos el gateway IPv4 de la ruta por defecto. Si no
                    // viene listo seguimos con la IP propia y asumimos .1.
                    val gw = lp.routes.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }?.gateway?.hostAddress
                    val own = lp.linkAddresses
                        .mapNotNull { it.address as? Inet4Address }
                        .firstOrNull()?.hostAddress
                    val host = gw ?: own?.substringBeforeLast('.')?.let { "$it.1" } ?: return
                    fired = true
                    onReady(net, host)
                }
                override fun onUnavailable() {
                    if (!fired) onFail("no se pudo unir al Wi-Fi directo (¿lo rechazaste?)")
                }
            }
            netCb = cb
            cm.requestNetwork(req, cb, 30_000)   // timeout duro de 30 s
        } catch (e: Exception) {
            onFail(e.message ?: "no se pudo unir al Wi-Fi directo")
        }
    }

    fun releaseClient() {
        netCb?.let { try { cm.unregisterNetworkCallback(it) } catch (_: Exception) {} }
        netCb = null
    }

    /** Cierra el hotspot y suelta la red cliente. */
    fun releaseAll() {
        stopHotspot()
        releaseClient()
    }
}
