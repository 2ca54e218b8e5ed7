/*
 * Keeps trips, their delivery documents and stop visits in a local SQLite database, with each
 * row's full payload stored as JSON text in a data column beside a few indexed columns. Server
 * data enters through refreshList, reconcile and applyRouteOrder. Each runs inside transaction and
 * rewrites rows, but documents with local work, unsent outbox entries and unacknowledged visits
 * are kept rather than overwritten or deleted. Every read goes through rows, which turns cursor
 * rows into JSON objects keyed by column name. startBody and rejectStart keep one start payload
 * per trip, so a start request can be resent with the same operation id until it is rejected.
 */
package com.example.entregaoracullos10

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import unnamed.DatabaseHelper

class TripStore(val helper: DatabaseHelper) {
    /**
     * Asks the helper for the writable database on every access instead of holding one handle.
     */
    val db: SQLiteDatabase get() = helper.writableDatabase

    /**
     * Newest inserted trips come first (rowid DESC), and trips flagged locally_removed are
     * filtered out after parsing.
     */
    fun trips(): List<JSONObject> = rows("SELECT data FROM trips ORDER BY rowid DESC")
        .map { JSONObject(it.getString("data")) }.filterNot { it.optBoolean("locally_removed") }
    /**
     * Throws IllegalStateException when the id is unknown, so callers must already know the trip
     * exists.
     */
    fun trip(id: String): JSONObject = rows("SELECT data FROM trips WHERE id=?", id)
        .firstOrNull()?.let { JSONObject(it.getString("data")) } ?: error("Viagem não encontrada")
    /**
     * Relies on select keeping at most one row flagged; if several were flagged, the first
     * returned row wins.
     */
    fun selectedId(): String? = rows("SELECT id FROM trips WHERE selected=1").firstOrNull()?.getString("id")
    fun selected(): JSONObject? = selectedId()?.let(::trip)
    /**
     * The == true comparison turns a missing row or a missing flag into false.
     */
    internal fun isLocallyRemovedTrip(id: String): Boolean =
        rows("SELECT data FROM trips WHERE id=?", id).firstOrNull()
            ?.let { JSONObject(it.getString("data")).optBoolean("locally_removed") } == true
    /**
     * The document ids passed to hasLocalWork are the server ids held in each document's JSON. A
     * visit counts as pending while the server has not yet reported a state for it (server_state
     * NULL).
     */
    internal fun hasPendingLocalWork(id: String): Boolean =
        documents(id).any { helper.hasLocalWork(it.getLong("id")) } ||
            rows("SELECT 1 FROM outbox WHERE trip_id=? AND state!='sent' LIMIT 1", id).isNotEmpty() ||
            rows("SELECT 1 FROM stop_visits WHERE trip_id=? AND server_state IS NULL LIMIT 1", id).isNotEmpty()
    /**
     * The existence check runs before any selection is cleared, so an unknown id throws and the
     * transaction rolls back with the old selection intact.
     */
    fun select(id: String) = transaction {
        check(rows("SELECT id FROM trips WHERE id=?", id).isNotEmpty())
        db.execSQL("UPDATE trips SET selected=0"); db.execSQL("UPDATE trips SET selected=1 WHERE id=?", arrayOf(id))
    }
    fun saveTrip(value: JSONObject) {
        val id = value.getString("id")
        val old = rows("SELECT * FROM trips WHERE id=?", id).firstOrNull()
        val saved = JSONObject(value.toString())
        // Carries the stored applied_order_revision over to the new payload, so a server payload
        // without it does not make route orders be applied again.
        old?.let { oldRow ->
            JSONObject(oldRow.getString("data")).takeIf { it.has("applied_order_revision") }
                ?.let { saved.put("applied_order_revision", it.optInt("applied_order_revision")) }
        }
        // Freezes only the first time the trip is saved as in_progress. Example: saved as
        // preparing at revision 3, then in_progress at revision 5, gives frozen_revision 5, and a
        // later in_progress revision 6 leaves it at 5.
        val shouldFreeze = saved.optString("state") == "in_progress" &&
            (old == null || old.isNull("frozen_revision"))
        if (rows("SELECT id FROM trips WHERE id=?", id).isEmpty()) {
            db.insertOrThrow("trips", null, ContentValues().apply {
                put("id", id); put("data", saved.toString())
            })
        } else db.update("trips", ContentValues().apply { put("data", saved.toString()) }, "id=?", arrayOf(id))
        if (shouldFreeze) {
            // getInt throws if the payload has no revision, and the surrounding caller's
            // transaction then rolls back.
            db.execSQL("UPDATE trips SET frozen_revision=? WHERE id=?", arrayOf(saved.getInt("revision"), id))
        }
    }
    /**
     * Trips missing from the server list are marked revoked. They stay visible with
     * local_recovery_required when they still hold pending work, and are otherwise hidden and
     * deselected. Then every server trip is upserted and a selection is chosen.
     */
    fun refreshList(values: JSONArray) = transaction {
        val serverIds = (0 until values.length()).map { values.getJSONObject(it).getString("id") }.toSet()
        // Because trips() skips locally removed trips, a trip that is already hidden is not
        // processed again.
        trips().filter { it.getString("id") !in serverIds &&
            it.optString("state") in listOf("preparing", "in_progress", "revoked") }.forEach { existingTrip ->
            val pendingWork = hasPendingLocalWork(existingTrip.getString("id"))
            val revokedTrip = JSONObject(existingTrip.toString())
                .put("state", "revoked")
                .put("local_unassigned", true)
                .put("local_recovery_required", pendingWork)
                .put("locally_removed", !pendingWork)
            saveTrip(revokedTrip)
            if (!pendingWork) {
                db.execSQL("UPDATE trips SET selected=0 WHERE id=?", arrayOf(existingTrip.getString("id")))
            }
        }
        // saveTrip replaces the stored JSON, so a trip that reappears in the list loses local
        // flags such as locally_removed and local_unassigned.
        repeat(values.length()) { saveTrip(values.getJSONObject(it)) }
        val active = (0 until values.length()).map { values.getJSONObject(it) }
            .firstOrNull { it.optString("state") == "in_progress" }
        // An in_progress trip always takes the selection. Otherwise the first listed trip is
        // picked only when nothing is selected, and a revoked trip with pending work can stay
        // selected.
        if (active != null) select(active.getString("id"))
        else if (selectedId() == null && values.length() > 0) {
            select(values.getJSONObject(0).getString("id"))
        }
    }
    fun documents(id: String): List<JSONObject> = rows(
        "SELECT data FROM deliveries WHERE trip_id=? ORDER BY route_order,id", id
    ).map { JSONObject(it.getString("data")) }
    /**
     * Returns false for an unknown trip, and for a stored value of 0 or NULL.
     */
    fun manifestComplete(id: String): Boolean = rows("SELECT manifest_complete FROM trips WHERE id=?", id).firstOrNull()?.optInt("manifest_complete") == 1
    /**
     * Errors from the summary request or reconcile propagate, while a failed route-order refresh
     * is swallowed so the summary update still counts.
     */
    fun refreshSelectedSummary(api: MobileTransport) {
        val id = selectedId() ?: return
        reconcile(api.request("GET", "/trips/$id"))
        if (trip(id).optString("state") in setOf("preparing", "in_progress")) {
            runCatching { refreshRouteOrder(api, id) }
        }
    }
    /**
     * Sends the last applied revision so the server can answer that nothing changed.
     */
    fun refreshRouteOrder(api: MobileTransport, id: String): Boolean {
        val known = trip(id).optInt("applied_order_revision", 0)
        return applyRouteOrder(
            api.request("GET", "/trips/$id/order?order_revision=$known")
        )
    }
    /**
     * Returns false without writing when the server reports no change or the revision is not newer
     * than the one already applied.
     */
    fun applyRouteOrder(response: JSONObject): Boolean = transaction {
        val data = response.getJSONObject("data")
        val tripId = data.getString("trip_id")
        val revision = data.getInt("order_revision")
        val saved = trip(tripId)
        if (data.optBoolean("unchanged") ||
            revision <= saved.optInt("applied_order_revision", 0)) return@transaction false
        data class LocalDocument(
            val rowId: Long,
            val remoteId: Long,
            val stopKey: String,
            val data: JSONObject,
            val oldOrder: Int
        )
        val local = rows(
            "SELECT id,remote_id,stop_key,data,route_order FROM deliveries WHERE trip_id=? ORDER BY route_order,id",
            tripId
        ).mapNotNull {
            /**
             * Rows with a NULL or non-numeric remote_id are left out, so their route_order is
             * never touched here.
             */
            val remote = it.optString("remote_id").toLongOrNull() ?: return@mapNotNull null
            val json = JSONObject(it.getString("data"))
            LocalDocument(it.getLong("id"), remote, DeliveryIdentity.stopKey(json), json,
                it.optInt("route_order", Int.MAX_VALUE))
        }
        val byRemote = local.associateBy { it.remoteId }
        val oldKeys = local.map { it.stopKey }.distinct()
        // Stops with a visit or unsent local work keep their current position
        val frozen = local.filter { helper.visitFor(it.data) != null || helper.hasLocalWork(it.remoteId) }
            .map { it.stopKey }.toSet()
        val stops = data.optJSONArray("stops") ?: JSONArray()
        val serverStopOrder = mutableListOf<String>()
        val serverSequenceByRemote = mutableMapOf<Long, String>()
        // Maps each server stop to one local stop key through its documents' remote ids. A stop
        // whose documents match no local key, or more than one, is ignored.
        for (i in 0 until stops.length()) {
            val stop = stops.getJSONObject(i)
            val docs = stop.optJSONArray("documents") ?: JSONArray()
            val stopKeys = (0 until docs.length()).mapNotNull {
                byRemote[docs.getJSONObject(it).optLong("id", -1L)]?.stopKey
            }.distinct()
            if (stopKeys.size != 1) continue
            val key = stopKeys.single()
            if (key in oldKeys && key !in frozen) serverStopOrder.add(key)
            for (index in 0 until docs.length()) {
                val doc = docs.getJSONObject(index)
                val remote = doc.optLong("id", -1L)
                // Sequences are taken only for documents that belong to the matched, non-frozen
                // stop. Blank sequences are skipped so the stored value stays.
                if (remote > 0L && byRemote[remote]?.stopKey == key && key !in frozen) {
                    val sequence = doc.optString("delivery_sequence")
                    if (sequence.isNotBlank()) serverSequenceByRemote[remote] = sequence
                }
            }
        }
        val pendingOrder = serverStopOrder.toMutableList()
        // Non-frozen stops the server omitted keep their old relative order after the ones the
        // server ordered.
        val append = oldKeys.filterNot { it in frozen || it in pendingOrder }
        pendingOrder.addAll(append)
        // Non-frozen slots take the pending order in turn; leftover stops go to the end
        var pendingIndex = 0
        // Example: old keys [A,B,C,D], frozen {B}, server order [D,A]. Then pendingOrder is
        // [D,A,C] and finalOrder is [D,B,A,C], so B keeps slot 1.
        val finalOrder = oldKeys.map { old ->
            if (old in frozen) old else pendingOrder.getOrNull(pendingIndex++) ?: old
        }.toMutableList()
        // Only matters when pendingOrder is longer than the non-frozen slots, which happens when
        // the server lists the same key under two stops. Keys already placed are skipped, and in
        // rankByKey the later index wins.
        pendingOrder.drop(pendingIndex).forEach { if (it !in finalOrder) finalOrder.add(it) }
        val rankByKey = finalOrder.mapIndexed { index, key -> key to index }.toMap()
        local.forEach { document ->
            val edited = JSONObject(document.data.toString())
            serverSequenceByRemote[document.remoteId]?.let {
                edited.put("delivery_sequence", it)
            }
            db.update("deliveries", ContentValues().apply {
                put("data", edited.toString())
                put("route_order", rankByKey[document.stopKey] ?: document.oldOrder)
            }, "id=?", arrayOf(document.rowId.toString()))
        }
        // Written directly rather than through saveTrip, so the freeze logic and the carry-over of
        // applied_order_revision do not run.
        saved.put("order_revision", revision).put("applied_order_revision", revision)
        db.update("trips", ContentValues().apply {
            put("data", saved.toString())
        }, "id=?", arrayOf(tripId))
        true
    }
    /**
     * An incomplete snapshot throws before anything is written, so local rows stay unchanged.
     */
    fun reconcile(response: JSONObject) = transaction {
        check(response.optBoolean("complete")) { "Snapshot incompleto; dados locais preservados." }
        val value = response.getJSONObject("data")
        val id = value.getString("id")
        // Reads the state before saveTrip overwrites it. Example: manifest complete, stored state
        // preparing, incoming in_progress gives a frozen trip, so visits are still merged but
        // deliveries are left as they are.
        val current = trips().firstOrNull { it.getString("id") == id }
        // Once the manifest is complete and the trip has left preparation, deliveries are no longer replaced
        val executionFrozen = manifestComplete(id) &&
            (current?.optString("state") in setOf("in_progress", "closed", "revoked") ||
                value.optString("state") != "preparing")
        saveTrip(value)
        reconcileVisits(id, response.optJSONArray("visits") ?: JSONArray())
        if (executionFrozen) return@transaction
        val incoming = response.getJSONArray("deliveries")
        val remoteIds = mutableSetOf<Long>()
        repeat(incoming.length()) { index ->
            val document = JSONObject(incoming.getJSONObject(index).toString()).put("trip_id", id)
            val remoteId = document.getLong("id"); remoteIds.add(remoteId)
            val existing = rows("SELECT * FROM deliveries WHERE remote_id=?", remoteId.toString()).firstOrNull()
            // A NULL trip_id column comes back from rows as the text "null", so it is filtered out
            // here.
            val existingTripId = existing?.optString("trip_id")?.takeIf { it.isNotBlank() && it != "null" }
            if (existingTripId != null && existingTripId != id) {
                // Taking over another trip's document needs that trip hidden, with no local work
                // on this document and no outbox or visit rows at all. Sent outbox entries also
                // block it, and any other case throws and rolls back the whole reconcile.
                val safelyReleasedByServer = isLocallyRemovedTrip(existingTripId) &&
                    !helper.hasLocalWork(remoteId) &&
                    rows("SELECT 1 FROM outbox WHERE trip_id=? LIMIT 1", existingTripId).isEmpty() &&
                    rows("SELECT 1 FROM stop_visits WHERE trip_id=? LIMIT 1", existingTripId).isEmpty()
                if (!safelyReleasedByServer) error("Documento pertence a outra viagem local.")
            }
            // Without local work, the server copy replaces the document's data and identity
            // columns.
            if (existing == null || !helper.hasLocalWork(remoteId)) {
                val values = helper.identityValues(document).apply {
                    put("data", document.toString()); put("trip_id", id)
                }
                if (existing == null) db.insertOrThrow("deliveries", null, values)
                else db.update("deliveries", values, "remote_id=?", arrayOf(remoteId.toString()))
            } else {
                // With local work, the local data is kept and only the trip and the recomputed
                // stop key change.
                val adopted = JSONObject(existing.getString("data")).put("trip_id", id)
                db.execSQL("UPDATE deliveries SET trip_id=?,data=?,stop_key=? WHERE remote_id=?",
                    arrayOf(id, adopted.toString(), DeliveryIdentity.stopKey(adopted), remoteId))
            }
        }
        // Documents missing from the snapshot are deleted unless they still hold local work.
        documents(id).forEach { document ->
            val remoteId = document.getLong("id")
            if (remoteId !in remoteIds && !helper.hasLocalWork(remoteId)) {
                db.delete("deliveries", "trip_id=? AND remote_id=?", arrayOf(id, remoteId.toString()))
            }
        }
        // Runs again after the deliveries are written, so visits anchored to newly inserted
        // documents, which the first pass skipped, now find their anchor.
        reconcileVisits(id, response.optJSONArray("visits") ?: JSONArray())
        db.execSQL("UPDATE trips SET manifest_complete=1 WHERE id=?", arrayOf(id))
    }

