package com.norletro.ai.screen.pages

import java.util.Locale

/**
 * 账号操作的提示：服务器消息，加上非零的增加时长、扣费和扣除时长。
 */
fun buildOperationMessage(message: String, addedHours: Int, deductedFeeCent: Int, deductedHours: Int): String {
    val details = buildList {
        if (addedHours != 0) add("增加 $addedHours 小时")
        if (deductedFeeCent != 0) add("扣除 ${String.format(Locale.US, "%.2f", deductedFeeCent / 100.0)} 元")
        if (deductedHours != 0) add("扣除 $deductedHours 小时")
    }
    return if (details.isEmpty()) message else message + "，" + details.joinToString("，")
}
