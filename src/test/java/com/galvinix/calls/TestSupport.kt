package com.galvinix.calls

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.galvinix.calls.data.CallRecord
import com.galvinix.calls.data.Db
import com.galvinix.calls.data.Prefs
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** Shared test helpers: the app's context, a scripted server, a signed-in agent and main-looper waits. */
object TestSupport {

    val ctx: Context get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper until [cond] holds; background work runs on its own threads meanwhile. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** A fresh database for each test: the Db singleton would otherwise keep the last test's. */
    fun resetDb() {
        Db::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** A fresh database and a scripted server, with agent ag-1 signed in to it. */
    fun signedIn(): FakeServer {
        resetDb()
        val server = FakeServer()
        Prefs.setServerUrl(ctx, server.url)
        Prefs.setAgentToken(ctx, "tok")
        Prefs.setAgentId(ctx, "ag-1")
        Prefs.setAgentName(ctx, "Asha")
        return server
    }

    fun insert(r: CallRecord): CallRecord = r.copy(id = Db.get(ctx).insert(r))

    const val TREE = "content://docs/tree/rec"

    /** The phone's call log and a granted recordings folder, both empty. */
    fun installProviders() {
        FakeProvider.rows.clear()
        Robolectric.buildContentProvider(FakeProvider::class.java).create("call_log")
        Robolectric.buildContentProvider(FakeProvider::class.java).create("docs")
        shadowOf(ctx as android.app.Application).grantPermissions(android.Manifest.permission.READ_CALL_LOG)
        Prefs.setRecordingsTreeUri(ctx, TREE)
    }

    fun addCall(number: String, type: Int, startedAt: Long, durationSec: Int) {
        FakeProvider.rows.getOrPut("call_log") { mutableListOf() }.add(
            mapOf("number" to number, "type" to type, "date" to startedAt, "duration" to durationSec)
        )
    }

    fun addRecording(name: String, modified: Long, text: String) {
        FakeProvider.rows.getOrPut("docs") { mutableListOf() }.add(
            mapOf("document_id" to name, "_display_name" to name, "last_modified" to modified)
        )
        val uri = android.provider.DocumentsContract.buildDocumentUriUsingTree(android.net.Uri.parse(TREE), name)
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(uri) { text.byteInputStream() }
    }
}

/** A server answering by path: each route gives the reply; unknown paths get 404. */
class FakeServer {
    val routes = HashMap<String, (RecordedRequest) -> MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer()

    init {
        json("/v1/ping", """{"transcriber":true}""")
        json("/v1/pending", """{"items":[]}""")
        json("/v1/lead", """{"found":false}""")
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                val route = routes[request.requestUrl!!.encodedPath] ?: return MockResponse().setResponseCode(404)
                return route(request)
            }
        }
        server.start()
    }

    val url: String get() = server.url("").toString().trimEnd('/')

    fun json(path: String, body: String, code: Int = 200) {
        routes[path] = { MockResponse().setResponseCode(code).setBody(body) }
    }

    fun count(path: String) = requests.count { it.requestUrl!!.encodedPath == path }

    fun last(path: String) = requests.last { it.requestUrl!!.encodedPath == path }

    fun shutdown() = server.shutdown()
}

/**
 * Stands in for the phone's providers (the call log, a recordings folder): each authority's rows,
 * answered in the projection asked for.
 */
class FakeProvider : android.content.ContentProvider() {
    companion object {
        val rows = HashMap<String, MutableList<Map<String, Any?>>>()
    }

    override fun query(uri: android.net.Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        android.database.MatrixCursor(projection).apply {
            rows[uri.authority].orEmpty().forEach { row -> addRow(projection!!.map { row[it] }) }
        }

    override fun onCreate() = true
    override fun getType(uri: android.net.Uri): String? = null
    override fun insert(uri: android.net.Uri, values: android.content.ContentValues?): android.net.Uri? = null
    override fun delete(uri: android.net.Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: android.net.Uri, values: android.content.ContentValues?, selection: String?, args: Array<String>?) = 0
}
