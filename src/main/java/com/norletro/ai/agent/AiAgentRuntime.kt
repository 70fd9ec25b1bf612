/*
 * Turns slash commands and model replies into tool calls and runs them against the device, a
 * project folder, an app-private knowledge base and an imported APK, returning plain text.
 * systemPrompt builds the instruction text the model sees, and modelDirectiveToCall and
 * slashCommandToCall parse replies into AiAgentToolCall objects whose arguments are JSON strings.
 * execute dispatches each call by name to a private handler and wraps the returned text, or any
 * thrown error, in an AiAgentToolResult. Handlers read arguments through the ArgReader that args
 * builds, and blank, doubly encoded or unparsable JSON still reaches them. runAgentSkill calls
 * execute again for each skill step, so a skill combines existing tools instead of adding new
 * actions.
 */
package com.norletro.ai.agent

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.AlarmClock
import android.provider.Settings
import com.norletro.ai.files.ProjectFileReader
import com.norletro.ai.util.ReasoningTextCleaner
import java.io.File
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

// Matches {name} placeholders in skill templates.
private val SKILL_PLACEHOLDER = Regex("""\{([A-Za-z0-9_.-]+)}""")

/**
 * Returns the element as a JsonObject, or null for primitives and arrays, instead of throwing like
 * the library's jsonObject accessor.
 */
internal fun JsonElement.jsonObjectOrNull(): JsonObject? = this as? JsonObject

/**
 * Array counterpart of jsonObjectOrNull: null for objects and primitives.
 */
private fun JsonElement.jsonArrayOrNull(): JsonArray? = this as? JsonArray

/**
 * Primitive counterpart: null for objects and arrays.
 */
internal fun JsonElement.jsonPrimitiveOrNull(): JsonPrimitive? = this as? JsonPrimitive

/**
 * Every handler that opens a screen adds FLAG_ACTIVITY_NEW_TASK, so the context passed in does not
 * have to be an Activity.
 */
class AiAgentRuntime(private val context: Context) {
    /**
     * Shared by the project tree, search, read and write handlers, each of which passes it the Uri
     * produced by projectUri.
     */
    private val reader = ProjectFileReader(context)
    /**
     * Used only by analyzeApkTool, which runs importAndAnalyze before rendering whichever section
     * a call asks for.
     */
    private val apkAnalyzer = AngrApkAnalyzer(context)
    /**
     * One lenient parser for both argument parsing and directive encoding; ignoreUnknownKeys and
     * isLenient let loosely formatted model JSON, such as unquoted keys or strings, still parse.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * The registry supplies titles in execute, gates which names modelDirectiveToCall accepts, and
     * lets unsupportedDeviceControlTool tell registered tools from unknown names.
     */
    val tools: List<AiAgentToolSpec> = AiAgentToolCatalog.tools

    /**
     * Work mode writes the tool protocol, the APK and workspace lines and the tool and skill
     * counts; normal mode writes only rules against claiming local access. The thinking and
     * web-search lines are appended in either mode.
     */
    fun systemPrompt(
        projectFolderPath: String,
        workModeEnabled: Boolean,
        deepThinkingEnabled: Boolean,
        thinkingLevel: Int,
        webSearchEnabled: Boolean = false,
        webSearchProvider: String = "auto"
    ): String {
        val sb = StringBuilder()
        if (workModeEnabled) {
            // A non-blank imported APK record wins over the APK path saved in preferences, and a
            // non-blank projectFolderPath wins over the saved folder.
            val importedApk = ImportedApkStore.load(context)
            val folderPath = projectFolderPath.ifBlank { AgentPreferences.getFolderPath(context) }
            val apkPath = importedApk.uriText.ifBlank { AgentPreferences.getApkPath(context) }
            sb.appendLine("当前为工作模式，AIAgent 与项目指令通道已启用。")
            sb.appendLine("AI 不具备任何原生文件、设备、系统、剪贴板、知识库、APK 或自动化权限，不能把模型能力当成本地权限使用。")
            sb.appendLine("")
            sb.appendLine("工具调用必须由你在完成必要思考后自主决定，系统不会根据用户文本关键词预先代你选择工具。")
            // This wrapper format is what extractModelDirectivePayload looks for first, so
            // changing it here means changing that parser as well.
            sb.appendLine("需要执行工具时，先用一句简短自然语言告诉用户将调用工具处理，然后紧接输出单个指令，格式必须为：<agent_tool>{\"name\":\"工具名\",\"arguments\":{}}</agent_tool>")
            sb.appendLine("工具指令前的说明可以展示给用户，工具调用状态会显示在该 AI 消息之后；不要在工具执行前输出最终答复、Markdown 长解释或多个工具指令。")
            sb.appendLine("不要只在 reasoning_content 中描述工具意图；如果决定调用工具，最终 content 中必须给出可解析的工具指令。")
            // The argument shapes given here match the keys that writeProjectFiles and
            // readProjectFiles name in their require messages.
            sb.appendLine("写入文件必须调用 write_project_files，arguments 必须包含 files 数组：{\"files\":[{\"path\":\"相对路径\",\"content\":\"完整文件内容\"}]}。")
            sb.appendLine("读取文件必须调用 read_project_files，arguments 必须包含 paths 数组：{\"paths\":[\"相对路径\"]}。")
            sb.appendLine("复杂任务要先通过 list_project_tree、search_project_files、read_project_files、list_agent_tools、list_agent_skills、read_agent_skill、read_agent_playbook 或 run_agent_skill 获取真实上下文，再输出最终代码或结论。")
            sb.appendLine("未成功调用工具前，不得声称已读取、已修改、已写入、已点击、已截图、已打开、已保存、已分析或已执行。")
            sb.appendLine("任何工具返回权限不足、访问被拒绝或未授权时，必须立即明确告诉用户当前任务因权限不足无法继续，说明缺少的权限或访问范围，并要求用户授权后重试；不得继续声称任务正在执行或已经完成。")
            sb.appendLine("需要无障碍服务、通知监听或 MediaProjection 的设备控制动作会明确返回当前构建缺少权限层，失败时必须如实反馈。")
            sb.appendLine("APK 逆向工具 analyze_apk、apk_manifest_scan、apk_dex_summary、apk_string_search、apk_network_scan、apk_native_scan、apk_risk_scan、apk_file_inventory 已启用，可在无 Python 环境下对导入 APK 进行本地静态分析。")
            // The APK line is written only when some APK source, imported or saved, is present.
            if (apkPath.isNotBlank()) {
                val apkName = importedApk.name.ifBlank { File(apkPath).name.ifBlank { "imported.apk" } }
                sb.appendLine("$apkName$apkPath")
            }
            sb.appendLine("项目工作区：${folderPath.ifBlank { "" }}")
            // Both counts are read from the live catalogs, so the prompt follows added tools or
            // skills without edits here.
            sb.appendLine("可用工具数量：${tools.size}，可用技能数量：${AiAgentSkillCatalog.skills.size}")
        } else {
            sb.appendLine("当前为普通对话模式，工作模式工具通道未启用。")
            sb.appendLine("普通模式下 AI 不具备任何原生文件、设备、系统、剪贴板、知识库、APK 或自动化权限，也不能执行工作型 Agent 任务。")
            sb.appendLine("无论是否开启深度思考，都不得声称已经读取、写入、修改、执行、打开、点击、截图、保存或分析本地项目。")
            sb.appendLine("如果用户要求读取文件、写入文件、执行任务、操作设备或完成需要本地权限的代码改动，必须提示需要切换工作模式并通过项目内置指令完成，不能伪造结果。")
            sb.appendLine("可以基于当前对话上下文提供概念解释、需求梳理和风险提示，但不得冒充已经访问项目，也不得输出依赖本地执行验证的虚假结论。")
        }
        if (deepThinkingEnabled) {
            // The level number is turned into its label by the tool catalog.
            sb.appendLine("当前开启深度思考，思考强度：${AiAgentToolCatalog.thinkingLevelLabel(thinkingLevel)}。思考模式只影响推理质量，不授予任何本地权限。")
        }
        if (webSearchEnabled) {
            // Any provider name not listed, including the default auto, gets the generic automatic
            // label.
            val providerLabel = when (webSearchProvider) {
                "openai" -> "OpenAI Web Search"
                "gemini" -> "Gemini Google Search"
                "perplexity" -> "Perplexity Search"
                else -> "自动匹配当前模型支持的联网搜索"
            }
            sb.appendLine("当前开启联网搜索：$providerLabel。涉及实时信息、价格、新闻、版本、法规、日期、地点、产品、人物职位或不确定事实时，必须优先使用可用联网搜索能力；如果当前提供商不支持内置联网搜索，必须明确说明需要切换支持联网搜索的模型或提供商。")
        }
        // trim drops the trailing newline that the last appendLine leaves.
        return sb.toString().trim()
    }

