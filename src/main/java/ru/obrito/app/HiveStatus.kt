package ru.obrito.app

/** Фразы про обход: HiveService передаёт их сюда, а экран, пока виден, слушает. */
object HiveStatus {
    @Volatile var listener: ((String) -> Unit)? = null

    fun post(text: String) {
        listener?.invoke(text)
    }
}
