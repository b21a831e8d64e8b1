/*
 * Exposes closing one LinkManager session as a no-argument function.
 */
package com.vellania.app.link

internal class RunSessionClose(private val session: LinkManager.Session) : () -> Unit {
    override fun invoke() {
        session.close()
    }
}
