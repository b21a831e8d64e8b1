package com.vellania.app.nfc

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import com.vellania.app.data.ContactCard
import com.vellania.app.data.ProfileStore
import java.io.ByteArrayOutputStream

/**
 * Emulación de tarjeta (HCE) — modo PASIVO (lado "servidor").
 *
 * La tarjeta NO inicia nada. El lector (otro teléfono con
 * NfcReaderController) la selecciona y conduce:
 *   - Lector GET  -> la tarjeta responde con su perfil por bloques.
 *   - Lector PUT  -> la tarjeta acumula los bytes del contacto del lector.
 *   - Lector DONE -> la tarjeta completa el contacto y lo emite a la app.
 *
 * Comandos (bloques de hasta [NcApdu.CHUNK] bytes):
 *   SELECT (00 A4)           -> 90 00
 *   GET    (00 B0 off)       -> bytes JSON del perfil[off..) + 90 00
 *   PUT    (00 D6 off len ..) -> acumula los bytes           + 90 00
 *   DONE   (80 01)           -> completa + 90 00
 */
class VellaNiaApduService : HostApduService() {

    private val inbox = ByteArrayOutputStream() // contacto que está enviando el lector

    override fun processCommandApdu(apdu: ByteArray, extras: Bundle?): ByteArray {
        if (apdu.size < 4) return NcApdu.ERR
        val cla = apdu[0].toInt() and 0xFF
        val ins = apdu[1].toInt() and 0xFF
        val off = ((apdu[2].toInt() and 0xFF) shl 8) or (apdu[3].toInt() and 0xFF)

        return when {
            // SELECT.
            cla == 0x00 && ins == 0xA4 -> NcApdu.OK

            // GET: la tarjeta entrega su perfil a partir de `offset`.
            cla == 0x00 && ins == 0xB0 -> {
                val card = ProfileStore.load(this).toJson().toByteArray(Charsets.UTF_8)
                val from = minOf(off, card.size)
                val to = minOf(from + NcApdu.CHUNK, card.size)
                card.copyOfRange(from, to) + NcApdu.OK
            }

            // PUT: el lector envía su contacto a partir de `offset`.
            cla == 0x00 && ins == 0xD6 && apdu.size >= 5 -> {
                val len = apdu[4].toInt() and 0xFF
                if (off == 0) inbox.reset()
                // Sólo se acepta el bloque que continúa lo ya recibido.
                if (off == inbox.size() && apdu.size >= 5 + len) inbox.write(apdu, 5, len)
                NcApdu.OK
            }

            // DONE: contacto completo -> emitir a la app.
            cla == 0x80 && ins == 0x01 -> {
                val full = inbox.toByteArray()
                ContactCard.fromJson(String(full, Charsets.UTF_8))
                    ?.let { NfcBridge.peerCards.tryEmit(it) }
                inbox.reset()
                NcApdu.OK
            }

            else -> NcApdu.ERR
        }
    }

    override fun onDeactivated(reason: Int) {
    }
}
