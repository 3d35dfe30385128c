package net.cydarix.kwire.gradle.impl

import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.LambdaTypeName
import com.squareup.kotlinpoet.ParameterSpec
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeName
import com.squareup.kotlinpoet.TypeSpec
import com.squareup.kotlinpoet.asTypeName

/**
 * Server-side generator producing <Iface>ServerImpl.
 * - Routes unary methods by methodId.
 * - Collects flows and sends StreamData.
 * In anchor mode, emits a create<ServerSimpleName>(...) factory only when anchor.generateFactory is true.
 */
internal class ServiceServerGenerator {

    data class GenerationTarget(
        val packageName: String,
        val superType: ClassName,
        val serverSimpleName: String,
        val emitFactory: Boolean
    )

    fun generate(service: ServiceInfo): String = generate(service, anchor = null)

    fun generate(service: ServiceInfo, anchor: ServerAnchorInfo?): String {
        val ifaceClass = ClassName(service.packageName, service.interfaceName)

        val target = if (anchor != null) {
            GenerationTarget(
                packageName = anchor.packageName,
                superType = ClassName(anchor.packageName, anchor.abstractClassName),
                serverSimpleName = "${service.interfaceName}ServerImpl",
                emitFactory = anchor.generateFactory
            )
        } else {
            GenerationTarget(
                packageName = service.packageName,
                superType = ifaceClass,
                serverSimpleName = "${service.interfaceName}ServerImpl",
                emitFactory = true
            )
        }

        return generateIntoTarget(service, target)
    }

    private fun generateIntoTarget(service: ServiceInfo, target: GenerationTarget): String {
        val className = ClassName(target.packageName, target.serverSimpleName)
        val ifaceClass = ClassName(service.packageName, service.interfaceName)

        val fileSpec = FileSpec.builder(target.packageName, target.serverSimpleName)
            .addImport("kotlinx.coroutines", "CoroutineDispatcher", "CoroutineScope", "Dispatchers", "Job", "SupervisorJob", "cancel", "launch", "CoroutineExceptionHandler", "CancellationException")
            .addImport("kotlinx.coroutines.flow", "collect")
            .addImport("kotlinx.serialization.json", "Json", "JsonElement")
            .addImport("net.cydarix.kwire.core", "RpcTransport")
            .addImport(
                "net.cydarix.kwire.core.messages",
                "RpcError", "RpcRequest", "RpcResponse", "StreamData", "StreamEnd", "StreamStart"
            )
            .addImport("java.util.concurrent", "ConcurrentHashMap")

        service.imports.asSequence()
            .filter { it.isNotBlank() }
            .filterNot { it.startsWith("net.cydarix.kwire.core") || it.startsWith("net.cydarix.kwire.annotations") }
            .forEach {
                val pkg = it.substringBeforeLast('.', "")
                val simple = it.substringAfterLast('.')
                if (pkg.isNotBlank() && simple.isNotBlank()) fileSpec.addImport(pkg, simple)
            }

        val classSpec = buildServerClass(service, target, className, ifaceClass)
        fileSpec.addType(classSpec)
        if (target.emitFactory) {
            fileSpec.addFunction(buildFactoryFunction(service, target, className, ifaceClass))
        }

        return fileSpec.build().toString()
    }

