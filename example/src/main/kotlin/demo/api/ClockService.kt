/*
 * Declares the clock RPC service, with one suspending call that returns a Long.
 */
package demo.api

import net.cydarix.kwire.annotations.RpcService

@RpcService(name = "clock")
interface ClockService {
    suspend fun now(): Long
}
