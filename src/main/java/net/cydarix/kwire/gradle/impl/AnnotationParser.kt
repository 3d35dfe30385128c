/*
 * Finds RPC service interfaces and anchor classes in Kotlin source text, using regular expressions
 * and bracket counting. Comments are removed from each file first, and its package and imports are
 * read. A service yields a list of methods, and the simple type names in them are qualified
 * through the file's imports. An anchor yields an entry in a map from the qualified service name
 * to a value built by the caller. Files are read in path order, so if two anchors name the same
 * service, toMap keeps the one from the later path.
 */
package net.cydarix.kwire.gradle.impl

import org.gradle.api.file.FileCollection

/**
 * Reads KWire annotations from Kotlin source text; no compiler is run.
 */
internal class AnnotationParser {

    /**
     * Sorting by path keeps the order of services the same from run to run.
     */
    fun parseServices(files: FileCollection): List<ServiceInfo> =
        files.files.sortedBy { it.path }.flatMap { parseServices(it.readText()) }

    fun parseServices(source: String): List<ServiceInfo> {
        val (text, packageName, imports) = readSource(source)
        return SERVICE.findAll(text).map { match ->
            val interfaceName = match.groupValues[2]
            // The name comes from the first quoted argument or from name =. When neither is given,
            // or the value is blank, the interface name is used instead: @RpcService(name = "") on
            // OrderService gives OrderService.
            val serviceName = stringArgument(match.groupValues[1], "name") ?: ""
            val open = text.indexOf('{', match.range.last)
            // The body runs from the first brace after the match to its matching brace. With no
            // brace there, the service gets no methods.
            val body = if (open < 0) "" else text.substring(open + 1, closing(text, open, '{', '}'))
            ServiceInfo(
                serviceName = serviceName.ifBlank { interfaceName },
                packageName = packageName,
                interfaceName = interfaceName,
                methods = parseMethods(body, imports),
                imports = imports
            )
        }.toList()
    }

    /**
     * Abstract classes annotated with [annotation] (`RpcClientAnchor` or `RpcServerAnchor`), keyed by the
     * qualified name of the service interface given as `service = X::class`.
     */
    fun <T> parseAnchors(files: FileCollection, annotation: String, create: (String, String, Boolean) -> T): Map<String, T> =
        files.files.sortedBy { it.path }.flatMap { file ->
            val (text, packageName, imports) = readSource(file.readText())
            // For @RpcServerAnchor(UserService::class, false) abstract class UserServer, group 1
            // is "UserService::class, false" and group 2 is UserServer.
            Regex("""@$annotation\s*\(([^)]*)\)\s*$MORE_ANNOTATIONS(?:(?:public|internal)\s+)*abstract\s+class\s+(\w+)""").findAll(text).map { match ->
                val args = splitArguments(match.groupValues[1]).map { it.trim() }
                // By position: service first, then generateFactory.
                val service = (namedArgument(args, "service") ?: args[0]).removeSuffix("::class")
                // A second argument given by position counts only if it has no '=', so named
                // arguments can come in any order. Any value other than the literal false, and a
                // missing value, means a factory is wanted.
                val generateFactory = namedArgument(args, "generateFactory") ?: args.getOrNull(1)?.takeIf { !it.contains('=') }
                // A dotted name is kept as written. A simple name is matched against the last
                // segment of each import, and if no import matches it falls into the anchor file's
                // own package.
                val qualified = if (service.contains('.')) service
                    else imports.firstOrNull { it.substringAfterLast('.') == service } ?: "$packageName.$service"
                qualified to create(packageName, match.groupValues[2], generateFactory != "false")
            }.toList()
        }.toMap()

