/*
 * Serializable record of the current game snapshot plus earlier snapshots, both empty by default.
 */
package com.norletro.ai.play

import kotlinx.serialization.Serializable

@Serializable
data class GomokuArchive(
    val current: GomokuSnapshot? = null,
    val history: List<GomokuSnapshot> = emptyList(),
)
