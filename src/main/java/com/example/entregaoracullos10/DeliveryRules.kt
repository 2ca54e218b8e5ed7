package com.example.entregaoracullos10

import java.text.Normalizer

object DeliveryRules {
    /**
     * A collection is a document whose action type names a pickup: "Coleta", "COLETA" and
     * "Coléta de carga" all count, since case and accents are ignored.
     */
    fun isCollection(typeLabel: String): Boolean =
        Normalizer.normalize(typeLabel, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")
            .contains("coleta", ignoreCase = true)

    /**
     * Collections use the configured result even when the document carries no app_rules.
     */
    fun usesConfiguredResultByDefault(typeLabel: String): Boolean = isCollection(typeLabel)
}
