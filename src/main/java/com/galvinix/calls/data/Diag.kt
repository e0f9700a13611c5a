package com.galvinix.calls.data

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Diagnostics log kept in app storage for Settings, bounded to the newest lines. */
object Diag {

    private const val MAX_LINES = 300

    private fun file(ctx: Context) = File(ctx.filesDir, "diag.log")

    @Synchronized
    fun log(ctx: Context, tag: String, msg: String) {
        Log.i("GalviNix/$tag", msg)
        val f = file(ctx)
        val time = SimpleDateFormat("dd MMM HH:mm:ss", Locale.US).format(Date())
        val lines = (if (f.exists()) f.readLines() else emptyList()) + "$time [$tag] $msg"
        f.writeText(lines.takeLast(MAX_LINES).joinToString("\n", postfix = "\n"))
    }

    @Synchronized
    fun read(ctx: Context): String = file(ctx).takeIf { it.exists() }?.readText() ?: ""
}
