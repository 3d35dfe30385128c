package net.cydarix.kwire.gradle.impl

import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.ParameterizedTypeName
import com.squareup.kotlinpoet.TypeName

/**
 * Parses a type string recursively, e.g. "List<Foo?>?" becomes a nullable List of nullable Foo.
 */
private fun String.asTypeNameFromString(): TypeName {
    val isNullable = this.endsWith("?")
    val core = if (isNullable) this.dropLast(1) else this
    // Handle generic types
    val lt = core.indexOf('<')
    val tn: TypeName = if (lt >= 0 && core.endsWith(">")) {
        val base = core.substring(0, lt).trim()
        // lastIndexOf keeps nested closing brackets inside the argument text, e.g. "Map<String,
        // List<Int>>" gives "String, List<Int>".
        val argsStr = core.substring(lt + 1, core.lastIndexOf('>'))
        val args = splitTopLevelCommas(argsStr).map { it.trim().asTypeNameFromString() }
        ParameterizedTypeName.get(mapBaseToClassName(base), args)
    } else {
        mapBaseToClassName(core)
    }
    return tn.copy(nullable = isNullable)
}

private fun mapBaseToClassName(base: String): ClassName {
    // Dotted names are treated as fully qualified and skip the short-name table.
    if (base.contains('.')) {
        return ClassName.bestGuess(base)
    }
    return when (base) {
        "Unit","Boolean","Byte","Short","Int","Long","Float","Double", "String" -> ClassName("kotlin", base)
        "List","Set","Map","Collection","Iterable","MutableList","MutableSet","MutableMap" -> ClassName("kotlin.collections", base)
        "Flow" -> ClassName("kotlinx.coroutines.flow", "Flow")
        else -> ClassName.bestGuess(base)
    }
}

private fun splitTopLevelCommas(s: String): List<String> {
    val result = mutableListOf<String>()
    val current = StringBuilder()
    var depth = 0
    for (ch in s) {
        when (ch) {
            '<' -> { depth++; current.append(ch) }
            '>' -> { if (depth>0) depth--; current.append(ch) }
            ',' -> { if (depth==0) { result.add(current.toString()); current.clear() } else current.append(',') }
            else -> current.append(ch)
        }
    }
    // An empty argument string yields no arguments.
    if (current.isNotEmpty()) result.add(current.toString())
    return result
}
