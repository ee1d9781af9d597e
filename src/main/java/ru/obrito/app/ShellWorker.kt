/*
 * Runs a background loop that asks a hive server for page URLs, fetches each page, pulls out its
 * title, text and same-host links, and posts the results back as JSON. start launches one thread
 * tied to a generation number, and stop clears running and bumps that number so the old thread
 * ends at its next check. Each round runs under a partial wake lock, and the hive's reply sets the
 * pause before the next round, which ends early if the pace preference changes. The device ID and
 * pace come from the "pchela" shared preferences and go out as headers on both hive requests.
 */
package ru.obrito.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.PowerManager
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

// Рабочая пчела: берёт у улья список страниц, читает их и отдаёт улью.
class ShellWorker {

    /**
     * The loop thread reads this flag while start and stop write it from other threads, hence
     * Volatile.
     */
    @Volatile private var running = false
    /**
     * Each start and stop increments this, so a loop whose captured number no longer matches exits
     * even if a later start set running back to true.
     */
    private val generation = AtomicInteger(0)

    fun start(context: Context, onStatus: (String) -> Unit) {
        if (running) return
        val mine = generation.incrementAndGet()
        running = true
        val app = context.applicationContext
        thread(name = "pchela-shell", start = true) {
            // Example: start gets generation 1, stop raises it to 2, a new start gets 3; the first
            // thread sees 3 != 1 and ends while the new one runs.
            while (running && generation.get() == mine) {
                val wait: Int
                if (!online(app)) {
                    onStatus("Нет сети. Обход подождёт.")
                    // An offline round does not contact the hive and retries after 30 seconds.
                    wait = 30
                } else {
                    val result = pull(app)
                    onStatus(result.status())
                    wait = result.pause
                }
                // The pace at the start of the pause is kept so that changing the setting ends the
                // sleep early and the next request carries the new pace.
                val wishAtRest = paceWish(app)
                var waited = 0
                // Sleeping in one-second steps lets stop, a restart or a pace change cut the pause
                // short within about a second.
                while (running && generation.get() == mine && waited < wait) {
                    if (paceWish(app) != wishAtRest) break
                    Thread.sleep(1000)
                    waited++
                }
            }
        }
    }

    fun stop() {
        running = false
        generation.incrementAndGet()
    }

    /**
     * given counts pages the hive accepted, pause is seconds until the next round, and kind is
     * "empty", "wait", "closed" or "down" when nothing was given, or empty after success.
     */
    private class Pull(val given: Int, val pause: Int, val wish: String, val kind: String) {
        fun status(): String {
            val mode = when (wish) {
                "fast" -> "Быстрее"
                "server" -> "Как сервер"
                else -> "Обычный"
            }
            // Pauses under a minute show in seconds, longer ones in whole minutes by integer
            // division, so 150 shows as 2 min.
            val stop = if (pause < 60) "$pause с" else "${pause / 60} мин"
            // A positive count wins over kind; "down" and any other kind fall through to the hive
            // not answering.
            val outcome = when {
                given > 0 -> "улью отдано $given"
                kind == "empty" -> "очередь пуста"
                kind == "wait" -> "улей просит подождать"
                kind == "closed" -> "страницы не открылись"
                else -> "улей не ответил"
            }
            return mode + ": " + outcome + ". Следующий заход через " + stop + "."
        }
    }

    private fun pull(context: Context): Pull {
        // Частичный WakeLock на время захода, не дольше 60 с.
        val power = context.getSystemService(PowerManager::class.java)
        val lock = power?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pchela:crawl")
        // The 60-second timeout frees the lock by itself if a round runs longer; the isHeld check
        // in finally avoids releasing an expired lock, which the platform rejects with an
        // exception.
        lock?.acquire(60_000)
        try {
            return pullAwake(context)
        } finally {
            if (lock != null && lock.isHeld) lock.release()
        }
    }