    private fun parseMethods(body: String, imports: List<String>): List<MethodInfo> =
        METHOD.findAll(body).map { match ->
            val methodName = match.groupValues[2]
            // METHOD ends its match at the opening parenthesis, so the parameters start just past
            // it and closing finds the matching parenthesis.
            val paramsStart = match.range.last + 1
            val paramsEnd = closing(body, match.range.last, '(', ')')
            // For each parameter, annotations are removed, entries without ':' are skipped, a
            // default value after '=' is cut off, and a leading vararg is removed from the name.
            val parameters = splitArguments(body.substring(paramsStart, paramsEnd))
                .map { it.replace(ANNOTATION, "").trim() }
                .filter { it.contains(':') }
                .map { p ->
                    val type = p.substringAfter(':').substringBefore('=').trim()
                    ParamInfo(p.substringBefore(':').removePrefix("vararg").trim(), qualify(type, imports))
                }
            // If a ':' follows the closing parenthesis, a return type starts there; otherwise the
            // method returns Unit.
            val rest = body.substring(paramsEnd + 1).trimStart()
            val returnType = if (rest.startsWith(":")) qualify(returnTypeText(rest.substring(1)), imports) else "Unit"
            // The id is @RpcMethod's first quoted argument or its id = argument. A blank or
            // missing id falls back to the method name, so @RpcMethod(id = "") on ping gives ping.
            MethodInfo(
                rpcMethodId = stringArgument(annotationArgs(match.groupValues[1], "RpcMethod"), "id").orEmpty().ifBlank { methodName },
                methodName = methodName,
                parameters = parameters,
                returnType = returnType,
                isStreaming = returnType.startsWith("Flow<") || returnType.startsWith("kotlinx.coroutines.flow.Flow<")
            )
        }.toList()

    /** The return type runs up to a body, an expression body, a semicolon or the end of its line. */
    private fun returnTypeText(text: String): String {
        // A stop character counts only at depth 0, outside <…> and (…). A stop character with only
        // blank text before it is skipped, so ":\n  Int\n" still gives Int. If no stop character
        // is found, the whole trimmed text is the type.
        var depth = 0
        for ((i, ch) in text.withIndex()) {
            when (ch) {
                '<', '(' -> depth++
                '>', ')' -> depth--
                '{', '=', ';', '\n' -> if (depth == 0 && text.substring(0, i).isNotBlank()) return text.substring(0, i).trim()
            }
        }
        return text.trim()
    }

    /** A simple type name that one of the file's imports names is written fully qualified. */
    private fun qualify(type: String, imports: List<String>): String =
        IDENTIFIER.replace(type.replace(WHITESPACE, " ")) { id ->
            imports.firstOrNull { it.substringAfterLast('.') == id.value } ?: id.value
        }

    private fun annotationArgs(annotations: String, name: String): String? =
        Regex("@$name\\s*\\(([^)]*)\\)").find(annotations)?.groupValues?.get(1)

    /** The string given by position (first) or as `key = "…"`. */
    private fun stringArgument(args: String?, key: String): String? {
        // A null argument text gives null. An argument given by position counts only when it is
        // quoted, so a first argument such as X::class is not read as a string.
        val parts = splitArguments(args ?: return null).map { it.trim() }
        val arg = namedArgument(parts, key) ?: parts.firstOrNull()?.takeIf { it.startsWith("\"") }
        return arg?.removeSurrounding("\"")
    }

    /** The value of the argument written `key = value`, if any. */
    private fun namedArgument(args: List<String>, key: String): String? =
        args.firstOrNull { it.contains('=') && it.substringBefore('=').trim() == key }?.substringAfter('=')?.trim()

    /** Splits at commas outside of <…>, (…) and string literals. */
    private fun splitArguments(text: String): List<String> {
        // 'names: List<String>, limit: Int = 10' splits into two parts, because the comma inside
        // <> is at depth 1. A '>' after '-' belongs to an arrow, so it does not lower the depth.
        // Blank parts are dropped, so empty text gives an empty list.
        val parts = mutableListOf<String>()
        var depth = 0
        var inString = false
        var start = 0
        for ((i, ch) in text.withIndex()) {
            when {
                ch == '"' -> inString = !inString
                inString -> {}
                ch == '<' || ch == '(' -> depth++
                ch == ')' || (ch == '>' && text.getOrNull(i - 1) != '-') -> depth--
                ch == ',' && depth == 0 -> { parts.add(text.substring(start, i)); start = i + 1 }
            }
        }
        parts.add(text.substring(start))
        return parts.filter { it.isNotBlank() }
    }

