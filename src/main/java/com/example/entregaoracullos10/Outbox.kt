/*
 * Records driver actions as outbox rows in the trip store, inside store transactions, for later
 * sending. Check-in opens a stop_visits row and queues visit_start. Checkout queues a result for
 * each document of the stop, then a single visit_end, and closes the visit. Finish queues one trip
 * finish once no visit is open and every document is finished or queued. Result payloads drop
 * fields that AppFormRules hides and register proof photos in the photos table, referencing them
 * by client id. retryTransient and resumeAfterLogin put parked rows back into the queue.
 */
package com.example.entregaoracullos10

import android.content.ContentValues
import android.content.Context
import android.location.Location
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Formats milliseconds as UTC ISO-8601 with milliseconds, so 0 gives 1970-01-01T00:00:00.000Z. A
 * new SimpleDateFormat is built on each call, so no formatter is shared.
 */
fun isoTime(time: Long = System.currentTimeMillis()) =
  SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
  }.format(Date(time))

/** Cria operações locais na fila de saída. */
class Outbox(private val context: Context, val store: TripStore) {
    // Every precondition below throws through error() before anything is inserted, so a refused
    // check-in writes nothing.
    fun checkInStop(delivery: JSONObject, location: Location?, automatic: Boolean = false) = store.transaction {
        val records = store.helper.recordsForStop(delivery)
        if (records.isEmpty()) error("Visita não encontrada.")
        // The first record of the stop is the anchor, and its trip id and delivery id identify the
        // visit.
        val tripId = records.first().getString("trip_id")
        if (store.trip(tripId).optString("state") != "in_progress") error("Inicie a viagem antes de fazer check-in.")
        // Only one visit per trip may be open at a time.
        if (store.helper.openVisit(tripId) != null) error("Faça checkout da parada atual antes de iniciar outra.")
        val anchor = JSONObject(records.first().getString("data"))
        // An automatic check-in is refused when the form rules mark the check-in stage as required
        // for this stop's documents.
        if (automatic && AppFormRules.stopStage(records.map { JSONObject(it.getString("data")) }, "check_in") == "required") error("O ERP exige check-in nesta parada.")
        val key = DeliveryIdentity.stopKey(anchor)
        if (store.helper.visitFor(anchor) != null) error("Esta parada já foi atendida nesta viagem.")
        // A stop where any document is already finished or already has a queued result cannot be
        // checked in again.
        if (records.any { it.optInt("finished") == 1 || store.rows("SELECT 1 FROM outbox WHERE delivery_id=? AND kind='result'", JSONObject(it.getString("data")).getLong("id").toString()).isNotEmpty() }) error("Há documentos já informados nesta parada.")
        val operation = UUID.randomUUID().toString()
        val occurredAt = isoTime()
        // expected_revision is the trip's result revision at the moment the operation is queued.
        val payload = JSONObject().put("operation_id", operation).put("expected_revision", store.resultRevision(tripId)).put("occurred_at", occurredAt)
        if (automatic) payload.put("automatic", true)
        // A location is attached only to manual check-ins whose location FreshLocation accepts, so
        // automatic check-ins never carry one.
        if (location != null && !automatic && FreshLocation.usable(location)) payload.put("location", locationJson(location))
        // The visit row keeps the check-in payload under the same operation id that is queued as
        // visit_start, which ties the two together.
        store.db.insertOrThrow("stop_visits", null, ContentValues().apply {
            put("trip_id", tripId); put("stop_key", key); put("anchor_delivery_id", anchor.getLong("id").toString())
            put("state", "open"); put("checkin_operation", operation); put("checkin_payload", payload.toString()); put("checkin_at", occurredAt)
        })
        insertOperation(operation, tripId, anchor.getLong("id"), "visit_start", payload)
    }

