package com.vellania.app

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.vellania.app.data.ProfileStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun launch(grant: Boolean): MainViewModel {
        if (grant) shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.NEARBY_WIFI_DEVICES)
        // The view-model factory is a process-wide singleton that would keep an earlier test's
        // Application; a phone has one Application per process.
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        val s = ActivityScenario.launch(MainActivity::class.java)
        scenario = s
        lateinit var vm: MainViewModel
        s.onActivity { vm = androidx.lifecycle.ViewModelProvider(it)[MainViewModel::class.java] }
        return vm
    }

    @After fun close() { scenario?.close() }

    @Test fun startShowsScreenAsksPermissionsAndGoesVisible() {
        val vm = launch(grant = false)
        compose.onNodeWithText("Conceder permisos").assertExists()
        scenario!!.onActivity {
            val asked = shadowOf(it).lastRequestedPermission
            assertTrue(asked.requestedPermissions.contains(Manifest.permission.BLUETOOTH_SCAN))
        }
        assertTrue(vm.nearby.visible.value)
        compose.waitUntil(5000) { vm.nearby.myQr.value.contains("10.77.0.1") }
    }

    @Test fun savingProfilePersistsAndChangesAdvertisedName() {
        val vm = launch(grant = true)
        compose.onNodeWithText("Conceder permisos").assertDoesNotExist()
        compose.onNode(hasSetTextAction() and hasText("Nombre")).performScrollTo().performTextReplacement("Ana Ruiz")
        compose.onNodeWithText("Guardar tarjeta").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        assertEquals("Ana Ruiz", ProfileStore.load(app).name)
        assertEquals("Ana Ruiz", vm.nearby.myCard.name)
        assertTrue(vm.nearby.myQr.value.contains("Ana"))
    }
}
