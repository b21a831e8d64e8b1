package com.vellania.app.nfc

/** Protocolo APDU del intercambio NC. */
object NcApdu {
    const val CHUNK = 200 // bytes de contacto por APDU

    val AID = byteArrayOf()

    val OK = byteArrayOf(0x90.toByte(), 0x00)      // SW_SUCCESS
    val ERR = byteArrayOf(0x6A, 0x82.toByte())     // SW_FILE_NOT_FOUND-ish

    fun select() = byteArrayOf() + AID

    fun get(offset: Int) = byteArrayOf()

    fun put(offset: Int, data: ByteArray) = byteArrayOf() + data

    fun done() = byteArrayOf()

    fun isOk(r: ByteArray?): Boolean =
        r != null && r.size >= 2 &&
            r[r.size - 2] == 0x90.toByte() && r[r.size - 1] == 0x00.toByte()
}
