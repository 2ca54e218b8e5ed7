/*
 * Exercises the local trip database under Robolectric: each test builds a trip through
 * TestSupport, moves it through Outbox check-in, result saving and stop enqueueing, and reads the
 * state back through the helper or raw SQL rows. The tests pin down when a document is editable:
 * its trip must be in progress, its stop checked in, and no result for it queued yet. They also
 * cover the additional-photo size and count limits, upgrading a version-2 database file in place,
 * the visit state each stop shows in the stop list, and when a new stop order is applied.
 */
package com.example.entregaoracullos10

import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.DatabaseHelper

@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {
    /**
     * A getter rather than a stored value, so the context is looked up again on every use.
     */
    private val context get() = TestSupport.context
    /**
     * Builds a document whose number is N followed by the id and whose stop name is Loja followed
     * by the stop; documents given the same stop string share a stop, as the five documents
     * forming four stops below show.
     */
    private fun doc(id: Long, stop: String) = TestSupport.document(id, "N$id", stop, "Loja $stop")
    /**
     * Returns the message of whatever the block throws, or null when it completes, so a refusal
     * can be compared as text.
     */
    private fun failure(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message

    /** Checks in at the stop of [stop], cancels its documents and checks out. */
    private fun cancelStop(store: TripStore, stop: JSONObject) {
        // The order matters: documents accept results only after check-in, and enqueueing the stop
        // once they are all canceled queues their results, after which they can no longer be
        // edited.
        val outbox = Outbox(context, store)
        outbox.checkInStop(stop, null)
        store.helper.documentsForStop(stop).forEach { store.helper.saveCanceled(it.getLong("id"), JSONObject().put("reason_canceled", "Loja fechada")) }
        outbox.enqueueStop(stop)
    }

    /**
     * Trip-2 is still preparing, so its document 12 gets the start-trip message; document 11 of
     * the started trip is refused until its stop is checked in, accepted while the visit is open,
     * and refused again once its result is queued.
     */
    @Test fun requireEditableNeedsAnOpenVisitOfATripInProgressAndNoQueuedResult() {
        val store = TestSupport.startedTrip(doc(11, "s1"))
        val preparing = JSONObject().put("id", "trip-2").put("state", "preparing").put("revision", 1)
        store.saveTrip(preparing)
        // The reconcile payload carries trip-2 and its one delivery, so document 12 exists locally
        // while its trip was never started.
        store.reconcile(JSONObject().put("complete", true).put("data", preparing).put("deliveries", JSONArray().put(doc(12, "s2"))))
        val helper = store.helper
        assertEquals("Inicie a viagem online antes de registrar o atendimento. Comprovantes antigos foram preservados.", failure { helper.requireEditable(12) })
        assertEquals("Faça check-in na parada antes de informar documentos.", failure { helper.requireEditable(11) })
        val stop = store.documents("trip-1").single()
        Outbox(context, store).checkInStop(stop, null)
        helper.requireEditable(11)
        helper.saveCanceled(11, JSONObject().put("reason_canceled", "Loja fechada"))
        Outbox(context, store).enqueueStop(stop)
        assertEquals("Documento já finalizado localmente. Consulte a fila de sincronização.", failure { helper.requireEditable(11) })
    }

    /**
     * The 5 MiB limit is inclusive: 5_242_880 bytes (5 × 1024 × 1024) is accepted, while 5_242_881
     * bytes and an empty file both get the size message.
     */
    @Test fun additionalPhotosTakeTwoNonEmptyFilesOfAtMost5MiB() {
        val store = TestSupport.startedTrip(doc(21, "s1"))
        Outbox(context, store).checkInStop(store.documents("trip-1").single(), null)
        val dir = File(context.filesDir, "proofs").apply { mkdirs() }
        // setLength gives the file exactly the requested size without writing content, so only the
        // size is under test.
        fun photo(name: String, size: Long) = File(dir, name).apply { RandomAccessFile(this, "rw").use { it.setLength(size) } }
        val helper = store.helper
        val tooBig = "A foto adicional deve ter até 5 MiB."
        assertEquals(tooBig, failure { helper.saveAdditionalPhoto(21, photo("empty.jpg", 0)) })
        assertEquals(tooBig, failure { helper.saveAdditionalPhoto(21, photo("big.jpg", 5_242_881)) })
        val first = photo("a.jpg", 10)
        val second = photo("b.jpg", 5_242_880)
        helper.saveAdditionalPhoto(21, first)
        // Saving the same file a second time adds no entry, as the final list of two shows.
        helper.saveAdditionalPhoto(21, first)
        helper.saveAdditionalPhoto(21, second)
        // Adding a stored path again is a no-op even at the limit; a third photo is refused.
        helper.saveAdditionalPhoto(21, first)
        assertEquals("Cada documento aceita até duas fotos adicionais.", failure { helper.saveAdditionalPhoto(21, photo("c.jpg", 10)) })
        // The list keeps the order in which each file was first saved.
        assertEquals(listOf(first, second), helper.additionalPhotos(21))
    }

    /** A version-2 database (deliveries only, no identity or trip columns) is upgraded in place. */
    @Test fun upgradesAVersion2DatabaseInPlace() {
        val legacy = doc(31, "s1")
        val proof = """{"photo":"AAAA","observations":"entregue"}"""
        // getDatabasePath only names the file, so its parent folder is created before
        // openOrCreateDatabase makes it.
        val file = context.getDatabasePath("legacy.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE deliveries (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT, company TEXT, branch TEXT, " +
                "identification_series TEXT, identification_number TEXT, geo_latitude REAL, geo_longitude REAL, geo_date TEXT, " +
                "geo_hour TEXT, geo_obs TEXT, finished INTEGER DEFAULT 0, canceled TEXT, non_executed TEXT, executed TEXT, receiver TEXT)")
            // The first row holds a readable document and an executed proof that must survive the
            // upgrade unchanged.
            db.execSQL("INSERT INTO deliveries (data, executed) VALUES (?, ?)", arrayOf(legacy.toString(), proof))
            // The second row's data is not JSON, which checks that one unparsable row does not
            // stop the others from being upgraded.
            db.execSQL("INSERT INTO deliveries (data) VALUES (?)", arrayOf("não é JSON"))
            // Version 2 is what the helper finds on open; afterward the database reports version
            // 5.
            db.version = 2
        }

        // Passing the file name points the helper at this legacy file rather than its default
        // database.
        val helper = DatabaseHelper(context, "legacy.db")
        val store = TripStore(helper)
        val rows = store.rows("SELECT remote_id,stop_key,company,branch,identification_series,identification_number,trip_id,route_order,executed FROM deliveries ORDER BY id")
        // Identity columns are filled from the stored JSON: remote_id is the id as text, the
        // number comes from the document, trip_id stays NULL because the legacy data has none, and
        // route_order gets the largest Int. The object is built in the SELECT's column order
        // because the comparison is of strings.
        val expected = JSONObject().put("remote_id", "31").put("stop_key", DeliveryIdentity.stopKey(legacy)).put("company", "1").put("branch", "1")
            .put("identification_series", "1").put("identification_number", "N31").put("trip_id", JSONObject.NULL)
            .put("route_order", Int.MAX_VALUE).put("executed", proof)
        assertEquals(expected.toString(), rows[0].toString())
        // A row that cannot be read keeps NULL identity columns instead of aborting the upgrade.
        assertEquals(listOf(true, true), listOf(rows[1].isNull("remote_id"), rows[1].isNull("trip_id")))
        // All four newer tables must exist after the upgrade.
        assertEquals(listOf("outbox", "photos", "stop_visits", "trips"),
            store.rows("SELECT name FROM sqlite_master WHERE type='table' AND name IN ('trips','outbox','photos','stop_visits') ORDER BY name").map { it.getString("name") })
        assertEquals(5, helper.readableDatabase.version)
        // The legacy proof is listed as one with no trip and its document still resolves its stop.
        assertEquals(1, store.rows("SELECT 1 FROM deliveries WHERE trip_id IS NULL AND remote_id=?", "31").size)
        assertEquals(listOf(31L), helper.documentsForStop(legacy).map { it.getLong("id") })
    }

    /**
     * Five documents form four stops. Stop one is canceled, enqueued and then confirmed closed by
     * the server, giving done; stop two is only enqueued, giving sending; stop three is checked
     * in, giving current; stop four is untouched, giving waiting.
     */
    @Test fun stopListShowsEachStopsVisitState() {
        val store = TestSupport.startedTrip(doc(41, "s1"), doc(42, "s1"), doc(43, "s2"), doc(44, "s3"), doc(45, "s4"))
        store.select("trip-1")
        val stops = store.documents("trip-1").distinctBy(DeliveryIdentity::stopKey)
        cancelStop(store, stops[0])
        cancelStop(store, stops[1])
        // This document's stored data has no trip id; its row has.
        store.db.execSQL("UPDATE deliveries SET data=? WHERE remote_id='44'", arrayOf(stops[2].apply { remove("trip_id") }.toString()))
        Outbox(context, store).checkInStop(stops[2], null)
        // The server confirms the first stop's check-out.
        val trip = store.trip("trip-1")
        // The visit is matched through anchor_delivery_id 41, the first document of stop one; the
        // list still shows all four stops after this reconcile, even though its deliveries array
        // is empty.
        store.reconcile(JSONObject().put("complete", true).put("data", trip).put("deliveries", JSONArray())
            .put("visits", JSONArray().put(JSONObject().put("id", 1).put("anchor_delivery_id", 41).put("state", "closed"))))
        assertEquals(listOf("done", "sending", "current", "waiting"), store.helper.getUniqueRecipientData().map { it.getString("stop_state") })
    }

    /**
     * While the trip is in progress the reversed order is ignored and the ids stay 51, 52; once
     * the trip's state is closed, the same call reorders them to 52, 51.
     */
    @Test fun sortDatabaseByDestinationsLeavesAFixedTripsOrder() {
        val store = TestSupport.startedTrip(doc(51, "s1"), doc(52, "s2"))
        store.select("trip-1")
        val reversed = store.documents("trip-1").map(DeliveryIdentity::stopKey).reversed()
        store.helper.sortDatabaseByDestinations(reversed)
        assertEquals(listOf(51L, 52L), store.documents("trip-1").map { it.getLong("id") })
        store.saveTrip(store.trip("trip-1").put("state", "closed"))
        store.helper.sortDatabaseByDestinations(reversed)
        assertEquals(listOf(52L, 51L), store.documents("trip-1").map { it.getLong("id") })
    }
}
