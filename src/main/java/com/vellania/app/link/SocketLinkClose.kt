/*
 * Exposes closing the given Socket as a no-argument function.
 */
package com.vellania.app.link

import java.net.Socket

internal class SocketLinkClose(private val sock: Socket) : () -> Unit {
    override fun invoke() {
        sock.close()
    }
}
