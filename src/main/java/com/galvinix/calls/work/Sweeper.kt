/*
 * Imports the phone's recent calls as stored CallRecords and moves each eligible one through
 * statuses: PENDING, then PROCESSING, and finally NOT_LEAD, NO_RECORDING, REVIEW, FAILED, or
 * PENDING again for a later try. sweep runs on the caller's thread and reports whether anything is
 * worth retrying. sweepAsync, syncPendingAsync and retryAsync run on one shared IO scope and take
 * the same lock before touching the database, so those writes never interleave. Each call owns one
 * notification id, so its progress notification is replaced in place by its result.
 */
package com.galvinix.calls.work

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CallLog
import androidx.core.content.ContextCompat
import com.galvinix.calls.App
import com.galvinix.calls.R
import com.galvinix.calls.call.RecordingFinder
import com.galvinix.calls.data.CallRecord
import com.galvinix.calls.data.Db
import com.galvinix.calls.data.Diag
import com.galvinix.calls.data.Prefs
import com.galvinix.calls.net.Api
import com.galvinix.calls.ui.ReviewActivity
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The call pipeline: stores the phone's new calls, then looks each one up, finds and uploads its
 * recording and leaves it for review (or pushes it when auto-push is on). Every trigger runs
 * through [sweep]; one lock keeps runs started at once from processing a call twice.
 */
object Sweeper {

    /**
     * How long after a call ended its missing recording (or network) is waited for; the worker's
     * last retry comes after that.
     */
    private const val GIVE_UP_AFTER_MS = 5 * 60 * 1000L
    /**
     * Import reads only call-log entries from the last 24 hours; older entries are never stored,
     * even on the very first sweep.
     */
    private const val CALL_LOG_WINDOW_MS = 24 * 60 * 60 * 1000L

    /**
     * Shared by sweep, the pending sync and retry, so a call is read and written by only one of
     * them at a time.
     */
    private val lock = Any()
    /**
     * With a SupervisorJob, one failing launch does not cancel the others. The scope is never
     * cancelled here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** @return true when a call still waits for something that may come (recording, network). */
    fun sweep(ctx: Context, trigger: String, attempt: Int): Boolean = synchronized(lock) {
        Diag.log(ctx, "sweep", "trigger=$trigger attempt=$attempt")
        // While signed out, nothing is imported and false is returned. Calls made in the meantime
        // are imported by a later signed-in sweep if they are still inside the 24-hour window.
        if (Prefs.getAgentToken(ctx).isBlank()) return false
        importCallLog(ctx)
        var retry = false
        // PROCESSING is included so that a call left in that status by a run that stopped before
        // writing its outcome gets picked up again.
        for (r in Db.get(ctx).byStatus(CallRecord.ST_PENDING, CallRecord.ST_PROCESSING)) {
            // Every listed call is processed; a single call wanting a retry makes the whole sweep
            // return true.
            if (process(ctx, r, lastTry = false)) retry = true
        }
        retry
    }

    fun sweepAsync(ctx: Context, trigger: String) {
        scope.launch {
            // Always passes attempt 0 and drops the result; any exception is logged rather than
            // rethrown.
            try { sweep(ctx, trigger, 0) } catch (e: Exception) { Diag.log(ctx, "sweep", "crashed: ${e.message}") }
        }
    }

