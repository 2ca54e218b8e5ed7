/*
 * Robolectric tests of TripStore, which keeps trips, their documents and their visits in a
 * DatabaseHelper database. The private helpers build server-shaped JSON: trip rows, snapshots of a
 * trip with its deliveries and visits, and manifest, which saves a trip and then reconciles a
 * snapshot of it. Each test drives the store through several steps and checks what it holds after
 * each one. The steps cover list refresh and selection, snapshot reconciliation, route order, and
 * the start and result revisions. Rejections are checked by the exact message that failure
 * captures.
 */
package com.example.entregaoracullos10

import android.location.Location
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.DatabaseHelper

@RunWith(RobolectricTestRunner::class)
class TripStoreTest {
    /**
     * The identification number is N followed by the id, so doc(41, "s1") carries N41; a later
     * check uses this to tell a kept document from one replaced by the server's copy.
     */
    private fun doc(id: Long, stop: String) = TestSupport.document(id, "N$id", stop, "Loja $stop")
    private fun trip(id: String, state: String, revision: Int = 1) =
        JSONObject().put("id", id).put("state", state).put("revision", revision).put("assembly_sequence", "1001")
    /**
     * Every snapshot is marked complete; a test that needs an incomplete one overrides the flag on
     * the result.
     */
    private fun snapshot(trip: JSONObject, vararg docs: JSONObject, visits: JSONArray = JSONArray()) =
        JSONObject().put("complete", true).put("data", trip).put("deliveries", JSONArray(docs.toList())).put("visits", visits)
    private fun TripStore.manifest(trip: JSONObject, vararg docs: JSONObject) { saveTrip(trip); reconcile(snapshot(trip, *docs)) }
    /**
     * Remote ids in the order the store returns documents; tests compare whole lists, so the order
     * is asserted as well.
     */
    private fun TripStore.ids(trip: String) = documents(trip).map { it.getLong("id") }
    /**
     * Gives the thrown message, or null when the block returns normally, so an assertEquals on a
     * message also fails when nothing was refused.
     */
    private fun failure(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message

    @Test fun refreshListRevokesOrHidesVanishedTripsAndSelectsTheTripInProgress() {
        val store = TestSupport.startedTrip(doc(11, "s1"), id = "busy")
        // Queues a check-in for busy's only document; this pending work is what the next
        // assertions expect to keep busy visible.
        Outbox(TestSupport.context, store).checkInStop(store.documents("busy").single(), null)
        store.manifest(trip("idle", "preparing"), doc(12, "s2"))
        store.manifest(trip("old", "closed"), doc(13, "s3"))
        // Selecting idle first lets the test see the selection move once idle disappears from the
        // list.
        store.select("idle")

        store.refreshList(JSONArray().put(trip("next", "preparing")))
        // The trip with a pending check-in stays visible for recovery; the idle one is hidden and
        // deselected, so the first trip of the list is selected; a closed trip is left as it is.
        assertEquals(listOf("next:preparing", "old:closed", "busy:revoked"), store.trips().map { it.getString("id") + ":" + it.getString("state") })
        assertTrue(store.trip("busy").getBoolean("local_recovery_required"))
        assertEquals("next", store.selectedId())

        // With a trip in_progress in the list, the selection moves to it even though next is still
        // present and selected.
        store.refreshList(JSONArray().put(trip("next", "preparing")).put(trip("run", "in_progress")))
        assertEquals("run", store.selectedId())
    }

    @Test fun reconcileRefusesIncompleteSnapshotsAndKeepsAStartedManifest() {
        val store = TestSupport.startedTrip(doc(21, "s1"))
        // The incomplete snapshot claims closed at revision 3; the following assertion shows the
        // local state stayed in_progress.
        assertEquals("Snapshot incompleto; dados locais preservados.",
            failure { store.reconcile(snapshot(trip("trip-1", "closed", 3), doc(22, "s2")).put("complete", false)) })
        assertEquals("in_progress", store.trip("trip-1").getString("state"))

        val visit = JSONObject().put("id", 9).put("anchor_delivery_id", 21).put("state", "closed")
        // The snapshot lists document 22 and a closed visit anchored at 21. The store keeps 21 as
        // the only document, takes revision 3, and records the visit's server state.
        store.reconcile(snapshot(trip("trip-1", "in_progress", 3), doc(22, "s2"), visits = JSONArray().put(visit)))
        assertEquals(listOf(21L), store.ids("trip-1"))
        assertEquals(3, store.trip("trip-1").getInt("revision"))
        assertEquals("closed", store.rows("SELECT server_state FROM stop_visits WHERE trip_id=?", "trip-1").single().getString("server_state"))

        // A visit the server still has open has no completion time.
        val open = JSONObject().put("id", 10).put("anchor_delivery_id", 23).put("state", "open").put("opened_at", "2025-05-12T13:00:00Z").put("completed_at", JSONObject.NULL)
        TestSupport.startedTrip(doc(23, "s3"), id = "trip-3").reconcile(snapshot(trip("trip-3", "in_progress", 3), doc(23, "s3"), visits = JSONArray().put(open)))
        // The row is read through store, although trip-3 was set up through another store, so both
        // must share one database.
        assertTrue(store.rows("SELECT checkout_at FROM stop_visits WHERE trip_id=?", "trip-3").single().isNull("checkout_at"))
    }

    @Test fun reconcileMovesOnlyReleasedDocumentsAndKeepsLocalWork() {
        // A store with no started trip, so only manifests in preparation take part.
        val store = TripStore(DatabaseHelper(TestSupport.context))
        store.manifest(trip("x", "preparing"), doc(31, "s1"))
        store.saveTrip(trip("y", "preparing"))
        // Document 31 still belongs to x locally, so reconciling y fails. The next lines show y
        // untouched: revision 1, manifest not complete, and 31 still under x.
        assertEquals("Documento pertence a outra viagem local.", failure { store.reconcile(snapshot(trip("y", "preparing", 2), doc(31, "s1"))) })
        assertEquals(1, store.trip("y").getInt("revision"))
        assertFalse(store.manifestComplete("y"))
        assertEquals(listOf(31L), store.ids("x"))

        // Once the server no longer lists x, x is removed locally and its document may move.
        store.refreshList(JSONArray().put(trip("y", "preparing")))
        store.reconcile(snapshot(trip("y", "preparing", 2), doc(31, "s1")))
        assertEquals(listOf(emptyList(), listOf(31L)), listOf(store.ids("x"), store.ids("y")))

        // A manifest still in preparation is replaced, except documents holding local work.
        store.manifest(trip("p", "preparing"), doc(41, "s1"), doc(42, "s2"), doc(43, "s3"))
        // A receiver on 41 and 42 is the local work; remote_id is compared as text.
        store.db.execSQL("UPDATE deliveries SET receiver=? WHERE remote_id IN ('41','42')", arrayOf("""{"name":"Ana"}"""))
        // Traced: 41 is kept as N41 and the server's changed number is ignored; 42 is kept though
        // absent; 43 has no local work and is dropped; 44 is added.
        store.reconcile(snapshot(trip("p", "preparing", 2), doc(41, "s1").put("identification_number", "novo"), doc(44, "s4")))
        assertEquals(listOf("41:N41", "42:N42", "44:N44"), store.documents("p").map { "${it.getLong("id")}:${it.getString("identification_number")}" })
    }

    @Test fun applyRouteOrderKeepsVisitedStopsInTheirSlots() {
        val store = TestSupport.startedTrip(doc(51, "a"), doc(52, "b"), doc(53, "c"), doc(54, "d"))
        // Index 1 is document 52, stop b, which gets a visit.
        Outbox(TestSupport.context, store).checkInStop(store.documents("trip-1")[1], null)
        // One stop with a single document whose delivery_sequence is S followed by its id.
        fun stop(id: Long) = JSONObject().put("documents", JSONArray().put(JSONObject().put("id", id).put("delivery_sequence", "S$id")))
        val order = JSONObject().put("data", JSONObject().put("trip_id", "trip-1").put("order_revision", 1)
            .put("stops", JSONArray().put(stop(54)).put(stop(52)).put(stop(51))))

        // The server order is d, b, a at order revision 1; c is absent. The call returns true
        // because it was applied.
        assertTrue(store.applyRouteOrder(order))
        // b has a visit and keeps its slot; the others follow the server, c goes last.
        assertEquals(listOf(54L, 52L, 51L, 53L), store.ids("trip-1"))
        // optString gives an empty text when the field is missing: the visited b and the unlisted
        // c get no sequence.
        assertEquals(listOf("S54", "", "S51", ""), store.documents("trip-1").map { it.optString("delivery_sequence") })

        // A server payload of the trip without applied_order_revision keeps the applied one.
        store.saveTrip(trip("trip-1", "in_progress", 3))
        // The same order revision is offered again and is refused.
        assertFalse(store.applyRouteOrder(order))
        // A newer revision flagged unchanged, listing only c, is refused too; the order stays as
        // before.
        order.getJSONObject("data").put("order_revision", 2).put("unchanged", true).put("stops", JSONArray().put(stop(53)))
        assertFalse(store.applyRouteOrder(order))
        assertEquals(listOf(54L, 52L, 51L, 53L), store.ids("trip-1"))
    }

    @Test fun startBodyIsKeptUntilRejectedAndNeedsAReadyTrip() {
        val store = TripStore(DatabaseHelper(TestSupport.context))
        // Builds a GPS Location ageSeconds old by moving elapsedRealtimeNanos back; fix(5) is 5 s
        // old and fix(300) is 300 s old.
        fun fix(ageSeconds: Long) = Location("gps").apply {
            latitude = -22.9; longitude = -47.06; accuracy = 8f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - ageSeconds * 1_000_000_000L
        }
        store.saveTrip(trip("p", "preparing", 4))
        // Only saved, never reconciled, the trip has no complete manifest, so no body is built.
        assertEquals("Baixe o resumo completo antes de iniciar.", failure { store.startBody("p") })
        store.reconcile(snapshot(trip("p", "preparing", 4), doc(61, "s1")))

        val first = store.startBody("p", fix(5))
        // expected_revision is the trip's saved revision, 4.
        assertEquals(4, first.getInt("expected_revision"))
        assertEquals(-22.9, first.getJSONObject("start_location").getDouble("latitude"), 0.0)
        // A later call without a location returns the identical body, operation_id included, until
        // the start is rejected.
        assertEquals(first.toString(), store.startBody("p").toString())

        store.rejectStart("p")
        // After rejectStart a new operation_id is issued, and the 300 s old location is left out
        // of the body.
        val second = store.startBody("p", fix(300))
        assertNotEquals(first.getString("operation_id"), second.getString("operation_id"))
        assertFalse(second.has("start_location"))

        store.rejectStart("p")
        store.saveTrip(trip("q", "in_progress", 7))
        // While q is in progress, p cannot start, and q itself is not startable.
        assertEquals("Já existe uma viagem em andamento.", failure { store.startBody("p") })
        assertEquals("Viagem indisponível para início.", failure { store.startBody("q") })

        // The revision results are sent against is frozen at the first save seen in progress.
        assertEquals("Revisão congelada indisponível; atualize a viagem online.", failure { store.resultRevision("p") })
        store.saveTrip(trip("q", "in_progress", 8))
        // q was first saved in progress at revision 7; saving it at 8 does not move the frozen
        // revision.
        assertEquals(7, store.resultRevision("q"))
    }
}
