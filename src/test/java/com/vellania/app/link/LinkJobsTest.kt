/*
 * Runs two or more LinkManager instances, each on its own PhoneContext, inside one Robolectric
 * JVM, and waits for them to find and link to each other. The phone helper sets the card and auto
 * mode, then starts the manager, and records it so the @After hook stops every manager a test
 * started. Each test polls the managers' state flows (peers, cards, pending, files, transfers,
 * queued) with waitFor, and reads user-facing messages through messages(). Received files go
 * through MediaStoreStandIn, so their rows and bytes can be read back.
 */
package com.vellania.app.link

import android.content.ContentValues
import android.provider.MediaStore
import com.vellania.app.MediaStoreStandIn
import com.vellania.app.PhoneContext
import com.vellania.app.data.ContactCard
import com.vellania.app.messages
import com.vellania.app.waitFor
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Two phones in one JVM, joined over the test namespace's wlan0 the way the app joins them. */
@RunWith(RobolectricTestRunner::class)
class LinkJobsTest {
    /**
     * Every manager built by phone is added here, so stop() shuts all of them down even when a
     * test fails partway.
     */
    private val started = mutableListOf<LinkManager>()

    /**
     * The card and auto flag are set before start(), so the manager runs with them from the
     * beginning. With auto false, the prompt test shows that incoming links wait in pending until
     * accept or reject.
     */
    private fun phone(id: String, name: String, auto: Boolean = true) = LinkManager(PhoneContext(id)).also {
        it.updateCard(ContactCard(id, name, phone = "600 $id"))
        it.setAuto(auto)
        it.start()
        started += it
    }

    /**
     * Both directions are required because each manager keeps its own peers map, and one side may
     * mark the link before the other does.
     */
    private fun connected(a: LinkManager, b: LinkManager) =
        a.peers.value[b.myCard.id]?.connected == true && b.peers.value[a.myCard.id]?.connected == true

    @After fun stop() = started.forEach { it.stop() }

    @Test fun nearbyPhonesSeeEachOtherConnectAndKeepTheSwappedCards() {
        val a = phone("a1", "Ana")
        val b = phone("b2", "Beto")
        // Discovery is awaited first, so a failure shows whether beacons or the card swap stalled.
        waitFor(what = "beacons") { "b2" in a.peers.value && "a1" in b.peers.value }
        waitFor(what = "card swap") { connected(a, b) && a.cards.value.isNotEmpty() && b.cards.value.isNotEmpty() }
        assertEquals("Beto", a.cards.value.single().card.name)
        assertEquals("Wi-Fi", a.cards.value.single().via)
        assertEquals("600 a1", b.cards.value.single().card.phone)
        // A fresh LinkManager on the same "b2" context still sees Ana's card, so received cards
        // outlive the instance. The check after removeCard shows that removal persists in the same
        // way.
        assertEquals("Ana", LinkManager(PhoneContext("b2")).cards.value.single().card.name)
        b.removeCard("a1")
        assertTrue(LinkManager(PhoneContext("b2")).cards.value.isEmpty())
    }

    @Test fun restartedDiscoveryKeepsOneBeaconSender() {
        // Counts live threads named "ncs-beacon". Threads that existed before this test are
        // subtracted through earlier, so managers from other tests do not count.
        val beacons = { Thread.getAllStackTraces().keys.filter { it.name == "ncs-beacon" && it.isAlive }.toSet() }
        val earlier = beacons()
        val lan = LanDiscovery(PhoneContext("c3"), object : LanDiscovery.Listener {
            override fun onSeen(id: String, name: String, ip: String, port: Int) {}
            override fun onIncoming(socket: Socket) = socket.close()
        })
        // Calling start twice with the same id and name must still leave exactly one new beacon
        // thread.
        lan.start("c3", "Carla"); lan.start("c3", "Carla")
        Thread.sleep(2500) // longer than the pause between beacons
        assertEquals(1, (beacons() - earlier).size)
        lan.stop()
    }

    @Test fun incomingConnectionWaitsForTheUserWithTheCallersCode() {
        val b = phone("b2", "Beto", auto = false)
        val a = phone("a1", "Ana")
        val said = a.messages()
        waitFor(what = "prompt") { b.pending.value != null }
        // b was started with auto off, so the caller is held in pending with the caller's name and
        // the digits shown to the user.
        val p = b.pending.value!!
        assertEquals("Ana", p.name)
        // The caller's own message must carry the same digits as b's prompt, so both users can
        // compare codes.
        waitFor(what = "caller's code") { said.any { it.startsWith("Código de verificación ${p.digits}:") } }
        b.reject(p)
        waitFor(what = "rejection") { said.any { it.endsWith("rechazó la conexión") } }
        assertTrue(b.cards.value.isEmpty())
        // the caller dials again on its next beacon; this time the user accepts
        waitFor(what = "second prompt") { b.pending.value != null }
        b.accept(b.pending.value!!)
        waitFor(what = "connection") { connected(a, b) }
        assertEquals("Ana", b.cards.value.single().card.name)
    }

