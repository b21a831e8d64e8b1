/*
 * Stores the user's own card field by field in private SharedPreferences; load fills gaps with
 * defaults and save overwrites every field.
 */
package com.vellania.app.data

import android.content.Context
import android.os.Build
import java.util.UUID

/** 本人名片(昵称等),持久化。 */
object ProfileStore {
    private const val PREFS = "vellania_profile"

    fun load(context: Context): ContactCard {
        val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var id = sp.getString("id", null)
        // The first load makes an 8-character id from a random UUID and persists it, so later
        // loads return the same id.
        if (id == null) { id = UUID.randomUUID().toString().take(8); sp.edit().putString("id", id).apply() }
        // A missing or blank name falls back to the device model, and other missing fields become
        // empty strings.
        return ContactCard(
            id = id,
            name = sp.getString("name", null)?.ifBlank { null } ?: Build.MODEL,
            phone = sp.getString("phone", "") ?: "",
            email = sp.getString("email", "") ?: "",
            company = sp.getString("company", "") ?: "",
            title = sp.getString("title", "") ?: "",
            website = sp.getString("website", "") ?: "",
        )
    }

    fun save(context: Context, c: ContactCard) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("id", c.id).putString("name", c.name).putString("phone", c.phone)
            .putString("email", c.email).putString("company", c.company)
            .putString("title", c.title).putString("website", c.website).apply()
    }
}