    // Checkout requires an open visit for the anchor. It queues a result for every document not
    // yet queued, then queues visit_end.
    fun enqueueStop(delivery: JSONObject, checkOutLocation: Location? = null, automatic: Boolean = false) = store.transaction {
        val records = store.helper.recordsForStop(delivery)
        if (records.isEmpty()) error("Visita não encontrada.")
        val anchor = JSONObject(records.first().getString("data"))
        if (automatic && AppFormRules.stopStage(records.map { JSONObject(it.getString("data")) }, "check_out") == "required") error("O ERP exige checkout nesta parada.")
        val visit = store.helper.visitFor(anchor)?.takeIf { it.optString("state") == "open" }
            ?: error("Faça check-in nesta parada antes de continuar.")
        records.forEach { record ->
            val id = JSONObject(record.getString("data")).getLong("id")
            // enqueueResult throws on the first incomplete document, so checkout stops there and
            // queues neither visit_end nor the visit close.
            if (store.rows("SELECT operation_id FROM outbox WHERE delivery_id=? AND kind='result'", id.toString()).isEmpty()) enqueueResult(record)
        }
        if (records.any { val id = JSONObject(it.getString("data")).getLong("id"); it.optInt("finished") != 1 && store.rows("SELECT 1 FROM outbox WHERE delivery_id=? AND kind='result'", id.toString()).isEmpty() }) error("Informe o resultado de todos os documentos antes do checkout.")
        // When a visit_end already exists for the anchor, a repeated checkout leaves both the
        // outbox and the visit unchanged.
        if (store.rows("SELECT operation_id FROM outbox WHERE delivery_id=? AND kind='visit_end'", anchor.getLong("id").toString()).isEmpty()) {
            val operation = UUID.randomUUID().toString()
            val occurredAt = isoTime()
            val payload = JSONObject().put("operation_id", operation).put("expected_revision", store.resultRevision(visit.getString("trip_id"))).put("occurred_at", occurredAt)
            if (automatic) payload.put("automatic", true)
            if (checkOutLocation != null && !automatic && FreshLocation.usable(checkOutLocation)) payload.put("location", locationJson(checkOutLocation))
            store.db.insertOrThrow("outbox", null, ContentValues().apply {
                put("operation_id", operation); put("trip_id", visit.getString("trip_id")); put("delivery_id", anchor.getLong("id")); put("kind", "visit_end"); put("payload", payload.toString())
            })
            store.db.update("stop_visits", ContentValues().apply {
                put("state", "closed"); put("checkout_operation", operation); put("checkout_payload", payload.toString()); put("checkout_at", occurredAt)
            }, "trip_id=? AND stop_key=?", arrayOf(visit.getString("trip_id"), DeliveryIdentity.stopKey(anchor)))
        }
    }

    // Accuracy is a Float on Location and is widened to Double for the JSON.
    private fun locationJson(location: Location) = JSONObject().put("latitude", location.latitude).put("longitude", location.longitude).put("accuracy_meters", location.accuracy.toDouble())

    private fun insertOperation(operation: String, tripId: String, deliveryId: Long, kind: String, payload: JSONObject) {
        store.db.insertOrThrow("outbox", null, ContentValues().apply { put("operation_id", operation); put("trip_id", tripId); put("delivery_id", deliveryId); put("kind", kind); put("payload", payload.toString()) })
    }

