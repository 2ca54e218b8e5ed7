/*
 * Drives DetailActivity for a checked-in stop with two documents. The finish button first refuses
 * while a document has no result, then asks for confirmation and queues every result plus the
 * visit end together. After that, the test checks the outbox order, the payload shapes, the closed
 * visit and the unique outbox work enqueued for the active account. Last, it opens the menu
 * entries for the stop's data dialog and for the map, which receives the recipient's coordinates
 * as a geo URI.
 */
package com.example.entregaoracullos10

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The stop's service screen finishes the visit and shows the stop's data, sync state and map. */
@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    @Test
    fun finishQueuesEveryResultAndTheMenuShowsTheStop() {
        val context = TestSupport.context
        // The active account id names the unique work, outbox-drv-test, that is looked up after
        // finishing.
        context.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE).edit().putString("activeAccountId", "drv-test").commit()
        TestSupport.initWork()
        // Both documents share stop-1 and carry the same recipient coordinates, which the map
        // intent later uses.
        val store = TestSupport.startedTrip(*listOf(11L, 12L).map {
            TestSupport.document(it, "0001$it", "stop-1", "Mercado").apply { getJSONObject("recipient").put("latitude", -22.9064).put("longitude", -47.0616) }
        }.toTypedArray())
        val stop = store.documents("trip-1").first()
        // Check-in alone queues visit_start against the first document, 11, and it stays the only
        // outbox row until the visit is finished.
        Outbox(context, store).checkInStop(stop, null)
        val photo = File(context.filesDir, "proof.jpg").apply { writeBytes(ByteArray(64) { 7 }) }
        store.helper.saveReceiver(stop, JSONObject().put("name", "Ana").put("cpf", "123").put("relationship", "Gerente").put("photo_path", photo.path).toString())
        // Only document 11 has a result at this point, so the first click on finish is refused and
        // queues nothing.
        store.helper.saveExecuted(11, JSONObject().put("photo_path", photo.path).put("observations", "ok"))
        val activity = Robolectric.buildActivity(DetailActivity::class.java,
            Intent(context, DetailActivity::class.java).putExtra("ITEM_DETAIL", stop.toString())).setup().get()
        // Lists the outbox as "kind delivery_id" in insertion order, by rowid.
        fun queued() = store.rows("SELECT kind,delivery_id FROM outbox ORDER BY rowid").map { "${it.getString("kind")} ${it.getLong("delivery_id")}" }

        activity.findViewById<View>(R.id.finish_button).performClick()
        assertEquals("Informe o resultado de cada documento e o recebedor dos executados.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("visit_start 11"), queued())

        store.helper.saveNonExecuted(12, JSONObject().put("photo_path", photo.path).put("reason", "Estabelecimento fechado").put("observations", ""))
        activity.findViewById<View>(R.id.finish_button).performClick()
        // Finishing waits on this confirmation, so nothing new is queued until its positive button
        // is pressed.
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf("visit_start 11"), queued())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idleUntil { activity.isFinishing }
        assertEquals("Visita finalizada no dispositivo. Sincronização pendente.", ShadowToast.getTextOfLatestToast())
        // The results are queued in document order between the visit's start and end, and both
        // visit rows use document 11.
        assertEquals(listOf("visit_start 11", "result 11", "result 12", "visit_end 11"), queued())
        val results = store.rows("SELECT payload FROM outbox WHERE kind='result' ORDER BY delivery_id").map { JSONObject(it.getString("payload")) }
        assertTrue(results[0].has("executed"))
        assertEquals("Estabelecimento fechado", results[1].getJSONObject("non_executed").getString("reason"))
        assertEquals("closed", store.helper.visitFor(stop)!!.getString("state"))
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(context).getWorkInfosForUniqueWork("outbox-drv-test").get().single().state)

        shadowOf(activity).clickMenuItem(R.id.action_cadastro)
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(message.contains("\"destination_name\": \"Mercado\""))
        // The stop dialog reports each document's sync state, and the queued result of document 12
        // is shown as pending.
        assertTrue(message.contains("Documento 12: pending"))
        shadowOf(activity).clickMenuItem(R.id.action_mapa)
        TestSupport.idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val map = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, map.action)
        // The coordinates are encoded into the query of a geo URI centred on 0,0.
        assertEquals("geo:0,0?q=" + Uri.encode("-22.9064,-47.0616"), map.dataString)
    }
}
