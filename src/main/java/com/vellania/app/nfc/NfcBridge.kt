package com.vellania.app.nfc

import com.vellania.app.data.ContactCard
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Puente en memoria para las tarjetas recibidas por NFC.
 *
 * El servicio HCE y el lector emiten aquí cada tarjeta completa.
 *
 * SharedFlow con repetición 0: las tarjetas sólo se entregan a observadores
 * activos y no se retienen en memoria más allá del evento.
 */
object NfcBridge {
    val peerCards = MutableSharedFlow<ContactCard>(extraBufferCapacity = 8)
}
