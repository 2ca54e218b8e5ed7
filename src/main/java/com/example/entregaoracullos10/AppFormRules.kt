/*
 * Decides, from a delivery document's optional "app_rules" JSON, which form fields are hidden,
 * optional or required, and lists what a filled-in record still lacks. The constructor parses and
 * version-checks the rules. mode() resolves each field, and missing() walks the record's single
 * result branch through missingText and missingPhoto, which read those modes. Companion helpers
 * run the same checks on stored records: handled() tests completeness, separateReceiverDocuments()
 * picks documents needing a receiver step, and stopStage() merges one stage across documents.
 */
package com.example.entregaoracullos10

import java.io.File
import org.json.JSONObject
import unnamed.DatabaseHelper

class AppFormRules(val document: JSONObject) {
    /**
     * isNull is true both for a missing key and for JSON null, so either leaves the document
     * unconfigured.
     */
    val configured = !document.isNull("app_rules")
    /**
     * Accepts a nested object or JSON text; a string such as "abc" yields an empty object while
     * configured stays true.
     */
    private val raw = document.optJSONObject("app_rules")
        ?: document.optString("app_rules").takeIf { it.startsWith("{") }?.let(::JSONObject)
        ?: JSONObject()

    init {
        // Unconfigured documents skip the check. A configured one without version 1, including the
        // empty-object case above, throws IllegalArgumentException.
        require(!configured || raw.optInt("version") == 1) {
            "Atualize o aplicativo para usar estas regras de atendimento."
        }
    }

    private val collection = DeliveryRules.isCollection(DeliveryIdentity.typeLabel(document))

    val usesConfiguredResult: Boolean
        get() = configured || DeliveryRules.usesConfiguredResultByDefault(DeliveryIdentity.typeLabel(document))

    // Any flow other than "inline" keeps the receiver step separate.
    val separateReceiver: Boolean
        get() = raw.optString("receiver_flow") != "inline"

    /**
     * An explicit non-blank entry under "fields" wins. Otherwise "executed_photo" on a collection
     * document resolves to "hidden", and any "*observations" field resolves to "optional".
     */
    fun mode(field: String): String =
        raw.optJSONObject("fields")?.optString(field)?.takeIf { it.isNotBlank() }
            ?: when {
                field.endsWith("observations") -> "optional"
                collection -> "hidden"
                else -> "required"
            }

    fun visible(field: String) = mode(field) != "hidden"
    fun required(field: String) = mode(field) == "required"
    /**
     * Reads a top-level key of the rules, so unconfigured documents get "required" for every
     * stage.
     */
    fun stage(name: String) = raw.optString(name).ifBlank { "required" }
    val additionalMode: String get() = raw.optJSONObject("additional_photos")?.optString("mode").orEmpty().ifBlank { "optional" }
    /**
     * Zero unless extra photos are required, in which case min_count applies, defaulting to 1.
     */
    val minAdditional: Int get() = if (additionalMode == "required") raw.optJSONObject("additional_photos")?.optInt("min_count", 1) ?: 1 else 0

    /**
     * Returns display labels; an empty list means the record is complete.
     */
    fun missing(record: JSONObject, extraCount: Int, includeReceiver: Boolean = true): List<String> {
        val executed = json(record, "executed")
        val nonExecuted = json(record, "non_executed")
        val canceled = json(record, "canceled")
        // Zero results, or more than one, collapses into this single entry.
        if (listOfNotNull(executed, nonExecuted, canceled).size != 1) return listOf("resultado do documento")
        return buildList {
            executed?.let { executed ->
                if (collection && !executed.optBoolean("collected")) add("confirmação da carga")
                val receiver = json(record, "receiver")
                if (includeReceiver) {
                    missingText("receiver_name", receiver?.optString("name").orEmpty())
                    // Falls back to the "cpf" key when "document" is absent.
                    missingText("receiver_document", receiver?.optString("document", receiver.optString("cpf")).orEmpty())
                    missingText("receiver_relationship", receiver?.optString("relationship").orEmpty())
                    missingPhoto("receiver_photo", receiver)
                }
                missingPhoto("executed_photo", executed)
                missingText("executed_observations", executed.optString("observations"))
            }
            nonExecuted?.let { nonExecuted ->
                if (collection && (!nonExecuted.has("collected") || nonExecuted.optBoolean("collected"))) add("confirmação da carga")
                missingText("non_executed_reason", nonExecuted.optString("reason"))
                missingPhoto("non_executed_photo", nonExecuted)
                missingText("non_executed_observations", nonExecuted.optString("observations"))
            }
            canceled?.let { canceled ->
                val reason = canceled.optString("reason_canceled")
                // Checked regardless of field modes: 1 to 5000 characters.
                if (reason.isBlank() || reason.length > 5000) add("motivo do cancelamento (1 a 5000 caracteres)")
                missingText("canceled_observations", canceled.optString("observations"))
            }
            if (extraCount < minAdditional) add("$minAdditional foto(s) adicional(is)")
        }
    }

