// Stand-in for the KWire core runtime, which no registry serves: only what the generated code calls.
package net.cydarix.kwire.core

import kotlinx.coroutines.flow.Flow
import net.cydarix.kwire.core.messages.RpcMessage

/** Carries RPC messages between a client and a server. */
interface RpcTransport {
    suspend fun send(message: RpcMessage)

    /** The messages that arrive from the other side. */
    fun receive(): Flow<RpcMessage>
}
