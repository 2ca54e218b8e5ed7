package com.example.entregaoracullos10

import android.content.Context

/**
 * Holds the connect.sid value of the current login in "MyAppPrefs"; null means there is no
 * session and requests end in LOGIN_REQUIRED.
 */
object SessionStore {
    private const val KEY = "sessionToken"

    private fun prefs(context: Context) = context.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)

    fun read(context: Context): String? = prefs(context).getString(KEY, null)

    fun write(context: Context, token: String) = prefs(context).edit().putString(KEY, token).apply()

    fun clear(context: Context) = prefs(context).edit().remove(KEY).apply()
}
