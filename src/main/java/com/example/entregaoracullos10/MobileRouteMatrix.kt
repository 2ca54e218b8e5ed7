/*
 * Asks the API for a road distance and duration matrix over 2 to 50 coordinates via POST
 * /routing/matrix. The two returned arrays are wrapped as grids of nullable doubles. Matrix.leg
 * reads one cell from each grid and returns null when either is missing, non-finite or negative.
 */
package com.example.entregaoracullos10

import org.json.JSONArray
import org.json.JSONObject

class MobileRouteMatrix(private val api: MobileTransport) {
  data class Matrix(val distancesMeters: List<List<Double?>>, val durationsSeconds: List<List<Double?>>) {
    fun leg(sourceIndex: Int, destinationIndex: Int): RoadLeg? {
      // The destination index is shifted down by one, so leg(0, 1) reads row 0, column 0, and
      // leg(0, 0) reads column -1, which is null.
      val column = destinationIndex - 1
      val distance = distancesMeters.getOrNull(sourceIndex)?.getOrNull(column) ?: return null
      val duration = durationsSeconds.getOrNull(sourceIndex)?.getOrNull(column) ?: return null
      return if (!distance.isFinite() || !duration.isFinite() || distance < 0 || duration < 0) null else RoadLeg(distance, duration)
    }
  }

  fun calculate(locations: List<Coordinates>): Matrix {
    require(locations.size in 2..50) { "A rota deve ter de 1 a 49 paradas." }
    // Each point is sent as a two-element array with longitude first, then latitude.
    val body = JSONArray().also { array -> locations.forEach { array.put(JSONArray().put(it.longitude).put(it.latitude)) } }
    val data = api.request("POST", "/routing/matrix", JSONObject().put("locations", body)).getJSONObject("data")
    return Matrix(data.getJSONArray("distances").asNullableMatrix(), data.getJSONArray("durations").asNullableMatrix())
  }

  private fun JSONArray.asNullableMatrix() = List(length()) { row ->
    val values = optJSONArray(row) ?: JSONArray()
    // Cells that are not numbers, such as JSON null, become null, and a missing row becomes an
    // empty list.
    List(values.length()) { column -> (values.opt(column) as? Number)?.toDouble()?.takeIf { it.isFinite() } }
  }
}
