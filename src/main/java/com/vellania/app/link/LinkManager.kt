/*
 * Keeps the offline peer-to-peer link state: LAN and BLE sightings merge into one table per peer
 * id, which drives the choice of when and how to dial. Each link runs as a Session over a
 * SecureChannel on its own pool thread. Discovery callbacks and frame handlers hop to the main
 * thread through runMain, and only there are the peer, session and prompt maps changed and
 * republished as StateFlows for the UI. A link does a handshake, then the dialling side sends
 * HELLO and the answering side replies with ACCEPT or REJECT; after that, cards and chunked files
 * flow as typed frames. Large BLE sends can move onto a temporary hotspot through an UPGRADE,
 * WIFI_OFFER and UPGRADE_FAIL exchange, and start() and stop() bring the whole machine up and tear
 * it down.
 */
package com.vellania.app.link

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.vellania.app.data.CardStore
import com.vellania.app.data.ContactCard
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * Offline link manager. Peers are found over the LAN and over BLE and are
 * keyed by their card id, so the same phone shows up once however it is
 * reachable. For automatic connections the lower id dials, so two phones
 * never open two parallel channels. Unknown peers still prompt when
 * auto-accept is off.
 *
 * Transports are a ladder: LAN when there is a shared network, otherwise
 * BLE, and for large file batches over BLE the two phones negotiate a
 * temporary Wi-Fi hotspot and the transfer runs over TCP inside it.
 */
class LinkManager(private val context: Context) {

    /**
     * A session is PENDING from creation until acceptSession or onAccepted marks it CONNECTED;
     * handleFrame only takes cards, files and upgrade frames on CONNECTED sessions.
     */
    internal enum class Status { PENDING, CONNECTED }

    /**
     * One row for the UI. publishPeers sets both endpointId and peerId to the peer id, and via is
     * either the live session's transport or the LAN and BLE routes joined with " + ".
     */
    data class Peer(
        val endpointId: String,
        val peerId: String,
        val name: String,
        val connected: Boolean = false,
        val via: String = "",
    )

    /** An incoming connection waiting for the user to accept or reject. */
    data class PendingConnection(
        val endpointId: String,
        val name: String,
        val digits: String,
    )

    /**
     * A file saved by finishSink. uri is the MediaStore entry on API 29+ or a FileProvider uri for
     * the legacy file, and from is the sender's card name or session name.
     */
    data class ReceivedFile(
        val name: String,
        val uri: Uri,
        val mime: String,
        val from: String,
    )

    /** A contact card we received and can "delete" (remove from the list). */
    data class ReceivedCard(
        val card: ContactCard,
        val via: String,
        val time: Long = System.currentTimeMillis(),
    )

    /** Live progress of one file (in or out). */
    data class Transfer(
        val id: Long,
        val name: String,
        val peerName: String,
        val outgoing: Boolean,
        val sent: Long,
        val total: Long,
        val state: TransferState,
        val startMs: Long = System.currentTimeMillis(),
        val endMs: Long = 0,
    )

    /**
     * ACTIVE while chunks flow; setTransferState stamps endMs on the move to DONE or FAILED.
     */
    enum class TransferState { ACTIVE, DONE, FAILED }

    /** A scanned QR; connect once a route to him is known. */
    internal class PendingQr(val psk: ByteArray, val ts: Long)

    /**
     * A seen peer, collected from every medium: the LAN route (ip) and/or
     * a BLE device, each with its own freshness. Keyed by peer id, so the
     * same phone shows up once however it's reachable. Timestamps decide
     * when each route has gone stale.
     */
    internal class Seen(var name: String) {
        /**
         * LAN address from the last LAN sighting; expire() nulls it 7 s after the last refresh,
         * while port keeps its last value.
         */
        var ip: String? = null
        var port = 0
        /**
         * BLE device from the last BLE sighting; expire() nulls it 8 s after the last refresh.
         */
        var device: BluetoothDevice? = null
        /**
         * Signal strength of the last BLE sighting. maybeAutoConnect only dials over BLE when this
         * is at least CLOSE_RSSI (-58), so the starting -100 does not qualify.
         */
        var rssi = -100
        /** elapsedRealtime of the last LAN sighting (0 = never via LAN). */
        var wifiTs = 0L
        /** elapsedRealtime of the last BLE sighting (0 = never via BLE). */
        var bleTs = 0L
    }

    /**
     * Rebuilt in full by publishPeers on the main thread, keyed by peer id.
     */
    private val _peers = MutableStateFlow<Map<String, Peer>>(emptyMap())
    val peers: StateFlow<Map<String, Peer>> = _peers
    /**
     * The prompt shown to the user; there is at most one at a time, and the rest wait in
     * pendingQueue.
     */
    private val _pending = MutableStateFlow<PendingConnection?>(null)
    val pending: StateFlow<PendingConnection?> = _pending
    /**
     * Loaded from CardStore at construction; addCard and removeCard rewrite the list and persist
     * all of it.
     */
    private val _cards = MutableStateFlow(
        CardStore.load(context).map { ReceivedCard(it.first, it.second, it.third) }
    )
    val cards: StateFlow<List<ReceivedCard>> = _cards
    private val _files = MutableStateFlow<List<ReceivedFile>>(emptyList())
    val files: StateFlow<List<ReceivedFile>> = _files
    /**
     * Progress keyed by the ids from tidCounter; this class updates entries but removes none.
     */
    private val _transfers = MutableStateFlow<Map<Long, Transfer>>(emptyMap())
    val transfers: StateFlow<Map<Long, Transfer>> = _transfers
    /** Files queued to send to the next peer you pick (see queueFiles). */
    private val _queued = MutableStateFlow<List<Uri>>(emptyList())
    val queued: StateFlow<List<Uri>> = _queued
    /**
     * Set true by start() and false only by setVisible(false); calling stop() on its own leaves it
     * as it was.
     */
    private val _visible = MutableStateFlow(false)
    val visible: StateFlow<Boolean> = _visible
    /**
     * When true, close or same-network peers are dialled without a tap and incoming HELLOs are
     * accepted without a prompt.
     */
    private val _auto = MutableStateFlow(true)
    val auto: StateFlow<Boolean> = _auto
    /** Our invite QR (token rotates). */
    private val _myQr = MutableStateFlow("")
    val myQr: StateFlow<String> = _myQr
    /**
     * emit() uses tryEmit, so a message is dropped rather than waited for when the 16-slot buffer
     * is full.
     */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val events: SharedFlow<String> = _events

    /**
     * Its id is compared with peer ids in maybeAutoConnect, so it decides which side of a pair
     * dials on its own.
     */
    var myCard: ContactCard = ContactCard(id = "0", name = Build.MODEL)
        private set

    private val rng = SecureRandom()
    /**
     * 16 random bytes from SecureRandom, used as the QR invite token.
     */
    private fun newToken(): ByteArray = ByteArray(16).also { rng.nextBytes(it) }

