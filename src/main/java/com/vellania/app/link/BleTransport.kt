/*
 * Runs both ends of a Bluetooth LE link at the same time: a GATT server that advertises the
 * service and accepts peers, and a scanner plus GATT client that finds peers by the identifier
 * carried in their scan response and connects to them. start() opens the server, then advertising,
 * then scanning, and reports each failure through Listener.onStatus without stopping the other
 * steps; stop() undoes all three and closes every open session. Whichever side opens a link, it
 * becomes a LinkIo whose input is fed from GATT callbacks and whose output splits writes into
 * MTU-sized fragments. The output then blocks on a semaphore until the stack confirms each
 * fragment. The MTU and server-session maps are keyed by device address and shared between the
 * Bluetooth callbacks and the threads that write.
 */
package com.vellania.app.link

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

import androidx.core.content.ContextCompat

import java.io.IOException
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Enlace por Bluetooth LE.
 *
 * - Servidor GATT (escucha): anuncia el servicio + canales RX (recibe de otros) y TX (notify, envía a otros).
 * - Cliente GATT (marca): conecta a un par, intercambia datos por RX, recibe por TX (notificaciones).
 *
 * Por enlace se crea un [LinkIo] (QueueInputStream + FnOutputStream). La negociación de MTU
 * mejora el rendimiento. Los datos se dividen en fragmentos <= MTU-3 y se escriben/notifican
 * uno a uno esperando la confirmación.
 */
