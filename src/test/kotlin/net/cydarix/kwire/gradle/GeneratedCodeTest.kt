/*
 * End-to-end test. The example project's three tasks generate the code, the Kotlin compiler builds
 * it together with the example API and a driver, and each test calls driver functions by
 * reflection over two linked in-memory transports. Compilation runs once for the class instance.
 * Each test gets a fresh scope and fresh transports, and the scope is cancelled afterwards, which
 * stops the coroutines the generated code launched in it.
 */
package net.cydarix.kwire.gradle

import java.io.File
import java.io.PrintStream
import java.net.URLClassLoader
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.serialization.json.JsonPrimitive
import net.cydarix.kwire.core.RpcTransport
import net.cydarix.kwire.core.messages.RpcMessage
import net.cydarix.kwire.core.messages.RpcRequest
import net.cydarix.kwire.core.messages.RpcResponse
import net.cydarix.kwire.core.messages.StreamData
import net.cydarix.kwire.core.messages.StreamEnd
import net.cydarix.kwire.core.messages.StreamStart
import org.jetbrains.kotlin.cli.common.ExitCode
import org.jetbrains.kotlin.cli.jvm.K2JVMCompiler
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir

/** One side of an in-memory transport; what it sends arrives at its peer's [inbox]. */
class MemoryTransport : RpcTransport {
    /**
     * With unlimited capacity, send never suspends waiting for a receiver.
     */
    val inbox = Channel<RpcMessage>(Channel.UNLIMITED)
    /**
     * Both sides must have their peer set before the first send, as connect does.
     */
    lateinit var peer: MemoryTransport
    /**
     * Coroutines append to this list while the test thread reads it, so it needs a thread-safe
     * list.
     */
    val sent = CopyOnWriteArrayList<RpcMessage>()

    override suspend fun send(message: RpcMessage) {
        sent += message
        peer.inbox.send(message)
    }

    /**
     * A channel delivers each message once, so a second collector would split the messages with
     * the first.
     */
    override fun receive(): Flow<RpcMessage> = inbox.receiveAsFlow()
}

