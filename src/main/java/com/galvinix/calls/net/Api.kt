/*
 * Connects the call app to a configured server over blocking OkHttp calls. It looks up callers as
 * leads, uploads call audio or transcript text for processing, pushes call logs to the CRM
 * endpoint, fetches the pending queue, checks server health and logs agents in. Every method
 * except login builds its request through request(), which reads the server URL and agent token
 * from Prefs and adds identity headers. Each call blocks its thread until the response arrives,
 * and most non-success responses are turned into ApiException.
 */
package com.galvinix.calls.net

import android.content.Context
import com.galvinix.calls.BuildConfig
import com.galvinix.calls.data.CallRecord
import com.galvinix.calls.data.DeviceId
import com.galvinix.calls.data.Prefs
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object Api {

    class ApiException(message: String) : Exception(message)

    private val json = "application/json; charset=utf-8".toMediaType()

    /**
     * Shared client for every call except the fast lookup. It is internal, so other code in the
     * module can reuse its long read timeout.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(9, TimeUnit.MINUTES)   // processing a long call can take minutes
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    // Short-timeout client for the screening lookup.
    private val fastClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .build()

    /**
     * Throws before any network work when no URL is stored. The path is appended by plain
     * concatenation, so each caller passes a path starting with '/'.
     */
    internal fun request(ctx: Context, path: String): Request.Builder {
        val base = Prefs.getServerUrl(ctx)
        if (base.isBlank()) throw ApiException("Server URL not configured")
        return Request.Builder()
            .url(base + path)
            .header("X-Agent-Token", Prefs.getAgentToken(ctx))
            .header("X-Device", DeviceId.label(ctx))
            .header("X-App-Version", BuildConfig.VERSION_NAME)
    }

    /** Caller-ID screening lookup — null if not a lead. */
    fun lookupLead(ctx: Context, phone: String): JSONObject? = lookupWith(client, ctx, phone)

    /** Same lookup with short timeouts, for the during-call screen. */
    fun lookupLeadFast(ctx: Context, phone: String): JSONObject? = lookupWith(fastClient, ctx, phone)

    /**
     * Encodes the phone for the query string, so "+1 555" becomes "%2B1+555". A 404 or a body
     * without found=true yields null, and any other failure throws.
     */
    private fun lookupWith(c: OkHttpClient, ctx: Context, phone: String): JSONObject? {
        val req = request(ctx, "/v1/lead?phone=${URLEncoder.encode(phone, "UTF-8")}").get().build()
        c.newCall(req).execute().use { resp ->
            if (resp.code == 404) return null
            if (!resp.isSuccessful) throw ApiException("Lookup failed: HTTP ${resp.code}")
            // A missing body parses as an empty object, so found defaults to false and the method
            // returns null.
            val data = JSONObject(resp.body?.string() ?: "{}")
            return if (data.optBoolean("found", false)) data.optJSONObject("lead") else null
        }
    }

    /**
     * Holds the parsed reply of processCall. suggestedOutcome is null when the server sent nothing
     * or blank text, and suggestedFollowupDays is 0 when the field is absent.
     */
    data class ProcessResult(
        val transcript: String,
        val pointers: List<String>,
        val suggestedOutcome: String?,
        val suggestedFollowupDays: Int
    )

    /** Upload audio (or pass transcript text) to get the AI transcript + pointers. */
    fun processCall(
        ctx: Context,
        audioFile: File?,
        transcript: String?,
        phone: String,
        direction: String,
        durationSec: Int,
        startedAt: Long
    ): ProcessResult {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("phone", phone)
            .addFormDataPart("direction", CallRecord.wireDirection(direction))
            .addFormDataPart("durationSec", durationSec.toString())
            .addFormDataPart("startedAt", startedAt.toString())
        /**
         * Transcript and audio are both optional and independent, so either one, both or neither
         * may be sent.
         */
        if (transcript != null) body.addFormDataPart("transcript", transcript)
        if (audioFile != null) {
            // The extension is matched case-insensitively, so "CALL.M4A" gives audio/mp4. Unknown
            // extensions also fall back to audio/mp4.
            val mime = when (audioFile.extension.lowercase()) {
                "m4a" -> "audio/mp4"; "mp3" -> "audio/mpeg"; "wav" -> "audio/wav"
                "3gp", "3gpp" -> "audio/3gpp"; "amr" -> "audio/amr"; "ogg" -> "audio/ogg"
                else -> "audio/mp4"
            }
            body.addFormDataPart("audio", audioFile.name, audioFile.asRequestBody(mime.toMediaType()))
        }
        val req = request(ctx, "/v1/process").post(body.build()).build()
        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string() ?: "{}"
            if (!resp.isSuccessful) {
                // runCatching absorbs a non-JSON error body. optString yields "" for a missing
                // key, and trim() then drops the trailing space, giving for example "Process
                // failed: HTTP 500".
                val msg = runCatching { JSONObject(raw).optString("error") }.getOrNull()
                throw ApiException("Process failed: HTTP ${resp.code} ${msg ?: ""}".trim())
            }
            val data = JSONObject(raw)
            val pointers = mutableListOf<String>()
            // Each element is read with getString. When the array is absent, pointers stays empty.
            data.optJSONArray("pointers")?.let { arr ->
                for (i in 0 until arr.length()) pointers.add(arr.getString(i))
            }
            return ProcessResult(
                transcript = data.optString("transcript", ""),
                pointers = pointers,
                suggestedOutcome = data.optString("suggestedOutcome", "").takeIf { it.isNotBlank() },
                suggestedFollowupDays = data.optInt("suggestedFollowupDays", 0)
            )
        }
    }

    /**
     * Push the call log to the server's CRM endpoint.
     * @param auto true when pushed automatically.
     */
    fun pushToCrm(
        ctx: Context,
        phone: String,
        pointers: List<String>,
        outcome: String?,
        followup: String?,
        transcript: String?,
        direction: String,
        durationSec: Int,
        startedAt: Long,
        auto: Boolean
    ) {
        // Null values are stored as JSONObject.NULL, so the key is still sent with an explicit
        // null. A plain null would remove the key from the object.
        val payload = JSONObject().apply {
            put("phone", phone)
            put("pointers", JSONArray(pointers))
            put("outcome", outcome ?: JSONObject.NULL)
            put("followup", followup ?: JSONObject.NULL)
            put("transcript", transcript ?: JSONObject.NULL)
            put("direction", CallRecord.wireDirection(direction))
            put("durationSec", durationSec)
            put("startedAt", startedAt)
            put("auto", auto)
        }
        val req = request(ctx, "/v1/push")
            .post(payload.toString().toRequestBody(json)).build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiException("Push failed: HTTP ${resp.code}")
        }
    }

    /** Agent's pending call-log queue. */
    fun fetchPending(ctx: Context): JSONArray {
        val req = request(ctx, "/v1/pending").get().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiException("Pending failed: HTTP ${resp.code}")
            // Returns an empty array when the items key is missing or the body is empty, so
            // callers never get null.
            return JSONObject(resp.body?.string() ?: "{}").optJSONArray("items") ?: JSONArray()
        }
    }

    /**
     * Reports the server's transcriber flag, which defaults to true when the field is absent. It
     * throws on a non-success status.
     */
    fun health(ctx: Context): Boolean {
        val req = request(ctx, "/v1/ping").get().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiException("HTTP ${resp.code}")
            return JSONObject(resp.body?.string() ?: "{}").optBoolean("transcriber", true)
        }
    }

    /** @return true if the ping request succeeds. */
    fun ping(ctx: Context): Boolean {
        // Unlike health, this returns false on a non-success status. It still throws when no URL
        // is configured or the connection fails.
        val req = request(ctx, "/v1/ping").get().build()
        client.newCall(req).execute().use { resp -> return resp.isSuccessful }
    }

    data class LoginResult(val token: String, val agentId: String, val agentName: String)

    /**
     * Exchange the agent's phone + PIN for their agent token.
     * serverUrl is passed explicitly rather than read from prefs.
     */
    fun login(serverUrl: String, phone: String, pin: String): LoginResult {
        val base = serverUrl.trim().trimEnd('/')
        if (base.isBlank()) throw ApiException("Server URL required")
        val payload = JSONObject().apply {
            put("phone", phone)
            put("pin", pin)
        }
        val req = Request.Builder().url(base + "/v1/login")
            .post(payload.toString().toRequestBody(json)).build()
        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string() ?: "{}"
            if (!resp.isSuccessful) {
                val msg = runCatching { JSONObject(raw).optString("error") }.getOrNull()
                // Uses the server's error text when it is non-blank. Otherwise it reports the HTTP
                // code.
                throw ApiException(msg?.takeIf { it.isNotBlank() } ?: "Login failed (HTTP ${resp.code})")
            }
            val data = JSONObject(raw)
            val token = data.optString("token", "")
            val agent = data.optJSONObject("agent")
            // A blank token or a missing agent object is rejected. The agent's id and name fall
            // back to "" when absent.
            if (token.isBlank() || agent == null) throw ApiException("Bad login response")
            return LoginResult(token, agent.optString("id", ""), agent.optString("name", ""))
        }
    }
}
