/*
 * Drives the lead popup with PHONE_STATE_CHANGED broadcasts and checks what is shown. With overlay
 * permission that is the overlay window, read from the shadow window manager's views; without it,
 * a full-screen notification that opens LeadCardActivity. FakeServer answers the lead lookup, and
 * holdLookup delays that answer so a test can move the call to OFFHOOK before it arrives. Every
 * broadcast idles the main looper, so the receivers have run before anything is asserted.
 */
package com.galvinix.calls

import android.app.NotificationManager
import android.content.Intent
import android.telephony.TelephonyManager
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.work.testing.WorkManagerTestInitHelper
import com.galvinix.calls.TestSupport.ctx
import com.galvinix.calls.TestSupport.waitFor
import com.galvinix.calls.call.LeadRepo
import com.galvinix.calls.databinding.PopupLeadBinding
import com.galvinix.calls.ui.LeadCardActivity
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
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import java.util.concurrent.CountDownLatch

/** The incoming-call lead card, from the PHONE_STATE broadcasts as the platform sends them. */
@RunWith(RobolectricTestRunner::class)
class LeadPopupTest {

    private lateinit var server: FakeServer
    /**
     * Both getters extract a fresh shadow on every access.
     */
    private val wm get() = Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(WindowManager::class.java))
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        server = TestSupport.signedIn()
        server.json("/v1/lead", """{"found":true,"lead":{"name":"Priya Nair","business":"Bluefern Stationers","city":"Pune","stage":"negotiation","note":"Wants 40 chairs","isNew":false}}""")
    }

    @After fun tearDown() {
        // Ending every test with IDLE removes the card, the notification and LeadRepo's lead, so
        // the next test starts without them.
        state(TelephonyManager.EXTRA_STATE_IDLE)
        server.shutdown()
    }

    private fun state(s: String, number: String? = null) {
        ctx.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, s)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * single() fails unless exactly one window is shown, so every card() call also checks that.
     */
    private fun card() = PopupLeadBinding.bind(wm.views.single())

    /** Holds the lead lookup's answer until the returned latch is counted down. */
    private fun holdLookup(): CountDownLatch {
        val release = CountDownLatch(1)
        val answer = server.routes.getValue("/v1/lead")
        // The fake server's handler thread blocks until the latch is released, then returns the
        // same answer the route gave before.
        server.routes["/v1/lead"] = { release.await(); answer(it) }
        return release
    }

    @Test
    fun ringingFromALeadShowsTheOverlayCardUntilTheCallEnds() {
        ShadowSettings.setCanDrawOverlays(true)
        state(TelephonyManager.EXTRA_STATE_RINGING, "+919845012345")
        waitFor("lookup") { card().popName.text == "Priya Nair" }
        assertEquals("+919845012345", server.last("/v1/lead").requestUrl!!.queryParameter("phone"))
        assertEquals(ctx.getString(R.string.known_lead), card().popBadge.text.toString())
        // The city and the stage are joined with "  ·  ".
        assertEquals("Pune  ·  negotiation", card().popMeta.text.toString())

        state(TelephonyManager.EXTRA_STATE_OFFHOOK)
        assertEquals(View.GONE, card().popBadge.visibility)
        // In-call, the card drops its badge and sits at the top of the screen.
        assertEquals(Gravity.TOP, (card().root.layoutParams as WindowManager.LayoutParams).gravity)

        state(TelephonyManager.EXTRA_STATE_IDLE)
        assertTrue(wm.views.isEmpty())
        // IDLE removes the window and also clears the looked-up lead.
        assertNull(LeadRepo.lead)
    }

    @Test
    fun withoutOverlayTheFullScreenCardFollowsTheLookupAndTheCall() {
        ShadowSettings.setCanDrawOverlays(false)
        val release = holdLookup()
        state(TelephonyManager.EXTRA_STATE_RINGING, "+919845012345")
        // With no overlay permission, ringing posts exactly one lead-channel notification carrying
        // a full-screen intent, and no window.
        val n = nm.allNotifications.single()
        assertEquals(App.CHANNEL_LEAD, n.channelId)
        val open = shadowOf(n.fullScreenIntent).savedIntent
        assertEquals(LeadCardActivity::class.java.name, open.component!!.className)
        assertTrue(wm.views.isEmpty())
        // The activity is built from the notification's saved intent, the same one the system
        // would launch.
        val card = Robolectric.buildActivity(LeadCardActivity::class.java, open).setup().get()
        val badge = card.findViewById<TextView>(R.id.popBadge)
        assertEquals(ctx.getString(R.string.looking_up), badge.text.toString())

        release.countDown()
        waitFor("lookup") { card.findViewById<TextView>(R.id.popName).text == "Priya Nair" }
        assertEquals("Bluefern Stationers", card.findViewById<TextView>(R.id.popBiz).text.toString())
        assertEquals(ctx.getString(R.string.known_lead), badge.text.toString())
        // Once the lookup answers, the notification's title changes to the lead's name.
        assertEquals("Priya Nair", nm.allNotifications.single().extras.getString("android.title"))

        state(TelephonyManager.EXTRA_STATE_IDLE)
        assertTrue(nm.allNotifications.isEmpty())
        // IDLE cancels the notification and finishes the open card.
        assertTrue(card.isFinishing)
    }

    @Test
    fun aLookupThatAnswersDuringTheCallShowsTheInCallCard() {
        ShadowSettings.setCanDrawOverlays(true)
        val release = holdLookup()
        state(TelephonyManager.EXTRA_STATE_RINGING, "+919845012345")
        assertEquals(ctx.getString(R.string.looking_up), card().popBadge.text.toString())
        // Picked up before the lookup answers: no lead yet, so no card.
        state(TelephonyManager.EXTRA_STATE_OFFHOOK)
        assertTrue(wm.views.isEmpty())

        release.countDown()
        // The in-call card appears as soon as the late answer arrives.
        waitFor("lookup") { wm.views.isNotEmpty() }
        assertEquals("Priya Nair", card().popName.text.toString())
        assertEquals(View.GONE, card().popBadge.visibility)
        assertEquals(Gravity.TOP, (card().root.layoutParams as WindowManager.LayoutParams).gravity)
    }

    @Test
    fun aNumberThatIsNoLeadSaysNotInCrm() {
        ShadowSettings.setCanDrawOverlays(true)
        // Replaces the lead route from setUp for this test only.
        server.json("/v1/lead", """{"found":false}""")
        state(TelephonyManager.EXTRA_STATE_RINGING, "9000000001")
        // There is no name change to wait for here, so the test waits for the lookup flag instead.
        waitFor("lookup") { LeadRepo.lookedUp }
        assertEquals(ctx.getString(R.string.not_in_crm), card().popBadge.text.toString())
        // With no lead, the name field shows the calling number.
        assertEquals("9000000001", card().popName.text.toString())
        // The in-call card needs a lead: none is shown for this call.
        state(TelephonyManager.EXTRA_STATE_OFFHOOK)
        assertTrue(wm.views.isEmpty())
    }
}
