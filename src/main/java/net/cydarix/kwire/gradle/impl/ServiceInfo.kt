package net.cydarix.kwire.gradle.impl

/**
 * Describes one service interface; imports default to an empty list.
 */
internal data class ServiceInfo(
    val serviceName: String,
    val packageName: String,
    val interfaceName: String,
    val methods: List<MethodInfo>,
    val imports: List<String> = emptyList()
)

/**
 * One method of a service interface; returnType and parameter types are Kotlin type strings.
 */
internal data class MethodInfo(
    val rpcMethodId: String,
    val methodName: String,
    val parameters: List<ParamInfo>,
    val returnType: String,
    val isStreaming: Boolean
)

internal data class ParamInfo(
    val name: String,
    val type: String
)

/**
 * An abstract class annotated @RpcClientAnchor that the generated client extends.
 */
internal data class ClientAnchorInfo(
    val packageName: String,
    val abstractClassName: String,
    val generateFactory: Boolean
)

/**
 * An abstract class annotated @RpcServerAnchor that the generated server shim extends.
 */
internal data class ServerAnchorInfo(
    val packageName: String,
    val abstractClassName: String,
    val generateFactory: Boolean
)
