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

    fun signIn(server: FakeServer, agentId: String = "ag-1") {
        Prefs.setServerUrl(ctx, server.url)
        Prefs.setAgentToken(ctx, "tok")
        Prefs.setAgentId(ctx, agentId)
        Prefs.setAgentName(ctx, "Asha")
    }

    fun insert(r: CallRecord): CallRecord = r.copy(id = Db.get(ctx).insert(r))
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
