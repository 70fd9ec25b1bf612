/*
 * Holds one remote update entry: raw and plain version names, notes, download URL and force flag.
 */
package com.norletro.ai.update

data class RemoteUpdateConfig(
    val rawVersionName: String,
    val versionName: String,
    val updateContent: String,
    val downloadUrl: String,
    val forceUpdate: Boolean
)
