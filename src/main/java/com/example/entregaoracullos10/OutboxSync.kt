/*
 * Pushes a local outbox of trip operations to a mobile API in rowid order, one pass per call to
 * run. Each row is handled by its kind: stop check-in, delivery result, stop check-out or trip
 * finish. Before sending, each kind checks that the trip's earlier work is done, and skips the
 * rest of the trip for this pass if not. Results first upload the photos they reference in batches
 * and save the rewritten body. Any failure sets the row's state, attempt count, next attempt time
 * and error code, and run reports whether work is left to retry.
 */
package com.example.entregaoracullos10

import android.content.ContentValues
import android.util.Base64
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * now is the clock used both to skip rows still waiting out their delay and to schedule the next
 * attempt after a failure.
 */
class OutboxSync(private val store:TripStore, private val api:MobileTransport, private val now:() -> Long = System::currentTimeMillis) {
    /**
     * Locking on the class object keeps passes from different instances from running at the same
     * time. The result is true when any row stays due for a later pass.
     */
    fun run(): Boolean = synchronized(OutboxSync::class.java) {
        var retry = false
        // Trips whose later operations must wait for an earlier one in this pass.
        val blockedTrips = linkedSetOf<String>()
        // Rows are read once, at the start of the pass, and rowid order keeps each trip's
        // operations in the order they were queued. The per-trip blocking depends on that order.
        for (op in store.rows("SELECT * FROM outbox WHERE state IN ('pending','retry') ORDER BY rowid")) {
            val trip = op.getString("trip_id")
            // Once a trip is blocked, every later row of that trip is skipped until the next pass,
            // so a check-out or finish never goes ahead of an earlier row.
            if (trip in blockedTrips) continue
            // A row still waiting out its delay counts as work left and holds back the rest of its
            // trip.
            if (op.getLong("next_attempt") > now()) {
                retry = true
                blockedTrips.add(trip)
                continue
            }
            val operation = op.getString("operation_id")
            try {
                when (op.getString("kind")) {
                    "visit_start" -> {
                        val response = api.request(
                            "POST", "/trips/$trip/stops/${op.getLong("delivery_id")}/check-in",
                            JSONObject(op.getString("payload"))
                        )
                        // Any reply other than state open throws IllegalStateException, which the
                        // catch below turns into attention.
                        if (response.getJSONObject("data").getString("state") != "open")
                            throw IllegalStateException("Check failed.")
                        // Saving the server state lets result rows see the check-in without
                        // needing the outbox row.
                        store.db.execSQL(
                            "UPDATE stop_visits SET server_state='open' WHERE trip_id=? AND anchor_delivery_id=?",
                            arrayOf(trip, op.getLong("delivery_id").toString())
                        )
                        sent(operation)
                    }
                    "result" -> {
                        val deliveryId = op.getLong("delivery_id")
                        val document = store.documents(trip).firstOrNull { it.getLong("id") == deliveryId }
                            ?: throw IllegalStateException("Documento local não encontrado.")
                        val visit = store.helper.visitFor(document)
                            ?: throw IllegalStateException("Check-in da parada não encontrado.")
                        // The stop counts as started once the server confirmed it or its check-in was sent.
                        val hasCheckIn = visit.optString("server_state") in listOf("open", "closed") ||
                            store.rows(
                                "SELECT state FROM outbox WHERE trip_id=? AND delivery_id=? AND kind='visit_start'",
                                trip, visit.getString("anchor_delivery_id")
                            ).any { it.optString("state") == "sent" }
                        // A missing check-in only skips the row for now: attempts, state and
                        // next_attempt stay as they are.
                        if (!hasCheckIn) {
                            blockedTrips.add(trip)
                            continue
                        }
                        // optString yields the text "null" for a JSON null column, so that text
                        // and blank both mean no cached body.
                        var wire = op.optString("wire_payload").takeUnless { it == "null" || it.isBlank() }
                        // The body is rewritten and saved only once. If the POST fails later, a
                        // retry sends the same photo ids and does not upload again.
                        if (wire == null) {
                            val body = JSONObject(op.getString("payload"))
                            uploadPhotos(body,trip)
                            wire = body.toString()
                            store.db.execSQL("UPDATE outbox SET wire_payload=? WHERE operation_id=?",arrayOf(wire,operation))
                        }
                        val response=api.request("POST","/trips/$trip/documents/${op.getLong("delivery_id")}/result",JSONObject(wire))
                        val delivery=response.getJSONObject("data")
                        // The server must return the same delivery id, marked finished.
                        if(delivery.getLong("id")!=op.getLong("delivery_id") || !delivery.getBoolean("finished"))
                            throw IllegalStateException("Check failed.")
                        sent(operation)
                    }
                    "visit_end" -> {
                        // Check-out waits until every document at the same stop has all of its
                        // result rows sent. A document with no result row does not hold it back.
                        val document = store.documents(trip).firstOrNull { it.getLong("id") == op.getLong("delivery_id") }
                            ?: throw IllegalStateException("Parada local não encontrada.")
                        val stopKey = DeliveryIdentity.stopKey(document)
                        val documentIds = store.documents(trip).filter { DeliveryIdentity.stopKey(it) == stopKey }
                            .map { it.getLong("id") }
                        if (documentIds.any { id ->
                                store.rows("SELECT state FROM outbox WHERE trip_id=? AND delivery_id=? AND kind='result'",
                                    trip, id.toString()
                                ).any { it.optString("state") != "sent" }
                            }) {
                            blockedTrips.add(trip)
                            continue
                        }
                        val response = api.request(
                            "POST", "/trips/$trip/stops/${op.getLong("delivery_id")}/check-out",
                            JSONObject(op.getString("payload"))
                        )
                        if (response.getJSONObject("data").getString("state") != "closed")
                            throw IllegalStateException("Check failed.")
                        store.db.execSQL(
                            "UPDATE stop_visits SET server_state='closed' WHERE trip_id=? AND anchor_delivery_id=?",
                            arrayOf(trip, op.getLong("delivery_id").toString())
                        )
                        sent(operation)
                    }
                    "finish" -> {
                        // Any result or visit row of the trip that is not sent, including ones in
                        // attention, blocks the finish.
                        val unresolved = store.rows(
                            "SELECT 1 FROM outbox WHERE trip_id=? AND kind IN ('result','visit_start','visit_end') AND state!='sent'",
                            trip
                        )
                        if (unresolved.isNotEmpty()) {
                            blockedTrips.add(trip)
                            continue
                        }
                        val response=api.request("POST","/trips/$trip/finish",JSONObject(op.getString("payload")))
                        if(response.getJSONObject("data").getString("state")!="closed")throw IllegalStateException("Check failed.")
                        // Saving the returned trip and marking the row sent run in one
                        // transaction, so they commit together.
                        store.transaction{store.saveTrip(response.getJSONObject("data"));sent(operation)}
                    }
                    else -> throw IllegalStateException("Operação local desconhecida.")
                }
            } catch (exception:Exception){
                // Only ApiFailure carries an HTTP status and a server code. Other exceptions are
                // sorted by their type.
                val failure=exception as? ApiFailure
                val httpStatus=failure?.status
                // A photo upload rejected with 401/403 is retried instead of requiring a new login.
                val renewUploadOnly=failure?.code=="PHOTO_PUT_FAILED"&&httpStatus in listOf(401,403)
                // The order of these cases matters. A 403 with PHOTO_PUT_FAILED becomes retry, a
                // plain 401 becomes needs_login, and 404 becomes attention. 408, 425 and 429 pass
                // over the 4xx rule.
                val state=when{
                    renewUploadOnly -> "retry"
                    httpStatus==401 -> "needs_login"
                    httpStatus==409 -> "attention"
                    httpStatus!=null && httpStatus in 400..499 && httpStatus !in listOf(408,425,429) ->"attention"
                    exception is IllegalArgumentException || exception is IllegalStateException || exception is JSONException -> "attention"
                    else -> "retry"
                }
                val attempts=op.getInt("attempts")+1
                // The delay is 30 s times 2^(attempts−1), with the exponent capped at 10 and the
                // total at 6 h. Attempt 1 waits 30 000 ms and attempt 4 waits 240 000 ms. Attempt
                // 11 would wait 30 720 000 ms but is capped to 21 600 000.
                val delay=minOf(21_600_000L,30_000L * (1L shl minOf(attempts - 1,10)))
                // When the server gave no code, the state chooses between the two local codes.
                val errorCode=failure?.code
                    ?: if(state=="attention") "LOCAL_PROOF_OR_RESPONSE_INVALID" else "NETWORK_UNAVAILABLE"
                store.db.update("outbox",ContentValues().apply {put("state",state);put("attempts",attempts);put("next_attempt",now()+delay);put("error",errorCode)},"operation_id=?",arrayOf(operation))
                if(state=="retry") retry=true
                blockedTrips.add(trip)
                // needs_login moves every pending or retry row of every trip to needs_login and
                // ends the pass. Rows in attention are left alone.
                if(state=="needs_login"){store.db.execSQL("UPDATE outbox SET state='needs_login',error='LOGIN_REQUIRED' WHERE state IN ('pending','retry')");return retry}
            }
        }
        retry
    }
    /**
     * Clears the error left by any earlier failed attempt.
     */
    private fun sent(operation:String)=store.db.execSQL("UPDATE outbox SET state='sent',error=NULL WHERE operation_id=?",arrayOf(operation))
    private fun uploadPhotos(body:JSONObject,trip:String){
        // Receiver, executed and non_executed count only when they hold a client id. Every object
        // in additional_photos is taken without that filter.
        val refs=listOf("receiver","executed","non_executed").mapNotNull{body.optJSONObject(it)}
            .filter{it.optString("_photo_client_id").isNotBlank()}+
            (body.optJSONArray("additional_photos") ?: JSONArray()).let{array-> (0 until array.length()).map{array.getJSONObject(it)} }
        // single() fails on a missing or duplicate photo row. distinctBy uploads a photo shared by
        // two references once, and photos already uploaded are skipped. Uploads go at most three
        // per request.
        refs.map{ref-> store.rows("SELECT * FROM photos WHERE client_id=?",ref.getString("_photo_client_id")).single()}
            .distinctBy{it.getString("client_id")}.filter{it.getString("state")!="uploaded"}.chunked(3).forEach{chunk->
                val descriptors=chunk.map{photo->
                    val file=File(photo.getString("path"))
                    // The file must still match the size and SHA-256 stored for it, so a changed
                    // or missing proof file ends the upload.
                    if(!file.isFile||file.length()!=photo.getLong("size_bytes")||ProofFiles.hash(file)!=photo.getString("sha256")) throw IllegalStateException("Foto local alterada ou ausente.")
                    JSONObject().put("client_id",photo.getString("client_id")).put("delivery_id",photo.getLong("delivery_id")).put("kind",photo.getString("kind")).put("size_bytes",file.length()).put("sha256",photo.getString("sha256")).put("photo_base64",Base64.encodeToString(file.readBytes(),Base64.NO_WRAP))
                }
                val response=api.request("POST","/trips/$trip/photos/batch",JSONObject().put("photos",JSONArray(descriptors)))
                val reservations=response.getJSONArray("data")
                // The reply must hold exactly one reservation for each client id that was sent, no
                // more and no fewer.
                if(reservations.length()!=chunk.size) throw IllegalStateException("Check failed.")
                val returned=(0 until reservations.length()).map{reservations.getJSONObject(it)}
                val byClient=returned.associateBy{it.getString("client_id")}
                if(byClient.keys!=chunk.map{it.getString("client_id")}.toSet()) throw IllegalStateException("Check failed.")
                chunk.forEach{photo->
                    val reservation=byClient.getValue(photo.getString("client_id"))
                    // The remote id is saved before the state is checked, so it is kept even when
                    // the reply rejects the photo.
                    store.db.execSQL("UPDATE photos SET remote_id=? WHERE client_id=?",arrayOf(reservation.getString("id"),photo.getString("client_id")))
                    if(reservation.getString("state")!="uploaded") throw IllegalStateException("Check failed.")
                    store.db.execSQL("UPDATE photos SET state='uploaded' WHERE client_id=?",arrayOf(photo.getString("client_id")))
                }
            }
        // Every reference is read again from the table, so photos uploaded in earlier passes also
        // get their remote id. The objects are changed in place inside body.
        refs.forEach{ref->
            val photo=store.rows("SELECT * FROM photos WHERE client_id=?",ref.getString("_photo_client_id")).single()
            if(photo.getString("state")!="uploaded") throw IllegalStateException("Check failed.")
            ref.remove("_photo_client_id"); ref.put("photo_id",photo.getString("remote_id"))
        }
        // The additional photo objects are the same ones changed just above, so each now has
        // photo_id. Their ids replace the array, and an empty array is left as it is.
        body.optJSONArray("additional_photos")?.let{array->
            if(array.length()>0){
                body.remove("additional_photos")
                val ids=(0 until array.length()).map{array.getJSONObject(it).getString("photo_id")}
                body.put("additional_photo_ids",JSONArray(ids))
            }
        }
    }
}
