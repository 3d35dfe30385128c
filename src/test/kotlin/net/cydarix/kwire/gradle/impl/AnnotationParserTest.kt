/*
 * Checks the source parser on text held in the test. Only @RpcService interfaces are read, and
 * comments are ignored. Blank ids and names fall back to the method and interface names, and types
 * named by imports are qualified. Anchor arguments are accepted both by position and by name.
 */
package net.cydarix.kwire.gradle.impl

import java.io.File
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AnnotationParserTest {

    /**
     * Helper has no annotation and a fun inside its KDoc, so nothing from it may appear in the
     * result. User is imported, while Order is not.
     */
    private val source = """
        package demo.api

        import demo.model.User
        import kotlinx.coroutines.flow.Flow
        import net.cydarix.kwire.annotations.RpcMethod
        import net.cydarix.kwire.annotations.RpcService

        /** Not a service: fun notAMethod() */
        interface Helper {
            fun skipped(): Int
        }

        @RpcService("users")
        interface UserService {
            @RpcMethod("user.get")
            suspend fun getUser(id: Int): User?
            @RpcMethod(id = "")
            suspend fun ping() // fun in a comment
            fun watch(): Flow<User>
            suspend fun find(names: List<String>, limit: Int = 10): Map<String, List<Order>>
        }

        @RpcService(name = "")
        interface OrderService {
            suspend fun count(): Long
        }
    """.trimIndent()

    @Test
    fun `reads every annotated interface with its methods and qualifies imported types`() {
        val services = AnnotationParser().parseServices(source)
        val imports = listOf("demo.model.User", "kotlinx.coroutines.flow.Flow",
            "net.cydarix.kwire.annotations.RpcMethod", "net.cydarix.kwire.annotations.RpcService")
        // User? becomes demo.model.User? through its import, while Order and the standard types
        // stay simple. The default 10 is cut from limit's type. The empty id and the empty name
        // fall back to ping and OrderService, and each service carries the file's full import
        // list.
        assertEquals(
            listOf(
                ServiceInfo("users", "demo.api", "UserService", listOf(
                    MethodInfo("user.get", "getUser", listOf(ParamInfo("id", "Int")), "demo.model.User?", false),
                    MethodInfo("ping", "ping", emptyList(), "Unit", false),
                    MethodInfo("watch", "watch", emptyList(), "kotlinx.coroutines.flow.Flow<demo.model.User>", true),
                    MethodInfo("find", "find",
                        listOf(ParamInfo("names", "List<String>"), ParamInfo("limit", "Int")),
                        "Map<String, List<Order>>", false),
                ), imports),
                ServiceInfo("OrderService", "demo.api", "OrderService",
                    listOf(MethodInfo("count", "count", emptyList(), "Long", false)), imports),
            ),
            services
        )
    }

    @Test
    fun `anchors are keyed by their service's qualified name, with arguments by position or by name`(@TempDir dir: File) {
        val file = File(dir, "Anchors.kt").apply {
            writeText("""
                package demo.wiring

                import demo.api.UserService

                @RpcServerAnchor(UserService::class, false)
                abstract class UserServer(implementation: UserService)

                @RpcServerAnchor(generateFactory = true, service = LocalService::class)
                public abstract class LocalServer(implementation: LocalService)
            """.trimIndent())
        }
        // ProjectBuilder supplies the FileCollection that parseAnchors takes.
        val files = ProjectBuilder.builder().withProjectDir(dir).build().files(file)
        // UserService is qualified through its import, and its positional false turns the factory
        // off. LocalService has no import, so it takes the anchor file's package.
        assertEquals(
            mapOf(
                "demo.api.UserService" to ServerAnchorInfo("demo.wiring", "UserServer", false),
                "demo.wiring.LocalService" to ServerAnchorInfo("demo.wiring", "LocalServer", true),
            ),
            AnnotationParser().parseAnchors(files, "RpcServerAnchor", ::ServerAnchorInfo)
        )
    }
}
