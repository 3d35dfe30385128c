// Stand-in for the KWire annotations that an API depends on; the plugin reads them from source text.
package net.cydarix.kwire.annotations

import kotlin.reflect.KClass

/** An RPC service interface; a blank name means the interface's name. */
@Target(AnnotationTarget.CLASS)
annotation class RpcService(val name: String = "")

/** The method id of a service function; a blank id means the function's name. */
@Target(AnnotationTarget.FUNCTION)
annotation class RpcMethod(val id: String = "")

/** An abstract class implementing [service] that the generated client extends. */
@Target(AnnotationTarget.CLASS)
annotation class RpcClientAnchor(val service: KClass<*>, val generateFactory: Boolean = true)

/** An abstract class, constructed with the implementation of [service], that the generated server extends. */
@Target(AnnotationTarget.CLASS)
annotation class RpcServerAnchor(val service: KClass<*>, val generateFactory: Boolean = true)
