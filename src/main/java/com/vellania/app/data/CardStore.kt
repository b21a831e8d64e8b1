/*
 * Keeps the exchanged-card list as one JSON array string in private SharedPreferences, each entry
 * holding a card, a via string and a timestamp; save writes the whole list and load reads it back.
 */
package com.vellania.app.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** 名片夹:已交换过的联系人。 */
object CardStore {
    private const val PREFS = "vellania_cards"
    private const val KEY = "list"

    fun load(context: Context): List<Triple<ContactCard, String, Long>> {
        // 元素为 (card, via, 时间戳)
        val raw = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            ?: return emptyList()
        // Malformed JSON or an entry without a card object discards the whole list, so the result
        // is an empty one rather than a partial one.
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val card = ContactCard.fromJson(o.getJSONObject("card").toString()) ?: continue
                    add(Triple(card, o.optString("via", ""), o.optLong("time", 0)))
                }
            }
        } catch (e: Exception) { emptyList() }
    }

    fun save(context: Context, list: List<Triple<ContactCard, String, Long>>) {
        val arr = JSONArray()
        // Only the first 200 entries are stored; any later ones are dropped.
        list.take(200).forEach { (c, via, t) ->
            arr.put(JSONObject().put("card", JSONObject(c.toJson())).put("via", via).put("time", t))
        }
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, arr.toString()).apply()
    }
}
