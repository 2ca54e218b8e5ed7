package com.example.entregaoracullos10

object ApiConfig {
    /**
     * Fixed host; every request built from this shares it.
     */
    val baseUrl: String
        get() = "https://api-delivery.example"
}