    /** Whether discovery is up. */
    private var running = false
    /**
     * Posts to the main looper, for runMain and the housekeeping loop.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * Cached pool with no upper bound: each session read loop, dial, send and reject runs on a
     * pool thread, so a blocking read does not stall the UI.
     */
    internal val pool = Executors.newCachedThreadPool()
    private var lan: LanDiscovery? = null
    private var ble: BleTransport? = null
    /**
     * Null when WifiUpgrade cannot be built; canHotspot and the upgrade paths then treat Wi-Fi
     * direct as unavailable.
     */
    private val wifiUpgrade = try { WifiUpgrade(context) } catch (_: Exception) { null }

    // All below: main thread.
    private val trusted = HashSet<String>()   // peer ids that skip the accept prompt
    /**
     * Peers already connected once. maybeAutoConnect skips them, so automatic dialling happens
     * once per sighting lifetime, and expire() clears the mark when the peer is forgotten.
     */
    private val exchanged = HashSet<String>() // peer ids we already swapped cards with
    /**
     * Peers with a dial in flight. connect() uses add() as a single-flight guard; finishSession
     * and the failed-route paths remove the entry.
     */
    internal val connecting = HashSet<String>()
    /**
     * onHello lets a second HELLO from these peers through while they are connected, and
     * acceptSession marks that session DIRECT.
     */
    internal val upgradeFrom = HashSet<String>() // peers we raised a hotspot for
    /** scanned-QR psks awaiting a route or BLE device, per peer id */
    internal val pendingQr = HashMap<String, PendingQr>()
    internal val seenMap = HashMap<String, Seen>()
    /**
     * The session in use per peer id. A DIRECT session stands in for the BLE one while it lasts,
     * and finishSession puts the predecessor back.
     */
    internal val sessions = HashMap<String, Session>()
    /**
     * The session behind the prompt now showing, keyed by peer id.
     */
    private val pendingSessions = HashMap<String, Session>()
    /**
     * Incoming sessions waiting for their prompt, in order of arrival.
     */
    private val pendingQueue = ArrayDeque<Session>()
    /**
     * Every live session from any thread. It is copy-on-write so stop() can walk it while pool
     * threads add and remove entries.
     */
    private val allSessions = CopyOnWriteArrayList<Session>()

    /**
     * Transfer ids for the UI, shared by incoming and outgoing files.
     */
    private val tidCounter = AtomicLong(0)
    /**
     * File ids sent inside frames; the receiver keys its Rx map by them within one session.
     */
    private val fileCounter = AtomicInteger(0)

    /** Invite token for QR connections; rotated periodically and after use. */
    @Volatile private var currentToken: ByteArray = newToken()
    /**
     * When currentToken was issued; housekeeping rotates it once TOKEN_TTL_MS (5 minutes) has
     * passed.
     */
    private var tokenTs = SystemClock.elapsedRealtime()
    /** Peer the queued files go to once it is connected. */
    private var sendTargetPeerId: String? = null

    /** Periodic housekeeping: expire stale peers and rotate QR tokens. */
    private val housekeeping = object : Runnable {
        // Each 2 s tick expires stale sightings and republishes the QR, so a changed port or
        // address shows up. Past 5 minutes the token is replaced first: a token issued at 0 s is
        // rotated on the first tick after 300 s. The tick reschedules itself, and the running
        // check ends a tick that was already posted when stop() ran.
        override fun run() {
            if (!running) return
            expire()
            if (SystemClock.elapsedRealtime() - tokenTs > TOKEN_TTL_MS) rotateToken() else refreshInvite()
            main.postDelayed(this, 2000)
        }
    }

    fun updateCard(card: ContactCard) {
        myCard = card
        // start() calls stop() first, so this drops every session and sighting, not just the
        // advertised name.
        if (running) start()  // restart so discovery advertises the new name
    }

    /**
     * Visibility changes:
     *  - setVisible(true): your phone becomes discoverable/connectable.
     *  - setVisible(false): quiet mode; sessions are closed and the phone
     *    disappears from other clients.
     */
    fun setVisible(v: Boolean) {
        // Only this path clears _visible; stop() on its own does not.
        if (v) start() else { stop(); _visible.value = false }
    }

    fun setAuto(v: Boolean) {
        _auto.value = v
    }

    /** Bring up both transports and watch the world. */
    fun start() {
        // Starts from a clean state: the previous discovery, sessions and maps are torn down
        // before the new listeners exist.
        stop()
        running = true
        _visible.value = true

        try {
            val discovery = LanDiscovery(context, object : LanDiscovery.Listener {
                override fun onSeen(id: String, name: String, ip: String, port: Int) {
                    // LAN callbacks come in on discovery threads; the sighting is applied on the
                    // main thread, where seenMap lives.
                    runMain { onSeenOnMain(id, name, ip, port) }
                }
                override fun onIncoming(socket: Socket) {
                    pool.execute {
                        // The caller is unknown until its HELLO arrives, so expectedPeer is empty
                        // and no psk is given. If wrapping the socket throws, the socket is closed
                        // here.
                        try { runSession(socketLink(socket), outgoing = false, transport = LAN, expectedPeer = "", psk = null) }
                        catch (_: Exception) { try { socket.close() } catch (_: Exception) {} }
                    }
                }
            })
            // A blank name falls back to the device model so peers still see a label.
            discovery.start(myCard.id, myCard.name.ifBlank { Build.MODEL })
            lan = discovery
        } catch (e: Exception) { emit("Wi-Fi no disponible: ${e.message}") }

        val transport = BleTransport(context, myCard.id, object : BleTransport.Listener {
            override fun onPeerSeen(peerId: String, rssi: Int, device: BluetoothDevice) {
                runMain(BleListenerOnPeerSeen(this@LinkManager, peerId, rssi, device))
            }
            override fun onIncoming(io: LinkIo) {
                pool.execute { runSession(io, outgoing = false, transport = BLE, expectedPeer = "", psk = null) }
            }
            override fun onStatus(msg: String) { emit(msg) }
        })
        // When BLE cannot start, ble stays null and the message names the first cause found:
        // missing permissions, then Bluetooth off, then no LE support. LAN keeps working either
        // way.
        if (transport.start()) {
            ble = transport
        } else {
            emit(when {
                !transport.hasPermissions() -> "Sin permisos de Bluetooth: solo funcionará por Wi-Fi"
                !transport.isBluetoothOn() -> "Bluetooth apagado: solo funcionará por Wi-Fi"
                else -> "Este móvil no admite Bluetooth LE: solo funcionará por Wi-Fi"
            })
        }
        // Publishes the QR right away instead of waiting for the first housekeeping tick.
        refreshInvite()
        main.postDelayed(housekeeping, 2000)
    }

    fun stop() {
        // Cleared first, so a housekeeping tick that is already queued returns without doing work.
        running = false
        main.removeCallbacks(housekeeping)
        try { lan?.stop() } catch (_: Exception) {}
        try { ble?.stop() } catch (_: Exception) {}
        // Drops any hotspot or client network held by the upgrade path.
        try { wifiUpgrade?.releaseAll() } catch (_: Exception) {}
        lan = null; ble = null
        // allSessions holds sessions from every thread, so this also reaches links still in their
        // handshake that are not in sessions or pendingSessions.
        for (s in allSessions) s.close()
        allSessions.clear()
        // Clearing exchanged and seenMap means peers are dialled again automatically after the
        // next start().
        sessions.clear(); pendingSessions.clear(); pendingQueue.clear(); connecting.clear(); exchanged.clear(); seenMap.clear(); upgradeFrom.clear(); pendingQr.clear()
        _peers.value = emptyMap(); _pending.value = null
    }

