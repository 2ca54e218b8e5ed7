/*
 * Checks the cancel screen for a stop with two documents. Before check-in, saving is refused with
 * a toast and the screen stays open. After check-in, one save writes the chosen reason and the
 * notes into every document of the stop, and enqueueing the stop puts one result per document in
 * the outbox, each carrying that reason.
 */
package com.example.entregaoracullos10

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DetailCancelActivityTest {
    /**
     * Opens the screen with the extras it reads, types the notes and presses save, leaving the
     * reason spinner on its default choice; the activity is returned so that its finishing state
     * can be checked.
     */
    private fun cancel(stop: JSONObject, notes: String): DetailCancelActivity {
        val activity = Robolectric.buildActivity(DetailCancelActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), DetailCancelActivity::class.java)
                .putExtra("ITEM_DETAIL", stop.toString()).putExtra("ACTION_TYPE", "Entrega")
                .putExtra("SERIES", "1").putExtra("NUMBER", stop.getString("identification_number"))).setup().get()
        activity.findViewById<EditText>(R.id.cancel_notes).setText(notes)
        activity.findViewById<View>(R.id.save_button).performClick()
        return activity
    }

    @Test
    fun cancelsEveryDocumentOfACheckedInStopAndRefusesBeforeCheckIn() {
        val context = RuntimeEnvironment.getApplication()
        val store = TestSupport.startedTrip(TestSupport.document(11, "000123", "stop-1", "Mercado"), TestSupport.document(12, "000124", "stop-1", "Mercado"))
        val helper = store.helper
        val stop = store.documents("trip-1").first()
        // Maps each record's canceled text to null when it is blank or the literal text null,
        // which optString can return for a JSON null.
        fun canceled() = helper.recordsForStop(stop).map { it.optString("canceled").takeIf { c -> c.isNotBlank() && c != "null" } }

        val refused = cancel(stop, "Antes do check-in")
        assertEquals("Faça check-in na parada antes de informar documentos.", ShadowToast.getTextOfLatestToast())
        assertFalse(refused.isFinishing)
        assertEquals(listOf(null, null), canceled())

        Outbox(context, store).checkInStop(stop, null)
        val saved = cancel(stop, "Cliente fechado")
        // The reason is whatever the spinner selected by default, so the test does not depend on
        // the order of the reason list.
        val reason = saved.findViewById<Spinner>(R.id.cancel_reason).selectedItem.toString()
        assertTrue(saved.isFinishing)
        canceled().forEach {
            assertEquals(reason, JSONObject(it!!).getString("reason_canceled"))
            assertEquals("Cliente fechado", JSONObject(it).getString("observations"))
        }

        // Results reach the outbox only when the stop is enqueued, not when the cancel is saved.
        Outbox(context, store).enqueueStop(stop)
        val results = store.rows("SELECT delivery_id,payload FROM outbox WHERE kind='result' ORDER BY delivery_id")
        assertEquals(listOf(11L, 12L), results.map { it.getLong("delivery_id") })
        results.forEach { assertEquals(reason, JSONObject(it.getString("payload")).getJSONObject("canceled").getString("reason_canceled")) }
    }
}