    /**
     * The spec lookup only supplies a display title; dispatch goes by the raw name, and a name
     * with no branch falls to unsupportedDeviceControlTool, which throws. Any Throwable from a
     * handler, including failed require checks, becomes a result with success=false, so callers
     * get a result object rather than an exception.
     */
    suspend fun execute(call: AiAgentToolCall, folderUriText: String): AiAgentToolResult {
        val spec = tools.firstOrNull { it.name == call.name }
        val toolTitle = spec?.title ?: call.name
        // A blank folder argument falls back to the saved folder, and projectUri repeats the same
        // fallback for handlers called from elsewhere.
        val workspace = folderUriText.ifBlank { AgentPreferences.getFolderPath(context) }
        return try {
            val content = when (call.name) {
                "get_device_info" -> getDeviceInfo()
                "get_installed_apps" -> getInstalledApps(call)
                "open_app" -> openApp(call)
                "open_url" -> openUrl(call)
                "open_settings" -> openSettings(call)
                "set_alarm" -> setAlarm(call)
                "set_timer" -> setTimer(call)
                "clipboard_read" -> clipboardRead()
                "clipboard_write" -> clipboardWrite(call)
                "clipboard" -> clipboardCompat(call)
                "wait" -> waitTool(call)
                "finish" -> finishTool(call)
                "make_call" -> makeCall(call)
                "send_message" -> sendMessage(call)
                "search_app_in_store" -> searchAppInStore(call)
                "system_key" -> systemKey(call)
                "route_agent_task" -> routeAgentTask(call)
                "kb_write" -> kbWrite(call)
                "kb_append" -> kbAppend(call)
                "kb_read" -> kbRead(call)
                "kb_search" -> kbSearch(call)
                "kb_add_todo" -> kbAddTodo(call)
                "list_project_tree" -> listProjectTree(call, workspace)
                "search_project_files" -> searchProjectFiles(call, workspace)
                "read_project_files" -> readProjectFiles(call, workspace)
                "write_project_files" -> writeProjectFiles(call, workspace)
                "list_agent_tools" -> listAgentTools()
                "list_agent_playbooks" -> listPlaybooks()
                "read_agent_playbook" -> readPlaybook(call)
                "list_agent_skills" -> listAgentSkills()
                "read_agent_skill" -> readAgentSkill(call)
                "run_agent_skill" -> runAgentSkill(call, workspace)
                "analyze_apk" -> analyzeApk(call)
                "apk_manifest_scan" -> analyzeApkTool(call, "manifest")
                "apk_dex_summary" -> analyzeApkTool(call, "dex")
                "apk_string_search" -> analyzeApkTool(call, "strings")
                "apk_network_scan" -> analyzeApkTool(call, "network")
                "apk_native_scan" -> analyzeApkTool(call, "native")
                "apk_risk_scan" -> analyzeApkTool(call, "risk")
                "apk_file_inventory" -> analyzeApkTool(call, "inventory")
                else -> unsupportedDeviceControlTool(call)
            }
            // The title falls back to the raw call name when the tool is not in the registry.
            AiAgentToolResult(call.id, call.name, toolTitle, content, success = true)
        } catch (t: Throwable) {
            AiAgentToolResult(call.id, call.name, toolTitle, toolFailureMessage(t), success = false)
        }
    }

    /**
     * Parses "/command params": the command runs from after the slash to the first space or
     * newline, and the trimmed remainder is params. Returns null for text without a leading slash
     * or with nothing after it. Example: "/read_project_files a.kt, b.kt" becomes
     * read_project_files with paths ["a.kt","b.kt"].
     */
    fun slashCommandToCall(text: String): AiAgentToolCall? {
        val clean = text.trim()
        if (!clean.startsWith("/")) return null
        val commandWithParams = clean.drop(1)
        // Example: for "/kb_write notes/a.md hello" the command is kb_write, and dropping its
        // length then trimming leaves params "notes/a.md hello".
        val command = commandWithParams.substringBefore(' ').substringBefore('\n').trim()
        val params = commandWithParams.drop(command.length).trim()
        if (command.isBlank()) return null
        val arguments = when (command) {
            "list_project_tree", "list_agent_tools", "list_agent_skills", "clipboard_read" ->
                buildJsonObject {}.toString()
            "search_project_files", "get_installed_apps", "kb_search" ->
                buildJsonObject { put("query", params) }.toString()
            "read_project_files" ->
                buildJsonObject {
                    // Commas and newlines both separate paths, and empty entries are dropped.
                    put("paths", stringArray(params.split(',', '\n').map { it.trim() }.filter { it.isNotBlank() }))
                }.toString()
            "write_project_files" -> {
                // The first line is the target path and everything after the first newline is
                // written verbatim, so "/write_project_files src/A.kt" followed by "class A" on
                // the next line writes "class A" to src/A.kt. Without a newline the content is
                // empty.
                val firstLine = params.substringBefore('\n').trim()
                val rest = params.substringAfter('\n', "")
                buildJsonObject {
                    put("files", buildJsonArray {
                        add(buildJsonObject {
                            put("path", firstLine)
                            put("content", rest)
                        })
                    })
                }.toString()
            }
            "analyze_apk", "apk", "apk_manifest_scan", "apk_manifest",
            "apk_dex_summary", "apk_dex", "apk_network_scan", "apk_network",
            "apk_native_scan", "apk_native", "apk_risk_scan", "apk_risk",
            "apk_file_inventory", "apk_inventory" ->
                buildJsonObject {
                    // apkUri is set only when params are present, so analyzeApkTool falls back to
                    // the imported or saved APK.
                    if (params.isNotBlank()) put("apkUri", params)
                }.toString()
            "apk_string_search", "apk_strings" ->
                buildJsonObject {
                    // A blank query is left out, and analyzeApkTool's fallbacks to text and
                    // keyword then also come up empty.
                    if (params.isNotBlank()) put("query", params)
                }.toString()
            "read_agent_playbook" ->
                buildJsonObject { put("name", params) }.toString()
            "read_agent_skill", "run_agent_skill", "run_skill", "skill" ->
                buildJsonObject {
                    // The first word is the skill id and the rest is a loose params string for
                    // parseLooseParams, so "/skill fix_bug file=A.kt" gives id fix_bug and params
                    // "file=A.kt".
                    put("id", params.substringBefore(' ').trim())
                    put("params", params.substringAfter(' ', ""))
                }.toString()
            "wait" ->
                buildJsonObject {
                    // Both key spellings are written, and a non-numeric value becomes 1000, so
                    // waitTool finds the same value whichever key it reads first.
                    put("millis", params.toIntOrNull() ?: 1000)
                    put("duration_ms", params.toIntOrNull() ?: 1000)
                }.toString()
            "finish" -> buildJsonObject { put("summary", params) }.toString()
            "clipboard", "clipboard_write" -> buildJsonObject { put("action", "set"); put("text", params) }.toString()
            "open_app" -> buildJsonObject { put("packageName", params); put("package_name", params) }.toString()
            "open_url" -> buildJsonObject { put("url", params) }.toString()
            "open_settings" -> buildJsonObject { put("category", params) }.toString()
            "route_agent_task" -> buildJsonObject { put("task", params) }.toString()
            "set_alarm" -> buildJsonObject { put("time", params) }.toString()
            "set_timer" -> buildJsonObject { put("duration", params) }.toString()
            "make_call" -> buildJsonObject { put("contact", params) }.toString()
            "send_message" -> buildJsonObject { put("message", params) }.toString()
            "kb_write" -> buildJsonObject { put("path", params.substringBefore(' ').trim()); put("content", params.substringAfter(' ', "")) }.toString()
            "kb_append" -> buildJsonObject { put("path", params.substringBefore(' ').trim()); put("content", params.substringAfter(' ', "")) }.toString()
            "kb_read" -> buildJsonObject { put("path", params) }.toString()
            else -> if (params.isBlank()) buildJsonObject {}.toString() else params
        }
        // Matching above uses the raw command spelling, and commands that match no branch send
        // their params on as raw argument text, for example a JSON object typed after the name.
        // Aliases such as apk or run_skill are mapped to their canonical tool names only here.
        return AiAgentToolCall(UUIDString.next(), normalizeToolName(command), arguments)
    }