    /** Issue a fresh invite token and republish the QR. */
    private fun rotateToken() {
        // runSession gives SecureChannel a lambda that reads this field, so the new token is
        // picked up on its next read.
        currentToken = newToken()
        tokenTs = SystemClock.elapsedRealtime()
        refreshInvite()
    }

    private fun refreshInvite() {
        val port = lan?.port ?: 0
        // With no LAN listener (port 0) the QR carries no addresses, and a scanner must reach us
        // over BLE; otherwise up to three local addresses are paired with the port.
        val addrs = if (port > 0) LanDiscovery.localAddresses().take(3).map { it to port } else emptyList()
        _myQr.value = QrInvite(
            id = myCard.id,
            name = myCard.name.ifBlank { Build.MODEL },
            token = currentToken,
            addrs = addrs,
        ).encode()
    }

    /** Drop sightings not refreshed recently (discovery stopped beaconing). */
    private fun expire() {
        val now = SystemClock.elapsedRealtime()
        var changed = false
        val it = seenMap.entries.iterator()
        while (it.hasNext()) {
            val e = it.next()
            val s = e.value
            // A LAN route goes stale after 7 s and a BLE route after 8 s. For example, a peer last
            // seen on LAN at 10 000 ms loses its ip on the first tick after 17 000 ms.
            if (s.ip != null && now - s.wifiTs > 7000) { s.ip = null; changed = true }
            if (s.device != null && now - s.bleTs > 8000) { s.device = null; changed = true }
            // no route left and nothing negotiating: forget the peer
            // (sessions needs no cleanup here: finishSession removes closed ones)
            if (s.ip == null && s.device == null && !sessions.containsKey(e.key) && !connecting.contains(e.key)) {
                // Dropping the exchanged mark lets the peer be dialled again automatically when it
                // reappears.
                it.remove(); exchanged.remove(e.key); changed = true
            }
        }
        val pq = pendingQr.entries.iterator()
        while (pq.hasNext()) {
            val e = pq.next()
            // A scanned QR gives up 25 s after parking; clearing connecting lets a new scan or
            // dial start.
            if (now - e.value.ts > 25000) {
                pq.remove()
                connecting.remove(e.key)
                emit("No se pudo conectar con el QR. Acerca los móviles o ponlos en la misma wifi")
            }
        }
        // Republishes only when a route or a peer actually changed.
        if (changed) publishPeers()
    }

    // ---- peers view (main thread) ----

    internal fun publishPeers() {
        // Insertion-ordered, so sighted peers come first and peers known only from a session come
        // after them.
        val list = LinkedHashMap<String, Peer>()
        for ((id, s) in seenMap) {
            val sess = sessions[id]
            // A CONNECTED session wins, and via shows its transport. Otherwise via lists the live
            // routes: "Wi-Fi + Bluetooth" when both ip and device are set, or an empty string when
            // neither is.
            val up = sess?.status == Status.CONNECTED
            val via = if (up) sess!!.transport
            else listOfNotNull(if (s.ip != null) LAN else null,
                if (s.device != null) BLE else null).joinToString(" + ")
            list[id] = Peer(
                endpointId = id, peerId = id,
                name = sess?.card?.name ?: s.name,
                connected = up, via = via,
            )
        }
        // connected sessions whose sighting faded: still show them as up
        for ((id, s) in sessions) {
            // Keeps a connected peer listed after expire() has dropped its sighting.
            if (!list.containsKey(id) && s.status == Status.CONNECTED) {
                list[id] = Peer(id, id, s.card?.name ?: s.name, connected = true, via = s.transport)
            }
        }
        _peers.value = list
        lastPublish = SystemClock.elapsedRealtime()
    }

    /**
     * elapsedRealtime of the last publishPeers call.
     */
    internal var lastPublish = 0L

    // ---- discovery -> connect (main thread): the default experience ----

    private fun onSeenOnMain(id: String, name: String, ip: String, port: Int) {
        // LAN sightings carry the advertised name and refresh it each time.
        val s = seenMap.getOrPut(id) { Seen(name) }
        s.name = name; s.ip = ip; s.port = port; s.wifiTs = SystemClock.elapsedRealtime()
        afterSeen(id)
    }

    private fun onBleSeenOnMain(id: String, rssi: Int, device: BluetoothDevice) {
        // BLE sightings carry no name, so a new entry starts with a placeholder until a LAN
        // sighting or a session gives a real one.
        val s = seenMap.getOrPut(id) { Seen("dispositivo") }
        s.device = device; s.rssi = rssi; s.bleTs = SystemClock.elapsedRealtime()
        afterSeen(id)
    }

    private fun afterSeen(peerId: String) {
        // Republishes on each sighting. If a scanned QR is waiting for this peer, its connecting
        // mark is cleared first, because connect() refuses peers already in connecting; otherwise
        // the normal auto-dial rules apply.
        publishPeers()
        // a scanned QR was waiting for this peer: dial it now with its key
        pendingQr.remove(peerId)?.let { connecting.remove(peerId); connect(peerId, it.psk); return }
        maybeAutoConnect(peerId)
    }

    internal fun maybeAutoConnect(peerId: String) {
        if (sessions.containsKey(peerId) || peerId in connecting) return
        val queuedForThisPeer = sendTargetPeerId == peerId && _queued.value.isNotEmpty()
        val s = seenMap[peerId] ?: return
        val okViaWifi = s.ip != null
        val okViaBle = s.device != null && s.rssi >= CLOSE_RSSI
        // Dials when files are queued for this peer. It also dials when auto is on, our id sorts
        // lower as a string, cards were not yet exchanged, and there is a LAN route or a close BLE
        // one. With ids "a1" and "b2", only "a1" dials, and a BLE sighting at -70 is too weak
        // against -58.
        if (queuedForThisPeer || (_auto.value && myCard.id < peerId && peerId !in exchanged && (okViaWifi || okViaBle))) {
            connect(peerId, null)
        }
    }

    // ---- files to extra phones ----

    fun queueFiles(uris: List<Uri>) { _queued.update { it + uris } }
    fun clearQueue() { _queued.value = emptyList(); sendTargetPeerId = null }

    /** Remove a received card from the list. */
    fun removeCard(id: String) {
        // Removes every received card with that id and rewrites the store.
        _cards.update { list -> list.filter { it.card.id != id } }
        persistCards()
    }

    /** Tap a peer: send the queued files (or our card) over it. */
    fun sendTo(peer: Peer) {
        // Remembering the target lets flushQueueIfTarget send the files once the connection comes
        // up.
        if (_queued.value.isNotEmpty()) sendTargetPeerId = peer.peerId
        val s = sessions[peer.peerId]
        // When the peer is not connected, this only dials. The card travels inside HELLO and
        // ACCEPT anyway, and queued files follow through flushQueueIfTarget.
        if (s?.status == Status.CONNECTED) {
            if (_queued.value.isNotEmpty()) sendQueued(s) else sendCard(s)
        } else {
            connect(peer.peerId, null)
        }
    }

