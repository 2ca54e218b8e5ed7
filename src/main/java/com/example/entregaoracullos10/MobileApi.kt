/*
 * Sends one JSON request per call to the mobile API under ApiConfig.baseUrl. Each call first
 * checks that the active account is still the one this instance was built for. It then
 * authenticates with the session token sent as a connect.sid cookie. A 2xx body is returned as
 * parsed JSON, and any other status becomes an ApiFailure carrying the server's code.
 */
package com.example.entregaoracullos10

import android.content.Context
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class MobileApi(
  context: Context,
  private val account: String,
  private val tokenProvider: () -> String? = { SessionStore.read(context) },
  private val accountProvider: () -> String? = { context.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE).getString("activeAccountId", null) }
) : MobileTransport {
  @Throws(IOException::class)
  override fun request(method: String, path: String, body: JSONObject?): JSONObject {
    // This runs on every call, before any network I/O, so a sync loop started under one account
    // stops with an exception as soon as another account becomes active.
    if (accountProvider() != account) throw IllegalStateException("Conta alterada; sincronização interrompida.")
    // A missing session token is raised as ApiFailure 401 with code LOGIN_REQUIRED, in the same
    // form a server rejection takes.
    val token = tokenProvider() ?: throw ApiFailure(401, "LOGIN_REQUIRED")
    val connection = (URL("${ApiConfig.baseUrl}/v1/mobile$path").openConnection() as HttpURLConnection)
    try {
      connection.useCaches = false
      connection.requestMethod = method
      connection.connectTimeout = 15_000
      connection.readTimeout = 30_000
      // Redirects are not followed, so a 3xx response reaches the status check below and is raised
      // as ApiFailure.
      connection.instanceFollowRedirects = false
      connection.setRequestProperty("Cookie", "connect.sid=$token")
      connection.setRequestProperty("X-Delivery-Contract", "2")
      connection.setRequestProperty("X-App-Rules-Version", "1")
      connection.setRequestProperty("X-Receiver-Flow-Version", "1")
      connection.setRequestProperty("Accept", "application/json")
      if (method.equals("GET", true)) {
        connection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0")
        connection.setRequestProperty("Pragma", "no-cache")
      }
      if (body != null) {
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
      }
      val status = connection.responseCode
      // errorStream can be null, and the chain then yields empty text. For example, a 404 with
      // body {"code":"NOT_FOUND"} raises ApiFailure(404, "NOT_FOUND"), while an empty or non-JSON
      // body raises code HTTP_404.
      val stream = if (status in 200..299) connection.inputStream else connection.errorStream
      val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
      val payload = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
      if (status !in 200..299) throw ApiFailure(status, payload.optString("code", "HTTP_$status"))
      return payload
    } finally {
      // Runs after both a return and an exception, so the connection is released on every path.
      connection.disconnect()
    }
  }
}
