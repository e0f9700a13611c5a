/*
 * Shows one stored call, picked by an id in the launching intent, and lets the user edit its
 * pointers, read its transcript, and push, retry or ignore it. onCreate wires the buttons and
 * calls load, which reads the record, fills the views and decides which actions the record's
 * status and owning agent allow. retry and push change the button at once, then hand off slower
 * work. retry reloads the screen when it finishes, while push and ignore close the screen on
 * success. The record cached by load is the one push sends.
 */
package com.galvinix.calls.ui

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.galvinix.calls.R
import com.galvinix.calls.data.CallRecord
import com.galvinix.calls.data.Db
import com.galvinix.calls.data.Prefs
import com.galvinix.calls.databinding.ActivityReviewBinding
import com.galvinix.calls.work.CallActions
import com.galvinix.calls.work.Sweeper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Review screen: editable pointers + transcript, then push to the CRM. */
class ReviewActivity : AppCompatActivity() {

    lateinit var b: ActivityReviewBinding
    /**
     * -1 is the value used when the intent carries no call id.
     */
    private var callId = -1L
    /**
     * Set by load and read by push, it stays null until load finds a record.
     */
    private var record: CallRecord? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityReviewBinding.inflate(layoutInflater)
        setContentView(b.root)
        callId = intent.getLongExtra(EXTRA_CALL_ID, -1L)

        b.btnBack.setOnClickListener { finish() }
        b.toggleTranscript.setOnClickListener {
            // The toggle decides from the view's current visibility, so no separate flag tracks
            // whether the transcript is shown.
            val show = b.transcriptFull.visibility != View.VISIBLE
            b.transcriptFull.visibility = if (show) View.VISIBLE else View.GONE
            b.toggleTranscript.setText(if (show) R.string.hide_transcript else R.string.show_transcript)
        }
        b.btnPush.setOnClickListener { push() }
        b.btnRetry.setOnClickListener { retry() }
        b.btnIgnore.setOnClickListener { ignore() }

