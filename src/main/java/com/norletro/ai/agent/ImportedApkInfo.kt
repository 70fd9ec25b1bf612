/*
 * Immutable record of an imported APK's URI text, name and report, each empty by default.
 */
package com.norletro.ai.agent

data class ImportedApkInfo(
    val uriText: String = "",
    val name: String = "",
    val report: String = "",
)
