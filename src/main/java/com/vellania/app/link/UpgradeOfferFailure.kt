/*
 * Marks the session's upgrade as failed, passing the caller's message to upgradeFailed unchanged.
 */
package com.vellania.app.link

internal class UpgradeOfferFailure(
    private val manager: LinkManager,
    private val session: LinkManager.Session,
    private val msg: String,
) : () -> Unit {
    override fun invoke() {
        manager.upgradeFailed(session, msg)
    }
}
