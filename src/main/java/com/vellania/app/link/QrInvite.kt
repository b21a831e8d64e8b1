/*
 * Builds and reads invitation QR text. encode() turns an id, a name, a token and ip:port addresses
 * into a vellania URI. parse() reverses this and returns null for any malformed input.
 */
package com.vellania.app.link

import android.net.Uri
import android.util.Base64

/** Invitación codificada en un QR. */
class QrInvite(
    val id: String,
    val name: String,
    val token: ByteArray,
    val addrs: List<Pair<String, Int>>,
) {
    /** `vellania://1?i=<id>&n=<nombre>&t=<tokenB64url sin padding>&a=ip:port,...` */
    fun encode(): String {
        // Uses URL-safe, unpadded and unwrapped Base64, so the token can sit in the query without
        // escaping.
        val t = Base64.encodeToString(token, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val a = addrs.joinToString(",") { "${it.first}:${it.second}" }
        return "vellania://1?i=${Uri.encode(id)}&n=${Uri.encode(name)}&t=$t&a=${Uri.encode(a)}"
    }

    companion object {
        fun parse(text: String): QrInvite? = try {
            val uri = Uri.parse(text.trim())
            if (uri.scheme != "vellania") null else {
                val id = uri.getQueryParameter("i")?.takeIf { it.isNotBlank() } ?: return null
                val name = uri.getQueryParameter("n") ?: "dispositivo"
                val token = Base64.decode(uri.getQueryParameter("t") ?: return null,
                    Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                // A token of any length other than 16 bytes rejects the whole invite.
                if (token.size != 16) null else {
                    val addrs = (uri.getQueryParameter("a") ?: "").split(",").mapNotNull { a ->
                        val i = a.lastIndexOf(':')
                        if (i <= 0) null else a.substring(i + 1).toIntOrNull()?.let { a.substring(0, i) to it }
                    }
                    QrInvite(id, name, token, addrs)
                }
            }
        } catch (e: Exception) {
            null
        }
    }
}
