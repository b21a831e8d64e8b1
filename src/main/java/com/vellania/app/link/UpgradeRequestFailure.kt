package com.vellania.app.link

/** No se pudo abrir el hotspot: avisar el fallo al peer. */
internal class UpgradeRequestFailure(
    private val manager: LinkManager,
    private val session: LinkManager.Session,
    private val msg: String,
) : () -> Unit {
    override fun invoke() {
        // Drop the pending upgrade entry, then tell the peer why.
        manager.upgradeFrom.remove(session.peerId)
        manager.sendUpgradeFail(session, msg)
    }
}
