/*
 * Runs McpManager against in-process MCP servers to check syncing, tool calls, a lost stream,
 * edits racing a sync and the persisted config. One JSON-RPC handler, answer, backs both a
 * Streamable HTTP server on MockWebServer and a legacy HTTP+SSE server on the JDK HttpServer. That
 * lets syncAndCall assert the same echo and add tools over either transport. Each server helper
 * registers its shutdown in closers, which tearDown runs after every test. The race test blocks
 * the server inside tools/list to hold a sync at a known point while it edits or deletes the
 * server.
 */
package com.norletro.ai.mcp

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class McpManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are the shutdown actions added by the server helpers, run in order after each test so
     * that ports and threads do not outlive it.
     */
    private val closers = mutableListOf<() -> Unit>()

    @After
    fun tearDown() = closers.forEach { it() }

    /** The answer of a tiny MCP server with the tools "echo" and "add"; null for notifications. */
    private fun answer(request: JSONObject): JSONObject? {
        // Requests without an id are JSON-RPC notifications. The streamable server answers them
        // with a bare 202, and the SSE server puts nothing on the stream.
        if (!request.has("id")) return null
        val params = request.optJSONObject("params") ?: JSONObject()
        // The reply repeats the request's id as it came, whatever its JSON type.
        val reply = JSONObject().put("jsonrpc", "2.0").put("id", request.get("id"))
        fun text(value: String) = JSONObject().put("content", JSONArray().put(JSONObject().put("type", "text").put("text", value)))
        // initialize agrees to whatever protocolVersion the client asked for. add is listed
        // without an inputSchema and must still show up among the synced tools.
        return when (request.getString("method")) {
            "initialize" -> reply.put("result", JSONObject().put("protocolVersion", params.getString("protocolVersion")).put("capabilities", JSONObject()))
            "tools/list" -> reply.put("result", JSONObject().put("tools", JSONArray()
                .put(JSONObject().put("name", "echo").put("description", "Echo text").put("inputSchema", JSONObject().put("type", "object")))
                .put(JSONObject().put("name", "add").put("description", "Add numbers"))))
            "tools/call" -> {
                // Tool failures use the standard JSON-RPC invalid-params code and unknown methods
                // use method-not-found. The manager passes the message on as a failed call's
                // content.
                val args = params.getJSONObject("arguments")
                when (params.getString("name")) {
                    "echo" -> reply.put("result", text(args.getString("text")))
                    "add" -> reply.put("result", text((args.getInt("a") + args.getInt("b")).toString()))
                    else -> reply.put("error", JSONObject().put("code", -32602).put("message", "Unknown tool: ${params.getString("name")}"))
                }
            }
            else -> reply.put("error", JSONObject().put("code", -32601).put("message", "Method not found"))
        }
    }

    /**
     * onList runs on the server's thread before tools/list is answered, so a test can block the
     * server at exactly that point.
     */
    private fun streamableServer(onList: () -> Unit = {}): MockWebServer = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Only POST is served; a GET for a server-initiated stream is refused with 405.
                if (request.method != "POST") return MockResponse().setResponseCode(405)
                val payload = JSONObject(request.body.readUtf8())
                if (payload.optString("method") == "tools/list") onList()
                // A notification gets 202 with no body.
                val reply = answer(payload) ?: return MockResponse().setResponseCode(202)
                // tools/list answers as an SSE-framed body, the others as plain JSON.
                return if (reply.optJSONObject("result")?.has("tools") == true) {
                    MockResponse().setHeader("Content-Type", "text/event-stream").setBody("event: message\ndata: $reply\n\n")
                } else {
                    // Every plain JSON reply, initialize included, hands out session id s-1, which
                    // the manager must send back on later POSTs.
                    MockResponse().setHeader("Content-Type", "application/json").setHeader("Mcp-Session-Id", "s-1").setBody(reply.toString())
                }
            }
        }
        // The server is started here so url can be read before the manager connects.
        start()
        closers += { shutdown() }
    }

    /** Legacy HTTP+SSE: GET /sse names the POST endpoint; POSTs are acknowledged with 202, replies go over the stream. */
    private fun sseServer(open: AtomicBoolean = AtomicBoolean(true)): String {
        // Replies are queued by the /messages handler and drained by the open /sse stream, so each
        // answer travels apart from its request.
        val outbox = LinkedBlockingQueue<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Without an executor, HttpServer handles exchanges on one thread, so the long-running
        // /sse handler would block every POST.
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.createContext("/sse") { exchange ->
            exchange.responseHeaders.add("Content-Type", "text/event-stream")
            // Length 0 makes the JDK server stream the body chunked with no fixed size.
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { out ->
                out.write("event: endpoint\ndata: /messages?sessionId=1\n\n".toByteArray())
                // The endpoint event comes first and tells the client where to POST, relative to
                // this server.
                out.flush()
                // Polling every 100 ms lets a cleared open flag be noticed promptly; leaving the
                // loop closes the body and ends the stream.
                while (open.get()) {
                    val message = outbox.poll(100, TimeUnit.MILLISECONDS) ?: continue
                    out.write("event: message\ndata: $message\n\n".toByteArray())
                    out.flush()
                }
            }
        }
        server.createContext("/messages") { exchange ->
            val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
            // The reply goes onto the stream, and this response carries only the acknowledgement.
            answer(request)?.let { outbox.put(it.toString()) }
            val ack = "Accepted".toByteArray()
            // The 202 is sent with an explicit length so the client reads a complete body.
            exchange.sendResponseHeaders(202, ack.size.toLong())
            exchange.responseBody.use { it.write(ack) }
        }
        server.start()
        // Clearing open lets the stream loop finish; shutdownNow then interrupts any handler
        // thread still waiting.
        closers += { open.set(false); server.stop(0); (server.executor as java.util.concurrent.ExecutorService).shutdownNow() }
        // The URL returned is the stream endpoint, which the manager opens before it can learn the
        // POST path.
        return "http://127.0.0.1:${server.address.port}/sse"
    }

    /**
     * Adding the config must leave exactly one server, connected, with echo and add in listing
     * order. echo is reached through the functionName that availableTools exposes and findTool
     * maps back.
     */
    private fun syncAndCall(manager: McpManager, config: McpServerConfig) = runBlocking {
        manager.addOrUpdate(config)
        val server = manager.servers.value.single()
        assertEquals(McpConnectionStatus.Connected, manager.statuses.value[server.id])
        assertEquals(listOf("echo", "add"), server.tools.map { it.name })
        val echo = manager.findTool(manager.availableTools().first { it.name == "echo" }.functionName)!!
        assertEquals(McpCallResult(true, "hi there"), manager.callTool(server.id, echo.name, JSONObject().put("text", "hi there")))
        // The arguments 2 and 3 go to add, and the server's text result comes back as the content
        // 5.
        assertEquals(McpCallResult(true, "5"), manager.callTool(server.id, "add", JSONObject().put("a", 2).put("b", 3)))
        // missing was never listed, yet the call still reaches the server and fails with the
        // server's own error text.
        val error = manager.callTool(server.id, "missing", JSONObject())
        assertFalse(error.success)
        assertEquals("Unknown tool: missing", error.content)
        // The server is deleted inside the helper so that both transport tests end with nothing
        // connected.
        manager.delete(server.id)
    }

    @Test
    fun streamableHttpServerIsSyncedAndCalled() {
        val web = streamableServer()
        val manager = McpManager(app, McpConfigStore(app))
        syncAndCall(manager, McpServerConfig(name = "local", endpoint = web.url("/mcp").toString()))
        // Drains every recorded request, waiting up to a second each. The last POST must carry the
        // session id handed out earlier.
        val posts = generateSequence { web.takeRequest(1, TimeUnit.SECONDS) }.filter { it.method == "POST" }.toList()
        assertEquals("s-1", posts.last().getHeader("Mcp-Session-Id"))
    }

    @Test
    fun legacySseServerIsSyncedAndCalled() {
        val manager = McpManager(app, McpConfigStore(app))
        syncAndCall(manager, McpServerConfig(name = "legacy", transport = McpTransportType.SSE, endpoint = sseServer()))
    }

    @Test
    fun legacySseStreamClosedByTheServerFailsTheNextCallAtOnce() = runBlocking {
        val open = AtomicBoolean(true)
        val manager = McpManager(app, McpConfigStore(app))
        manager.addOrUpdate(McpServerConfig(name = "legacy", transport = McpTransportType.SSE, endpoint = sseServer(open)))
        val id = manager.servers.value.single().id
        // Clearing the flag ends the /sse response, and the half-second pause gives the manager
        // time to notice before the call.
        open.set(false)
        Thread.sleep(500)
        val started = System.nanoTime()
        // The call must fail instead of waiting for a reply that can no longer arrive, and ten
        // seconds bounds that.
        assertFalse(manager.callTool(id, "add", JSONObject().put("a", 2).put("b", 3)).success)
        assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(10))
        manager.delete(id)
    }

    @Test
    fun toggleAndDeleteWhileASyncListsToolsAreKept() = runBlocking {
        // The server releases a permit each time tools/list arrives, which tells the test the sync
        // is parked there.
        val listing = Semaphore(0)
        // Kept as a var so each hold installs a fresh latch; the server calls whatever it holds
        // when the listing arrives.
        var onList: () -> Unit = {}
        val web = streamableServer { onList() }
        val manager = McpManager(app, McpConfigStore(app))
        manager.addOrUpdate(McpServerConfig(name = "local", endpoint = web.url("/mcp").toString()))
        val id = manager.servers.value.single().id
        // Starts a sync on the IO pool and returns only once the server is blocked inside
        // tools/list. It hands back the latch that frees the server, which waits at most five
        // seconds, and the sync's job.
        fun syncHeldAtTheListing(): Pair<CountDownLatch, Job> {
            val release = CountDownLatch(1)
            onList = { listing.release(); release.await(5, TimeUnit.SECONDS) }
            val sync = launch(Dispatchers.IO) { manager.syncServer(id) }
            assertTrue(listing.tryAcquire(5, TimeUnit.SECONDS))
            return release to sync
        }

        val (release, sync) = syncHeldAtTheListing()
        // A toggle made while the sync is held must survive the tool list that the sync applies
        // afterwards.
        manager.updateTool(id, "echo") { it.copy(enabled = false) }
        release.countDown()
        sync.join()
        // echo stays disabled, so only add is offered.
        assertEquals(listOf("add"), manager.availableTools().map { it.name })

        val (releaseAgain, syncAgain) = syncHeldAtTheListing()
        // The delete runs alongside the held sync, and the 300 ms pause lets it get under way
        // before the sync resumes.
        val delete = launch(Dispatchers.IO) { manager.delete(id) }
        Thread.sleep(300)
        releaseAgain.countDown()
        syncAgain.join()
        delete.join()
        // With both finished no status is left, so the late sync does not bring the deleted server
        // back.
        assertEquals(emptyMap<String, McpConnectionStatus>(), manager.statuses.value)
    }

    @Test
    fun configStoreKeepsServersAndToolToggles() = runBlocking {
        val web = streamableServer()
        val manager = McpManager(app, McpConfigStore(app))
        // The custom header is part of the config that must reach the store.
        manager.addOrUpdate(McpServerConfig(name = "local", endpoint = web.url("/mcp").toString(), headers = listOf(McpHeader("Authorization", "Bearer t"))))
        val id = manager.servers.value.single().id
        // Tool settings changed before a sync are merged into the freshly listed tools instead of
        // being reset.
        manager.updateTool(id, "echo") { it.copy(enabled = false, needsApproval = true) }
        manager.updateTool(id, "add") { it.copy(needsApproval = true) }
        manager.syncServer(id)
        assertEquals(listOf("add"), manager.availableTools().map { it.name })
        assertTrue(manager.availableTools().single().needsApproval)

        // A new store instance reads what the manager persisted: the headers, and each tool's
        // toggles in listing order.
        val stored = McpConfigStore(app).load().single()
        assertEquals(listOf(McpHeader("Authorization", "Bearer t")), stored.headers)
        assertEquals(listOf(false to true, true to true), stored.tools.map { it.enabled to it.needsApproval })

        // Import keeps the url-based server a with SSE transport taken from type, and drops the
        // command-based b.
        val imported = McpConfigStore(app).parseImport("""{"mcpServers":{"a":{"url":"http://127.0.0.1:1/sse","type":"sse"},"b":{"command":"npx"}}}""")
        assertEquals(listOf("a" to McpTransportType.SSE), imported.map { it.name to it.transport })
        manager.delete(id)
    }
}
