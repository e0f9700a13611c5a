/*
 * Starts the app as a launch would and points it at a real server named by system properties. If
 * the home screen sends the user to sign-in, it signs in by clicking the keypad. It prints the
 * visible text of the sign-in and home screens and tries to save a screenshot. The home controller
 * is kept so it can be paused and resumed after sign-in, which makes home reload for the new
 * agent. The order matters: initializers, server address, launch, sign-in, health check, sync
 * wait, refresh, print.
 */
package com.galvinix.calls

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.galvinix.calls.TestSupport.ctx
import com.galvinix.calls.TestSupport.waitFor
import com.galvinix.calls.data.Prefs
import com.galvinix.calls.ui.LoginActivity
import com.galvinix.calls.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: starts the app as Android does against a running server and prints the home
 * screen (README). mvn test -Dtest=StartApp -Dserver=URL -Dphone=PHONE -Dpin=PIN
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        // Runs the androidx startup initializers, as the provider would on a device.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.galvinix.calls.androidx-startup")
        // The server address, as typed into Settings.
        Prefs.setServerUrl(ctx, System.getProperty("server", "https://localhost:8443"))
        // Uses the package's launcher intent, as the home screen would.
        val home = Robolectric.buildActivity(MainActivity::class.java, ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)).setup()
        val next = shadowOf(home.get()).nextStartedActivity
        // Home sends an agent with no sign-in to LoginActivity.
        if (next?.component?.className == LoginActivity::class.java.name) {
            val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
            println("== sign-in screen ==\n" + texts(login.window.decorView).joinToString("\n"))
            val keys = "${System.getProperty("phone", "")}${System.getProperty("pin", "")}"
            // Phone then PIN are typed as one key sequence, each character finding key "k" plus
            // that digit by resource name.
            keys.forEach { login.findViewById<View>(ctx.resources.getIdentifier("k$it", "id", ctx.packageName)).performClick() }
            // Stops on either outcome, a finished screen or a shown error, within 20 s.
            waitFor("sign-in", 20_000) { login.isFinishing || login.findViewById<View>(R.id.loginError).isShown }
            if (!login.isFinishing) println("sign-in failed: " + login.findViewById<TextView>(R.id.loginError).text)
            home.pause().resume()
        }
        val main = home.get()
        // Waits until the health line no longer reads health_checking.
        waitFor("server health", 20_000) { main.findViewById<TextView>(R.id.healthText).text != ctx.getString(R.string.health_checking) }
        Thread.sleep(3_000) // the app-open sweep and the pending-queue sync
        // waitFor idles the main looper before the condition runs, so refresh runs after pending
        // main-thread work; returning true ends the wait at once.
        waitFor("refresh") { main.refresh(); true }
        println("== home screen ==\n" + texts(main.window.decorView).joinToString("\n"))
        val root = main.window.decorView
        runCatching {
            // Bitmap.createBitmap rejects a zero width or height, so an unlaid-out view is sized
            // 1×1; any failure only prints a note.
            val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            File("target/home.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: target/home.png")
        }.onFailure { println("no screenshot on this host: $it") }
    }

    /**
     * Depth-first walk that collects the non-blank text of visible TextViews, buttons included; a
     * hidden view skips its whole subtree.
     */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
