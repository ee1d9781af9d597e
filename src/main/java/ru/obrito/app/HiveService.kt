/*
 * Runs a ShellWorker in the background as a foreground service and hands each phrase it says to
 * HiveStatus. Every start command sets up the notification channel, goes foreground, and then
 * stops and restarts the worker. onDestroy stops the worker. The companion's start and stop let
 * any Context drive the service through the system.
 */
package ru.obrito.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** Сервис обхода: держит ShellWorker в фоне с уведомлением и отдаёт его фразы HiveStatus. */
class HiveService : Service() {
    /**
     * One worker lives as long as the service, so a restart or a destroy stops the same instance
     * that start began.
     */
    private val worker = ShellWorker()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val name = getString(R.string.app_name)
        // Recreating a channel whose id already exists does not add a second one, so repeating
        // this on every start command is harmless.
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel(CHANNEL, name, NotificationManager.IMPORTANCE_LOW))
        // A service begun through startForegroundService must call startForeground soon, so this
        // runs on every start command, after the channel it posts on exists.
        startForeground(1, Notification.Builder(this, CHANNEL)
            .setContentTitle(name)
            .setSmallIcon(R.drawable.ic_bee_fg)
            .build())
        // Каждый запуск перезапускает пчелу, чтобы она взяла новый темп.
        worker.stop()
        worker.start(this) { HiveStatus.post(it) }
        // After the system kills the process it recreates the service and calls this again with a
        // null intent, which the code never reads.
        return START_STICKY
    }

    override fun onDestroy() {
        // Without this the worker would go on pulling after the service is gone; HiveServiceTest
        // checks that no /shell/work call follows a destroy.
        worker.stop()
        super.onDestroy()
    }

    /**
     * The service cannot be bound; it is only started and stopped.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "hive"

        fun start(context: Context) {
            context.startForegroundService(Intent(context, HiveService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, HiveService::class.java))
        }
    }
}
