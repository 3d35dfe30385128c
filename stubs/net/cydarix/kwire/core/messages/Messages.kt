// Stand-in for the KWire core runtime, which no registry serves: only what the generated code calls.
package net.cydarix.kwire.core.messages

import kotlinx.serialization.json.JsonElement

/** The common type of every message a transport carries. */
sealed interface RpcMessage {
    val messageId: String
    val timestamp: Long
}

data class RpcRequest(
    override val messageId: String,
    override val timestamp: Long,
    val serviceName: String,
    val methodId: String,
    val parameters: List<JsonElement>
) : RpcMessage

/** Answers the [RpcRequest] with the same messageId. */
data class RpcResponse(
    override val messageId: String,
    override val timestamp: Long,
    val result: JsonElement
) : RpcMessage

/** Answers the [RpcRequest] with the same messageId when the call failed. */
data class RpcError(
    override val messageId: String,
    override val timestamp: Long,
    val errorCode: String,
    val errorMessage: String
) : RpcMessage

data class StreamStart(
    override val messageId: String,
    override val timestamp: Long,
    val streamId: String,
    val serviceName: String,
    val methodId: String,
    val parameters: List<JsonElement>
) : RpcMessage

data class StreamData(
    override val messageId: String,
    override val timestamp: Long,
    val streamId: String,
    val data: JsonElement
) : RpcMessage

data class StreamEnd(
    override val messageId: String,
    override val timestamp: Long,
    val streamId: String
) : RpcMessage
