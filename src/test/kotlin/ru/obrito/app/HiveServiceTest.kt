/*
 * Checks HiveService from end to end. MainActivity starts it, it crawls one page served by
 * TestHive, and the result reaches the status line. The pace button then restarts it once for each
 * pace, and after a destroy no pull follows.
 */
package ru.obrito.app

import android.app.Notification
import android.content.Context
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HiveServiceTest {
    @Test fun serviceCrawlsAtTheChosenPace() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("pchela", Context.MODE_PRIVATE)
        giveInternet(app)
        TestHive().use { hive ->
            hive.answer("/app/version", TrustedNodes.VERSION)
            // The pause of 300 seconds becomes the "5 мин" (300 / 60) expected in the status line.
            hive.answer("/shell/work", """{"urls": ["${hive.url}/page"], "pause_secs": 300}""")
            hive.answer("/page", "<title>Соты</title><p>Пчёлы строят соты из воска и носят в них мёд.</p>")
            hive.answer("/shell/pages", "{}")
            val activity = launch()
            // Robolectric only records startForegroundService, so the test builds the service from
            // the intent that launch() caused.
            val service = Robolectric.buildService(HiveService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1)
            val notification = shadowOf(service.get()).lastForegroundNotification
            assertEquals("Поиск", notification.extras.getString(Notification.EXTRA_TITLE))
            // No pace has been picked yet, so the pull carries the default "hive".
            assertEquals("hive", hive.next { it.path == "/shell/work" }.headers.getFirst("X-Shell-Pace"))
            assertTrue(hive.next { it.path == "/shell/pages" }.body.contains("Пчёлы строят соты"))
            val status = child<TextView>(activity, 1)
            idleUntil { status.text == "Обычный: улью отдано 1. Следующий заход через 5 мин." }

            val pace = child<Button>(activity, 0)
            // Each triple holds the button's label, the value stored under "pace" and sent as
            // X-Shell-Pace, and the word that opens the status phrase. One click moves to the next
            // pace, and the third click comes back to "hive".
            val paces = listOf(Triple("быстрее", "fast", "Быстрее"), Triple("как сервер", "server", "Как сервер"),
                Triple("обычный", "hive", "Обычный"))
            for ((label, wish, mode) in paces) {
                pace.performClick()
                assertEquals("Темп: $label", pace.text)
                assertEquals(wish, prefs.getString("pace", null))
                // Each click asks for the service again, so the test delivers that new intent as a
                // second start command.
                service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
                hive.next { it.path == "/shell/work" && it.headers.getFirst("X-Shell-Pace") == wish }
                idleUntil { status.text.startsWith("$mode: улью отдано 1") }
            }

            service.destroy()
            // Clearing the calls leaves only those made after the destroy to count.
            hive.calls.clear()
            // A running worker would pull at once on a new pace.
            prefs.edit().putString("pace", "fast").apply()
            // This gives a worker that is still running time to react to the changed preference
            // before the check below.
            Thread.sleep(2500)
            assertTrue(hive.calls.none { it.path == "/shell/work" })
        }
    }
}
