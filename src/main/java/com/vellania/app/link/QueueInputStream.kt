/*
 * Turns byte chunks pushed from one thread into a blocking InputStream for another. feed() queues
 * chunks, and read() drains the current chunk before it takes the next one. closeStream() ends
 * reading by queuing a sentinel.
 */
package com.vellania.app.link

import java.io.InputStream
import java.util.concurrent.LinkedBlockingQueue

/** InputStream alimentado con bloques de bytes desde otro hilo. */
class QueueInputStream : InputStream() {
    private val queue = LinkedBlockingQueue<ByteArray>()
    private var current: ByteArray? = null
    private var pos = 0

    @Volatile private var closed = false

    fun feed(data: ByteArray) {
        // Empty chunks are dropped, so read() never returns 0 when len is nonzero.
        if (!closed && data.isNotEmpty()) queue.put(data)
    }

    fun closeStream() {
        closed = true; queue.offer(EOF_MARK)  // desbloquea un read() en curso
    }

    override fun read(): Int {
        val b = ByteArray(1)
        return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xFF
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        while (true) {
            val c = current
            if (c != null && pos < c.size) {
                val n = minOf(len, c.size - pos)
                System.arraycopy(c, pos, b, off, n)
                pos += n
                return n
            }
            val next = queue.take()
            // Puts the sentinel back, so every later read also returns -1 instead of blocking.
            if (next === EOF_MARK) { queue.offer(EOF_MARK); return -1 }
            current = next
            pos = 0
        }
    }
}
