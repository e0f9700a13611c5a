/*
 * Settings: the signed-in agent, the server address, updates, auto-push, and the setup rows that
 * the pipeline and the lead popup need (permissions, overlay, battery, recordings folder,
 * full-screen lead cards, call recording). onResume redraws every row from the real state; a row
 * that still needs something asks for it when tapped.
 */
package com.galvinix.calls.ui

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.telecom.TelecomManager
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.galvinix.calls.BuildConfig
import com.galvinix.calls.R
import com.galvinix.calls.data.Diag
import com.galvinix.calls.data.Prefs
import com.galvinix.calls.databinding.ActivitySettingsBinding
import com.galvinix.calls.net.Api
import com.galvinix.calls.net.Updater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps the binding that onCreate sets; onResume, onPause and every click handler read it, so none
 * of them may run before onCreate.
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var b: ActivitySettingsBinding

    /** Phone state, call log, call audio and notifications: what the pipeline and popup use. */
    private val permissions = listOfNotNull(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_CALL_LOG,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else null,
    )

    /**
     * Registered while the activity is being constructed, as the result API requires. The callback
     * redraws the rows whatever the user answered, so a denied permission simply leaves its row
     * amber.
     */
    private val askPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { refreshRows() }

    /**
     * A cancelled picker gives a null uri, and then the saved folder and the rows stay as they
     * were.
     */
    private val pickFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // Keeps the grant across restarts, so RecordingFinder can still read the folder later.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // refreshRows treats any non-blank stored value as a chosen folder.
            Prefs.setRecordingsTreeUri(this, uri.toString())
            Toast.makeText(this, R.string.folder_saved, Toast.LENGTH_SHORT).show()
            refreshRows()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.btnBack.setOnClickListener { finish() }
        b.versionText.text = getString(R.string.version_label, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        // The field is filled once here. Edits reach Prefs only through saveServer, which runs on
        // pause and before a connection test.
        b.inputServer.setText(Prefs.getServerUrl(this))
        b.btnLogout.setOnClickListener { logout() }
        b.btnTest.setOnClickListener { testConnection() }
        b.btnUpdate.setOnClickListener { checkUpdate() }
        b.switchAutoPush.isChecked = Prefs.isAutoPush(this)
        // Each flip is written at once. Sweeper.process reads this flag after each call reaches
        // REVIEW to choose between auto-push and a review notification.
        b.switchAutoPush.setOnCheckedChangeListener { _, on -> Prefs.setAutoPush(this, on) }

        // Asks for the whole list at once. On API 33 and up that includes READ_MEDIA_AUDIO and
        // POST_NOTIFICATIONS; below that it includes READ_EXTERNAL_STORAGE.
        b.btnPermissions.setOnClickListener { askPermissions.launch(permissions.toTypedArray()) }
        b.btnOverlay.setOnClickListener { open(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg())) }
        b.btnBattery.setOnClickListener { open(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg())) }
        b.btnFolder.setOnClickListener { pickFolder.launch(null) }
        b.btnFsi.setOnClickListener {
            // Below API 34 a tap does nothing; refreshRows shows that row as OK there anyway.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) open(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg()))
        }
        // The platform offers no state to check for this row, so refreshRows never recolours it.
        // If no activity handles the intent, open logs the failure instead of crashing.
        b.btnAutoRecord.setOnClickListener { open(Intent(TelecomManager.ACTION_SHOW_CALL_SETTINGS)) }
        b.toggleAdvanced.setOnClickListener {
            val show = !b.advancedBox.isVisible
            b.advancedBox.isVisible = show
            b.toggleAdvanced.setText(if (show) R.string.advanced_hide else R.string.advanced_show)
            // The diagnostics text is read only at the moment the box is opened; it is not
            // refreshed while the box stays open.
            if (show) b.diagText.text = getString(R.string.diagnostics) + "\n" + Diag.read(this)
        }
    }

    /**
     * Runs on each return from a system settings screen, where grants may have changed outside the
     * app, so the sign-in line and every row are rebuilt here.
     */
    override fun onResume() {
        super.onResume()
        val name = Prefs.getAgentName(this)
        // Sign-in is judged by a non-blank token, the same test Sweeper uses before it sweeps; the
        // name is only displayed.
        val signedIn = Prefs.getAgentToken(this).isNotBlank()
        b.loggedInAs.text = if (signedIn) getString(R.string.logged_in_as, name) else getString(R.string.not_logged_in)
        b.btnLogout.isVisible = signedIn
        refreshRows()
    }

    override fun onPause() {
        super.onPause()
        // Saving on pause keeps a typed address whether the user leaves with the back button, by
        // opening a system screen, or by switching apps.
        saveServer()
    }

    private fun saveServer() {
        val url = b.inputServer.text.toString().trim().trimEnd('/')
        if (url.isNotBlank()) Prefs.setServerUrl(this, url)
    }

    private fun refreshRows() {
        // The row turns green only when every permission in the list is granted; a single missing
        // one shows the needed text.
        val phoneOk = permissions.all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }
        row(b.btnPermissions, phoneOk, R.string.perm_phone_ok, R.string.perm_phone_needed)
        row(b.btnOverlay, Settings.canDrawOverlays(this), R.string.perm_overlay_ok, R.string.perm_overlay_needed)
        val batteryOk = getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)
        row(b.btnBattery, batteryOk, R.string.battery_ok, R.string.battery_needed)
        row(b.btnFolder, Prefs.getRecordingsTreeUri(this).isNotBlank(), R.string.folder_ok, R.string.folder_needed)
        // The version check short-circuits, so canUseFullScreenIntent, which exists only from API
        // 34, is never called on older devices.
        val fsiOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
        row(b.btnFsi, fsiOk, R.string.fsi_ok, R.string.fsi_needed)
    }

    private fun row(v: TextView, ok: Boolean, okRes: Int, neededRes: Int) {
        // Green for ok, amber for needed, with the matching string for each state.
        v.setText(if (ok) okRes else neededRes)
        v.setTextColor(ContextCompat.getColor(this, if (ok) R.color.green_txt else R.color.amber_txt))
    }

    private fun pkg() = Uri.parse("package:$packageName")

    /**
     * Any exception from startActivity, such as no app handling the action, is logged to Diag
     * along with the intent's action.
     */
    private fun open(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: Exception) {
            Diag.log(this, "settings", "can't open ${intent.action}: ${e.message}")
        }
    }

    private fun logout() {
        // Blanking the token is what makes onResume and Sweeper.sweep treat the user as signed
        // out; the server address and the other settings are kept.
        Prefs.setAgentToken(this, "")
        Prefs.setAgentId(this, "")
        Prefs.setAgentName(this, "")
        startActivity(Intent(this, LoginActivity::class.java))
        // Finishing keeps the back button from returning to settings from the login screen.
        finish()
    }

    private fun testConnection() {
        // Saves first, so the ping goes to the address currently typed in the field.
        saveServer()
        lifecycleScope.launch(Dispatchers.IO) {
            // A thrown exception counts the same as a false answer: both show conn_fail.
            val ok = runCatching { Api.ping(this@SettingsActivity) }.getOrDefault(false)
            withContext(Dispatchers.Main) {
                Toast.makeText(this@SettingsActivity, if (ok) R.string.conn_ok else R.string.conn_fail, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun checkUpdate() {
        lifecycleScope.launch(Dispatchers.IO) {
            // Unlike testConnection, this does not save the field first.
            val latest = Updater.check(this@SettingsActivity)
            // check gives null on a failure too: a server that doesn't answer a ping isn't "up to date".
            val reachable = latest != null || runCatching { Api.ping(this@SettingsActivity) }.getOrDefault(false)
            // The download's failure is kept in a Result, so its message can be shown instead of
            // being thrown.
            val apk = latest?.let { runCatching { Updater.download(this@SettingsActivity, it) } }
            withContext(Dispatchers.Main) {
                when {
                    // The order of these branches matters: with no apk, an unreachable server must
                    // be reported before up_to_date is considered. With an apk, success installs
                    // it and failure shows the exception's message.
                    apk == null && !reachable -> Toast.makeText(this@SettingsActivity, R.string.conn_fail, Toast.LENGTH_SHORT).show()
                    apk == null -> Toast.makeText(this@SettingsActivity, R.string.up_to_date, Toast.LENGTH_SHORT).show()
                    else -> apk.onSuccess { Updater.install(this@SettingsActivity, it) }
                        .onFailure { Toast.makeText(this@SettingsActivity, it.message, Toast.LENGTH_LONG).show() }
                }
            }
        }
    }
}
