/*
 * Two scopes; CardAuthorizationService checks and stores each card per scope.
 */
package com.norletro.ai.auth

enum class CardScope {
    TEXT,
    DRAWING,
}