    private fun buildServerClass(
        service: ServiceInfo,
        target: GenerationTarget,
        className: ClassName,
        ifaceClass: ClassName
    ): TypeSpec {
        val ctor = FunSpec.constructorBuilder()
            .addParameter("transport", ClassName("net.cydarix.kwire.core", "RpcTransport"))
            .addParameter("implementation", ifaceClass)
            .addParameter(
                ParameterSpec.builder("json", ClassName("kotlinx.serialization.json", "Json"))
                    .defaultValue("defaultJson()")
                    .build()
            )
            .addParameter(
                ParameterSpec.builder("dispatcher", ClassName("kotlinx.coroutines", "CoroutineDispatcher"))
                    .defaultValue("Dispatchers.Default")
                    .build()
            )
            .addParameter(
                ParameterSpec.builder(
                    "timeProvider",
                    LambdaTypeName.get(returnType = Long::class.asTypeName())
                ).build()
            )
            .addParameter(
                ParameterSpec.builder(
                    "onTransportError",
                    LambdaTypeName.get(null, Throwable::class.asTypeName(), returnType = Unit::class.asTypeName())
                ).defaultValue("{ _ -> }").build()
            )
            .build()

        return TypeSpec.classBuilder(className)
            .addKdoc(
                "Server shim for %L (%L). Wires RpcTransport <-> implementation. \nGenerated by KWire RPC Plugin — DO NOT EDIT\n",
                service.interfaceName, service.serviceName
            )
            .addModifiers(KModifier.PUBLIC)
            .primaryConstructor(ctor)
            // Without an anchor the shim implements the service interface by delegating to the implementation
            .apply {
                if (target.superType == ifaceClass) addSuperinterface(ifaceClass, CodeBlock.of("implementation"))
                else superclass(target.superType).addSuperclassConstructorParameter("implementation")
            }
            .addProperty(
                PropertySpec.builder("transport", ClassName("net.cydarix.kwire.core", "RpcTransport"))
                    .initializer("transport")
                    .addModifiers(KModifier.PRIVATE)
                    .build()
            )
            .addProperty(
                PropertySpec.builder("implementation", ifaceClass)
                    .initializer("implementation")
                    .addModifiers(KModifier.PRIVATE)
                    .build()
            )
            .addProperty(
                PropertySpec.builder("json", ClassName("kotlinx.serialization.json", "Json"))
                    .initializer("json")
                    .addModifiers(KModifier.PRIVATE)
                    .build()
            )
            .addProperty(
                PropertySpec.builder("scope", ClassName("kotlinx.coroutines", "CoroutineScope"))
                    .initializer("CoroutineScope(SupervisorJob() + dispatcher + CoroutineExceptionHandler { _, t -> onTransportError(t) })")
                    .addModifiers(KModifier.PRIVATE)
                    .build()
            )
            .addProperty(
                PropertySpec.builder(
                    "timeProvider",
                    LambdaTypeName.get(returnType = Long::class.asTypeName())
                ).initializer("timeProvider")
                    .addModifiers(KModifier.PRIVATE)
                    .build()
            )
            .addProperty(
                PropertySpec.builder(
                    "onTransportError",
                    LambdaTypeName.get(null, Throwable::class.asTypeName(), returnType = Unit::class.asTypeName())
                ).initializer("onTransportError")
                    .addModifiers(KModifier.PRIVATE)
                    .build()
            )
            .addProperty(
                PropertySpec.builder(
                    "streamJobs",
                    ClassName("java.util.concurrent", "ConcurrentHashMap").parameterizedBy(
                        ClassName("kotlin", "String"),
                        ClassName("kotlinx.coroutines", "Job")
                    )
                ).initializer("ConcurrentHashMap()")
                    .addModifiers(KModifier.PRIVATE)
                    .build()
            )
            .addProperty(
                PropertySpec.builder(
                    "lastStreamValues",
                    ClassName("java.util.concurrent", "ConcurrentHashMap").parameterizedBy(
                        ClassName("kotlin", "String"),
                        ClassName("kotlinx.serialization.json", "JsonElement")
                    )
                ).initializer("ConcurrentHashMap()")
                    .addModifiers(KModifier.PRIVATE)
                    .build()
            )
            .addFunction(startFn())
            .addFunction(stopFn())
            .addFunction(handleUnaryFn(service))
            .addFunction(handleStreamStartFn(service))
            .addFunction(handleStreamEndFn())
            .addType(companionJson())
            .addFunction(genMessageIdFn())
            .build()
    }

    private fun startFn(): FunSpec {
        return FunSpec.builder("start")
            .addModifiers(KModifier.PUBLIC)
            .addCode(
                """
            scope.launch {
                try {
                    transport.receive().collect { msg ->
                        when (msg) {
                            is RpcRequest  -> handleUnary(msg)
                            is StreamStart -> handleStreamStart(msg)
                            is StreamEnd   -> handleStreamEnd(msg)
                            else -> {}
                        }
                    }
                } catch (t: Throwable) {
                    if (t is CancellationException) throw t
                    onTransportError(t)
                }
            }
            """.trimIndent()
            )
            .build()
    }

