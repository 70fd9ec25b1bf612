package com.norletro.ai.data.model

/**
 * Aliases let data.model code use com.norletro.ai.model types unchanged.
 */
typealias UserProfile = com.norletro.ai.model.UserProfile

typealias AiProvider = com.norletro.ai.model.AiProvider

typealias AiModel = com.norletro.ai.model.AiModel

typealias ProviderTestResult = com.norletro.ai.model.ProviderTestResult