    /**
     * Tries slash syntax first, then pulls a JSON object out of the reply and takes the tool name
     * from the first non-blank of several key spellings. Arguments come from the first of
     * arguments, args, params or payload. With none of these, every non-name key becomes an
     * argument, so {"tool":"read_file","paths":["a"]} yields read_project_files with
     * {"paths":["a"]}.
     */
    fun modelDirectiveToCall(text: String): AiAgentToolCall? {
        val clean = text.trim()
        if (clean.isBlank()) return null
        slashCommandToCall(clean)?.let { return it }
        val payload = extractModelDirectivePayload(clean) ?: return null
        val obj = parseJsonElement(payload) as? JsonObject ?: return null
        val name = listOf("name", "tool", "toolName", "tool_name", "command", "action")
            .firstNotNullOfOrNull { key -> obj[key]?.let(::directiveString)?.trim()?.takeIf { it.isNotBlank() } }
            .orEmpty()
            .let(::normalizeToolName)
        // Returns null when the normalized name is not in the tool registry, so a reply containing
        // unrelated JSON does not turn into a call.
        if (tools.none { it.name == name }) return null
        val argsElement = listOf("arguments", "args", "params", "payload").firstNotNullOfOrNull { obj[it] }
        val arguments = when {
            // A string value here is used as its content, so arguments sent as a JSON-encoded
            // string stay as text that parseJsonElement decodes later.
            argsElement != null -> directiveJson(argsElement)
            else -> {
                val reserved = setOf("name", "tool", "toolName", "tool_name", "command", "action")
                directiveJson(buildJsonObject {
                    obj.forEach { (key, value) ->
                        if (key !in reserved) put(key, value)
                    }
                })
            }
        }
        // An empty argument string is replaced by {} so handlers always get an object to parse.
        return AiAgentToolCall(UUIDString.next(), name, arguments.ifBlank { "{}" })
    }

    /**
     * Tries four sources in order: the cleaner's own extractor, any <agent_tool ...> opening tag
     * followed by a balanced object, a fenced block labelled agent_tool, tool, json or unlabelled,
     * and finally the whole text if it is wrapped in braces. Returns null when none of these
     * applies.
     */
    private fun extractModelDirectivePayload(text: String): String? {
        ReasoningTextCleaner.extractAgentToolPayload(text)?.let { return it }

        val toolMatch = Regex("""<\s*agent_tool\b[^>]*>""", RegexOption.IGNORE_CASE).find(text)
        if (toolMatch != null) {
            // Only text after the opening tag is scanned, so braces earlier in the reply are
            // ignored, and a missing closing tag does not matter.
            extractBalancedJson(text.substring(toolMatch.range.last + 1))?.let { return it }
        }

        // Only the first fenced block is examined; if it holds no balanced object, the bare-braces
        // check below still runs.
        Regex("""```(?:agent_tool|tool|json)?\s*([\s\S]*?)```""", RegexOption.IGNORE_CASE).find(text)?.let { match ->
            extractBalancedJson(match.groupValues[1])?.let { return it }
        }

        return when {
            // When the text is brace-wrapped but has no balanced object, the raw text is returned
            // and left to the JSON parser.
            text.startsWith("{") && text.endsWith("}") -> extractBalancedJson(text) ?: text
            else -> null
        }
    }

    /**
     * Returns the text from the first '{' to its matching '}', counting depth only outside string
     * literals. Example: x {"a":"}"} y yields {"a":"}"}, because the brace inside quotes is
     * skipped. Returns null when there is no '{' or the object never closes.
     */
    private fun extractBalancedJson(value: String): String? {
        val start = value.indexOf('{')
        if (start < 0) return null
        var depth = 0
        var inString = false
        var escaped = false
        for (index in start until value.length) {
            val char = value[index]
            // Inside a string, a backslash marks the next character as escaped whatever it is, so
            // an escaped quote does not end the string.
            if (inString) {
                if (escaped) {
                    escaped = false
                } else when (char) {
                    '\\' -> escaped = true
                    '"' -> inString = false
                }
            } else when (char) {
                '"' -> inString = true
                '{' -> depth++
                '}' -> {
                    // Depth returns to zero only at the brace matching the first '{', which ends
                    // the object.
                    depth--
                    if (depth == 0) return value.substring(start, index + 1).trim()
                }
            }
        }
        return null
    }

    /**
     * Matching is case-insensitive, and any name that is not an alias is returned trimmed and
     * lowercased, so registry comparisons in modelDirectiveToCall are made on lowercase text.
     */
    private fun normalizeToolName(name: String): String {
        return when (name.trim().lowercase()) {
            "list_files" -> "list_project_tree"
            "list_tree" -> "list_project_tree"
            "project_tree" -> "list_project_tree"
            "search_project_file" -> "search_project_files"
            "search_files" -> "search_project_files"
            "read_file" -> "read_project_files"
            "read_files" -> "read_project_files"
            "read_project_file" -> "read_project_files"
            "write_file" -> "write_project_files"
            "write_files" -> "write_project_files"
            "write_project_file" -> "write_project_files"
            "apk" -> "analyze_apk"
            "apk_manifest" -> "apk_manifest_scan"
            "apk_dex" -> "apk_dex_summary"
            "apk_strings" -> "apk_string_search"
            "apk_network" -> "apk_network_scan"
            "apk_native" -> "apk_native_scan"
            "apk_risk" -> "apk_risk_scan"
            "apk_inventory" -> "apk_file_inventory"
            "run_skill", "skill" -> "run_agent_skill"
            else -> name.trim().lowercase()
        }
    }

