package ru.obrito.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

/** A hive for the tests: a local HTTP server that answers what a test sets and keeps what it got. */
class TestHive : AutoCloseable {
    class Call(val path: String, val headers: Headers, val body: String)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val answers = ConcurrentHashMap<String, Triple<Int, ByteArray, Array<out Pair<String, String>>>>()
    val calls = LinkedBlockingQueue<Call>()
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            calls.put(Call(path, exchange.requestHeaders, exchange.requestBody.readBytes().toString(Charsets.UTF_8)))
            val (code, body, headers) = answers[path] ?: Triple(404, ByteArray(0), emptyArray())
            headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("ru.obrito.app.hive", url)
    }

    fun answer(path: String, body: ByteArray, code: Int = 200, vararg headers: Pair<String, String>) {
        answers[path] = Triple(code, body, headers)
    }

    fun answer(path: String, body: String, code: Int = 200) = answer(path, body.toByteArray(), code)

    /** The next call that matches, skipping the others. */
    fun next(match: (Call) -> Boolean): Call {
        while (true) {
            val call = calls.poll(20, TimeUnit.SECONDS) ?: throw AssertionError("the hive got no such call")
            if (match(call)) return call
        }
    }

    override fun close() = server.stop(0)
}

/** Gives the device's active network the INTERNET capability, as a phone on line has. */
fun giveInternet(context: Context) {
    val manager = context.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, caps)
}

/** Runs the main looper until [done] holds. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    assertTrue(done())
}

/** MainActivity as tapping its icon starts it, once its update check has shown a screen. */
fun launch(controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()): MainActivity {
    val activity = controller.get()
    idleUntil { child<View>(activity, 3).visibility == View.VISIBLE || child<View>(activity, 4).visibility == View.VISIBLE }
    return activity
}

/** The screen's parts in their order: pace, status, «К поиску», the WebView, the update screen. */
@Suppress("UNCHECKED_CAST")
fun <T : View> child(activity: MainActivity, index: Int): T =
    (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(index) as T
