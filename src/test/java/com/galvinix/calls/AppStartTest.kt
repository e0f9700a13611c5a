/*
 * Starts the app the way the platform does and checks the first screen a signed-out user sees. The
 * Application must be App, starting the androidx startup provider must make WorkManager available,
 * and the server address must have its default. The launcher must resolve to MainActivity, which
 * shows a zero total for an empty database and immediately starts LoginActivity.
 */
package com.galvinix.calls

import android.content.Intent
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import com.galvinix.calls.TestSupport.ctx
import com.galvinix.calls.data.Prefs
import com.galvinix.calls.ui.LoginActivity
import com.galvinix.calls.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherOpensHomeAndAsksForSignIn() {
        // Clears the database so the total reads "0".
        TestSupport.resetDb()
        // As the platform starts the app: App from the manifest, its providers, then the launcher.
        assertTrue(ctx is App)
        // The authority has to match the provider's entry in the manifest.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.galvinix.calls.androidx-startup")
        assertNotNull(WorkManager.getInstance(ctx))
        assertEquals("https://server.example", Prefs.getServerUrl(ctx))
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val root = activity.findViewById<android.view.View>(R.id.recycler)
        assertNotNull(root)
        assertEquals("0", activity.findViewById<android.widget.TextView>(R.id.statTotal).text.toString())
        val next: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
    }
}
