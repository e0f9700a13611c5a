/*
 * Checks the home health line and the update banner against a FakeServer. By default the server
 * offers versionCode 23 named 1.0-beta18 and serves "APK-BYTES" as the package. home() opens
 * MainActivity and waits until the health line leaves its checking text. Tests then read the
 * banner, tap it and check the toast, the install intent or the file saved in the cache.
 * checkInSettings runs the same update check from the settings screen.
 */
package com.galvinix.calls

import android.content.Intent
import android.widget.TextView
import com.galvinix.calls.TestSupport.ctx
import com.galvinix.calls.TestSupport.waitFor
import com.galvinix.calls.ui.MainActivity
import com.galvinix.calls.ui.SettingsActivity
import java.io.File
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
import org.robolectric.shadows.ShadowToast

/** The home status line and the update banner: check, download, install. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    private lateinit var server: FakeServer

    @Before fun setUp() {
        server = TestSupport.signedIn()
        // The test expects code 23 to show the banner and code 22 not to.
        offer(23)
        server.json("/v1/update/apk", "APK-BYTES")
    }

    @After fun tearDown() = server.shutdown()

    /**
     * The url is a path on the same server, so the download also hits the FakeServer.
     */
    private fun offer(code: Int) =
        server.json("/v1/update", """{"versionCode":$code,"versionName":"1.0-beta18","url":"/v1/update/apk"}""")

    private fun home(): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("health") { a.findViewById<TextView>(R.id.healthText).text != ctx.getString(R.string.health_checking) }
        return a
    }

    private fun banner(a: MainActivity) = a.findViewById<TextView>(R.id.updateBanner)

    @Test
    fun bannerShowsOnlyANewerBuild() {
        val a = home()
        assertTrue(banner(a).isShown)
        assertEquals("Update 1.0-beta18 ready: tap to install", banner(a).text.toString())
        assertEquals(ctx.getString(R.string.health_ok), a.findViewById<TextView>(R.id.healthText).text.toString())

        // A lower offer and a transcriber reported off: no banner, and the health line reads
        // health_mac_off.
        offer(22)
        server.json("/v1/ping", """{"transcriber":false}""")
        val b = home()
        assertFalse(banner(b).isShown)
        assertEquals(ctx.getString(R.string.health_mac_off), b.findViewById<TextView>(R.id.healthText).text.toString())
        checkInSettings(ctx.getString(R.string.up_to_date))
    }

    /**
     * Opens settings, taps the update button and waits for the toast it should show.
     */
    private fun checkInSettings(says: String) {
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        s.findViewById<TextView>(R.id.btnUpdate).performClick()
        waitFor("update check") { ShadowToast.getTextOfLatestToast() == says }
    }

    @Test
    fun tappingTheBannerDownloadsAndOpensTheInstaller() {
        val a = home()
        banner(a).performClick()
        // Peek leaves the intent queued, so nextStartedActivity below still returns it.
        waitFor("installer") { shadowOf(a).peekNextStartedActivity() != null }
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.galvinix.calls.updates", install.data!!.authority)
        // The download is saved as updates/calls-<versionName>.apk in the cache, and the installer
        // is opened through a content URI with authority com.galvinix.calls.updates.
        assertEquals("APK-BYTES", File(ctx.cacheDir, "updates/calls-1.0-beta18.apk").readText())
    }

    @Test
    fun aFailedDownloadShowsWhyAndLeavesTheBannerUsable() {
        // The package route fails with a 500 and an empty body.
        server.json("/v1/update/apk", "", 500)
        val a = home()
        banner(a).performClick()
        waitFor("failure") { ShadowToast.getTextOfLatestToast() == "Download failed: HTTP 500" }
        // After a failure the banner stays enabled with its text unchanged, so it can be tapped
        // again.
        assertTrue(banner(a).isEnabled)
        assertEquals("Update 1.0-beta18 ready: tap to install", banner(a).text.toString())
    }

    @Test
    fun anUnreachableServerShowsOfflineAndSettingsSaysTheCheckFailed() {
        // Shut down before home opens: the health line should read offline, the banner stays
        // hidden and the settings check reports conn_fail.
        server.shutdown()
        val a = home()
        assertEquals(ctx.getString(R.string.health_offline), a.findViewById<TextView>(R.id.healthText).text.toString())
        assertFalse(banner(a).isShown)
        checkInSettings(ctx.getString(R.string.conn_fail))
    }
}
