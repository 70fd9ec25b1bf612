/*
 * Declares the fixed set of tools an AI agent may call, each as an AiAgentToolSpec holding a name,
 * a display title, a description and a JSON Schema object for its arguments, built with
 * kotlinx.serialization's JSON builders. The public tools list is built once, when the object is
 * initialized. It is a hand-written list of workspace, APK-analysis, playbook, skill and device
 * tools, followed by the list returned from deviceControlToolSpecs. Private helpers build the
 * repeated schema pieces (typed string, integer and boolean properties, an empty object schema,
 * and one shared APK argument schema) so every entry has the same shape. thinkingLevelLabel is a
 * separate mapping from a numeric level to a label.
 */
package com.norletro.ai.agent

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * As a Kotlin object this is a single instance, so every schema is built once and the same
 * instances are handed to every caller; it holds no mutable state of its own.
 */
object AiAgentToolCatalog {
    /**
     * List order is the order any consumer sees when it iterates the tools. The trailing plus
     * builds a new list with the device-control entries after every entry written here; neither
     * source list is changed.
     */
    val tools: List<AiAgentToolSpec> = listOf(
        AiAgentToolSpec(
            name = "list_project_tree",
            title = "项目结构",
            description = "列出已导入项目工作区的文件树。",
            parameters = buildJsonObject {
                // Each parameters value is a JSON Schema for an object whose keys are the tool's
                // arguments. This one has no required list, so both limits are optional and an
                // empty argument object matches it.
                put("type", "object")
                put("properties", buildJsonObject {
                    put("maxEntries", intProperty("最大条目数"))
                    put("maxDepth", intProperty("最大目录深度"))
                })
            }
        ),
        AiAgentToolSpec(
            name = "search_project_files",
            title = "搜索文件",
            description = "根据关键词搜索项目工作区文件路径。",
            parameters = buildJsonObject {
                put("type", "object")
                put("properties", buildJsonObject {
                    put("query", stringProperty("关键词、文件名或路径片段"))
                    put("maxResults", intProperty("最大结果数"))
                })
                // Only query is required; maxResults may be left out.
                put("required", buildJsonArray { add(JsonPrimitive("query")) })
            }
        ),
        AiAgentToolSpec(
            name = "read_project_files",
            title = "读取文件",
            description = "读取项目工作区中的一个或多个文本文件。",
            parameters = buildJsonObject {
                put("type", "object")
                put("properties", buildJsonObject {
                    // paths is an array of strings, which lets one call ask for several files at
                    // once.
                    put("paths", buildJsonObject {
                        put("type", "array")
                        put("items", stringProperty("相对路径"))
                    })
                    // path, file_path, file and filename are alternative names for a single
                    // relative path. The required list still names only paths, so a call that
                    // supplies just one of these aliases does not match the schema as written.
                    put("path", stringProperty("单个相对路径"))
                    put("file_path", stringProperty("单个相对路径"))
                    put("file", stringProperty("单个相对路径"))
                    put("filename", stringProperty("单个相对路径"))
                })
                put("required", buildJsonArray { add(JsonPrimitive("paths")) })
            }
        ),
        AiAgentToolSpec(
            name = "write_project_files",
            title = "写入文件",
            description = "向项目工作区写入或新建完整文本文件。",
            parameters = buildJsonObject {
                put("type", "object")
                put("properties", buildJsonObject {
                    // The top-level path aliases and the content aliases (content, text, code,
                    // body) describe a single-file write, using the same key names as each element
                    // of files.
                    put("path", stringProperty("相对路径"))
                    put("file_path", stringProperty("相对路径"))
                    put("file", stringProperty("相对路径"))
                    put("filename", stringProperty("相对路径"))
                    put("content", stringProperty("完整文件内容"))
                    put("text", stringProperty("完整文件内容"))
                    put("code", stringProperty("完整文件内容"))
                    put("body", stringProperty("完整文件内容"))
                    // files is an array so several complete files can be written in one call.
                    put("files", buildJsonObject {
                        put("type", "array")
                        // Each element of files is its own object schema; its aliases are listed
                        // as properties, but the element's required list names only the canonical
                        // path and content.
                        put("items", buildJsonObject {
                            put("type", "object")
                            put("properties", buildJsonObject {
                                put("path", stringProperty("相对路径"))
                                put("file_path", stringProperty("相对路径"))
                                put("file", stringProperty("相对路径"))
                                put("filename", stringProperty("相对路径"))
                                put("content", stringProperty("完整文件内容"))
                                put("text", stringProperty("完整文件内容"))
                                put("code", stringProperty("完整文件内容"))
                                put("body", stringProperty("完整文件内容"))
                            })
                            // Both path and content are required for every element, so an element
                            // that gives only file_path and text does not match the schema.
                            put("required", buildJsonArray {
                                add(JsonPrimitive("path"))
                                add(JsonPrimitive("content"))
                            })
                        })
                    })
                })
                // Only files is required at the top level, so a call that supplies only the
                // top-level path and content keys does not match the schema as written.
                put("required", buildJsonArray {
                    add(JsonPrimitive("files"))
                })
            }
        ),
        AiAgentToolSpec(
            name = "analyze_apk",
            title = "APK 逆向总览",
            description = "在无 Python 环境下分析已导入或指定 apkUri 的 APK，返回 DEX、权限、Native、证书、端点、字符串、资产、风险摘要和后续工具入口。",
            parameters = apkToolSchema()
        ),
        AiAgentToolSpec(
            name = "apk_manifest_scan",
            title = "Manifest 扫描",
            description = "在无 Python 环境下解析 APK 清单字符串，提取包名、组件、权限、exported、scheme、provider 和 Manifest 风险线索。",
            parameters = apkToolSchema()
        ),
        AiAgentToolSpec(
            name = "apk_dex_summary",
            title = "DEX 摘要",
            description = "在无 Python 环境下统计 DEX 文件、类定义、方法数量、字符串数量并输出高价值 DEX 字符串样本。",
            parameters = apkToolSchema()
        ),
        AiAgentToolSpec(
            name = "apk_string_search",
            title = "APK 字符串搜索",
            description = "在无 Python 环境下搜索 APK 内 DEX、Manifest、assets、raw、Native 字符串，可用 query 指定关键词。",
            parameters = apkToolSchema(includeQuery = true)
        ),
        AiAgentToolSpec(
            name = "apk_network_scan",
            title = "网络端点扫描",
            description = "在无 Python 环境下提取 URL、IP、域名、HTTP 明文端点和网络相关风险线索。",
            parameters = apkToolSchema()
        ),
        AiAgentToolSpec(
            name = "apk_native_scan",
            title = "Native 库扫描",
            description = "在无 Python 环境下列出 so 库、ABI、JNI、System.loadLibrary 和 Native 风险字符串。",
            parameters = apkToolSchema()
        ),
        AiAgentToolSpec(
            name = "apk_risk_scan",
            title = "逆向风险扫描",
            description = "在无 Python 环境下扫描动态加载、反调试、root、Frida、Xposed、加密、WebView、明文通信等风险特征。",
            parameters = apkToolSchema()
        ),
        AiAgentToolSpec(
            name = "apk_file_inventory",
            title = "APK 文件清单",
            description = "在无 Python 环境下列出 APK 内关键文件、assets、raw、证书、配置文件、脚本和可执行载荷线索。",
            parameters = apkToolSchema()
        ),
        AiAgentToolSpec(
            name = "list_agent_playbooks",
            title = "Playbook 列表",
            description = "列出内置 Agent Playbook。",
            parameters = emptyObject()
        ),
        AiAgentToolSpec(
            name = "list_agent_tools",
            title = "工具列表",
            description = "列出当前构建所有可调用工具、参数和执行限制。",
            parameters = emptyObject()
        ),
        AiAgentToolSpec(
            name = "read_agent_playbook",
            title = "读取 Playbook",
            description = "读取指定内置 Agent Playbook 内容。",
            parameters = buildJsonObject {
                // The playbook is chosen by its file name, passed as the single string argument
                // name.
                put("type", "object")
                put("properties", buildJsonObject {
                    put("name", stringProperty("playbook 文件名"))
                })
                // name is required; the schema has no other properties.
                put("required", buildJsonArray { add(JsonPrimitive("name")) })
            }
        ),
        AiAgentToolSpec(
            name = "list_agent_skills",
            title = "技能列表",
            description = "列出内置 Agent 技能。",
            parameters = emptyObject()
        ),
        AiAgentToolSpec(
            name = "read_agent_skill",
            title = "读取技能",
            description = "读取指定内置技能的参数、步骤和兜底目标。",
            parameters = buildJsonObject {
                // Skills are looked up by a string id, the same key run_agent_skill uses.
                put("type", "object")
                put("properties", buildJsonObject {
                    put("id", stringProperty("技能 ID"))
                })
                // id is the only key, and it is required.
                put("required", buildJsonArray { add(JsonPrimitive("id")) })
            }
        ),
        AiAgentToolSpec(
            name = "run_agent_skill",
            title = "展开技能",
            description = "按给定参数展开内置技能步骤，供 agent 按步骤调用工具。",
            parameters = buildJsonObject {
                put("type", "object")
                put("properties", buildJsonObject {
                    put("id", stringProperty("技能 ID"))
                    // params is an open-ended object: additionalProperties gives every value a
                    // string schema, so any parameter name is accepted as long as its value is a
                    // string, for example {"id":"a","params":{"k":"v"}}.
                    put("params", buildJsonObject {
                        put("type", "object")
                        put("additionalProperties", stringProperty("参数值"))
                    })
                })
                // Only id is required; params may be left out entirely.
                put("required", buildJsonArray { add(JsonPrimitive("id")) })
            }
        ),
        AiAgentToolSpec(
            name = "route_agent_task",
            title = "任务决策提示",
            description = "返回工具调用必须由模型自主决策的提示，不按关键词转换用户任务。",
            parameters = buildJsonObject {
                // The whole user task is passed as one free-text string.
                put("type", "object")
                put("properties", buildJsonObject {
                    put("task", stringProperty("用户任务"))
                })
                put("required", buildJsonArray { add(JsonPrimitive("task")) })
            }
        ),
        AiAgentToolSpec(
            name = "get_device_info",
            title = "设备信息",
            description = "获取当前设备、系统版本、屏幕、包名、工具和技能数量。",
            parameters = emptyObject()
        ),
        AiAgentToolSpec(
            name = "get_installed_apps",
            title = "应用列表",
            description = "查询设备上已安装的应用。",
            parameters = buildJsonObject {
                // Neither key is required, so the schema also accepts a call with no filter and no
                // limit.
                put("type", "object")
                put("properties", buildJsonObject {
                    put("query", stringProperty("应用名或包名关键词"))
                    put("maxResults", intProperty("最大结果数"))
                })
            }
        ),
        AiAgentToolSpec(
            name = "open_app",
            title = "打开应用",
            description = "通过包名启动应用。",
            parameters = buildJsonObject {
                put("type", "object")
                put("properties", buildJsonObject {
                    // Apps are started by package name, not by display name.
                    put("packageName", stringProperty("应用包名"))
                })
                put("required", buildJsonArray { add(JsonPrimitive("packageName")) })
            }
        ),
        AiAgentToolSpec(
            name = "open_url",
            title = "打开网址",
            description = "通过系统浏览器打开 URL。",
            parameters = buildJsonObject {
                put("type", "object")
                put("properties", buildJsonObject {
                    // The URL is a plain string; the schema sets no format on it.
                    put("url", stringProperty("网址"))
                })
                put("required", buildJsonArray { add(JsonPrimitive("url")) })
            }
        ),
        AiAgentToolSpec(
            name = "open_settings",
            title = "打开设置",
            description = "打开系统设置或指定设置页，如 wifi、bluetooth、display、sound、battery、storage、location、accessibility。",
            parameters = buildJsonObject {
                // category is optional; the accepted names appear only in the description, and the
                // schema itself allows any string.
                put("type", "object")
                put("properties", buildJsonObject {
                    put("category", stringProperty("设置分类"))
                })
            }
        ),
        AiAgentToolSpec(
            name = "set_alarm",
            title = "设置闹钟",
            description = "打开系统闹钟创建界面。",
            parameters = buildJsonObject {
                // Two ways to give the time are declared, integer hour and minute or free-text
                // time, and none is required. The 0-23 and 0-59 ranges appear only in the
                // descriptions; the schema has no minimum or maximum.
                put("type", "object")
                put("properties", buildJsonObject {
                    put("hour", intProperty("小时 0-23"))
                    put("minute", intProperty("分钟 0-59"))
                    put("message", stringProperty("闹钟标签"))
                    put("time", stringProperty("时间文本"))
                })
            }
        ),
        AiAgentToolSpec(
            name = "set_timer",
            title = "设置计时器",
            description = "打开系统计时器创建界面。",
            parameters = buildJsonObject {
                // As with set_alarm, the length can be an integer count of seconds or a duration
                // text, and the schema requires neither.
                put("type", "object")
                put("properties", buildJsonObject {
                    put("seconds", intProperty("秒数"))
                    put("duration", stringProperty("时长文本"))
                    put("message", stringProperty("计时器标签"))
                })
            }
        ),
        AiAgentToolSpec(
            name = "clipboard_read",
            title = "读取剪贴板",
            description = "读取当前剪贴板文本。",
            parameters = emptyObject()
        ),
        AiAgentToolSpec(
            name = "clipboard_write",
            title = "写入剪贴板",
            description = "写入文本到剪贴板。",
            parameters = buildJsonObject {
                // text is the only argument and it is required, unlike clipboard_read, which takes
                // none.
                put("type", "object")
                put("properties", buildJsonObject {
                    put("text", stringProperty("要写入的文本"))
                })
                put("required", buildJsonArray { add(JsonPrimitive("text")) })
            }
        ),
        AiAgentToolSpec(
            name = "wait",
            title = "等待",
            description = "等待指定毫秒数再继续。",
            parameters = buildJsonObject {
                // millis is optional; the schema sets no lower or upper bound on the wait.
                put("type", "object")
                put("properties", buildJsonObject {
                    put("millis", intProperty("等待毫秒数"))
                })
            }
        )
    ) + deviceControlToolSpecs()