    /** Accept the incoming connection after user review. */
    fun accept(p: PendingConnection) {
        // Clears the prompt first so showNextPending can show the next queued session. A session
        // that has already ended is gone from pendingSessions and is skipped.
        _pending.value = null
        pendingSessions.remove(p.endpointId)?.let { acceptSession(it) }
        showNextPending()
    }

    /** Reject: decline gracefully so the other phone sees a rejection. */
    fun reject(p: PendingConnection) {
        _pending.value = null
        pendingSessions.remove(p.endpointId)?.let { rejectSession(it) }
        showNextPending()
    }

    private fun rejectSession(s: Session) {
        pool.execute {
            // REJECT is sent on a pool thread and drained for up to 1.5 s before the link closes.
            // The dialling side's handleFrame then marks itself rejected.
            try { s.ch.send(T_REJECT); s.ch.drain(1500) } catch (_: Exception) {}
            s.close()
        }
    }

    private fun showNextPending() {
        // Shows one prompt at a time; the next waits until accept, reject or finishSession clears
        // _pending.
        if (_pending.value != null) return
        val s = pendingQueue.removeFirstOrNull() ?: return
        pendingSessions[s.peerId] = s
        // digits is the channel's verification code, shown so the user can compare it with the one
        // on the other phone.
        _pending.value = PendingConnection(s.peerId, s.name, s.ch.digits)
    }

    /**
     * A card received by an NFC touch. The sender becomes trusted, and if
     * files are queued they go to it as soon as it is found.
     */
    fun onNfcCard(card: ContactCard) {
        addCard(card, "toque NFC")
        // Trusting the id lets a later HELLO from this peer skip the prompt in onHello.
        trusted.add(card.id)
        emit("Tarjeta de ${card.name} recibida por toque")
        if (_queued.value.isNotEmpty()) {
            // If the peer is not listed yet, maybeAutoConnect dials it on its next sighting
            // because the queue targets it, and flushQueueIfTarget sends once it connects.
            sendTargetPeerId = card.id
            val peer = _peers.value[card.id]
            if (peer != null) sendTo(peer)
            else emit("Buscando a ${card.name} para enviar los archivos…")
        }
    }

    /**
     * Connect to the phone whose invite QR was scanned. The QR's addresses
     * are tried first, then Bluetooth; its token authenticates the link.
     */
    fun connectFromQr(text: String) {
        val invite = QrInvite.parse(text) ?: run { emit("Ese QR no es de vellania"); return }
        if (invite.id == myCard.id) { emit("Ese es tu propio QR"); return }
        // Starting discovery here also clears seenMap, sessions and connecting.
        if (!running) start()
        if (invite.id in sessions || invite.id in connecting) {
            emit("Ya estás conectado o conectando con ${invite.name}")
            return
        }
        // The entry lets connectViaBle and later sightings find the peer by id before discovery
        // has seen it.
        val s = seenMap.getOrPut(invite.id) { Seen(invite.name) }
        s.name = invite.name
        // Marked before dialling so auto-dial and a second scan stay out; the failure paths and
        // finishSession clear it.
        connecting.add(invite.id)
        emit("Conectando con ${invite.name}…")
        // The invite token becomes the psk for the secure channel.
        tryConnect(invite.id, addrs = invite.addrs, dev = s.device, psk = invite.token)
    }

    private fun connect(peerId: String, psk: ByteArray?) {
        // connecting.add returns false when a dial is already running, which makes this a
        // single-flight guard.
        if (peerId in sessions || !connecting.add(peerId)) return
        // Without a sighting there is no route, so the mark is undone.
        val s = seenMap[peerId] ?: run { connecting.remove(peerId); return }
        tryConnect(peerId,
            addrs = s.ip?.let { listOf(it to s.port) } ?: emptyList(),
            dev = s.device,
            psk = psk)
    }

    /**
     * Route selection before opening the secure channel: each LAN address
     * is tried in turn, and if none answers the peer is dialled over BLE.
     */
    private fun tryConnect(peerId: String, addrs: List<Pair<String, Int>>, dev: BluetoothDevice?, psk: ByteArray?) {
        // With no LAN address the dial goes straight to BLE.
        if (addrs.isEmpty()) { connectViaBle(peerId, psk); return }
        pool.execute {
            var io: LinkIo? = null
            for ((host, port) in addrs) {
                try {
                    val sock = Socket()
                    // Each address gets a 2.5 s connect timeout, so three dead QR addresses cost
                    // up to 7.5 s before BLE is tried.
                    sock.connect(InetSocketAddress(host, port), 2500)
                    io = socketLink(sock)
                    break
                } catch (_: Exception) { /* try next address */ }
            }
            if (io != null) {
                runSession(io, outgoing = true, transport = LAN, expectedPeer = peerId, psk = psk)
            } else {
                // connectViaBle reads seenMap and ble, so it runs on the main thread.
                runMain { connectViaBle(peerId, psk) }
            }
        }
    }

    /** Dial the peer over BLE and run the session on the new link. */
    internal fun connectViaBle(peerId: String, psk: ByteArray?) {
        val dev = seenMap[peerId]?.device
        // With a psk but no BLE device yet, the key is parked in pendingQr: afterSeen dials when
        // the peer shows up, and expire() drops it after 25 s. Without a psk, or without BLE, the
        // dial ends here.
        if (dev == null || ble == null) {
            if (psk != null && ble != null) {
                // no route yet: wait for the peer to show up
                pendingQr[peerId] = PendingQr(psk, SystemClock.elapsedRealtime())
                emit("Sin Wi-Fi común: acerca los móviles para conectar por Bluetooth…")
            } else {
                connecting.remove(peerId)
                emit("No se pudo conectar: ponlos en la misma wifi o activa el Bluetooth")
            }
            return
        }
        emit("Conectando por Bluetooth…")
        // The callback gets null on failure. On success the session runs on a pool thread, because
        // it blocks.
        ble?.connect(dev) { io ->
            if (io == null) {
                runMain {
                    connecting.remove(peerId)
                    emit("Bluetooth hizo timeout: ponlos en la misma wifi o activa la ubicación")
                }
            } else {
                pool.execute {
                    runSession(io, outgoing = true, transport = BLE, expectedPeer = peerId, psk = psk)
                }
            }
        }
    }

    /** Wrap a host/port LAN socket in the link interface BLE also produces. */
    private fun socketLink(sock: Socket): LinkIo {
        // The socket options are set on a best-effort basis. setReadTimeout maps to soTimeout:
        // runSession sets 90 s for the handshake, and a connected session sets 0, meaning no
        // timeout.
        try { sock.tcpNoDelay = true } catch (_: Exception) {}
        try { sock.sendBufferSize = 1024 * 1024 } catch (_: Exception) {}
        try { sock.receiveBufferSize = 1024 * 1024 } catch (_: Exception) {}
        return LinkIo(sock.getInputStream(), sock.getOutputStream(),
            close = { sock.close() },
            setReadTimeout = { ms -> sock.soTimeout = ms })
    }

