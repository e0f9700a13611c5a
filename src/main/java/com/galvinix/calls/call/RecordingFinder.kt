package com.galvinix.calls.call

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.galvinix.calls.data.Diag
import com.galvinix.calls.data.Prefs
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** Locate + copy the call recording from storage around the call end time. */
object RecordingFinder {

    private val AUDIO_EXT = setOf("m4a", "mp3", "amr", "wav", "ogg", "3ga", "3gp", "aac")

    private const val FUTURE_MS = 60_000L          // +1 min after call end
    // Past window used when the call start time is unknown.
    private const val PAST_FALLBACK_MS = 2 * 60 * 60 * 1000L // 2 h

    // Bound the storage scan so a hung provider can't block the caller;
    // on timeout we just report "no recording".
    private const val FIND_TIMEOUT_SEC = 45L

    // One reused worker (not a fresh pool per call). Daemon so it never blocks shutdown.
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "recording-finder").apply { isDaemon = true }
    }

    /** Find the recording and copy it to internal storage. Returns the file or null. Bounded. */
    fun findAndCopy(ctx: Context, callStartMs: Long, callEndMs: Long): File? {
        val task = FutureTask { findBlocking(ctx, callStartMs, callEndMs) }
        executor.execute(task)
        return try {
            // This blocks the calling thread for up to 45 s, so it should not be called from the
            // main thread.
            task.get(FIND_TIMEOUT_SEC, TimeUnit.SECONDS)
        } catch (_: TimeoutException) {
            Diag.log(ctx, "finder", "storage TIMED OUT (${FIND_TIMEOUT_SEC}s) — treating as no recording")
            // Cancelling interrupts the worker so the single thread is freed for the next call; a
            // blocked provider read may still not stop at once.
            task.cancel(true)
            null
        } catch (e: Exception) {
            Diag.log(ctx, "finder", "failed: ${e.message}")
            null
        }
    }

    private fun findBlocking(ctx: Context, callStartMs: Long, callEndMs: Long): File? {
        // Window starts at the call start (rounded down to the second);
        // callStartMs=0 (unknown) falls back to endMs - PAST_FALLBACK_MS.
        val wStart = if (callStartMs > 0) (callStartMs / 1000L) * 1000L else (callEndMs - PAST_FALLBACK_MS)
        val wEnd = callEndMs + FUTURE_MS
        // MediaStore is tried first; the SAF folder is only consulted when that gives no file,
        // including when permission is missing.
        findViaMediaStore(ctx, wStart, wEnd, callEndMs)?.let { return it }
        findViaSaf(ctx, wStart, wEnd, callEndMs)?.let { return it }
        return null
    }

    /** MediaStore: prefer files in known call-recording folders, nearest the call end. */
    private fun findViaMediaStore(
        ctx: Context, startMs: Long, endMs: Long, callEndMs: Long
    ): File? {
        // Needs audio read permission; without it, fall back to the SAF folder.
        val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            android.Manifest.permission.READ_MEDIA_AUDIO
        else android.Manifest.permission.READ_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(ctx, perm)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            Diag.log(ctx, "finder", "no media permission — using folder fallback"); return null
        }
        val proj = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.RELATIVE_PATH,
            MediaStore.Audio.Media.DURATION,
        )
        val sel = "${MediaStore.Audio.Media.DATE_MODIFIED} BETWEEN ? AND ?"
        // DATE_MODIFIED is stored in whole seconds, so both bounds are divided down to match; the
        // rounded-down start keeps a file stamped in the call's first second inside the window.
        val args = arrayOf((startMs / 1000).toString(), (endMs / 1000).toString())
        // When the start time is unknown, startMs is callEndMs minus 2 h, so this becomes 2 h and
        // the duration guard allows up to 2 h 40 min.
        val callDurMs = (callEndMs - startMs).coerceAtLeast(0)
        // Folder rank wins first, then nearest to the call end.
        var best: Long = -1
        var bestName: String? = null
        ctx.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, sel, args,
            "${MediaStore.Audio.Media.DATE_MODIFIED} DESC"
        )?.use { c ->
            var bestRank = -1
            // The delta only breaks ties within the best rank, so a rank-2 file far from the call
            // end still beats a rank-1 file right at it.
            var bestDelta = Long.MAX_VALUE
            while (c.moveToNext()) {
                val name = c.getString(1) ?: continue
                val ext = name.substringAfterLast('.', "").lowercase()
                if (ext !in AUDIO_EXT) continue
                val path = c.getString(3) ?: ""
                val fileMs = c.getLong(2) * 1000      // DATE_MODIFIED is in seconds
                val fileDurMs = c.getLong(4)          // MediaStore duration (millis, 0 if unknown)
                // Prefer the dedicated call-recording folder; "Call"-named folders second.
                val rank = when {
                    "Recordings/Call" in path || name.startsWith("Call recording") -> 2
                    path.contains("Call", ignoreCase = true) -> 1
                    else -> 0
                }
                // Rank 0 is dropped outright, so audio outside any "Call" path or name is never
                // picked, however close its time.
                if (rank == 0) continue
                // DURATION GUARD: a candidate clearly LONGER than this call is not
                // this call's recording. Allow some slack before rejecting.
                if (fileDurMs > 0 && callDurMs > 0 &&
                    fileDurMs > callDurMs + maxOf(15_000L, callDurMs / 3)) {
                    Diag.log(ctx, "finder", "skip $name: ${fileDurMs / 1000}s vs call ${callDurMs / 1000}s")
                    continue
                }
                val delta = Math.abs(fileMs - callEndMs)
                if (rank > bestRank || (rank == bestRank && delta < bestDelta)) {
                    best = c.getLong(0); bestName = name; bestRank = rank; bestDelta = delta
                }
            }
        }
        if (best < 0) {
            Diag.log(ctx, "finder", "MediaStore: no audio in call window"); return null
        }
        Diag.log(ctx, "finder", "MediaStore hit: $bestName")
        // bestName is set together with best, so it is non-null whenever best is not negative.
        return copyOut(ctx, ContentUris.withAppendedId(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, best), bestName!!, callEndMs)
    }

    /** SAF: audio under the user-granted folder in the call window, nearest the call end. */
    private fun findViaSaf(
        ctx: Context, startMs: Long, endMs: Long, callEndMs: Long
    ): File? {
        val tree = Prefs.getRecordingsTreeUri(ctx)
        if (tree.isBlank()) return null
        val treeUri = Uri.parse(tree)
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(
            treeUri, DocumentsContract.getTreeDocumentId(treeUri))
        val proj = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
        )
        var bestId: String? = null
        var bestName: String? = null
        var bestDelta = Long.MAX_VALUE
        // Only direct children of the granted folder are listed; files in subfolders are not
        // searched.
        ctx.contentResolver.query(children, proj, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val name = c.getString(1) ?: continue
                val ext = name.substringAfterLast('.', "").lowercase()
                if (ext !in AUDIO_EXT) continue
                val mod = c.getLong(2)
                // SAF last-modified is already in millis, so it is compared against the window
                // without scaling, unlike the MediaStore path.
                if (mod !in startMs..endMs) continue
                val delta = Math.abs(mod - callEndMs)
                if (delta < bestDelta) {
                    bestDelta = delta; bestId = c.getString(0); bestName = name
                }
            }
        }
        if (bestId == null) return null
        Diag.log(ctx, "finder", "SAF hit: $bestName")
        return copyOut(ctx, DocumentsContract.buildDocumentUriUsingTree(treeUri, bestId), bestName!!, callEndMs)
    }

    private fun copyOut(ctx: Context, src: Uri, name: String, callEndMs: Long): File? {
        val dir = File(ctx.filesDir, "recordings").apply { mkdirs() }
        // Prefixing the call end time keeps copies of same-named recordings from different calls
        // apart; the same call and name overwrite the earlier copy.
        val dst = File(dir, "${callEndMs}_$name")
        return try {
            ctx.contentResolver.openInputStream(src)?.use { input ->
                dst.outputStream().use { out -> input.copyTo(out) }
            } ?: return null
            dst
        } catch (e: Exception) {
            // The partial copy is removed so a truncated file is never returned as the recording.
            dst.delete(); Diag.log(ctx, "finder", "copy failed: ${e.message}"); null
        }
    }
}
