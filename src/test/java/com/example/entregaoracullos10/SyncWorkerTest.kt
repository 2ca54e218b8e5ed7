/*
 * A whole trip is worked offline against the stub, then the queued outbox is sent by SyncWorker,
 * and the test checks the order of requests the stub received. The test logs in, lists and selects
 * a trip, loads its manifest and starts it over the API. For each stop it then records a check-in,
 * a receiver, a result per document and an enqueue, and finally finishes the trip. Scheduling the
 * worker and marking its constraints met runs it on the synchronous executor from initWork, so its
 * final state and the stub's log can be read right away.
 */
package com.example.entregaoracullos10

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.DatabaseHelper

/** The outbox of a whole trip, queued offline, sent by SyncWorker as the app schedules it. */
@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    @get:Rule val server = TestSupport.StubServer()
    private val stub get() = server.stub
    /**
     * This is the same application context the helpers use, so the store and the outbox share one
     * database.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before fun setUp() = TestSupport.initWork()

    @Test fun sendsCheckInPhotoResultCheckOutAndFinishInOrder() {
        val account = TestSupport.login()
        val store = TripStore(DatabaseHelper(context))
        val api = MobileApi(context, account)
        store.refreshList(api.request("GET", "/trips").getJSONArray("data"))
        val trip = store.selectedId()!!
        store.reconcile(api.request("GET", "/trips/$trip"))
        // Starting the trip goes through the API; the requests recorded after it are the outbox's
        // own.
        store.saveTrip(api.request("POST", "/trips/$trip/start", store.startBody(trip)).getJSONObject("data"))
        val outbox = Outbox(context, store)
        // Each call saves a new 8 by 8 blue bitmap and returns its path, so every receiver and
        // result points at its own file.
        val proof = { ProofFiles.save(context, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }).absolutePath }
        // Every stop is visited offline: check-in, a result per document (collections are just
        // confirmed; deliveries carry a proof photo and who received them), check-out.
        store.documents(trip).distinctBy(DeliveryIdentity::stopKey).forEach { stop ->
            outbox.checkInStop(stop, null)
            store.helper.saveReceiver(stop, JSONObject().put("name", "Ana").put("cpf", "123").put("relationship", "Gerente").put("photo_path", proof()).toString())
            store.helper.documentsForStop(stop).forEach { document ->
                val id = document.getLong("id")
                // Collections are only confirmed, with no photo; deliveries get a proof photo and
                // notes.
                if (DeliveryRules.isCollection(DeliveryIdentity.typeLabel(document))) store.helper.saveCollectionResult(id, true, "")
                else store.helper.saveExecuted(id, JSONObject().put("photo_path", proof()).put("observations", "ok"))
            }
            outbox.enqueueStop(stop)
        }
        // The finish is queued after every stop, so it is the last request sent.
        outbox.finish(trip)

        SyncWorker.schedule(context)
        // The worker is unique per account, named "outbox-" plus the account id, and exactly one
        // instance is expected.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("outbox-$account").get().single()
        // Once its constraints are met, the test driver runs the work at once.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)

        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(context).getWorkInfoById(work.id).get()!!.state)
        // Requests up to and including /start are dropped. The rest are reduced to short labels:
        // photo batches become "photo", the stop prefix is removed, and document results become
        // "result" followed by the id.
        val sent = stub.requests().dropWhile { !it.endsWith("/start") }.drop(1).map {
            it.substringAfter("/trips/$trip/").replace("photos/batch", "photo")
                .replace(Regex("^stops/\\d+/"), "").replace(Regex("^documents/(\\d+)/result$"), "result $1")
        }
        // The first two stops each send one photo batch before their results. The third stop only
        // has a collection, 5004, so it sends no photo.
        assertEquals(
            listOf(
                "check-in", "photo", "result 5001", "result 5002", "check-out",
                "check-in", "photo", "result 5003", "check-out",
                "check-in", "result 5004", "check-out", "finish"
            ), sent
        )
        // Every outbox entry has reached the sent state.
        assertEquals(setOf("sent"), outbox.entries(trip).map { it.getString("state") }.toSet())
        // After the finish request, the locally stored trip is closed.
        assertEquals("closed", store.trip(trip).getString("state"))
    }
}
