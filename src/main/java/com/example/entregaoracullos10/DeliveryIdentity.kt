/*
 * Turns a delivery JSON object into display text and a stop identity string. displayText is the
 * shared filter, treating missing, non-string, blank or literal "null" values as absent, and
 * instruction, typeLabel and displayAddress build on it. stopKey instead serializes raw fields
 * into a JSON array string.
 */
package com.example.entregaoracullos10

import org.json.JSONArray
import org.json.JSONObject

object DeliveryIdentity {
    /**
     * Example: " null " trims to "null" and gives null; a numeric value also gives null because
     * only String is accepted.
     */
    fun displayText(source: JSONObject, field: String): String? =
        (source.opt(field) as? String)?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }

    fun instruction(delivery: JSONObject): String? = displayText(delivery, "observations")

    /**
     * Missing parts are dropped rather than left as empty separators.
     */
    fun displayAddress(recipient: JSONObject): String =
        listOf("address", "neighborhood", "city_name", "state")
            .mapNotNull { displayText(recipient, it) }
            .joinToString(" · ")

    /**
     * Equal inputs give the same array text, so the key compares as a plain string; the recipient
     * object is required.
     */
    fun stopKey(delivery: JSONObject): String {
        val recipient = delivery.getJSONObject("recipient")
        val fields = listOf(
            "company", "branch", "destination_code", "address", "neighborhood",
            "city_name", "state", "postal_code", "country_code"
        ).map { recipient.optString(it).trim() }
        val coordinates = DestinationCoordinates.erp(recipient)
        // A literal "null" trip text is treated like no trip, and the "trip" prefix is then
        // omitted.
        val trip = delivery.optString("trip_id").takeIf { it.isNotBlank() && it != "null" }
        return JSONArray(
            (trip?.let { listOf("trip", it) }.orEmpty()) +
                listOf(delivery.optString("assembly_sequence"), delivery.optString("stop_id", "")) +
                fields + listOf(coordinates?.latitude, coordinates?.longitude)
        ).toString()
    }

    fun typeLabel(delivery: JSONObject): String = displayText(delivery, "action_type") ?: "Tipo não informado"
}
