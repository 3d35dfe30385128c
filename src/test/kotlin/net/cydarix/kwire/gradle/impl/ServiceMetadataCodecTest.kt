/*
 * Checks the metadata JSON codec. Decoding what encode wrote gives back equal services. A
 * schemaVersion other than 1 is refused with IllegalArgumentException, and a missing rpcMethodId
 * key with IllegalStateException.
 */
package net.cydarix.kwire.gradle.impl

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ServiceMetadataCodecTest {

    private val services = listOf(
        ServiceInfo("users", "demo.api", "UserService", listOf(
            MethodInfo("user.get", "getUser", listOf(ParamInfo("id", "Int")), "demo.model.User?", false),
            MethodInfo("watch", "watch", emptyList(), "kotlinx.coroutines.flow.Flow<Int>", true),
        ), listOf("demo.model.User")),
    )

    @Test
    fun `decode gives back what encode wrote`() {
        assertEquals(services, ServiceMetadataCodec.decode(ServiceMetadataCodec.encode(services)))
    }

    @Test
    fun `another schemaVersion or a missing required key is refused`() {
        val raw = ServiceMetadataCodec.encode(services)
        val wrongVersion = assertThrows<IllegalArgumentException> {
            // The test edits the encoded text directly, so it depends on encode writing
            // "schemaVersion": 1 with exactly one space after the colon.
            ServiceMetadataCodec.decode(raw.replace("\"schemaVersion\": 1", "\"schemaVersion\": 2"))
        }
        assertEquals("Unsupported RPC metadata schemaVersion=2 (expected 1)", wrongVersion.message)
        val missingKey = assertThrows<IllegalStateException> {
            ServiceMetadataCodec.decode(raw.replace("\"rpcMethodId\"", "\"id\""))
        }
        assertEquals("Missing required 'rpcMethodId' in RPC metadata JSON", missingKey.message)
    }
}