    private fun pullAwake(context: Context): Pull {
        // The ID and pace are read once per round and used for both hive requests.
        val id = shellId(context)
        val wish = paceWish(context)

        // 1. Получаем работу у улья.
        val work = open(TrustedNodes.hive() + "/shell/work", id, wish) ?: return Pull(0, 10 * 60, wish, "down")
        val (urls, pause, note) = try {
            if (work.responseCode != 200) return Pull(0, 10 * 60, wish, "down")
            val json = JSONObject(work.inputStream.bufferedReader().readText())
            val array = json.optJSONArray("urls")
            Triple(
                if (array != null) (0 until array.length()).map { array.getString(it) } else emptyList(),
                json.optLong("pause_secs", 600).coerceIn(60L, 3600L).toInt(),
                json.optString("note"),
            )
        } catch (e: Exception) {
            return Pull(0, 10 * 60, wish, "down")
        } finally {
            // The early returns inside try still run finally, so the work connection is closed on
            // every path.
            work.disconnect()
        }
        if (urls.isEmpty()) {
            // With no URLs, a missing or empty note is reported as the hive asking to wait, any
            // other note as an empty queue.
            val kind = if (note == "") "wait" else "empty"
            return Pull(0, pause, wish, kind)
        }
        // 2. Читаем страницы; дальше идут только те, что открылись.
        val pages = JSONArray()
        for (url in urls) {
            // A page that fails, ends on another host or has too little text is skipped; the
            // others are still sent.
            val page = readPage(url) ?: continue
            pages.put(page)
        }
        // If no page could be read, nothing is posted, but the hive's pause is still used.
        if (pages.length() == 0) return Pull(0, pause, wish, "closed")
        // 3. Отдаём прочитанные страницы улью.
        val out = open(TrustedNodes.hive() + "/shell/pages", id, wish) ?: return Pull(0, pause, wish, "down")
        var given = 0
        try {
            out.requestMethod = "POST"
            out.doOutput = true
            out.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            out.outputStream.use { it.write(pages.toString().toByteArray(Charsets.UTF_8)) }
            // Only a 2xx reply counts every page as given; any other status or an exception leaves
            // given at 0, reported as "down".
            if (out.responseCode in 200..299) given = pages.length()
        } catch (e: Exception) {
            // Сбой отправки: ничего не отдано, заход считается неудачным.
        } finally {
            out.disconnect()
        }
        return Pull(given, pause, wish, if (given > 0) "" else "down")
    }

