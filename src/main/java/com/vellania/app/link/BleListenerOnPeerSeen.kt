package com.vellania.app.link

import android.bluetooth.BluetoothDevice
import android.os.SystemClock

/** Un peer anunció por BLE: registrar estado y, si viene de un QR, conectar por aquí mismo. */
internal class BleListenerOnPeerSeen(
    private val manager: LinkManager,
    private val peerId: String,
    private val rssi: Int,
    private val device: BluetoothDevice,
) : () -> Unit {
    override fun invoke() {
        val now = SystemClock.elapsedRealtime()
        val s = manager.seenMap.getOrPut(peerId) { LinkManager.Seen("vellania·${peerId.take(4)}") }
        // Readings within 3 s are averaged with the last one (-60 then -70 gives -65). A bleTs of
        // 0 means no earlier reading.
        s.rssi = if (s.bleTs != 0L && now - s.bleTs <= 3_000L) (s.rssi + rssi) / 2 else rssi
        s.device = device
        s.bleTs = now
        // Publish at most once per second after the last publish.
        if (now - manager.lastPublish > 1_000) manager.publishPeers()
        // remove() means a pending QR invite is used only once.
        val qr = manager.pendingQr.remove(peerId)
        if (qr != null) manager.connectViaBle(peerId, qr.psk) else manager.maybeAutoConnect(peerId)
    }
}