    /**
     * Builds the device, TV and knowledge-base tools through the positional tool helper; it is
     * called once while tools is initialized. Entries given emptyObject take no arguments.
     */
    private fun deviceControlToolSpecs(): List<AiAgentToolSpec> = listOf(
        tool("get_screen_info", "屏幕信息", "设备能力：读取当前屏幕 UI 元素和节点 ID，需要无障碍服务。", emptyObject()),
        tool("find_node_info", "查找节点", "设备能力：按可见文本查找 UI 节点详细信息。", buildJsonObject {
            // The node is matched by its visible text, a required string.
            put("type", "object")
            put("properties", buildJsonObject {
                put("text", stringProperty("可见文本"))
            })
            put("required", buildJsonArray { add(JsonPrimitive("text")) })
        }),
        tool("input_text", "输入文本", "设备能力：向文本框输入内容。", buildJsonObject {
            // node_id picks the target field and clear_first is the only boolean property in the
            // whole catalog, built with boolProperty.
            put("type", "object")
            put("properties", buildJsonObject {
                put("text", stringProperty("要输入的文本"))
                put("node_id", stringProperty("目标节点 ID"))
                put("clear_first", boolProperty("是否先清空"))
            })
            // Only text is required; node_id and clear_first may be omitted.
            put("required", buildJsonArray { add(JsonPrimitive("text")) })
        }),
        tool("system_key", "系统按键", "设备能力：触发 back/home/recent_apps/enter/tab 等系统按键。", buildJsonObject {
            put("type", "object")
            put("properties", buildJsonObject {
                // key is a free string; the accepted key names appear only in the description.
                put("key", stringProperty("按键名称"))
            })
            put("required", buildJsonArray { add(JsonPrimitive("key")) })
        }),
        tool("take_screenshot", "屏幕截图", "设备能力：截取当前屏幕并返回本地路径，需要 MediaProjection/系统权限。", emptyObject()),
        tool("repeat_actions", "重复动作", "设备能力：组合已有工具调用并重复执行。", buildJsonObject {
            // actions is typed as a string that holds a JSON array, not as a schema array, so the
            // nested tool calls arrive as one string and this schema does not check them.
            put("type", "object")
            put("properties", buildJsonObject {
                put("actions", stringProperty("动作 JSON 数组"))
                put("repeat_count", intProperty("重复次数"))
                put("interval_min_ms", intProperty("最小间隔"))
                // Both interval bounds are optional, and the schema expresses no rule that the
                // minimum must not exceed the maximum.
                put("interval_max_ms", intProperty("最大间隔"))
            })
            // actions and repeat_count must both be present; the intervals may be left out.
            put("required", buildJsonArray {
                add(JsonPrimitive("actions"))
                add(JsonPrimitive("repeat_count"))
            })
        }),
        tool("send_file", "发送文件", "设备能力：发送设备本地文件。", buildJsonObject {
            put("type", "object")
            put("properties", buildJsonObject {
                // Unlike the workspace tools, which take relative paths, this takes an absolute
                // path on the device.
                put("file_path", stringProperty("设备绝对文件路径"))
            })
            put("required", buildJsonArray { add(JsonPrimitive("file_path")) })
        }),
        tool("get_notifications", "通知列表", "设备能力：读取当前通知，需要通知监听服务。", emptyObject()),
        tool("make_call", "拨号", "设备能力：打开拨号界面呼叫联系人或号码。", buildJsonObject {
            put("type", "object")
            put("properties", buildJsonObject {
                // contact holds either a contact name or a number in one string.
                put("contact", stringProperty("联系人或号码"))
            })
            put("required", buildJsonArray { add(JsonPrimitive("contact")) })
        }),
        tool("finish", "完成任务", "设备能力：标记当前任务完成并返回摘要。", buildJsonObject {
            put("type", "object")
            put("properties", buildJsonObject {
                // summary is the only argument and it is required.
                put("summary", stringProperty("完成摘要"))
            })
            put("required", buildJsonArray { add(JsonPrimitive("summary")) })
        }),
        tool("clipboard", "剪贴板", "设备能力：读取或写入剪贴板，action=get/set。", buildJsonObject {
            put("type", "object")
            put("properties", buildJsonObject {
                // action selects get or set only through the description; the schema allows any
                // string, and text is optional even for set.
                put("action", stringProperty("get 或 set"))
                put("text", stringProperty("set 时写入的文本"))
            })
            put("required", buildJsonArray { add(JsonPrimitive("action")) })
        }),
        tool("tap", "点击坐标", "设备能力：点击屏幕坐标，需要无障碍服务。", buildJsonObject {
            put("type", "object")
            put("properties", buildJsonObject {
                // Coordinates are integers, and both x and y are required.
                put("x", intProperty("X 坐标"))
                put("y", intProperty("Y 坐标"))
            })
            put("required", buildJsonArray {
                add(JsonPrimitive("x"))
                add(JsonPrimitive("y"))
            })
        }),
        tool("tap_node", "点击节点", "设备能力：按节点 ID 点击 UI 元素。", buildJsonObject {
            put("type", "object")
            put("properties", buildJsonObject {
                // Node IDs are strings such as n3, as shown in the description.
                put("node_id", stringProperty("节点 ID，例如 n3"))
            })
            put("required", buildJsonArray { add(JsonPrimitive("node_id")) })
        }),
        tool("long_press", "长按", "设备能力：长按屏幕坐标。", buildJsonObject {
            put("type", "object")
            put("properties", buildJsonObject {
                put("x", intProperty("X 坐标"))
                put("y", intProperty("Y 坐标"))
                // duration_ms is optional; only x and y are required.
                put("duration_ms", intProperty("长按毫秒数"))
            })
            put("required", buildJsonArray {
                add(JsonPrimitive("x"))
                add(JsonPrimitive("y"))
            })
        }),
        tool("swipe", "滑动", "设备能力：从起点滑动到终点。", buildJsonObject {
            put("type", "object")
            put("properties", buildJsonObject {
                // Start and end points are four separate integer keys; all four are required, and
                // duration_ms is optional.
                put("start_x", intProperty("起点 X"))
                put("start_y", intProperty("起点 Y"))
                put("end_x", intProperty("终点 X"))
                put("end_y", intProperty("终点 Y"))
                put("duration_ms", intProperty("滑动毫秒数"))
            })
            put("required", buildJsonArray {
                add(JsonPrimitive("start_x"))
                add(JsonPrimitive("start_y"))
                add(JsonPrimitive("end_x"))
                add(JsonPrimitive("end_y"))
            })
        }),
        tool("scroll_to_find", "滚动查找", "设备能力：滚动屏幕直到找到指定文本。", buildJsonObject {
            put("type", "object")
            put("properties", buildJsonObject {
                put("text", stringProperty("要查找的文本"))
                // direction is a free string limited to up or down only by the description;
                // max_scrolls is optional.
                put("direction", stringProperty("up 或 down"))
                put("max_scrolls", intProperty("最大滚动次数"))
            })
            put("required", buildJsonArray { add(JsonPrimitive("text")) })
        }),
        tool("find_and_tap", "查找并点击", "设备能力：查找文本并点击。", buildJsonObject {
            put("type", "object")
            put("properties", buildJsonObject {
                // Has the same three keys as scroll_to_find; only text is required.
                put("text", stringProperty("要点击的文本"))
                put("direction", stringProperty("滚动方向"))
                put("max_scrolls", intProperty("最大滚动次数"))
            })
            put("required", buildJsonArray { add(JsonPrimitive("text")) })
        }),
        tool("search_app_in_store", "应用商店搜索", "设备能力：打开应用商店搜索关键词。", buildJsonObject {
            put("type", "object")
            put("properties", buildJsonObject {
                // The keyword is the only argument and it is required.
                put("keyword", stringProperty("搜索关键词"))
            })
            put("required", buildJsonArray { add(JsonPrimitive("keyword")) })
        }),
        tool("send_message", "发送消息", "设备能力：通过消息应用发送文本。", buildJsonObject {
            put("type", "object")
            put("properties", buildJsonObject {
                // Only message is required; contact and app may be omitted.
                put("contact", stringProperty("联系人或号码"))
                put("message", stringProperty("消息内容"))
                put("app", stringProperty("应用名"))
            })
            put("required", buildJsonArray { add(JsonPrimitive("message")) })
        }),
        tool("auto_reply", "自动回复", "设备能力：开启或关闭联系人自动回复，需要通知监听和消息服务。", buildJsonObject {
            put("type", "object")
            put("properties", buildJsonObject {
                // action is enable or disable only by description; contact and app are optional.
                put("action", stringProperty("enable 或 disable"))
                put("contact", stringProperty("联系人"))
                put("app", stringProperty("应用名"))
            })
            put("required", buildJsonArray { add(JsonPrimitive("action")) })
        }),
        tool("dpad_up", "遥控上", "电视能力：按遥控器上键。", emptyObject()),
        tool("dpad_down", "遥控下", "电视能力：按遥控器下键。", emptyObject()),
        tool("dpad_left", "遥控左", "电视能力：按遥控器左键。", emptyObject()),
        tool("dpad_right", "遥控右", "电视能力：按遥控器右键。", emptyObject()),
        tool("dpad_center", "遥控确认", "电视能力：按遥控器 OK/确认键。", emptyObject()),
        tool("volume_up", "音量加", "电视能力：提高音量。", emptyObject()),
        tool("volume_down", "音量减", "电视能力：降低音量。", emptyObject()),
        tool("press_menu", "菜单键", "电视能力：按菜单键。", emptyObject()),
        tool("press_power", "电源键", "电视能力：按电源键。", emptyObject()),
        tool("kb_write", "知识库写入", "知识库能力：写入或创建知识库笔记。", buildJsonObject {
            // tags is a single string rather than an array, and title and source are optional.
            put("type", "object")
            put("properties", buildJsonObject {
                put("path", stringProperty("笔记路径"))
                put("content", stringProperty("内容"))
                put("tags", stringProperty("标签"))
                put("title", stringProperty("标题"))
                put("source", stringProperty("来源"))
            })
            // path and content are both required.
            put("required", buildJsonArray {
                add(JsonPrimitive("path"))
                add(JsonPrimitive("content"))
            })
        }),
        tool("kb_read", "知识库读取", "知识库能力：读取知识库笔记。", buildJsonObject {
            // The note is found by the same path key that kb_write uses.
            put("type", "object")
            put("properties", buildJsonObject {
                put("path", stringProperty("笔记路径"))
            })
            put("required", buildJsonArray { add(JsonPrimitive("path")) })
        }),
        tool("kb_search", "知识库搜索", "知识库能力：全文搜索知识库。", buildJsonObject {
            // query is the only argument and it is required.
            put("type", "object")
            put("properties", buildJsonObject {
                put("query", stringProperty("搜索关键词"))
            })
            put("required", buildJsonArray { add(JsonPrimitive("query")) })
        }),
        tool("kb_append", "知识库追加", "知识库能力：在笔记末尾追加内容。", buildJsonObject {
            // path and content are both required, as for kb_write.
            put("type", "object")
            put("properties", buildJsonObject {
                put("path", stringProperty("笔记路径"))
                put("content", stringProperty("追加内容"))
            })
            put("required", buildJsonArray {
                add(JsonPrimitive("path"))
                add(JsonPrimitive("content"))
            })
        }),
        tool("kb_add_todo", "添加待办", "知识库能力：添加待办事项到今日清单。", buildJsonObject {
            // Only item is required; priority and due are free strings.
            put("type", "object")
            put("properties", buildJsonObject {
                put("item", stringProperty("待办内容"))
                put("priority", stringProperty("优先级"))
                put("due", stringProperty("截止时间"))
            })
            put("required", buildJsonArray { add(JsonPrimitive("item")) })
        })
    )

