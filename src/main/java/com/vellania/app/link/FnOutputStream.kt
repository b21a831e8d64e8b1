/*
 * Adapts a callback to OutputStream; single bytes arrive as one-byte arrays, and zero-length
 * writes never reach the callback.
 */
package com.vellania.app.link

import java.io.OutputStream

/** 把写入回调转发成 OutputStream。 */
class FnOutputStream(private val sink: (ByteArray, Int, Int) -> Unit) : OutputStream() {
    override fun write(b: Int) { sink(byteArrayOf(b.toByte()), 0, 1) }
    override fun write(b: ByteArray, off: Int, len: Int) { if (len > 0) sink(b, off, len) }
}