    /**
     * Converts arguments to text: objects and arrays are re-encoded, primitives give their
     * content, and a blank or JSON null primitive gives {}.
     */
    private fun directiveJson(element: JsonElement): String {
        return when (element) {
            is JsonPrimitive -> element.contentOrNull?.trim().orEmpty().ifBlank { "{}" }
            is JsonObject, is JsonArray -> json.encodeToString(JsonElement.serializer(), element)
        }
    }

    /**
     * Used for tool names: JsonNull yields null so that key is skipped, and objects or arrays
     * yield their JSON text.
     */
    private fun directiveString(element: JsonElement): String? {
        return when (element) {
            is JsonPrimitive -> element.contentOrNull
            is JsonObject, is JsonArray -> json.encodeToString(JsonElement.serializer(), element)
        }
    }

    /**
     * One "name | title | description" line per registered tool.
     */
    private fun listAgentTools(): String {
        return tools.joinToString("\n") { "${it.name} | ${it.title} | ${it.description}" }
    }

    /**
     * The full mode renders every section that renderTool offers.
     */
    private fun analyzeApk(call: AiAgentToolCall): String {
        return analyzeApkTool(call, "full")
    }

    /**
     * The APK source is taken from the apkUri, uri or path argument, then the imported APK, then
     * the saved path, and the call fails only if all are blank. The name and query use similar
     * fallback chains. Each call runs importAndAnalyze before renderTool picks the section for the
     * given mode.
     */
    private fun analyzeApkTool(call: AiAgentToolCall, mode: String): String {
        val args = args(call.arguments)
        val imported = ImportedApkStore.load(context)
        val apkUri = args.string("apkUri")
            .ifBlank { args.string("uri") }
            .ifBlank { args.string("path") }
            .ifBlank { imported.uriText }
            .ifBlank { AgentPreferences.getApkPath(context) }
        require(apkUri.isNotBlank()) { "请先在 Agent 设置中填写 APK 路径，或传入 apkUri" }
        val resultName = args.string("name").ifBlank { imported.name }.ifBlank { File(apkUri).name }
        val query = args.string("query").ifBlank { args.string("text") }.ifBlank { args.string("keyword") }
        // limit wins over maxResults, which defaults to 200, and the result is clamped to
        // 20..1000, so limit 5 becomes 20 and limit 5000 becomes 1000.
        val maxResults = args.int("limit", args.int("maxResults", 200)).coerceIn(20, 1000)
        val result = apkAnalyzer.importAndAnalyze(apkUri, resultName)
        return apkAnalyzer.renderTool(mode, result, query, maxResults)
    }

    /**
     * Entry and depth limits default to 420 and 10 and are clamped to 20..1500 and 1..16. The
     * output begins with a totalEntries line, followed by the tree text or a placeholder when the
     * tree is empty.
     */
    private fun listProjectTree(call: AiAgentToolCall, folderUriText: String): String {
        val uri = projectUri(folderUriText)
        val args = args(call.arguments)
        val maxEntries = args.int("maxEntries", 420).coerceIn(20, 1500)
        val maxDepth = args.int("maxDepth", 10).coerceIn(1, 16)
        val result = reader.listTree(uri, maxEntries, maxDepth)
        return buildString {
            appendLine("totalEntries=${result.totalEntries}")
            append(result.text.ifBlank { "空项目或没有可访问文件" })
        }
    }

    /**
     * The query is taken from query or text and must be present; maxResults defaults to 12,
     * clamped to 1..50. The output has one matching path per line.
     */
    private fun searchProjectFiles(call: AiAgentToolCall, folderUriText: String): String {
        val uri = projectUri(folderUriText)
        val args = args(call.arguments)
        val query = args.string("query").ifBlank { args.string("text") }
        require(query.isNotBlank()) { "" }
        val maxResults = args.int("maxResults", 12).coerceIn(1, 50)
        val result = reader.searchFiles(uri, query, maxResults)
        return result.paths.ifEmpty { listOf("没有找到匹配文件") }.joinToString("\n")
    }

    /**
     * Character limits default to 30000 per file and 100000 overall and are passed to the reader
     * as given. Partial success returns read= and failed= lines followed by the file text.
     */
    private fun readProjectFiles(call: AiAgentToolCall, folderUriText: String): String {
        val uri = projectUri(folderUriText)
        val args = args(call.arguments)
        val paths = args.pathList()
        require(paths.isNotEmpty()) { "paths 不能为空，请提供 paths 数组或 path/file/file_path/filename 参数" }
        val result = reader.readFiles(
            uri,
            paths,
            args.int("perFileCharLimit", 30000),
            args.int("totalCharLimit", 100000)
        )
        // Only when nothing at all was read and a failure looks like a permission error does this
        // throw SecurityException, so toolFailureMessage reports it as a permission problem
        // instead of returning success.
        val securityFailures = result.failed.filter { isPermissionFailureText(it) }
        if (result.paths.isEmpty() && securityFailures.isNotEmpty()) {
            throw SecurityException(securityFailures.joinToString(""))
        }
        return buildString {
            if (result.paths.isNotEmpty()) appendLine("read=${result.paths.joinToString(",")}")
            if (result.failed.isNotEmpty()) appendLine("failed=${result.failed.joinToString(";")}")
            append(result.text.ifBlank { "没有读取到内容" })
        }
    }

    /**
     * Unlike reads, any permission-like failure throws even when some files were written, and the
     * message then begins by listing those files. Other failures are reported in a failed= line
     * while the call still counts as a success.
     */
    private fun writeProjectFiles(call: AiAgentToolCall, folderUriText: String): String {
        val uri = projectUri(folderUriText)
        val args = args(call.arguments)
        val files = args.files()
        require(files.isNotEmpty()) { "没有收到可写入的文件参数，请使用 files 数组，或 path/file_path/file 与 content/text/code/body 参数" }
        val result = reader.writeFiles(uri, files)
        val securityFailures = result.failed.filter { isPermissionFailureText(it) }
        if (securityFailures.isNotEmpty()) {
            // For written a.kt and b.kt this prefix is "a.kt,b.kt" followed by the Chinese note
            // that the remaining files could not be written.
            val writtenPrefix = result.written.takeIf { it.isNotEmpty() }?.joinToString(",")?.let { "$it，但其余文件无法继续写入：" }.orEmpty()
            throw SecurityException(writtenPrefix + securityFailures.joinToString(""))
        }
        return buildString {
            if (result.written.isNotEmpty()) appendLine("written=${result.written.joinToString(",")}")
            if (result.failed.isNotEmpty()) appendLine("failed=${result.failed.joinToString(";")}")
            // isBlank looks at the builder so far, so the fallback line appears only when both
            // lists were empty.
            if (isBlank()) appendLine("没有写入任何文件")
        }.trim()
    }

