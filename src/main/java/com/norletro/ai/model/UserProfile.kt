package com.norletro.ai.model

/**
 * Named by data.model's aliases; nothing in the app reads a field of it yet.
 */
class UserProfile
