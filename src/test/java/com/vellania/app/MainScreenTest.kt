package com.vellania.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.vellania.app.data.CardStore
import com.vellania.app.data.ContactCard
import com.vellania.app.data.ProfileStore
import com.vellania.app.link.LinkManager
import com.vellania.app.ui.buildVcf
import com.vellania.app.ui.qrBitmap
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The main screen driven through MainActivity, one job a test. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val others = mutableListOf<LinkManager>()

    private fun launch(vararg granted: String = arrayOf(Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.NEARBY_WIFI_DEVICES)): MainViewModel {
        shadowOf(app).grantPermissions(*granted)
        return launchMain().also { scenario = it.first }.second
    }

    private fun otherPhone(id: String, name: String, auto: Boolean = true) = LinkManager(PhoneContext(id)).also {
        it.updateCard(ContactCard(id, name)); it.setAuto(auto); it.start(); others += it
    }

    private fun SemanticsNodeInteraction.tap() = performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    @After fun close() { others.forEach { it.stop() }; scenario.close() }

    @Test fun startAsksPermissionsShowsTheScreenAndGoesVisible() {
        val vm = launch(*emptyArray())
        compose.onNodeWithText("Conceder permisos").assertExists()
        compose.onNodeWithText("NFC: no disponible en este móvil").assertExists()
        scenario.onActivity {
            assertTrue(shadowOf(it).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.BLUETOOTH_SCAN))
        }
        assertTrue(vm.nearby.visible.value)
        waitFor(what = "invite with our address") { vm.nearby.myQr.value.contains("10.77.0.1") }
    }

    @Test fun savingTheProfilePersistsItAndChangesTheAdvertisedName() {
        val vm = launch()
        compose.onNodeWithText("Conceder permisos").assertDoesNotExist()
        compose.onNode(hasSetTextAction() and hasText("Nombre")).performScrollTo().performTextReplacement("Ana Ruiz")
        compose.onNode(hasSetTextAction() and hasText("Correo")).performScrollTo().performTextReplacement("ana@correo.es")
        compose.onNodeWithText("Guardar tarjeta").tap()
        compose.waitForIdle()
        assertEquals("ana@correo.es", ProfileStore.load(app).email)
        assertEquals("Ana Ruiz", vm.nearby.myCard.name)
        assertTrue(vm.nearby.myQr.value.contains("n=Ana%20Ruiz"))
    }

    @Test fun switchesHideThePhoneAndTurnAutoOff() {
        val vm = launch()
        compose.onAllNodes(isToggleable())[0].tap()
        assertFalse(vm.nearby.visible.value)
        compose.onAllNodes(isToggleable())[1].tap()
        assertFalse(vm.nearby.auto.value)
        compose.onAllNodes(isToggleable())[0].tap()
        assertTrue(vm.nearby.visible.value)
    }

    @Test fun pendingDialogShowsTheCodeAndTappingAConnectedPhoneSendsMyCard() {
        val vm = launch()
        compose.onAllNodes(isToggleable())[1].tap() // auto off: incoming links ask first
        val other = otherPhone("0", "Ana")
        val said = other.messages()
        waitFor(what = "dialog") { vm.nearby.pending.value != null }
        compose.onNodeWithText("Ana quiere conectar").assertExists()
        compose.onNodeWithText("Código de verificación: ${vm.nearby.pending.value!!.digits}", substring = true).assertExists()
        compose.onNodeWithText("Rechazar").performSemanticsAction(SemanticsActions.OnClick)
        waitFor(what = "rejection") { said.any { it.endsWith("rechazó la conexión") } }
        waitFor(what = "second dialog") { vm.nearby.pending.value != null }
        compose.onNodeWithText("Aceptar").performSemanticsAction(SemanticsActions.OnClick)
        waitFor(what = "connection") { vm.nearby.peers.value["0"]?.connected == true }
        compose.onNode(hasClickAction() and hasText("Ana")).assertExists()
        compose.onNodeWithText("Conectado por Wi-Fi").assertExists()
        compose.onNode(hasClickAction() and hasText("Ana")).tap()
        waitFor(what = "card sent") { said.contains("Tarjeta de ${vm.profile.value.name} recibida") }
    }

    @Test fun pickedFilesQueueAndReceivedFilesOpenInTheViewer() {
        MediaStoreStandIn.install()
        val vm = launch()
        compose.onNodeWithText("Elegir archivos").tap()
        val picked = Uri.parse("content://com.example.docs/document/7")
        scenario.onActivity {
            val started = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        compose.onNodeWithText("1 archivos en cola", substring = true).assertExists()
        assertEquals(listOf(picked), vm.nearby.queued.value)
        compose.onNodeWithText("Vaciar").tap()
        assertTrue(vm.nearby.queued.value.isEmpty())

        vm.nearby.saveIncoming("nota.txt", "hola".byteInputStream(), "navegador")
        compose.onNodeWithText("📄 nota.txt (de navegador)").tap()
        scenario.onActivity {
            val view = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(vm.nearby.files.value.single().uri, view.data)
            assertEquals(vm.nearby.files.value.single().mime, view.type)
            assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
    }

    @Test fun receivedCardsAreListedAndRemoved() {
        CardStore.save(app, listOf(Triple(ContactCard("c3", "Carla", phone = "611", email = "c@x.es"), "Bluetooth", 0L)))
        val vm = launch()
        compose.onNodeWithText("611 · c@x.es").assertExists()
        compose.onNodeWithText("por Bluetooth", substring = true).assertExists()
        compose.onNodeWithText("Eliminar").tap()
        assertTrue(vm.nearby.cards.value.isEmpty())
        assertTrue(CardStore.load(app).isEmpty())
    }

    /** A camera frame: the bitmap's luminance as the Y plane. */
    private class Frame(private val bmp: Bitmap) : ImageProxy {
        private val y = ByteBuffer.wrap(ByteArray(bmp.width * bmp.height) { i ->
            Color.red(bmp.getPixel(i % bmp.width, i / bmp.width)).toByte() })
        override fun close() {}
        override fun getCropRect() = Rect(0, 0, bmp.width, bmp.height)
        override fun setCropRect(rect: Rect?) {}
        override fun getFormat() = android.graphics.ImageFormat.YUV_420_888
        override fun getHeight() = bmp.height
        override fun getWidth() = bmp.width
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
            override fun getRowStride() = bmp.width
            override fun getPixelStride() = 1
            override fun getBuffer() = y
        })
        override fun getImageInfo(): ImageInfo = throw UnsupportedOperationException()
        override fun getImage() = null
    }

    private fun View.find(): PreviewView? = this as? PreviewView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find() } }

    @Test fun scannedInviteQrConnects() {
        val vm = launch()
        vm.nearby.setAuto(false)
        val other = otherPhone("zz", "Zoe", auto = false)
        compose.onNodeWithText("Escanear QR").tap()
        scenario.onActivity {
            val asked = shadowOf(it).lastRequestedPermission
            assertTrue(asked.requestedPermissions.contains(Manifest.permission.CAMERA))
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        compose.onNodeWithText("Cerrar escáner").assertExists()
        waitFor(what = "invite") { other.myQr.value.contains("10.77.0.1") }
        lateinit var analyzer: ImageAnalysis.Analyzer
        scenario.onActivity { analyzer = it.window.decorView.find()!!.tag as ImageAnalysis.Analyzer }
        // the camera keeps delivering frames until the scanner has read one
        val said = vm.nearby.messages()
        val qr = qrBitmap(other.myQr.value, 400)
        waitFor(what = "QR read") { analyzer.analyze(Frame(qr)); said.contains("Conectando con Zoe…") }
        waitFor(what = "QR connection") { vm.nearby.peers.value["zz"]?.connected == true }
        compose.onNodeWithText("Escanear QR").assertExists()
    }

    @Test fun browserPageServesMyCardAndTakesUploads() {
        MediaStoreStandIn.install()
        val vm = launch()
        compose.onNodeWithText("Iniciar página web").tap()
        val url = vm.web.state.value.url!!
        assertTrue(url.startsWith("http://10.77.0.1:"))
        compose.onNodeWithText(url, substring = true).assertExists()
        assertTrue(URL(url).readText().contains(vm.profile.value.name))
        assertEquals(buildVcf(vm.profile.value), URL(url + "card.vcf").readText())
        val post = URL(url + "upload").openConnection() as HttpURLConnection
        post.doOutput = true
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ")
        post.outputStream.use {
            it.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"foto.jpg\"\r\n" +
                "Content-Type: image/jpeg\r\n\r\nJPEGDATA\r\n--XyZ--\r\n").toByteArray())
        }
        assertEquals(200, post.responseCode)
        assertEquals("foto.jpg", vm.nearby.files.value.single().name)
        assertEquals("navegador", vm.nearby.files.value.single().from)
        compose.onNodeWithText("Detener página web").tap()
        assertFalse(vm.web.state.value.running)
    }

    @Test fun linkMessagesShowAsSnackbars() {
        val vm = launch()
        vm.nearby.connectFromQr("no es una invitación")
        compose.onNodeWithText("Ese QR no es de vellania").assertExists()
    }
}
