package com.vellania.app.ui

/** Estado del NFC del teléfono. */
enum class NfcStatus { UNAVAILABLE, DISABLED, ENABLED }