    /**
     * The character at index open must be the opening one. The method returns the index of the
     * matching close, or text.length when the brackets never balance.
     */
    private fun closing(text: String, open: Int, opening: Char, close: Char): Int {
        var depth = 0
        for (i in open until text.length) {
            if (text[i] == opening) depth++
            if (text[i] == close && --depth == 0) return i
        }
        return text.length
    }

    /** The text without comments, the package and the imports of a source file. */
    private fun readSource(source: String): Triple<String, String, List<String>> {
        // Comments are stripped first so that an annotation, a fun or a brace inside a comment is
        // not matched, as the test's KDoc holding "fun notAMethod" checks.
        val text = stripComments(source)
        val packageName = PACKAGE.find(text)?.groupValues?.get(1).orEmpty()
        return Triple(text, packageName, IMPORT.findAll(text).map { it.groupValues[1] }.toList())
    }

    /** Drops // and block comments, leaving string literals as they are. */
    private fun stripComments(text: String): String {
        // Inside a string, a backslash copies the next character too, so \" does not end the
        // string. A block comment becomes one space so the tokens on either side stay apart, and
        // an unclosed one runs to the end of the text. A line comment keeps its newline.
        val out = StringBuilder()
        var i = 0
        var inString = false
        while (i < text.length) {
            val ch = text[i]
            when {
                inString -> {
                    out.append(ch)
                    if (ch == '\\' && i + 1 < text.length) out.append(text[++i])
                    else if (ch == '"') inString = false
                }
                ch == '"' -> { inString = true; out.append(ch) }
                text.startsWith("//", i) -> { while (i < text.length && text[i] != '\n') i++; continue }
                text.startsWith("/*", i) -> { i = text.indexOf("*/", i).let { if (it < 0) text.length else it + 2 }; out.append(' '); continue }
                else -> out.append(ch)
            }
            i++
        }
        return out.toString()
    }

    private companion object {
        /** Further annotations between an annotation and its declaration. */
        const val MORE_ANNOTATIONS = """(?:@[\w.]+(?:\s*\([^)]*\))?\s*)*"""
        /**
         * MULTILINE lets ^ match at the start of every line, so the package and import lines are
         * found anywhere in the text.
         */
        val PACKAGE = Regex("""^\s*package\s+([\w.]+)""", RegexOption.MULTILINE)
        val IMPORT = Regex("""^\s*import\s+([\w.]+)""", RegexOption.MULTILINE)
        val ANNOTATION = Regex("""@[\w.]+(\s*\([^)]*\))?""")
        /**
         * The annotation's parentheses are optional. When they are absent, group 1 is empty, and
         * the service name then falls back to the interface name.
         */
        val SERVICE = Regex(
            """@RpcService(?:\s*\(([^)]*)\))?\s*$MORE_ANNOTATIONS(?:(?:public|internal|private)\s+)*interface\s+(\w+)"""
        )
        /**
         * Group 1 takes the annotations before the function, and the lazy \w+ repetition then
         * skips modifiers such as suspend or override. Group 2 is the function name, and a
         * type-parameter list before it is skipped.
         */
        val METHOD = Regex("""($MORE_ANNOTATIONS)(?:\b\w+\s+)*?fun\s+(?:<[^>]*>\s*)?(\w+)\s*\(""")
        /**
         * The lookarounds reject any neighbour that is a word character or a dot, so each segment
         * of a dotted name such as kotlin.Int stays as written.
         */
        val IDENTIFIER = Regex("""(?<![\w.])[A-Za-z_]\w*(?![\w.])""")
        val WHITESPACE = Regex("""\s+""")
    }
}