/**
 * Generates the example's client and server with the plugin's tasks, compiles them with the stubs and a
 * driver, and makes calls over in-memory transports.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@Timeout(30, unit = TimeUnit.SECONDS)
class GeneratedCodeTest {

    /**
     * The test's own loader is the parent, so RpcTransport and CoroutineScope here are the same
     * classes the compiled driver sees.
     */
    private lateinit var loader: ClassLoader
    private lateinit var scope: CoroutineScope
    private lateinit var client: MemoryTransport
    private lateinit var server: MemoryTransport

    @BeforeAll
    fun compile(@TempDir dir: File) {
        // The metadata task runs first, because both generators read its file.
        exampleProject(dir).run("generateRpcMetadata", "generateRpcClient", "generateRpcServer")
        val driver = File(dir, "Driver.kt").apply { writeText(GeneratedCodeTest::class.java.getResource("/Driver.kt")!!.readText()) }
        // Each class's jar or folder, found through its protection domain, goes on the compile
        // classpath. This covers the standard library, coroutines, JSON serialization and
        // serialization core, atomicfu and the transport types.
        val classpath = listOf(Unit::class, CoroutineScope::class, kotlinx.serialization.json.Json::class,
            kotlinx.serialization.KSerializer::class, kotlinx.atomicfu.AtomicRef::class, RpcTransport::class)
            .joinToString(File.pathSeparator) { File(it.java.protectionDomain.codeSource.location.toURI()).path }
        val out = File(dir, "classes")
        val sources = listOf("src/main/kotlin", "build/kwire/client", "build/kwire/server").map { File(dir, it).path }
        // -no-stdlib and -no-reflect stop the compiler from adding its own runtime, because the
        // classpath already holds the standard library.
        val exit = K2JVMCompiler().exec(PrintStream(System.err), "-no-stdlib", "-no-reflect", "-jvm-target", "17",
            "-cp", classpath, "-d", out.path, driver.path, *sources.toTypedArray())
        assertEquals(ExitCode.OK, exit)
        loader = URLClassLoader(arrayOf(out.toURI().toURL()), javaClass.classLoader)
    }

    @BeforeEach
    fun connect() {
        // SupervisorJob keeps one failing child from cancelling the others. Dispatchers.Default
        // runs the coroutines off the test thread, which blocks in runBlocking.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        client = MemoryTransport()
        // What client sends lands in server.inbox, and what server sends lands in client.inbox.
        server = MemoryTransport().also { it.peer = client; client.peer = it }
    }

    @AfterEach
    fun stop() = scope.cancel()

    /**
     * Driver functions whose names start with serve take only a transport, and the others also
     * take the scope. Reflection wraps whatever the function throws, so the cause is rethrown for
     * the assertions.
     */
    private fun driver(name: String, transport: RpcTransport = client): Any? =
        try {
            val driver = loader.loadClass("demo.driver.DriverKt")
            if (name.startsWith("serve")) driver.getMethod(name, RpcTransport::class.java).invoke(null, transport)
            else driver.getMethod(name, RpcTransport::class.java, CoroutineScope::class.java).invoke(null, transport, scope)
        } catch (e: java.lang.reflect.InvocationTargetException) {
            throw e.targetException
        }

    /**
     * Returns what the call threw, and fails the test if the call returns normally.
     */
    private fun failure(name: String): Throwable =
        runCatching { driver(name) }.exceptionOrNull() ?: error("$name did not fail")

    @Test
    fun `unary calls return a value, Unit and a nullable null`() {
        driver("serveUsers", server)
        assertEquals(listOf("Hello, Ann", Unit, null), driver("unary"))
    }

    @Test
    fun `a server method that throws reaches the caller at once as ServerException`() {
        driver("serveUsers", server)
        val started = System.nanoTime()
        // Rename throws on the server. The client must turn that into an IllegalStateException
        // whose message starts with ServerException, within two seconds.
        val error = failure("rename")
        assertTrue(error is IllegalStateException)
        assertEquals("ServerException: no user 7", error.message)
        assertTrue(System.nanoTime() - started < 2_000_000_000L, "well before the 5 s call timeout")
    }

    @Test
    fun `replies that arrive before send returns are not lost`() {
        // This transport answers from inside send, before its 300 ms delay ends. A request gets
        // one response, and a stream start gets four stream items. The calls pass only if the
        // client is already listening before send returns.
        fun answering() = object : RpcTransport {
            val inbox = Channel<RpcMessage>(Channel.UNLIMITED)
            override suspend fun send(message: RpcMessage) {
                when (message) {
                    is RpcRequest -> inbox.send(RpcResponse(message.messageId, 0, JsonPrimitive("Hi")))
                    is StreamStart -> (3 downTo 0).forEach { inbox.send(StreamData("d$it", 0, message.streamId, JsonPrimitive(it))) }
                    else -> {}
                }
                delay(300)
            }
            override fun receive() = inbox.receiveAsFlow()
        }
        // Each call gets a new transport, so the two exchanges do not share an inbox.
        assertEquals("Hi", driver("greet", answering()))
        assertEquals(listOf(3, 2, 1, 0), driver("countdown", answering()))
    }

    @Test
    fun `a method id the server does not know gives UnknownMethod`() {
        driver("serveUsers", server)
        // The clock client talks to the users server, which has no method with the id now.
        assertEquals("UnknownMethod: Unknown methodId: now", failure("clockNow").message)
    }

    @Test
    fun `a no-arg flow delivers its items and ends on the server when the collector stops`() {
        driver("serveUsers", server)
        // onlineCount never completes on the server, so take(3) on the client is what ends it.
        assertEquals(listOf(1, 2, 3), driver("onlineCount"))
        val deadline = System.currentTimeMillis() + 5_000
        // Done once the client has sent StreamEnd and the server has drained its inbox, both of
        // which happen on other threads.
        val ended = { client.sent.any { it is StreamEnd } && server.inbox.isEmpty }
        while (!ended() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(ended(), "the server received StreamEnd")
    }

    @Test
    fun `a flow with a parameter delivers its items and leaves no coroutine behind in the client's scope`() {
        driver("serveUsers", server)
        assertEquals(listOf(3, 2, 1, 0), driver("countdown"))
        // What stays is the client's receive loop and the starter of its no-arg flow.
        val children = { scope.coroutineContext[Job]!!.children.count() }
        val deadline = System.currentTimeMillis() + 2_000
        // Polls because the coroutines of finished calls can end a little after toList returns.
        while (children() > 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(2, children())
    }

    @Test
    fun `the anchored client and server answer a call`() {
        driver("serveClock", server)
        // The driver builds the clock client with its constructor, and 42 is what the Clock
        // implementation returns.
        assertEquals(42L, driver("clockNow"))
    }
}