    /**
     * Keeps one visit row per trip and stop key. An existing row only has server_state refreshed,
     * so locally recorded check-in and checkout data is never overwritten.
     */
    internal fun reconcileVisits(tripId: String, visits: JSONArray) {
        repeat(visits.length()) { index ->
            val visit = visits.getJSONObject(index)
            val anchor = visit.optLong("anchor_delivery_id")
            // Visits whose anchor document is not stored under this trip are skipped. A missing
            // anchor_delivery_id reads as 0.
            val document = documents(tripId).firstOrNull { it.optLong("id") == anchor } ?: return@repeat
            val key = DeliveryIdentity.stopKey(document)
            val existing = rows(
                "SELECT * FROM stop_visits WHERE trip_id=? AND stop_key=?", tripId, key
            ).firstOrNull()
            if (existing == null) {
                // The server- prefix sets server-created visits apart from local check-in
                // operation ids.
                val operation = "server-" + visit.optString("id")
                db.insertOrThrow("stop_visits", null, ContentValues().apply {
                    put("trip_id", tripId); put("stop_key", key)
                    put("anchor_delivery_id", anchor.toString())
                    put("state", visit.optString("state"))
                    put("checkin_operation", operation)
                    put("checkin_payload", JSONObject().put("automatic",
                        visit.optBoolean("check_in_automatic")).toString())
                    put("checkout_payload", JSONObject().put("automatic",
                        visit.optBoolean("check_out_automatic")).toString())
                    // The opened/completed names are preferred, and the checked-in/out names are
                    // used only when absent. A visit with no completion time keeps checkout_at NULL.
                    put("checkin_at", visit.optString("opened_at", visit.optString("checked_in_at")))
                    put("checkout_at", listOf("completed_at", "checked_out_at").firstOrNull { !visit.isNull(it) }?.let(visit::getString))
                    put("server_state", visit.optString("state"))
                })
            } else db.update("stop_visits", ContentValues().apply {
                put("server_state", visit.optString("state"))
            }, "trip_id=? AND stop_key=?", arrayOf(tripId, key))
        }
    }
    /**
     * The state and manifest checks run even when a payload is already stored. After that, a
     * stored payload is returned unchanged, so retries send an identical body.
     */
    fun startBody(id: String, location: Location? = null): JSONObject = transaction {
        check(trip(id).getString("state") == "preparing") { "Viagem indisponível para início." }
        check(manifestComplete(id)) { "Baixe o resumo completo antes de iniciar." }
        val existingPayload = rows("SELECT start_payload FROM trips WHERE id=?", id).first()
        if (!existingPayload.isNull("start_payload")) {
            return@transaction JSONObject(existingPayload.getString("start_payload"))
        }
        // Only one trip may be in progress, checked before a new operation id is created.
        check(trips().none { it.getString("id") != id && it.optString("state") == "in_progress" }) { "Já existe uma viagem em andamento." }
        var operation = rows("SELECT start_operation FROM trips WHERE id=?", id).first()
            .optString("start_operation").takeIf { it != "null" && it.isNotBlank() }
        if (operation == null) {
            operation = UUID.randomUUID().toString()
            db.execSQL("UPDATE trips SET start_operation=? WHERE id=?", arrayOf(operation, id))
        }
        val body = JSONObject().put("expected_revision", trip(id).getInt("revision"))
            .put("operation_id", operation)
        // The location is included only when present and accepted by FreshLocation.usable;
        // otherwise the body has no start_location.
        if (location != null && FreshLocation.usable(location)) {
            body.put("start_location", JSONObject()
                .put("latitude", location.latitude).put("longitude", location.longitude)
                .put("accuracy_meters", location.accuracy).put("recorded_at", isoTime(location.time)))
        }
        db.execSQL("UPDATE trips SET start_payload=? WHERE id=?", arrayOf(body.toString(), id))
        body
    }
    /**
     * Clears both columns, so the next startBody call creates a fresh operation id and payload.
     */
    fun rejectStart(id: String) = db.execSQL(
        "UPDATE trips SET start_operation=NULL,start_payload=NULL WHERE id=?", arrayOf(id)
    )
    fun resultRevision(id: String): Int {
        // single() throws unless exactly one trip row matches. frozen_revision is set only by
        // saveTrip when the trip is first stored as in_progress.
        val row = rows("SELECT frozen_revision FROM trips WHERE id=?", id).single()
        check(!row.isNull("frozen_revision")) { "Revisão congelada indisponível; atualize a viagem online." }
        return row.getInt("frozen_revision")
    }
    /**
     * Arguments are bound as strings. NULL becomes JSONObject.NULL, integers become Long, floats
     * become Double and every other type is read as a string. The cursor is closed by use.
     */
    fun rows(sql: String, vararg args: String): List<JSONObject> = db.rawQuery(sql, args).use { cursor ->
        buildList {
            while (cursor.moveToNext()) add(JSONObject().apply {
                repeat(cursor.columnCount) { i ->
                    put(cursor.getColumnName(i), if (cursor.isNull(i)) JSONObject.NULL
                    else when (cursor.getType(i)) {
                        Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
                        Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i)
                        else -> cursor.getString(i)
                    })
                }
            })
        }
    }
    /**
     * Commits only when the block returns. Any exception, including failed check or error calls,
     * rolls back. When calls nest, as with select inside refreshList, SQLiteDatabase commits only
     * when the outermost transaction ends and every nested one was marked successful.
     */
    fun <T> transaction(block: () -> T): T {
        db.beginTransaction()
        try {
            val result = block()
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }
}
