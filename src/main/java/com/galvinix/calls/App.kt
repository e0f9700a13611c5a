package com.galvinix.calls

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkManager
import com.galvinix.calls.data.Prefs
import com.galvinix.calls.ui.LoginActivity

class App : Application() {

    companion object {
        const val CHANNEL_PIPELINE = "pipeline"   // ongoing "processing" progress
        const val CHANNEL_REVIEW = "review"       // "summary ready to review"
        const val CHANNEL_LEAD = "lead"           // lead info fallback when the overlay is off
    }

    override fun onCreate() {
        super.onCreate()
        createChannels()

        // Fall back to the default server when none is set or the stored one isn't HTTPS.
        val cur = Prefs.getServerUrl(this)
        if (cur.isBlank() || cur.startsWith("http://")) {
            Prefs.setServerUrl(this, LoginActivity.DEFAULT_SERVER)
        }
        // Cancel any leftover unique "process-call" work.
        runCatching { WorkManager.getInstance(this).cancelUniqueWork("process-call") }
    }

    /**
     * Recreating an existing channel is harmless; the platform keeps user-changed settings, so
     * this runs on every launch.
     */
    private fun createChannels() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_PIPELINE, "Call processing", NotificationManager.IMPORTANCE_LOW
            ).apply { description = "Background transcription and summary progress" }
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_REVIEW, "Ready to review", NotificationManager.IMPORTANCE_HIGH
            ).apply { description = "Call summary ready for review / pushed to CRM" }
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_LEAD, "Incoming lead info", NotificationManager.IMPORTANCE_HIGH
            ).apply { description = "Lead details for incoming calls (fallback when overlay is off)" }
        )
    }
}
