/*
 * Exercises Sweeper end to end against FakeServer, using call-log rows and recording files created
 * through TestSupport. setUp makes the lead lookup answer found only for the lead number, so every
 * other number ends NOT_LEAD. It also makes processing return a fixed transcript, two pointers, an
 * outcome and a one-day follow-up. Tests reach the pipeline several ways: sweep called directly,
 * an IDLE broadcast run through the WorkManager test driver, the review screen's retry button,
 * MainActivity's pending sync, and CallMonitorService.
 */
package com.galvinix.calls

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.provider.CallLog
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.galvinix.calls.TestSupport.addCall
import com.galvinix.calls.TestSupport.addRecording
import com.galvinix.calls.TestSupport.ctx
import com.galvinix.calls.TestSupport.insert
import com.galvinix.calls.TestSupport.waitFor
import com.galvinix.calls.call.CallMonitorService
import com.galvinix.calls.call.LeadPopup
import com.galvinix.calls.data.CallRecord
import com.galvinix.calls.data.Db
import com.galvinix.calls.data.Prefs
import com.galvinix.calls.ui.MainActivity
import com.galvinix.calls.ui.ReviewActivity
import com.galvinix.calls.work.ProcessCallWorker
import com.galvinix.calls.work.Sweeper
import java.io.File
import java.time.LocalDate
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The call pipeline from each trigger, its branches, retry and the pending-queue sync. */
@RunWith(RobolectricTestRunner::class)
class PipelineTest {

    private lateinit var server: FakeServer
    /**
     * Fixed when the test instance is created; every call time is set relative to it, while
     * Sweeper compares against the real clock.
     */
    private val now = System.currentTimeMillis()
    private val lead = "+919845012345"
    private val db get() = Db.get(ctx)
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    @Before fun setUp() {
        server = TestSupport.signedIn()
        TestSupport.installProviders()
        server.routes["/v1/lead"] = { req ->
            okhttp3.mockwebserver.MockResponse().setBody(
                if (req.requestUrl!!.queryParameter("phone") == lead) """{"found":true,"lead":{"name":"Priya Nair"}}""" else """{"found":false}"""
            )
        }
        server.json("/v1/process", """{"transcript":"Send the quote. Call back tomorrow.","pointers":["Send the quote","Call back tomorrow"],"suggestedOutcome":"quote_sent","suggestedFollowupDays":1}""")
    }

    @After fun tearDown() = server.shutdown()

    /**
     * Also asserts that exactly one call is stored.
     */
    private fun only() = db.recent().single()

    @Test
    fun callEndBroadcastRunsTheWorkerToReview() {
        // The synchronous executor runs the worker inside setAllConstraintsMet, so its final state
        // can be read right afterwards.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        addCall(lead, CallLog.Calls.INCOMING_TYPE, now - 60_000, 45)
        // The call ran from now-60 s to now-15 s; the recording is dated 5 s after it ended, and
        // its file content is the text given here.
        addRecording("Call recording Priya.m4a", now - 10_000, "Send the quote. Call back tomorrow.")

        ctx.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The IDLE broadcast must have enqueued exactly one worker, tagged with its class name.
        val work = WorkManager.getInstance(ctx).getWorkInfosByTag(ProcessCallWorker::class.java.name).get().single()
        val driver = WorkManagerTestInitHelper.getTestDriver(ctx)!!
        driver.setInitialDelayMet(work.id)
        driver.setAllConstraintsMet(work.id)
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(ctx).getWorkInfoById(work.id).get()!!.state)

