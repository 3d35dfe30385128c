/*
 * Declares the users RPC service. Its suspending functions each return one value, and its
 * Flow-returning functions stream many values.
 */
package demo.api

import kotlinx.coroutines.flow.Flow
import net.cydarix.kwire.annotations.RpcMethod
import net.cydarix.kwire.annotations.RpcService

@RpcService("users")
interface UserService {
    suspend fun greet(name: String): String

    suspend fun reset()

    /** null when the user has no nickname */
    suspend fun nickname(id: Int): String?

    @RpcMethod("users.rename")
    suspend fun rename(id: Int, name: String): Int

    /**
     * The function is not suspend, and the parser marks it as streaming only because its return
     * type text starts with Flow<.
     */
    fun onlineCount(): Flow<Int>

    fun countdown(from: Int): Flow<Int>
}
