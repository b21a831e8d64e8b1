package com.vellania.app.nfc

/** Protocolo APDU del intercambio NC. */
object NcApdu {
    const val CHUNK = 200 // bytes de contacto por APDU

    /** AID propio (F0: no registrado); el mismo que en res/xml/apduservice.xml. */
    val AID = byteArrayOf(0xF0.toByte(), 0x56, 0x4E, 0x43, 0x41, 0x52, 0x44)

    val OK = byteArrayOf(0x90.toByte(), 0x00)      // SW_SUCCESS
    val ERR = byteArrayOf(0x6A, 0x82.toByte())     // SW_FILE_NOT_FOUND-ish

    fun select() = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, AID.size.toByte()) + AID

    fun get(offset: Int) = byteArrayOf(0x00, 0xB0.toByte(), (offset shr 8).toByte(), offset.toByte(), CHUNK.toByte())

    fun put(offset: Int, data: ByteArray) =
        byteArrayOf(0x00, 0xD6.toByte(), (offset shr 8).toByte(), offset.toByte(), data.size.toByte()) + data

    fun done() = byteArrayOf(0x80.toByte(), 0x01, 0x00, 0x00)

    fun isOk(r: ByteArray?): Boolean =
        r != null && r.size >= 2 &&
            r[r.size - 2] == 0x90.toByte() && r[r.size - 1] == 0x00.toByte()
}
