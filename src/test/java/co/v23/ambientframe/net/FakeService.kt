package co.v23.ambientframe.net

import co.v23.ambientframe.App
import co.v23.ambientframe.data.AppConfig
import co.v23.ambientframe.data.ServiceSettings
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking

/**
 * A photo service in the test's process (plain HTTP on 127.0.0.1): `POST /v1/devices` hands out
 * tokens, any other route answers 401 to a token it did not hand out (or that was dropped from
 * [tokens]), else what the test set with [on]; every request is kept in [calls].
 */
class FakeService : AutoCloseable {
    class Call(val method: String, val path: String, val token: String?, val body: ByteArray) {
        val route get() = "$method $path"
    }

    val calls = CopyOnWriteArrayList<Call>()
    val tokens = CopyOnWriteArraySet<String>()
    private val issued = AtomicInteger()
    private val routes = ConcurrentHashMap<String, (Call) -> Pair<Int, Any>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var app: App? = null
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        on("POST /v1/devices") {
            val t = "token-${issued.incrementAndGet()}"
            tokens += t
            200 to """{"accountId":"acc","deviceId":"dev","token":"$t","mcpUrl":"$url/mcp"}"""
        }
        server.createContext("/") { ex ->
            val c = Call(ex.requestMethod, ex.requestURI.path,
                ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "), ex.requestBody.readBytes())
            calls += c
            val (status, body) = when {
                c.route != "POST /v1/devices" && c.token !in tokens ->
                    401 to """{"error":"unauthorized","message":"Unknown token"}"""
                else -> routes[c.route]?.invoke(c) ?: (404 to """{"error":"not_found","message":"${c.route}"}""")
            }
            val bytes = body as? ByteArray ?: body.toString().toByteArray()
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    /** Answers [route] ("METHOD /path", no query) with a status and a String or ByteArray body. */
    fun on(route: String, answer: (Call) -> Pair<Int, Any>) { routes[route] = answer }

    fun count(route: String) = calls.count { it.route == route }

    /**
     * Points [app] at this service with [config] and no device token. It first lets the sync tick
     * that the app's start launched end, so that tick does not run against this service.
     */
    fun attach(app: App, config: AppConfig = AppConfig()) = runBlocking {
        this@FakeService.app = app
        Thread.sleep(1_000)
        app.configRepository.saveAuth(null)
        app.configRepository.replace(config.copy(service = ServiceSettings(url)))
    }

    /** Stops the server and gives the app back its default settings. */
    override fun close() {
        app?.let { runBlocking { it.configRepository.saveAuth(null); it.configRepository.replace(AppConfig()) } }
        server.stop(0)
    }
}
