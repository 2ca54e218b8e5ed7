/*
 * Keeps an on-device SQLite store of delivery documents, with one database file per active
 * account. Each row holds the raw JSON document in data, plus columns copied out of it for lookup.
 * Stop-level reads, updates and the delete go through stopSelection, which turns a delivery into a
 * filter on stop key and trip id. Before each save of a result, arrival, receiver or photo change,
 * requireEditable checks three things: no result is queued in outbox, the delivery's trip is in
 * state in_progress, and its stop has an open row in stop_visits. The trips, outbox, photos and
 * stop_visits tables are created here, and schema steps run through onUpgrade in version order.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.example.entregaoracullos10.AppFormRules
import com.example.entregaoracullos10.DeliveryIdentity
import com.example.entregaoracullos10.ProofFiles
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

/**
 * Passing databaseNameOverride bypasses the per-account file name; schema version 5 is what
 * onUpgrade steps up to.
 */
class DatabaseHelper(context: Context, databaseNameOverride: String? = null) : SQLiteOpenHelper(
    context,
    databaseNameOverride ?: databaseName(context),
    null,
    5,
) {
    /**
     * Holder for the five arrival values returned by getGeoLocation: latitude, longitude, date,
     * hour and observation.
     */
    data class Quintuple<A, B, C, D, E>(val first: A, val second: B, val third: C, val fourth: D, val fifth: E)

    companion object {
        /**
         * Without an activeAccountId the shared default file is used. Otherwise the account id is
         * hashed with SHA-256 and written as 64 lowercase hex characters, so each account gets its
         * own file and the id never appears in the name. Masking with 255 turns a signed byte such
         * as -1 into 255, printed as "ff".
         */
        private fun databaseName(context: Context): String {
            val account = context.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)
                .getString("activeAccountId", null) ?: return "data_manager.db"
            val suffix = MessageDigest.getInstance("SHA-256")
                .digest(account.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 255) }
            return "data_manager_$suffix.db"
        }
        const val TABLE_NAME = "deliveries"
        const val COLUMN_ID = "id"
        const val COLUMN_DATA = "data"
        const val COLUMN_GEO_LATITUDE = "geo_latitude"
        const val COLUMN_GEO_LONGITUDE = "geo_longitude"
        const val COLUMN_GEO_DATE = "geo_date"
        const val COLUMN_GEO_HOUR = "geo_hour"
        const val COLUMN_GEO_OBS = "geo_obs"
        const val COLUMN_COMPANY = "company"
        const val COLUMN_BRANCH = "branch"
        const val COLUMN_SERIES = "identification_series"
        const val COLUMN_NUMBER = "identification_number"
        const val COLUMN_FINISHED = "finished"
        const val COLUMN_CANCELED = "canceled"
        const val COLUMN_NON_EXECUTED = "non_executed"
        const val COLUMN_EXECUTED = "executed"
        const val COLUMN_RECEIVER = "receiver"
        /**
         * remote_id holds the server id as decimal text, so every lookup binds id.toString().
         */
        const val COLUMN_REMOTE_ID = "remote_id"
        const val COLUMN_STOP_KEY = "stop_key"
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The route_order default 2147483647 equals Int.MAX_VALUE, so rows never sorted stay last
        // under ORDER BY route_order.
        db.execSQL(
            "CREATE TABLE $TABLE_NAME (" +
                "$COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT, $COLUMN_DATA TEXT, " +
                "$COLUMN_COMPANY TEXT, $COLUMN_BRANCH TEXT, $COLUMN_SERIES TEXT, $COLUMN_NUMBER TEXT, " +
                "$COLUMN_GEO_LATITUDE REAL, $COLUMN_GEO_LONGITUDE REAL, $COLUMN_GEO_DATE TEXT, " +
                "$COLUMN_GEO_HOUR TEXT, $COLUMN_GEO_OBS TEXT, $COLUMN_FINISHED INTEGER DEFAULT 0, " +
                "$COLUMN_CANCELED TEXT, $COLUMN_NON_EXECUTED TEXT, $COLUMN_EXECUTED TEXT, " +
                "$COLUMN_RECEIVER TEXT, $COLUMN_REMOTE_ID TEXT, $COLUMN_STOP_KEY TEXT, " +
                "route_order INTEGER DEFAULT 2147483647)"
        )
        db.execSQL("CREATE INDEX ${TABLE_NAME}_${COLUMN_REMOTE_ID} ON $TABLE_NAME($COLUMN_REMOTE_ID)")
        db.execSQL("CREATE INDEX ${TABLE_NAME}_${COLUMN_STOP_KEY} ON $TABLE_NAME($COLUMN_STOP_KEY)")
        // A fresh install builds the base table and then calls the same helpers onUpgrade uses, so
        // both paths end with the same columns, indexes and tables.
        createTripTables(db)
        createStopVisits(db)
    }

    /**
     * Steps are cumulative: a database at version 2 runs all three blocks in order, while one at
     * version 4 only creates stop_visits.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COLUMN_REMOTE_ID TEXT")
            db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COLUMN_STOP_KEY TEXT")
            db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN route_order INTEGER DEFAULT 2147483647")
            // Backfills the new identity columns from each row's stored JSON.
            db.query(
                TABLE_NAME,
                arrayOf(COLUMN_ID, COLUMN_DATA),
                null,
                null,
                null,
                null,
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(0)
                    // runCatching skips rows whose JSON does not parse or lacks a field
                    // identityValues needs; those rows keep NULL identity columns, and the upgrade
                    // does not abort.
                    runCatching {
                        val json = JSONObject(cursor.getString(1))
                        val values = identityValues(json)
                        db.update(
                            TABLE_NAME,
                            values,
                            "$COLUMN_ID = ?",
                            arrayOf(id.toString())
                        )
                    }
                }
            }
            db.execSQL("CREATE INDEX ${TABLE_NAME}_${COLUMN_REMOTE_ID} ON $TABLE_NAME($COLUMN_REMOTE_ID)")
            db.execSQL("CREATE INDEX ${TABLE_NAME}_${COLUMN_STOP_KEY} ON $TABLE_NAME($COLUMN_STOP_KEY)")
        }
        if (oldVersion < 4) {
            createTripTables(db)
            // Recomputes stop_key for every row with DeliveryIdentity.stopKey; a row that fails to
            // parse keeps its previous key.
            db.query(
                TABLE_NAME,
                arrayOf(COLUMN_ID, COLUMN_DATA),
                null,
                null,
                null,
                null,
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    runCatching {
                        db.execSQL(
                            "UPDATE $TABLE_NAME SET $COLUMN_STOP_KEY=? WHERE $COLUMN_ID=?",
                            arrayOf(
                                DeliveryIdentity.stopKey(JSONObject(cursor.getString(1))),
                                cursor.getLong(0),
                            ),
                        )
                    }
                }
            }
        }
        if (oldVersion < 5) createStopVisits(db)
    }

    /**
     * Uses ALTER TABLE on deliveries, so that table must already exist; both callers ensure it
     * does.
     */
    private fun createTripTables(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN trip_id TEXT")
        db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN geo_accuracy_meters REAL")
        db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN geo_recorded_at TEXT")
        db.execSQL("CREATE INDEX ${TABLE_NAME}_trip ON $TABLE_NAME(trip_id)")
        db.execSQL("CREATE TABLE trips (id TEXT PRIMARY KEY, data TEXT NOT NULL, selected INTEGER NOT NULL DEFAULT 0, manifest_complete INTEGER NOT NULL DEFAULT 0, start_operation TEXT, start_payload TEXT, frozen_revision INTEGER)")
        // UNIQUE(trip_id, delivery_id, kind) allows one outbox operation of each kind per
        // delivery. SQLite treats NULL delivery_ids as distinct, so rows without a delivery are
        // limited by the partial index below, which admits one finish row per trip.
        db.execSQL("CREATE TABLE outbox (operation_id TEXT PRIMARY KEY, trip_id TEXT NOT NULL, delivery_id INTEGER, kind TEXT NOT NULL, payload TEXT NOT NULL, wire_payload TEXT, state TEXT NOT NULL DEFAULT 'pending', attempts INTEGER NOT NULL DEFAULT 0, next_attempt INTEGER NOT NULL DEFAULT 0, error TEXT, UNIQUE(trip_id, delivery_id, kind))")
        db.execSQL("CREATE UNIQUE INDEX outbox_finish ON outbox(trip_id) WHERE kind = 'finish'")
        // UNIQUE(trip_id, path, kind) stops the same file from being registered twice per kind
        // within a trip, matching the duplicate check in saveAdditionalPhoto.
        db.execSQL("CREATE TABLE photos (client_id TEXT PRIMARY KEY, trip_id TEXT NOT NULL, delivery_id INTEGER NOT NULL, kind TEXT NOT NULL, path TEXT NOT NULL, size_bytes INTEGER NOT NULL, sha256 TEXT NOT NULL, remote_id TEXT, state TEXT NOT NULL DEFAULT 'pending', UNIQUE(trip_id, path, kind))")
    }

    private fun createStopVisits(db: SQLiteDatabase) {
        // The primary key allows one visit per stop per trip.
        db.execSQL(
            "CREATE TABLE stop_visits (" +
                "trip_id TEXT NOT NULL, stop_key TEXT NOT NULL, anchor_delivery_id TEXT NOT NULL, " +
                "state TEXT NOT NULL, checkin_operation TEXT NOT NULL, checkin_payload TEXT NOT NULL, " +
                "checkout_operation TEXT, checkout_payload TEXT, checkin_at TEXT NOT NULL, " +
                "checkout_at TEXT, server_state TEXT, PRIMARY KEY(trip_id, stop_key))"
        )
        // The partial unique index lets a trip hold at most one visit in state open, which
        // openVisit relies on when it reads only the first match.
        db.execSQL("CREATE UNIQUE INDEX stop_visits_one_open ON stop_visits(trip_id) WHERE state='open'")
    }

    /**
     * getLong, getJSONObject and getString throw JSONException when a field is missing, so a
     * caller gets either all six values or an exception.
     */
    fun identityValues(delivery: JSONObject): ContentValues = ContentValues().apply {
        put(COLUMN_REMOTE_ID, delivery.getLong("id").toString())
        put(COLUMN_STOP_KEY, DeliveryIdentity.stopKey(delivery))
        put(COLUMN_COMPANY, delivery.getJSONObject("recipient").getString("company"))
        put(COLUMN_BRANCH, delivery.getJSONObject("recipient").getString("branch"))
        put(COLUMN_SERIES, delivery.getString("identification_series"))
        put(COLUMN_NUMBER, delivery.getString("identification_number"))
    }

    /**
     * Returns every row of the delivery's stop, ordered by id, as a JSONObject whose values are
     * column text or JSONObject.NULL. Numeric columns such as geo_latitude therefore come back as
     * strings.
     */
    fun recordsForStop(delivery: JSONObject): List<JSONObject> {
        val result = mutableListOf<JSONObject>()
        val (selection, args) = stopSelection(delivery)
        readableDatabase.query(TABLE_NAME, null, selection, args, null, null, COLUMN_ID)
            .use { cursor ->
                while (cursor.moveToNext()) {
                    result += JSONObject().apply {
                        for (index in 0 until cursor.columnCount) {
                            put(
                                cursor.getColumnName(index),
                                if (cursor.isNull(index)) JSONObject.NULL
                                else cursor.getString(index)
                            )
                        }
                    }
                }
            }
        return result
    }

    /**
     * Parses the data column of each stop row back into its document, in the same id order.
     */
    fun documentsForStop(delivery: JSONObject): List<JSONObject> =
        recordsForStop(delivery).map { JSONObject(it.getString(COLUMN_DATA)) }

    /**
     * Reads one column of the row whose remote_id matches. A missing row and a NULL value both
     * give the empty string, which the getters and hasLocalWork treat as nothing saved.
     */
    private fun field(remoteId: Long, column: String): String =
        readableDatabase.query(
            TABLE_NAME,
            arrayOf(column),
            "${COLUMN_REMOTE_ID} = ?",
            arrayOf(remoteId.toString()),
            null,
            null,
            null
        ).use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0)
            else ""
        }

    fun getReceiver(id: Long): String = field(id, COLUMN_RECEIVER)
    fun getExecuted(id: Long): String = field(id, COLUMN_EXECUTED)
    fun getNonExecuted(id: Long): String = field(id, COLUMN_NON_EXECUTED)

    /**
     * True when anything local exists for the delivery: a non-empty receiver, result, arrival or
     * cancel column, a queued result in outbox, or any photo row. Each column check runs its own
     * query through field.
     */
    fun hasLocalWork(id: Long): Boolean {
        val hasSavedField = listOf(
            COLUMN_RECEIVER,
            COLUMN_EXECUTED,
            COLUMN_NON_EXECUTED,
            COLUMN_GEO_DATE,
            COLUMN_CANCELED
        ).any { field(id, it).isNotEmpty() }
        return hasSavedField ||
            readableDatabase.rawQuery(
                "SELECT 1 FROM outbox WHERE delivery_id = ? AND kind='result' LIMIT 1",
                arrayOf(id.toString()),
            ).use(Cursor::moveToFirst) ||
            readableDatabase.rawQuery(
                "SELECT 1 FROM photos WHERE delivery_id = ? LIMIT 1",
                arrayOf(id.toString()),
            ).use(Cursor::moveToFirst)
    }

    /**
     * An empty stop counts as not handled; otherwise every row must pass AppFormRules.handled,
     * which also receives this helper.
     */
    fun validateDeliveryStatus(delivery: JSONObject): Boolean {
        val records = recordsForStop(delivery)
        return records.isNotEmpty() && records.all { AppFormRules.handled(it, this) }
    }

    /**
     * Updates every row of the stop after requireEditableStop has checked each of its documents. A
     * null latitude, longitude, accuracy or recordedAt is written as SQL NULL.
     */
    fun saveGeoLocation(
        delivery: JSONObject,
        latitude: Double?,
        longitude: Double?,
        date: String,
        hour: String,
        obs: String,
        accuracy: Float? = null,
        recordedAt: String? = null,
    ) {
        requireEditableStop(delivery)
        val values = ContentValues().apply {
            put(COLUMN_GEO_LATITUDE, latitude)
            put(COLUMN_GEO_LONGITUDE, longitude)
            put(COLUMN_GEO_DATE, date)
            put(COLUMN_GEO_HOUR, hour)
            put(COLUMN_GEO_OBS, obs)
            put("geo_accuracy_meters", accuracy)
            put("geo_recorded_at", recordedAt)
        }
        val (selection, args) = stopSelection(delivery)
        writableDatabase.update(TABLE_NAME, values, selection, args)
    }

    /**
     * Sets the same receiver on all rows of the stop, under the same per-document checks as
     * saveGeoLocation.
     */
    fun saveReceiver(delivery: JSONObject, receiver: String) {
        requireEditableStop(delivery)
        val (selection, args) = stopSelection(delivery)
        writableDatabase.update(
            TABLE_NAME,
            ContentValues().apply { put(COLUMN_RECEIVER, receiver) },
            selection,
            args,
        )
    }

    /**
     * Keeps executed, non_executed and canceled mutually exclusive. Saving one outcome overwrites
     * the other two with the empty string, which field and hasLocalWork read as unset. Only the
     * single delivery with this remote_id is updated.
     */
    fun saveExecuted(id: Long, data: JSONObject) {
        requireEditable(id)
        writableDatabase.update(
            TABLE_NAME,
            ContentValues().apply {
                put(COLUMN_EXECUTED, data.toString())
                put(COLUMN_NON_EXECUTED, "")
                put(COLUMN_CANCELED, "")
            },
            "${COLUMN_REMOTE_ID} = ?",
            arrayOf(id.toString()),
        )
    }

    fun saveNonExecuted(id: Long, data: JSONObject) {
        requireEditable(id)
        writableDatabase.update(
            TABLE_NAME,
            ContentValues().apply {
                put(COLUMN_NON_EXECUTED, data.toString())
                put(COLUMN_EXECUTED, "")
                put(COLUMN_CANCELED, "")
            },
            "${COLUMN_REMOTE_ID} = ?",
            arrayOf(id.toString()),
        )
    }

    /**
     * Stores the result in executed when collected and in non_executed otherwise, and clears the
     * other two. For example, collected false with observations " box damaged " writes
     * {"collected":false,"observations":"box damaged"} to non_executed and "" to executed and
     * canceled.
     */
    fun saveCollectionResult(id: Long, collected: Boolean, observations: String) {
        requireEditable(id)
        val data = JSONObject()
            .put("collected", collected)
            .put("observations", observations.trim())
        writableDatabase.update(
            TABLE_NAME,
            ContentValues().apply {
                put(if (collected) COLUMN_EXECUTED else COLUMN_NON_EXECUTED, data.toString())
                put(if (collected) COLUMN_NON_EXECUTED else COLUMN_EXECUTED, "")
                put(COLUMN_CANCELED, "")
            },
            "${COLUMN_REMOTE_ID} = ?",
            arrayOf(id.toString()),
        )
    }

    fun saveCanceled(id: Long, result: JSONObject) {
        requireEditable(id)
        // optString yields "" for a missing key, so an absent or blank reason_canceled is rejected
        // before anything is written.
        if (result.optString("reason_canceled").trim().isEmpty()) {
            throw IllegalStateException("Informe o motivo do cancelamento.")
        }
        writableDatabase.update(
            TABLE_NAME,
            ContentValues().apply {
                put(COLUMN_CANCELED, result.toString())
                put(COLUMN_EXECUTED, "")
                put(COLUMN_NON_EXECUTED, "")
            },
            "${COLUMN_REMOTE_ID} = ?",
            arrayOf(id.toString()),
        )
    }

    fun saveAdditionalPhoto(id: Long, file: File) {
        requireEditable(id)
        // At most 5 MiB (5 * 1024 * 1024 bytes), never empty.
        if (!file.isFile || file.length() !in 1L..5_242_880L) {
            throw IllegalStateException("A foto adicional deve ter até 5 MiB.")
        }
        // Throws when the delivery has no stored row or its trip_id is NULL, so a photo is always
        // tied to a trip.
        val tripId = readableDatabase.rawQuery(
            "SELECT trip_id FROM $TABLE_NAME WHERE $COLUMN_REMOTE_ID=?",
            arrayOf(id.toString()),
        ).use { if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else throw IllegalStateException("Documento da viagem não encontrado.") }
        // Counts the additional photos already registered for this delivery in this trip.
        val count = readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM photos WHERE trip_id=? AND delivery_id=? AND kind='additional'",
            arrayOf(tripId, id.toString()),
        ).use { it.moveToFirst(); it.getInt(0) }
        // A duplicate is matched by path across the whole trip, not only within this delivery.
        val duplicate = readableDatabase.rawQuery(
            "SELECT client_id FROM photos WHERE trip_id=? AND path=? AND kind='additional'",
            arrayOf(tripId, file.absolutePath),
        ).use(Cursor::moveToFirst)
        // Returning here makes re-adding a registered file a no-op. Because this runs before the
        // limit check, repeating a file that is already registered does not throw.
        if (duplicate) return
        // With two photos already registered, a new file is refused, so each delivery holds at
        // most two additional photos per trip.
        if (count >= 2) {
            throw IllegalStateException("Cada documento aceita até duas fotos adicionais.")
        }
        // insertOrThrow raises any constraint failure as an exception. The row gets a fresh client
        // id, the file size and hash, and the default state pending.
        writableDatabase.insertOrThrow("photos", null, ContentValues().apply {
            put("client_id", UUID.randomUUID().toString())
            put("trip_id", tripId)
            put("delivery_id", id)
            put("kind", "additional")
            put("path", file.absolutePath)
            put("size_bytes", file.length())
            put("sha256", ProofFiles.hash(file))
        })
    }

    /**
     * Lists the delivery's additional photo paths in insertion order, from any trip; the files are
     * not checked for existence.
     */
    fun additionalPhotos(id: Long): List<File> = readableDatabase.rawQuery(
        "SELECT path FROM photos WHERE delivery_id=? AND kind='additional' ORDER BY rowid",
        arrayOf(id.toString()),
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(File(cursor.getString(0))) } }

    /**
     * Deletes only rows still pending, so a photo whose state has moved on stays registered; the
     * file on disk is not touched here.
     */
    fun removeAdditionalPhoto(id: Long, file: File) {
        requireEditable(id)
        writableDatabase.delete(
            "photos",
            "delivery_id=? AND kind='additional' AND path=? AND state='pending'",
            arrayOf(id.toString(), file.absolutePath),
        )
    }

    /**
     * Takes the trip id from the stop's first stored row, falling back to its document. The string
     * "null" is rejected because optString renders JSON null that way. Returns null when the stop
     * has no rows, no trip id or no visit; otherwise it returns the visit row with all values as
     * text.
     */
    fun visitFor(delivery: JSONObject): JSONObject? {
        val source = recordsForStop(delivery).firstOrNull() ?: return null
        val document = JSONObject(source.getString(COLUMN_DATA))
        val tripId = source.optString("trip_id").takeIf { it.isNotBlank() && it != "null" }
            ?: document.optString("trip_id").takeIf { it.isNotBlank() && it != "null" }
            ?: return null
        return readableDatabase.rawQuery(
            "SELECT * FROM stop_visits WHERE trip_id=? AND stop_key=?",
            arrayOf(tripId, DeliveryIdentity.stopKey(document)),
        ).use { cursor -> if (!cursor.moveToFirst()) null else JSONObject().apply { for (index in 0 until cursor.columnCount) put(cursor.getColumnName(index), if (cursor.isNull(index)) JSONObject.NULL else cursor.getString(index)) } }
    }

    /**
     * Returns the trip's open visit, of which the partial unique index allows at most one, or
     * null.
     */
    fun openVisit(tripId: String): JSONObject? = readableDatabase.rawQuery(
        "SELECT * FROM stop_visits WHERE trip_id=? AND state='open'",
        arrayOf(tripId),
    ).use { cursor -> if (!cursor.moveToFirst()) null else JSONObject().apply { for (i in 0 until cursor.columnCount) put(cursor.getColumnName(i), if (cursor.isNull(i)) JSONObject.NULL else cursor.getString(i)) } }

    /**
     * The isNull check matters because optString would turn JSONObject.NULL into the non-empty
     * string "null".
     */
    fun isGeoLocationSaved(delivery: JSONObject): Boolean {
        return recordsForStop(delivery).any { !it.isNull(COLUMN_GEO_DATE) && it.optString(COLUMN_GEO_DATE).isNotEmpty() }
    }

    /**
     * Reads one delivery's arrival by remote_id; null means there is no row or no geo_date. Hour
     * and observation default to "" when NULL.
     */
    fun getGeoLocation(id: Long): Quintuple<Double?, Double?, String, String, String>? {
        readableDatabase.query(
            TABLE_NAME,
            arrayOf(COLUMN_GEO_LATITUDE, COLUMN_GEO_LONGITUDE, COLUMN_GEO_DATE, COLUMN_GEO_HOUR, COLUMN_GEO_OBS),
            "${COLUMN_REMOTE_ID} = ?",
            arrayOf(id.toString()),
            null,
            null,
            null
        ).use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(2) && cursor.getString(2).isNotEmpty()) {
                // An arrival saved without a fix keeps NULL coordinates, returned as null.
                return Quintuple(if (cursor.isNull(0)) null else cursor.getDouble(0), if (cursor.isNull(1)) null else cursor.getDouble(1), cursor.getString(2), cursor.getString(3) ?: "", cursor.getString(4) ?: "")
            }
        }
        return null
    }

    /**
     * Removes every row of the stop within its trip, with no editability check.
     */
    fun deleteStop(delivery: JSONObject) {
        val (selection, args) = stopSelection(delivery)
        writableDatabase.delete(TABLE_NAME, selection, args)
    }

    private fun stopSelection(delivery: JSONObject): Pair<String, Array<String>> {
        // Takes the trip id from the delivery JSON, else from the stored row with the same
        // remote_id; getLong throws if that fallback finds no id. The stop key is computed on a
        // copy carrying the trip id, so the caller's object stays unchanged. Without a trip id,
        // only rows whose trip_id is NULL match, so rows in trips are left alone.
        val tripId = delivery.optString("trip_id").takeIf { it.isNotBlank() && it != "null" }
            ?: readableDatabase.rawQuery(
                "SELECT trip_id FROM $TABLE_NAME WHERE $COLUMN_REMOTE_ID=?",
                arrayOf(delivery.getLong("id").toString()),
            ).use { if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null }
        val identity = JSONObject(delivery.toString()).apply { tripId?.let { put("trip_id", it) } }
        val stopKey = DeliveryIdentity.stopKey(identity)
        return if (tripId == null) "$COLUMN_STOP_KEY=? AND trip_id IS NULL" to arrayOf(stopKey)
        else "$COLUMN_STOP_KEY=? AND trip_id=?" to arrayOf(stopKey, tripId)
    }

    /**
     * Builds the stop list for the selected trip; with no selected trip the subquery yields NULL
     * and nothing matches.
     */
    fun getUniqueRecipientData(): List<JSONObject> {
        val allData = readableDatabase.query(
            TABLE_NAME,
            arrayOf(COLUMN_DATA),
            "trip_id = (SELECT id FROM trips WHERE selected = 1)",
            null,
            null,
            null,
            "route_order, id"
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(JSONObject(cursor.getString(0)))
            }
        }

        // distinctBy keeps the first row of each stop in route_order then id order, giving one
        // entry per stop. NUMBER is the 1-based position: three rows where the first two share a
        // stop key give two entries, numbered 1 and 2.
        return allData
            .distinctBy { DeliveryIdentity.stopKey(it) }
            .mapIndexed { index, d ->
                val recipient = d.getJSONObject("recipient")
                // address joins the non-empty parts with " - "; for example, address "Main St", an
                // empty neighborhood and city_name "X" give "Main St - X".
                JSONObject()
                    .put("destination_name", recipient.optString("destination_name"))
                    .put("recipient", recipient)
                    .put("stop_key", DeliveryIdentity.stopKey(d))
                    .put(
                        "address",
                        listOf("address", "neighborhood", "city_name", "state", "postal_code")
                            .map(recipient::optString)
                            .filter(String::isNotEmpty)
                            .joinToString(" - ")
                    )
                    .put("delivery_sequence", d.optInt("delivery_sequence", Int.MAX_VALUE))
                    .put("NUMBER", index + 1)
                    .put("stop_state", stopState(d))
            }
    }

    /**
     * Maps the stop's visit to a display state: no visit gives waiting, an open visit current, one
     * the server reports closed done, and anything else sending.
     */
    private fun stopState(document: JSONObject): String {
        // visitFor takes the trip id from the stop's stored row, so a document stored without its
        // trip id still finds its visit. Its SQL NULLs read as "null" through optString.
        val visit = visitFor(document)
        return when {
            visit == null -> "waiting"
            visit.optString("state") == "open" -> "current"
            visit.optString("server_state") == "closed" -> "done"
            else -> "sending"
        }
    }

    /** Reordena somente a viagem selecionada, preservando as entregas de todas as outras. */
    fun sortDatabaseByDestinations(destinations: List<String>) {
        val db = writableDatabase
        val selectedTrip = readableDatabase.rawQuery("SELECT data FROM trips WHERE selected=1", null).use {
            if (it.moveToFirst()) JSONObject(it.getString(0)) else null
        }
        // Nothing is reordered while the selected trip is preparing or in_progress. With no
        // selected trip the check passes, but the query below then matches no rows.
        if (selectedTrip?.optString("state") in listOf("preparing", "in_progress")) return
        val updates = mutableListOf<Pair<String, Int>>()

        db.query(
            TABLE_NAME,
            arrayOf(COLUMN_ID, COLUMN_DATA),
            "trip_id = (SELECT id FROM trips WHERE selected=1)",
            null,
            null,
            null,
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val json = JSONObject(cursor.getString(1))
                // Stop keys missing from destinations get Int.MAX_VALUE, the column default, so
                // they sort after listed stops; with destinations ["k2", "k1"], a row keyed k1
                // gets route_order 1.
                val position = destinations
                    .indexOf(DeliveryIdentity.stopKey(json))
                    .takeIf { it >= 0 } ?: Int.MAX_VALUE
                updates += cursor.getString(0) to position
            }
        }

        // The rows are read and the cursor closed first, then all updates are written in one
        // transaction, so a failure leaves the previous order intact.
        db.beginTransaction()
        try {
            updates.forEach { (id, position) ->
                db.update(
                    TABLE_NAME,
                    ContentValues().apply { put("route_order", position) },
                    "$COLUMN_ID = ?",
                    arrayOf(id)
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Fails through check with IllegalStateException, testing in this order: no result already
     * queued in outbox, a joined trip whose data has state in_progress, and an open visit at the
     * delivery's stop. A delivery with no matching trip row yields a null state and fails the
     * second check.
     */
    fun requireEditable(id: Long) {
        val queued = readableDatabase.rawQuery(
            "SELECT 1 FROM outbox WHERE delivery_id = ? AND kind='result' LIMIT 1",
            arrayOf(id.toString()),
        ).use(Cursor::moveToFirst)
        check(!queued) { "Documento já finalizado localmente. Consulte a fila de sincronização." }
        // Uses the first joined row; its trip_id and stop_key select the visit checked below.
        val row = readableDatabase.rawQuery(
            "SELECT t.data,d.data,d.trip_id,d.stop_key FROM trips t JOIN deliveries d ON d.trip_id=t.id WHERE d.remote_id=?",
            arrayOf(id.toString()),
        ).use { if (it.moveToFirst()) listOf(it.getString(0), it.getString(1), it.getString(2), it.getString(3)) else null }
        val tripState = row?.let { JSONObject(it[0]).optString("state") }
        check(tripState == "in_progress") { "Inicie a viagem online antes de registrar o atendimento. Comprovantes antigos foram preservados." }
        val open = row != null && readableDatabase.rawQuery(
            "SELECT 1 FROM stop_visits WHERE trip_id=? AND stop_key=? AND state='open'",
            arrayOf(row[2], row[3]),
        ).use(Cursor::moveToFirst)
        check(open) { "Faça check-in na parada antes de informar documentos." }
    }

    /**
     * One blocked document blocks the whole stop; a stop with no rows passes without any check.
     */
    private fun requireEditableStop(delivery: JSONObject) =
        documentsForStop(delivery).forEach { requireEditable(it.getLong("id")) }
}
