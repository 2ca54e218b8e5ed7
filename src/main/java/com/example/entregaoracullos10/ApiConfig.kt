package com.example.entregaoracullos10

object ApiConfig {
    /**
     * Fixed host by default; the Java system property "entrega.api.baseUrl" points every request
     * built from this at another host.
     */
    val baseUrl: String
        get() = System.getProperty("entrega.api.baseUrl") ?: "https://api-delivery.example"
}
