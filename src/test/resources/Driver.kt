// Test driver, compiled with the example's API and the generated client and server; GeneratedCodeTest
// calls these functions by reflection with transports it holds.
package demo.driver

import demo.anchors.ClockClient
import demo.anchors.ClockServiceClientImpl
import demo.anchors.createClockServiceServerImpl
import demo.api.ClockService
import demo.api.UserService
import demo.api.createUserServiceClientImpl
import demo.api.createUserServiceServerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import net.cydarix.kwire.core.RpcTransport

/**
 * Users service implementation whose results the tests check: greet builds the greeting, nickname
 * returns null, and rename throws.
 */
class Users : UserService {
    override suspend fun greet(name: String) = "Hello, $name"
    override suspend fun reset() {}
    override suspend fun nickname(id: Int): String? = null
    override suspend fun rename(id: Int, name: String): Int = error("no user $id")
    /**
     * The flow emits three items and then suspends until it is cancelled, so only the client
     * stopping collection ends it.
     */
    override fun onlineCount(): Flow<Int> = flow { emit(1); emit(2); emit(3); awaitCancellation() }
    override fun countdown(from: Int): Flow<Int> = (from downTo 0).asFlow()
}

class Clock : ClockService {
    override suspend fun now() = 42L
}

private fun time() = System.currentTimeMillis()

/**
 * Builds the server on the given transport and starts it. The tests call this before any client
 * call.
 */
fun serveUsers(transport: RpcTransport) = createUserServiceServerImpl(transport, Users(), timeProvider = ::time).start()

fun serveClock(transport: RpcTransport) = createClockServiceServerImpl(transport, Clock(), timeProvider = ::time).start()

/**
 * Each call makes a new client in the test's scope and blocks the calling thread until the call
 * returns.
 */
private fun <T> users(transport: RpcTransport, scope: CoroutineScope, call: suspend UserService.() -> T): T =
    runBlocking { createUserServiceClientImpl(transport, timeProvider = ::time, scope = scope).call() }

fun unary(transport: RpcTransport, scope: CoroutineScope) = users(transport, scope) { listOf(greet("Ann"), reset(), nickname(7)) }

fun greet(transport: RpcTransport, scope: CoroutineScope) = users(transport, scope) { greet("Ann") }

fun rename(transport: RpcTransport, scope: CoroutineScope) = users(transport, scope) { rename(7, "Bob") }

fun onlineCount(transport: RpcTransport, scope: CoroutineScope) = users(transport, scope) { onlineCount().take(3).toList() }

/**
 * countdown(3) yields 3, 2, 1, 0, so take(4) collects all four items.
 */
fun countdown(transport: RpcTransport, scope: CoroutineScope) = users(transport, scope) { countdown(3).take(4).toList() }

/** The anchored clock client has no factory: it is built with its constructor. */
fun clockNow(transport: RpcTransport, scope: CoroutineScope): Long = runBlocking {
    // Declaring the anchor class as the type makes compilation check that the generated client
    // extends it.
    val client: ClockClient = ClockServiceClientImpl(transport, timeProvider = ::time, scope = scope)
    client.now()
}