    /**
     * Sent by the dialling side: our id, name, whether we can host a hotspot, and the full card.
     * It is rebuilt on each use, so card changes are picked up.
     */
    private val helloBytes get() = JSONObject()
        .put("id", myCard.id)
        .put("name", myCard.name)
        .put("hs", canHotspot())
        .put("card", JSONObject(myCard.toJson()))
        .toString().toByteArray(Charsets.UTF_8)
    /**
     * The answering side's reply has no id, because the dialler already knows whom it called.
     */
    private val acceptBytes get() = JSONObject()
        .put("hs", canHotspot())
        .put("card", JSONObject(myCard.toJson()))
        .toString().toByteArray(Charsets.UTF_8)

    private fun canHotspot(): Boolean = wifiUpgrade != null && wifiUpgrade.isSupported()

    /** `psk` non-null = link from scanning a QR: mutually authenticated. */
    private fun runSession(link: LinkIo, outgoing: Boolean, transport: String, expectedPeer: String, psk: ByteArray?) {
        // The token is passed as a lambda so a rotation between handshakes is seen; psk is
        // non-null only for QR dials.
        val ch = SecureChannel(link.input, link.output, outgoing, psk) { currentToken }
        // For incoming links expectedPeer is empty, and peerId is filled in from HELLO.
        val session = Session(ch, link, outgoing, transport, expectedPeer)
        // A failed write closes the whole session instead of leaving a half-working link.
        ch.onWriteError = { session.close() }
        allSessions.add(session)
        try {
            // 90 s limit for the handshake and the HELLO/ACCEPT exchange; cleared once connected.
            link.setReadTimeout(90_000)
            ch.handshake()
            if (outgoing) {
                ch.send(T_HELLO, helloBytes)
                // Without a QR key, the users have to compare ch.digits on both screens.
                if (!ch.pskUsed) {
                    emit("Código de verificación ${ch.digits}: debe ser el mismo en el otro móvil")
                }
            }
            // Frames are handled until recv or a handler throws. REJECT, an invalid card or a
            // closed link all end up in the finally block.
            while (true) handleFrame(session, ch.recv())
        } catch (_: Exception) {
            // Only a dialled, non-DIRECT session that never connected and was not refused gets
            // this message. A failed DIRECT hop is reported through upgradeFailed in finishSession
            // instead.
            if (outgoing && session.status == Status.PENDING && !session.rejected && transport != DIRECT) {
                runMain { emit("No se pudo completar la conexión" +
                    if (psk != null) " (¿el QR caducó?)" else "") }
            }
        } finally {
            // Half-received files are deleted and their transfers marked FAILED.
            for (rx in session.rx.values) { abortSink(rx.sink); setTransferState(rx.transferId, TransferState.FAILED) }
            session.rx.clear()
            session.close()
            allSessions.remove(session)
            finishSession(session)
        }
    }

    /**
     * Runs on the main thread and undoes this session's place in the maps, then refreshes the peer
     * list and the prompt.
     */
    private fun finishSession(s: Session) = runMain {
        connecting.remove(s.peerId)
        val wasConnected = s.status == Status.CONNECTED
        // A replacement hotspot can already have been promoted while the
        // previous Wi-Fi-direct socket unwinds. Its cleanup must not delete
        // the new active/pending entry for this peer.
        if (sessions[s.peerId] === s) {
            // When a DIRECT session ends, the session it replaced takes its slot back if still
            // open. For example, BLE session A and DIRECT session B with replaced = A: when B
            // ends, A is back in sessions.
            val predecessor = s.replaced?.takeIf { !it.closed }
            if (predecessor != null) sessions[s.peerId] = predecessor else sessions.remove(s.peerId)
        }
        // Hides the prompt if it was showing this session.
        if (pendingSessions[s.peerId] === s) {
            pendingSessions.remove(s.peerId)
            if (_pending.value?.endpointId == s.peerId) _pending.value = null
        }
        pendingQueue.remove(s)
        // Ending a DIRECT session tears down the hotspot or client network. If it was our dialled
        // hop and never connected, the base session falls back through upgradeFailed and sends
        // over BLE.
        if (s.transport == DIRECT) {
            try { wifiUpgrade?.stopHotspot(); wifiUpgrade?.releaseClient() } catch (_: Exception) {}
            upgradeFrom.remove(s.peerId)
            val base = sessions[s.peerId]
            if (s.outgoing && !wasConnected && base != null) upgradeFailed(base, "falló el canal Wi-Fi directo")
        } else if (wasConnected) emit("Desconectado de ${s.card?.name ?: s.name}")
        publishPeers()
        // Frees the prompt slot for the next queued session.
        showNextPending()
    }

    // ---- frames ----

    private fun handleFrame(s: Session, f: Frame) {
        when (f.type) {
            // Runs on the session's pool thread and sends state changes to the main thread. HELLO
            // counts only once, on an answered session that is still pending; the sender's id
            // replaces the empty expectedPeer.
            T_HELLO -> if (!s.outgoing && s.status == Status.PENDING && s.card == null) {
                val obj = JSONObject(String(f.data, Charsets.UTF_8))
                val card = ContactCard.fromJson(obj.getJSONObject("card").toString())
                    ?: throw IOException("Tarjeta no válida")
                s.peerId = obj.getString("id")
                s.name = obj.optString("name", card.name)
                s.peerHotspot = obj.optBoolean("hs", false)
                s.card = card
                runMain { onHello(s) }
            }
            T_ACCEPT -> {
                // ACCEPT only matters on our own dialled session while it is pending; any other
                // copy is ignored.
                if (!s.outgoing || s.status != Status.PENDING) return
                val obj = JSONObject(String(f.data, Charsets.UTF_8))
                val card = ContactCard.fromJson(obj.getJSONObject("card").toString())
                    ?: throw IOException("Tarjeta no válida")
                s.peerHotspot = obj.optBoolean("hs", false)
                s.card = card; s.name = card.name
                runMain { onAccepted(s) }
            }
            T_REJECT -> {
                if (s.outgoing) {
                    s.rejected = true
                    runMain { emit("${s.card?.name ?: "El otro móvil"} rechazó la conexión") }
                }
                // Throwing ends the read loop, so runSession's finally block cleans up.
                throw IOException("rechazado")
            }
            // Cards and file frames are ignored until the session is CONNECTED.
            T_CARD -> if (s.status == Status.CONNECTED) {
                val card = ContactCard.fromJson(String(f.data, Charsets.UTF_8)) ?: return
                runMain { addCard(card, s.transport); emit("Tarjeta de ${card.name} recibida") }
            }
            T_FILE_START -> if (s.status == Status.CONNECTED) {
                val obj = JSONObject(String(f.data, Charsets.UTF_8))
                val id = obj.getInt("id")
                val name = obj.optString("name", "archivo")
                val size = obj.optLong("size", 0)
                // Each FILE_START opens a new sink in Downloads/vellania under the sender's file
                // id; size can be -1 or 0 when the sender could not tell it.
                val sink = openSink(name)
                val tid = tidCounter.incrementAndGet()
                s.rx[id] = Rx(sink, size, tid)
                addTransfer(Transfer(tid, name, s.card?.name ?: s.name, false, 0, size, TransferState.ACTIVE))
            }
            T_FILE_DATA -> if (s.status == Status.CONNECTED && f.data.size >= 4) {
                // The first 4 bytes are the file id, big-endian, as sendFile writes them; bytes 00
                // 00 01 02 give id 258. The rest is file data.
                val id = ((f.data[0].toInt() and 0xff) shl 24) or ((f.data[1].toInt() and 0xff) shl 16) or
                    ((f.data[2].toInt() and 0xff) shl 8) or (f.data[3].toInt() and 0xff)
                // Data for an unknown id, such as data after FILE_END, is dropped.
                val rx = s.rx[id] ?: return
                rx.sink.out.write(f.data, 4, f.data.size - 4)
                rx.got += f.data.size - 4
                updateTransfer(rx.transferId, rx.got, rx.size)
            }
            T_FILE_END -> if (s.status == Status.CONNECTED) {
                val id = JSONObject(String(f.data, Charsets.UTF_8)).getInt("id")
                // The id is removed before the save, so a failed save is not aborted a second time
                // by runSession's cleanup.
                val rx = s.rx.remove(id) ?: return
                try { finishSink(rx.sink, s.card?.name ?: s.name); setTransferState(rx.transferId, TransferState.DONE) }
                catch (_: Exception) { abortSink(rx.sink); setTransferState(rx.transferId, TransferState.FAILED); emit("No se pudo guardar ${rx.sink.name}") }
            }
            // BLE-only: the far side wants a real file transfer and can
            // carry one that size, so we try the opportunistic Wi-Fi hop
            // (main thread decides, see onUpgradeRequest).
            T_UPGRADE -> if (s.status == Status.CONNECTED) runMain { onUpgradeRequest(s) }
            // The offer carries the hotspot's ssid, its psk and the port to dial inside it.
            T_WIFI_OFFER -> if (s.status == Status.CONNECTED) {
                val obj = JSONObject(String(f.data, Charsets.UTF_8))
                val ssid = obj.getString("ssid")
                val psk = obj.getString("psk")
                val port = obj.getInt("port")
                runMain { onUpgradeOffer(s, ssid, psk, port) }
            }
            T_UPGRADE_FAIL -> {
                // A malformed reason counts as empty; the fallback to BLE goes ahead anyway.
                val reason = try { JSONObject(String(f.data, Charsets.UTF_8)).optString("reason", "") } catch (_: Exception) { "" }
                runMain { upgradeFailed(s, reason) }
            }
        }
    }

