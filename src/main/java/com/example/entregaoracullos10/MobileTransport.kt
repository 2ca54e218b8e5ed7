/*
 * Sends one JSON request and returns a JSON reply; MobileApi implements it over HTTP.
 */
package com.example.entregaoracullos10

import org.json.JSONObject
import java.io.IOException

interface MobileTransport {
  @Throws(IOException::class)
  fun request(method: String, path: String, body: JSONObject? = null): JSONObject
}
