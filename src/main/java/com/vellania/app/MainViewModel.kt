/*
 * Owns the user's contact card and the nearby-link and web-sharing helpers, so they survive
 * activity re-creation. The card is loaded once from ProfileStore, exposed as a StateFlow and
 * passed to the link manager. Cards arriving through NfcBridge are forwarded to the link manager
 * for as long as the view model lives.
 */
package com.vellania.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.vellania.app.data.ContactCard
import com.vellania.app.data.ProfileStore
import com.vellania.app.link.LinkManager
import com.vellania.app.nfc.NfcBridge
import com.vellania.app.web.WebShare
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {

    val nearby = LinkManager(app)

    private val _profile = MutableStateFlow(ProfileStore.load(app))
    val profile: StateFlow<ContactCard> = _profile

    /**
     * The lambda reads the profile at call time, so WebShare sees later saves.
     */
    val web = WebShare(app, nearby) { _profile.value }

    init {
        nearby.updateCard(_profile.value)
        // Cards received over NFC are handed to the nearby link manager.
        viewModelScope.launch {
            NfcBridge.peerCards.collect { card -> nearby.onNfcCard(card) }
        }
    }

    /**
     * The card is persisted first, then published to observers, then pushed to the link manager.
     */
    fun saveProfile(card: ContactCard) {
        ProfileStore.save(getApplication(), card)
        _profile.value = card
        nearby.updateCard(card)
    }

    fun startIfNeeded() {
        if (!nearby.visible.value) nearby.setVisible(true)
    }

    /**
     * Only a link that is currently visible is restarted; a hidden one stays off.
     */
    fun restart() {
        if (nearby.visible.value) nearby.start()
    }

    override fun onCleared() {
        nearby.stop()
        web.stop()
    }
}
