package com.galvinix.calls.data

import android.content.Context
import android.os.Build
import java.util.UUID

/** The X-Device header: the device's model and an id kept for this install. */
object DeviceId {

    fun label(ctx: Context): String {
        val sp = ctx.getSharedPreferences("galvinix_device", Context.MODE_PRIVATE)
        val id = sp.getString("id", null) ?: UUID.randomUUID().toString().take(8).also {
            sp.edit().putString("id", it).apply()
        }
        return "${Build.MANUFACTURER} ${Build.MODEL} ($id)"
    }
}
