/*
 * Tests Outbox, which checks and queues the operations of a started trip in the outbox and
 * stop_visits tables: check-in (visit_start), one result per document, check-out (visit_end) and
 * finish. Tests build trips with TestSupport, save proofs through store.helper, then call
 * checkInStop, enqueueStop or finish and read either the refusal message or the rows and payloads
 * written. Further tests cover results shaped by each document's app_rules, proof photos
 * registered once with inline photos moved to files, arrival data, and the requeueing done by
 * retryTransient.
 */
package com.example.entregaoracullos10

import android.graphics.Bitmap
import android.location.Location
import android.os.SystemClock
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OutboxTest {
    private val context = TestSupport.context

    /** A delivery of [stop]; [rules] become its app_rules (version 1). */
    private fun doc(id: Long, stop: String, rules: JSONObject? = null) =
        TestSupport.document(id, "$id", stop, stop).apply { rules?.let { put("app_rules", it.put("version", 1)) } }
    /**
     * Builds {"fields": {name: mode}}, the app_rules shape that sets how each field is shown.
     */
    private fun fields(vararg modes: Pair<String, String>) = JSONObject().put("fields", JSONObject(modes.toMap()))
    private fun TripStore.doc(id: Long) = rows("SELECT data FROM deliveries WHERE remote_id=?", "$id").single().let { JSONObject(it.getString("data")) }
    /**
     * Gives the message of whatever the block throws, or null if it succeeds.
     */
    private fun refusal(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message
    private fun file(name: String) = File(context.filesDir, name).apply { writeText("photo $name") }
    /**
     * The fix is stamped with the current elapsed realtime, so it reads as recent; only the
     * accuracy varies between tests.
     */
    private fun fix(accuracy: Float) = Location("gps").apply {
        latitude = -22.9; longitude = -47.06; this.accuracy = accuracy; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    /**
     * Rewrites the trip as "preparing" at revision 1.
     */
    private fun preparing(store: TripStore, id: String) =
        store.saveTrip(JSONObject().put("id", id).put("state", "preparing").put("revision", 1))
    private fun payloads(store: TripStore, kind: String) = store.rows("SELECT delivery_id,payload FROM outbox WHERE kind=?", kind)
        .associate { it.getLong("delivery_id") to JSONObject(it.getString("payload")) }
    private fun keys(json: JSONObject) = json.keys().asSequence().toSet()
    private fun cancel(store: TripStore, id: Long) = store.helper.saveCanceled(id, JSONObject().put("reason_canceled", "Recusado"))

    @Test fun checkInIsRefusedUnlessTheStopCanBeOpened() {
        val store = TestSupport.startedTrip(doc(1, "a"), doc(2, "b"), doc(3, "c"))
        TestSupport.startedTrip(doc(9, "z"), id = "trip-2")
        preparing(store, "trip-2")
        val outbox = Outbox(context, store)
        assertEquals("Inicie a viagem antes de fazer check-in.", refusal { outbox.checkInStop(store.doc(9), null) })
        // With default rules an automatic check-in is refused. Test 415 shows that an optional
        // check_in rule allows it.
        assertEquals("O ERP exige check-in nesta parada.", refusal { outbox.checkInStop(store.doc(1), null, automatic = true) })
        outbox.checkInStop(store.doc(1), null)
        // While stop "a" is open, no other stop can be checked in.
        assertEquals("Faça checkout da parada atual antes de iniciar outra.", refusal { outbox.checkInStop(store.doc(2), null) })
        cancel(store, 1)
        outbox.enqueueStop(store.doc(1))
        // A stop already checked out cannot be checked in again in the same trip.
        assertEquals("Esta parada já foi atendida nesta viagem.", refusal { outbox.checkInStop(store.doc(1), null) })
        // A document finished by an older app version, without a visit.
        store.db.execSQL("UPDATE deliveries SET finished=1 WHERE remote_id=3")
        assertEquals("Há documentos já informados nesta parada.", refusal { outbox.checkInStop(store.doc(3), null) })
        // None of the refusals left rows behind: trip-1 holds only stop "a"'s three operations and
        // a single visit.
        assertEquals(listOf("visit_start", "result", "visit_end"), outbox.entries("trip-1").map { it.getString("kind") })
        assertEquals(1, store.rows("SELECT 1 FROM stop_visits").size)
    }

    @Test fun checkInStoresAnOpenVisitWithTheFrozenRevisionAndAUsableLocation() {
        val store = TestSupport.startedTrip(doc(1, "a"), doc(2, "a"))
        TestSupport.startedTrip(doc(3, "b"), id = "trip-2")
        TestSupport.startedTrip(doc(4, "c", JSONObject().put("check_in", "optional")), id = "trip-3")
        // The trip row now says revision 7, yet the payload below must still carry 2, so the
        // check-in does not take the trip's current revision.
        store.saveTrip(JSONObject().put("id", "trip-1").put("state", "in_progress").put("revision", 7))
        val outbox = Outbox(context, store)
        // The check-in is made through document 2, but the visit and its row point to document 1,
        // the anchor of stop "a".
        outbox.checkInStop(store.doc(2), fix(8f))
        // A fix with 500 m accuracy is left out of the payload, while the 8 m one is kept.
        outbox.checkInStop(store.doc(3), fix(500f))
        // Trip-3's rules make check-in optional, so the automatic check-in is allowed; it is
        // marked automatic and carries no location even with a good fix.
        outbox.checkInStop(store.doc(4), fix(8f), automatic = true)

        val visit = store.rows("SELECT * FROM stop_visits WHERE trip_id='trip-1'").single()
        val row = outbox.entries("trip-1").single()
        assertEquals(listOf("open", "1", row.getString("operation_id")), listOf("state", "anchor_delivery_id", "checkin_operation").map(visit::getString))
        assertEquals(listOf("visit_start", 1L), listOf(row.getString("kind"), row.getLong("delivery_id")))
        val payload = JSONObject(row.getString("payload"))
        assertEquals(JSONObject(visit.getString("checkin_payload")).toString(), payload.toString())
        assertEquals(2, payload.getInt("expected_revision"))
        assertEquals(listOf(-22.9, -47.06, 8.0), payload.getJSONObject("location").let { l -> listOf("latitude", "longitude", "accuracy_meters").map(l::getDouble) })
        assertFalse(payload.has("automatic"))
        assertFalse(JSONObject(outbox.entries("trip-2").single().getString("payload")).has("location"))
        val automatic = JSONObject(outbox.entries("trip-3").single().getString("payload"))
        assertTrue(automatic.getBoolean("automatic") && !automatic.has("location"))
    }

    @Test fun checkOutIsRefusedWithoutAnOpenVisitOrWithADocumentWithoutResult() {
        val store = TestSupport.startedTrip(doc(1, "a"), doc(2, "a"))
        val outbox = Outbox(context, store)
        assertEquals("Faça check-in nesta parada antes de continuar.", refusal { outbox.enqueueStop(store.doc(1)) })
        outbox.checkInStop(store.doc(1), null)
        cancel(store, 1)
        // Under default rules an automatic check-out is refused.
        assertEquals("O ERP exige checkout nesta parada.", refusal { outbox.enqueueStop(store.doc(1), automatic = true) })
        // Document 2 at the same stop has no result yet.
        assertEquals("Preencha: resultado do documento.", refusal { outbox.enqueueStop(store.doc(1)) })
        // Nothing of the refused check-out is kept: document 1's result neither.
        assertEquals(listOf("visit_start"), outbox.entries("trip-1").map { it.getString("kind") })
        // The visit stays open and document 1 stays unfinished.
        assertEquals(listOf("open", "0"), listOf(store.helper.openVisit("trip-1")!!.getString("state"),
            store.helper.recordsForStop(store.doc(1)).first().getString("finished")))
    }

    @Test fun resultsLeaveOutHiddenFields() {
        val store = TestSupport.startedTrip(
            doc(1, "a", fields("receiver_document" to "hidden", "receiver_photo" to "hidden", "executed_observations" to "hidden")),
            doc(2, "a", fields("non_executed_reason" to "hidden", "non_executed_photo" to "hidden")),
            doc(3, "a", fields("canceled_observations" to "hidden")),
            doc(4, "a"))
        val outbox = Outbox(context, store)
        outbox.checkInStop(store.doc(1), null)
        store.helper.saveReceiver(store.doc(1), JSONObject().put("name", "Ana").put("cpf", "123").put("relationship", "Gerente").put("photo_path", file("r").path).toString())
        store.helper.saveExecuted(1, JSONObject().put("photo_path", file("e1").path).put("observations", "Frágil"))
        store.helper.saveNonExecuted(2, JSONObject().put("reason", "Fechado").put("observations", "Volto amanhã").put("photo_path", file("n2").path))
        store.helper.saveCanceled(3, JSONObject().put("reason_canceled", "Recusado").put("observations", "Avariado"))
        store.helper.saveExecuted(4, JSONObject().put("photo_path", file("e4").path).put("observations", "Ok"))
        outbox.enqueueStop(store.doc(1))

        val results = payloads(store, "result")
        // Document 1 hides the receiver's document and photo, so only name and relationship
        // remain.
        assertEquals("""{"name":"Ana","relationship":"Gerente"}""", results.getValue(1).getJSONObject("receiver").toString())
        // With observations hidden, only the photo reference remains.
        assertEquals(setOf("_photo_client_id"), keys(results.getValue(1).getJSONObject("executed")))
        assertEquals("""{"observations":"Volto amanhã"}""", results.getValue(2).getJSONObject("non_executed").toString())
        // Canceled observations are hidden, leaving only the reason.
        assertEquals("""{"reason_canceled":"Recusado"}""", results.getValue(3).getJSONObject("canceled").toString())
        // A canceled document's result has no receiver at all.
        assertEquals(setOf("operation_id", "expected_revision", "occurred_at", "canceled"), keys(results.getValue(3)))
        val receiver = results.getValue(4).getJSONObject("receiver")
        // Without rules the cpf is sent as "document".
        assertEquals(listOf("Ana", "123", "Gerente"), listOf("name", "document", "relationship").map(receiver::getString))
        assertEquals(setOf("observations", "_photo_client_id"), keys(results.getValue(4).getJSONObject("executed")))
        // n2 is hidden for document 2 and never registered. r is kept because document 4 shows it.
        assertEquals(setOf("r", "e1", "e4"), store.rows("SELECT path FROM photos").map { File(it.getString("path")).name }.toSet())
    }

    @Test fun proofPhotosAreRegisteredOnceAndInlineOnesMovedToFiles() {
        val store = TestSupport.startedTrip(doc(1, "a"), doc(2, "a"), doc(3, "a", JSONObject().put("additional_photos", JSONObject().put("mode", "hidden"))))
        val outbox = Outbox(context, store)
        outbox.checkInStop(store.doc(1), null)
        store.helper.saveReceiver(store.doc(1), JSONObject().put("name", "Ana").put("cpf", "123").put("relationship", "Gerente").put("photo_path", file("r").path).toString())
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // An older-style proof with the photo inline as Base64.
        store.helper.saveExecuted(1, JSONObject().put("photo", Base64.encodeToString(png, Base64.NO_WRAP)))
        store.helper.saveExecuted(2, JSONObject().put("photo_path", file("e2").path))
        store.helper.saveExecuted(3, JSONObject().put("photo_path", file("e3").path))
        listOf("x1", "x2").forEach { store.helper.saveAdditionalPhoto(2, file(it)) }
        store.helper.saveAdditionalPhoto(3, file("x3"))
        outbox.enqueueStop(store.doc(1))

        val results = payloads(store, "result")
        val photos = store.rows("SELECT * FROM photos ORDER BY rowid")
        fun client(delivery: Long, kind: String) = photos.filter { it.getLong("delivery_id") == delivery && it.getString("kind") == kind }.map { it.getString("client_id") }
        // All three documents point to the single receiver photo.
        assertEquals(setOf(client(1, "receiver").single()), (1L..3L).map { results.getValue(it).getJSONObject("receiver").getString("_photo_client_id") }.toSet())
        assertEquals(client(2, "additional"), results.getValue(2).getJSONArray("additional_photos").let { a -> List(a.length()) { a.getJSONObject(it).getString("_photo_client_id") } })
        // Document 3's rules hide additional photos, so x3 is left out of its result.
        assertFalse(results.getValue(3).has("additional_photos"))
        // The legacy inline photo now lives in a file, in the document's column and in photos.
        val executed = JSONObject(store.helper.getExecuted(1))
        val migrated = File(executed.getString("photo_path"))
        // The inline photo was written to filesDir/proofs, and the key holding it was removed.
        assertTrue(!executed.has("photo") && migrated.isFile && migrated.parentFile == File(context.filesDir, "proofs"))
        val proof = photos.single { it.getString("client_id") == client(1, "executed").single() }
        // The photos row records the new file and its hash.
        assertEquals(listOf(migrated.path, ProofFiles.hash(migrated)), listOf(proof.getString("path"), proof.getString("sha256")))
        assertEquals(proof.getString("client_id"), results.getValue(1).getJSONObject("executed").getString("_photo_client_id"))
        assertEquals(7, photos.size)
    }

    @Test fun arrivalGoesWithTheResultOnlyWhenRecorded() {
        val store = TestSupport.startedTrip(doc(1, "a"), doc(2, "b"))
        val outbox = Outbox(context, store)
        outbox.checkInStop(store.doc(1), null)
        store.helper.saveGeoLocation(store.doc(1), -22.9, -47.06, "02/01/2025", "10:30", "Portão", 7.5f, "2025-01-02T10:30:00.000Z")
        cancel(store, 1)
        outbox.enqueueStop(store.doc(1))
        outbox.checkInStop(store.doc(2), null)
        // With no coordinates the result still carries arrival date and time, but none of the GPS
        // keys.
        store.helper.saveGeoLocation(store.doc(2), null, null, "02/01/2025", "11:00", "", null, null)
        cancel(store, 2)
        outbox.enqueueStop(store.doc(2))

        val results = payloads(store, "result")
        val gps = results.getValue(1)
        assertEquals(listOf("02/01/2025", "10:30", "Portão", "-22.9", "-47.06", "2025-01-02T10:30:00.000Z"),
            listOf("arrival_date", "arrival_time", "geo_observations", "latitude", "longitude", "geo_recorded_at").map { gps.get(it) })
        // 7.5 is exact as a float, so it comes back as exactly 7.5.
        assertEquals(7.5, gps.getDouble("geo_accuracy_meters"), 0.0)
        val noGps = results.getValue(2)
        assertEquals("11:00", noGps.getString("arrival_time"))
        assertFalse(listOf("latitude", "longitude", "geo_accuracy_meters", "geo_recorded_at").any(noGps::has))
    }

    @Test fun finishIsRefusedUntilEveryStopIsDoneAndQueuedOnce() {
        val store = TestSupport.startedTrip(doc(1, "a"), doc(2, "b"))
        TestSupport.startedTrip(doc(9, "z"), id = "trip-2")
        preparing(store, "trip-2")
        val outbox = Outbox(context, store)
        assertEquals("Viagem não está em andamento.", refusal { outbox.finish("trip-2") })
        outbox.checkInStop(store.doc(1), null)
        // A trip cannot be finished while a visit is open.
        assertEquals("Faça checkout da parada antes de encerrar a viagem.", refusal { outbox.finish("trip-1") })
        cancel(store, 1)
        outbox.enqueueStop(store.doc(1))
        // Document 2 has no result yet.
        assertEquals("Finalize ou cancele todos os documentos antes de encerrar a viagem.", refusal { outbox.finish("trip-1") })
        outbox.checkInStop(store.doc(2), null)
        cancel(store, 2)
        outbox.enqueueStop(store.doc(2))
        outbox.finish("trip-1")
        outbox.finish("trip-1")
        // Finishing a second time does not queue another finish.
        assertEquals(1, outbox.entries("trip-1").count { it.getString("kind") == "finish" })
    }

    @Test fun retryTransientRequeuesOnlyValidationErrorsWithABoundedAccuracy() {
        val store = TestSupport.startedTrip(doc(1, "a"))
        // Writes outbox rows directly, each due at 99_000.
        fun row(id: Long, state: String, error: String, accuracy: Any) = store.db.execSQL(
            "INSERT INTO outbox(operation_id,trip_id,delivery_id,kind,payload,wire_payload,state,error,next_attempt) VALUES(?,?,?,?,?,?,?,?,?)",
            arrayOf("op$id", "trip-1", id, "result", JSONObject().put("geo_accuracy_meters", accuracy).toString(), "{}", state, error, 99_000))
        // " 12.5 " parses to 12.5 after trimming, so this row is requeued. "NaN" and 150 km are
        // not accepted as accuracies, and REVISION_CONFLICT is not a validation error.
        row(1, "attention", "VALIDATION_ERROR", " 12.5 ")
        row(2, "attention", "VALIDATION_ERROR", "NaN")
        row(3, "attention", "VALIDATION_ERROR", 150_000)
        row(4, "attention", "REVISION_CONFLICT", 10)
        row(5, "retry", "NETWORK_UNAVAILABLE", 10)
        Outbox(context, store).retryTransient()

        val rows = store.rows("SELECT * FROM outbox ORDER BY rowid")
        assertEquals(listOf("pending", "attention", "attention", "attention", "retry"), rows.map { it.getString("state") })
        // The requeued row and the retry row become due at once (0); the retry row keeps its
        // state.
        assertEquals(listOf(0L, 99_000L, 99_000L, 99_000L, 0L), rows.map { it.getLong("next_attempt") })
        assertEquals(12.5, JSONObject(rows[0].getString("payload")).get("geo_accuracy_meters"))
        // Requeueing clears the cached wire_payload and the error, while rows left alone keep
        // theirs.
        assertTrue(rows[0].isNull("wire_payload") && rows[0].isNull("error"))
        assertEquals("{}", rows[1].getString("wire_payload"))
    }
}
