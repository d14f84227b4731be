package de.vellerex.burghunt.app.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

// One generic preferences DataStore instance.
private val Context.store by preferencesDataStore("burghunt")