    private fun stopFn(): FunSpec {
        return FunSpec.builder("stop")
            .addModifiers(KModifier.PUBLIC)
            .addCode(
                """scope.cancel()
streamJobs.values.forEach { it.cancel() }
streamJobs.clear()"""
                    .trimIndent()
            )
            .build()
    }

    private fun handleUnaryFn(service: ServiceInfo): FunSpec {
        val b = CodeBlock.builder()
            .add(
                """
            return scope.launch {
                try {
                    when (req.methodId) {""".trimIndent()
            ).add("\n")

        service.methods.filter { !it.isStreaming }.forEach { m ->
            b.add("                        %S -> {\n", m.rpcMethodId)
            m.parameters.forEachIndexed { idx, p ->
                b.addStatement(
                    "                            val %L: %T = json.decodeFromString(req.parameters[%L].toString())",
                    p.name, p.type.asTypeNameFromString(service.packageName), idx
                )
            }
            val args = m.parameters.joinToString { it.name }
            if (m.returnType == "Unit" || m.returnType == "kotlin.Unit") {
                b.addStatement("                            implementation.%L(%L)", m.methodName, args)
                b.addStatement(
                    """                            val resp = RpcResponse(
                                messageId = req.messageId,
                                timestamp = timeProvider(),
                                result = json.parseToJsonElement(%S)
                            )
                            try {
                                transport.send(resp)
                            } catch (t: Throwable) {
                                if (t is CancellationException) throw t
                                onTransportError(t)
                            }""",
                    "null"
                )
            } else {
                b.addStatement(
                    "                            val out: %T = implementation.%L(%L)",
                    m.returnType.asTypeNameFromString(service.packageName), m.methodName, args
                )
                b.addStatement(
                    """                            val resp = RpcResponse(
                                messageId = req.messageId,
                                timestamp = timeProvider(),
                                result = json.parseToJsonElement(json.encodeToString(out))
                            )
                            try {
                                transport.send(resp)
                            } catch (t: Throwable) {
                                if (t is CancellationException) throw t
                                onTransportError(t)
                            }"""
                )
            }
            b.add("                        }\n")
        }

        b.add(
            """else ->  {
    val resp = RpcError(
        messageId = req.messageId,
        timestamp = timeProvider(),
        errorCode = "UnknownMethod",
        errorMessage = "Unknown methodId: " + req.methodId
    )
    try {
        transport.send(resp)
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        onTransportError(t)
    }
}
        }
    } catch (t: Throwable) {
        val resp = RpcError(
            messageId = req.messageId,
            timestamp = timeProvider(),
            errorCode = %S,
            errorMessage = t.message ?: t.toString()
        )
        try {
            transport.send(resp)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            onTransportError(t)
        }
    }
}""".trimIndent(), "ServerException"
        )

        return FunSpec.builder("handleUnary")
            .addModifiers(KModifier.PRIVATE)
            .addParameter("req", ClassName("net.cydarix.kwire.core.messages", "RpcRequest"))
            .returns(ClassName("kotlinx.coroutines", "Job"))
            .addCode(b.build())
            .build()
    }

    private fun handleStreamStartFn(service: ServiceInfo): FunSpec {
        val b = CodeBlock.builder()
            .add("if (streamJobs.containsKey(start.streamId)) return\n")
            .add(
                """val job = scope.launch {
    try {
        when (start.methodId) {""".trimIndent()
            ).add("\n")

        service.methods.filter { it.isStreaming }.forEach { m ->
            b.add("                        %S -> {\n", m.rpcMethodId)
            b.add(
                """val key = start.methodId + "|" + start.parameters.joinToString(",","[","]") { it.toString() }
lastStreamValues[key]?.let { existing ->
    val data = StreamData(
        messageId = generateMessageId(),
        timestamp = timeProvider(),
        streamId = start.streamId,
        data = existing
    )
    try {
        transport.send(data)
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        onTransportError(t)
        throw t
    }
}""".trimIndent()
            ).add("\n")
            m.parameters.forEachIndexed { idx, p ->
                b.addStatement(
                    "                            val %L: %T = json.decodeFromString(start.parameters[%L].toString())",
                    p.name, p.type.asTypeNameFromString(service.packageName), idx
                )
            }
            val args = m.parameters.joinToString { it.name }
            b.add(
                """implementation.%L(%L).collect { item ->
    val encoded = json.parseToJsonElement(json.encodeToString(item))
    lastStreamValues[key] = encoded
    val data = StreamData(
        messageId = generateMessageId(),
        timestamp = timeProvider(),
        streamId = start.streamId,
        data = encoded
    )
    try {
        transport.send(data)
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        onTransportError(t)
        throw t
    }
}""".trimIndent(), m.methodName, args
            ).add("\n")
            b.add("                        }\n")
        }

        b.add(
            """            else -> {}
        }
    } finally {
        streamJobs.remove(start.streamId)
    }
}
streamJobs[start.streamId] = job"""
        )

        return FunSpec.builder("handleStreamStart")
            .addModifiers(KModifier.PRIVATE)
            .addParameter("start", ClassName("net.cydarix.kwire.core.messages", "StreamStart"))
            .addCode(b.build())
            .build()
    }

