/*
 * Hosts the Compose UI, works out which runtime permissions to ask for on the current Android
 * version, and tracks whether NFC is available and switched on. On create it builds the NFC reader
 * controller, checks the permissions, requests them if any are missing, and sets the content. The
 * permission result callback re-checks the permissions and restarts the view model's nearby link.
 * `permsGranted` and `nfcStatus` are Compose states read during composition, so each change
 * redraws the UI. The NFC reader runs only between resume and pause.
 */
package com.vellania.app

import android.Manifest
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import com.vellania.app.nfc.NfcReaderController
import com.vellania.app.ui.VellaNiaApp
import com.vellania.app.ui.VellaNiaTheme
import com.vellania.app.ui.NfcStatus

class MainActivity : ComponentActivity() {

    private val vm: MainViewModel by viewModels()
    private lateinit var nfc: NfcReaderController
    private val permsGranted: MutableState<Boolean> = mutableStateOf(false)
    private val nfcStatus: MutableState<NfcStatus> = mutableStateOf(NfcStatus.UNAVAILABLE)

    /**
     * The list depends on the API level. On API 33 it holds the three Bluetooth permissions plus
     * NEARBY_WIFI_DEVICES. On API 28 it holds only ACCESS_FINE_LOCATION and
     * WRITE_EXTERNAL_STORAGE.
     */
    private fun requiredPermissions(): Array<String> {
        val list = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            list += Manifest.permission.BLUETOOTH_ADVERTISE
            list += Manifest.permission.BLUETOOTH_CONNECT
            list += Manifest.permission.BLUETOOTH_SCAN
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            list += Manifest.permission.ACCESS_FINE_LOCATION
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list += Manifest.permission.NEARBY_WIFI_DEVICES
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            list += Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
        return list.toTypedArray()
    }

    /**
     * Every permission must be granted for the flag to be true. The view model is asked to start
     * whether or not they were granted.
     */
    private fun refreshPerms() {
        permsGranted.value = requiredPermissions().all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }
        vm.startIfNeeded()
    }

    /**
     * The launcher is registered in a property initializer so it exists before the activity
     * starts, which the Activity Result API requires.
     */
    private val permLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        refreshPerms()
        vm.restart()
    }

    private fun requestPerms() {
        permLauncher.launch(requiredPermissions())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must be set before onResume calls start, because the field is lateinit.
        nfc = NfcReaderController(this)
        refreshPerms()
        if (!permsGranted.value) requestPerms()
        setContent {
            VellaNiaTheme {
                VellaNiaApp(vm, permsGranted.value, nfcStatus.value, ::requestPerms)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val adapter = NfcAdapter.getDefaultAdapter(this)
        // Rechecked on every resume, so turning NFC on in system settings shows up when the user
        // returns.
        nfcStatus.value = when {
            adapter == null -> NfcStatus.UNAVAILABLE
            adapter.isEnabled -> NfcStatus.ENABLED
            else -> NfcStatus.DISABLED
        }
        nfc.start()
    }

    override fun onPause() {
        nfc.stop()
        super.onPause()
    }
}
