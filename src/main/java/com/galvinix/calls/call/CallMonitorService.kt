/*
 * Keeps a foreground service alive that turns in-process call-state callbacks into delayed,
 * retried sweeps. onCreate enters the foreground first, then registers one of two observer kinds
 * by API level, then schedules a startup sweep. Every observer callback goes through handleState,
 * which compares against lastState to spot the end of a call. Sweeps run on a supervised IO scope,
 * so one failing coroutine does not cancel the others. onDestroy unregisters the observer before
 * cancelling that scope, which also drops sweeps still waiting in a delay.
 */
package com.galvinix.calls.call

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.galvinix.calls.R
import com.galvinix.calls.data.Diag
import com.galvinix.calls.ui.MainActivity
import com.galvinix.calls.work.Sweeper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the process alive and observes call-state changes in-process.
 * When a call ends it dismisses the lead popup and runs [Sweeper.sweep] with retries; it also
 * runs a sweep shortly after the service starts.
 */
class CallMonitorService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Call-state registration: TelephonyCallback on API 31+, PhoneStateListener below that.
    private var telephonyManager: TelephonyManager? = null
    private var telephonyCallback: TelephonyCallback? = null
    private var listenerLegacy: PhoneStateListener? = null
    /**
     * Starts at IDLE, so an IDLE report that arrives before any RINGING or OFFHOOK is not treated
     * as a call end.
     */
    private var lastState: Int = TelephonyManager.CALL_STATE_IDLE

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
        val notif = buildNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Done in onCreate because a service launched through startForegroundService must
            // enter the foreground shortly after starting, or the system stops it.
            ServiceCompat.startForeground(this, NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIF_ID, notif)
        }
        registerCallStateObserver()
        Diag.log(this, "service", "monitor started")
        scope.launch {
            delay(3_000)
            runSweepWithRetries("service-start")
        }
    }

    /**
     * Sticky, so after the system kills the process the service is recreated and onCreate runs
     * again, re-registering the observer and scheduling another startup sweep.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        unregisterCallStateObserver()
        scope.cancel()
        Diag.log(this, "service", "monitor stopped")
        super.onDestroy()
    }

    /**
     * Without the permission the service still stays in the foreground but never sees call ends,
     * and telephonyManager stays null, so unregisterCallStateObserver returns early.
     */
    private fun registerCallStateObserver() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            Diag.log(this, "service", "no READ_PHONE_STATE — observer not registered")
            return
        }
        val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager = tm
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            telephonyCallback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                override fun onCallStateChanged(state: Int) = handleState(state)
            }.also {
                // Callbacks are delivered on the main thread here, and the legacy listener
                // delivers on the looper of the thread that created it in onCreate, so lastState
                // is only used from that thread.
                tm.registerTelephonyCallback(mainExecutor, it)
            }
        } else {
            @Suppress("DEPRECATION")
            listenerLegacy = object : PhoneStateListener() {
                @Deprecated("Deprecated in Java")
                override fun onCallStateChanged(state: Int, incomingNumber: String?) =
                    handleState(state)
            }
            @Suppress("DEPRECATION")
            tm.listen(listenerLegacy, PhoneStateListener.LISTEN_CALL_STATE)
        }
    }

    private fun unregisterCallStateObserver() {
        val tm = telephonyManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            telephonyCallback?.let { tm.unregisterTelephonyCallback(it) }
        } else {
            @Suppress("DEPRECATION")
            listenerLegacy?.let { tm.listen(it, PhoneStateListener.LISTEN_NONE) }
        }
    }

    private fun handleState(state: Int) {
        val name = when (state) {
            TelephonyManager.CALL_STATE_RINGING -> "RINGING"
            TelephonyManager.CALL_STATE_OFFHOOK -> "OFFHOOK"
            else -> "IDLE"
        }
        Diag.log(this, "service", "in-process state=$name")
        // Only a change into IDLE counts as a call end. For example, RINGING, OFFHOOK, IDLE
        // triggers one sweep on the final IDLE, and a repeated IDLE after that triggers nothing.
        if (state == TelephonyManager.CALL_STATE_IDLE &&
            lastState != TelephonyManager.CALL_STATE_IDLE
        ) {
            // Call just ended.
            LeadPopup.dismiss(applicationContext)
            // Each call end launches its own coroutine, so two calls ending close together can
            // each run a retry sequence at the same time.
            scope.launch {
                delay(5_000)
                runSweepWithRetries("call-end")
            }
        }
        lastState = state
    }

    // Runs the sweep up to 4 times while it asks for a retry, waiting longer before each attempt.
    private suspend fun runSweepWithRetries(trigger: String) {
        // Sweeper.sweep returning true requests another attempt. The waits after attempts 0, 1, 2
        // and 3 are 10, 20, 30 and 40 seconds, and the loop stops once four attempts have run.
        for (attempt in 0 until 4) {
            val retry = try {
                Sweeper.sweep(applicationContext, trigger, attempt)
            } catch (e: Exception) {
                Diag.log(applicationContext, "service", "sweep crashed: ${e.message}")
                false
            }
            if (!retry) return
            delay((attempt + 1) * 10_000L)
        }
    }

    private fun createChannel() {
        val ch = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.service_channel_name),
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            description = getString(R.string.service_channel_desc)
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
    }

    private fun buildNotification(): Notification {
        // Tapping the ongoing notification opens MainActivity.
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle(getString(R.string.service_notif_title))
            .setContentText(getString(R.string.service_notif_text))
            .setOngoing(true)
            .setContentIntent(openApp)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "monitor"
        private const val NOTIF_ID = 7001

        /**
         * Start failures, such as the system refusing a foreground-service start from the
         * background, are logged and swallowed, so callers such as the broadcast receiver never
         * see an exception.
         */
        fun ensureRunning(ctx: Context) {
            try {
                ContextCompat.startForegroundService(
                    ctx, Intent(ctx, CallMonitorService::class.java)
                )
            } catch (e: Exception) {
                Diag.log(ctx, "service", "start blocked: ${e.message}")
            }
        }
    }
}
