package com.vellania.app.link

/** Falló la conexión por BLE: liberar el peer y avisar. */
internal class ConnectViaBleFailure(
    private val manager: LinkManager,
    private val peerId: String,
) : () -> Unit {
    override fun invoke() {
        // Take the peer out of connecting so a new attempt can start.
        manager.connecting.remove(peerId)
        manager.emit("No se pudo conectar por Bluetooth")
    }
}
