/*
 * Hands an imported APK's normalized URI and name to the view model's analyzer.
 */
package com.norletro.ai.screen

import com.norletro.ai.agent.ApkAnalysisResult

internal suspend fun analyzeImportedApk(
    viewModel: AiChatViewModel,
    normalizedUri: String,
    name: String,
): ApkAnalysisResult {
    return viewModel.apkAnalyzer.importAndAnalyze(normalizedUri, name)
}