        load()
    }

    private fun load() {
        // A missing record closes the screen and returns before any view is filled.
        val r = Db.get(this).get(callId) ?: run { finish(); return }
        record = r

        b.rvTitle.text = r.leadName ?: r.phone
        // Only an outgoing call says so; a missed call came in (as CallRecord.wireDirection maps it).
        val dir = getString(if (r.direction == CallRecord.DIR_OUT) R.string.outgoing else R.string.incoming)
        // Shows minutes and zero-padded seconds, so 125 seconds shows as 2:05.
        val dur = String.format(Locale.US, "%d:%02d", r.durationSec / 60, r.durationSec % 60)
        val whenStr = SimpleDateFormat("d MMM, h:mm a", Locale.getDefault()).format(Date(r.startedAt))
        b.rvSub.text = listOf(dir, dur, whenStr).joinToString("  ·  ")

        b.pointersEdit.setText(r.pointers ?: "")

        b.transcriptFull.text = r.transcript ?: getString(R.string.no_transcript)
        // The toggle hides for a null or blank transcript, while the full text view keeps either
        // the transcript or the fallback string.
        b.toggleTranscript.visibility =
            if (r.transcript.isNullOrBlank()) View.GONE else View.VISIBLE

        // State notes + what's allowed per state.
        val otherAgent = r.agentId.isNullOrBlank().not() && r.agentId != Prefs.getAgentId(this)
        // A record belongs to another agent only when its agent id is non-blank and differs from
        // the saved one. Such records get a note and no push, ignore or retry.
        val actionable = r.status in setOf(CallRecord.ST_REVIEW, CallRecord.ST_FAILED, CallRecord.ST_NO_RECORDING)
        // The first match wins. PUSHED never shows a note, and the other-agent note hides any
        // status note. FAILED and NO_RECORDING fall back to a fixed message when no error is
        // stored.
        val note = when {
            r.status == CallRecord.ST_PUSHED -> null
            otherAgent -> getString(R.string.other_agent_note)
            r.status == CallRecord.ST_NOT_LEAD -> getString(R.string.not_lead_note)
            r.status == CallRecord.ST_NOT_CONNECTED -> getString(R.string.not_connected_note)
            r.status == CallRecord.ST_FAILED || r.status == CallRecord.ST_NO_RECORDING -> r.error ?: getString(R.string.no_recording_note)
            r.status == CallRecord.ST_REVIEW -> r.error
            else -> null
        }

        // A null note and a blank note both hide the view.
        b.errorNote.visibility = if (note.isNullOrBlank()) View.GONE else View.VISIBLE
        b.errorNote.text = note

        b.btnPush.isEnabled = actionable && !otherAgent
        b.btnPush.setText(if (r.status == CallRecord.ST_PUSHED) R.string.already_pushed else R.string.push_to_crm)
        // The button is dimmed to half opacity whenever it is disabled, which covers PUSHED,
        // unlisted statuses and other agents' records.
        b.btnPush.alpha = if (b.btnPush.isEnabled) 1f else 0.5f

        b.btnIgnore.visibility =
            if (actionable && !otherAgent) View.VISIBLE else View.GONE

        // A REVIEW record offers retry only while its audio file still exists. For example, a
        // REVIEW record whose file is gone shows no retry.
        val hasAudio = r.audioPath?.let { File(it).exists() } ?: false
        val canRetry = r.status == CallRecord.ST_FAILED || r.status == CallRecord.ST_NO_RECORDING ||
            (r.status == CallRecord.ST_REVIEW && hasAudio)
        b.btnRetry.visibility = if (canRetry && !otherAgent) View.VISIBLE else View.GONE
        // Re-enabled on every load, so the reload after a retry restores the button that retry
        // disabled.
        b.btnRetry.isEnabled = true
        b.btnRetry.setText(
            if (r.status == CallRecord.ST_REVIEW) R.string.transcribe_again else R.string.retry_processing
        )
    }

    /** Re-runs processing for this call, then reloads the screen. */
    private fun retry() {
        b.btnRetry.isEnabled = false
        b.btnRetry.setText(R.string.retrying)
        // The retry writes the call back when it ends, so push and ignore wait for it; load restores them.
        b.btnPush.isEnabled = false
        b.btnIgnore.visibility = View.GONE
        // The callback reloads on the UI thread and skips the reload if the activity is finishing.
        Sweeper.retryAsync(this, callId) {
            runOnUiThread { if (!isFinishing) load() }
        }
    }

    private fun ignore() {
        AlertDialog.Builder(this)
            .setMessage(R.string.spam_confirm)
            .setPositiveButton(R.string.spam_confirm_yes) { _, _ ->
                Db.get(this).ignore(callId)
                Toast.makeText(this, R.string.spam_deleted, Toast.LENGTH_SHORT).show()
                finish()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun push() {
        val r = record ?: return
        // Pointers come from the edited text, not the stored record, so the user's edits are what
        // get pushed. An empty result stops before the button is touched.
        val pointers = CallActions.pointersOf(b.pointersEdit.text.toString())
        if (pointers.isEmpty()) {
            Toast.makeText(this, R.string.pointers_empty, Toast.LENGTH_SHORT).show(); return
        }
        b.btnPush.isEnabled = false
        b.btnPush.setText(R.string.pushing)
        lifecycleScope.launch(Dispatchers.IO) {
            // Any exception from push is caught, so a failure only re-enables the button and shows
            // its message.
            val err = runCatching { CallActions.push(this@ReviewActivity, r, pointers) }.exceptionOrNull()
            withContext(Dispatchers.Main) {
                if (err == null) {
                    Toast.makeText(this@ReviewActivity, R.string.pushed_ok, Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    b.btnPush.isEnabled = true
                    b.btnPush.setText(R.string.push_to_crm)
                    Toast.makeText(
                        this@ReviewActivity,
                        getString(R.string.push_failed, err.message ?: ""),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    companion object {
        /**
         * onCreate reads the call id as a Long under this key.
         */
        const val EXTRA_CALL_ID = "call_id"
    }
}
