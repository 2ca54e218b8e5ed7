/*
 * Robolectric test of VisitActivity's check-in. It opens the screen from a stored document, taps
 * the action button and waits for the background check-in to finish. It then checks the status
 * text, the queued outbox work, the activity a second tap starts, and the refusal when another
 * stop is checked in while the first visit is open. Location providers are switched off so the
 * check-in does not wait for a location.
 */
package com.example.entregaoracullos10

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VisitActivityTest {
    /**
     * Builds the activity with setup() from extras made from the document; ITEM_DETAIL carries the
     * whole document as JSON text.
     */
    private fun open(document: JSONObject) = Robolectric.buildActivity(VisitActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), VisitActivity::class.java)
            .putExtra("ITEM_DETAIL", document.toString())
            .putExtra("ITEM_COMBINED_TEXT", "Destino\nEndereço")
            .putExtra("NUMBER", document.getString("identification_number"))
            .putExtra("SERIES", document.getString("identification_series"))
            .putExtra("COMPANY", "1").putExtra("BRANCH", "1")).setup().get()

    /**
     * The check-in runs on Dispatchers.IO; the main looper is drained until the button is free
     * again. The 8 s bound is below FreshLocation's 12 s wait, so a check-in that waited for a fix
     * fails the status checks that follow.
     */
    private fun checkIn(activity: VisitActivity) {
        activity.findViewById<View>(R.id.visitAction).performClick()
        val deadline = System.currentTimeMillis() + 8_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // The loop ends as soon as the label changes; after the deadline it returns silently
            // and leaves the outcome to the assertions that follow.
            if (activity.findViewById<Button>(R.id.visitAction).text != "Aguarde…") return
            Thread.sleep(20)
        }
    }

    @Test
    fun checkInOpensTheVisitAndRefusesASecondStop() {
        val context = RuntimeEnvironment.getApplication()
        // Written with commit, so the account is stored before the activity opens.
        context.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE).edit().putString("activeAccountId", "drv-test").commit()
        // Robolectric starts with the GPS provider on; without providers FreshLocation returns null at once.
        val locations = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { locations.setProviderEnabled(it, false) }
        TestSupport.initWork()
        val store = TestSupport.startedTrip(TestSupport.document(11, "000123", "stop-1", "Mercado"), TestSupport.document(12, "000124", "stop-2", "Farmácia"))
        // The first two documents in store order, one per stop, so the second check-in targets
        // another stop.
        val (first, second) = store.documents("trip-1")

        val visit = open(first)
        assertEquals("Pendente", visit.findViewById<TextView>(R.id.visitStatus).text.toString())
        checkIn(visit)
        assertEquals("Em andamento", visit.findViewById<TextView>(R.id.visitStatus).text.toString())
        // Exactly one row is queued for the trip, of kind visit_start.
        assertEquals(listOf("visit_start"), store.rows("SELECT kind FROM outbox WHERE trip_id=?", "trip-1").map { it.getString("kind") })
        // Once the visit is open, the same button leads to DetailActivity instead of checking in
        // again.
        visit.findViewById<View>(R.id.visitAction).performClick()
        assertEquals(DetailActivity::class.java.name, shadowOf(visit).nextStartedActivity.component?.className)

        val other = open(second)
        checkIn(other)
        assertEquals("Faça checkout da parada atual antes de iniciar outra.", ShadowToast.getTextOfLatestToast())
        assertEquals("Pendente", other.findViewById<TextView>(R.id.visitStatus).text.toString())
        // Counts rows of every trip: still one, so the refused check-in queued nothing.
        assertEquals(1, store.rows("SELECT 1 FROM outbox").size)
    }
}
