/*
 * Shares the setup for home-screen tests against the stub server: the rule starts the server,
 * setUp prepares WorkManager, logs in and turns location off, and open builds NavBar and waits
 * until the primary button leaves its waiting text. The tests act through the trip selector, the
 * primary action, the order refresh button and the navigation drawer, and write into the
 * fragment's TripStore to create states the server or the driver would produce. They cover the
 * trip list and switching trips, a start refused with a conflict and then accepted with a GPS fix,
 * requests left hanging across pause and navigation, and the sync, review, re-login and finish
 * stages of the primary button.
 */
package com.example.entregaoracullos10

import android.content.DialogInterface
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.example.entregaoracullos10.ui.home.HomeFragment
import com.google.android.material.navigation.NavigationView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** joao logged in against the stub server; NavBar opens with HomeFragment as the start screen. */
abstract class HomeScreenTest {
    @get:Rule val server = TestSupport.StubServer()
    val stub get() = server.stub
    val context get() = TestSupport.context
    lateinit var controller: ActivityController<NavBar>
    val activity: NavBar get() = controller.get()
    /**
     * The HomeFragment sits in the child fragment manager of the navigation host; single fails the
     * test unless there is exactly one.
     */
    val home get() = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager
        .fragments.filterIsInstance<HomeFragment>().single()

    @Before fun setUp() {
        TestSupport.initWork()
        TestSupport.login()
        // Location starts off, so no fix exists until gpsFix turns it on.
        location.setLocationEnabled(false)
    }

    fun open() { controller = Robolectric.buildActivity(NavBar::class.java).setup(); settle() }
    /** Back to the screen: onResume downloads the list and the selected manifest again. */
    fun reopen() { controller.pause().resume(); settle() }
    /**
     * Waits until the primary action no longer shows its busy text, which is how each click and
     * resume here knows the fragment has finished its work.
     */
    fun settle() = TestSupport.idleUntil { text(R.id.primaryAction) != "Aguarde…" }
    fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    fun click(id: Int) { activity.findViewById<View>(id).performClick(); settle() }
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Marks the active network as having internet; the tests call this before pressing the order
     * refresh button.
     */
    fun internet() = context.getSystemService(ConnectivityManager::class.java).let { network ->
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }

    private val location get() = shadowOf(context.getSystemService(LocationManager::class.java))
    /**
     * Sets a fresh GPS fix with 8 m accuracy, its wall-clock and elapsed-realtime times both
     * current; the start payload later carries its latitude of -22.91.
     */
    fun gpsFix() = location.run {
        setLocationEnabled(true)
        setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -22.91; longitude = -47.06; accuracy = 8f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest : HomeScreenTest() {
    /** "name · state label" of each row the stop list binds. */
    private fun rows(): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = list.adapter!!
        // Each row is bound through a new view holder instead of read from the RecyclerView's
        // children, so rows that are off screen are included too.
        return (0 until adapter.itemCount).map { i ->
            val row = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, i) }.itemView
            "${row.findViewById<TextView>(R.id.destinationNameTextView).text} · ${row.findViewById<TextView>(R.id.stopStateTextView).text}"
        }
    }

    /**
     * A new ENQUEUED id after a click shows that the work was enqueued again.
     */
    private fun outboxWork() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("outbox-drv-joao").get()
        .filter { it.state == WorkInfo.State.ENQUEUED }.map { it.id }

    @Test fun downloadsTripsSwitchesTripAndPullsTheStopOrder() {
        open()
        assertEquals("Próxima viagem", text(R.id.tripSummary))
        assertEquals("3 visitas · 4 documentos", text(R.id.tripProgressText))
        assertEquals(listOf("Mercado Central Campinas · Pendente", "Farmácia Cambuí · Pendente", "Distribuidora Taquaral · Pendente"), rows())
        assertEquals("Iniciar viagem", text(R.id.primaryAction))

        val selector = activity.findViewById<Spinner>(R.id.tripSelector)
        assertEquals(listOf("0998 · Encerrada", "1001 · Em preparação", "1002 · Em preparação"),
            (0 until selector.count).map { selector.getItemAtPosition(it).toString() })
        // Position 2 is trip 1002, which is not the loaded trip, so the button offers to load it.
        selector.setSelection(2)
        settle()
        assertEquals("Carregar viagem", text(R.id.primaryAction))
        click(R.id.primaryAction)
        assertEquals("3 visitas · 3 documentos", text(R.id.tripProgressText))
        assertEquals("Padaria Barão Geraldo · Pendente", rows().first())

        // A local order that the server has since replaced: the button pulls the server's order.
        internet()
        val store = home.store
        // Setting stop 5103 to order 0 and dropping applied_order_revision makes the local order
        // stale; the refresh then restores the server's order.
        store.db.execSQL("UPDATE deliveries SET route_order=0 WHERE remote_id=?", arrayOf("5103"))
        store.db.execSQL("UPDATE trips SET data=? WHERE id=?", arrayOf(store.trip("trip-1002").apply { remove("applied_order_revision") }.toString(), "trip-1002"))
        activity.findViewById<View>(R.id.orderRefreshButton).performClick()
        TestSupport.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Ordem das paradas atualizada.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Padaria Barão Geraldo · Pendente", "Empório Sousas · Pendente", "Indústria Ipaussurama · Pendente"), rows())
    }

    @Test fun requestsCancelledWithTheScreenLeaveRefreshAndOrderPullsUsable() {
        open()
        internet()
        val fragment = home
        // The 20 s order pull hangs while the app goes to the background and comes back.
        server.Silence().use { silent ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
            TestSupport.idleUntil { silent.taken.isNotEmpty() }
            controller.pause().stop()
        }
        controller.start().resume()
        settle()
        ShadowToast.reset()
        // Clicks are repeated until one produces a toast, and that toast must report the order as
        // already current.
        TestSupport.idleUntil { activity.findViewById<View>(R.id.orderRefreshButton).performClick(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("A ordem das paradas já está atualizada.", ShadowToast.getTextOfLatestToast())

        // A refresh hangs while the driver opens the route screen; back home, the screen refreshes again.
        val navView = activity.findViewById<NavigationView>(R.id.nav_view)
        // The resume starts a refresh that hangs, and the drawer switches to the route screen
        // while it is pending.
        server.Silence().use { silent ->
            controller.pause().resume()
            TestSupport.idleUntil { silent.taken.isNotEmpty() }
            navView.menu.performIdentifierAction(R.id.nav_gallery, 0)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Returning home is only tried once the fragment reports it is no longer busy.
        TestSupport.idleUntil { !fragment.busy }
        navView.menu.performIdentifierAction(R.id.nav_home, 0)
        settle()
        assertEquals("Viagens atualizadas.", text(R.id.tripMessage))
    }

    @Test fun startsTheTripWithTheFixAndReportsAConflict() {
        open()
        val store = home.store
        // The server has moved on since the download: the start is refused with 409.
        store.saveTrip(store.trip("trip-1001").put("revision", 0))
        click(R.id.primaryAction)
        assertEquals("A viagem foi atualizada. Atualize a lista antes de continuar.", text(R.id.tripMessage))
        assertEquals("Próxima viagem", text(R.id.tripSummary))
        assertTrue(store.rows("SELECT start_payload FROM trips WHERE id='trip-1001'").single().isNull("start_payload"))

        // Reopening downloads the trip again, restoring revision 1, as the second start's
        // expected_revision shows.
        reopen()
        gpsFix()
        assertEquals("Iniciar viagem", text(R.id.primaryAction))
        click(R.id.primaryAction)
        assertEquals("Em andamento", text(R.id.tripSummary))
        assertEquals("0/4 concluídos", text(R.id.tripProgressText))
        // Both the refused and the accepted start reached the server.
        assertEquals(2, stub.requests().count { it == "POST /v1/mobile/trips/trip-1001/start" })
        val body = JSONObject(store.rows("SELECT start_payload FROM trips WHERE id='trip-1001'").single().getString("start_payload"))
        assertEquals(1, body.getInt("expected_revision"))
        assertEquals(-22.91, body.getJSONObject("start_location").getDouble("latitude"), 0.0)
    }

    @Test fun syncsReviewsLogsInAgainAndFinishes() {
        open()
        click(R.id.primaryAction)
        val store = home.store
        // Checking in queues an outbox row, which turns the primary action into the sync button.
        Outbox(context, store).checkInStop(store.documents("trip-1001").first(), null)
        reopen()
        assertEquals("Sincronizar pendências", text(R.id.primaryAction))
        var work = outboxWork()
        click(R.id.primaryAction)
        assertEquals("Sincronização iniciada. Seus dados permanecem salvos no aparelho.", text(R.id.tripMessage))
        assertNotEquals(work, outboxWork())

        // Rows parked as needs_login make the primary action open MainActivity for
        // re-authentication instead of syncing.
        store.db.execSQL("UPDATE outbox SET state='needs_login'")
        reopen()
        click(R.id.primaryAction)
        val login = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, login.component?.className)
        assertTrue(login.getBooleanExtra("REAUTHENTICATE", false))

        // Rows in attention change the button to review, and clicking it shows a dialog instead of
        // syncing.
        store.db.execSQL("UPDATE outbox SET state='attention'")
        reopen()
        assertEquals("Revisar sincronização", text(R.id.primaryAction))
        click(R.id.primaryAction)
        assertTrue(dialog().findViewById<TextView>(android.R.id.message)!!.text.startsWith("Alguns documentos precisam de revisão."))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Every stop checked out and every document's result queued and sent.
        store.db.execSQL("UPDATE stop_visits SET state='closed'")
        store.db.execSQL("UPDATE deliveries SET finished=1")
        // Inserts one result row per delivery so that every document counts as having its result
        // queued; all rows are then marked sent.
        store.db.execSQL("INSERT INTO outbox(operation_id,trip_id,delivery_id,kind,payload) SELECT 'r'||remote_id,trip_id,remote_id,'result','{}' FROM deliveries")
        store.db.execSQL("UPDATE outbox SET state='sent'")
        reopen()
        assertEquals("Finalizar viagem", text(R.id.primaryAction))
        work = outboxWork()
        click(R.id.primaryAction)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // Confirming the finish queues only the finish row, and the button then offers to finish
        // and sync.
        assertEquals(listOf("finish"), store.rows("SELECT kind FROM outbox WHERE state='pending'").map { it.getString("kind") })
        assertNotEquals(work, outboxWork())
        assertEquals("Finalizar e sincronizar", text(R.id.primaryAction))
    }
}
