package com.vellania.app.link

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.ContentValues
import android.content.Context
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.vellania.app.MediaStoreStandIn
import com.vellania.app.PhoneContext
import com.vellania.app.data.ContactCard
import com.vellania.app.messages
import com.vellania.app.waitFor
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGattServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BleLinkTest.Air::class])
class BleLinkTest {
    /** The air next to this phone's GATT server: each notification reaches the client and is confirmed as sent. */
    @Implements(BluetoothGattServer::class)
    class Air : ShadowBluetoothGattServer() {
        val notified: MutableList<ByteArray> = Collections.synchronizedList(mutableListOf())
        val toClient = QueueInputStream()

        override fun setGattServerCallback(callback: BluetoothGattServerCallback?) {
            super.setGattServerCallback(callback); last = this
        }

        @Suppress("DEPRECATION")
        @Implementation fun notifyCharacteristicChanged(device: BluetoothDevice, c: BluetoothGattCharacteristic, confirm: Boolean): Boolean {
            val v = c.value.copyOf()
            notified += v; toClient.feed(v)
            gattServerCallback.onNotificationSent(device, BluetoothGatt.GATT_SUCCESS)
            return true
        }

        fun characteristic(uuid: UUID): BluetoothGattCharacteristic = getService(BleTransport.SERVICE)!!.getCharacteristic(uuid)

        companion object { @Volatile var last: Air? = null }
    }

    private val app: Context get() = ApplicationProvider.getApplicationContext()
    private val adapter: BluetoothAdapter get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val managers = mutableListOf<LinkManager>()

    @Before fun bluetoothOn() { shadowOf(adapter).setEnabled(true) }
    @After fun stop() = managers.forEach { it.stop() }

    private fun grant() = shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.NEARBY_WIFI_DEVICES)

    private fun phone() = LinkManager(PhoneContext("a1")).also { it.updateCard(ContactCard("a1", "Ana")); managers += it }

    /** A scan result as another phone's advertisement gives it: our service UUID, its id as manufacturer data. */
    private fun seen(id: String, rssi: Int, address: String = "11:22:33:44:55:66"): ScanResult {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(BleTransport.SERVICE.leastSignificantBits).putLong(BleTransport.SERVICE.mostSignificantBits).array()
        val mfg = byteArrayOf(0xFF.toByte(), 0xFF.toByte()) + id.toByteArray()
        val record = byteArrayOf(17, 0x07) + uuid + byteArrayOf((1 + mfg.size).toByte(), 0xFF.toByte()) + mfg
        return ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi, 0L)
    }

    @Test fun startAdvertisesScansAndAveragesNearbyReadings() {
        grant()
        val me = phone()
        val said = me.messages()
        me.start()
        assertNotNull(Air.last!!.characteristic(BleTransport.CHAR_RX))
        val adv = shadowOf(adapter.bluetoothLeAdvertiser)
        assertEquals(1, adv.advertisementRequestCount + adv.advertisingSetRequestCount)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        assertEquals(1, scanner.activeScans.size)
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS)
        // the radio hands each advertisement that passes the scan's filter to its callback
        val heard = { r: ScanResult ->
            if (scanner.activeScans.single().scanFilters().all { it.matches(r) })
                scanner.scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r)
        }

        heard(seen("a1", -40)) // our own advertisement
        heard(seen("zz", -80))
        waitFor(what = "peer") { "zz" in me.peers.value }
        assertFalse("a1" in me.peers.value)
        assertEquals("vellania·zz", me.peers.value.getValue("zz").name)
        assertEquals("Bluetooth", me.peers.value.getValue("zz").via)
        heard(seen("zz", -40)) // averaged with -80: -60, still too far to dial
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(said.contains("Conectando por Bluetooth…"))
        heard(seen("zz", -40)) // averaged: -50, close enough
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(said.contains("Conectando por Bluetooth…"))
    }

    @Test fun withoutPermissionsOrWithBluetoothOffOnlyWifiRuns() {
        val me = phone()
        val said = me.messages()
        me.start()
        assertTrue(said.contains("Sin permisos de Bluetooth: solo funcionará por Wi-Fi"))
        assertTrue(me.myQr.value.contains("10.77.0.1"))
        grant()
        shadowOf(adapter).setEnabled(false)
        me.start()
        assertTrue(said.contains("Bluetooth apagado: solo funcionará por Wi-Fi"))
        assertTrue(me.myQr.value.contains("10.77.0.1"))
    }

    @Test fun gattClientLinkCarriesASessionAndFailedUpgradeSendsOverBluetooth() {
        grant()
        val media = MediaStoreStandIn.install()
        val big = ByteArray(1_600_000) { (it % 253).toByte() }
        val resolver = app.contentResolver
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "grande.bin") })!!
        resolver.openOutputStream(uri)!!.use { it.write(big) }
        val me = phone()
        val said = me.messages()
        me.start()

        // the other phone connects to our GATT server, raises the MTU and subscribes to TX
        val air = Air.last!!
        val cb = air.gattServerCallback
        val client = adapter.getRemoteDevice("22:33:44:55:66:77")
        cb.onMtuChanged(client, 185)
        val cccd = air.characteristic(BleTransport.CHAR_TX).getDescriptor(BleTransport.CCCD)
        cb.onDescriptorWriteRequest(client, 1, cccd, false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        val rx = air.characteristic(BleTransport.CHAR_RX)
        val ch = SecureChannel(air.toClient, FnOutputStream { b, off, len ->
            cb.onCharacteristicWriteRequest(client, 2, rx, false, false, 0, b.copyOfRange(off, off + len))
        }, true)
        ch.handshake()
        ch.send(FrameType.HELLO, JSONObject().put("id", "zz").put("name", "Zoe").put("hs", true)
            .put("card", JSONObject(ContactCard("zz", "Zoe").toJson())).toString().toByteArray())
        waitFor(what = "Bluetooth session") { me.peers.value["zz"]?.connected == true }
        assertEquals("Bluetooth", me.peers.value.getValue("zz").via)
        assertEquals(FrameType.ACCEPT, ch.recv().type)
        val at185 = air.notified.size
        cb.onMtuChanged(client, 517) // the most a client can ask for; an attribute still holds 512 bytes

        // big files first try Wi-Fi direct; the other phone cannot raise a hotspot
        me.queueFiles(listOf(uri))
        me.sendTo(me.peers.value.getValue("zz"))
        assertEquals(FrameType.UPG_REQ, ch.recv().type)
        ch.send(FrameType.UPG_FAIL, JSONObject().put("reason", "sin hotspot").toString().toByteArray())
        waitFor(what = "fallback") { said.contains("Wi-Fi directo no disponible (sin hotspot): se envía por Bluetooth") }
        val meta = ch.recv()
        assertEquals(FrameType.FMETA, meta.type)
        assertEquals("grande.bin", JSONObject(String(meta.data)).getString("name"))
        val got = ByteArrayOutputStream()
        while (true) {
            val f = ch.recv()
            if (f.type == FrameType.FEND) break
            assertEquals(FrameType.FCHUNK, f.type)
            got.write(f.data, 4, f.data.size - 4)
        }
        assertArrayEquals(big, got.toByteArray())
        assertTrue(air.notified.take(at185).all { it.size <= 185 - 3 })
        assertEquals(512, air.notified.drop(at185).maxOf { it.size })
        assertTrue(media.rows.size == 1)
    }
}
