package com.galvinix.calls.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Background worker that runs [Sweeper.sweep].
 */
class ProcessCallWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    companion object {
        const val KEY_CALL_ENDED_MS = "call_ended_ms"
    }

    override fun doWork(): Result {
        // Retry when the sweep asks for it, up to five attempts.
        return if (Sweeper.sweep(applicationContext, "worker", runAttemptCount) && runAttemptCount < 5) {
            Result.retry()
        } else {
            Result.success()
        }
    }
}
