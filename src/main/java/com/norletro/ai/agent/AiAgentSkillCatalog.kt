package com.norletro.ai.agent

/**
 * Static catalog of agent skills. Lookup is by exact id, listText gives a one-line-per-skill
 * summary, and renderSkill gives a detailed text block with placeholders filled in.
 */
object AiAgentSkillCatalog {
    /**
     * List order fixes the line order of listText and the precedence of find, so ids should stay
     * unique. A "{name}" placeholder in a step param, step description or fallbackGoal is only
     * substituted when the caller passes a value under that exact name. It normally matches a
     * declared parameter name.
     */
    val skills: List<AiAgentSkill> = listOf(
        AiAgentSkill(
            id = "search_in_app",
            name = "Search in App",
            description = "Type a search query and submit it in the current app.",
            category = "input",
            estimatedStepsSaved = 5,
            parameters = listOf(
                AiAgentSkillParameter("query", "string", true, "The search query to type")
            ),
            triggerPatterns = emptyList(),
            fallbackGoal = "The search bar should contain the query. Submit it with enter or the visible submit button.",
            steps = listOf(
                AiAgentSkillStep("get_screen_info", description = "Check for search bar"),
                AiAgentSkillStep("find_and_tap", mapOf("text" to "Search"), description = "Tap search icon or bar", optional = true),
                AiAgentSkillStep("input_text", mapOf("text" to "{query}"), description = "Type query"),
                AiAgentSkillStep("system_key", mapOf("key" to "enter"), description = "Submit search"),
                AiAgentSkillStep("wait", mapOf("duration_ms" to "2000"), description = "Wait for results")
            )
        ),
        AiAgentSkill(
            id = "submit_form",
            name = "Submit Form",
            description = "Find and tap the Send, Submit, Save, Post, Done button.",
            category = "input",
            estimatedStepsSaved = 4,
            parameters = emptyList(),
            triggerPatterns = listOf("submit", "send message", "press send"),
            fallbackGoal = "Find and tap the Send, Submit, Save, Post, or Done button on screen.",
            steps = listOf(
                AiAgentSkillStep("get_screen_info", description = "Look for submit button"),
                AiAgentSkillStep("find_and_tap", mapOf("text" to "Send|Submit|Save|Post|Done"), description = "Tap submit button"),
                AiAgentSkillStep("wait", mapOf("duration_ms" to "2000"), description = "Wait for submission")
            )
        ),
        AiAgentSkill(
            id = "dismiss_popup",
            name = "Dismiss Popup",
            description = "Close common popups, dialogs, overlays, and blocking prompts.",
            category = "dismiss",
            estimatedStepsSaved = 3,
            parameters = emptyList(),
            triggerPatterns = listOf("dismiss", "close popup", "close dialog"),
            fallbackGoal = "A popup or dialog is blocking progress. Find and tap a close or dismiss button.",
            steps = listOf(
                AiAgentSkillStep("get_screen_info", description = "Identify popup type"),
                AiAgentSkillStep("find_and_tap", mapOf("text" to "OK"), optional = true, description = "Tap OK"),
                AiAgentSkillStep("find_and_tap", mapOf("text" to "Got it"), optional = true, description = "Tap Got it"),
                AiAgentSkillStep("find_and_tap", mapOf("text" to "Close"), optional = true, description = "Tap Close"),
                AiAgentSkillStep("find_and_tap", mapOf("text" to "Dismiss"), optional = true, description = "Tap Dismiss"),
                AiAgentSkillStep("find_and_tap", mapOf("text" to "Not now"), optional = true, description = "Tap Not now"),
                AiAgentSkillStep("find_and_tap", mapOf("text" to "Cancel"), optional = true, description = "Tap Cancel"),
                AiAgentSkillStep("find_and_tap", mapOf("text" to "Skip"), optional = true, description = "Tap Skip")
            )
        ),
        AiAgentSkill(
            id = "scroll_and_read",
            name = "Scroll and Read",
            description = "Scroll down and collect visible text from the page.",
            category = "general",
            estimatedStepsSaved = 10,
            parameters = listOf(
                AiAgentSkillParameter("max_scrolls", "integer", false, "Maximum number of scrolls", "5")
            ),
            triggerPatterns = listOf("read the page", "scroll and read", "read all content"),
            fallbackGoal = "Scroll down the page and collect all visible text.",
            steps = listOf(
                AiAgentSkillStep("get_screen_info", description = "Read current screen"),
                AiAgentSkillStep("swipe", mapOf("direction" to "up"), description = "Scroll down"),
                AiAgentSkillStep("get_screen_info", description = "Read after scroll"),
                AiAgentSkillStep("swipe", mapOf("direction" to "up"), description = "Scroll down more"),
                AiAgentSkillStep("get_screen_info", description = "Read after scroll")
            )
        ),
        AiAgentSkill(
            id = "copy_screen_text",
            name = "Copy Screen Text",
            description = "Extract all visible text from the current screen.",
            category = "general",
            estimatedStepsSaved = 3,
            parameters = emptyList(),
            triggerPatterns = listOf("copy text", "extract text", "read screen"),
            fallbackGoal = "Read and return all visible text on the screen.",
            steps = listOf(
                AiAgentSkillStep("get_screen_info", description = "Read screen content")
            )
        ),
        AiAgentSkill(
            id = "accept_permission",
            name = "Accept Permission",
            description = "Accept permission dialogs, terms, and consent popups.",
            category = "dismiss",
            estimatedStepsSaved = 3,
            parameters = emptyList(),
            triggerPatterns = listOf("accept permission", "allow permission", "grant access"),
            fallbackGoal = "A permission or consent dialog appeared. Find and tap Allow, Accept, Agree, or Continue.",
            steps = listOf(
                AiAgentSkillStep("get_screen_info", description = "Check for permission dialog"),
                AiAgentSkillStep("find_and_tap", mapOf("text" to "Allow"), optional = true, description = "Tap Allow"),
                AiAgentSkillStep("find_and_tap", mapOf("text" to "While using the app"), optional = true, description = "Tap While using"),
                AiAgentSkillStep("find_and_tap", mapOf("text" to "Accept"), optional = true, description = "Tap Accept"),
                AiAgentSkillStep("find_and_tap", mapOf("text" to "Agree"), optional = true, description = "Tap Agree"),
                AiAgentSkillStep("find_and_tap", mapOf("text" to "Continue"), optional = true, description = "Tap Continue"),
                AiAgentSkillStep("find_and_tap", mapOf("text" to "I agree"), optional = true, description = "Tap I agree"),
                AiAgentSkillStep("find_and_tap", mapOf("text" to "ALLOW"), optional = true, description = "Tap ALLOW")
            )
        ),
        AiAgentSkill(
            id = "swipe_gesture",
            name = "Swipe Screen",
            description = "Swipe the screen in a direction.",
            category = "navigation",
            estimatedStepsSaved = 2,
            parameters = listOf(
                AiAgentSkillParameter("direction", "string", true, "Direction: left, right, up, or down")
            ),
            triggerPatterns = emptyList(),
            fallbackGoal = "Swipe the screen in the requested direction.",
            steps = listOf(
                AiAgentSkillStep("swipe", mapOf("direction" to "{direction}"), description = "Swipe {direction}"),
                AiAgentSkillStep("wait", mapOf("duration_ms" to "1000"), description = "Wait for animation")
            )
        ),
        AiAgentSkill(
            id = "go_back",
            name = "Go Back",
            description = "Press the back button to return to the previous screen.",
            category = "navigation",
            estimatedStepsSaved = 1,
            parameters = emptyList(),
            triggerPatterns = listOf("go back", "press back", "navigate back"),
            fallbackGoal = "Press the back button.",
            steps = listOf(
                AiAgentSkillStep("system_key", mapOf("key" to "back"), description = "Press back"),
                AiAgentSkillStep("wait", mapOf("duration_ms" to "1000"), description = "Wait for transition")
            )
        ),
        AiAgentSkill(
            id = "wait_for_content",
            name = "Wait for Content",
            description = "Wait for loading, model responses, or page updates by polling screen state.",
            category = "general",
            estimatedStepsSaved = 5,
            parameters = emptyList(),
            triggerPatterns = listOf("wait for content", "wait for loading", "wait for response"),
            fallbackGoal = "Wait for new content to appear on the screen and check every few seconds.",
            steps = listOf(
                AiAgentSkillStep("get_screen_info", description = "Capture initial screen state"),
                AiAgentSkillStep("wait", mapOf("duration_ms" to "3000"), description = "Wait 3 seconds"),
                AiAgentSkillStep("get_screen_info", description = "Check for new content"),
                AiAgentSkillStep("wait", mapOf("duration_ms" to "3000"), description = "Wait 3 more seconds"),
                AiAgentSkillStep("get_screen_info", description = "Check again")
            )
        ),
        AiAgentSkill(
            id = "open_and_collect_page",
            name = "Open and Collect Page",
            description = "Open a URL, wait for loading, then collect visible screen text for summarization.",
            category = "web",
            estimatedStepsSaved = 6,
            parameters = listOf(
                AiAgentSkillParameter("url", "string", true, "URL to open")
            ),
            triggerPatterns = listOf("open url and summarize", "read website", "打开网页并总结"),
            fallbackGoal = "Open the URL in browser and summarize visible page content.",
            steps = listOf(
                AiAgentSkillStep("open_url", mapOf("url" to "{url}"), description = "Open URL"),
                AiAgentSkillStep("wait", mapOf("duration_ms" to "2500"), description = "Wait for loading"),
                AiAgentSkillStep("get_screen_info", description = "Collect visible text"),
                AiAgentSkillStep("swipe", mapOf("direction" to "up"), description = "Scroll", optional = true),
                AiAgentSkillStep("get_screen_info", description = "Collect more text", optional = true)
            )
        ),
        AiAgentSkill(
            id = "copy_translate_reply",
            name = "Copy Translate Reply",
            description = "Read clipboard text, prepare a translated reply, and write it back to clipboard.",
            category = "clipboard",
            estimatedStepsSaved = 5,
            parameters = listOf(
                AiAgentSkillParameter("target_language", "string", false, "Target language", "Chinese")
            ),
            triggerPatterns = listOf("translate clipboard", "翻译剪贴板"),
            fallbackGoal = "Read clipboard, translate it to the target language, and copy the translated result.",
            steps = listOf(
                AiAgentSkillStep("clipboard_read", description = "Read clipboard"),
                AiAgentSkillStep("clipboard_write", mapOf("text" to "{target_language}"), description = "Write final translated text after model composes it")
            )
        ),
        AiAgentSkill(
            id = "save_research_note",
            name = "Save Research Note",
            description = "Create or append a structured research note in the local knowledge base.",
            category = "knowledge",
            estimatedStepsSaved = 4,
            parameters = listOf(
                AiAgentSkillParameter("path", "string", true, "Knowledge note path"),
                AiAgentSkillParameter("content", "string", true, "Note body"),
                AiAgentSkillParameter("source", "string", false, "Source URL or title", "")
            ),
            triggerPatterns = listOf("save note", "记录到知识库", "保存研究笔记"),
            fallbackGoal = "Save the provided content as a knowledge-base note.",
            steps = listOf(
                AiAgentSkillStep("kb_append", mapOf("path" to "{path}", "content" to "{content}\nsource: {source}"), description = "Append note"),
                AiAgentSkillStep("kb_search", mapOf("query" to "{path}"), description = "Verify note exists", optional = true)
            )
        ),
        AiAgentSkill(
            id = "install_app_search",
            name = "Install App Search",
            description = "Search an app name in the installed app list first, otherwise open store search.",
            category = "apps",
            estimatedStepsSaved = 4,
            parameters = listOf(
                AiAgentSkillParameter("keyword", "string", true, "App name or keyword")
            ),
            triggerPatterns = listOf("install app", "find app", "搜索应用"),
            fallbackGoal = "Find the app locally or search it in app store.",
            steps = listOf(
                AiAgentSkillStep("get_installed_apps", mapOf("query" to "{keyword}"), description = "Check installed apps"),
                AiAgentSkillStep("search_app_in_store", mapOf("keyword" to "{keyword}"), description = "Open store search if missing", optional = true)
            )
        ),
        AiAgentSkill(
            id = "notify_and_wait",
            name = "Notify and Wait",
            description = "Wait for notifications or delayed app responses, then read current screen and notifications.",
            category = "automation",
            estimatedStepsSaved = 6,
            parameters = listOf(
                AiAgentSkillParameter("duration_ms", "integer", false, "Wait duration", "5000")
            ),
            triggerPatterns = listOf("wait for notification", "等待通知", "等结果"),
            fallbackGoal = "Wait for the requested result and report visible notifications or screen changes.",
            steps = listOf(
                AiAgentSkillStep("wait", mapOf("duration_ms" to "{duration_ms}"), description = "Wait"),
                AiAgentSkillStep("get_notifications", description = "Read notifications", optional = true),
                AiAgentSkillStep("get_screen_info", description = "Read current screen", optional = true)
            )
        )
    )

