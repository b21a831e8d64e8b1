package com.vellania.app.link

/** Sin respuesta al pedido de upgrade: marcarlo como fallido. */
internal class StartUpgradeTimeout(
    private val manager: LinkManager,
    private val session: LinkManager.Session,
) : () -> Unit {
    override fun invoke() {
        // Runs when no reply came; fails the upgrade with a fixed reason.
        manager.upgradeFailed(session, "sin respuesta")
    }
}
