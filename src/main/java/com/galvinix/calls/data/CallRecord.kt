/*
 * Holds one call as an immutable record: the phone number, timing, direction, processing status
 * and any recording, transcript or error. Status and direction are plain strings chosen from the
 * constants in the companion object.
 */
package com.galvinix.calls.data

data class CallRecord(
    val id: Long = 0,
    val phone: String,
    val leadName: String? = null,
    val direction: String = DIR_UNKNOWN,
    val startedAt: Long = 0,           // epoch millis
    val durationSec: Int = 0,
    val status: String = ST_PENDING,
    val audioPath: String? = null,     // copied recording in app-private storage
    val transcript: String? = null,
    val pointers: String? = null,
    val outcome: String? = null,
    val followup: String? = null,
    val leadJson: String? = null,
    val error: String? = null,
    val attempts: Int = 0,
    // Which agent handled the call.
    val agentId: String? = null,
) {
    companion object {
        /**
         * A new record starts with status PENDING unless another value is passed. The status
         * values are only string constants, so nothing stops any other string being stored.
         */
        const val ST_PENDING = "PENDING"
        const val ST_PROCESSING = "PROCESSING"
        const val ST_REVIEW = "REVIEW"
        const val ST_IGNORED = "IGNORED"
        const val ST_PUSHED = "PUSHED"
        const val ST_FAILED = "FAILED"
        const val ST_NO_RECORDING = "NO_RECORDING"
        const val ST_NOT_LEAD = "NOT_LEAD"
        const val ST_MISSED = "MISSED"
        const val ST_NOT_CONNECTED = "NOT_CONNECTED"

        // Maps the stored direction to the wire wording.
        fun wireDirection(d: String): String = if (d == DIR_OUT) "outgoing" else "incoming"
        /**
         * wireDirection turns only DIR_OUT into "outgoing". Missed, in, unknown and any other
         * value all become "incoming", so wireDirection("missed") returns "incoming".
         */
        const val DIR_MISSED = "missed"
        const val DIR_OUT = "out"
        const val DIR_IN = "in"
        const val DIR_UNKNOWN = "unknown"
    }
}
