package com.vellania.app.link

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

/**
 * Canal cifrado por encima de un OutputStream/InputStream (la conexión local).
 * Tras el apretón de manos (acuerdo de claves efímero, opcionalmente con PSK),
 * cada dirección cifra con AES-256-GCM y un contador por mensaje como vector
 * único (12 bytes: dirección + contador, así nunca se reutiliza clave+IV). El
 * cifrado y el envío se hacen en un hilo escritor, alimentado por una cola
 * acotada, así un peer lento no bloquea al emisor mientras haya sitio.
 *
 * La cola garantiza entrega FIFO (y por lo tanto el orden de los contadores
 * que exige AES-GCM).
 */
class SecureChannel(
    input: InputStream,
    output: OutputStream,
    private val initiator: Boolean,
    /** PSK que usa el initiator; si no es null se anuncia en el apretón de manos. */
    private val initiatorPsk: ByteArray? = null,
    /** En el responder, resuelve la PSK cuando el initiator anunció que usa una. */
    private val pskProvider: (() -> ByteArray?)? = null,
) {
    private val din = DataInputStream(BufferedInputStream(input, 65536))
    private val dout = DataOutputStream(BufferedOutputStream(output, 65536))

    private var key: SecretKeySpec? = null
    private var sendCounter = 0L
    private var recvCounter = 0L

    /** Se fija durante el handshake: si el acuerdo se cerró usando una PSK. */
    var pskUsed = false
        private set

    /** Número de 4 dígitos derivado de la clave de sesión: ambos extremos
     *  obtienen el mismo si comparten secreto (y PSK). */
    var digits = ""
        private set

    private class Out(val type: Int, val data: ByteArray)

    /** Apretón de manos: intercambia claves públicas efímeras, hace el acuerdo
     *  de claves y deriva la clave AES (mezclando la PSK si la hay). Al terminar
     *  arranca el hilo escritor. Córrelo en un hilo secundario; cualquier fallo
     *  termina en IOException. */
    @Throws(IOException::class)
    fun handshake() {
        try {
            val kpg = KeyPairGenerator.getInstance("EC").apply {
                initialize(ECGenParameterSpec("secp256r1"))
            }
            val pair = kpg.generateKeyPair()
            val pub = pair.public.encoded

            dout.writeByte(if (initiator && initiatorPsk != null) 1 else 0)
            dout.writeInt(pub.size)
            dout.write(pub)
            dout.flush()

            val hasPsk = din.readUnsignedByte() == 1
            val peerLen = din.readInt()
            if (peerLen < 32 || peerLen > 512) throw IOException("Apretón de manos no válido")
            val peerPub = ByteArray(peerLen)
            din.readFully(peerPub)

            // Solo se envía una bandera: el responder obtiene la PSK por su cuenta.
            val psk = if (initiator) {
                initiatorPsk
            } else if (hasPsk) {
                pskProvider?.invoke() ?: throw IOException("QR no válido o caducado")
            } else null
            pskUsed = psk != null

            val peerKey = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(peerPub))
            val ka = KeyAgreement.getInstance("ECDH")
            ka.init(pair.private)
            ka.doPhase(peerKey, true)
            val secret = ka.generateSecret()

            // Transcript ordenado por rol (igual en ambos extremos): secreto
            // compartido + PSK (si la hay) + claves públicas del initiator y
            // del responder.
            val (initPub, respPub) = if (initiator) pub to peerPub else peerPub to pub
            val transcript = MessageDigest.getInstance("SHA-256").run {
                update("vellania-v1".toByteArray())
                update(secret)
                if (psk != null) update(psk)
                update(initPub); update(respPub)
                digest()
            }
            key = SecretKeySpec(transcript, "AES")
            val h = MessageDigest.getInstance("SHA-256")
                .digest(transcript + "digits".toByteArray())
            val n = ((h[0].toInt() and 0x7f) shl 24) or
                ((h[1].toInt() and 0xff) shl 16) or
                ((h[2].toInt() and 0xff) shl 8) or
                (h[3].toInt() and 0xff)
            digits = (n % 10000).toString().padStart(4, '0')
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            throw IOException("Error de cifrado: ${e.message}")
        }
        startWriter()
    }

    private fun nonce(dir: Int, c: Long): ByteArray {
        val n = ByteArray(12)
        n[0] = dir.toByte()
        for (i in 0 until 8) n[4 + i] = (c shr (56 - 8 * i)).toByte()
        return n
    }

    @Throws(IOException::class)
    private fun crypt(mode: Int, nonce: ByteArray, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Sin clave solo si se llama antes de handshake().
        val k = key ?: throw IOException("Canal sin clave")
        cipher.init(mode, k, GCMParameterSpec(128, nonce))
        return cipher.doFinal(data)
    }

    private val queue = LinkedBlockingQueue<Out>(24)
    private val poison = Out(-1, ByteArray(0))
    private val pending = AtomicInteger(0)
    @Volatile private var closedFlag = false
    @Volatile private var writeError: IOException? = null

    /** Se dispara si el escritor muere por un error de escritura. */
    @Volatile var onWriteError: (() -> Unit)? = null

    private fun startWriter() {
        thread(name = "ncs-writer", isDaemon = true) {
            try {
                while (true) {
                    val o = queue.take()
                    if (o === poison) return@thread
                    // Mensaje completo = [type(1)][data]; el tipo también va
                    // cifrado.
                    val plain = ByteArray(1 + o.data.size)
                    plain[0] = o.type.toByte()
                    System.arraycopy(o.data, 0, plain, 1, o.data.size)
                    val dirout = if (initiator) 1 else 2
                    val cipher = crypt(
                        Cipher.ENCRYPT_MODE, nonce(dirout, sendCounter++), plain
                    )
                    dout.writeInt(cipher.size)
                    dout.write(cipher)
                    if (queue.isEmpty()) dout.flush()
                    pending.decrementAndGet()
                }
            } catch (e: Exception) {
                if (!closedFlag) {
                    writeError = if (e is IOException) e
                        else IOException("Error al enviar: ${e.message}")
                    onWriteError?.invoke()
                }
            }
        }
    }

    /** Encola un mensaje cifrado (orden FIFO). Lanza si el canal cayó o cerró;
     *  bloquea (con reintentos cortos por si el canal cae mientras espera)
     *  si el peer es más lento que el emisor y la cola se llenó. */
    @Throws(IOException::class)
    fun send(type: Int, data: ByteArray = ByteArray(0)) {
        writeError?.let { throw it }
        if (closedFlag) throw IOException("Canal cerrado")
        val o = Out(type, data)
        pending.incrementAndGet()
        while (true) {
            if (queue.offer(o, 200, TimeUnit.MILLISECONDS)) return
            val e = writeError
            if (e != null || closedFlag) {
                pending.decrementAndGet()
                throw e ?: IOException("Canal cerrado")
            }
        }
    }

    /** Espera (acotado) a que el escritor vacíe la cola. Devuelve si se vació. */
    fun drain(timeoutMs: Long): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (pending.get() > 0 && writeError == null && !closedFlag) {
            if (System.currentTimeMillis() > end) return false
            try {
                Thread.sleep(10)
            } catch (_: InterruptedException) {
                return false
            }
        }
        return pending.get() == 0
    }

    /** Bloquea leyendo el siguiente mensaje (llamar desde un hilo). */
    @Throws(IOException::class)
    fun recv(): Frame {
        val len = din.readInt()
        if (len < 1 + 16 || len > MAX_FRAME) throw IOException("Mensaje no válido")
        val cipher = ByteArray(len)
        din.readFully(cipher)
        val dirin = if (initiator) 2 else 1
        val plain = try {
            crypt(Cipher.DECRYPT_MODE, nonce(dirin, recvCounter++), cipher)
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            throw IOException("Mensaje alterado o clave incorrecta")
        }
        if (plain.isEmpty()) throw IOException("Mensaje vacío")
        return Frame(plain[0].toInt() and 0xff, plain.copyOfRange(1, plain.size))
    }

    fun close() {
        closedFlag = true
        queue.clear()                           // poison seguro aunque la cola esté llena
        queue.offer(poison)
    }

    companion object {
        private const val MAX_FRAME = 1 shl 20
    }
}
