package com.galvinix.calls.call

import org.json.JSONObject

/** The lead of the current call, filled by [LeadPopup]'s lookup and read by the lead card. */
object LeadRepo {
    @Volatile var number: String? = null
    @Volatile var lead: JSONObject? = null
    /** True once the lookup for [number] has answered (or failed). */
    @Volatile var lookedUp = false

    fun clear() {
        number = null; lead = null; lookedUp = false
    }
}
