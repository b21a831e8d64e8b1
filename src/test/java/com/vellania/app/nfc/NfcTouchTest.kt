/*
 * Tests the NFC card swap inside Robolectric. The Radio shadow passes every reader APDU straight
 * to another phone's VellaNiaApduService, so the app's reader and a service bound to
 * PhoneContext("b2") exchange cards within one JVM. The first test enables NFC, saves both cards,
 * and fires a mock ISO-DEP tag. It then checks NfcBridge.peerCards, reader mode after a resume,
 * and the nearby list. The second test sends raw APDUs to a service and checks which commands it
 * accepts.
 */
package com.vellania.app.nfc

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.vellania.app.PhoneContext
import com.vellania.app.collected
import com.vellania.app.launchMain
import com.vellania.app.data.ContactCard
import com.vellania.app.data.ProfileStore
import com.vellania.app.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowNfcAdapter

/**
 * The Config line swaps Radio in for IsoDep throughout this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NfcTouchTest.Radio::class])
class NfcTouchTest {
    /** The radio between the two phones: each APDU goes to the other phone's service. */
    @Implements(IsoDep::class)
    class Radio : ShadowIsoDep() {
        /**
         * Each reader command goes to whichever service other holds, so other must be set before a
         * tag is dispatched.
         */
        @Implementation public override fun transceive(data: ByteArray): ByteArray = other!!.processCommandApdu(data, null)
        /**
         * This slot is shared by every Radio instance and is set by the test at 265.
         */
        companion object { var other: VellaNiaApduService? = null }
    }

    /**
     * The rule is empty because launchMain starts the activity, so the rule only provides node
     * lookups.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The service is built directly rather than by the system. attachBaseContext is protected, so
     * it is called by reflection to bind the service to the given phone's context and stored card.
     */
    private fun serviceOn(phone: Context) = VellaNiaApduService().also {
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(it, phone)
    }

    @Test fun touchSwapsCardsLongerThanOneChunk() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The feature flag, hardware flag and enabled state are all set, so the app reports "NFC:
        // activado" and enters reader mode.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        // The long company and website fields make each card's JSON far longer than a plain card.
        // Both cards must still arrive equal to the originals.
        val mine = ContactCard("a1", "Ana", company = "c".repeat(250))
        val theirs = ContactCard("b2", "Beto", website = "https://" + "b".repeat(300))
        // Ana is saved on the app's own context, which acts as the reader, and Beto on b2, which
        // acts as the service.
        ProfileStore.save(app, mine)
        ProfileStore.save(PhoneContext("b2"), theirs)
        Radio.other = serviceOn(PhoneContext("b2"))
        // Collection starts before the tag is dispatched, so no emitted card is missed.
        val bridge = NfcBridge.peerCards.collected()

        val (scenario, vm) = launchMain()
        compose.onNodeWithText("NFC: activado", substring = true).assertExists()
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(app))
        waitFor(what = "reader mode") { adapter.isInReaderMode }
        adapter.dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(3 /* ISO_DEP */), arrayOf(Bundle()), 0L))

        assertTrue(bridge.contains(theirs)) // the reader read the service's card
        assertTrue(bridge.contains(mine))   // the service got the reader's card
        // leaving and coming back during the cool-down after a touch: polling starts again
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor(what = "reader mode after resume") { adapter.isInReaderMode }
        // The card read by touch must also reach the view model's nearby list, tagged with the
        // "toque NFC" source.
        waitFor(what = "card in list") { vm.nearby.cards.value.any { it.card == theirs && it.via == "toque NFC" } }
        scenario.close()
    }

    @Test fun serviceAnswersOnlyWhatItKnows() {
        val service = serviceOn(PhoneContext("b2"))
        // A command the service does not handle, and a command only one byte long, both get
        // NcApdu.ERR.
        assertArrayEquals(NcApdu.ERR, service.processCommandApdu(byteArrayOf(0x00, 0xCA.toByte(), 0, 0), null))
        assertArrayEquals(NcApdu.ERR, service.processCommandApdu(byteArrayOf(0x00), null))
        assertArrayEquals(NcApdu.OK, service.processCommandApdu(NcApdu.select(), null))
        val bridge = NfcBridge.peerCards.collected()
        val card = ContactCard("c3", "Carla").toJson().toByteArray()
        // The first block starts at offset 0, so it is accepted.
        assertArrayEquals(NcApdu.OK, service.processCommandApdu(NcApdu.put(0, card), null))
        // a block that does not continue what was received is not taken
        service.processCommandApdu(NcApdu.put(3, "basura".toByteArray()), null)
        service.processCommandApdu(NcApdu.done(), null)
        // Only Carla's card comes out of done, so the out-of-place block was neither appended nor
        // delivered as a card.
        assertEquals(listOf(ContactCard("c3", "Carla")), bridge)
    }
}
