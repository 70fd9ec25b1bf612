package com.norletro.ai.play

/** ViewModel 暴露给五子棋界面的不可变状态。 */
data class GomokuUiState(
    val snapshot: GomokuSnapshot = GomokuSnapshot(),
    val input: String = "",
    val busy: Boolean = false,
    val status: String = "正在准备棋局",
    val themeMode: String = "system",
    val colorStyle: String = "dynamic",
    val historyCount: Int = 0,
    val showClearConfirmation: Boolean = false,
)
