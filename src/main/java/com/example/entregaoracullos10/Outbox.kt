package com.example.entregaoracullos10

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Formats in UTC with milliseconds and a literal Z; Locale.US keeps the digits ASCII.
 */
fun isoTime(time: Long = System.currentTimeMillis()) =
  SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
  }.format(Date(time))