    /**
     * Walks the cause chain: the reason is the first non-blank message found, else the outer
     * exception's simple class name. If any exception in the chain is a SecurityException or
     * carries permission-like text, the reason is wrapped in a request to grant access and retry.
     * Example: an IllegalStateException with no message, caused by SecurityException("denied"),
     * gives reason "denied" with the permission wording.
     */
    private fun toolFailureMessage(t: Throwable): String {
        val messages = generateSequence(t) { it.cause }
            .mapNotNull { it.message?.trim()?.takeIf(String::isNotBlank) }
            .toList()
        val reason = messages.firstOrNull().orEmpty().ifBlank { t.javaClass.simpleName }
        val permissionLike = generateSequence(t) { it.cause }.any { it is SecurityException || isPermissionFailureText(it.message.orEmpty()) }
        return if (permissionLike) {
            "权限不足，当前任务无法继续：$reason。请先授予任务所需的系统权限、所有文件访问权限或项目目录访问权限，然后重试。"
        } else {
            reason.ifBlank { "工具执行失败" }
        }
    }

    /**
     * Plain substring test on lowercased text against English and Chinese markers, so any message
     * containing words such as forbidden or denied counts as a permission failure.
     */
    private fun isPermissionFailureText(value: String): Boolean {
        val lower = value.lowercase()
        return listOf(
            "permission", "denied", "not permitted", "unauthorized", "forbidden", "eacces", "securityexception",
            "权限", "拒绝", "未授权", "未授予", "无权", "not allowed"
        ).any { lower.contains(it) }
    }

    /**
     * File names under the playbooks asset folder, sorted; a null listing is treated as empty.
     */
    private fun listPlaybooks(): String {
        val names = context.assets.list("playbooks")
            ?.filter { it.endsWith("") }
            ?.sorted()
            .orEmpty()
        return names.ifEmpty { listOf("") }.joinToString("\n")
    }

    /**
     * With no name given, the default playbook is used. The name must exactly match an entry
     * listed in the playbooks assets before it is opened, and the error message lists the
     * available names.
     */
    private fun readPlaybook(call: AiAgentToolCall): String {
        val args = args(call.arguments)
        val name = args.string("name").trim().ifBlank { "open-and-navigate.md" }
        val safeName = if (name.endsWith("")) name else "$name"
        val names = context.assets.list("playbooks").orEmpty().toSet()
        require(names.contains(safeName)) { "$safeName${names.sorted().joinToString(", ")}" }
        return context.assets.open("playbooks/$safeName").bufferedReader().use { it.readText() }
    }

    private fun listAgentSkills(): String = AiAgentSkillCatalog.listText()

    /**
     * Accepts id or name and resolves it through findSkill's normalized matching; an unknown skill
     * throws with the requested id as the message.
     */
    private fun readAgentSkill(call: AiAgentToolCall): String {
        val id = args(call.arguments).string("id").ifBlank { args(call.arguments).string("name") }
        require(id.isNotBlank()) { "" }
        val skill = findSkill(id) ?: throw IllegalStateException(id)
        return AiAgentSkillCatalog.renderSkill(skill.id)
    }

    /**
     * Parameters are merged with later sources winning: the params and arguments maps, then loose
     * k=v strings stored under the same keys, then inlineParams. Example: params {file: a} plus
     * inline file=b gives b. Declared defaults are laid down first and then overwritten, and
     * required parameters that are still blank stop the skill before any step runs.
     */
    private suspend fun runAgentSkill(call: AiAgentToolCall, folderUriText: String): String {
        val args = args(call.arguments)
        val requestedId = args.string("id").ifBlank { args.string("skillId") }.ifBlank { args.string("skill_id") }.ifBlank { args.string("skill") }.ifBlank { args.string("name") }
        require(requestedId.isNotBlank()) { "" }
        val skill = findSkill(requestedId) ?: throw IllegalStateException(requestedId)
        val params = args.stringMap("params") + args.stringMap("arguments") + parseLooseParams(args.string("params")) + parseLooseParams(args.string("arguments")) + args.inlineParams()
        // Defaults come first so that supplied values replace them, while parameters the caller
        // omits keep their declared default.
        val values = buildMap {
            skill.parameters.forEach { parameter ->
                put(parameter.name, parameter.defaultValue)
            }
            putAll(params)
        }
        // A required parameter whose default is blank and that no caller value fills counts as
        // missing.
        val missing = skill.parameters.filter { it.required && values[it.name].isNullOrBlank() }.map { it.name }
        require(missing.isEmpty()) { "${skill.id}${missing.joinToString(", ")}" }

        val lines = mutableListOf<String>()
        var completed = 0
        var optionalFailures = 0
        lines += "skill=${skill.id}"
        lines += "name=${skill.name}"
        lines += "status=running"
        // Steps run strictly in order. A step naming run_agent_skill fails the whole run through
        // require, which keeps skills from calling themselves through execute.
        skill.steps.forEachIndexed { index, step ->
            require(step.toolName != "run_agent_skill") { "技能步骤不能递归调用 run_agent_skill" }
            // Placeholders are filled from the merged values; a placeholder whose key is unknown
            // is left in place for the check below.
            val stepParams = buildMap {
                step.params.forEach { (key, value) -> put(key, fillSkillTemplate(value, values)) }
            }
            // Placeholders still left after filling mean a parameter value is missing
            val unresolved = stepParams.values.flatMap { value -> SKILL_PLACEHOLDER.findAll(value).map { it.groupValues[1] }.toList() }.distinct()
            // A step with an unresolved placeholder is skipped without calling its tool. An
            // optional step counts as an optional failure, while a required one ends the skill
            // with the log so far as the exception message.
            if (unresolved.isNotEmpty()) {
                val detail = unresolved.joinToString(", ")
                lines += "step=${index + 1} tool=${step.toolName} success=false optional=${step.optional} detail=$detail"
                if (!step.optional) {
                    lines += "status=failed"
                    throw IllegalStateException(lines.joinToString("\n"))
                }
                optionalFailures += 1
                // Returning from the lambda only skips to the next step, acting as continue.
                return@forEachIndexed
            }
            val stepArguments = buildJsonObject {
                stepParams.forEach { (key, value) -> put(key, value) }
            }.toString()
            // Going back through execute means step errors arrive as unsuccessful results rather
            // than exceptions, and are judged here by step.optional.
            val result = execute(AiAgentToolCall(UUIDString.next(), step.toolName, stepArguments), folderUriText)
            // Each step logs one line whose detail is the tool output flattened to a single line
            // of at most 240 characters.
            lines += "step=${index + 1} tool=${step.toolName} success=${result.success} optional=${step.optional} detail=${compactSkillResult(result.content)}"
            if (result.success) {
                completed += 1
            } else if (step.optional) {
                optionalFailures += 1
            } else {
                lines += "status=failed"
                lines += "completed=$completed/${skill.steps.size}"
                // The log, including completed=n/total, becomes the exception message, which
                // toolFailureMessage uses as the failure text.
                throw IllegalStateException(lines.joinToString("\n"))
            }
        }
        // Example: three steps with one optional failure end with completed=2/3 and
        // optionalFailures=1.
        lines += "status=completed"
        lines += "completed=$completed/${skill.steps.size}"
        lines += "optionalFailures=$optionalFailures"
        return lines.joinToString("\n")
    }

