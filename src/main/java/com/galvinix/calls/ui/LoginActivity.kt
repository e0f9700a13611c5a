/*
 * Collects a 10-digit phone and a 4-digit PIN from an on-screen keypad, with editingPhone choosing
 * which field takes each digit and render redrawing both fields from phone, pin and editingPhone
 * after every change. The fourth PIN digit calls doLogin, which runs Api.login on the IO
 * dispatcher, stores the returned token and agent details in Prefs, and closes the screen. On
 * failure it clears the PIN and shows the error.
 */
package com.galvinix.calls.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.galvinix.calls.R
import com.galvinix.calls.data.Prefs
import com.galvinix.calls.databinding.ActivityLoginBinding
import com.galvinix.calls.net.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * PIN login screen. The agent enters their 10-digit phone, taps into PIN,
 * punches 4 digits on a numeric keypad, and the fourth digit logs in.
 */
class LoginActivity : AppCompatActivity() {

    companion object {
        const val DEFAULT_SERVER = "https://server.example"
    }

    private lateinit var b: ActivityLoginBinding
    private var phone = ""
    private var pin = ""
    private var editingPhone = true
    /**
     * True while a login request runs, so type and backspace ignore every key until the request
     * fails.
     */
    private var working = false

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(b.root)

        // Remember the last phone so re-login is one PIN.
        phone = Prefs.getAgentPhone(this).filter { it.isDigit() }.takeLast(10)
        // A stored phone that has fewer than 10 digits after filtering, or none at all, starts in
        // phone entry. A full one goes straight to the PIN.
        editingPhone = phone.length < 10

        // Keypad 0-9
        listOf(b.k0, b.k1, b.k2, b.k3, b.k4, b.k5, b.k6, b.k7, b.k8, b.k9).forEachIndexed { i, btn ->
            btn.setOnClickListener { type('0' + i) }
        }
        b.kDel.setOnClickListener { backspace() }
        b.loginPhone.setOnClickListener { editingPhone = true; pin = ""; render() }
        // The PIN field only takes focus once the phone is complete.
        b.loginPin.setOnClickListener { if (phone.length == 10) { editingPhone = false; render() } }
        render()
    }

    private fun type(c: Char) {
        if (working) return
        b.loginError.visibility = View.GONE
        if (editingPhone) {
            // A digit typed into a full phone starts a new number instead of being dropped.
            phone = if (phone.length == 10) "$c" else phone + c
            // After the tenth digit, input moves to the PIN, so the next digit typed starts it.
            if (phone.length == 10) editingPhone = false
        } else {
            if (pin.length < 4) {
                pin += c
                // The login starts on exactly the fourth digit.
                if (pin.length == 4) doLogin()
            }
        }
        render()
    }
    private fun backspace() {
        if (working) return
        // Backspace on an empty PIN goes back to phone entry and deletes the last phone digit.
        if (editingPhone || pin.isEmpty()) {
            editingPhone = true; pin = ""; phone = phone.dropLast(1)
        } else pin = pin.dropLast(1)
        render()
    }

    @SuppressLint("SetTextI18n")
    private fun render() {
        // Digits are grouped in fives, so 9876543210 shows as "98765 43210".
        b.loginPhone.text = if (phone.isEmpty()) "" else phone.chunked(5).joinToString(" ")
        // A 2-digit PIN shows as ●●○○.
        b.loginPin.text = "●".repeat(pin.length) + "○".repeat(4 - pin.length)
        val teal = ContextCompat.getColor(this, R.color.teal)
        val line = ContextCompat.getColor(this, R.color.line)
        b.loginPhone.setBackgroundResource(if (editingPhone) R.drawable.bg_card_active else R.drawable.bg_card)
        b.loginPin.setBackgroundResource(if (!editingPhone) R.drawable.bg_card_active else R.drawable.bg_card)
        b.loginPhone.setTextColor(if (editingPhone) teal else ContextCompat.getColor(this, R.color.txt))
        b.loginPin.setTextColor(if (editingPhone) line else teal)
    }

    private fun doLogin() {
        working = true
        b.loginStatus.setText(R.string.login_working)
        // A blank stored server URL falls back to DEFAULT_SERVER.
        val base = Prefs.getServerUrl(this).ifBlank { DEFAULT_SERVER }
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val r = Api.login(base, phone, pin)
                Prefs.setServerUrl(this@LoginActivity, base)   // pin it for future sessions
                Prefs.setAgentToken(this@LoginActivity, r.token)
                Prefs.setAgentId(this@LoginActivity, r.agentId)
                Prefs.setAgentName(this@LoginActivity, r.agentName)
                Prefs.setAgentPhone(this@LoginActivity, phone)
                // On success, working stays true, so no key is handled before the screen closes.
                withContext(Dispatchers.Main) { finish() }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    working = false
                    // Clearing working and the PIN lets the agent retype the PIN while keeping the
                    // phone.
                    pin = ""; render()
                    b.loginStatus.setText(R.string.login_footer)
                    b.loginError.text = e.message ?: getString(R.string.conn_fail)
                    b.loginError.visibility = View.VISIBLE
                }
            }
        }
    }
}
