/*
 * Announces this device on the local network and finds peers that do the same. start opens a TCP
 * server on a free port, then one UDP socket on UDP_PORT that a beacon thread sends from every two
 * seconds and a listen thread reads from. Accepted connections go to onIncoming, and beacons from
 * other ids go to onSeen. Three daemon threads share a volatile running flag, and stop clears it
 * and closes the sockets so they exit. localAddresses stands alone and lists site-local IPv4
 * addresses.
 */
package com.vellania.app.link

import android.content.Context
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

/**
 * LAN kəşfi: linklər Wi-Fi-də UDP broadcast ilə bir-birini tapır
 * və TCP socket üzərindən qoşulur.
 */
class LanDiscovery(
    private val context: Context,
    private val listener: Listener,
) {
    interface Listener {
        fun onSeen(id: String, name: String, ip: String, port: Int)
        fun onIncoming(socket: Socket)
    }

    companion object {
        const val UDP_PORT = 45454

        /** Lokal şəbəkə interfeyslərinin IPv4 ünvanları (mobil/VPN interfeysləri kənarda), wlan/ap/eth əvvəldə. */
        fun localAddresses(): List<String> {
            // Prefixes are matched with startsWith, so "lo" also drops any interface whose name
            // begins with those letters.
            val bad = listOf("rmnet", "ccmni", "tun", "ppp", "dummy", "v4-", "clat", "lo")
            // Any failure while listing interfaces gives an empty list instead of throwing.
            val list = try {
                NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                    .filter { it.isUp && !it.isLoopback && bad.none { b -> it.name.startsWith(b) } }
                    .flatMap { ni ->
                        ni.inetAddresses.toList().filterIsInstance<Inet4Address>()
                            .filter { it.isSiteLocalAddress }
                            .mapNotNull { a -> a.hostAddress?.let { ni.name to it } }
                    }
            } catch (_: Exception) { emptyList() }
            val order = listOf("wlan", "ap", "swlan", "eth")
            // sortedBy is stable, so preferred names move to the front and each group keeps its
            // enumeration order; distinct drops an address seen twice.
            return list.sortedBy { (n, _) -> if (order.any { n.startsWith(it) }) 0 else 1 }
                .map { it.second }.distinct()
        }
    }

    private var server: ServerSocket? = null
    private var udp: DatagramSocket? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    @Volatile private var running = false

    /**
     * This is 0 before start and after stop, because no server exists then.
     */
    val port: Int get() = server?.localPort ?: 0

    fun start(myId: String, myName: String) {
        // Stopping first means a repeated start closes the previous sockets and lock before
        // opening new ones.
        stop()
        running = true

        // MulticastLock — UDP broadcast qəbulu üçün.
        try {
            val wm = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
            // Not reference-counted, so the single release in stop frees the lock however often it
            // was acquired.
            multicastLock = wm.createMulticastLock("vellania").apply {
                setReferenceCounted(false); acquire()
            }
        } catch (_: Exception) {}

        val ss = ServerSocket().apply {
            try { receiveBufferSize = 1 shl 20 } catch (_: Exception) {}
            // Port 0 picks a free ephemeral port, and that port is the one the beacon advertises.
            bind(InetSocketAddress(0))
        }
        server = ss

        thread(name = "ncs-accept", isDaemon = true) {
            while (running) {
                try {
                    val s = ss.accept()
                    // The callback runs on the accept thread and takes the socket, so a slow
                    // handler delays the next accept.
                    listener.onIncoming(s)
                } catch (_: Exception) {
                    // Köhnə sessiyanın bağlanmış socket-i üzərində fırlanmasın
                    if (!running || ss.isClosed) break
                }
            }
        }

        // The socket is created unbound so reuseAddress can be set before bind; the one-second
        // timeout lets the listen loop recheck running.
        val sock = DatagramSocket(null as SocketAddress?).apply {
            reuseAddress = true
            broadcast = true
            bind(InetSocketAddress(UDP_PORT))
            soTimeout = 1000
        }
        udp = sock
        val myPort = ss.localPort
        // The name loses '|' and newlines and is cut to 40 characters, so a name such as
        // "Ali|Phone" with port 40123 gives "NCS1|<id>|Ali Phone|40123".
        val beacon = "NCS1|$myId|${myName.replace('|', ' ').replace('\n', ' ').take(40)}|$myPort"
            .toByteArray(Charsets.UTF_8)

        // Göndərici — hər şəbəkənin broadcast ünvanına + ümumi 255.255.255.255
        thread(name = "ncs-beacon", isDaemon = true) {
            while (running && !sock.isClosed) {
                // Addresses are recomputed every round, so interfaces that come up later are
                // included.
                for (addr in broadcastAddresses()) {
                    try {
                        sock.send(DatagramPacket(beacon, beacon.size, addr, UDP_PORT))
                    } catch (_: Exception) {}
                }
                try { Thread.sleep(2000) } catch (_: InterruptedException) {}
            }
        }

        // Dinləyici — başqa linkləri görür
        thread(name = "ncs-listen", isDaemon = true) {
            // Datagrams longer than 512 bytes are cut to the buffer size.
            val buf = ByteArray(512)
            while (running) {
                try {
                    val pkt = DatagramPacket(buf, buf.size)
                    sock.receive(pkt)
                    val txt = String(pkt.data, pkt.offset, pkt.length, Charsets.UTF_8)
                    // With limit 4, everything after the third '|' stays in the port field, which
                    // is trimmed and parsed below.
                    val parts = txt.split("|", limit = 4)
                    // Broadcasts also reach the sender, so beacons carrying our own id are
                    // skipped.
                    if (parts.size == 4 && parts[0] == "NCS1" && parts[1] != myId) {
                        val port = parts[3].trim().toIntOrNull() ?: continue
                        // The IP comes from the packet's source address, not from the beacon text.
                        val ip = pkt.address?.hostAddress ?: continue
                        listener.onSeen(parts[1], parts[2], ip, port)
                    }
                } catch (e: SocketTimeoutException) {
                    // davam et
                } catch (_: Exception) {
                    // Köhnə sessiyanın bağlanmış socket-i üzərində fırlanmasın
                    if (!running || sock.isClosed) break
                }
            }
        }
    }

    fun stop() {
        running = false
        try { server?.close() } catch (_: Exception) {}
        try { udp?.close() } catch (_: Exception) {}
        // The lock is released only while it is held.
        try { multicastLock?.takeIf { it.isHeld }?.release() } catch (_: Exception) {}
        server = null; udp = null; multicastLock = null
    }

    private fun broadcastAddresses(): List<InetAddress> {
        val list = ArrayList<InetAddress>()
        try {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { it.isUp && !it.isLoopback }
                .forEach { ni ->
                    ni.interfaceAddresses.forEach { ia ->
                        ia.broadcast?.let { list.add(it) }
                    }
                }
        } catch (_: Exception) {}
        // The global broadcast is added as a fallback, and distinct removes a duplicate of it.
        try { list.add(InetAddress.getByName("255.255.255.255")) } catch (_: Exception) {}
        return list.distinct()
    }
}
