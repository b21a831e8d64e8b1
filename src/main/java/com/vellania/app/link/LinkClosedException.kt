/*
 * An IOException that carries only a message, so IOException handlers also catch it.
 */
package com.vellania.app.link

import java.io.IOException

class LinkClosedException(msg: String) : IOException(msg)