    private fun onHello(s: Session) {
        val existing = sessions[s.peerId]
        // A second link from a peer that is already connected is refused, unless it is the hotspot
        // hop we raised for that peer.
        if (existing?.status == Status.CONNECTED && s.peerId !in upgradeFrom) { rejectSession(s); return }
        // No prompt when auto is on, the peer is trusted, or the link was authenticated with our
        // QR token.
        if (_auto.value || s.peerId in trusted || s.ch.pskUsed) {
            acceptSession(s)
        } else {
            pendingQueue.addLast(s)
            showNextPending()
        }
    }

    private fun acceptSession(s: Session) {
        val base = sessions[s.peerId]
        // A hotspot hop arriving for a connected peer becomes DIRECT and remembers the BLE session
        // it stands in for.
        if (base != null && base !== s && s.peerId in upgradeFrom) { s.transport = DIRECT; s.replaced = base }
        s.status = Status.CONNECTED
        // A connected link waits for frames with no time limit.
        s.io.setReadTimeout(0)
        sessions[s.peerId] = s
        exchanged.add(s.peerId)
        s.card?.let { addCard(it, s.transport) }
        if (s.ch.pskUsed) rotateToken() // QR tokens are single-use
        // ACCEPT goes out on a pool thread; if it cannot be sent, the session is closed.
        pool.execute { try { s.ch.send(T_ACCEPT, acceptBytes) } catch (_: Exception) { s.close() } }
        // DIRECT hops stay quiet, because the BLE session already announced the peer.
        if (s.transport != DIRECT) emit("Conectado con ${s.card?.name ?: s.name} por ${s.transport}")
        publishPeers()
        flushQueueIfTarget(s)
    }

    private fun onAccepted(s: Session) {
        val base = sessions[s.peerId]
        // Our DIRECT hop was accepted, so it stands in for the BLE session. The base's upgrading
        // flag is cleared so the 45 s timeout and upgradeFailed leave it alone.
        if (s.transport == DIRECT && base != null && base !== s) { s.replaced = base; base.upgrading = false }
        s.status = Status.CONNECTED
        s.io.setReadTimeout(0)
        sessions[s.peerId] = s
        exchanged.add(s.peerId)
        s.card?.let { addCard(it, s.transport) }
        if (s.transport != DIRECT) emit("Conectado con ${s.name} por ${s.transport}")
        publishPeers()
        // On a DIRECT session this sends the queued files over TCP, and sendQueuedNow closes the
        // hop when the batch is done.
        flushQueueIfTarget(s)
    }

    private fun flushQueueIfTarget(s: Session) {
        if (_queued.value.isNotEmpty() && sendTargetPeerId == s.peerId) sendQueued(s)
    }

    /**
     * True only for a BLE link whose peer says it can host, with no upgrade already running, local
     * support, and at least 1.5 MB queued. Unknown sizes (-1) count as 0, so 1 MB plus an unknown
     * file stays on BLE.
     */
    private fun shouldUpgrade(s: Session, uris: List<Uri>): Boolean =
        s.transport == BLE && s.peerHotspot && !s.upgrading &&
            wifiUpgrade != null && wifiUpgrade.isSupported() &&
            uris.sumOf { describe(it).second.coerceAtLeast(0L) } >= UPGRADE_MIN_BYTES

    private fun startUpgrade(s: Session) {
        // Flags the session so sendQueued holds back. After 45 s without the hop connecting, it
        // falls back to BLE; the identity check skips that fallback if the session is gone or has
        // been replaced.
        s.upgrading = true
        emit("Acelerando con Wi-Fi directo…")
        pool.execute {
            try { s.ch.send(T_UPGRADE) }
            catch (_: Exception) { runMain { upgradeFailed(s, "") } }
        }
        // if the other phone never answers, don't keep the files waiting
        main.postDelayed({ if (s.upgrading && sessions[s.peerId] === s) upgradeFailed(s, "tiempo agotado") }, 45_000)
    }

    /** The other end wants Wi-Fi direct: raise a hotspot and offer it. */
    private fun onUpgradeRequest(s: Session) {
        val wu = wifiUpgrade
        val port = lan?.port ?: 0
        // Refuses when we are not connected, cannot host, or have no LAN listener port for the
        // requester to dial.
        if (s.status != Status.CONNECTED || wu == null || !wu.isSupported() || port == 0) {
            sendUpgradeFail(s, "no disponible en el otro móvil"); return
        }
        // upgradeFrom lets the incoming hop get past onHello while connected, and trusting the
        // peer avoids a prompt for it.
        upgradeFrom.add(s.peerId)
        trusted.add(s.peerId)
        // If the hotspot fails, the mark is dropped and the requester is told why, so it falls
        // back to BLE.
        wu.startHotspot(
            { ssid, psk -> runMain(UpgradeRequestStart(ssid, psk, port, this, s, wu)) },
            { why ->
                runMain { upgradeFrom.remove(s.peerId); if (!s.closed) sendUpgradeFail(s, why) }
            },
        )
    }

