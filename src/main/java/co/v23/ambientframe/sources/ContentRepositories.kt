/*
 * Opens a private SharedPreferences store named "content" on first use, shared within this module.
 */
package co.v23.ambientframe.sources

import android.content.Context
import android.content.SharedPreferences
import co.v23.ambientframe.App

private const val TAG = "Content"

/**
 * Lazy, so App.instance is first read when prefs is first used.
 */
internal val prefs: SharedPreferences by lazy {
    App.instance.getSharedPreferences("content", Context.MODE_PRIVATE)
}