    /**
     * Optional fields get the length check too, while hidden fields skip both checks.
     */
    private fun MutableList<String>.missingText(field: String, value: String) {
        if (required(field) && value.isBlank()) add(label(field))
        if (visible(field) && value.length > maxLength(field)) {
            add("${label(field)} (máximo ${maxLength(field)} caracteres)")
        }
    }
    /**
     * Only presence is checked, via hasPhoto.
     */
    private fun MutableList<String>.missingPhoto(field: String, value: JSONObject?) { if (required(field) && !hasPhoto(value)) add(label(field)) }

    companion object {
        val receiverFields = listOf("receiver_name", "receiver_document", "receiver_relationship", "receiver_photo")

        /**
         * Constructing rules can throw for an unsupported version, which aborts the whole mapping.
         */
        fun separateReceiverDocuments(records: List<JSONObject>): List<JSONObject> = records.mapNotNull { record ->
            val document = JSONObject(record.getString("data"))
            val rules = AppFormRules(document)
            // Kept only if unfinished, not "inline", and at least one receiver field is visible.
            document.takeUnless {
                record.optInt("finished") == 1 || it.optBoolean("finished") ||
                    !rules.separateReceiver || receiverFields.all { field -> !rules.visible(field) }
            }
        }

        fun label(field: String) = labels[field] ?: field
        fun maxLength(field: String) = when (field) {
            "receiver_document" -> 80
            "receiver_relationship" -> 160
            else -> 5000
        }

        /**
         * Blank text or the literal "null" gives null, while malformed JSON text throws
         * JSONException.
         */
        fun json(record: JSONObject, key: String) =
            record.optJSONObject(key) ?: record.optString(key).takeIf { it.isNotBlank() && it != "null" }?.let(::JSONObject)

        /**
         * A photo_path counts only if it names an existing file; a non-blank "photo" counts on its
         * own.
         */
        fun hasPhoto(data: JSONObject?) = data?.optString("photo_path")?.takeIf { it.isNotBlank() }?.let { File(it).isFile } == true || data?.optString("photo")?.isNotBlank() == true

        fun handled(record: JSONObject, helper: DatabaseHelper): Boolean {
            if (record.optInt("finished") == 1) return true
            val document = JSONObject(record.getString("data"))
            if (document.optBoolean("finished")) return true
            val rules = AppFormRules(document)
            // Receiver fields are excluded, and only extra photo paths that are real files count
            // toward minAdditional.
            return rules.missing(record, helper.additionalPhotos(document.getLong("id")).count(File::isFile), includeReceiver = false).isEmpty()
        }

        // The strictest mode among the documents wins.
        fun stopStage(documents: List<JSONObject>, stage: String): String {
            val modes = documents.map { AppFormRules(it).stage(stage) }
            // For example, ["optional", "hidden"] gives "optional", and an empty list gives
            // "hidden".
            return when { "required" in modes -> "required"; "optional" in modes -> "optional"; else -> "hidden" }
        }

        /**
         * Ordered map; label() returns the raw field key for anything not listed.
         */
        val labels = linkedMapOf(
            "receiver_name" to "Nome de quem recebeu",
            "receiver_document" to "CPF de quem recebeu",
            "receiver_relationship" to "Vínculo de quem recebeu",
            "receiver_photo" to "Foto de quem recebeu",
            "executed_photo" to "Comprovante",
            "executed_observations" to "Observações da realização",
            "non_executed_reason" to "Motivo da não realização",
            "non_executed_photo" to "Evidência da não realização",
            "non_executed_observations" to "Observações da não realização",
            "canceled_observations" to "Observações do cancelamento"
        )
    }
}
