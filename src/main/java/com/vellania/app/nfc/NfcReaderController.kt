package com.vellania.app.nfc

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import com.vellania.app.data.ContactCard
import com.vellania.app.data.ProfileStore
import java.io.ByteArrayOutputStream
import kotlin.random.Random

/**
 * Lado ACTIVO (lector): obtiene el perfil de la otra tarjeta y le envía el
 * propio.
 *
 * Mientras la app lo mantiene activo (y NFC está activado), el modo lector
 * alterna ON/OFF con tiempos aleatorios (350-900 ms). Así el intercambio
 * arranca solo con acercar dos teléfonos; al iniciarse la conexión se PAUSA
 * la alternancia ([busy]) y al terminar queda un enfriamiento de ~1.5 s para
 * que un mismo acercamiento no repita el intercambio.
 */
class NfcReaderController(private val activity: Activity) {
    private val adapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(activity)
    private val handler = Handler(Looper.getMainLooper())
    private var active = false
    @Volatile private var busy = false     // conexión en curso -> el polling se pausa
    private var readerOn = false           // modo lector activado actualmente

    private val flags = NfcAdapter.FLAG_READER_NFC_A or
        NfcAdapter.FLAG_READER_NFC_B or
        NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or
        NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS

    // Duty-cycle del polling: oscila ON/OFF con tiempos aleatorios (jitter).
    // En OFF libera el chip para que el otro teléfono pueda hacer polling;
    // en ON se engancha en cuanto se acerca el otro móvil.
    private val toggle = object : Runnable {
        override fun run() {
            if (!active || adapter == null) return
            // Durante una conexión se mantiene el estado del lector y se
            // pospone el ciclo.
            if (busy) { handler.postDelayed(this, Random.nextLong(350, 900)); return }
            if (readerOn) {
                adapter.disableReaderMode(activity)
                readerOn = false
            } else {
                adapter.enableReaderMode(activity, { tag -> onTag(tag) }, flags, null)
                readerOn = true
            }
            handler.postDelayed(this, Random.nextLong(350, 900))
        }
    }

    /** Inicia el descubrimiento del otro teléfono. */
    fun start() {
        if (adapter == null || !adapter.isEnabled) return
        active = true
        handler.post(toggle)
    }

    /** Detiene el descubrimiento y desactiva el modo lector. */
    fun stop() {
        active = false
        handler.removeCallbacks(toggle)
        if (readerOn) adapter?.disableReaderMode(activity)
        readerOn = false
    }

    private fun onTag(tag: Tag) {
        val iso = IsoDep.get(tag) ?: return
        busy = true // pausa el polling mientras hay conexión
        try {
            iso.connect()
            iso.timeout = 3000

            if (!NcApdu.isOk(iso.transceive(NcApdu.select()))) return

            // Lee el perfil del otro por chunks.
            val peer = ByteArrayOutputStream()
            var offset = 0
            while (true) {
                // El offset del GET ocupa 2 bytes (P1 P2).
                if (offset > 0xFFFF) return
                val r = iso.transceive(NcApdu.get(offset))
                if (!NcApdu.isOk(r)) return
                val data = r.copyOf(r.size - 2)
                peer.write(data)
                offset += data.size
                if (data.size < NcApdu.CHUNK) break // último bloque
            }
            val contact = ContactCard.fromJson(peer.toByteArray().toString(Charsets.UTF_8))

            // Envía el propio por chunks y confirma.
            val mine = ProfileStore.load(activity).toJson().toByteArray(Charsets.UTF_8)
            var sent = 0
            do {
                val end = minOf(sent + NcApdu.CHUNK, mine.size)
                if (!NcApdu.isOk(iso.transceive(NcApdu.put(sent, mine.copyOfRange(sent, end))))) break
                sent = end
            } while (sent < mine.size)
            iso.transceive(NcApdu.done())

            contact?.let {
                NfcBridge.peerCards.tryEmit(it)
                handler.post {
                    activity.window.decorView.performHapticFeedback(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM
                        else HapticFeedbackConstants.VIRTUAL_KEY)
                }
            }
        } catch (_: Exception) {
            // TagLost/IOException típico al alejar los teléfonos; ignorable.
        } finally {
            try { iso.close() } catch (_: Exception) {}
            // Enfriamiento: no relanzar el intercambio con el mismo acercamiento.
            handler.postDelayed({ busy = false }, 1500)
        }
    }
}