@SuppressLint("MissingPermission")
class BleTransport(
    private val context: Context,
    private val myId: String,
    private val listener: Listener,
) {
    /**
     * onPeerSeen fires for every matching scan result, so a peer in range is reported again and
     * again. onIncoming only covers links where this device is the server; outgoing links are
     * delivered through the callback passed to connect().
     */
    interface Listener {
        fun onPeerSeen(peerId: String, rssi: Int, device: BluetoothDevice)
        fun onIncoming(io: LinkIo)          // llega un enlace entrante (como servidor)
        fun onStatus(msg: String)
    }

    /**
     * Used only to post the client connect timeout, which therefore runs on the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The safe cast yields null when the service is unavailable, which leaves adapter null and
     * makes start() return false.
     */
    private val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val adapter: BluetoothAdapter? = btManager?.adapter

    /**
     * Set by startAdvertising and startScan and cleared by stop(), so that stop() can cancel
     * exactly what was started.
     */
    private var advertiser: BluetoothLeAdvertiser? = null
    private var scanner: BluetoothLeScanner? = null
    private var gattServer: BluetoothGattServer? = null
    /**
     * One characteristic object serves every connected client, so each notification sets its value
     * under txLock before sending.
     */
    private var txChar: BluetoothGattCharacteristic? = null

    // Evita notificaciones concurrentes al par
    private val txLock = Object()

    // Sesiones
    private val mtus = ConcurrentHashMap<String, Int>()                 // addr -> MTU (como servidor)
    /**
     * An entry is created only when a client enables notifications on TX. It is removed on
     * disconnect or by stop().
     */
    private val serverSessions = ConcurrentHashMap<String, ServerSession>() // addrs con CCCD suscrito
    // Clientes activos: para poder cerrarlos y evitar fugas de conexiones GATT al parar
    private val clientSessions: MutableSet<ClientSession> = Collections.newSetFromMap(ConcurrentHashMap())

    /**
     * Android 12 and later need the three runtime Bluetooth permissions; older versions need only
     * fine location. start() refuses to run without them.
     */
    fun hasPermissions(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        isPermissionGranted(Manifest.permission.BLUETOOTH_ADVERTISE) &&
            isPermissionGranted(Manifest.permission.BLUETOOTH_SCAN) &&
            isPermissionGranted(Manifest.permission.BLUETOOTH_CONNECT)
    } else isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)

    private fun isPermissionGranted(perm: String) =
        ContextCompat.checkSelfPermission(context, perm) == android.content.pm.PackageManager.PERMISSION_GRANTED

    fun isBluetoothOn(): Boolean = adapter?.isEnabled == true

    /**
     * Returns false only when nothing could be started. Once the checks pass it returns true even
     * if the server, advertising or scanning failed, because those failures are only reported
     * through onStatus.
     */
    fun start(): Boolean {
        if (adapter == null || !isBluetoothOn() || !hasPermissions()) return false
        try { startServer() } catch (e: Exception) { listener.onStatus("Servidor Bluetooth: ${e.message}") }
        try { startAdvertising() } catch (e: Exception) { listener.onStatus("Anuncio Bluetooth: ${e.message}") }
        try { startScan() } catch (e: Exception) { listener.onStatus("Búsqueda Bluetooth: ${e.message}") }
        return true
    }

    /**
     * Scanning and advertising stop first, so no new peers appear during teardown. Server sessions
     * are closed before gattServer is closed, because ServerSession.close() uses gattServer to
     * cancel the connection.
     */
    fun stop() {
        try { scanner?.stopScan(scanCb) } catch (_: Exception) {}
        try { advertiser?.stopAdvertising(advCb) } catch (_: Exception) {}
        scanner = null; advertiser = null
        serverSessions.values.forEach { it.close() }
        serverSessions.clear()
        // Iterates a snapshot because closeAll() removes each session from the set.
        clientSessions.toList().forEach { it.closeAll() }
        clientSessions.clear()
        try { gattServer?.close() } catch (_: Exception) {}
        gattServer = null
        txChar = null
        mtus.clear()
    }

    // ---------- Anuncio ----------

    private fun startAdvertising() {
        // Null when the hardware cannot act as an LE peripheral; scanning and the server still go
        // ahead.
        val adv = adapter?.bluetoothLeAdvertiser
        if (adv == null) { listener.onStatus("Este móvil no puede anunciarse por Bluetooth LE"); return }
        advertiser = adv
        // A timeout of 0 keeps advertising until stop(). The advertisement is connectable so that
        // scanning peers can open a GATT connection to the server.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setConnectable(true)
            .setTimeout(0)
            .build()
        // The main packet carries only the service UUID, which the scan filter matches on. The
        // identifier travels separately in the scan response, since a legacy advertising packet
        // has little room.
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceUuid(ParcelUuid(SERVICE))
            .build()
        // Scan response: lleva nuestro NID en manufacturer data
        val sr = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addManufacturerData(COMPANY_ID, myId.toByteArray(Charsets.US_ASCII))
            .build()
        // The callback only reports a start failure; success is silent.
        adv.startAdvertising(settings, data, sr, advCb)
    }

    private val advCb = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            listener.onStatus("El anuncio Bluetooth falló (código $errorCode)")
        }
    }

    // ---------- Búsqueda ----------

    private fun startScan() {
        // Returns without any status message when no scanner is available.
        val s = adapter?.bluetoothLeScanner ?: return
        scanner = s
        // The filter matches only on the service UUID. Results still need the manufacturer entry
        // to be reported, so a peer shows up only once its scan response has been received.
        val filters = listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build())
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        s.startScan(filters, settings, scanCb)
    }

    private val scanCb = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results without the COMPANY_ID entry are dropped.
            val mfg = result.scanRecord?.getManufacturerSpecificData(COMPANY_ID) ?: return
            val nid = String(mfg, Charsets.US_ASCII)
            // Skips empty identifiers and this device's own advertisement.
            if (nid.isBlank() || nid == myId) return
            listener.onPeerSeen(nid, result.rssi, result.device)
        }

        override fun onScanFailed(errorCode: Int) {
            listener.onStatus("La búsqueda Bluetooth falló (código $errorCode)")
        }
    }

    // ---------- GATT servidor ----------

    private val serverCb = object : BluetoothGattServerCallback() {
        // The 2M PHY request is best effort, and any exception is ignored.
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Pide al par un canal 2M para más velocidad
                try { gattServer?.setPreferredPhy(device, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, 0) } catch (_: Exception) {}
            }
            // On disconnect the session's input is closed and its connection is cancelled. The
            // stored MTU is also forgotten, so a reconnecting peer starts again from DEFAULT_MTU.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                serverSessions.remove(device.address)?.close()
                mtus.remove(device.address)
            }
        }

        // The MTU can be negotiated before or after the session exists. It is stored in both
        // places: an existing session picks it up now, and a later session reads it from mtus when
        // it is created.
        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            mtus[device.address] = mtu
            serverSessions[device.address]?.mtu = mtu
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
        ) {
            // Habilitar/deshabilitar notificaciones de TX ⇒ crear sesión
            if (descriptor.uuid == CCCD) {
                // Any non-zero first byte counts as enabling. A disabling write does not remove an
                // existing session; it only skips creating a new one.
                val enabled = value != null && value.isNotEmpty() && value[0] != 0x00.toByte()
                var session: ServerSession? = null
                // A repeated enable from the same address is ignored, so onIncoming fires at most
                // once per connection.
                if (enabled && !serverSessions.containsKey(device.address)) {
                    val mtu = mtus[device.address] ?: DEFAULT_MTU
                    session = ServerSession(device, mtu)
                    serverSessions[device.address] = session
                }
                // The value written is echoed back, with success, whether notifications were
                // enabled or disabled.
                if (responseNeeded) gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
                // Se responde al par antes de anunciar el enlace a la capa superior.
                if (session != null) listener.onIncoming(session.toLinkIo())
            } else if (responseNeeded) {
                // Writes to any other descriptor are refused when a response is expected.
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, value)
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
        ) {
            // Data from a client that has not subscribed yet has no session, so it is dropped but
            // still acknowledged. copyOf keeps the queued bytes separate from the array the stack
            // passed in.
            if (characteristic.uuid == CHAR_RX && value != null) {
                val session = serverSessions[device.address]
                session?.input?.feed(value.copyOf())
            }
            if (responseNeeded) gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
        }

        // Releases the permit that ServerSession.sendBytes waits on after each notification,
        // whatever the status.
        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            serverSessions[device.address]?.sem?.release()
        }
    }

    /**
     * RX accepts writes with or without response. TX only notifies, and its CCCD lets clients
     * subscribe. If openGattServer returns null, the method returns quietly and start() still
     * reports true.
     */
    private fun startServer() {
        val s = btManager?.openGattServer(context, serverCb) ?: return
        val svc = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val rx = BluetoothGattCharacteristic(
            CHAR_RX,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        val tx = BluetoothGattCharacteristic(
            CHAR_TX,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ,
        )
        tx.addDescriptor(
            BluetoothGattDescriptor(
                CCCD,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
            )
        )
        svc.addCharacteristic(rx)
        svc.addCharacteristic(tx)
        s.addService(svc)
        gattServer = s
        txChar = tx
    }

    // ---------- GATT cliente (marca hacia un par) ----------

    fun connect(device: BluetoothDevice, done: (LinkIo?) -> Unit) {
        // The session is registered before connectGatt, so stop() can close it even while the
        // connection is pending.
        val session = ClientSession(done)
        clientSessions.add(session)
        val g = try {
            // Transporte LE explícito cuando la API lo permite
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) device.connectGatt(context, false, session.cb, BluetoothDevice.TRANSPORT_LE)
            else device.connectGatt(context, false, session.cb)
        } catch (e: Exception) { null }
        // A failed connectGatt call reports null to the caller once through finish().
        if (g == null) { session.finish(null); return }
        session.gatt = g
        // If the CCCD write has not completed within CONNECT_TIMEOUT_MS, fail() closes the
        // connection and reports null. Once ready is true the check does nothing.
        handler.postDelayed({ if (!session.ready) session.fail() }, CONNECT_TIMEOUT_MS)
    }

    /** Conexión GATT cliente. Sesión propia por conexión. */
    internal inner class ClientSession(private val done: (LinkIo?) -> Unit) {
        @Volatile var gatt: BluetoothGatt? = null
        @Volatile var rx: BluetoothGattCharacteristic? = null
        /**
         * Becomes true only after the CCCD write succeeds, which is the point where the link is
         * handed to the caller.
         */
        @Volatile var ready = false
        @Volatile var mtu = DEFAULT_MTU
        @Volatile var closed = false
        /**
         * Written by onCharacteristicWrite just before it releases sem, so sendBytes reads the
         * result for the fragment it just waited on.
         */
        @Volatile private var lastWriteOk = false
        /**
         * Ensures done runs exactly once, whichever comes first: success, timeout, disconnect or a
         * failed setup step.
         */
        private val doneOnce = AtomicBoolean(false)
        val input = QueueInputStream()
        val sem = java.util.concurrent.Semaphore(0)
        val output = FnOutputStream { b, off, len -> sendBytes(b, off, len) }

        fun finish(io: LinkIo?) {
            if (doneOnce.compareAndSet(false, true)) done(io)
        }

        fun fail() { closeAll(); finish(null) }

        /**
         * Closing the input wakes any blocked reader. Setting closed makes a sendBytes call in
         * progress stop at its next fragment.
         */
        fun closeAll() {
            closed = true
            input.closeStream()
            try { gatt?.disconnect() } catch (_: Exception) {}
            try { gatt?.close() } catch (_: Exception) {}
            clientSessions.remove(this)
        }

        val cb = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                // Setup runs as a chain: request the MTU, then onMtuChanged starts discovery, then
                // onServicesDiscovered writes the CCCD, then onDescriptorWrite marks the link
                // ready. If the MTU request cannot be queued, discovery starts at once with the
                // default MTU.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    try { g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) } catch (_: Exception) {}
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Pide canal 2M (más velocidad). Si el par no lo soporta, queda en LE 1M sin error.
                        try { g.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED) } catch (_: Exception) {}
                    }
                    if (!g.requestMtu(MAX_MTU)) g.discoverServices()
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // ready is read before closeAll(). If the link was already handed out, done
                    // has run, and the caller sees the closed stream instead of a null result.
                    val wasReady = ready
                    closeAll()
                    if (!wasReady) finish(null)
                }
            }

            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
                // Discovery continues even when negotiation fails, keeping the MTU at its previous
                // value.
                if (status == BluetoothGatt.GATT_SUCCESS) this@ClientSession.mtu = mtu
                g.discoverServices()
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                val svc = g.getService(SERVICE)
                val rxChar = svc?.getCharacteristic(CHAR_RX)
                val txChar = svc?.getCharacteristic(CHAR_TX)
                val cccd = txChar?.getDescriptor(CCCD)
                // If discovery failed or the service, either characteristic or the CCCD is
                // missing, the connection is dropped and null is reported.
                if (status != BluetoothGatt.GATT_SUCCESS || rxChar == null || txChar == null || cccd == null) { fail(); return }
                rx = rxChar
                // This only turns on local delivery of notifications. The server starts sending,
                // and creates its session, only after the CCCD write below.
                g.setCharacteristicNotification(txChar, true)
                cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                if (!g.writeDescriptor(cccd)) fail()
            }

            override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Guards against reporting the link twice if another descriptor write
                    // completes later.
                    if (!ready) {
                        ready = true
                        finish(LinkIo(input, output, close = { closeAll() }))
                    }
                } else fail()
            }

            // Notificaciones desde el servidor ⇒ datos entrantes
            override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                if (characteristic.uuid == CHAR_TX) {
                    // Copied so the queued bytes do not share the characteristic's value array.
                    characteristic.value?.let { input.feed(it.copyOf()) }
                }
            }

            override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                lastWriteOk = (status == BluetoothGatt.GATT_SUCCESS)
                sem.release()
            }
        }

        /**
         * Blocks the calling thread for every fragment, waiting up to OP_TIMEOUT_MS for its
         * confirmation. A large write therefore takes one round trip per fragment.
         */
        private fun sendBytes(b: ByteArray, off: Int, len: Int) {
            // Fragmenta en trozos de (mtu-3), mínimo 20 y máximo 512, y espera la confirmación de cada uno.
            val end = off + len
            // Each ATT packet spends 3 bytes on its header. With MTU 185 the fragments are 182
            // bytes, so 1000 bytes go out as five of 182 and one of 90. At the default MTU 23 they
            // are 20 bytes. An attribute value holds at most 512 bytes, so MTU 517 gives 512.
            val chunk = minOf(MAX_ATTR_LEN, maxOf(20, mtu - 3))
            var p = off
            while (p < end) {
                if (closed) throw LinkClosedException("Enlace Bluetooth cerrado")
                val n = minOf(chunk, end - p)
                val c = rx ?: throw IOException("Canal Bluetooth no disponible")
                val g = gatt ?: throw IOException("Sin conexión Bluetooth")
                // Throws away permits left over from earlier confirmations, so that an old release
                // is not taken as confirmation of this fragment.
                sem.drainPermits()
                c.value = b.copyOfRange(p, p + n)
                c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                var ok = false; var tries = 0
                // writeCharacteristic returns false while another GATT operation is pending. It is
                // retried every 20 ms, up to 50 times, which gives about one second.
                while (!ok && tries < 50) {
                    ok = g.writeCharacteristic(c)
                    if (!ok) { tries++; Thread.sleep(20) }
                }
                if (!ok) throw IOException("No se pudo escribir por Bluetooth")
                // The permit comes from onCharacteristicWrite; without it within OP_TIMEOUT_MS the
                // write fails with an IOException.
                if (!sem.tryAcquire(OP_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    throw IOException("Bluetooth: tiempo agotado")
                }
                // The status stored by the callback decides whether the peer accepted the
                // fragment.
                if (!lastWriteOk) throw IOException("Escritura Bluetooth rechazada")
                p += n
            }
        }
    }

    /** Sesión GATT servidor (un cliente). */
    internal inner class ServerSession(val device: BluetoothDevice, @Volatile var mtu: Int) {
        /**
         * Fed by onCharacteristicWriteRequest for this device's address.
         */
        val input = QueueInputStream()
        /**
         * Released by onNotificationSent for this device.
         */
        val sem = java.util.concurrent.Semaphore(0)
        @Volatile var closed = false
        val output = FnOutputStream { b, off, len -> sendBytes(b, off, len) }

        /**
         * Uses the same fragment size rule as the client. Because every session shares txChar,
         * setting the value and sending the notification happen together under txLock, so two
         * sessions cannot overwrite each other's payload.
         */
        private fun sendBytes(b: ByteArray, off: Int, len: Int) {
            val end = off + len
            val chunk = minOf(MAX_ATTR_LEN, maxOf(20, mtu - 3))
            var p = off
            while (p < end) {
                if (closed) throw LinkClosedException("Enlace Bluetooth cerrado")
                val n = minOf(chunk, end - p)
                val part = b.copyOfRange(p, p + n)
                val c = txChar ?: throw IOException("Canal Bluetooth no disponible")
                var sent = false; var tries = 0
                while (!sent && tries < 50) {
                    synchronized(txLock) {
                        // Vaciar permisos residuales antes de notificar.
                        sem.drainPermits()
                        c.value = part
                        // The false argument sends a notification rather than an indication.
                        sent = gattServer?.notifyCharacteristicChanged(device, c, false) == true
                    }
                    if (!sent) { tries++; Thread.sleep(20) }
                }
                if (!sent) throw IOException("No se pudo enviar por Bluetooth")
                // Waits for onNotificationSent before sending the next fragment, so each device
                // has at most one notification in flight.
                if (!sem.tryAcquire(OP_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    throw IOException("Bluetooth: tiempo agotado")
                }
                p += n
            }
        }
        /**
         * Called by the LinkIo's close, by the disconnect callback and by stop(); each step
         * tolerates being repeated.
         */
        fun close() {
            closed = true
            input.closeStream()
            try { gattServer?.cancelConnection(device) } catch (_: Exception) {}
        }
        /**
         * Each call wraps the same streams, so every LinkIo from one session shares its input and
         * output.
         */
        fun toLinkIo(): LinkIo = LinkIo(input, output, close = { close() })
    }

    companion object {
        /**
         * Both ends must use these UUIDs: the scan filter, the advertisement and the server's
         * service all rely on them.
         */
        val SERVICE: UUID = UUID.fromString("6e637368-6172-6500-0000-000000000001")
        val CHAR_RX: UUID = UUID.fromString("6e637368-6172-6500-0000-000000000002")
        val CHAR_TX: UUID = UUID.fromString("6e637368-6172-6500-0000-000000000003")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val COMPANY_ID = 0xFFFF
        /**
         * Starting MTU for a session until the peer negotiates a larger one.
         */
        private const val DEFAULT_MTU = 23
        /**
         * The MTU the client asks for; the value actually used is the one reported back in
         * onMtuChanged.
         */
        private const val MAX_MTU = 517
        private const val MAX_ATTR_LEN = 512
        /**
         * How long a client connection has to finish its whole setup chain.
         */
        private const val CONNECT_TIMEOUT_MS = 15000L
        /**
         * How long to wait for the confirmation of one fragment, on either side.
         */
        private const val OP_TIMEOUT_MS = 6000L
    }
}
