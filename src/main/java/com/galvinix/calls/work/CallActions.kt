package com.galvinix.calls.work

import android.content.Context
import com.galvinix.calls.data.CallRecord
import com.galvinix.calls.data.Db
import com.galvinix.calls.data.Prefs
import com.galvinix.calls.net.Api
import java.io.IOException
import org.json.JSONException

/**
 * User actions on a single call: manually pushing a note for a REVIEW call to the CRM.
 */
object CallActions {

    /** A REVIEW call may be pushed manually only if it is unassigned or assigned to you. */
    fun canPush(ctx: Context, r: CallRecord): Boolean =
        r.status == CallRecord.ST_REVIEW &&
            (r.agentId.isNullOrBlank() || r.agentId == Prefs.getAgentId(ctx))

    /** Split the bullet text back into pointer lines for the CRM. */
    fun pointersOf(text: String?): List<String> =
        (text ?: "").lines().map { it.trim().removePrefix("•").trim() }.filter { it.isNotBlank() }

    /**
     * Log the call to the CRM, mark it PUSHED, and delete its recording. The pipeline's auto-push
     * comes through here too, with auto = true.
     * Throws ApiException if the note is empty.
     */
    @Throws(Api.ApiException::class, IOException::class, JSONException::class)
    fun push(ctx: Context, r: CallRecord, pointers: List<String> = pointersOf(r.pointers), auto: Boolean = false) {
        // Rejecting an empty note here means nothing is sent to the CRM and the record stays in
        // REVIEW with its audio kept.
        if (pointers.isEmpty()) throw Api.ApiException("Note is empty")
        Api.pushToCrm(
            ctx, r.phone, pointers, outcome = r.outcome, followup = r.followup,
            transcript = r.transcript, direction = r.direction,
            durationSec = r.durationSec, startedAt = r.startedAt, auto = auto
        )
        // Status and audio are changed only after the CRM call returns; if it throws, the record
        // stays REVIEW and can be pushed again.
        val db = Db.get(ctx)
        // The pointers actually sent are stored back joined by newlines, so pointersOf on the
        // saved text yields the same list.
        db.update(r.copy(status = CallRecord.ST_PUSHED, pointers = pointers.joinToString("\n")))
        db.dropAudio(r.id)
    }
}
