package com.vellania.app.link

import org.json.JSONObject

/** Envía al peer las credenciales del hotspot (tipo 9) y lo apaga si no se une en 60 s. */
internal class UpgradeRequestStart(
    private val ssid: String,
    private val psk: String,
    private val port: Int,
    private val manager: LinkManager,
    private val session: LinkManager.Session,
    private val upgrade: WifiUpgrade,
) : () -> Unit {
    override fun invoke() {
        val json = JSONObject().put("ssid", ssid).put("psk", psk).put("port", port)
        // Send runs on the pool, and errors are swallowed; the 60 s check below still stops the
        // hotspot.
        manager.pool.execute {
            try {
                session.ch.send(
                    FrameType.UPG_OFFER,
                    json.toString().toByteArray(),
                )
            } catch (e: Exception) {
            }
        }
        manager.main.postDelayed({
            // Si el par no se pasó a Wi-Fi directo, apagar el hotspot.
            if (manager.sessions[session.peerId]?.transport != "Wi-Fi directo") {
                upgrade.stopHotspot()
                manager.upgradeFrom.remove(session.peerId)
            }
        }, 60_000)
    }
}
