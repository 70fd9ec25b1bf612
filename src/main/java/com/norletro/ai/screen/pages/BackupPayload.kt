/*
 * Bundles saved sidebar sessions, per-provider backups and search, navigation and input-blur
 * settings into one record that kotlinx.serialization can encode and decode.
 */
package com.norletro.ai.screen.pages

import com.norletro.ai.screen.SidebarSessionItem
import kotlinx.serialization.Serializable

/**
 * Being private, this class is visible only within this file.
 */
@Serializable
private data class BackupPayload(
    val sessions: List<SidebarSessionItem>,
    val activeProviderId: String,
    val providers: List<ProviderBackup>,
    val webSearchEnabled: Boolean,
    val webSearchProvider: String,
    val bottomNavStyle: String,
    val bottomLabelStyle: String,
    val navigationEffectStyle: String,
    val inputBlurEnabled: Boolean,
    val inputBlurRadius: Float
)
