/*
 * A serializable pair of a provider's name and model.
 */
package com.norletro.ai.screen.pages

import kotlinx.serialization.Serializable

@Serializable
internal data class ProviderBackup(val name: String, val model: String)
