package ru.obrito.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.Executors

/**
 * Тонкая обёртка: открывает страницу поиска с узла в WebView. Сам экран показывает
 * только тумблер темпа, строку состояния и экран обновления.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var web: WebView
    private lateinit var status: TextView
    private lateinit var backToSearch: Button
    private lateinit var gate: LinearLayout
    /**
     * A single worker thread runs the version check and the update downloads one after another,
     * off the UI thread.
     */
    private val pool = Executors.newSingleThreadExecutor()

    // Запрос геолокации от страницы ждёт ответа на запрос прав ОС; здесь хранится, кому ответить.
    private var geoCallback: GeolocationPermissions.Callback? = null
    private var geoOrigin: String? = null

    /** Открывается ли сейчас страница; пока да, фраза про обход не перебивает статус. */
    private var opening = false

    /** Стереть ли историю после загрузки страницы — ставится кнопкой «К поиску». */
    private var resetHistory = false

    /** Виден ли сейчас поиск, а не экран обновления. От этого зависит, куда ведёт «Назад». */
    private var searching = false

    /** Последняя фраза про обход от HiveStatus, показывается в строке состояния. */
    private var lastCrawl = "Обход ещё не ходил к улью."

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
        }

        // Тумблер темпа обхода: hive → fast → server → hive.
        val pace = Button(this).apply {
            text = paceLabel()
            setOnClickListener {
                val p = getSharedPreferences("pchela", MODE_PRIVATE)
                // A missing or unknown stored value counts as "hive", so the cycle always restarts
                // at "fast".
                val next = when (p.getString("pace", "hive")) {
                    "hive" -> "fast"
                    "fast" -> "server"
                    else -> "hive"
                }
                p.edit().putString("pace", next).apply()
                text = paceLabel()
                // Перезапуск сервиса, чтобы он взял новый темп.
                HiveService.start(this@MainActivity)
            }
        }

        // Строка состояния над страницей.
        status = TextView(this).apply {
            text = "Проверяю версию приложения"
            setPadding(24, 8, 24, 8)
            textSize = 13f
            maxLines = 3
            setTextColor(Color.parseColor("#4d5156"))
        }

        // Возврат в поиск с любой чужой странички.
        backToSearch = Button(this).apply {
            text = "К поиску"
            visibility = View.GONE
            setOnClickListener { resetHistory = true; web.loadUrl(TrustedNodes.hive()) }
        }

        // Страница поиска. В WebView открываются только http(s); прочие схемы и ссылки
        // на .apk уходят во внешние приложения.
        web = WebView(this).apply {
            visibility = View.GONE
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val uri = request.url ?: return false
                    val scheme = uri.scheme?.lowercase()
                    // A link with no scheme also fails this check and is handed to an external
                    // app.
                    if (scheme != "http" && scheme != "https") {
                        openOutside(uri); return true
                    }
                    val path = uri.path.orEmpty()
                    // The match is case-sensitive and uses only the path, so a query string does
                    // not hide the extension.
                    if (path.endsWith(".apk")) { openOutside(uri); return true }
                    return false
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    opening = true
                    status.text = "Открываю страницу…"
                    placeBack(url)
                }
                override fun onPageFinished(view: WebView?, url: String?) {
                    opening = false
                    status.text = lastCrawl
                    placeBack(url)
                    // History is cleared only after the search page has finished loading, so it
                    // becomes the first entry and "Back" cannot return to the foreign page.
                    if (resetHistory) { resetHistory = false; view?.clearHistory() }
                }
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // Errors in subframes or sub-resources are ignored; only a failed main page
                    // changes the status.
                    if (!request.isForMainFrame) return
                    opening = false
                    status.text = "Страница не открылась. Нажмите «К поиску»."
                }
                // Процесс отрисовки упал — загружаем поиск заново.
                override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                    opening = false
                    status.text = "Экран поиска сбросился, открываю снова."
                    // Returning true tells WebView the crash is handled; without it the whole app
                    // process would be killed. The dead WebView can't be used again: it is removed
                    // and destroyed, and the screen is made anew with a fresh one.
                    (view.parent as ViewGroup).removeView(view)
                    view.destroy()
                    recreate()
                    return true
                }
            }
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            setBackgroundColor(Color.parseColor("#f6f1e7"))
            settings.setGeolocationEnabled(true)
            webChromeClient = object : WebChromeClient() {
                override fun onGeolocationPermissionsShowPrompt(
                    origin: String?, callback: GeolocationPermissions.Callback
                ) {
                    // Местоположение получает только страница поиска с узла, а не открытые из выдачи сайты.
                    if (origin == null || !isHive(Uri.parse(origin))) {
                        // The permission is refused and not retained, so the page is asked again
                        // next time.
                        callback.invoke(origin, false, false); return
                    }
                    val fine = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                        android.content.pm.PackageManager.PERMISSION_GRANTED
                    val coarse = checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        android.content.pm.PackageManager.PERMISSION_GRANTED
                    // Either permission is enough; retain=false means WebView will ask again on
                    // the next request.
                    if (fine || coarse) { callback.invoke(origin, true, false); return }
                    // Only one pending request is kept; a second prompt before the OS answers
                    // replaces the first, and the first callback is never called.
                    geoOrigin = origin; geoCallback = callback
                    requestPermissions(
                        arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION), 2
                    )
                }
            }
            // A height of 0 with weight 1 lets the view fill the space left under the buttons. The
            // gate uses the same layout, and only one of the two is visible at a time.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
            )
        }

        // Экран обновления; виден вместо страницы, когда вышла новая версия.
        gate = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            visibility = View.GONE
            setPadding(48, 80, 48, 48)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
            )
        }

        layout.addView(pace)
        layout.addView(status)
        layout.addView(backToSearch)
        layout.addView(web)
        layout.addView(gate)
        setContentView(layout)

        // «Назад» листает историю страницы, пока виден поиск, иначе закрывает экран.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // While the update screen is shown, "Back" always closes the activity, even if the
                // WebView has history.
                if (searching && web.canGoBack()) web.goBack() else finish()
            }
        })

        // Сперва спрашиваем, не вышла ли новая сборка.
        pool.execute {
            // Если проверка не удалась, открываем поиск.
            val version = try { UpdateGate.newer() } catch (_: Exception) { null }
            // Any exception or a null result opens search, so a network failure never blocks the
            // app behind the update screen.
            runOnUiThread { if (version == null) showSearch() else showGate(version) }
        }
    }

    // Подпись тумблера по сохранённому темпу.
    private fun paceLabel(): String {
        val mode = getSharedPreferences("pchela", MODE_PRIVATE).getString("pace", "hive")
        return when (mode) {
            "fast" -> "Темп: быстрее"
            "server" -> "Темп: как сервер"
            else -> "Темп: обычный"
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 1 is the notification request. The battery prompt follows whatever the answer was,
        // so the two system dialogs do not overlap.
        if (requestCode == 1) { askBattery(); return }
        if (requestCode != 2) return
        // Fine or coarse access is enough; if the result arrays are empty, this counts as a
        // refusal.
        val granted = grantResults.any { it == android.content.pm.PackageManager.PERMISSION_GRANTED }
        geoCallback?.invoke(geoOrigin, granted, false)
        // Cleared so a later unrelated result cannot answer an old page request twice.
        geoCallback = null; geoOrigin = null
    }

    // Пока экран виден, строка состояния получает фразы про обход от HiveStatus.
    override fun onStart() {
        super.onStart()
        // Setting the listener replaces any previous one. Updates arrive on other threads, so they
        // are moved to the UI thread.
        HiveStatus.listener = { text ->
            runOnUiThread {
                lastCrawl = text
                // Запоминаем всегда; показываем, только когда виден поиск и страница не грузится.
                if (searching && !opening) status.text = text
            }
        }
    }

    override fun onStop() {
        // Cleared before the activity stops, so HiveStatus holds no reference to a hidden screen.
        HiveStatus.listener = null
        super.onStop()
    }

    override fun onDestroy() {
        // The worker thread ends once the work already given to it is done.
        pool.shutdown()
        super.onDestroy()
    }

    /** Показывает страницу поиска и запускает сервис обхода. */
    private fun showSearch() {
        searching = true
        gate.visibility = View.GONE
        status.visibility = View.VISIBLE
        status.text = lastCrawl
        backToSearch.visibility = View.GONE
        web.visibility = View.VISIBLE
        web.loadUrl(TrustedNodes.hive())
        // Уведомления и исключение из экономии батареи спрашиваются при открытии поиска.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
        } else askBattery()
        // The service is started every time search opens, including after an update check that
        // failed.
        HiveService.start(this)
    }

    // Один раз просим исключить приложение из оптимизации батареи, чтобы обход работал в фоне.
    private fun askBattery() {
        val p = getSharedPreferences("pchela", MODE_PRIVATE)
        if (p.getBoolean("battery_asked", false)) return
        val pm = getSystemService(PowerManager::class.java) ?: return
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        // The flag is saved before the settings screen opens, so the user is asked at most once,
        // even if the launch below throws.
        p.edit().putBoolean("battery_asked", true).apply()
        try {
            startActivity(Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName")))
        } catch (_: Exception) {}
    }

    /** Экран обновления вместо поиска; сервис обхода при этом останавливается. */
    private fun showGate(version: String) {
        searching = false
        // The crawl is stopped while an old build is in use, and it restarts only through
        // showSearch.
        HiveService.stop(this)
        backToSearch.visibility = View.GONE
        web.visibility = View.GONE
        gate.visibility = View.VISIBLE
        // Old children are removed first, so a repeated call does not add a second note and
        // button.
        gate.removeAllViews()
        status.visibility = View.VISIBLE
        status.text = "Нужно обновиться"
        val note = TextView(this).apply {
            text = "Вышла версия $version. Поиск откроется после установки."
            textSize = 18f
            setTextColor(Color.parseColor("#202124"))
            setPadding(0, 0, 0, 28)
        }
        val button = Button(this)
        button.text = "Обновить"
        button.setOnClickListener {
            // Disabled so taps during a download do not queue more downloads on the single worker
            // thread.
            button.isEnabled = false
            button.text = "Скачиваю"
            pool.execute {
                val file = UpdateGate.download(this)
                runOnUiThread {
                    button.isEnabled = true
                    button.text = "Обновить"
                    // A failure only updates the note and re-enables the button; the user can
                    // retry any number of times.
                    if (file == null) note.text = "Файл обновления сейчас не скачался. Нажмите ещё раз."
                    else UpdateGate.install(this, file)
                }
            }
        }
        gate.addView(note); gate.addView(button)
    }

    /**
     * The button appears only on search while the page is not on the node host. A null url hides
     * it.
     */
    private fun placeBack(url: String?) {
        backToSearch.visibility =
            if (searching && url != null && !isHive(Uri.parse(url))) View.VISIBLE else View.GONE
    }

    private fun isHive(uri: Uri): Boolean {
        val host = uri.host?.lowercase() ?: return false
        val hiveHost = Uri.parse(TrustedNodes.hive()).host?.lowercase() ?: return false
        return host == hiveHost
    }

    private fun openOutside(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: Exception) {
            // The status line is shown here, because it may be hidden at this point.
            status.visibility = View.VISIBLE
            status.text = "Эта ссылка на телефоне не открылась"
        }
    }
}
