/*
 * Runs a foreground service that keeps the temi robot turning left and right by random angles
 * until it is told to stop. A start intent posts an ongoing notification and launches a single
 * coroutine loop. The stop action, sent by stop() or the notification button, cancels that loop,
 * halts movement and ends the service. TwisterStateHolder's flag is set when the loop starts and
 * cleared when it stops.
 */
package com.example.temicontrol

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.robotemi.sdk.Robot
import kotlin.math.abs
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TwisterService : Service() {
    /**
     * SupervisorJob keeps a failed child from cancelling the scope, and Main.immediate runs the
     * loop on the main thread, where twistJob is also read and written.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var twistJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopTwisting()
                stopSelf()
            }
            else -> {
                // Every non-stop start posts the notification, including a restart with a null
                // intent, as a service started through startForegroundService requires.
                startForeground(NOTIFICATION_ID, buildNotification())
                startTwistingLoopIfNeeded()
            }
        }
        // START_STICKY lets the system recreate the service after it is killed; the null intent it
        // then delivers takes the start branch.
        return START_STICKY
    }

    override fun onDestroy() {
        stopTwisting()
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startTwistingLoopIfNeeded() {
        // Repeated start commands keep the existing loop rather than launching a second one.
        if (twistJob?.isActive == true) return
        TwisterStateHolder.setRunning(true)
        twistJob = serviceScope.launch {
            val robot = Robot.getInstance()
            while (isActive) {
                // Until the robot reports ready, it polls once a second instead of sending turns.
                if (!robot.isReady) {
                    delay(1_000L)
                    continue
                }

                // The magnitude lies in 25..180 inclusive; the +1 is needed because nextInt's
                // upper bound is exclusive.
                val degrees = Random.nextInt(MIN_TWIST_DEGREES, MAX_TWIST_DEGREES + 1)
                // A coin flip picks the direction, so 90 becomes -90 half the time.
                val signedDegrees = if (Random.nextBoolean()) degrees else -degrees
                // An exception from the SDK is swallowed so that one failed turn does not end the
                // loop.
                runCatching { robot.turnBy(signedDegrees, TWIST_SPEED) }
                delay(estimateTurnDurationMillis(signedDegrees))
            }
        }
    }

    /**
     * If no loop is running, this still clears the flag and asks the robot to stop moving.
     */
    private fun stopTwisting() {
        twistJob?.cancel()
        twistJob = null
        TwisterStateHolder.setRunning(false)
        runCatching { Robot.getInstance().stopMovement() }
    }

    private fun buildNotification(): Notification {
        // The distinct request codes 0 and 1 keep the stop and launch PendingIntents from
        // replacing each other.
        val stopIntent = PendingIntent.getService(
            this,
            0,
            Intent(this, TwisterService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val launchIntent = PendingIntent.getActivity(
            this,
            1,
            Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Twister active")
            .setContentText("temi is continuously turning until you press Stop Twist.")
            .setOngoing(true)
            .setContentIntent(launchIntent)
            .addAction(0, "Stop Twist", stopIntent)
            .build()
    }

    /**
     * It is called from onCreate, so the channel exists before startForeground posts to it.
     */
    private fun createNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Twister",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Keeps temi twisting while the app is in the background."
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Allows twice the time at 90 degrees per second, plus 400 ms. For example, 180 degrees gives
     * 2 × 2000 + 400 = 4400 ms, and 25 degrees gives 955 ms.
     */
    private fun estimateTurnDurationMillis(degrees: Int): Long {
        val baselineDegreesPerSecond = 90f
        val seconds = abs(degrees) / baselineDegreesPerSecond
        return (seconds * 2_000f).toLong() + 400L
    }

    companion object {
        private const val ACTION_STOP = "com.example.temicontrol.action.STOP_TWIST"
        private const val CHANNEL_ID = "twister_service"
        private const val NOTIFICATION_ID = 1001
        private const val MIN_TWIST_DEGREES = 25
        private const val MAX_TWIST_DEGREES = 180
        private const val TWIST_SPEED = 0.7f

        /**
         * The service must call startForeground soon after this, which onStartCommand does.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, TwisterService::class.java)
            )
        }

        /**
         * The stop is routed through onStartCommand, which cancels the loop and halts the robot
         * before it calls stopSelf.
         */
        fun stop(context: Context) {
            context.startService(
                Intent(context, TwisterService::class.java).setAction(ACTION_STOP)
            )
        }
    }
}
