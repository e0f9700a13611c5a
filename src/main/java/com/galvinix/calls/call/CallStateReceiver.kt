package com.galvinix.calls.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.galvinix.calls.data.Diag
import com.galvinix.calls.work.ProcessCallWorker
import java.util.concurrent.TimeUnit

/**
 * Handles PHONE_STATE broadcasts: keeps [CallMonitorService] running, shows the lead popup on
 * RINGING, switches it to in-call mode on OFFHOOK, and on IDLE dismisses it, clears the cached
 * lead and enqueues the processing pipeline.
 */
class CallStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
        val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        Diag.log(
            context, "call",
            "state=$state number=${if (number.isNullOrBlank()) "-" else "present"}"
        )

        // Make sure the monitor foreground service is running.
        CallMonitorService.ensureRunning(context)

        when (state) {
            TelephonyManager.EXTRA_STATE_RINGING -> {
                // Suppress duplicate popups for the same number while its ring state gets
                // re-broadcast.
                if (!number.isNullOrBlank() && number != lastShownNumber) {
                    lastShownNumber = number
                    LeadPopup.showRing(context.applicationContext, number)
                }
            }
            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                // Switch the popup to its in-call mode.
                LeadPopup.showOverlayDuringCall(context.applicationContext)
            }
            TelephonyManager.EXTRA_STATE_IDLE -> {
                // Resetting on IDLE lets the same number show a popup again on its next call.
                lastShownNumber = null
                // Also dismissed by the monitor service on its own IDLE transition; done here
                // too in case that one was missed.
                LeadPopup.dismiss(context.applicationContext)
                // Drop the cached lead for the call that just ended.
                LeadRepo.clear()
                // Every IDLE broadcast enqueues a new, non-unique request, so repeated IDLE
                // broadcasts queue several pipeline runs.
                enqueuePipeline(context, System.currentTimeMillis())
            }
        }
    }

    private fun enqueuePipeline(context: Context, callEndedMs: Long) {
        // call_ended_ms is the time the broadcast was handled, not the telephony event time.
        val request = OneTimeWorkRequestBuilder<ProcessCallWorker>()
            .setInputData(workDataOf(ProcessCallWorker.KEY_CALL_ENDED_MS to callEndedMs))
            // Short delay before the first sweep.
            .setInitialDelay(6, TimeUnit.SECONDS)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            // Retry with exponential backoff when the worker asks for it.
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context).enqueue(request)
        Diag.log(context, "call", "pipeline sweep enqueued")
    }

    companion object {
        // Shared across receiver instances within the process; prevents showing the same
        // number twice when RINGING is re-broadcast.
        private var lastShownNumber: String? = null
    }
}