    /**
     * Returns null instead of throwing, so callers can test for an unknown id themselves. Only
     * renderSkill turns a miss into an exception.
     */
    fun find(id: String): AiAgentSkill? {
        // The match is exact and case-sensitive. With a duplicated id, the earlier entry would
        // always win and the later one could never be found.
        return skills.firstOrNull { it.id == id }
    }

    /**
     * One line per skill, with no trailing newline. For example: "search_in_app | Search in App |
     * input | params=query:string! | Type a search query...".
     */
    fun listText(): String {
        // Skills are separated by "\n" only, so a description containing a newline would split one
        // skill across lines.
        return skills.joinToString("\n") { skill ->
            val params = skill.parameters.joinToString(", ") {
                "${it.name}:${it.type}${if (it.required) "!" else ""}"
            }.ifBlank { "none" }
            "${skill.id} | ${skill.name} | ${skill.category} | params=$params | ${skill.description}"
        }
    }

    /**
     * `values` maps placeholder names to text. Step params, step descriptions and fallbackGoal are
     * filled, but the skill's name and description are not. Parameter defaults are listed in the
     * output, not substituted, so an omitted optional value leaves its "{name}" text in place.
     */
    fun renderSkill(id: String, values: Map<String, String> = emptyMap()): String {
        // An unknown id fails loudly here, unlike find, which returns null. The exception message
        // includes the requested id.
        val skill = find(id) ?: throw IllegalStateException("未知技能：$id")
        return buildString {
            appendLine("skill=${skill.id}")
            appendLine("name=${skill.name}")
            appendLine("category=${skill.category}")
            appendLine("description=${skill.description}")
            appendLine("estimatedStepsSaved=${skill.estimatedStepsSaved}")
            // The "parameters=" header is left out entirely for skills without parameters rather
            // than printed empty.
            if (skill.parameters.isNotEmpty()) {
                appendLine("parameters=")
                // Each line reads name:type:required|optional:description, plus ":default=value"
                // when a default is set. For example: "- max_scrolls:integer:optional:Maximum
                // number of scrolls:default=5".
                skill.parameters.forEach { parameter ->
                    appendLine(
                        "- ${parameter.name}:${parameter.type}:${if (parameter.required) "required" else "optional"}:${parameter.description}" +
                            if (parameter.defaultValue.isNotBlank()) ":default=${parameter.defaultValue}" else ""
                    )
                }
            }
            // Every skill in the catalog has at least one step, so this section is never empty for
            // them.
            appendLine("steps=")
            // Steps are numbered from 1 in list order, which is the order they are listed to run.
            skill.steps.forEachIndexed { index, step ->
                val params = step.params.mapValues { fill(it.value, values) }
                // The params map prints in Kotlin map form, such as "params={text=Search}". A
                // value containing "," or "=" would therefore be ambiguous in the output.
                appendLine("${index + 1}. ${step.toolName} params=$params optional=${step.optional} description=${fill(step.description, values)}")
            }
            // The fallback goal is filled too, so it can quote caller values. No current
            // fallbackGoal contains placeholders, so today this prints the stored text unchanged.
            appendLine("fallbackGoal=${fill(skill.fallbackGoal, values)}")
        }.trim()
    }

    /**
     * Plain text substitution of "{key}" with no escaping, applied once per entry in map iteration
     * order. A replacement that itself contains "{other}" gets expanded only if "other" comes
     * later in that order. Unknown placeholders are left as-is, and an empty map returns the input
     * unchanged. For example, "Swipe {direction}" with direction=left becomes "Swipe left".
     * Without a direction entry it stays "Swipe {direction}".
     */
    private fun fill(value: String, values: Map<String, String>): String {
        // String.replace substitutes every occurrence, so a placeholder repeated in one value is
        // filled everywhere. For example, "{content}\nsource: {source}" with only content given
        // becomes "text\nsource: {source}".
        return values.entries.fold(value) { acc, (key, replacement) ->
            acc.replace("{$key}", replacement)
        }
    }
}