    /**
     * Recognizes whole-text phrases such as "run skill fix_bug file=A.kt" or "skill: fix_bug",
     * case-insensitively, and builds a run_agent_skill call with the id and any trailing text as
     * loose params.
     */
    private fun explicitSkillCall(text: String): AiAgentToolCall? {
        val patterns = listOf(
            Regex("""(?i)^(?:run|execute|use|call)\s+(?:the\s+)?skill\s+([\w.-]+)(?:\s+(.+))?$"""),
            Regex("", RegexOption.IGNORE_CASE),
            Regex("""(?i)^skill[：:]\s*([\w.-]+)(?:\s+(.+))?$""")
        )
        // The first pattern that matches the whole trimmed text wins.
        val match = patterns.firstNotNullOfOrNull { it.matchEntire(text.trim()) } ?: return null
        val skillId = match.groupValues.getOrNull(1)?.trim().orEmpty()
        if (skillId.isBlank()) return null
        val params = match.groupValues.getOrNull(2)?.trim().orEmpty()
        return AiAgentToolCall(
            UUIDString.next(),
            "run_agent_skill",
            buildJsonObject {
                put("id", skillId)
                if (params.isNotBlank()) put("params", params)
            }.toString()
        )
    }

    /**
     * Both the id and the display name are normalized, so "Fix Bug", "fix-bug" and "fix_bug" all
     * find a skill whose id or name normalizes to fix_bug.
     */
    private fun findSkill(idOrName: String): AiAgentSkill? {
        val key = idOrName.normalizeSkillKey()
        return AiAgentSkillCatalog.skills.firstOrNull { it.id.normalizeSkillKey() == key || it.name.normalizeSkillKey() == key }
    }

    /**
     * Each run of whitespace or hyphens becomes one underscore after trimming and lowercasing.
     */
    private fun String.normalizeSkillKey(): String = trim().lowercase().replace(Regex("""[\s-]+"""), "_")

    /**
     * Example: "{file}" with file=A.kt becomes "A.kt", while "{other}" with no value stays as
     * written so the unresolved check in runAgentSkill can report it. A key mapped to a blank
     * value is replaced with nothing.
     */
    private fun fillSkillTemplate(value: String, values: Map<String, String>): String {
        return SKILL_PLACEHOLDER.replace(value) { match -> values[match.groupValues[1]] ?: match.value }
    }

    /**
     * Whitespace runs collapse to single spaces and the text is cut to 240 characters.
     */
    private fun compactSkillResult(value: String): String {
        return value.replace(Regex("""\s+"""), " ").trim().take(240).ifBlank { "" }
    }

    /**
     * After checking that a task is present, this returns the same fixed notice every time,
     * telling the model to decide on a tool itself.
     */
    private fun routeAgentTask(call: AiAgentToolCall): String {
        val args = args(call.arguments)
        val task = args.string("task").ifBlank { args.string("text") }
        require(task.isNotBlank()) { "" }
        return "route=agent_decision_required\nreason=工具调用必须由模型在完成必要思考后自主决定，不能由系统按用户文本关键词预先转换。请继续推理并在最终 content 中输出明确的 <agent_tool> 指令，或直接给出最终答复。"
    }

    /**
     * Splits on commas, semicolons, newlines, or whitespace followed by another key=, then splits
     * each part at '=' or else ':'. Example: "file=A.kt mode=fast; note: hi there" gives
     * file=A.kt, mode=fast and note="hi there". Parts with no separator or with a blank key or
     * value are dropped, and toMap keeps the last value for a repeated key.
     */
    private fun parseLooseParams(raw: String): Map<String, String> {
        if (raw.isBlank()) return emptyMap()
        return raw.split(Regex("""[,;\n]|\s+(?=[\w.-]+\s*=)""")).mapNotNull { part ->
            val item = part.trim()
            if (item.isBlank()) return@mapNotNull null
            val key = item.substringBefore('=', item.substringBefore(':', "")).trim()
            val value = when {
                item.contains('=') -> item.substringAfter('=').trim()
                item.contains(':') -> item.substringAfter(':').trim()
                else -> ""
            }
            if (key.isNotBlank() && value.isNotBlank()) key to value else null
        }.toMap()
    }

    /**
     * key=value lines describing the build, locale, screen size and density, plus the current tool
     * and skill counts.
     */
    private fun getDeviceInfo(): String {
        val dm = context.resources.displayMetrics
        return buildString {
            appendLine("manufacturer=${Build.MANUFACTURER}")
            appendLine("model=${Build.MODEL}")
            appendLine("brand=${Build.BRAND}")
            appendLine("device=${Build.DEVICE}")
            appendLine("sdk=${Build.VERSION.SDK_INT}")
            appendLine("release=${Build.VERSION.RELEASE}")
            appendLine("locale=${Locale.getDefault()}")
            appendLine("screen=${dm.widthPixels}x${dm.heightPixels}")
            appendLine("density=${dm.density}")
            appendLine("package=${context.packageName}")
            appendLine("tools=${tools.size}")
            appendLine("skills=${AiAgentSkillCatalog.skills.size}")
        }.trim()
    }

    /**
     * Filters by case-insensitive substring on label or package name, sorts by label with plain
     * String ordering, and keeps at most maxResults, which defaults to 50 and is clamped to
     * 1..200. If a label lookup throws, the package name is used instead.
     */
    private fun getInstalledApps(call: AiAgentToolCall): String {
        val args = args(call.arguments)
        val query = args.string("query").ifBlank { args.string("keyword") }.lowercase()
        val max = args.int("maxResults", 50).coerceIn(1, 200)
        val pm = context.packageManager
        val apps = pm.getInstalledApplications(0)
            .map { app ->
                val label = runCatching { pm.getApplicationLabel(app).toString() }.getOrElse { app.packageName }
                label to app.packageName
            }
            .filter { (label, pkg) ->
                query.isBlank() || label.lowercase().contains(query) || pkg.lowercase().contains(query)
            }
            .sortedBy { it.first }
            .take(max)
        return if (apps.isEmpty()) "没有匹配应用" else apps.joinToString("\n") { (label, pkg) -> "$label=$pkg" }
    }

    /**
     * The package is read from three key spellings; a package with no launch intent throws, which
     * execute reports as a failure.
     */
    private fun openApp(call: AiAgentToolCall): String {
        val args = args(call.arguments)
        val pkg = args.string("packageName").ifBlank { args.string("package_name") }.ifBlank { args.string("package") }
        require(pkg.isNotBlank()) { "" }
        val intent = context.packageManager.getLaunchIntentForPackage(pkg)
            ?: throw IllegalStateException("没有找到可启动应用：$pkg")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return "$pkg"
    }

    private fun openUrl(call: AiAgentToolCall): String {
        val url = args(call.arguments).string("url").ifBlank { args(call.arguments).string("uri") }
        require(url.isNotBlank()) { "" }
        val normalized = if (url.startsWith("http://") || url.startsWith("https://")) url else "https://$url"
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(normalized)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return "已打开网址：$normalized"
    }

    /**
     * The category is lowercased and matched against aliases; blank or unknown categories open the
     * main settings screen. The notification entry uses a literal action string.
     */
    private fun openSettings(call: AiAgentToolCall): String {
        val category = args(call.arguments).string("category").ifBlank { args(call.arguments).string("target") }.lowercase()
        val action = when (category) {
            "wifi", "wi-fi", "wireless" -> Settings.ACTION_WIFI_SETTINGS
            "bluetooth" -> Settings.ACTION_BLUETOOTH_SETTINGS
            "display", "brightness", "screen" -> Settings.ACTION_DISPLAY_SETTINGS
            "sound", "volume" -> Settings.ACTION_SOUND_SETTINGS
            "battery", "power" -> Intent.ACTION_POWER_USAGE_SUMMARY
            "storage" -> Settings.ACTION_INTERNAL_STORAGE_SETTINGS
            "airplane" -> Settings.ACTION_AIRPLANE_MODE_SETTINGS
            "accessibility" -> Settings.ACTION_ACCESSIBILITY_SETTINGS
            "notifications", "notification" -> "android.settings.NOTIFICATION_SETTINGS"
            "location" -> Settings.ACTION_LOCATION_SOURCE_SETTINGS
            else -> Settings.ACTION_SETTINGS
        }
        context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return "已打开系统设置：${category.ifBlank { "settings" }}"
    }

