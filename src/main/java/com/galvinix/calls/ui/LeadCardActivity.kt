package com.galvinix.calls.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.galvinix.calls.call.LeadPopup
import com.galvinix.calls.databinding.ActivityLeadCardBinding
import com.galvinix.calls.databinding.PopupLeadBinding

/** The lead card that the incoming-call notification opens when the app may not draw overlays. */
class LeadCardActivity : AppCompatActivity() {

    lateinit var card: PopupLeadBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivityLeadCardBinding.inflate(layoutInflater)
        setContentView(b.root)
        card = PopupLeadBinding.inflate(layoutInflater, b.leadCardRoot, true)
        // A tap beside the card closes it.
        b.leadCardRootContainer.setOnClickListener { finish() }
        LeadPopup.openCard = this
    }

    override fun onDestroy() {
        if (LeadPopup.openCard === this) LeadPopup.openCard = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        LeadPopup.bind(card)
    }
}
