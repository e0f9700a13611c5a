/*
 * Drives sign-in, the home list, the review screen and pushing through the real activities under
 * Robolectric, against a scripted FakeServer. setUp gives each test a fresh database with agent
 * ag-1 signed in, and makes /v1/push answer ok unless a test overrides it. Tests insert
 * CallRecords straight into Db, build an activity and click its views. They then use waitFor,
 * which idles the main looper while the app's network work runs on other threads. Last, they check
 * the stored row, the recording file on disk and the requests the server recorded.
 */
package com.galvinix.calls

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.galvinix.calls.TestSupport.ctx
import com.galvinix.calls.TestSupport.insert
import com.galvinix.calls.TestSupport.waitFor
import com.galvinix.calls.data.CallRecord
import com.galvinix.calls.data.Db
import com.galvinix.calls.data.Prefs
import com.galvinix.calls.databinding.ItemCallBinding
import com.galvinix.calls.ui.LoginActivity
import com.galvinix.calls.ui.MainActivity
import com.galvinix.calls.ui.ReviewActivity
import java.io.File
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Sign-in, home, review and push, through the screens as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * A new scripted server for each test, built in setUp and shut down in tearDown; tests add or
     * replace routes on it before opening a screen.
     */
    private lateinit var server: FakeServer
    /**
     * Read when the test instance is made, so every startedAt and file name in one test is
     * relative to the same instant.
     */
    private val now = System.currentTimeMillis()

    @Before fun setUp() {
        server = TestSupport.signedIn()
        // Default push reply; refusedPushesKeepTheCallInReview swaps it for a 502.
        server.json("/v1/push", """{"ok":true}""")
    }

    @After fun tearDown() = server.shutdown()

    /**
     * A call waiting for review, owned by the signed-in agent ag-1 by default, with a real audio
     * file so tests can check that it is deleted. The 125 s duration should show as 2:05, and the
     * leading bullet in the pointers should be stripped before sending.
     */
    private fun review(pointers: String? = "• Wants a quote", agentId: String? = "ag-1", status: String = "REVIEW"): CallRecord {
        // The random part keeps file names distinct when one test inserts several calls, as the
        // status table does, so deleting one call's audio never touches another's.
        val audio = File(ctx.filesDir, "rec-$now-${Math.random()}.m4a").apply { writeText("audio") }
        return insert(
            CallRecord(phone = "+919845012345", leadName = "Priya", direction = "in", startedAt = now, durationSec = 125,
                status = status, pointers = pointers, transcript = "Hello", outcome = "quote_sent", audioPath = audio.path, agentId = agentId)
        )
    }

    /**
     * Clicks keypad keys k0..k9 by digit value, for example '4' - '0' = 4 gives R.id.k4; only
     * digits are valid, since any other character indexes outside the list.
     */
    private fun type(a: LoginActivity, digits: String) = digits.forEach {
        a.findViewById<View>(listOf(R.id.k0, R.id.k1, R.id.k2, R.id.k3, R.id.k4, R.id.k5, R.id.k6, R.id.k7, R.id.k8, R.id.k9)[it - '0']).performClick()
    }

    @Test
    fun signInStoresTheAgentAndCloses() {
        // Starts signed out, and the token must still be empty after the failed attempt.
        Prefs.setAgentToken(ctx, "")
        // Accepts only PIN 4821 with phone 9876500011; any other pair gets a 401 whose error text
        // the screen must show as is.
        server.routes["/v1/login"] = { req ->
            val body = JSONObject(req.body.readUtf8())
            if (body.getString("pin") == "4821" && body.getString("phone") == "9876500011")
                MockResponse().setBody("""{"token":"t1","agent":{"id":"ag-9","name":"Neha"}}""")
            else MockResponse().setResponseCode(401).setBody("""{"error":"Wrong PIN"}""")
        }
        // The last agent's phone is filled in; the new agent types over it.
        Prefs.setAgentPhone(ctx, "9000000000")
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Focuses the phone field. The 14 typed digits then split into the phone 9876500011,
        // replacing the prefilled number, and the PIN 1111, which the route rejects.
        a.findViewById<View>(R.id.loginPhone).performClick()
        type(a, "98765000111111")
        val error = a.findViewById<TextView>(R.id.loginError)
        waitFor("login error") { error.visibility == View.VISIBLE }
        assertEquals("Wrong PIN", error.text.toString())
        // After a rejected PIN the dots reset to four empty circles.
        assertEquals("○○○○", a.findViewById<TextView>(R.id.loginPin).text.toString())
        assertEquals("", Prefs.getAgentToken(ctx))

        // Only the PIN is typed now; the phone entered earlier is kept, so the request matches the
        // accepted pair.
        type(a, "4821")
        waitFor("sign-in") { a.isFinishing }
        assertEquals("t1", Prefs.getAgentToken(ctx))
        assertEquals("ag-9", Prefs.getAgentId(ctx))
        assertEquals("Neha", Prefs.getAgentName(ctx))
        // The phone is stored so the next sign-in can prefill it.
        assertEquals("9876500011", Prefs.getAgentPhone(ctx))
    }

    /** Binds every row of the list through the screen's own adapter. */
    private fun rows(a: MainActivity): List<View> {
        // Each call creates and binds fresh holders, so the views reflect the adapter's state at
        // that moment; call it again after a click that changes the list.
        val rv = a.findViewById<RecyclerView>(R.id.recycler)
        val ad = rv.adapter!!
        return (0 until ad.itemCount).map { i ->
            ad.createViewHolder(rv, ad.getItemViewType(i)).also { ad.bindViewHolder(it, i) }.itemView
        }
    }

    /**
     * Group headers are plain TextViews; call rows are item_call layouts, read through their
     * callName field.
     */
    private fun text(v: View) = (v as? TextView)?.text?.toString() ?: ItemCallBinding.bind(v).callName.text.toString()

    @Test
    fun homeShowsTodayAndGroupsTheCalls() {
        // Five calls: one in review, pushed, pending and missed from today, plus an ignored one
        // two days back.
        val r = review()
        insert(CallRecord(phone = "111", direction = "out", startedAt = now - 1000, durationSec = 30, status = "PUSHED"))
        // The app-open sweep finds the lead but no recording yet, so this call stays in progress.
        server.json("/v1/lead", """{"found":true,"lead":{"name":"Lead"}}""")
        // This pending call should be listed under In progress, shown by its number because it has
        // no lead name.
        insert(CallRecord(phone = "222", direction = "in", startedAt = now - 2000, durationSec = 30, status = "PENDING"))
        insert(CallRecord(phone = "333", direction = "missed", startedAt = now - 3000, status = "MISSED"))
        insert(CallRecord(phone = "444", direction = "in", startedAt = now - 86_400_000L * 2, status = "IGNORED"))
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // Total 4 leaves out the ignored call from two days back; synced counts the one PUSHED
        // call and review the one REVIEW call.
        assertEquals("4", a.findViewById<TextView>(R.id.statTotal).text.toString())
        assertEquals("1", a.findViewById<TextView>(R.id.statSynced).text.toString())
        assertEquals("1", a.findViewById<TextView>(R.id.statReview).text.toString())
        // Done holds the pushed and missed calls, starts collapsed (▸) and shows only its count.
        assertEquals(listOf("Needs you (1)", "Priya", "In progress (1)", "222", "Done (2) ▸"), rows(a).map(::text))

        // Tapping the Done header expands it (▾); its rows should follow newest first, 111 at now
        // - 1000 before 333 at now - 3000.
        rows(a).last().performClick()
        assertEquals(listOf("Done (2) ▾", "111", "333"), rows(a).map(::text).takeLast(3))

        // Row 1 is Priya's card under the Needs you header; tapping it should open the review
        // screen for that call.
        rows(a)[1].performClick()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(ReviewActivity::class.java.name, open.component!!.className)
        // The -1 default makes a missing call_id fail the assertion.
        assertEquals(r.id, open.getLongExtra("call_id", -1))
    }

    @Test
    fun pushFromTheCardMarksPushedAndDropsTheAudio() {
        val r = review()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Pushes straight from the card's action button, without opening the review screen.
        ItemCallBinding.bind(rows(a)[1]).btnAction.performClick()
        waitFor("push") { Db.get(ctx).get(r.id)!!.status == "PUSHED" }
        val sent = JSONObject(server.last("/v1/push").body.readUtf8())
        // The bullet from "• Wants a quote" is stripped before the pointer is sent.
        assertEquals("[\"Wants a quote\"]", sent.getJSONArray("pointers").toString())
        assertEquals("quote_sent", sent.getString("outcome"))
        // A tap on the card counts as a manual push, so auto is false.
        assertFalse(sent.getBoolean("auto"))
        // Once pushed, the stored path is cleared and the recording is deleted from disk.
        assertNull(Db.get(ctx).get(r.id)!!.audioPath)
        assertFalse(File(r.audioPath!!).exists())
    }

    /**
     * Opens the review screen for the call id passed in the call_id extra, run through to resumed.
     */
    private fun open(r: CallRecord) =
        Robolectric.buildActivity(ReviewActivity::class.java, Intent(ctx, ReviewActivity::class.java).putExtra("call_id", r.id)).setup().get()

    /**
     * Each case inserts its own call and opens a fresh screen; the status is passed as the
     * assertion message, so a failure names its case.
     */
    @Test
    fun reviewShowsNotesAndActionsPerStatusAndAgent() {
        // status, agent -> note, push enabled, retry shown, ignore shown
        val cases = listOf(
            Triple("REVIEW", "ag-1", listOf(null, true, true, true)),
            Triple("REVIEW", "ag-2", listOf(ctx.getString(R.string.other_agent_note), false, false, false)),
            Triple("NOT_LEAD", "ag-1", listOf(ctx.getString(R.string.not_lead_note), false, false, false)),
            Triple("NO_RECORDING", null, listOf(ctx.getString(R.string.no_recording_note), true, true, true)),
            Triple("PUSHED", "ag-1", listOf(null, false, false, false)),
        )
        for ((status, agent, want) in cases) {
            val a = open(review(agentId = agent, status = status))
            val note = a.findViewById<TextView>(R.id.errorNote)
            // A hidden note counts as null, so the REVIEW and PUSHED cases expect no note.
            assertEquals(status, want[0], if (note.visibility == View.VISIBLE) note.text.toString() else null)
            assertEquals(status, want[1], a.findViewById<View>(R.id.btnPush).isEnabled)
            assertEquals(status, want[2], a.findViewById<View>(R.id.btnRetry).visibility == View.VISIBLE)
            assertEquals(status, want[3], a.findViewById<View>(R.id.btnIgnore).visibility == View.VISIBLE)
        }
        // The title uses the lead name.
        val a = open(review())
        assertEquals("Priya", a.findViewById<TextView>(R.id.rvTitle).text.toString())
        // Direction "in" reads Incoming, and 125 s reads 2:05.
        assertTrue(a.findViewById<TextView>(R.id.rvSub).text.startsWith("Incoming  ·  2:05  ·  "))
        val missed = insert(CallRecord(phone = "333", direction = "missed", startedAt = now, status = "MISSED"))
        // The test expects a missed call to read Incoming as well, with a 0:00 duration.
        assertTrue(open(missed).findViewById<TextView>(R.id.rvSub).text.startsWith("Incoming  ·  0:00  ·  "))
        // The toggle reveals the full transcript.
        a.findViewById<View>(R.id.toggleTranscript).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.transcriptFull).visibility)
    }

    @Test
    fun pushFromReviewSendsTheEditedPointers() {
        val r = review()
        val a = open(r)
        // The edit keeps one bullet and a trailing newline; both should be dropped from what is
        // stored.
        a.findViewById<TextView>(R.id.pointersEdit).text = "• Wants a quote\nCall back Monday\n"
        a.findViewById<View>(R.id.btnPush).performClick()
        // A successful push from review closes the screen.
        waitFor("push") { a.isFinishing }
        val pushed = Db.get(ctx).get(r.id)!!
        assertEquals("PUSHED", pushed.status)
        assertEquals("Wants a quote\nCall back Monday", pushed.pointers)
        assertNull(pushed.audioPath)
    }

    @Test
    fun refusedPushesKeepTheCallInReview() {
        val r = review()
        val a = open(r)
        // Only a bullet and spaces count as no pointers: a toast is shown and nothing is sent, as
        // the zero request count proves.
        a.findViewById<TextView>(R.id.pointersEdit).text = " •\n "
        a.findViewById<View>(R.id.btnPush).performClick()
        assertEquals(ctx.getString(R.string.pointers_empty), ShadowToast.getTextOfLatestToast())
        assertEquals(0, server.count("/v1/push"))

        // Switches the push route to a 502 failure.
        server.json("/v1/push", """{"error":"CRM down"}""", 502)
        a.findViewById<TextView>(R.id.pointersEdit).text = "Wants a quote"
        a.findViewById<View>(R.id.btnPush).performClick()
        // Waits for the exact toast text the app shows after the 502.
        waitFor("push failure") { ShadowToast.getTextOfLatestToast() == "Push failed: Push failed: HTTP 502" }
        // A failed push leaves the call in REVIEW, keeps its audio and re-enables the push button
        // for another try.
        assertEquals("REVIEW", Db.get(ctx).get(r.id)!!.status)
        assertTrue(File(r.audioPath!!).exists())
        assertTrue(a.findViewById<View>(R.id.btnPush).isEnabled)
    }

    @Test
    fun ignoreAsSpamHidesTheCall() {
        val r = review()
        val a = open(r)
        // Ignore asks for confirmation; the dialog's positive button confirms it.
        a.findViewById<View>(R.id.btnIgnore).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("dialog") { a.isFinishing }
        assertEquals("IGNORED", Db.get(ctx).get(r.id)!!.status)
        // Ignored calls drop out of the recent list, and their audio is deleted.
        assertTrue(Db.get(ctx).recent().isEmpty())
        assertFalse(File(r.audioPath!!).exists())
    }
}
