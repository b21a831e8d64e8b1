package com.vellania.app.link

/** Reintenta la conexión por BLE con la misma clave. */
internal class TryConnectRetry(
    private val manager: LinkManager,
    private val peerId: String,
    private val psk: ByteArray,
) : () -> Unit {
    override fun invoke() {
        // Retries with the same psk given at construction.
        manager.connectViaBle(peerId, psk)
    }
}