    /**
     * Sent on a pool thread on a best-effort basis; a send failure is ignored.
     */
    internal fun sendUpgradeFail(s: Session, why: String) {
        pool.execute { try { s.ch.send(T_UPGRADE_FAIL, JSONObject().put("reason", why).toString().toByteArray(Charsets.UTF_8)) } catch (_: Exception) {} }
    }

    /** Join the other phone's hotspot and run the session over TCP. */
    private fun onUpgradeOffer(s: Session, ssid: String, psk: String, port: Int) {
        if (!s.upgrading) return // the upgrade was abandoned or timed out
        val wu = wifiUpgrade ?: run { upgradeFailed(s, "no disponible"); return }
        wu.joinHotspot(ssid, psk,
            { net, gateway ->
                pool.execute {
                    try {
                        // The socket comes from net's socket factory and dials the gateway with a
                        // 5 s timeout.
                        val sock = net.socketFactory.createSocket()
                        sock.connect(InetSocketAddress(gateway, port), 5000)
                        // The hop is a new outgoing session with no psk, named after the base
                        // session's peer id.
                        runSession(socketLink(sock), outgoing = true, transport = DIRECT, expectedPeer = s.peerId, psk = null)
                    } catch (_: Exception) { runMain { upgradeFailed(s, "no se pudo unir al hotspot") } }
                }
            },
            { why -> runMain { upgradeFailed(s, why) } },
        )
    }

    internal fun upgradeFailed(s: Session, why: String) {
        // Only the first failure per upgrade acts. Releasing the client network leaves a hotspot
        // this side joined, and the queued files then go over the original link.
        if (!s.upgrading) return
        s.upgrading = false
        try { wifiUpgrade?.releaseClient() } catch (_: Exception) {}
        emit("Wi-Fi directo no disponible" + (if (why.isBlank()) "" else " ($why)") + ": se envía por Bluetooth")
        if (!s.closed) sendQueuedNow(s)
    }

    /**
     * Runs on a pool thread; both outcomes are reported through events.
     */
    private fun sendCard(s: Session) = pool.execute {
        try {
            s.ch.send(T_CARD, myCard.toJson().toByteArray(Charsets.UTF_8))
            emit("Tarjeta enviada a ${s.card?.name ?: s.name}")
        } catch (_: Exception) { emit("No se pudo enviar la tarjeta") }
    }

