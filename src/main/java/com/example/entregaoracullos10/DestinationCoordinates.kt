package com.example.entregaoracullos10

import android.content.Context
import android.location.Geocoder
import org.json.JSONObject

data class Coordinates(val latitude: Double, val longitude: Double) {
    /**
     * The "lat,lng" text handed to Maps; Double.toString always uses a dot, whatever the locale.
     */
    val navigation: String get() = "$latitude,$longitude"
}

data class RoadLeg(val distanceMeters: Double, val durationSeconds: Double)

object DestinationCoordinates {
    /**
     * The coordinates the ERP sent in the recipient, as numbers or numeric text. Missing, out of
     * range or 0,0 values give null.
     */
    fun erp(recipient: JSONObject): Coordinates? {
        val latitude = number(recipient, "latitude")?.takeIf { it in -90.0..90.0 } ?: return null
        val longitude = number(recipient, "longitude")?.takeIf { it in -180.0..180.0 } ?: return null
        if (latitude == 0.0 && longitude == 0.0) return null
        return Coordinates(latitude, longitude)
    }

    /**
     * The ERP coordinates, else the address geocoded on the device. This blocks on the geocoder,
     * so callers run it off the main thread; null when neither gives a place.
     */
    fun resolve(context: Context, recipient: JSONObject): Coordinates? {
        erp(recipient)?.let { return it }
        if (!Geocoder.isPresent()) return null
        val address = listOf("address", "neighborhood", "city_name", "state", "postal_code")
            .mapNotNull { DeliveryIdentity.displayText(recipient, it) }
            .joinToString(", ")
            .takeIf { it.isNotBlank() } ?: return null
        // The geocoder throws IOException when its service is unreachable; that counts as not found.
        @Suppress("DEPRECATION")
        val found = runCatching { Geocoder(context).getFromLocationName(address, 1)?.firstOrNull() }.getOrNull()
            ?: return null
        return Coordinates(found.latitude, found.longitude)
    }

    private fun number(source: JSONObject, field: String): Double? = when (val value = source.opt(field)) {
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull()
        else -> null
    }?.takeIf { it.isFinite() }
}
