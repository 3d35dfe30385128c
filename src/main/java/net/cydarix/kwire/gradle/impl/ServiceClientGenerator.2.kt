package net.cydarix.kwire.gradle.impl

import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import com.squareup.kotlinpoet.TypeName

/**
 * Generates the RPC helper that awaits a unary response for a given message id.
 */
internal fun awaitUnaryResponseFn(): FunSpec =
    FunSpec.builder("awaitUnaryResponse")
        .addModifiers(KModifier.PRIVATE, KModifier.SUSPEND)
        .returns(ClassName("net.cydarix.kwire.core.messages", "RpcResponse"))
        .addParameter("messageId", String::class)
        .addCode(
            """
val deferred = CompletableDeferred<RpcResponse>()
try {
    pendingResponsesMutex.withLock {
        pendingResponses[messageId] = deferred
    }
    return withTimeout(callTimeoutMs) { deferred.await() }
} finally {
    pendingResponsesMutex.withLock {
        pendingResponses.remove(messageId)?.cancel()
    }
}
""".trimIndent()
        )
        .build()

/**
 * Parse a Kotlin type expression represented as a string (e.g. "MutableList<String>", "Map<String, User?>")
 * into a KotlinPoet TypeName.
 *
 * Simple heuristic supported for generics: baseName<arg1, arg2> with nested generics handled by
 * scanning matching angle brackets. Nullability via trailing '?' is applied to the outermost type.
 */
fun String.asTypeNameFromString(defaultPackage: String? = null): TypeName {
    // A trailing '?' marks only the outermost type nullable; in "List<String?>?" the inner '?' is
    // handled by the recursive call on the argument.
    val nullable = endsWith("?")
    val clean = if (nullable) dropLast(1) else this
    // If generic
    val lt = clean.indexOf('<')
    // Only a string that ends in '>' counts as generic; anything else is mapped whole as a plain
    // name.
    return if (lt >= 0 && clean.endsWith(">")) {
        val base = clean.take(lt).trim()
        // lastIndexOf keeps nested brackets in the arguments: "Map<String, List<Int>>" gives base
        // "Map" and args "String, List<Int>".
        val argsContent = clean.substring(lt + 1, clean.lastIndexOf('>'))
        val args = splitTopLevelCommas(argsContent).map { it.trim().asTypeNameFromString(defaultPackage) }
        val baseClass = mapBaseToClassName(base, defaultPackage)
        baseClass.parameterizedBy(args).copy(nullable = nullable)
    } else {
        mapBaseToClassName(clean, defaultPackage).copy(nullable = nullable)
    }
}

private fun mapBaseToClassName(base: String, defaultPackage: String? = null): ClassName = when {
    // Dotted names are taken as fully qualified and ignore defaultPackage.
    base.contains('.') -> ClassName.bestGuess(base)
    base == "String" || base == "Int" || base == "Long" || base == "Double" || base == "Boolean" || base == "Float" || base == "Byte" || base == "Short" || base == "Unit" ->
        ClassName("kotlin", base)
    base == "List" || base == "MutableList" || base == "Set" || base == "MutableSet" || base == "Map" || base == "MutableMap" || base == "Collection" || base == "Iterable" ->
        ClassName("kotlin.collections", base)
    base == "Flow" -> ClassName("kotlinx.coroutines.flow", "Flow")
    else -> if (defaultPackage.isNullOrBlank()) ClassName.bestGuess(base) else ClassName(defaultPackage, base)
}

private fun splitTopLevelCommas(s: String): List<String> {
    val result = mutableListOf<String>()
    val buf = StringBuilder()
    var depth = 0
    for (ch in s) {
        when (ch) {
            '<' -> { depth++; buf.append(ch) }
            '>' -> { if (depth > 0) depth--; buf.append(ch) }
            ',' -> if (depth == 0) { result.add(buf.toString()); buf.clear() } else buf.append(ch)
            else -> buf.append(ch)
        }
    }
    // An empty final segment is not added, so "" yields no arguments.
    if (buf.isNotEmpty()) result.add(buf.toString())
    return result
}