        val r = only()
        assertEquals("REVIEW", r.status)
        assertEquals("Priya Nair", r.leadName)
        assertEquals("in", r.direction)
        assertEquals("• Send the quote\n• Call back tomorrow", r.pointers)
        // suggestedFollowupDays is 1, so the follow-up is one day after the call's local start
        // date.
        assertEquals(LocalDate.now().plusDays(1).toString(), r.followup)
        assertEquals("Send the quote. Call back tomorrow.", File(r.audioPath!!).readText())
        // The upload body carries the recording file's bytes.
        assertTrue(server.last("/v1/process").body.readUtf8().contains("Send the quote. Call back tomorrow."))
        assertEquals(ctx.getString(R.string.review_ready_title), nm.allNotifications.single().extras.getString("android.title"))
    }

    @Test
    fun callLogBranchesNeedNoUpload() {
        addCall("111", CallLog.Calls.MISSED_TYPE, now - 30_000, 0)
        addCall("222", CallLog.Calls.OUTGOING_TYPE, now - 20_000, 0)
        addCall("333", CallLog.Calls.OUTGOING_TYPE, now - 10_000, 40)
        assertFalse(Sweeper.sweep(ctx, "test", 0))
        // Newest first: 333 (outgoing, 40 s, not a lead) becomes NOT_LEAD, 222 (0 s) becomes
        // NOT_CONNECTED, and 111 becomes MISSED. Only 333 was looked up, and none was uploaded.
        assertEquals(listOf("NOT_LEAD", "NOT_CONNECTED", "MISSED"), db.recent().map { it.status })
        assertEquals("out", db.recent().first().direction)
        assertEquals(0, server.count("/v1/process"))
        // A second sweep stores nothing twice.
        Sweeper.sweep(ctx, "test", 1)
        assertEquals(3, db.recent().size)
    }

    @Test
    fun noRecordingIsRetriedUntilTheCallEndedFiveMinutesAgo() {
        addCall(lead, CallLog.Calls.OUTGOING_TYPE, now - 60_000, 45)
        // The call ended 15 s ago, well inside five minutes, so each sweep without a recording
        // returns true and puts the call back to PENDING.
        repeat(4) { assertTrue(Sweeper.sweep(ctx, "worker", it)); assertEquals("PENDING", only().status) }
        addRecording("Call recording.m4a", now - 10_000, "Hello")
        assertFalse(Sweeper.sweep(ctx, "worker", 4))
        assertEquals("REVIEW", only().status)

        // This call ended 6 min 15 s ago, so even attempt 0 gives up at once.
        addCall(lead, CallLog.Calls.OUTGOING_TYPE, now - 7 * 60_000, 45)
        assertFalse(Sweeper.sweep(ctx, "worker", 0))
        assertEquals("NO_RECORDING", db.find(lead, now - 7 * 60_000)!!.status)
        assertTrue(nm.allNotifications.any { it.extras.getString("android.title") == ctx.getString(R.string.no_recording_title) })
    }

    @Test
    fun serverErrorFailsAndNetworkFailureRetries() {
        addCall(lead, CallLog.Calls.INCOMING_TYPE, now - 60_000, 45)
        addRecording("Call recording.m4a", now - 10_000, "Hello")
        server.json("/v1/process", """{"error":"Transcriber down"}""", 500)
        assertFalse(Sweeper.sweep(ctx, "test", 0))
        assertEquals("FAILED", only().status)
        // The stored error is the exception message built from the HTTP status and the body's
        // error field.
        assertEquals("Process failed: HTTP 500 Transcriber down", only().error)

        addCall("444", CallLog.Calls.INCOMING_TYPE, now - 5_000, 45)
        server.shutdown()
        // With the server down, the lookup throws a network error; the call ended less than five
        // minutes ago, so it goes back to PENDING and the sweep returns true.
        assertTrue(Sweeper.sweep(ctx, "test", 0))
        assertEquals("PENDING", db.find("444", now - 5_000)!!.status)
    }

    @Test
    fun sweepsStartedTogetherProcessEachCallOnce() {
        addCall(lead, CallLog.Calls.INCOMING_TYPE, now - 60_000, 45)
        addRecording("Call recording.m4a", now - 10_000, "Hello")
        // The lock serializes the three sweeps: the first moves the call to REVIEW, so the other
        // two find nothing PENDING.
        List(3) { thread { Sweeper.sweep(ctx, "race-$it", 0) } }.forEach { it.join() }
        assertEquals(1, server.count("/v1/process"))
        assertEquals("REVIEW", only().status)
    }

    @Test
    fun retryFromTheReviewScreenProcessesTheCallAgain() {
        // Inserted directly as NO_RECORDING, one of the statuses retryAsync accepts.
        val r = insert(CallRecord(phone = lead, direction = "in", startedAt = now - 60_000, durationSec = 45, status = "NO_RECORDING", agentId = "ag-1"))
        addRecording("Call recording.m4a", now - 10_000, "Hello")
        val a = Robolectric.buildActivity(ReviewActivity::class.java, Intent(ctx, ReviewActivity::class.java).putExtra("call_id", r.id)).setup().get()
        a.findViewById<View>(R.id.btnRetry).performClick()
        // The retry writes the call back when it ends: nothing may push or ignore it meanwhile.
        assertFalse(a.findViewById<View>(R.id.btnPush).isEnabled || a.findViewById<View>(R.id.btnIgnore).isShown)
        // The button's text changes to transcribe_again once the retry has finished.
        waitFor("retry") { a.findViewById<TextView>(R.id.btnRetry).text == ctx.getString(R.string.transcribe_again) }
        assertEquals("REVIEW", db.get(r.id)!!.status)
        assertEquals("• Send the quote\n• Call back tomorrow", a.findViewById<TextView>(R.id.pointersEdit).text.toString())
    }

    @Test
    fun appOpenMergesThePendingQueue() {
        // Shares the phone and start time with the first server item, so the sync skips that item
        // and only one row is added.
        insert(CallRecord(phone = lead, direction = "in", startedAt = 1_000, durationSec = 45, status = "REVIEW", agentId = "ag-1"))
        server.json("/v1/pending", """{"items":[
            {"phone":"$lead","direction":"incoming","durationSec":45,"startedAt":1000,"transcript":"Hi","pointers":["Old"]},
            {"phone":"9900011122","direction":"outgoing","durationSec":80,"startedAt":2000,"transcript":"Hi","pointers":["Wants a demo"],"leadName":"Meera Iyer"}]}""")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("pending sync") { db.recent().size == 2 }
        val synced = db.find("9900011122", 2000)!!
        // "outgoing" maps to "out", and pointers come back in bullet form.
        assertEquals(listOf("REVIEW", "Meera Iyer", "out", "• Wants a demo"), listOf(synced.status, synced.leadName, synced.direction, synced.pointers))
    }

    @Test
    fun monitorServiceRunsInTheForegroundAndDismissesThePopupOnCallEnd() {
        // Granted before the service is created.
        shadowOf(ctx as android.app.Application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val controller = Robolectric.buildService(CallMonitorService::class.java).create()
        val service = controller.get()
        assertTrue(shadowOf(service).lastForegroundNotification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        LeadPopup.showRing(ctx, lead)
        waitFor("lead lookup") { com.galvinix.calls.call.LeadRepo.lookedUp }
        assertTrue(nm.allNotifications.any { it.channelId == App.CHANNEL_LEAD })
        val tm = shadowOf(ctx.getSystemService(TelephonyManager::class.java))
        // Going OFFHOOK and then IDLE through the shadow TelephonyManager must make the service
        // remove the lead notification.
        tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE)
        waitFor("popup dismissed") { nm.allNotifications.none { it.channelId == App.CHANNEL_LEAD } }
        controller.destroy() // its delayed sweeps stop with it
    }
}
