/*
 * Tests OutboxSync, which sends the operations queued by Outbox through a MobileTransport, with
 * the clock injected so that back-off can be driven. The fake records every path and body. A test
 * can override the reply for any path through answer; otherwise the fake builds a reply from the
 * last path segment and hands out photo ids for batch uploads. Tests queue visits through Outbox,
 * run sync and compare the paths sent and the outbox rows. They cover ordering per trip, blocking
 * behind failed operations, error classes with exponential back-off, parking on login, and batched
 * photo uploads.
 */
package com.example.entregaoracullos10

import java.io.File
import java.io.IOException
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OutboxSyncTest {
    private val context = TestSupport.context
    /**
     * OutboxSync reads this through the lambda in sync(), so advancing it makes retries due
     * without waiting.
     */
    private var clock = 1_000_000L
    private val calls = mutableListOf<Pair<String, JSONObject?>>()
    /** The answer of a path the test makes fail or answer oddly; null answers as the server would. */
    private var answer: (String) -> JSONObject? = { null }
    /** Photo id given by the fake server to each client_id. */
    private val issued = mutableMapOf<String, String>()
    private val api = object : MobileTransport {
        override fun request(method: String, path: String, body: JSONObject?): JSONObject {
            calls += path to body
            // A non-null answer replaces the default reply. An answer that throws stands for a
            // network or server failure.
            answer(path)?.let { return it }
            // For "/trips/t1/documents/1/result" the parts are "", "trips", "t1", "documents",
            // "1", "result", so part[2] is the trip and part[4] the stop or document id.
            val part = path.split("/")
            return JSONObject().put("data", when (part.last()) {
                "check-in" -> JSONObject().put("state", "open")
                "check-out", "finish" -> JSONObject().put("id", part[2]).put("state", "closed").put("revision", 3)
                "result" -> JSONObject().put("id", part[4].toLong()).put("finished", true)
                // Reservations come back in reverse order, so they must be matched by client_id.
                else -> JSONArray(batch(body).reversed().map { photo ->
                    val client = photo.getString("client_id")
                    // Ids run ph0, ph1, … from the map's size, so each client_id gets a distinct
                    // id, and issued lets assertions map it back.
                    JSONObject().put("client_id", client).put("id", "ph${issued.size}".also { issued[client] = it }).put("state", "uploaded")
                })
            })
        }
    }

    private fun batch(body: JSONObject?) = body!!.getJSONArray("photos").let { a -> List(a.length()) { a.getJSONObject(it) } }
    private fun doc(id: Long, stop: String) = TestSupport.document(id, "$id", stop, stop)
    /** Trips in progress named [ids], each with one stop of one document numbered from 1. */
    private fun trips(vararg ids: String) = ids.mapIndexed { i, id -> TestSupport.startedTrip(doc(i + 1L, id), id = id) }.first()
    private fun TripStore.doc(id: Long) = rows("SELECT data FROM deliveries WHERE remote_id=?", "$id").single().let { JSONObject(it.getString("data")) }
    private fun TripStore.row(trip: String, kind: String) = rows("SELECT * FROM outbox WHERE trip_id=? AND kind=?", trip, kind).single()
    /**
     * The tests expect true while some operation still waits for a retry, and false once none
     * does.
     */
    private fun sync(store: TripStore) = OutboxSync(store, api) { clock }.run()
    /**
     * Clears what it returns, so each assertion sees only the calls since the previous one.
     */
    private fun paths() = calls.map { it.first }.also { calls.clear() }
    private fun cancel(store: TripStore, id: Long) = store.helper.saveCanceled(id, JSONObject().put("reason_canceled", "Recusado"))
    /** Check-in, cancellation and check-out of the stop of document [id]. */
    private fun Outbox.visit(id: Long) {
        checkInStop(store.doc(id), null); cancel(store, id); enqueueStop(store.doc(id))
    }

    @Test fun aTripWaitsBehindAnOperationNotYetDueWhileOtherTripsGoOn() {
        val store = TestSupport.startedTrip(doc(1, "a"), doc(2, "b"), id = "t1")
        TestSupport.startedTrip(doc(3, "c"), id = "t2")
        val outbox = Outbox(context, store)
        outbox.visit(1)
        outbox.checkInStop(store.doc(2), null)
        outbox.checkInStop(store.doc(3), null)
        // Stop 1's check-out fails offline. Trip t2's check-in still goes out after it, while stop
        // 2's check-in on t1 is held behind the failed check-out.
        answer = { if (it == "/trips/t1/stops/1/check-out") throw IOException("offline") else null }
        assertTrue(sync(store))
        assertEquals(listOf("/trips/t1/stops/1/check-in", "/trips/t1/documents/1/result", "/trips/t1/stops/1/check-out", "/trips/t2/stops/3/check-in"), paths())
        // The first failure waits 30 s: attempts becomes 1 and next_attempt is clock + 30_000.
        assertEquals(listOf("retry", 1L, clock + 30_000, "NETWORK_UNAVAILABLE"), store.row("t1", "visit_end").let { r -> listOf("state", "attempts", "next_attempt", "error").map(r::get) })

        cancel(store, 3)
        outbox.enqueueStop(store.doc(3))
        answer = { null }
        // At 29_999 ms t1's check-out is not yet due, so only t2's new operations go; one more
        // millisecond makes it due.
        clock += 29_999
        assertTrue(sync(store))
        assertEquals(listOf("/trips/t2/documents/3/result", "/trips/t2/stops/3/check-out"), paths())
        clock += 1
        assertFalse(sync(store))
        assertEquals(listOf("/trips/t1/stops/1/check-out", "/trips/t1/stops/2/check-in"), paths())
    }

    @Test fun resultsWaitForTheCheckInCheckOutsForTheResultsAndFinishForEverything() {
        val store = trips("t1", "t2", "t3")
        val outbox = Outbox(context, store)
        (1L..3L).forEach { outbox.visit(it); outbox.finish("t$it") }
        // Trip t1 fails at check-in, t2 at its result and t3 at check-out, all with codes that
        // need attention.
        answer = {
            when (it) {
                "/trips/t1/stops/1/check-in", "/trips/t3/stops/3/check-out" -> throw ApiFailure(409, "VISIT_CONFLICT")
                "/trips/t2/documents/2/result" -> throw ApiFailure(422, "VALIDATION_ERROR")
                else -> null
            }
        }
        sync(store)
        // Trip t1 stops at its check-in. Trip t2 never sends its check-out, and t3 sends all
        // three, failing last. No finish is sent.
        assertEquals(listOf("/trips/t1/stops/1/check-in", "/trips/t2/stops/2/check-in", "/trips/t2/documents/2/result",
            "/trips/t3/stops/3/check-in", "/trips/t3/documents/3/result", "/trips/t3/stops/3/check-out"), paths())
        // The failed operations need attention; what depends on them is not sent, however late.
        answer = { null }
        // A full day later still nothing is sent.
        clock += 86_400_000
        assertFalse(sync(store))
        assertEquals(emptyList<String>(), paths())
    }

    @Test fun eachAnswerLeadsToItsStateWithBackOffAndALoginParksEverything() {
        // Each key is a trip; a key "sNNN" makes the fake answer with status NNN. Rejected
        // requests (400, 404, 409) and bad replies need attention; 408, 425, 429, 5xx, I/O errors
        // and PHOTO_PUT_FAILED retry, the last despite its 401.
        val expected = linkedMapOf(
            "s400" to "attention E400", "s404" to "attention E404", "s409" to "attention E409",
            "s408" to "retry E408", "s425" to "retry E425", "s429" to "retry E429", "s500" to "retry E500", "s503" to "retry E503",
            "io" to "retry NETWORK_UNAVAILABLE", "photo" to "retry PHOTO_PUT_FAILED",
            "shape" to "attention LOCAL_PROOF_OR_RESPONSE_INVALID", "json" to "attention LOCAL_PROOF_OR_RESPONSE_INVALID")
        // Trips s401 and late get no operation until later, so the first sync leaves them alone.
        val store = trips(*expected.keys.toTypedArray(), "s401", "late")
        val outbox = Outbox(context, store)
        // Documents 1 to 12 belong to the expected trips in order; 13 is s401's and 14 is late's.
        expected.keys.forEachIndexed { i, _ -> outbox.checkInStop(store.doc(i + 1L), null) }
        answer = { path ->
            when (val trip = path.split("/")[2]) {
                "io" -> throw IOException("offline")
                "photo" -> throw ApiFailure(401, "PHOTO_PUT_FAILED")
                "shape" -> JSONObject().put("data", JSONObject().put("state", "closed"))
                "json" -> JSONObject()
                "late" -> null
                else -> throw ApiFailure(trip.drop(1).toInt(), "E${trip.drop(1)}")
            }
        }
        fun states() = store.rows("SELECT trip_id,state,error FROM outbox ORDER BY rowid").associate { it.getString("trip_id") to "${it.getString("state")} ${it.getString("error")}" }
        assertTrue(sync(store))
        assertEquals(expected, states())
        // After the first sync every row shows the same next_attempt, clock + 30 s.
        assertEquals(listOf(clock + 30_000), store.rows("SELECT DISTINCT next_attempt FROM outbox").map { it.getLong("next_attempt") })

        // Each round moves the clock to s503's due time, lets it fail again, and records the wait
        // in seconds.
        val delays = (1..12).map {
            val due = store.row("s503", "visit_start").getLong("next_attempt")
            (due - clock).also { clock = due; sync(store) } / 1000
        }
        // The wait doubles from 30 s (30 · 2^9 = 15360 on the tenth failure) until 30720 would
        // exceed the cap of 21600 s.
        assertEquals(listOf(30L, 60, 120, 240, 480, 960, 1920, 3840, 7680, 15360, 21600, 21600), delays)

        outbox.checkInStop(store.doc(13), null)
        outbox.checkInStop(store.doc(14), null)
        calls.clear()
        sync(store)
        // Only s401's check-in goes out. Its 401 parks every waiting row, including late's unsent
        // check-in, while rows needing attention keep their state.
        assertEquals(listOf("/trips/s401/stops/13/check-in"), paths())
        val parked = expected.mapValues { (_, state) -> if (state.startsWith("retry")) "needs_login LOGIN_REQUIRED" else state } +
            mapOf("s401" to "needs_login E401", "late" to "needs_login LOGIN_REQUIRED")
        assertEquals(parked, states())
    }

    @Test fun photosAreUploadedOnceInBatchesOfThreeAndTheSentBodyIsReused() {
        // Documents 1 and 2 share stop "a" on t1; document 3 is alone on t2.
        val store = TestSupport.startedTrip(doc(1, "a"), doc(2, "a"), id = "t1")
        TestSupport.startedTrip(doc(3, "b"), id = "t2")
        val outbox = Outbox(context, store)
        val files = listOf("r", "e1", "x1", "x2", "e2", "r3", "e3").associateWith { File(context.filesDir, it).apply { writeText("photo $it") } }
        fun visit(stop: Long, receiver: String, vararg executed: Pair<Long, String>, extra: () -> Unit = {}) {
            outbox.checkInStop(store.doc(stop), null)
            store.helper.saveReceiver(store.doc(stop), JSONObject().put("name", "Ana").put("cpf", "123").put("relationship", "Gerente")
                .put("photo_path", files.getValue(receiver).path).toString())
            executed.forEach { (id, photo) -> store.helper.saveExecuted(id, JSONObject().put("photo_path", files.getValue(photo).path)) }
            extra()
            outbox.enqueueStop(store.doc(stop))
        }
        // Stop 1 has one receiver photo for both documents, an executed photo for each, and two
        // additional photos on document 1.
        visit(1, "r", 1L to "e1", 2L to "e2") { listOf("x1", "x2").forEach { store.helper.saveAdditionalPhoto(1, files.getValue(it)) } }
        visit(3, "r3", 3L to "e3")
        // The new text has the same length but different bytes, so the queued proof no longer
        // matches its recorded hash.
        files.getValue("e3").writeText("photo XX")
        val client = store.rows("SELECT client_id,path FROM photos").associate { File(it.getString("path")).name to it.getString("client_id") }
        val name = client.entries.associate { (k, v) -> v to k }
        var offline = true
        // Document 1's first result fails once, offline, after its photos have been uploaded.
        answer = { if (it == "/trips/t1/documents/1/result" && offline) { offline = false; throw IOException("offline") } else null }
        sync(store)

        val first = calls.toList()
        // Document 1's four photos go in batches of three and one. When its result fails t1 stops,
        // and t2's result is not sent because its proof was altered.
        assertEquals(listOf("/trips/t1/stops/1/check-in", "/trips/t1/photos/batch", "/trips/t1/photos/batch", "/trips/t1/documents/1/result",
            "/trips/t2/stops/3/check-in"), paths())
        val batches = first.filter { it.first.endsWith("/batch") }.map { batch(it.second) }
        assertEquals(listOf(listOf("r", "e1", "x1"), listOf("x2")), batches.map { b -> b.map { name[it.getString("client_id")] } })
        batches.flatten().forEach { photo ->
            val file = files.getValue(name.getValue(photo.getString("client_id")))
            // Each uploaded photo carries its bytes in Base64 with the file's size and SHA-256,
            // and these must match the file on disk.
            assertArrayEquals(file.readBytes(), Base64.getDecoder().decode(photo.getString("photo_base64")))
            assertEquals(listOf(file.length(), ProofFiles.hash(file)), listOf(photo.getLong("size_bytes"), photo.getString("sha256")))
        }
        fun id(photo: String) = issued.getValue(client.getValue(photo))
        val body = first.single { it.first.endsWith("/1/result") }.second!!
        // The sent body carries server photo ids under photo_id and additional_photo_ids, and no
        // local client ids.
        assertEquals(listOf(id("r"), id("e1")), listOf("receiver", "executed").map { body.getJSONObject(it).getString("photo_id") })
        assertEquals(JSONArray(listOf(id("x1"), id("x2"))).toString(), body.getJSONArray("additional_photo_ids").toString())
        assertFalse(body.has("additional_photos") || body.toString().contains("_photo_client_id"))
        // The altered proof is not sent.
        assertEquals("attention LOCAL_PROOF_OR_RESPONSE_INVALID", store.row("t2", "result").let { "${it.getString("state")} ${it.getString("error")}" })

        // Once the 30 s back-off has passed, the failed result is due again.
        clock += 30_000
        sync(store)
        assertEquals(listOf("/trips/t1/documents/1/result", "/trips/t1/photos/batch", "/trips/t1/documents/2/result", "/trips/t1/stops/1/check-out"),
            calls.map { it.first })
        // The retry resends the first body unchanged, and only e2 is uploaded; document 2's
        // receiver reuses the id already issued for r.
        assertEquals(body.toString(), calls[0].second.toString())
        assertEquals(listOf(client["e2"]), batch(calls[1].second).map { it.getString("client_id") })
        assertEquals(id("r"), calls[2].second!!.getJSONObject("receiver").getString("photo_id"))
    }
}
