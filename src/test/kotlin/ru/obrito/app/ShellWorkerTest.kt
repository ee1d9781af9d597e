/*
 * Tests one pull of ShellWorker against TestHive: the worker asks /shell/work for URLs, fetches
 * the pages, posts the cleaned pages to /shell/pages and says a phrase. pull() runs a fresh worker
 * until its first phrase and then stops it. posted() reads the JSON array of the next post. The
 * phrases' minutes come from the pause that work() sets.
 */
package ru.obrito.app

import java.nio.charset.Charset
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShellWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val hive = TestHive()

    @After fun close() = hive.close()

    init {
        // Every test answers the page posts, so posting never fails.
        hive.answer("/shell/pages", "{}")
    }

    /**
     * A pause of 120 seconds shows as "2 мин" in the phrases. An empty url list together with a
     * note is how a test stands for an empty queue.
     */
    private fun work(vararg urls: String, note: String = "") =
        hive.answer("/shell/work", JSONObject().put("urls", JSONArray(urls)).put("pause_secs", 120).put("note", note).toString())

    /** One pull of ShellWorker.start, as HiveService runs it, and the phrase that it says. */
    private fun pull(): String {
        // The worker speaks on its own thread, and the queue hands each phrase to the test thread.
        val phrases = LinkedBlockingQueue<String>()
        val worker = ShellWorker()
        worker.start(app) { phrases.put(it) }
        try {
            // If no phrase comes within 30 seconds, poll gives null and the !! fails the test.
            return phrases.poll(30, TimeUnit.SECONDS)!!
        } finally {
            // Stopping even on failure keeps a worker from pulling on into the next test.
            worker.stop()
        }
    }

    private fun posted() = JSONArray(hive.next { it.path == "/shell/pages" }.body)

    @Test fun crawlGivesCleanPagesToTheHive() {
        giveInternet(app)
        val links = (1..30).joinToString("") { "<a href=\"/p$it\">$it</a>" }
        // The page exercises the cleaning: spaces and line breaks in the title collapse, style and
        // script content drop out, and tags are stripped.
        hive.answer("/page", "<html><head><title> Улей  и\nсоты </title><style>p { color: red }</style></head>" +
            "<body><script>var x = 1;</script><p>Пчёлы <b>строят</b>\n\n соты из воска.</p>" +
            "<a href='https://other.example/x'>чужая</a>$links</body></html>")
        work("${hive.url}/page")
        assertEquals("Обычный: улью отдано 1. Следующий заход через 2 мин.", pull())
        val work = hive.next { it.path == "/shell/work" }
        val page = posted().getJSONObject(0)
        assertEquals("${hive.url}/page", page.getString("url"))
        assertEquals("Улей и соты", page.getString("title"))
        assertEquals("127.0.0.1", page.getString("host"))
        // The text starts with the title. The foreign link's words stay in it.
        assertEquals("Улей и соты Пчёлы строят соты из воска. чужая " + (1..30).joinToString(" "), page.getString("text"))
        val sent = page.getJSONArray("links")
        // The foreign link itself is not sent. The 30 local links, made absolute, are cut to the
        // first 20.
        assertEquals((1..20).map { "${hive.url}/p$it" }, (0 until sent.length()).map { sent.getString(it) })
        val id = work.headers.getFirst("X-Shell-Id")
        assertTrue(id, id.matches(Regex("[0-9a-f]{32}")))
        assertEquals("hive", work.headers.getFirst("X-Shell-Pace"))
        // A second, separate worker sends the same X-Shell-Id, so the id outlives a single
        // ShellWorker.
        work()
        pull()
        assertEquals(id, hive.next { it.path == "/shell/work" }.headers.getFirst("X-Shell-Id"))
    }

    @Test fun pagesOverTheLimitsAreCutOrDropped() {
        giveInternet(app)
        // The title stands past 500 000 bytes, so a page cut there has none and takes its host's name.
        hive.answer("/big", "<p>" + "bee ".repeat(125_000) + "<title>Late</title>")
        // The redirect points to the same server under the name localhost.
        hive.answer("/away", ByteArray(0), 302, "Location" to "http://localhost:${hive.url.substringAfterLast(':')}/big")
        hive.answer("/short", "<p>Мало текста.</p>")
        // Of the five entries, the ftp URL, the bare word, the redirected page and the page with
        // little text are all dropped, leaving only /big.
        work("ftp://127.0.0.1/x", "bee", "${hive.url}/big", "${hive.url}/away", "${hive.url}/short")
        assertEquals("Обычный: улью отдано 1. Следующий заход через 2 мин.", pull())
        val pages = posted()
        assertEquals(1, pages.length())
        assertEquals("127.0.0.1", pages.getJSONObject(0).getString("title"))
    }

    @Test fun pagesDecodeByTheirCharset() {
        giveInternet(app)
        val text = "Пчёлы летают над лугом и приносят в улей нектар."
        hive.answer("/koi8", "<meta charset=\"koi8-r\"><p>$text</p>".toByteArray(Charset.forName("KOI8-R")))
        // This page declares no charset at all, yet it must decode to the same text as the KOI8-R
        // page.
        hive.answer("/cp1251", "<p>$text</p>".toByteArray(Charset.forName("windows-1251")))
        work("${hive.url}/koi8", "${hive.url}/cp1251")
        pull()
        val pages = posted()
        assertEquals(listOf(text, text), (0 until pages.length()).map { pages.getJSONObject(it).getString("text") })
    }

    @Test fun phrasesTellWhatCameOfThePull() {
        // The network has no INTERNET capability yet, so the worker does not pull.
        assertEquals("Нет сети. Обход подождёт.", pull())
        giveInternet(app)
        // No URLs with a note reads as an empty queue. No URLs and no note reads as the hive
        // asking to wait.
        work(note = "всё обойдено")
        assertEquals("Обычный: очередь пуста. Следующий заход через 2 мин.", pull())
        work()
        assertEquals("Обычный: улей просит подождать. Следующий заход через 2 мин.", pull())
        // A 500 and a refused connection both count as no answer. The next pull is then 10 minutes
        // away, not the 2 of a normal answer.
        hive.answer("/shell/work", "{}", 500)
        assertEquals("Обычный: улей не ответил. Следующий заход через 10 мин.", pull())
        System.setProperty("ru.obrito.app.hive", "http://127.0.0.1:1")
        assertEquals("Обычный: улей не ответил. Следующий заход через 10 мин.", pull())
    }
}
