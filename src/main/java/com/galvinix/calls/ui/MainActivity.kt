/*
 * Shows the agent's recent calls as one RecyclerView list in three groups: calls that need the
 * agent, calls still in progress, and the rest. Today's counts sit above the list. onResume drives
 * the screen: it asks for sign-in when no token is stored, starts the call monitor, starts
 * background sweeps, checks server health and updates, then refreshes eight more times over about
 * half a minute. refresh rebuilds every row from the database and hands them to CallAdapter, which
 * draws section headers and call cards by view type. Taps come back through the adapter callbacks:
 * open a card, toggle the done section, or act on a card, with the busy set guarding against
 * repeats.
 */
package com.galvinix.calls.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvinix.calls.R
import com.galvinix.calls.call.CallMonitorService
import com.galvinix.calls.data.CallRecord
import com.galvinix.calls.data.Db
import com.galvinix.calls.data.Prefs
import com.galvinix.calls.databinding.ActivityMainBinding
import com.galvinix.calls.databinding.ItemCallBinding
import com.galvinix.calls.databinding.ItemSectionBinding
import com.galvinix.calls.net.Api
import com.galvinix.calls.net.Updater
import com.galvinix.calls.work.CallActions
import com.galvinix.calls.work.Sweeper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Agent home — the recent calls, grouped: needs-you items (review/failed/no-audio)
 * at the top with action buttons, in-progress ones next, and the remaining
 * calls collapsed behind a toggle.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; any use before that throws, because the property is lateinit.
     */
    private lateinit var b: ActivityMainBinding
    /**
     * Built during construction, before the binding exists, but the lambdas only run on taps,
     * after onCreate. Toggling flips doneOpen and rebuilds the rows at once, so the header text
     * and the card list change together.
     */
    private val adapter = CallAdapter(
        onOpen = { startActivity(Intent(this, ReviewActivity::class.java).putExtra(ReviewActivity.EXTRA_CALL_ID, it.id)) },
        onAction = { act(it) },
        onToggleDone = { doneOpen = !doneOpen; refresh() },
    )
    /** call ids currently being acted on — disables their button so a fast
     *  double-tap can't fire two concurrent actions. */
    private val busy = HashSet<Long>()

    /** Whether the done section is expanded. */
    private var doneOpen = false

    /** Latest update found by the last health check (null = none found). */
    private var latest: Updater.Latest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.recycler.layoutManager = LinearLayoutManager(this)
        b.recycler.adapter = adapter

        // The settings button and the setup banner share one listener, so both lead to the same
        // screen.
        val openSettings = View.OnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        b.btnSettings.setOnClickListener(openSettings)
        b.setupBanner.setOnClickListener(openSettings)
        // Tapping the banner does nothing until a health check has stored an update in latest.
        b.updateBanner.setOnClickListener { installUpdate() }
    }

    override fun onResume() {
        super.onResume()
        // No agent token yet: ask the agent to sign in.
        if (Prefs.getAgentToken(this).isBlank()) {
            // The sign-in screen is launched, but the rest of onResume still runs against the
            // current prefs.
            startActivity(Intent(this, LoginActivity::class.java))
        }
        CallMonitorService.ensureRunning(this)
        b.agentLabel.text = Prefs.getAgentName(this)
        refresh()

        // Sweep stuck calls and sync pending pushes whenever the app is opened.
        Sweeper.sweepAsync(applicationContext, "app-open")
        // Both calls take the application context, so the work does not hold on to this activity.
        Sweeper.syncPendingAsync(applicationContext)
        checkHealthAndUpdate()

        // Uploads finish in the background; a few quick ticks after resume make
        // "Processing…" flip to done without the agent hunting for a refresh.
        lifecycleScope.launch {
            // Eight ticks four seconds apart cover about 32 seconds. lifecycleScope is cancelled
            // on destroy, not on pause, so the ticks keep going while the activity is in the
            // background.
            repeat(8) { delay(4_000); refresh() }
        }
    }

    /** Reads the server health for the status line (reachable but off = amber,
     *  unreachable = red) and checks for a newer APK. */
    private fun checkHealthAndUpdate() {
        lifecycleScope.launch(Dispatchers.IO) {
            // runCatching turns any failure into null, which picks the red offline state. true
            // gives green and false gives amber.
            val healthy = runCatching { Api.health(this@MainActivity) }.getOrNull()
            val update = Updater.check(this@MainActivity)
            withContext(Dispatchers.Main) {
                val (textRes, colorRes) = when (healthy) {
                    null -> R.string.health_offline to R.color.red_txt
                    true -> R.string.health_ok to R.color.green_txt
                    false -> R.string.health_mac_off to R.color.amber_txt
                }
                b.healthText.setText(textRes)
                b.healthText.setTextColor(ContextCompat.getColor(this@MainActivity, colorRes))
                // mutate() gives the dot its own drawable state, so the tint does not spread to
                // other views that share the same background resource.
                b.healthDot.background.mutate().setTint(ContextCompat.getColor(this@MainActivity, colorRes))
                // Kept for installUpdate, which reads it when the banner is tapped.
                latest = update
                b.updateBanner.isVisible = update != null
                if (update != null) b.updateBanner.text = getString(R.string.update_ready, update.versionName)
            }
        }
    }

    private fun installUpdate() {
        // With no known update, the tap is ignored.
        val u = latest ?: return
        // Disabling the banner during the download stops repeated taps from starting parallel
        // downloads.
        b.updateBanner.isEnabled = false
        b.updateBanner.setText(R.string.update_downloading)
        lifecycleScope.launch(Dispatchers.IO) {
            val apk = runCatching { Updater.download(this@MainActivity, u) }
            withContext(Dispatchers.Main) {
                // The banner is re-enabled and its label restored whatever the outcome, so a
                // failed download can be tried again.
                b.updateBanner.isEnabled = true
                b.updateBanner.text = getString(R.string.update_ready, u.versionName)
                // Install runs only on success. On failure the exception message is shown, and it
                // may be null.
                apk.onSuccess { Updater.install(this@MainActivity, it) }
                    .onFailure { Toast.makeText(this@MainActivity, it.message, Toast.LENGTH_LONG).show() }
            }
        }
    }

    private fun act(r: CallRecord) {
        // HashSet.add returns false when the id is already present, so a second tap while work
        // runs returns here.
        if (!busy.add(r.id)) return
        // Rebinding now shows the card as busy (the "pushing" label and a disabled button) before
        // the work starts.
        refresh()
        if (r.status == CallRecord.ST_REVIEW) {
            // Explicit button: push now and report the outcome to the agent.
            lifecycleScope.launch(Dispatchers.IO) {
                val res = runCatching { CallActions.push(this@MainActivity, r) }
                withContext(Dispatchers.Main) {
                    // busy is only ever changed on the main thread. It is cleared before refresh
                    // so the card's button comes back enabled.
                    busy.remove(r.id)
                    res.onSuccess { Toast.makeText(this@MainActivity, R.string.pushed_ok, Toast.LENGTH_SHORT).show() }
                    res.onFailure {
                        Toast.makeText(this@MainActivity, getString(R.string.push_failed, it.message ?: ""), Toast.LENGTH_LONG).show()
                    }
                    refresh()
                }
            }
        } else {
            // Retry runs in the background; the callback clears the busy state.
            Sweeper.retryAsync(this, r.id) {
                // The retry callback may arrive off the main thread, so busy is changed only
                // inside runOnUiThread.
                runOnUiThread {
                    busy.remove(r.id)
                    // busy is cleared even while finishing; only the redraw is skipped.
                    if (!isFinishing) refresh()
                }
            }
        }
    }

    fun refresh() {
        // Reads the database on the calling thread, which is the main thread in every caller here.
        val db = Db.get(this)

        // Stats
        val (calls, synced, review) = db.todayCounts()
        b.statTotal.text = calls.toString()
        b.statSynced.text = synced.toString()
        b.statReview.text = review.toString()

        // Grouped list
        val recent = db.recent()
        val needs = recent.filter { it.status in TODO }
        val working = recent.filter { it.status == CallRecord.ST_PENDING || it.status == CallRecord.ST_PROCESSING }
        // List minus set removes every element equal to one in the set. For example, 5 recent
        // calls with 2 REVIEW and 1 PROCESSING leave 2 in done (such as PUSHED, NOT_LEAD, MISSED
        // or NOT_CONNECTED).
        val done = recent - needs.toSet() - working.toSet()

        val rows = buildList {
            if (needs.isNotEmpty()) {
                add(Row.Section(getString(R.string.section_todo, needs.size)))
                needs.forEach { add(Row.Call(it, it.id in busy)) }
            }
            if (working.isNotEmpty()) {
                add(Row.Section(getString(R.string.section_working, working.size)))
                working.forEach { add(Row.Call(it, false)) }
            }
            if (done.isNotEmpty()) {
                // The done header always shows the count and toggles. Its cards are added only
                // while doneOpen is true, and the title resource changes with that state.
                add(Row.Section(getString(if (doneOpen) R.string.section_done_open else R.string.section_done, done.size), toggles = true))
                if (doneOpen) done.forEach { add(Row.Call(it, false)) }
            }
        }
        adapter.submit(rows)
        // Empty means no recent calls at all; a collapsed done group still counts as having calls.
        b.emptyView.isVisible = recent.isEmpty()
        b.setupBanner.isVisible = !Prefs.isConfigured(this)
    }

    // ---- Adapter: section headers + call cards in one list ----------------

    private sealed class Row {
        /**
         * toggles marks the one header whose tap expands or collapses the done group.
         */
        data class Section(val title: String, val toggles: Boolean = false) : Row()
        data class Call(val r: CallRecord, val busy: Boolean) : Row()
    }

    companion object {
        /** Statuses that want the caller (vs. terminal-OK / in-progress). */
        private val TODO = setOf(CallRecord.ST_REVIEW, CallRecord.ST_FAILED, CallRecord.ST_NO_RECORDING)
    }

    private class CallAdapter(
        val onOpen: (CallRecord) -> Unit,
        val onAction: (CallRecord) -> Unit,
        val onToggleDone: () -> Unit,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val rows = mutableListOf<Row>()
        /**
         * Uses the device locale for day, month and 12-hour time. It is used only from binding on
         * the main thread.
         */
        private val timeFmt = SimpleDateFormat("d MMM, h:mm a", Locale.getDefault())

        fun submit(list: List<Row>) {
            // Every row is rebuilt on each refresh, so a full rebind keeps the adapter simple.
            rows.clear(); rows.addAll(list); notifyDataSetChanged()
        }

        /**
         * 0 is a header and 1 is a call card; onCreateViewHolder relies on the same numbers.
         */
        override fun getItemViewType(position: Int) = if (rows[position] is Row.Section) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inf = LayoutInflater.from(parent.context)
            return if (viewType == 0) {
                SectionVH(ItemSectionBinding.inflate(inf, parent, false))
            } else {
                CallVH(ItemCallBinding.inflate(inf, parent, false))
            }
        }

        override fun getItemCount() = rows.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val row = rows[position]) {
                is Row.Section -> (holder as SectionVH).vb.apply {
                    sectionTitle.text = row.title
                    // Passing null clears a toggle listener left over on a recycled header holder.
                    root.setOnClickListener(if (row.toggles) View.OnClickListener { onToggleDone() } else null)
                }
                is Row.Call -> bindCall((holder as CallVH).vb, row.r, row.busy)
            }
        }

        private fun bindCall(vb: ItemCallBinding, r: CallRecord, busy: Boolean) {
            val ctx = vb.root.context

            // Identity line: caller name, falling back to number.
            // Sub-line: duration · time.
            vb.callName.text = r.leadName ?: r.phone
            // For example, 125 seconds gives "2:05". Zero or less gives an empty part, which the
            // filter below drops so only the time shows.
            val durPart = if (r.durationSec > 0)
                "%d:%02d".format(Locale.US, r.durationSec / 60, r.durationSec % 60) else ""
            vb.callSub.text = listOf(durPart, timeFmt.format(Date(r.startedAt))).filter { it.isNotBlank() }.joinToString("  ·  ")

            // Direction glyph: in ↙ / out ↗ / missed ✕.
            vb.dirIcon.text = when (r.direction) { CallRecord.DIR_IN -> "↙"; CallRecord.DIR_OUT -> "↗"; CallRecord.DIR_MISSED -> "✕"; else -> "•" }
            // An unknown direction gets the "•" glyph but the outgoing background.
            vb.dirIcon.setBackgroundResource(
                when (r.direction) {
                    CallRecord.DIR_IN -> R.drawable.bg_dir_in
                    CallRecord.DIR_MISSED -> R.drawable.bg_dir_missed
                    else -> R.drawable.bg_dir_out
                }
            )

            // Tag: what the AGENT does with this row.
            val (chipRes, chipBg, chipColor) = when (r.status) {
                CallRecord.ST_REVIEW -> Triple(R.string.chip_todo, R.drawable.bg_chip_review, R.color.amber_txt)
                CallRecord.ST_NO_RECORDING -> Triple(R.string.chip_no_audio, R.drawable.bg_chip_missed, R.color.red_txt)
                CallRecord.ST_NOT_CONNECTED -> Triple(R.string.chip_no_answer, R.drawable.bg_chip_working, R.color.txt_dim)
                CallRecord.ST_MISSED -> Triple(R.string.chip_missed, R.drawable.bg_chip_missed, R.color.red_txt)
                CallRecord.ST_PENDING, CallRecord.ST_PROCESSING -> Triple(R.string.chip_working, R.drawable.bg_chip_working, R.color.blue_txt)
                CallRecord.ST_PUSHED -> Triple(R.string.chip_done, R.drawable.bg_chip_synced, R.color.green_txt)
                CallRecord.ST_NOT_LEAD -> Triple(R.string.chip_not_lead, R.drawable.bg_chip_working, R.color.txt_dim)
                else -> Triple(R.string.chip_failed, R.drawable.bg_chip_missed, R.color.red_txt)
            }
            // The else branch covers FAILED and any status not listed, all shown as failed.
            vb.statusChip.setText(chipRes)
            vb.statusChip.setBackgroundResource(chipBg)
            vb.statusChip.setTextColor(ContextCompat.getColor(ctx, chipColor))

            // Body line — only when it carries info the agent can act on.
            val body = when (r.status) {
                CallRecord.ST_REVIEW, CallRecord.ST_PUSHED -> CallActions.pointersOf(r.pointers)
                    .filterNot { it.startsWith("(Raw transcript", ignoreCase = false) }
                    .take(2).joinToString("  ·  ")
                CallRecord.ST_NO_RECORDING, CallRecord.ST_FAILED -> r.error ?: ""
                else -> ""
            }
            // For REVIEW and PUSHED, lines starting with "(Raw transcript" are dropped, then at
            // most two pointers are joined. The two error statuses show r.error, which may be
            // empty.
            vb.callPreview.text = body
            vb.callPreview.isVisible = body.isNotBlank()

            // Inline action: push a drafted review, or retry a stuck/no-audio call.
            val action = when {
                // A REVIEW card that cannot be pushed gets no button at all.
                r.status == CallRecord.ST_REVIEW && CallActions.canPush(ctx, r) -> R.string.btn_push_card
                r.status == CallRecord.ST_FAILED || r.status == CallRecord.ST_NO_RECORDING -> R.string.btn_retry_card
                else -> 0
            }
            vb.btnAction.isVisible = action != 0
            if (action != 0) {
                // While busy, the button reads "pushing" for both push and retry.
                vb.btnAction.setText(if (busy) R.string.pushing else action)
                vb.btnAction.isEnabled = !busy
                // The listener is set only when the button is shown; a hidden button may keep a
                // listener from an earlier bind but cannot be tapped.
                vb.btnAction.setOnClickListener { onAction(r) }
            }

            // A tap anywhere on the card outside the button opens the review screen for this call
            // id.
            vb.root.setOnClickListener { onOpen(r) }
        }

        /**
         * Holds the header binding, which onBindViewHolder reaches through vb.
         */
        class SectionVH(val vb: ItemSectionBinding) : RecyclerView.ViewHolder(vb.root)
        class CallVH(val vb: ItemCallBinding) : RecyclerView.ViewHolder(vb.root)
    }
}
