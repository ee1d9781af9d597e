package ru.obrito.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Plays Android's part when the app is started by hand (start.sh); not part of the test run.
 * Starts MainActivity as a tap on its icon does, runs the main looper, creates HiveService when the
 * app starts it and destroys it when the app stops it, and prints the status line, the part of the
 * screen that shows and each activity that the app starts. Typed lines: `tap WORD` clicks the
 * visible button whose label starts with WORD, `back` presses Back. Ends after -Dseconds=N seconds,
 * or, without them, at the end of its input.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        giveInternet(app)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val typed = LinkedBlockingQueue<String>()
        val ended = AtomicBoolean(false)
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { typed.put(it.trim()) }
            ended.set(true)
        }
        val seconds = System.getProperty("seconds", "0").toLong()
        val end = if (seconds > 0) System.currentTimeMillis() + seconds * 1000 else Long.MAX_VALUE
        var service: ServiceController<HiveService>? = null
        var status = ""
        var part = ""
        while (System.currentTimeMillis() < end && !activity.isFinishing && !(seconds == 0L && ended.get() && typed.isEmpty())) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedService?.let { intent ->
                service = (service ?: Robolectric.buildService(HiveService::class.java, intent).create())
                    .withIntent(intent).startCommand(0, 0)
            }
            if (shadowOf(app).nextStoppedService != null) {
                service?.destroy()
                service = null
            }
            shadowOf(app).nextStartedActivity?.let { println("Запущено: ${it.action} ${it.data ?: ""} ${it.type ?: ""}") }
            val nowStatus = child<TextView>(activity, 1).text.toString()
            if (nowStatus != status) {
                status = nowStatus
                println("Строка: $status")
            }
            val nowPart = part(activity)
            if (nowPart != part) {
                part = nowPart
                println(part)
            }
            when (val line = typed.poll(100, TimeUnit.MILLISECONDS)) {
                null, "" -> {}
                "back" -> activity.onBackPressedDispatcher.onBackPressed()
                else -> buttons(activity.findViewById<View>(android.R.id.content)!!)
                    .firstOrNull { it.isShown && it.text.startsWith(line.removePrefix("tap ")) }
                    ?.performClick() ?: println("Нет такой кнопки: $line")
            }
        }
        service?.destroy()
        activity.finish()
        controller.pause().stop().destroy()
    }

    private fun part(activity: MainActivity): String {
        val web = child<WebView>(activity, 3)
        val gate = child<ViewGroup>(activity, 4)
        return when {
            web.visibility == View.VISIBLE -> "Поиск: ${shadowOf(web).lastLoadedUrl}"
            gate.visibility == View.VISIBLE -> "Обновление: ${(gate.getChildAt(0) as TextView).text} [${(gate.getChildAt(1) as Button).text}]"
            else -> "Экран ждёт проверки версии"
        }
    }

    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }
}
