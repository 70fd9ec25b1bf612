package com.norletro.ai.data.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate so the process holds a single DataStore instance for the "dev_pilot_chat"
 * file.
 */
private val Context.norleTroDataStore: DataStore<Preferences> by preferencesDataStore(name = "dev_pilot_chat")
