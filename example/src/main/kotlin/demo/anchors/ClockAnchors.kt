package demo.anchors

import demo.api.ClockService
import net.cydarix.kwire.annotations.RpcClientAnchor
import net.cydarix.kwire.annotations.RpcServerAnchor

/** The generated clock client extends this class; no factory function is written for it. */
@RpcClientAnchor(ClockService::class, generateFactory = false)
abstract class ClockClient : ClockService

/** The generated clock server shim extends this class. */
@RpcServerAnchor(service = ClockService::class)
abstract class ClockServer(implementation: ClockService)
