package ru.obrito.app

/**
 * Адреса узлов, с которых приложение берёт поиск, и версия этой сборки.
 */
object TrustedNodes {
    /** Известные узлы. */
    val hives = listOf("https://203.0.113.10")

    /** Узел из настройки ru.obrito.app.hive, если она задана, иначе первый из списка. */
    fun hive(): String = System.getProperty("ru.obrito.app.hive") ?: hives.first()

    /** Версия этой сборки. */
    const val VERSION = "0.1.11"
}