    // Чтение одной страницы: лимит 500 000 байт, редирект на другой хост
    // отбрасывает страницу. Страница, где текста меньше 40 символов,
    // пропускается.
    private fun readPage(url: String): JSONObject? {
        // Errors while creating the connection, such as a malformed URL or a non-HTTP scheme
        // failing the cast, give null.
        val conn = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 15000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "")
            }
        } catch (e: Exception) {
            return null
        }
        try {
            // Reading responseCode sends the request and follows any redirects.
            val code = conn.responseCode
            if (code !in 200..299) return null
            if (hostOf(conn.url.toString()).removePrefix("") != hostOf(url).removePrefix("")) {
                return null
            }
            val bytes = conn.inputStream.use { stream ->
                val buf = ByteArray(8192)
                val out = ByteArrayOutputStream()
                var total = 0
                var n = stream.read(buf)
                // At most 500000 bytes are kept: with total 495000 and n 8192, only 5000 are
                // written, total hits the limit and n is set to -1 without further reads.
                while (n >= 0 && total < 500_000) {
                    val take = minOf(n, 500_000 - total)
                    out.write(buf, 0, take)
                    total += take
                    n = if (total < 500_000) stream.read(buf) else -1
                }
                out.toByteArray()
            }
            val html = decodeHtml(bytes, conn.contentType)
            // Falls back to the host when there is no title tag or it is empty after cleanup.
            val title = titleOf(html).ifEmpty { hostOf(url) }
            val text = textOf(html)
            // Under 40 characters of text after stripping tags, the page is dropped.
            if (text.length < 40) return null
            return JSONObject()
                .put("url", url)
                .put("title", title.take(180))
                .put("host", hostOf(url))
                .put("text", text.take(20_000))
                .put("links", linksOf(html, url))
        } catch (e: Exception) {
            return null
        } finally {
            conn.disconnect()
        }
    }

    // Кодировка страницы: из заголовка, из charset в первых 8 КБ, и лишь потом
    // строгая проба UTF-8 с откатом на windows-1251.
    private fun decodeHtml(bytes: ByteArray, contentType: String?): String {
        // A charset in the header wins; the byte scan is used only when the header has none.
        var label = charsetOf(contentType) ?: metaCharset(bytes)
        if (label != null) {
            // Labels are matched by substring, so "cp1251" becomes windows-1251; other labels pass
            // to Charset.forName unchanged.
            label = when {
                label.contains("1251") -> "windows-1251"
                label.contains("koi8") -> "KOI8-R"
                label.contains("utf") -> "UTF-8"
                else -> label
            }
            // An unknown or unsupported label falls back to lenient UTF-8, which replaces bad
            // bytes.
            return try {
                String(bytes, Charset.forName(label))
            } catch (e: Exception) {
                String(bytes, Charsets.UTF_8)
            }
        }
        // The strict decoder throws on any invalid UTF-8 sequence, so such bytes are decoded as
        // windows-1251 instead.
        return try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: Exception) {
            try {
                String(bytes, Charset.forName("windows-1251"))
            } catch (e2: Exception) {
                String(bytes, Charsets.UTF_8)
            }
        }
    }

    private fun charsetOf(contentType: String?): String? {
        val v = contentType?.lowercase() ?: return null
        val idx = v.indexOf("charset=")
        if (idx < 0) return null
        // Example: "text/html; charset=\"Windows-1251\"" is lowercased, cut after "charset=" up to
        // ';' and stripped of quotes to "windows-1251"; an empty value gives null.
        return v.substring(idx + 8).substringBefore(';').trim().trim('"', '\'').ifEmpty { null }
    }

    private fun metaCharset(bytes: ByteArray): String? {
        // ISO-8859-1 maps each byte to one char, so the ASCII markup in the first 8192 bytes can
        // be searched whatever the real encoding; the first "charset=" anywhere there is used.
        val head = String(bytes, 0, minOf(bytes.size, 8192), Charsets.ISO_8859_1).lowercase()
        val idx = head.indexOf("charset=")
        if (idx < 0) return null
        // After an optional quote, only letters, digits, '-' and '_' are taken, so charset="utf-8"
        // yields "utf-8".
        return head.substring(idx + 8).trimStart('"', '\'')
            .takeWhile { it.isLetterOrDigit() || it == '-' || it == '_' }
            .ifEmpty { null }
    }

    // Ссылки страницы в пределах её же хоста, не больше 20.
    private fun linksOf(html: String, page: String): JSONArray {
        val host = hostOf(page).removePrefix("")
        val out = JSONArray()
        // Only quoted href values match; unquoted ones are not collected.
        val pattern = Regex("(?i)href\\s*=\\s*['\"]([^'\"]+)['\"]")
        for (match in pattern.findAll(html)) {
            // The limit counts accepted links only; rejected matches do not use up the 20.
            if (out.length() >= 20) break
            val link = absoluteLink(page, match.groupValues[1]) ?: continue
            // Links to any other host, subdomains included, are dropped.
            if (hostOf(link).removePrefix("") != host) continue
            if (!link.startsWith("http://") && !link.startsWith("https://")) continue
            out.put(link)
        }
        return out
    }

    private fun absoluteLink(page: String, raw: String): String? {
        val link = raw.trim()
        // Empty, fragment-only, mailto and javascript links yield null.
        if (link.isEmpty() || link.startsWith("#") || link.startsWith("mailto:") || link.startsWith("javascript:")) return null
        if (link.startsWith("https://") || link.startsWith("http://")) return link
        // The scheme comes from the page URL, defaulting to https when it has no "://".
        val scheme = page.substringBefore("://", "https")
        val host = page.substringAfter("://").substringBefore('/').substringBefore('?')
        if (link.startsWith("//")) return "$scheme:$link"
        if (link.startsWith("/")) return "$scheme://$host$link"
        val path = page.substringBefore('?').substringBefore('#')
        val slash = path.lastIndexOf('/')
        if (slash <= scheme.length + 2) return "$scheme://$host/$link"
        return path.substring(0, slash + 1) + link
    }

    private fun hostOf(url: String): String =
        url.substringAfter("://").substringBefore('/').substringBefore(':').lowercase()

    private fun titleOf(html: String): String {
        // Case-insensitive and dot-matches-newline; the lazy match takes only the first title.
        val found = Regex("(?is)<title[^>]*>(.*?)</title>").find(html) ?: return ""
        return plain(found.groupValues[1])
    }

    // Текст страницы: вырезаем скрипты и стили, остальное чистит plain.
    private fun textOf(html: String): String {
        var s = html
        // Script and style bodies go first because plain strips only tags and would keep their
        // contents as text.
        s = Regex("(?is)<script[^>]*>.*?</script>").replace(s, " ")
        s = Regex("(?is)<style[^>]*>.*?</style>").replace(s, " ")
        return plain(s)
    }

    private fun plain(raw: String): String {
        var s = raw
        // Each tag becomes a space so words on either side do not merge; the next step collapses
        // whitespace runs to one space.
        s = Regex("<[^>]*>").replace(s, " ")
        s = Regex("\\s+").replace(s, " ")
        return s.trim()
    }

    /**
     * Returns an unconnected request, GET by default, which the caller may switch to POST; any
     * exception gives null, which callers treat as the hive being down.
     */
    private fun open(url: String, id: String, wish: String): HttpURLConnection? {
        return try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 20000
                setRequestProperty("User-Agent", "")
                setRequestProperty("X-Shell-Id", id)
                setRequestProperty("X-Shell-Pace", wish)
            }
        } catch (e: Exception) {
            null
        }
    }

    // Темп из настроек: "fast", "server" или "hive" по умолчанию.
    private fun paceWish(context: Context): String =
        when (context.getSharedPreferences("pchela", Context.MODE_PRIVATE).getString("pace", "hive")) {
            "server" -> "server"
            "fast" -> "fast"
            else -> "hive"
        }

    // Идентификатор пчелы из настроек; если он не похож на 32 hex-символа,
    // создаётся новый из SecureRandom и сохраняется.
    private fun shellId(context: Context): String {
        val prefs = context.getSharedPreferences("pchela", Context.MODE_PRIVATE)
        val current = prefs.getString("shell", "") ?: ""
        // Upper- or lower-case hex is accepted; a missing or malformed ID is replaced.
        if (current.length == 32 && current.all { it.isDigit() || (it.lowercaseChar() in 'a'..'f') }) return current
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        // 16 random bytes become 32 lower-case hex characters, which pass the check on later
        // calls.
        val fresh = bytes.joinToString("") { "%02x".format(it) }
        prefs.edit().putString("shell", fresh).apply()
        return fresh
    }

    private fun online(context: Context): Boolean {
        // Any missing service, network or capabilities object counts as offline; only the INTERNET
        // capability is checked.
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val network = manager.activeNetwork ?: return false
        val caps = manager.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