    /**
     * Uses the uri's last path segment and a size of -1 when the provider gives no name or size,
     * or when the query fails.
     */
    private fun describe(uri: Uri): Pair<String, Long> {
        var name = uri.lastPathSegment ?: "archivo"
        var size = -1L
        try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { if (it.moveToFirst()) { name = it.getString(0) ?: name; size = it.getLong(1) } }
        } catch (_: Exception) {}
        return name to size
    }

    /** Send the queued files, first negotiating Wi-Fi direct when it pays off.
     *  Received files land in Downloads/vellania on the other phone. */
    private fun sendQueued(s: Session) {
        val uris = _queued.value
        // Nothing is sent while an upgrade is negotiating; upgradeFailed or the DIRECT session
        // sends later.
        if (uris.isEmpty() || s.upgrading) return
        if (shouldUpgrade(s, uris)) {
            // Keeps the target, so flushQueueIfTarget on the DIRECT session sends this same queue.
            sendTargetPeerId = s.peerId
            startUpgrade(s)
        } else {
            sendQueuedNow(s)
        }
    }

    private fun sendQueuedNow(s: Session) {
        val uris = _queued.value
        if (uris.isEmpty()) return
        // The queue is taken and cleared at once, so a later tap starts a new batch.
        _queued.value = emptyList(); sendTargetPeerId = null
        if (s.transport == BLE) emit("Por Bluetooth el envío es lento; por Wi-Fi es mucho más rápido")
        pool.execute {
            // Files go one after another; the first failure stops the rest of the batch.
            for (u in uris) try {
                sendFile(s, u)
            } catch (e: Exception) { emit("No se pudo enviar: ${e.message}"); break }
            // The DIRECT hop exists only for this batch. After draining for up to 30 s it is
            // closed, and finishSession restores the BLE session.
            if (s.transport == DIRECT) {
                s.ch.drain(30_000)
                s.close()
            }
        }
    }

    private fun sendFile(s: Session, uri: Uri) {
        val (name, size) = describe(uri)
        val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
        val id = fileCounter.incrementAndGet()
        val tid = tidCounter.incrementAndGet()
        // 8 KB chunks over BLE and 128 KB over LAN and DIRECT.
        val chunk = when (s.transport) { BLE -> BLE_CHUNK; else -> WIFI_CHUNK }
        addTransfer(Transfer(tid, name, s.card?.name ?: s.name, true, 0, size, TransferState.ACTIVE))
        // Any failure marks the transfer FAILED and is rethrown, so sendQueuedNow stops the batch.
        try {
            s.ch.send(T_FILE_START, JSONObject().put("id", id).put("name", name)
                .put("size", size).put("mime", mime).toString().toByteArray(Charsets.UTF_8))
            val input = context.contentResolver.openInputStream(uri) ?: throw IOException("no se puede leer el archivo")
            input.use { `in` ->
                val buf = ByteArray(chunk); var sent = 0L
                while (true) {
                    val n = `in`.read(buf); if (n < 0) break
                    // Each DATA frame is the 4-byte big-endian id followed by the chunk; id 258
                    // with a 3-byte read gives a 7-byte frame, 00 00 01 02 plus the data.
                    val frame = ByteArray(4 + n)
                    frame[0] = (id shr 24).toByte(); frame[1] = (id shr 16).toByte()
                    frame[2] = (id shr 8).toByte(); frame[3] = id.toByte()
                    System.arraycopy(buf, 0, frame, 4, n)
                    s.ch.send(T_FILE_DATA, frame)
                    sent += n
                    // size can be -1; updateTransfer keeps the earlier total when the new one is
                    // not positive.
                    updateTransfer(tid, sent, size)
                }
            }
            s.ch.send(T_FILE_END, JSONObject().put("id", id).toString().toByteArray(Charsets.UTF_8))
            // let the queued frames go out before marking the file done
            s.ch.drain(120_000)
            setTransferState(tid, TransferState.DONE)
        } catch (e: Exception) { setTransferState(tid, TransferState.FAILED); throw e }
    }

    // ---- helpers ----

    private fun addCard(card: ContactCard, via: String) {
        // Newest first; a card with the same id replaces the older entry.
        _cards.update { list -> listOf(ReceivedCard(card, via)) + list.filter { it.card.id != card.id } }
        persistCards()
    }

    private fun persistCards() {
        // Persistence errors are swallowed, and the list in memory stays as it is.
        try { CardStore.save(context, _cards.value.map { Triple(it.card, it.via, it.time) }) }
        catch (_: Exception) {}
    }

    private fun addTransfer(t: Transfer) {
        _transfers.update { it + (t.id to t) }
    }

    private fun updateTransfer(tid: Long, sent: Long, total: Long) {
        _transfers.update { m ->
            val t = m[tid] ?: return@update m
            // A total of 0 or -1 keeps the earlier total.
            m + (tid to t.copy(sent = sent, total = if (total > 0) total else t.total))
        }
    }

    private fun setTransferState(tid: Long, state: TransferState) {
        _transfers.update { m ->
            val t = m[tid] ?: return@update m
            // DONE with a known total snaps sent to the total, and any state other than ACTIVE
            // stamps endMs.
            m + (tid to t.copy(state = state, sent = if (state == TransferState.DONE && t.total > 0) t.total else t.sent,
                endMs = if (state == TransferState.ACTIVE) 0 else System.currentTimeMillis()))
        }
    }

    /** State for one incoming file stream. */
    internal class Rx(val sink: Sink, val size: Long, val transferId: Long) {
        /**
         * Bytes written so far, not counting the 4-byte id prefix.
         */
        var got = 0L
    }

    /** One secure link to a peer, pending or connected. */
    internal class Session(
        val ch: SecureChannel,
        val io: LinkIo,
        val outgoing: Boolean,
        var transport: String,
        var peerId: String,
    ) {
        /**
         * Volatile because pool threads read it in handleFrame while the main thread sets it.
         */
        @Volatile var status = Status.PENDING
        @Volatile var card: ContactCard? = null
        @Volatile var name = "dispositivo"
        @Volatile var peerHotspot = false
        /**
         * Read and written on the main thread; true from startUpgrade until the hop is accepted or
         * upgradeFailed runs.
         */
        var upgrading = false
        @Volatile var rejected = false
        /** The session this Wi-Fi direct one took over from. */
        var replaced: Session? = null
        @Volatile var closed = false
        /**
         * Touched by the session's own thread in handleFrame and in runSession's finally block.
         */
        val rx = HashMap<Int, Rx>()
        /**
         * Sets closed before closing, so checks on the main thread see it; errors from closing are
         * ignored.
         */
        fun close() { closed = true; try { ch.close() } catch (_: Exception) {}; try { io.close() } catch (_: Exception) {} }
    }

    private fun openSink(rawName: String): Sink {
        // Characters that are illegal in file names become "_", and a blank name gets a default;
        // "a/b:c.pdf" turns into "a_b_c.pdf".
        val name = rawName.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "archivo" }
        // The MIME type comes from the lower-cased extension of the cleaned name and falls back to
        // a generic binary type.
        val mime = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"
        // API 29+ writes through MediaStore; older versions write straight to a file.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) openSinkMediaStore(name, mime)
        else openSinkLegacy(name, mime)
    }

    private fun openSinkMediaStore(name: String, mime: String): Sink {
        val cv = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/vellania")
            // IS_PENDING keeps the entry hidden from other apps until finishSink clears it.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
            ?: throw IOException("No se pudo crear el archivo")
        val out = resolver.openOutputStream(uri) ?: throw IOException("No se pudo abrir el archivo")
        // The 256 KB buffer cuts the number of provider writes.
        return Sink(name, mime, BufferedOutputStream(out, 256 * 1024), uri, null)
    }

    private fun openSinkLegacy(name: String, mime: String): Sink {
        // Public Downloads needs the write permission and mounted storage; otherwise the app's own
        // downloads directory is used, or the internal files directory.
        val base = if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED && Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        } else {
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
        }
        val dir = File(base, "vellania").apply { mkdirs() }
        var f = File(dir, name)
        // A name that already exists gets a millisecond timestamp prefix instead of being
        // overwritten.
        if (f.exists()) f = File(dir, "${System.currentTimeMillis()}-$name")
        return Sink(name, mime, BufferedOutputStream(FileOutputStream(f), 256 * 1024), null, f)
    }

    /**
     * Only one of uri and file is set, depending on which opener made the sink.
     */
    internal class Sink(val name: String, val mime: String, val out: OutputStream, val uri: Uri?, val file: File?)

    private fun finishSink(sink: Sink, from: String) {
        /**
         * Closing flushes the buffer; a failure here reaches the caller, which aborts the sink.
         */
        sink.out.close()
        val uri: Uri = if (sink.uri != null) {
            // Clearing IS_PENDING publishes the download.
            context.contentResolver.update(sink.uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            sink.uri
        } else {
            val f = sink.file ?: throw IOException("archivo perdido")
            // A legacy file is scanned and exposed through this app's FileProvider authority.
            MediaScannerConnection.scanFile(context, arrayOf(f.absolutePath), null, null)
            FileProvider.getUriForFile(context, context.packageName + ".fileprovider", f)
        }
        /**
         * Newest first.
         */
        _files.update { listOf(ReceivedFile(sink.name, uri, sink.mime, from)) + it }
        emit("Recibido: ${sink.name} (Descargas/vellania)")
    }

    private fun abortSink(sink: Sink) {
        try { sink.out.close() } catch (_: Exception) {}
        try {
            // Deletes the partial MediaStore entry or file.
            if (sink.uri != null) context.contentResolver.delete(sink.uri, null, null)
            sink.file?.delete()
        } catch (_: Exception) {}
    }

    /** Saves a stream received outside a session into Downloads/vellania. */
    fun saveIncoming(rawName: String, input: InputStream, from: String) {
        // Copies the stream to its end and closes it; any failure removes the partial output and
        // reports the error.
        var sink: Sink? = null
        try {
            sink = openSink(rawName)
            // copyTo uses a 128 KB buffer.
            input.use { it.copyTo(sink.out, 128 * 1024) }
            finishSink(sink, from)
        } catch (e: Exception) {
            sink?.let { abortSink(it) }
            emit("No se pudo guardar el archivo: ${e.message}")
        }
    }

    internal fun emit(msg: String) {
        _events.tryEmit(msg)
    }

    private fun runMain(block: () -> Unit) {
        // Runs inline when already on the main thread, so callers there see the effect at once;
        // otherwise it posts.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post { block() }
    }

    companion object {
        /**
         * These strings are both the transport tag on sessions and the via label shown for peers
         * and cards.
         */
        private const val LAN = "Wi-Fi"
        private const val BLE = "Bluetooth"
        private const val DIRECT = "Wi-Fi directo"
        /**
         * BLE auto-dial threshold: -58 qualifies, -70 does not.
         */
        const val CLOSE_RSSI = -58
        private const val TOKEN_TTL_MS = 5 * 60_000L
        /** Queued bytes from which a Bluetooth send first tries Wi-Fi direct. */
        private const val UPGRADE_MIN_BYTES = 1_500_000L
        /** BLE chunk for file data. */
        private const val BLE_CHUNK = 8 * 1024
        /** TCP chunk for same-network/hotspot transfers. */
        private const val WIFI_CHUNK = 128 * 1024

        // frame types
        private const val T_HELLO = 1
        private const val T_ACCEPT = 2
        private const val T_REJECT = 3
        private const val T_CARD = 4
        private const val T_FILE_START = 5
        private const val T_FILE_DATA = 6
        private const val T_FILE_END = 7
        private const val T_UPGRADE = 8
        private const val T_WIFI_OFFER = 9
        private const val T_UPGRADE_FAIL = 10
    }
}
