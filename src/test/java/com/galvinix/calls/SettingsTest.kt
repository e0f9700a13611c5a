/*
 * Exercises the settings screen against a FakeServer with agent Asha (ag-1) signed in. It covers
 * the server-address check, sign-out, picking the recordings folder, the auto-push switch and the
 * permission rows. Tests that read the phone's call log or recordings folder first call
 * installProviders, which registers FakeProvider for call_log and docs. They then seed rows with
 * addCall and addRecording. For the permission rows, the test changes system state and then pauses
 * and resumes the screen to see the rows redrawn.
 */
package com.galvinix.calls

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.CallLog
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.galvinix.calls.TestSupport.ctx
import com.galvinix.calls.TestSupport.waitFor
import com.galvinix.calls.call.RecordingFinder
import com.galvinix.calls.data.Db
import com.galvinix.calls.data.Prefs
import com.galvinix.calls.ui.LoginActivity
import com.galvinix.calls.ui.SettingsActivity
import com.galvinix.calls.work.Sweeper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private lateinit var server: FakeServer
    private val now = System.currentTimeMillis()

    @Before fun setUp() {
        server = TestSupport.signedIn()
    }

    @After fun tearDown() = server.shutdown()

    /**
     * Returns the controller rather than the activity, so a test can pause and resume the screen.
     */
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun testConnectionAgainstReachableAndUnreachableServers() {
        val a = open().get()
        // Typed with a trailing slash; the saved URL should have it removed, matching server.url.
        a.findViewById<EditText>(R.id.inputServer).setText(server.url + "/")
        a.findViewById<View>(R.id.btnTest).performClick()
        waitFor("ping") { ShadowToast.getTextOfLatestToast() == ctx.getString(R.string.conn_ok) }
        assertEquals(server.url, Prefs.getServerUrl(ctx))

        // Started and shut down at once, so its URL points at a port nobody answers and the check
        // must report failure.
        val gone = FakeServer().apply { shutdown() }
        a.findViewById<EditText>(R.id.inputServer).setText(gone.url)
        a.findViewById<View>(R.id.btnTest).performClick()
        waitFor("ping") { ShadowToast.getTextOfLatestToast() == ctx.getString(R.string.conn_fail) }
    }

    @Test
    fun signOutClearsTheAgentAndOpensSignIn() {
        val a = open().get()
        // Asha is the name signedIn stores.
        assertEquals("Signed in as Asha", text(a, R.id.loggedInAs))
        a.findViewById<View>(R.id.btnLogout).performClick()
        // Sign-out clears the token and agent id, opens sign-in and closes settings.
        assertEquals("", Prefs.getAgentToken(ctx))
        assertEquals("", Prefs.getAgentId(ctx))
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun aPickedFolderIsKeptAndSearchedForRecordings() {
        TestSupport.installProviders()
        // An empty folder setting makes the button read folder_needed.
        Prefs.setRecordingsTreeUri(ctx, "")
        val a = open().get()
        assertEquals(ctx.getString(R.string.folder_needed), text(a, R.id.btnFolder))
        a.findViewById<View>(R.id.btnFolder).performClick()
        // The folder button asks the system for a document tree and waits for the result.
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        // Simulates the user picking TEST's tree URI.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(TestSupport.TREE)))
        assertEquals(TestSupport.TREE, Prefs.getRecordingsTreeUri(ctx))
        assertEquals(ctx.getString(R.string.folder_ok), text(a, R.id.btnFolder))
        // Exactly one persisted permission, for the picked tree.
        assertEquals(TestSupport.TREE, ctx.contentResolver.persistedUriPermissions.single().uri.toString())

        // One recording 5 s old and one 3 h old; only the first falls inside the one-minute
        // window, so the copy returned holds its text.
        TestSupport.addRecording("Call recording.m4a", now - 5_000, "Hello there")
        TestSupport.addRecording("Voice note.m4a", now - 3 * 60 * 60 * 1000, "Not this one")
        assertEquals("Hello there", RecordingFinder.findAndCopy(ctx, now - 60_000, now)!!.readText())
    }

    @Test
    fun theAutoPushSwitchMakesThePipelinePushAtOnce() {
        TestSupport.installProviders()
        // The lead is found and the processing step returns a transcript, one pointer and the
        // suggested outcome quote_sent.
        server.json("/v1/lead", """{"found":true,"lead":{"name":"Priya Nair"}}""")
        server.json("/v1/process", """{"transcript":"Send the quote.","pointers":["Send the quote"],"suggestedOutcome":"quote_sent"}""")
        server.json("/v1/push", """{"ok":true}""")
        // An incoming 45 s call one minute ago in the call log, and a recording made 10 s ago,
        // inside that window.
        TestSupport.addCall("+919845012345", CallLog.Calls.INCOMING_TYPE, now - 60_000, 45)
        TestSupport.addRecording("Call recording.m4a", now - 10_000, "Send the quote.")
        val a = open().get()
        // Flipping the switch turns auto-push on at once.
        a.findViewById<View>(R.id.switchAutoPush).performClick()
        assertTrue(Prefs.isAutoPush(ctx))

        // The result is read right after this call with no waitFor, so the sweep has finished by
        // the time it returns.
        Sweeper.sweep(ctx, "test", 0)
        val r = Db.get(ctx).recent().single()
        assertEquals("PUSHED", r.status)
        assertNull(r.audioPath)
        val sent = JSONObject(server.last("/v1/push").body.readUtf8())
        // With auto-push on, the push is flagged auto and carries the suggested outcome.
        assertTrue(sent.getBoolean("auto"))
        assertEquals("quote_sent", sent.getString("outcome"))
    }

    @Test
    fun setupRowsFollowTheRealStateAndAskWhenNeeded() {
        // Overlays denied and no phone permissions granted, so both rows ask.
        ShadowSettings.setCanDrawOverlays(false)
        val c = open()
        val a = c.get()
        assertEquals(ctx.getString(R.string.perm_overlay_needed), text(a, R.id.btnOverlay))
        assertEquals(ctx.getString(R.string.perm_phone_needed), text(a, R.id.btnPermissions))
        a.findViewById<View>(R.id.btnOverlay).performClick()
        // The overlay row opens the system screen for overlay permission.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).nextStartedActivity.action)

        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(ctx as android.app.Application).grantPermissions(
            "android.permission.READ_PHONE_STATE", "android.permission.READ_CALL_LOG",
            "android.permission.READ_MEDIA_AUDIO", "android.permission.POST_NOTIFICATIONS"
        )
        // The rows are expected to read the new state only after a resume.
        c.pause().resume()
        assertEquals(ctx.getString(R.string.perm_overlay_ok), text(a, R.id.btnOverlay))
        assertEquals(ctx.getString(R.string.perm_phone_ok), text(a, R.id.btnPermissions))

        // The advanced toggle reveals the diagnostics text.
        a.findViewById<View>(R.id.toggleAdvanced).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.advancedBox).visibility)
        assertTrue(text(a, R.id.diagText).startsWith(ctx.getString(R.string.diagnostics)))
    }
}