    @Test fun tappingAConnectedPhoneWithNothingQueuedSendsMyCard() {
        val a = phone("a1", "Ana")
        val b = phone("b2", "Beto")
        waitFor(what = "connection") { connected(a, b) && b.cards.value.isNotEmpty() }
        // The card is removed first, so a card seen later can only come from the sendTo below.
        b.removeCard("a1")
        val said = b.messages()
        // Nothing is queued on a, so sendTo sends a's own card.
        a.sendTo(a.peers.value.getValue("b2"))
        waitFor(what = "card") { b.cards.value.any { it.card.id == "a1" } }
        assertTrue(said.contains("Tarjeta de Ana recibida"))
    }

    @Test fun queuedFilesLandInThePeersDownloadsWithTheSameBytes() {
        val media = MediaStoreStandIn.install()
        // One provider is registered under MediaStore.AUTHORITY, so this resolver also reads the
        // files that b saves.
        val resolver = PhoneContext("a1").contentResolver
        val sent = mapOf("uno.txt" to ByteArray(300_000) { (it % 251).toByte() }, "dos.bin" to "hola".toByteArray())
        // Each file gets a Downloads row, and its bytes are written through the returned URI.
        // These URIs are what a queues and sends.
        val uris = sent.map { (name, bytes) ->
            resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, name) })!!
                .also { u -> resolver.openOutputStream(u)!!.use { it.write(bytes) } }
        }
        val a = phone("a1", "Ana")
        val b = phone("b2", "Beto")
        waitFor(what = "connection") { connected(a, b) }
        a.queueFiles(uris)
        a.sendTo(a.peers.value.getValue("b2"))
        // Allows 30 seconds because the 300,000-byte file takes much longer than a card.
        waitFor(30_000, "files") { b.files.value.size == 2 }
        assertTrue(a.queued.value.isEmpty())
        for (f in b.files.value) {
            assertArrayEquals(sent.getValue(f.name), resolver.openInputStream(f.uri)!!.use { it.readBytes() })
            // The row key is the URI's last segment, because insert appends the row id with
            // ContentUris.withAppendedId.
            val row = media.rows.getValue(f.uri.lastPathSegment!!.toLong())
            assertEquals("Download/vellania", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
            // IS_PENDING must be back to 0, meaning the saved file was finished and released.
            assertEquals(0, row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
            assertEquals("Ana", f.from)
        }
        // Both sides must report two transfers, both in the DONE state.
        waitFor(what = "transfers done") {
            listOf(a, b).all { m -> m.transfers.value.size == 2 &&
                m.transfers.value.values.all { it.state == LinkManager.TransferState.DONE } }
        }
    }

    @Test fun inviteQrConnectsWithItsKeyAndRefusesOthers() {
        val b = phone("b2", "Beto", auto = false)
        val a = phone("a1", "Ana", auto = false)
        val said = a.messages()
        // A URL that is not an invite is refused with a message, and no link is attempted.
        a.connectFromQr("https://example.org/otra-app")
        assertTrue(said.contains("Ese QR no es de vellania"))
        val invite = QrInvite.parse(b.myQr.value)!!
        assertTrue(invite.addrs.isNotEmpty())
        // Keeps b's id, name and addresses but swaps in a different 16-byte key. b cannot resolve
        // that key, so the handshake fails, and a's message hints that the QR expired.
        a.connectFromQr(QrInvite(invite.id, invite.name, ByteArray(16), invite.addrs).encode())
        waitFor(what = "stale token refused") { said.any { it.endsWith("(¿el QR caducó?)") } }
        // Waits until neither side counts the failed attempt as connected, so the genuine QR
        // attempt below starts clean.
        waitFor(what = "attempt over") { b.peers.value["a1"]?.connected != true && "b2" !in a.peers.value.filterValues { it.connected } }
        a.connectFromQr(b.myQr.value)
        waitFor(what = "QR connection") { connected(a, b) }
        // Both phones have auto off, yet no prompt appears: a link made with the QR key skips the
        // pending step.
        assertNull(b.pending.value)
        assertEquals("Wi-Fi", a.cards.value.single().via)
    }
}