    // Builds one document's result payload: exactly one of canceled, executed or non_executed,
    // plus receiver, photos and geo data. It then queues the payload and marks the delivery
    // finished.
    private fun enqueueResult(record: JSONObject) {
        val id = JSONObject(record.getString("data")).getLong("id")
        if (store.rows("SELECT operation_id FROM outbox WHERE delivery_id=? AND kind='result'", id.toString()).isNotEmpty()) return
        store.helper.requireEditable(id)
        val tripId = record.getString("trip_id")
        val snapshot = JSONObject(record.getString("data"))
        val rules = AppFormRules(snapshot)
        val additionalPhotos = store.helper.additionalPhotos(id).filter(File::isFile)
        // Only additional photo paths that exist as files on disk count toward the form's
        // requirements.
        val missing = rules.missing(record, additionalPhotos.size)
        if (missing.isNotEmpty()) error("Preencha: ${missing.joinToString(", ")}.")
        DeliveryRules.isCollection(DeliveryIdentity.typeLabel(snapshot))
        val payload = JSONObject().put("operation_id", UUID.randomUUID().toString()).put("expected_revision", store.resultRevision(tripId)).put("occurred_at", isoTime())
        // A column holding the literal text "null" is treated the same as a blank one.
        val canceled = record.optString("canceled").takeIf { it != "null" && it.isNotBlank() }
        if (canceled != null) {
            // Hidden observations are dropped before the cancellation is queued.
            val canceledJson = JSONObject(canceled)
            if (!rules.visible("canceled_observations")) canceledJson.remove("observations")
            payload.put("canceled", canceledJson)
        } else {
            val executed = record.optString("executed").takeIf { it != "null" && it.isNotBlank() }
            val unexecuted = record.optString("non_executed").takeIf { it != "null" && it.isNotBlank() }
            // Having both executed and non_executed, or neither, fails; exactly one of them is
            // required.
            if ((executed != null) == (unexecuted != null)) error("Informe um resultado por documento.")
            if (executed != null) {
                val receiver = AppFormRules.json(record, "receiver") ?: JSONObject()
                val receiverPayload = JSONObject()
                listOf("receiver_name" to "name", "receiver_document" to "document", "receiver_relationship" to "relationship").forEach { (column, targetKey) ->
                    val value = if (targetKey == "document") receiver.optString("document", receiver.optString("cpf")) else receiver.optString(targetKey)
                    if (rules.visible(column) && value.isNotBlank()) receiverPayload.put(targetKey, value)
                }
                // With a visible receiver photo, the receiver block goes through proof(), which
                // registers the photo. Otherwise only the visible non-blank text fields are sent,
                // and the block is left out when none remain.
                if (rules.visible("receiver_photo") && AppFormRules.hasPhoto(receiver)) {
                    listOf("photo_path", "photo").forEach { sourceKey -> if (receiver.has(sourceKey)) receiverPayload.put(sourceKey, receiver.get(sourceKey)) }
                    payload.put("receiver", proof(tripId, id, "receiver", receiverPayload))
                } else {
                    if (receiverPayload.length() > 0) payload.put("receiver", receiverPayload)
                }
                payload.put("executed", ruleProof(tripId, id, "executed", JSONObject(executed), rules))
            } else payload.put("non_executed", ruleProof(tripId, id, "non_executed", JSONObject(unexecuted!!), rules))
        }
        // Additional photos are read in insertion order, and more than two aborts the whole
        // checkout.
        val additionalRecords = store.rows("SELECT * FROM photos WHERE trip_id=? AND delivery_id=? AND kind='additional' ORDER BY rowid", tripId, id.toString())
        if (additionalRecords.size > 2) {
            error("Cada documento aceita até duas fotos adicionais.")
        }
        // Additional photos are sent only as client-id references, and when the mode is hidden the
        // rows stay but are not referenced.
        if (additionalRecords.isNotEmpty() && rules.additionalMode != "hidden") {
            payload.put("additional_photos", JSONArray(additionalRecords.map {
                JSONObject().put("_photo_client_id", it.getString("client_id"))
            }))
        }
        // Geo fields are added only when geo_date is set; the coordinates are sent as strings, and
        // the accuracy as a number.
        if (!record.isNull("geo_date") && record.optString("geo_date").isNotEmpty()) {
            payload.put("arrival_date", record.getString("geo_date")).put("arrival_time", record.optString("geo_hour"))
                .put("geo_observations", record.optString("geo_obs"))
            if (!record.isNull("geo_latitude")) payload.put("latitude", record.get("geo_latitude").toString())
            if (!record.isNull("geo_longitude")) payload.put("longitude", record.get("geo_longitude").toString())
            if (!record.isNull("geo_accuracy_meters")) payload.put("geo_accuracy_meters", record.getDouble("geo_accuracy_meters"))
            if (!record.isNull("geo_recorded_at")) payload.put("geo_recorded_at", record.getString("geo_recorded_at"))
        }
        val operation = payload.getString("operation_id")
        insertOperation(operation, tripId, id, "result", payload)
        // This runs in the same transaction as the outbox insert, so later checks on finished=1
        // see this document as done.
        store.db.execSQL("UPDATE deliveries SET finished=1 WHERE remote_id=?", arrayOf(id))
    }

    // Copies the source, drops reason and observations when they are hidden, and uses proof() only
    // when the photo field is visible and a photo exists. Otherwise it returns just the non-null
    // reason, observations and collected fields.
    private fun ruleProof(trip: String, id: Long, kind: String, source: JSONObject, rules: AppFormRules): JSONObject {
        val data = JSONObject(source.toString())
        listOf("reason", "observations").forEach { field -> if (!rules.visible("${kind}_$field")) data.remove(field) }
        if (rules.visible("${kind}_photo") && AppFormRules.hasPhoto(data)) return proof(trip, id, kind, data)
        val result = JSONObject()
        listOf("reason", "observations", "collected").forEach { field -> if (!data.isNull(field)) result.put(field, data.get(field)) }
        return result
    }

