package ru.obrito.app

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Новая сборка с узла: проверка версии, скачивание и передача установщику. */
object UpdateGate {

    /** Версия новейшей сборки на узле, если она новее этой; части сравниваются как числа. */
    fun newer(): String? {
        val conn = open("/app/version")
        val latest = try { conn.inputStream.bufferedReader().readText().trim() } finally { conn.disconnect() }
        val theirs = latest.split('.').map { it.toInt() }
        val ours = TrustedNodes.VERSION.split('.').map { it.toInt() }
        for (i in 0 until maxOf(theirs.size, ours.size)) {
            val diff = theirs.getOrElse(i) { 0 } - ours.getOrElse(i) { 0 }
            if (diff != 0) return if (diff > 0) latest else null
        }
        return null
    }

    /** Скачивает новейшую сборку в папку, которую открывает res/xml/files; null при любом сбое. */
    fun download(context: Context): File? = try {
        val conn = open("/app/latest.apk")
        try {
            if (conn.responseCode !in 200..299) null
            else File(context.cacheDir, "updates").apply { mkdirs() }.resolve("latest.apk").also { file ->
                conn.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            }
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        null
    }

    /** Отдаёт файл системному установщику через FileProvider. */
    fun install(context: Context, file: File) {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
        context.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    private fun open(path: String) = (URL(TrustedNodes.hive() + path).openConnection() as HttpURLConnection).apply {
        connectTimeout = 8000
        readTimeout = 20000
    }
}
