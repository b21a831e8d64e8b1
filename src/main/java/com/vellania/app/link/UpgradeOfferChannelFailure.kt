/*
 * Marks the session's upgrade as failed because the direct Wi-Fi channel could not open.
 */
package com.vellania.app.link

internal class UpgradeOfferChannelFailure(
    private val manager: LinkManager,
    private val session: LinkManager.Session,
) : () -> Unit {
    override fun invoke() {
        manager.upgradeFailed(session, "no se pudo abrir el canal Wi-Fi directo")
    }
}