    /**
     * Explicit hour and minute arguments override the parsed time and are clamped to 0..23 and
     * 0..59. Example: time "7:30 pm" gives 19:30. EXTRA_SKIP_UI false makes the clock app show its
     * screen for the user to confirm.
     */
    private fun setAlarm(call: AiAgentToolCall): String {
        val args = args(call.arguments)
        val time = parseHourMinute(args.string("time"))
        val hour = args.int("hour", time.first).coerceIn(0, 23)
        val minute = args.int("minute", time.second).coerceIn(0, 59)
        val message = args.string("message").ifBlank { "" }
        val intent = Intent(AlarmClock.ACTION_SET_ALARM)
            .putExtra(AlarmClock.EXTRA_HOUR, hour)
            .putExtra(AlarmClock.EXTRA_MINUTES, minute)
            .putExtra(AlarmClock.EXTRA_MESSAGE, message)
            .putExtra(AlarmClock.EXTRA_SKIP_UI, false)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return "已打开闹钟设置：%02d:%02d".format(hour, minute)
    }

    /**
     * Seconds come from seconds, then duration_seconds, then the parsed duration text, clamped to
     * 1..86400. Example: duration "5 min" gives 300.
     */
    private fun setTimer(call: AiAgentToolCall): String {
        val args = args(call.arguments)
        val seconds = args.int("seconds", args.int("duration_seconds", parseDurationSeconds(args.string("duration")))).coerceIn(1, 86_400)
        val message = args.string("message").ifBlank { "" }
        val intent = Intent(AlarmClock.ACTION_SET_TIMER)
            .putExtra(AlarmClock.EXTRA_LENGTH, seconds)
            .putExtra(AlarmClock.EXTRA_MESSAGE, message)
            .putExtra(AlarmClock.EXTRA_SKIP_UI, false)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return "已打开计时器设置：$seconds"
    }

    /**
     * Only the first clip item is read and coerced to text; no clip yields empty text.
     */
    private fun clipboardRead(): String {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val text = clipboard.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
        return text.ifBlank { "" }
    }

