/*
 * Bundles everything reported about one APK into one value of read-only properties: identity,
 * size, digest, entry count and lists of extracted details.
 */
package com.norletro.ai.agent

/**
 * Data-class equality covers all seventeen properties, including each list in order.
 */
data class ApkAnalysisResult(
    val uri: String,
    val name: String,
    val sizeBytes: Long,
    val sha256: String,
    val entryCount: Int,
    val dexFiles: List<DexSummary>,
    val permissions: List<String>,
    val nativeLibraries: List<String>,
    val certificates: List<String>,
    val manifestStrings: List<String>,
    val networkEndpoints: List<String>,
    val domains: List<String>,
    val suspiciousSignals: List<String>,
    val highRiskFindings: List<String>,
    val assetHighlights: List<String>,
    val entryNames: List<String>,
    val allStrings: List<String>,
)
