/*
 * Exposes setting the socket's read timeout, in milliseconds, as a function.
 */
package com.vellania.app.link

import java.net.Socket

internal class SocketLinkSetTimeout(private val sock: Socket) : (Int) -> Unit {
    override fun invoke(timeoutMs: Int) {
        sock.soTimeout = timeoutMs
    }
}