    /** Merges the agent's processed-but-unpushed calls from the server into the list. */
    fun syncPendingAsync(ctx: Context) {
        scope.launch {
            if (Prefs.getAgentToken(ctx).isBlank()) return@launch
            try {
                // The fetch runs outside the lock, so a slow server does not hold up sweeps.
                val items = Api.fetchPending(ctx)
                synchronized(lock) {
                    val db = Db.get(ctx)
                    for (i in 0 until items.length()) {
                        val o = items.getJSONObject(i)
                        val phone = o.getString("phone")
                        val startedAt = o.getLong("startedAt")
                        // Uses the same phone-and-start key as the call-log import, so a server
                        // item matching a stored call is skipped whatever that call's status is.
                        if (db.find(phone, startedAt) != null) continue
                        // A missing pointers array becomes an empty list, which bullets turns into
                        // "".
                        val pointers = o.optJSONArray("pointers")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
                        db.insert(
                            CallRecord(
                                phone = phone, startedAt = startedAt,
                                leadName = o.optString("leadName").ifBlank { null },
                                direction = if (o.optString("direction") == "outgoing") CallRecord.DIR_OUT else CallRecord.DIR_IN,
                                durationSec = o.optInt("durationSec"), status = CallRecord.ST_REVIEW,
                                transcript = o.optString("transcript").ifBlank { null },
                                pointers = bullets(pointers),
                                outcome = o.optString("suggestedOutcome").ifBlank { null },
                                followup = followupDate(startedAt, o.optInt("suggestedFollowupDays")),
                                agentId = Prefs.getAgentId(ctx),
                            )
                        )
                    }
                }
                // The count includes items that were skipped as already stored.
                Diag.log(ctx, "sync", "${items.length()} pending on the server")
            } catch (e: Exception) {
                Diag.log(ctx, "sync", "failed: ${e.message}")
            }
        }
    }

    /** Processes one FAILED / NO_RECORDING call again, or a REVIEW call from its kept audio. */
    fun retryAsync(ctx: Context, callId: Long, onDone: () -> Unit) {
        // The application context is used so the coroutine does not hold on to an Activity.
        val app = ctx.applicationContext
        scope.launch {
            try {
                synchronized(lock) {
                    val r = Db.get(app).get(callId)
                    // The status is re-read under the lock, so a call that has meanwhile moved to
                    // another status (for example PROCESSING or PUSHED) is left alone.
                    if (r != null && r.status in setOf(CallRecord.ST_FAILED, CallRecord.ST_NO_RECORDING, CallRecord.ST_REVIEW)) {
                        // lastTry makes a missing recording or network failure final right away
                        // instead of returning the call to PENDING; the returned retry flag is
                        // ignored.
                        process(app, r, lastTry = true)
                    }
                }
            } catch (e: Exception) {
                Diag.log(app, "retry", "crashed: ${e.message}")
            } finally {
                // Runs on the IO thread in every case, including when nothing was processed, so
                // the caller must move back to the main thread itself.
                onDone()
            }
        }
    }

