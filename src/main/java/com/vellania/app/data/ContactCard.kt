/*
 * Holds one contact's fields and converts them to and from a compact JSON object keyed by id and
 * single letters.
 */
package com.vellania.app.data

import org.json.JSONObject

/** 联系人名片。紧凑 JSON。 */
data class ContactCard(
    val id: String,
    val name: String,
    val phone: String = "",
    val email: String = "",
    val company: String = "",
    val title: String = "",
    val website: String = "",
) {
    fun toJson(): String = JSONObject().apply {
        put("id", id); put("n", name); put("p", phone); put("e", email)
        put("c", company); put("t", title); put("w", website)
    }.toString()

    companion object {
        fun fromJson(s: String): ContactCard? = try {
            val o = JSONObject(s)
            // A blank or absent id yields null, as does unparsable input, so callers get either a
            // card with an id or nothing.
            val id = o.optString("id"); if (id.isBlank()) null else
                ContactCard(id, o.optString("n"), o.optString("p"), o.optString("e"), o.optString("c"), o.optString("t"), o.optString("w"))
        } catch (e: Exception) { null }
    }
}
