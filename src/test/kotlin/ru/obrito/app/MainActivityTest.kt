/*
 * Robolectric tests of MainActivity against a TestHive that reports this build's own version by
 * default, so launch() reaches the search WebView. The tests cover keeping the WebView on the
 * hive, handing links that are not pages to other apps, and giving location only to the hive's
 * origin. They also cover the permission requests at first launch and the update screen with its
 * download button.
 */
package ru.obrito.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A version equal to ours means no update screen. Creating TestHive also points the app at
     * this server through the system property.
     */
    private val hive = TestHive().apply { answer("/app/version", TrustedNodes.VERSION) }

    /**
     * Each test gets its own server on a free port, and it is stopped here.
     */
    @After fun close() = hive.close()

    /**
     * A minimal request. mainFrame tells page loads apart from sub-resources, which the error
     * handling treats differently.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun searchPageKeepsToTheHive() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = launch(controller)
        val web = child<WebView>(activity, 3)
        val status = child<TextView>(activity, 1)
        val back = child<Button>(activity, 2)
        val client = web.webViewClient
        assertEquals(hive.url, shadowOf(web).lastLoadedUrl)

        // A page finishing outside the hive shows «К поиску», and clicking it loads hive.url
        // again.
        client.onPageStarted(web, "https://other.example/a", null)
        client.onPageFinished(web, "https://other.example/a")
        assertEquals(View.VISIBLE, back.visibility)
        back.performClick()
        assertEquals(hive.url, shadowOf(web).lastLoadedUrl)
        // History is not cleared on the click, only when the hive page finishes. After the return,
        // Back cannot lead to the foreign page.
        assertFalse(shadowOf(web).wasClearHistoryCalled())
        client.onPageFinished(web, hive.url)
        assertTrue(shadowOf(web).wasClearHistoryCalled())
        assertEquals(View.GONE, back.visibility)

        // With two entries in history, Back goes back inside the WebView and does not finish the
        // activity.
        shadowOf(web).pushEntryToHistory(hive.url)
        shadowOf(web).pushEntryToHistory("https://other.example/b")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)

        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "no host"
        }
        val shown = status.text
        // An error from a sub-resource such as a stylesheet leaves the status as it was; only a
        // main-frame error replaces it.
        client.onReceivedError(web, request("${hive.url}/style.css", mainFrame = false), error)
        assertEquals(shown, status.text)
        client.onReceivedError(web, request(hive.url), error)
        assertEquals("Страница не открылась. Нажмите «К поиску».", status.text)

        // The renderer crash is reported as handled, the WebView is destroyed and the activity is
        // recreated. The new instance loads the hive again.
        assertTrue(client.onRenderProcessGone(web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        assertTrue(shadowOf(web).wasDestroyCalled())
        idleUntil { controller.get() !== activity }
        assertEquals(hive.url, shadowOf(child<WebView>(launch(controller), 3)).lastLoadedUrl)
    }

    @Test fun linksThatAreNotPagesOpenOutside() {
        val activity = launch()
        shadowOf(app).clearNextStartedActivities()
        val web = child<WebView>(activity, 3)
        // A mailto link and a link to an .apk file are both handed to an ACTION_VIEW activity, and
        // the WebView does not load them.
        for (link in listOf("mailto:bee@example.com", "https://example.com/app.apk?v=2")) {
            assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, request(link)))
            val started = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(link, started.dataString)
        }
        // An ordinary web page stays in the WebView, and nothing is started.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(web, request("https://example.com/page")))
        assertNull(shadowOf(app).nextStartedActivity)

        // With this on, startActivity throws when no app can take the intent, and the activity
        // shows a message rather than failing.
        shadowOf(app).checkActivities(true)
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, request("mailto:bee@example.com")))
        assertEquals("Эта ссылка на телефоне не открылась", child<TextView>(activity, 1).text)
    }

    @Test fun onlyTheHiveGetsTheLocation() {
        // Granted, so that no notification request is pending: Android refuses a second one meanwhile.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch()
        val chrome = child<WebView>(activity, 3).webChromeClient!!
        val answers = mutableListOf<Pair<String?, Boolean>>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers += origin to allow }
        val asked = shadowOf(activity).lastRequestedPermission

        // A foreign origin is refused at once, without any permission request.
        chrome.onGeolocationPermissionsShowPrompt("https://other.example", callback)
        assertEquals(listOf("https://other.example" to false), answers)
        assertEquals(asked, shadowOf(activity).lastRequestedPermission)

        // The hive's origin brings a request with code 2 and leaves the callback unanswered until
        // a result arrives.
        chrome.onGeolocationPermissionsShowPrompt(hive.url, callback)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(2, request.requestCode)
        assertEquals(listOf("https://other.example" to false), answers)
        // Between them, the two results leave exactly one answer for the hive, and it allows.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED))
        activity.onRequestPermissionsResult(2, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertEquals(listOf("https://other.example" to false, hive.url to true), answers)

        // Once coarse location is held, the hive is allowed at once, and no new request is made.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt(hive.url, callback)
        assertEquals(hive.url to true, answers[2])
        assertEquals(request, shadowOf(activity).lastRequestedPermission)
    }

    @Test fun searchAsksForNotificationsThenBatteryOnce() {
        // The first launch asks for POST_NOTIFICATIONS with code 1. Robolectric records that as an
        // ACTION_REQUEST_PERMISSIONS activity, and nothing else is started.
        val activity = launch()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).nextStartedActivity.action)
        assertNull(shadowOf(app).nextStartedActivity)
        // Even a denial moves on to asking for the battery optimisation exemption.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)

        // On a later launch with notifications already granted, nothing is started: no permission
        // request and no battery screen.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun updateCheckChoosesTheScreen() {
        // The parts are compared as numbers, so 0.1.12 must read as newer than this build while
        // 0.1.9, with 9 below 12, must not.
        hive.answer("/app/version", "0.1.12")
        val gated = launch()
        val gate = child<LinearLayout>(gated, 4)
        assertEquals(View.VISIBLE, gate.visibility)
        assertEquals(View.GONE, child<WebView>(gated, 3).visibility)
        assertEquals("Вышла версия 0.1.12. Поиск откроется после установки.", (gate.getChildAt(0) as TextView).text)
        // The update screen stops HiveService, so no crawling runs while the build is out of date.
        assertEquals(HiveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // On the update screen, Back finishes the activity.
        gated.onBackPressedDispatcher.onBackPressed()
        assertTrue(gated.isFinishing)

        // The same version, an older one and an unreachable hive (nothing listens on port 1) all
        // lead to the search screen, so a failed check does not block it.
        for (version in listOf(TrustedNodes.VERSION, "0.1.9", null)) {
            if (version == null) System.setProperty("ru.obrito.app.hive", "http://127.0.0.1:1")
            else hive.answer("/app/version", version)
            val activity = launch()
            assertEquals(View.VISIBLE, child<WebView>(activity, 3).visibility)
            assertEquals(View.GONE, child<View>(activity, 4).visibility)
        }
    }

    @Test fun updateButtonDownloadsAndHandsToTheInstaller() {
        hive.answer("/app/version", "0.1.12")
        val gate = child<LinearLayout>(launch(), 4)
        val note = gate.getChildAt(0) as TextView
        val button = gate.getChildAt(1) as Button

        // Nothing answers /app/latest.apk yet, so the server returns 404 and the download gives
        // null. The button is disabled while the download runs and is enabled again with a retry
        // note.
        button.performClick()
        assertFalse(button.isEnabled)
        idleUntil { button.isEnabled }
        assertEquals("Файл обновления сейчас не скачался. Нажмите ещё раз.", note.text)
        assertNull(shadowOf(app).nextStartedActivity)

        hive.answer("/app/latest.apk", "the new build")
        button.performClick()
        idleUntil { button.isEnabled }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("content", started.data!!.scheme)
        assertEquals("application/vnd.android.package-archive", started.type)
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading the content URI returns the served bytes, so the installer gets the file that
        // was downloaded.
        assertEquals("the new build", app.contentResolver.openInputStream(started.data!!)!!.reader().readText())
    }
}
