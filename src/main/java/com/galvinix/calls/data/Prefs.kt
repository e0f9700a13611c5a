package com.galvinix.calls.data

import android.content.Context
import android.content.SharedPreferences

/** The app's settings: server, signed-in agent, recordings folder and auto-push. */
object Prefs {

    private fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("galvinix_calls", Context.MODE_PRIVATE)

    private fun get(ctx: Context, key: String) = sp(ctx).getString(key, "") ?: ""
    private fun set(ctx: Context, key: String, value: String) = sp(ctx).edit().putString(key, value).apply()

    fun getServerUrl(ctx: Context) = get(ctx, "server_url")
    fun setServerUrl(ctx: Context, v: String) = set(ctx, "server_url", v)
    fun getAgentToken(ctx: Context) = get(ctx, "agent_token")
    fun setAgentToken(ctx: Context, v: String) = set(ctx, "agent_token", v)
    fun getAgentId(ctx: Context) = get(ctx, "agent_id")
    fun setAgentId(ctx: Context, v: String) = set(ctx, "agent_id", v)
    fun getAgentName(ctx: Context) = get(ctx, "agent_name")
    fun setAgentName(ctx: Context, v: String) = set(ctx, "agent_name", v)
    fun getAgentPhone(ctx: Context) = get(ctx, "agent_phone")
    fun setAgentPhone(ctx: Context, v: String) = set(ctx, "agent_phone", v)
    fun getRecordingsTreeUri(ctx: Context) = get(ctx, "recordings_tree")
    fun setRecordingsTreeUri(ctx: Context, v: String) = set(ctx, "recordings_tree", v)

    fun isAutoPush(ctx: Context) = sp(ctx).getBoolean("auto_push", false)
    fun setAutoPush(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("auto_push", v).apply()

    /** Signed in and a recordings folder chosen: what the setup banner asks for. */
    fun isConfigured(ctx: Context) = getAgentToken(ctx).isNotBlank() && getRecordingsTreeUri(ctx).isNotBlank()
}
