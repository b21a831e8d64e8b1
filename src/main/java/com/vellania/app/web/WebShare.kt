/*
 * Runs a small HTTP server on the local network so that a browser on another device can download
 * the queued files and a contact card, or upload files back to this device. start() picks
 * site-local IPv4 addresses, generates a random token, binds the server and publishes the
 * reachable URLs through the state flow. stop() tears all of that down and resets the state. Every
 * request goes through Server.serve, which rejects paths without the token prefix and dispatches
 * on method and path. The files list is shared between the caller and the server threads, and
 * download links index into it by position.
 */
package com.vellania.app.web

import android.content.Context
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.OpenableColumns
import com.vellania.app.R
import com.vellania.app.data.ContactCard
import com.vellania.app.link.LinkManager
import com.vellania.app.ui.buildVcf
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URLEncoder
import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Navegador como interlocutor: sirve una página web con servidor HTTP simple
 * (NanoHTTPD). Abierta en cualquier móvil de la misma wifi —o del punto de
 * acceso de este teléfono— permite descargar archivos y enviar archivos a vellania.
 *
 * Seguridad: cada sesión lleva un token aleatorio en la URL.
 */
class WebShare(
    private val context: Context,
    private val nearby: LinkManager,
    private val cardProvider: () -> ContactCard,
) {
    /**
     * Snapshot published to observers. url is the first reachable address and alternatives holds
     * the rest. error is set only when start gives up.
     */
    data class State(
        val running: Boolean = false,
        val url: String? = null,
        val alternatives: List<String> = emptyList(),
        val error: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /**
     * Server and wifiLock are non-null only between a successful start and the next stop.
     */
    private var server: Server? = null
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Path prefix required by every request. It is regenerated on each start, so URLs from an
     * earlier session stop matching.
     */
    private var token = ""
    /**
     * Volatile because server threads read it while setFiles or start replace it. A link f/N
     * resolves to index N of whatever list is current when the click arrives, not when the page
     * was built.
     */
    @Volatile private var files: List<Uri> = emptyList()

    fun setFiles(list: List<Uri>) { files = list }

    fun start() {
        // Calling stop first means a repeated start never leaves an earlier server bound or lock
        // held.
        stop()
        val ips = localIps()
        if (ips.isEmpty()) {
            _state.value = State(error = "No hay wifi ni punto de acceso activo. " +
                "Conéctate a una wifi (la misma que el otro móvil) o activa tu punto de " +
                "acceso y vuelve a intentarlo.")
            return
        }
        // Six random bytes, each written as two hex digits, give a 12-character token; bytes 0x0a
        // and 0xff become "0aff".
        token = ByteArray(6).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        files = nearby.queued.value
        // Port 8765 is tried first so the URL tends to repeat across sessions. If binding fails,
        // port 0 lets the system pick any free port, and only a second failure aborts with an
        // error state.
        server = try {
            Server(8765).also { it.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false) }
        } catch (e: Exception) {
            try { Server(0).also { it.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false) } }
            catch (e2: Exception) {
                _state.value = State(error = "No se pudo iniciar el servidor: ${e2.message}")
                return
            }
        }
        // Keeps wifi from power saving while serving. A failure here is ignored because the server
        // runs without the lock.
        try {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiLock = wm.createWifiLock(wifiMode(), "vellania").apply { acquire() }
        } catch (_: Exception) {}
        // listeningPort reports the real port, which matters when port 0 was requested.
        val port = server!!.listeningPort
        val urls = ips.map { "http://$it:$port/$token/" }
        // ips was checked non-empty above, so first() always has an entry.
        _state.value = State(running = true, url = urls.first(), alternatives = urls.drop(1))
    }

    /**
     * Low-latency mode exists from API 29 (Q); older versions fall back to the deprecated
     * high-performance mode.
     */
    private fun wifiMode(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            WifiManager.WIFI_MODE_FULL_LOW_LATENCY else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF

    fun stop() {
        server?.stop(); server = null
        try { wifiLock?.let { if (it.isHeld) it.release() } } catch (_: Exception) {}
        wifiLock = null
        _state.value = State()
    }

    /** IPs del dispositivo, descartando datos móviles. Primero wifi/AP. */
    private fun localIps(): List<String> {
        // Interfaces whose names start with these prefixes are skipped; they cover mobile data,
        // tunnels and loopback.
        val mobile = listOf("rmnet", "ccmni", "tun", "ppp", "dummy", "v4-", "clat", "lo")
        // Matching prefixes rank 0 and everything else ranks 1. The stable sort keeps the original
        // order within a rank, so wlan0 comes before rndis0.
        val good = listOf("wlan", "ap", "swlan", "eth")
        val ifaces = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback && mobile.none { m -> it.name.startsWith(m) } }
        // Only site-local IPv4 addresses are kept (10/8, 172.16/12, 192.168/16). distinct drops an
        // address that is reported by two interfaces.
        return ifaces
            .flatMap { iface ->
                iface.inetAddresses.toList().filterIsInstance<Inet4Address>()
                    .filter { it.isSiteLocalAddress }
                    .map { iface.name to it.hostAddress!! }
            }
            .sortedBy { (name, _) -> if (good.any { name.startsWith(it) }) 0 else 1 }
            .map { it.second }
            .distinct()
    }

    /**
     * Falls back to the last path segment and size -1 when the provider returns no row. A size of
     * -1 makes serveFile send a chunked response.
     */
    private fun describe(uri: Uri): Pair<String, Long> {
        var name = uri.lastPathSegment ?: "archivo"
        var size = -1L
        context.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null
        )?.use { c ->
            if (c.moveToFirst()) {
                c.getString(0)?.let { name = it }
                size = c.getLong(1)
            }
        }
        return name to size
    }

    /**
     * & is replaced first so that the entities produced by the later replacements are not escaped
     * a second time. Covers text content and double-quoted attributes.
     */
    private val esc = { s: String ->
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }

    /** Recursos binarios servidos al navegador (logo, icono de app). */
    private fun raw(id: Int): ByteArray =
        context.resources.openRawResource(id).use { it.readBytes() }

    /**
     * Rebuilt on every GET, so changes to the card or the files show on reload. All links are
     * relative and resolve under the /token/ path. The script uploads the selected files one at a
     * time as the multipart field "file" to 'upload'.
     */
    private fun page(): String {
        val card = cardProvider()
        val fileList = files.mapIndexed { i, u ->
            """<a class="btn" href="f/$i">⬇ ${esc(describe(u).first)}</a>"""
        }.joinToString("\n").ifEmpty {
            """<p class="muted">No hay archivos para descargar ahora mismo.</p>"""
        }
        return """
<!doctype html><html lang="es"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1">
<meta name="theme-color" content="#000000">
<link rel="apple-touch-icon" href="icon.png">
<title>MRivera · vellania</title>
<style>
*{box-sizing:border-box}
body{font-family:-apple-system,system-ui,sans-serif;margin:0;background:#000;color:#f2f2f7}
.logo{background:#000;padding:18px 20px 6px}.logo img{width:100%;max-width:520px;display:block;margin:0 auto}
main{padding:8px 20px 28px;max-width:560px;margin:0 auto}
h1{font-size:22px;margin:12px 0 2px}h2{font-size:16px;margin:26px 0 10px;color:#b4b4c0;font-weight:600}
.muted{color:#9a9aa5;font-size:14px}
.btn{display:block;background:linear-gradient(90deg,#7c6cff,#4c8df6 60%,#4dc3e8);color:#fff;text-decoration:none;padding:15px 16px;border-radius:14px;margin:8px 0;word-break:break-all;font-weight:600}
.file{display:block;background:#1a1a24;padding:14px;border-radius:12px;margin:8px 0;word-break:break-all}
input[type=file]{width:100%;padding:14px;background:#1a1a24;border-radius:12px;color:#f2f2f7}
footer{text-align:center;color:#6c6c78;font-size:12px;margin-top:34px}
</style></head><body>
<div class="logo"><img src="logo.png" alt="MRivera"></div>
<main>
<h1>${esc(card.name)}</h1><div class="muted">comparte contigo con vellania</div>
<h2>Tarjeta de contacto</h2>
<a class="btn" href="card.vcf">👤 Guardar contacto de ${esc(card.name)}</a>
<h2>Archivos para ti</h2>
$fileList
<h2>Enviar archivos a ${esc(card.name)}</h2>
<input id="f" type="file" multiple><div id="log"></div>
<footer>vellania · by MRivera</footer>
</main>
<script>
const log=document.getElementById('log');
document.getElementById('f').onchange=async e=>{
 for(const file of e.target.files){
  const row=document.createElement('div');row.className='file';row.textContent=file.name+' …';log.appendChild(row);
  const fd=new FormData();fd.append('file',file,file.name);
  try{const r=await fetch('upload',{method:'POST',body:fd});row.textContent=file.name+(r.ok?' ✓ enviado':' ✗ error');}
  catch(_){row.textContent=file.name+' ✗ error';}
 }};
</script></body></html>""".trimIndent()
    }

    private inner class Server(port: Int) : NanoHTTPD(port) {
        override fun serve(session: IHTTPSession): Response {
            // With token "0aff…", "/0aff…/f/2" becomes path "/f/2". A bare "/0aff…" becomes "" and
            // then "/".
            val base = "/$token"
            if (!session.uri.startsWith(base)) return text(Response.Status.NOT_FOUND, "No encontrado")
            val path = session.uri.removePrefix(base).ifEmpty { "/" }
            return try {
                when {
                    session.method == Method.GET && path == "/" ->
                        newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", page())
                    session.method == Method.GET && path == "/logo.png" ->
                        png(raw(R.drawable.logo_ncarrillo))
                    session.method == Method.GET && path == "/icon.png" ->
                        png(raw(R.drawable.ic_launcher_foreground))
                    session.method == Method.GET && path == "/card.vcf" ->
                        newFixedLengthResponse(Response.Status.OK, "text/x-vcard; charset=utf-8", buildVcf(cardProvider()))
                            .apply { addHeader("Content-Disposition", "attachment; filename=\"tarjeta.vcf\"") }
                    session.method == Method.GET && path.startsWith("/f/") ->
                        serveFile(path.removePrefix("/f/").toIntOrNull())
                    session.method == Method.POST && path == "/upload" -> upload(session)
                    else -> text(Response.Status.NOT_FOUND, "No encontrado")
                }.also { it.addHeader("Cache-Control", "no-store") }
            } catch (e: Exception) {
                // Any exception from a handler becomes a 500 that carries its message.
                text(Response.Status.INTERNAL_ERROR, "Error: ${e.message}")
            }
        }

        private fun text(code: Response.IStatus, t: String) =
            newFixedLengthResponse(code, "text/plain; charset=utf-8", t)

        private fun png(bytes: ByteArray) =
            newFixedLengthResponse(Response.Status.OK, "image/png", ByteArrayInputStream(bytes), bytes.size.toLong())

        private fun serveFile(index: Int?): Response {
            // A non-numeric index gives null from toIntOrNull and an out-of-range index gives null
            // from getOrNull; both return 404.
            val uri = index?.let { files.getOrNull(it) } ?: return text(Response.Status.NOT_FOUND, "No encontrado")
            val (name, size) = describe(uri)
            val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
            val input = context.contentResolver.openInputStream(uri)
                ?: return text(Response.Status.NOT_FOUND, "No encontrado")
            // A known size sends Content-Length. Size -1 falls back to chunked transfer.
            val resp = if (size >= 0) newFixedLengthResponse(Response.Status.OK, mime, input, size)
            else newChunkedResponse(Response.Status.OK, mime, input)
            // URLEncoder uses form encoding, which turns spaces into '+'. Swapping them for %20
            // suits the filename* parameter, so "mi foto.jpg" becomes "mi%20foto.jpg".
            val enc = URLEncoder.encode(name, "UTF-8").replace("+", "%20")
            resp.addHeader("Content-Disposition", "attachment; filename*=UTF-8''$enc")
            return resp
        }

        private fun upload(session: IHTTPSession): Response {
            val tempFiles = HashMap<String, String>()
            // parseBody stores multipart file parts in temp files and maps each field name to its
            // temp path. session.parameters then holds the client's filename under the same field
            // name.
            session.parseBody(tempFiles)
            val tempPath = tempFiles["file"] ?: return text(Response.Status.BAD_REQUEST, "Falta el archivo")
            val name = session.parameters["file"]?.firstOrNull() ?: "archivo"
            val temp = File(tempPath)
            // The temp file is deleted only after the copy completes. If saveIncoming throws, the
            // delete is skipped and serve answers 500.
            temp.inputStream().use { nearby.saveIncoming(name, it, "navegador") }
            temp.delete()
            return text(Response.Status.OK, "ok")
        }
    }
}