    /**
     * Requires non-blank text and replaces the primary clip with it as plain text.
     */
    private fun clipboardWrite(call: AiAgentToolCall): String {
        val text = args(call.arguments).string("text")
        require(text.isNotBlank()) { "" }
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("", text))
        return "已写入剪贴板"
    }

    /**
     * millis wins over duration_ms, defaulting to 1000 and clamped to 1..60000. delay suspends the
     * coroutine instead of blocking the thread, and the result is the number of milliseconds
     * waited.
     */
    private suspend fun waitTool(call: AiAgentToolCall): String {
        val args = args(call.arguments)
        val millis = args.int("millis", args.int("duration_ms", 1000)).coerceIn(1, 60_000)
        delay(millis.toLong())
        return "$millis"
    }

    /**
     * The actions set and write build a clipboard_write call that keeps the same id; any other
     * action, blank included, reads the clipboard.
     */
    private fun clipboardCompat(call: AiAgentToolCall): String {
        val args = args(call.arguments)
        return when (args.string("action").lowercase()) {
            "set", "write" -> clipboardWrite(AiAgentToolCall(call.id, "clipboard_write", buildJsonObject { put("text", args.string("text")) }.toString()))
            else -> clipboardRead()
        }
    }

    /**
     * Returns the summary argument as the tool output.
     */
    private fun finishTool(call: AiAgentToolCall): String {
        return args(call.arguments).string("summary").ifBlank { "" }
    }

    /**
     * ACTION_DIAL only opens the dialer with the encoded number filled in; the user still places
     * the call.
     */
    private fun makeCall(call: AiAgentToolCall): String {
        val args = args(call.arguments)
        val contact = args.string("contact").ifBlank { args.string("phone") }
        require(contact.isNotBlank()) { "" }
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(contact)}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return "已打开拨号界面：$contact"
    }

    /**
     * A contact containing any digit opens an SMS compose screen with the message as its body.
     * Otherwise a plain-text share chooser opens, using the app argument as its title. In both
     * cases the user does the actual sending.
     */
    private fun sendMessage(call: AiAgentToolCall): String {
        val args = args(call.arguments)
        val message = args.string("message").ifBlank { args.string("text") }
        val contact = args.string("contact").ifBlank { args.string("phone") }
        val app = args.string("app").ifBlank { "" }
        require(message.isNotBlank()) { "" }
        if (contact.isNotBlank() && contact.any { it.isDigit() }) {
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${Uri.encode(contact)}")).putExtra("sms_body", message).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return "已打开短信界面：$contact"
        }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, message)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(Intent.createChooser(intent, app).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return "已打开系统分享界面发送消息：${message.take(80)}"
    }

    /**
     * Tries the market: scheme first; if no app handles it and startActivity throws, the same
     * search opens in the browser store page.
     */
    private fun searchAppInStore(call: AiAgentToolCall): String {
        val keyword = args(call.arguments).string("keyword").ifBlank { args(call.arguments).string("query") }
        require(keyword.isNotBlank()) { "" }
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=${Uri.encode(keyword)}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=${Uri.encode(keyword)}&c=apps")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(market) }.onFailure { context.startActivity(web) }
        return "已打开应用商店搜索：$keyword"
    }

    /**
     * Only home and settings are handled here; any other key throws with a message that
     * accessibility or system permission is required.
     */
    private fun systemKey(call: AiAgentToolCall): String {
        val key = args(call.arguments).string("key").lowercase()
        return when (key) {
            "home" -> {
                context.startActivity(Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
                ""
            }
            "settings" -> {
                context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                "已打开系统设置"
            }
            else -> throw IllegalStateException("system_key=$key 需要无障碍服务或系统权限，当前客户端构建不能直接执行")
        }
    }

    /**
     * Takes the first number as the hour, an optional number after a colon or the Chinese hour
     * marker as minutes, and an optional am or pm. Examples: "7:30 pm" gives 19:30, "12 am" gives
     * 0:00, and text without digits gives 0:00. Out-of-range values are left for setAlarm to
     * clamp.
     */
    private fun parseHourMinute(raw: String): Pair<Int, Int> {
        val match = Regex("""(\d{1,2})(?:\s*[:：点]\s*(\d{1,2}))?\s*(am|pm)?""", RegexOption.IGNORE_CASE).find(raw)
        var hour = match?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
        val minute = match?.groupValues?.getOrNull(2)?.toIntOrNull() ?: 0
        val meridiem = match?.groupValues?.getOrNull(3).orEmpty().lowercase()
        if (meridiem == "pm" && hour < 12) hour += 12
        if (meridiem == "am" && hour == 12) hour = 0
        return hour to minute
    }

    /**
     * The first number is scaled by its unit: units starting with h or written in Chinese hours
     * multiply by 3600, units starting with m or containing the Chinese minute character multiply
     * by 60, and anything else counts as seconds. Examples: "2h" gives 7200 and "90" gives 90;
     * text without digits gives 60.
     */
    private fun parseDurationSeconds(raw: String): Int {
        val match = Regex("""(\d+)\s*(second|sec|minute|min|hour|hr|s|m|h|秒|分钟|分鐘|小时|小時)?""", RegexOption.IGNORE_CASE).find(raw)
        val number = match?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 60
        val unit = match?.groupValues?.getOrNull(2).orEmpty().lowercase()
        return when {
            unit.startsWith("h") || unit.contains("小时") || unit.contains("小時") -> number * 3600
            unit.startsWith("m") || unit.contains("分") -> number * 60
            else -> number
        }
    }

    /**
     * Knowledge-base root in app-private storage, created if needed on every call.
     */
    private fun kbRoot(): File = File(context.filesDir, "agent_kb").also { it.mkdirs() }

    /**
     * Backslashes become slashes, a blank path means notes/default.md, and any ".." segment is
     * rejected. A leading slash still resolves under kbRoot because File(parent, child) joins the
     * two, and parent folders are created before returning.
     */
    private fun safeKbFile(path: String): File {
        val clean = path.replace('\\', '/').ifBlank { "notes/default.md" }
        require(!clean.split('/').contains("..")) { "" }
        return File(kbRoot(), clean).also { it.parentFile?.mkdirs() }
    }

    /**
     * Overwrites the whole file and reports its path relative to the knowledge-base root.
     */
    private fun kbWrite(call: AiAgentToolCall): String {
        val args = args(call.arguments)
        val file = safeKbFile(args.string("path"))
        file.writeText(args.string("content"), Charsets.UTF_8)
        return "written=${file.relativeTo(kbRoot()).path}"
    }

    /**
     * A newline is added after each appended piece, so successive appends land on separate lines.
     */
    private fun kbAppend(call: AiAgentToolCall): String {
        val args = args(call.arguments)
        val file = safeKbFile(args.string("path"))
        file.appendText(args.string("content") + "\n", Charsets.UTF_8)
        return "appended=${file.relativeTo(kbRoot()).path}"
    }

    /**
     * A missing file throws, so the call comes back as a failure naming the relative path.
     */
    private fun kbRead(call: AiAgentToolCall): String {
        val file = safeKbFile(args(call.arguments).string("path"))
        if (!file.exists()) throw IllegalArgumentException("知识库文件不存在：${file.relativeTo(kbRoot()).path}")
        return file.readText(Charsets.UTF_8)
    }

    /**
     * Walks every file under the root, matching the lowercased query against content or file name;
     * unreadable files count as empty. Each hit reports the relative path and the first matching
     * line, cut to 240 characters, which is blank when only the name matched. Because the walk is
     * a lazy sequence, reading stops once 20 hits are found.
     */
    private fun kbSearch(call: AiAgentToolCall): String {
        val query = args(call.arguments).string("query").lowercase()
        require(query.isNotBlank()) { "" }
        val root = kbRoot()
        val results = root.walkTopDown()
            .filter { it.isFile }
            .mapNotNull { file ->
                val content = runCatching { file.readText(Charsets.UTF_8) }.getOrDefault("")
                if (content.lowercase().contains(query) || file.name.lowercase().contains(query)) {
                    val rel = file.relativeTo(root).path
                    val hit = content.lineSequence().firstOrNull { it.lowercase().contains(query) }.orEmpty().take(240)
                    "$rel\n$hit"
                } else null
            }
            .take(20)
            .toList()
        return results.ifEmpty { listOf("没有找到知识库匹配内容") }.joinToString("\n\n")
    }

    private fun kbAddTodo(call: AiAgentToolCall): String {
        val args = args(call.arguments)
        val item = args.string("item").ifBlank { args.string("content") }
        require(item.isNotBlank()) { "" }
        val priority = args.string("priority").ifBlank { "normal" }
        val file = safeKbFile("todo/today.md")
        file.appendText("- [$priority] $item\n", Charsets.UTF_8)
        return "todo_added=$item"
    }

    /**
     * Always throws. Registered names get the explanation and the list of runnable tools, while
     * unknown names get only the name; that list is plain text and has to be edited by hand when
     * handlers are added.
     */
    private fun unsupportedDeviceControlTool(call: AiAgentToolCall): String {
        val supportedButMissingPermission = tools.any { it.name == call.name }
        if (!supportedButMissingPermission) throw IllegalStateException(call.name)
        throw IllegalStateException(
            "/${call.name} 已注册到工具调用列表，但当前构建未集成 AccessibilityService、NotificationListener 或 MediaProjection 权限层，不能直接执行该设备控制动作。请先使用可执行工具 get_device_info、get_installed_apps、open_app、open_url、open_settings、set_alarm、set_timer、clipboard、kb_*、make_call、send_message、search_app_in_store、analyze_apk、apk_manifest_scan、apk_dex_summary、apk_string_search、apk_network_scan、apk_native_scan、apk_risk_scan、apk_file_inventory、list_agent_skills、read_agent_skill、run_agent_skill、wait，或在项目中接入对应 Android 服务后再启用。"
        )
    }

    /**
     * A content Uri is returned unchecked. Plain paths and file: Uris must be existing
     * directories, and on Android 11 and later a path under external storage also requires
     * all-files access, otherwise a SecurityException is thrown. The returned Uri uses the
     * canonical path.
     */
    private fun projectUri(folderUriText: String): Uri {
        val raw = folderUriText.ifBlank { AgentPreferences.getFolderPath(context) }.trim()
        require(raw.isNotBlank()) { "请先在 Agent 设置中填写项目文件夹路径" }
        val uri = Uri.parse(raw)
        if (uri.scheme == "content") return uri

        val root = when (uri.scheme) {
            null -> File(raw)
            "file" -> File(uri.path.orEmpty())
            else -> throw IllegalArgumentException("项目工作区路径格式无效：$raw")
        }
        require(root.exists() && root.isDirectory) { "项目工作区不存在或不是目录：${root.absolutePath}" }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val path = root.absolutePath
            val externalRoot = Environment.getExternalStorageDirectory().absolutePath
            if (path.startsWith(externalRoot) && !Environment.isExternalStorageManager()) {
                throw SecurityException("未授予所有文件访问权限，无法访问项目工作区")
            }
        }
        return Uri.fromFile(root.canonicalFile)
    }

    /**
     * Every handler parses its own argument string through this, so the fallbacks in
     * parseJsonElement apply to all of them.
     */
    private fun args(raw: String): ArgReader = ArgReader(parseJsonElement(raw), json)

    /**
     * Blank input parses as {}. If the result is a primitive, for example a JSON string holding
     * encoded JSON, its content is parsed once more and used when that succeeds. Input that fails
     * to parse becomes an empty object, so handlers see missing keys rather than a parse error.
     */
    private fun parseJsonElement(raw: String): JsonElement {
        val parsed = runCatching { json.parseToJsonElement(raw.ifBlank { "{}" }) }.getOrNull()
        if (parsed is JsonPrimitive) {
            val nested = parsed.contentOrNull.orEmpty()
            if (nested.isNotBlank()) {
                runCatching { json.parseToJsonElement(nested) }.getOrNull()?.let { return it }
            }
        }
        return parsed ?: buildJsonObject {}
    }

    /**
     * Wraps each string as a JSON primitive in order.
     */
    private fun stringArray(values: List<String>): JsonArray = buildJsonArray {
        values.forEach { add(JsonPrimitive(it)) }
    }
}