    // Requires the photo to be a file between 1 byte and 5 MiB and registers it once per trip,
    // path and kind. It returns the allowed text fields plus _photo_client_id.
    private fun proof(trip: String, delivery: Long, kind: String, data: JSONObject): JSONObject {
        // Inline photos are moved to a file and the delivery column is updated with its path.
        val proofFile = data.optString("photo_path").takeIf(String::isNotBlank)?.let(::File) ?: run {
            // The bitmap is recycled after saving, whether the save succeeds or throws.
            val bitmap = ProofFiles.load(data) ?: error("Foto antiga inválida; comprovante preservado para conferência.")
            try { ProofFiles.save(context, bitmap) } finally { bitmap.recycle() }.also { migrated ->
                data.put("photo_path", migrated.absolutePath).remove("photo")
                // Any kind other than receiver or executed maps to non_executed. Writing the new
                // path back into the delivery's JSON lets a later checkout reuse the saved file
                // instead of migrating the photo again.
                val column = when (kind) { "receiver" -> "receiver"; "executed" -> "executed"; else -> "non_executed" }
                store.db.execSQL("UPDATE deliveries SET $column=? WHERE remote_id=?", arrayOf<Any>(data.toString(), delivery))
            }
        }
        // The limit is 5 × 1024 × 1024 = 5,242,880 bytes, and an empty file is rejected too.
        if (!proofFile.isFile || proofFile.length() !in 1..5 * 1024 * 1024L) error("Foto ausente ou acima de 5 MiB; comprovantes preservados.")
        val path = proofFile.absolutePath
        // An existing row for the same trip, path and kind is reused, so calling proof() again
        // yields the same client id and adds no duplicate photo row.
        val existing = store.rows("SELECT * FROM photos WHERE trip_id=? AND path=? AND kind=?", trip, path, kind).firstOrNull()
        val clientId = existing?.getString("client_id") ?: UUID.randomUUID().toString().also { generatedId ->
            store.db.insertOrThrow("photos", null, ContentValues().apply {
                put("client_id", generatedId); put("trip_id", trip); put("delivery_id", delivery)
                put("kind", kind); put("path", proofFile.absolutePath); put("size_bytes", proofFile.length()); put("sha256", ProofFiles.hash(proofFile))
            })
        }
        // The receiver list keeps cpf alongside document, so either key is passed through.
        val fields = when (kind) {
            "receiver" -> listOf("name", "document", "cpf", "relationship")
            "executed" -> listOf("observations", "collected")
            else -> listOf("reason", "observations", "collected")
        }
        return JSONObject()
            .apply { fields.forEach { if (!data.isNull(it)) put(it, data.get(it)) } }
            .put("_photo_client_id", clientId)
    }

    private fun collectionResult(data: JSONObject) = JSONObject().apply {
        listOf("collected", "observations").forEach { key -> if (!data.isNull(key)) put(key, data.get(key)) }
    }

    // Refuses while the trip is not in progress or a visit is still open, and also when any
    // document is neither finished nor has an outbox row. Otherwise it queues a finish operation.
    fun finish(trip: String) = store.transaction {
        if (store.trip(trip).getString("state") != "in_progress") error("Viagem não está em andamento.")
        if (store.rows("SELECT 1 FROM stop_visits WHERE trip_id=? AND state='open' LIMIT 1", trip).isNotEmpty()) error("Faça checkout da parada antes de encerrar a viagem.")
        if (!store.documents(trip).all { it.optBoolean("finished") || store.rows("SELECT 1 FROM outbox WHERE trip_id=? AND delivery_id=?", trip, it.getLong("id").toString()).isNotEmpty() }) {
            error("Finalize ou cancele todos os documentos antes de encerrar a viagem.")
        }
        // At most one finish operation is queued per trip.
        if (store.rows("SELECT 1 FROM outbox WHERE trip_id=? AND kind='finish'", trip).isEmpty()) {
            val operation = UUID.randomUUID().toString()
            store.db.insertOrThrow("outbox", null, ContentValues().apply {
                put("operation_id", operation); put("trip_id", trip); put("kind", "finish"); put("payload", JSONObject().put("operation_id", operation).toString())
            })
        }
    }

    // Rows parked while waiting for login become pending, due at once and with their error
    // cleared.
    fun resumeAfterLogin() = store.db.execSQL("UPDATE outbox SET state='pending',next_attempt=0,error=NULL WHERE state='needs_login'")
    fun retryTransient() = store.transaction {
        // Validation failures whose GPS accuracy parses to a finite value
        // between 0 and 100000 are normalized and queued again.
        store.rows("SELECT operation_id,payload FROM outbox WHERE state='attention' AND error='VALIDATION_ERROR' AND kind='result'").forEach { row ->
            val payload = JSONObject(row.getString("payload"))
            // Accuracy may be stored as a string or a number. For example, " 12.5 " becomes the
            // number 12.5, while a negative value or one above 100000 leaves the row in attention.
            val accuracy = (payload.opt("geo_accuracy_meters") as? String)?.trim()?.toDoubleOrNull()
                ?: (payload.opt("geo_accuracy_meters") as? Number)?.toDouble()
            val bounded = accuracy?.takeIf { it.isFinite() && it in 0.0..100_000.0 } ?: return@forEach
            payload.put("geo_accuracy_meters", bounded)
            store.db.update("outbox", ContentValues().apply {
                put("payload", payload.toString()); putNull("wire_payload"); put("state", "pending")
                putNull("error"); put("next_attempt", 0)
            }, "operation_id=? AND state='attention' AND error='VALIDATION_ERROR'", arrayOf(row.getString("operation_id")))
        }
        // Every pending or retry row becomes due now, whatever backoff it had.
        store.db.execSQL("UPDATE outbox SET next_attempt=0 WHERE state IN ('pending','retry')")
    }

    // Ordering by rowid lists operations in the order they were inserted.
    fun entries(trip: String) = store.rows("SELECT * FROM outbox WHERE trip_id=? ORDER BY rowid", trip)
}
