/*
 * Records a local-network sighting in the manager's shared seen map, republishes the peer list,
 * then lets the manager decide on auto-connecting.
 */
package com.vellania.app.link

import android.os.SystemClock

/** Se vio un peer por la red local. */
internal class LanSeenAction(
    private val manager: LinkManager,
    private val id: String,
    private val name: String,
    private val ip: String,
    private val port: Int,
) : () -> Unit {
    override fun invoke() {
        val s = manager.seenMap.getOrPut(id) { LinkManager.Seen(name) }
        // Each sighting overwrites name and address, so the latest announcement wins.
        s.name = name; s.ip = ip; s.port = port
        s.wifiTs = SystemClock.elapsedRealtime()
        manager.publishPeers()
        manager.maybeAutoConnect(id)
    }
}