    /** Stores the call log's calls that aren't stored yet, as calls of the signed-in agent. */
    private fun importCallLog(ctx: Context) {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            Diag.log(ctx, "sweep", "no READ_CALL_LOG — call log not read")
            return
        }
        val db = Db.get(ctx)
        val proj = arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION)
        // Example: with the clock at T, only entries dated after T minus 86,400,000 ms are
        // returned.
        val since = (System.currentTimeMillis() - CALL_LOG_WINDOW_MS).toString()
        ctx.contentResolver.query(CallLog.Calls.CONTENT_URI, proj, "${CallLog.Calls.DATE} > ?", arrayOf(since), null)?.use { c ->
            while (c.moveToNext()) {
                // A null or blank number, for example from a withheld caller, is never stored and
                // is seen again on every sweep.
                val phone = c.getString(0)?.takeIf { it.isNotBlank() } ?: continue
                val startedAt = c.getLong(2)
                if (db.find(phone, startedAt) != null) continue
                val type = c.getInt(1)
                val duration = c.getInt(3)
                // Missed and rejected calls become MISSED and are never processed.
                val missed = type == CallLog.Calls.MISSED_TYPE || type == CallLog.Calls.REJECTED_TYPE
                db.insert(
                    CallRecord(
                        phone = phone, startedAt = startedAt, durationSec = duration,
                        direction = when {
                            missed -> CallRecord.DIR_MISSED
                            type == CallLog.Calls.OUTGOING_TYPE -> CallRecord.DIR_OUT
                            else -> CallRecord.DIR_IN
                        },
                        status = when {
                            missed -> CallRecord.ST_MISSED
                            // A call that was not missed but has zero duration becomes
                            // NOT_CONNECTED; only PENDING calls go on to process.
                            duration <= 0 -> CallRecord.ST_NOT_CONNECTED
                            else -> CallRecord.ST_PENDING
                        },
                        agentId = Prefs.getAgentId(ctx),
                    )
                )
                Diag.log(ctx, "sweep", "stored call type=$type duration=${duration}s")
            }
        }
    }

    /**
     * Looks the call up, uploads its recording and leaves it in REVIEW (or PUSHED). A missing
     * recording or network gives up on the last try, or once the call ended [GIVE_UP_AFTER_MS] ago.
     * @return true when it should be tried again later.
     */
    private fun process(ctx: Context, r: CallRecord, lastTry: Boolean): Boolean {
        val db = Db.get(ctx)
        var cur = r.copy(status = CallRecord.ST_PROCESSING)
        // PROCESSING is written before any network call, so the call shows as busy and no longer
        // matches the statuses retryAsync accepts.
        db.update(cur)
        notify(ctx, App.CHANNEL_PIPELINE, cur, ctx.getString(R.string.app_name), ctx.getString(R.string.thinking, name(cur)), ongoing = true)
        // Example: a call started at 10:00:00 that lasted 45 s ended at 10:00:45, and it gives up
        // after 10:05:45.
        val callEnd = r.startedAt + r.durationSec * 1000L
        val giveUp = lastTry || System.currentTimeMillis() - callEnd > GIVE_UP_AFTER_MS
        try {
            val lead = Api.lookupLead(ctx, r.phone)
            // The number is not a lead, so the call ends as NOT_LEAD with no upload and no
            // notification left behind.
            if (lead == null) {
                db.update(cur.copy(status = CallRecord.ST_NOT_LEAD))
                cancel(ctx, cur)
                return false
            }
            cur = cur.copy(leadName = lead.optString("name").ifBlank { null }, leadJson = lead.toString())
            // Audio kept from an earlier run is reused if its file still exists; otherwise
            // RecordingFinder is asked with the call's start and end times.
            val audio = cur.audioPath?.let { File(it) }?.takeIf { it.exists() }
                ?: RecordingFinder.findAndCopy(ctx, r.startedAt, callEnd)
            if (audio == null) {
                // The lead name and JSON found above are kept in the PENDING record.
                if (!giveUp) return retryLater(ctx, cur)
                cur = cur.copy(status = CallRecord.ST_NO_RECORDING, error = null)
                db.update(cur)
                notify(ctx, App.CHANNEL_PIPELINE, cur, ctx.getString(R.string.no_recording_title), ctx.getString(R.string.no_recording_text, name(cur)))
                return false
            }
            cur = cur.copy(audioPath = audio.path)
            // The lead lookup above also sits inside this try, so its network failures take the
            // same IOException path.
            val res = Api.processCall(ctx, audio, null, r.phone, r.direction, r.durationSec, r.startedAt)
            cur = cur.copy(
                status = CallRecord.ST_REVIEW, transcript = res.transcript, error = null,
                pointers = bullets(res.pointers),
                outcome = res.suggestedOutcome, followup = followupDate(r.startedAt, res.suggestedFollowupDays),
            )
            db.update(cur)
            Diag.log(ctx, "sweep", "call ${r.id} ready to review")
            // The record has already been written as REVIEW before auto-push is attempted.
            if (Prefs.isAutoPush(ctx)) autoPush(ctx, cur)
            else notify(ctx, App.CHANNEL_REVIEW, cur, ctx.getString(R.string.review_ready_title), ctx.getString(R.string.review_ready_text, name(cur)))
            return false
        } catch (e: IOException) {
            // No network (or it dropped mid-upload): the call waits for the next sweep.
            Diag.log(ctx, "sweep", "call ${r.id} network: ${e.message}")
            // Server errors are not IOExceptions: an HTTP 500 ends in the general branch below as
            // FAILED, as PipelineTest expects.
            if (!giveUp) return retryLater(ctx, cur)
            fail(ctx, cur, ctx.getString(R.string.interrupted_error))
            return false
        } catch (e: Exception) {
            Diag.log(ctx, "sweep", "call ${r.id} failed: ${e.message}")
            // The exception's message, or its class name when there is none, becomes the stored
            // error and the notification text.
            fail(ctx, cur, e.message ?: e.javaClass.simpleName)
            return false
        }
    }

    /** Back to PENDING, for the next sweep. */
    private fun retryLater(ctx: Context, r: CallRecord): Boolean {
        Db.get(ctx).update(r.copy(status = CallRecord.ST_PENDING))
        // Removes the ongoing progress notification, since the call is now only waiting.
        cancel(ctx, r)
        return true
    }

    private fun fail(ctx: Context, r: CallRecord, error: String) {
        Db.get(ctx).update(r.copy(status = CallRecord.ST_FAILED, error = error))
        // The notification opens the call's review screen, where retryAsync can run again.
        notify(ctx, App.CHANNEL_PIPELINE, r, ctx.getString(R.string.pipeline_failed_title), ctx.getString(R.string.tap_to_retry, error))
    }

    /**
     * If the push throws, the record stays as the REVIEW version written before, and the
     * notification asks the agent to review it.
     */
    private fun autoPush(ctx: Context, r: CallRecord) {
        try {
            CallActions.push(ctx, r, auto = true)
            notify(ctx, App.CHANNEL_REVIEW, r, ctx.getString(R.string.auto_pushed_title), ctx.getString(R.string.auto_pushed_text, name(r)))
        } catch (e: Exception) {
            Diag.log(ctx, "sweep", "auto-push of call ${r.id} failed: ${e.message}")
            notify(ctx, App.CHANNEL_REVIEW, r, ctx.getString(R.string.review_ready_title), ctx.getString(R.string.auto_push_failed_text, name(r)))
        }
    }

    /**
     * A days value of 0 or less gives no follow-up. Otherwise the start's local date in the
     * device's zone is moved forward: a call started on day D with days = 3 gives D+3 as
     * yyyy-MM-dd.
     */
    private fun followupDate(startedAt: Long, days: Int): String? =
        if (days <= 0) null
        else Instant.ofEpochMilli(startedAt).atZone(ZoneId.systemDefault()).toLocalDate().plusDays(days.toLong()).toString()

    /** Pointers one a line, in the bullet form that [CallActions.pointersOf] reads back. */
    private fun bullets(pointers: List<String>) = pointers.joinToString("\n") { "• $it" }

    /**
     * Falls back to the phone number when no lead name is stored.
     */
    private fun name(r: CallRecord) = r.leadName ?: r.phone

    /** One notification a call: progress, then its result, which opens the call's review. */
    private fun notify(ctx: Context, channel: String, r: CallRecord, title: String, text: String, ongoing: Boolean = false) {
        // The call id is used as the request code, so each call gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes the extras on an existing one.
        val open = PendingIntent.getActivity(
            ctx, r.id.toInt(),
            Intent(ctx, ReviewActivity::class.java).putExtra(ReviewActivity.EXTRA_CALL_ID, r.id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // An ongoing notification cannot be swiped away and stays after a tap; result
        // notifications disappear when tapped.
        val n = Notification.Builder(ctx, channel)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle(title).setContentText(text)
            .setOngoing(ongoing).setAutoCancel(!ongoing)
            .setContentIntent(open)
            .build()
        // The same id for every status of a call, so each notify replaces the previous one and
        // cancel removes it.
        ctx.getSystemService(NotificationManager::class.java).notify(NOTIF_BASE + r.id.toInt(), n)
    }

    private fun cancel(ctx: Context, r: CallRecord) =
        ctx.getSystemService(NotificationManager::class.java).cancel(NOTIF_BASE + r.id.toInt())

    /**
     * Added to call ids to form their notification ids.
     */
    private const val NOTIF_BASE = 10_000
}
