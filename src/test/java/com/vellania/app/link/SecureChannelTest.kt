package com.vellania.app.link

import java.io.IOException
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SecureChannelTest {
    /** Flips the last byte of the next write once [armed]: a frame altered on the way. */
    private class Tamper(private val out: OutputStream) : OutputStream() {
        @Volatile var armed = false
        override fun write(b: Int) = out.write(b)
        override fun write(b: ByteArray, off: Int, len: Int) {
            val copy = b.copyOfRange(off, off + len)
            if (armed && len > 0) { copy[len - 1] = (copy[len - 1].toInt() xor 1).toByte(); armed = false }
            out.write(copy); out.flush()
        }
    }

    private val pool = Executors.newCachedThreadPool()

    private fun pair(psk: ByteArray?, resolve: () -> ByteArray?): Triple<Future<SecureChannel>, Future<SecureChannel>, Tamper> {
        val toResp = PipedInputStream(1 shl 20); val toInit = PipedInputStream(1 shl 20)
        val tamper = Tamper(PipedOutputStream(toResp))
        val init = SecureChannel(toInit, tamper, true, psk)
        val resp = SecureChannel(toResp, PipedOutputStream(toInit), false, null, resolve)
        return Triple(pool.submit<SecureChannel> { init.handshake(); init }, pool.submit<SecureChannel> { resp.handshake(); resp }, tamper)
    }

    @Test fun handshakeCodesOrderPskAndTampering() {
        // without a PSK: both ends show the same 4 digits and frames arrive in order
        val (i, r, tamper) = pair(null) { null }
        val init = i.get(); val resp = r.get()
        assertEquals(init.digits, resp.digits)
        assertTrue(init.digits.matches(Regex("\\d{4}")))
        assertFalse(init.pskUsed || resp.pskUsed)
        repeat(30) { init.send(it % 7 + 1, byteArrayOf(it.toByte())) }
        repeat(30) { val f = resp.recv(); assertEquals(it % 7 + 1, f.type); assertArrayEquals(byteArrayOf(it.toByte()), f.data) }
        resp.send(4, "tarjeta".toByteArray())
        assertEquals("tarjeta", String(init.recv().data))
        // an altered frame is refused
        tamper.armed = true
        init.send(4, "x".toByteArray())
        assertThrows(IOException::class.java) { resp.recv() }

        // with a PSK both ends resolve: the link is marked as PSK-authenticated
        val key = ByteArray(16) { 3 }
        val (pi, pr, _) = pair(key) { key }
        assertTrue(pi.get().pskUsed && pr.get().pskUsed)
        assertEquals(pi.get().digits, pr.get().digits)

        // a PSK the responder cannot resolve (expired invite) ends the handshake
        val (_, nr, _) = pair(key) { null }
        val e = assertThrows(java.util.concurrent.ExecutionException::class.java) { nr.get() }
        assertEquals("QR no válido o caducado", e.cause!!.message)
    }
}