    /**
     * The level is clamped to 0..4 before the match, so out-of-range input maps to an end: 7
     * becomes 4 and gives 超高, while -2 becomes 0 and falls to the else branch, 自动.
     */
    fun thinkingLevelLabel(level: Int): String = when (level.coerceIn(0, 4)) {
        1 -> "低"
        2 -> "中等"
        3 -> "高"
        4 -> "超高"
        else -> "自动"
    }

    /**
     * Positional shorthand for the named-argument AiAgentToolSpec constructor, used by every entry
     * in deviceControlToolSpecs.
     */
    private fun tool(name: String, title: String, description: String, parameters: JsonObject) = AiAgentToolSpec(
        name = name,
        title = title,
        description = description,
        parameters = parameters
    )

    /**
     * One argument schema shared by every APK tool. It declares the aliases apkUri, uri and path
     * for the source, and limit and maxResults for the size. Nothing is required, since the apkUri
     * description says the APK imported in settings is used when it is omitted.
     */
    private fun apkToolSchema(includeQuery: Boolean = false): JsonObject = buildJsonObject {
        put("type", "object")
        put("properties", buildJsonObject {
            put("apkUri", stringProperty("APK content Uri，可省略并使用设置页导入的 APK"))
            put("uri", stringProperty("APK content Uri 别名"))
            put("path", stringProperty("APK Uri 或路径别名"))
            put("name", stringProperty("APK 显示名"))
            // The 20-1000 range is stated only in the description text; the schema has no minimum
            // or maximum.
            put("limit", intProperty("最多返回条目数，20-1000"))
            put("maxResults", intProperty("limit 别名"))
            // Only apk_string_search passes includeQuery as true, so only its schema gains query
            // and its aliases text and keyword; every other APK tool gets the schema without them.
            if (includeQuery) {
                put("query", stringProperty("要搜索的字符串、类名、域名、权限、风险关键词或正则片段"))
                put("text", stringProperty("query 别名"))
                put("keyword", stringProperty("query 别名"))
            }
        })
    }

    /**
     * An object schema with an empty properties map and no required list, used for tools that take
     * no arguments; it does not set additionalProperties to false, so extra keys are not
     * forbidden.
     */
    private fun emptyObject() = buildJsonObject {
        put("type", "object")
        put("properties", buildJsonObject {})
    }

    /**
     * Each call returns a new JsonObject with a JSON Schema type and a description; the integer
     * and boolean helpers below differ only in the type string.
     */
    private fun stringProperty(description: String) = buildJsonObject {
        put("type", "string")
        put("description", description)
    }

    /**
     * Declares a JSON integer, which carries no bounds of its own; any range appears only in the
     * description text.
     */
    private fun intProperty(description: String) = buildJsonObject {
        put("type", "integer")
        put("description", description)
    }

    /**
     * Used only by input_text's clear_first.
     */
    private fun boolProperty(description: String) = buildJsonObject {
        put("type", "boolean")
        put("description", description)
    }
}