    private fun handleStreamEndFn(): FunSpec {
        return FunSpec.builder("handleStreamEnd")
            .addModifiers(KModifier.PRIVATE)
            .addParameter("end", ClassName("net.cydarix.kwire.core.messages", "StreamEnd"))
            .addCode("streamJobs.remove(end.streamId)?.cancel()\n")
            .build()
    }

    private fun companionJson(): TypeSpec {
        return TypeSpec.companionObjectBuilder()
            .addModifiers(KModifier.PUBLIC)
            .addFunction(
                FunSpec.builder("defaultJson")
                    .addModifiers(KModifier.PUBLIC)
                    .returns(ClassName("kotlinx.serialization.json", "Json"))
                    .addParameter(
                        ParameterSpec.builder(
                            "serializersModule",
                            ClassName("kotlinx.serialization.modules", "SerializersModule")
                        ).defaultValue("%T()", ClassName("kotlinx.serialization.modules", "EmptySerializersModule"))
                            .build()
                    )
                    .addCode(
                        """return Json {
    ignoreUnknownKeys = true
    isLenient = true
    encodeDefaults = true
    prettyPrint = false
    classDiscriminator = "type"
    this.serializersModule = serializersModule
}""".trimIndent()
                    )
                    .build()
            )
            .build()
    }

    private fun genMessageIdFn(): FunSpec {
        return FunSpec.builder("generateMessageId")
            .addModifiers(KModifier.PRIVATE)
            .returns(String::class)
            .addCode(
                """val ts = timeProvider()
val rnd = (1000..9999).random()
return buildString {
    append("msg_")
    append(ts)
    append(rnd)
}"""
                    .trimIndent()
            )
            .build()
    }

    private fun buildFactoryFunction(
        service: ServiceInfo,
        target: GenerationTarget,
        className: ClassName,
        ifaceClass: ClassName
    ): FunSpec {
        return FunSpec.builder("create${target.serverSimpleName}")
            .addModifiers(KModifier.PUBLIC)
            .returns(className)
            .addParameter("transport", ClassName("net.cydarix.kwire.core", "RpcTransport"))
            .addParameter("implementation", ifaceClass)
            .addParameter(
                ParameterSpec.builder(
                    "json",
                    ClassName("kotlinx.serialization.json", "Json").copy(nullable = true)
                ).defaultValue("null").build()
            )
            .addParameter(
                ParameterSpec.builder(
                    "dispatcher",
                    ClassName("kotlinx.coroutines", "CoroutineDispatcher").copy(nullable = true)
                ).defaultValue("null").build()
            )
            .addParameter(
                ParameterSpec.builder(
                    "timeProvider",
                    LambdaTypeName.get(returnType = Long::class.asTypeName())
                ).build()
            )
            .addParameter(
                ParameterSpec.builder(
                    "onTransportError",
                    LambdaTypeName.get(null, Throwable::class.asTypeName(), returnType = Unit::class.asTypeName())
                ).defaultValue("{ _ -> }").build()
            )
            .addCode(
                """val actualJson = json ?: %T.defaultJson()
val actualDispatcher = dispatcher ?: Dispatchers.Default
return %T(transport, implementation, actualJson, actualDispatcher, timeProvider, onTransportError)""",
                className,
                className
            )
            .build()
    }
}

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
        mapBaseToClassName(base).parameterizedBy(args)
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
