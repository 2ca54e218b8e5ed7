/*
 * Robolectric tests of the route screen. Each test runs NavBar against the per-test stub server
 * and fakes a GPS fix through the shadow LocationManager. It then opens the route screen from the
 * drawer and reads its cards and summary fields. openRoute waits until the save button is enabled
 * before handing the view back, and tapButton waits for it to be enabled again, so every assertion
 * runs after the screen has finished its work. The three tests cover the following cases: an
 * ERP-fixed order being kept, with a fallback to Maps when routing is off; leaving the screen
 * mid-request without a crash; and nearest-next-stop reordering of a closed trip kept on the
 * device.
 */
package com.example.entregaoracullos10

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.example.entregaoracullos10.ui.route_manager.RouteManagerFragment
import com.google.android.material.navigation.NavigationView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.DatabaseHelper

/** The route screen from the drawer, with road legs from the server's routing matrix. */
@RunWith(RobolectricTestRunner::class)
class RouteManagerFragmentTest {
    /**
     * The rule starts a fresh stub before each test and points the app at it through a system
     * property. The stub getter reads it through the rule each time, so the tests can change
     * routing settings while the app runs.
     */
    @get:Rule val server = TestSupport.StubServer()
    private val stub get() = server.stub
    /**
     * This is only set by openRoute, so any test that reads nav, or waits on its started
     * activities, must call openRoute first.
     */
    private lateinit var nav: NavBar

    /**
     * Each test gets its own test WorkManager with a synchronous executor, so work the app
     * enqueues runs inside the test.
     */
    @Before fun setUp() = TestSupport.initWork()

    /** A fresh GPS fix at the given place. */
    private fun device(latitude: Double, longitude: Double) {
        // Enabling the provider and seeding its last known location is enough for the app to find
        // a position without any real GPS updates.
        val manager = shadowOf(TestSupport.context.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude; accuracy = 10f
            // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix's
            // age is near zero whichever clock the app measures it with.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /** Opens home, lets it talk to the server, then picks the route item in the drawer and waits for the route. */
    private fun openRoute(): View {
        nav = Robolectric.buildActivity(NavBar::class.java).setup().get()
        // Home has finished talking to the server once its trip message is neither blank nor still
        // "Conectando…". Only then is the drawer used, so the route screen opens with the trip
        // already loaded.
        TestSupport.idleUntil { nav.findViewById<TextView>(R.id.tripMessage).text.let { it.isNotBlank() && it != "Conectando…" } }
        nav.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_gallery, 0)
        var route: View? = null
        TestSupport.idleUntil {
            // The route fragment sits inside the navigation host's child fragment manager. It is
            // looked up again on every poll because it may not exist yet on the first passes.
            route = nav.supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.fragments
                ?.filterIsInstance<RouteManagerFragment>()?.firstOrNull()?.view
            // An enabled save button is taken as the sign that the route has been computed and the
            // cards are filled.
            route?.findViewById<Button>(R.id.save_button)?.isEnabled == true
        }
        // The non-null assertion holds because idleUntil fails the test on timeout instead of
        // returning.
        return route!!
    }

    /**
     * This returns as soon as the button is enabled again. The tests take that as the end of the
     * work the tap started.
     */
    private fun tapButton(route: View) {
        val button = route.findViewById<Button>(R.id.save_button)
        button.performClick()
        TestSupport.idleUntil { button.isEnabled }
    }

    /**
     * This reads the TextView with the given id from each card, in child order, so the lists
     * compare the order the screen shows.
     */
    private fun cards(route: View, id: Int) = route.findViewById<ViewGroup>(R.id.cardsContainer).let { cards ->
        (0 until cards.childCount).map { cards.getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    private fun text(route: View, id: Int) = route.findViewById<TextView>(id).text.toString()

    @Test
    fun showsRoadLegsKeepsTheErpOrderAndFallsBackToMaps() {
        TestSupport.login()
        // The origin sent to Maps later in this test is this fix, "-22.87,-47.056".
        device(-22.87, -47.056)
        val route = openRoute()
        val stored = listOf("Mercado Central Campinas", "Farmácia Cambuí", "Distribuidora Taquaral")
        assertEquals(stored, cards(route, R.id.destinationNameTextView))
        val legs = listOf("8 min · 5.3 km", "4 min · 2.3 km", "5 min · 3.0 km")
        // Only the shape of the clock time at the end is checked, two digits, a colon and two
        // digits. The shown text is the assertion message, so a mismatch prints what the card
        // said.
        cards(route, R.id.routeEstimateTextView).zip(legs).forEach { (shown, leg) -> assertTrue(shown, shown.matches(Regex("Pendente · $leg · \\d\\d:\\d\\d"))) }
        // The distance total is the sum of the three legs: 5.3 + 2.3 + 3.0 = 10.6 km.
        assertEquals(listOf("3", "10.6 km", "16 min"), listOf(R.id.stopCountTextView, R.id.distanceAtualTextView, R.id.durationTotalTextView).map { text(route, it) })

        // trip-1001 is preparing: its order comes from the ERP and is kept.
        tapButton(route)
        // Because the trip's order comes from the ERP, the tap only shows this toast. Both the
        // cards and the stored recipients keep their order.
        assertEquals("A ordem desta viagem é definida pelo ERP.", ShadowToast.getTextOfLatestToast())
        assertEquals(stored, cards(route, R.id.destinationNameTextView))
        assertEquals(stored, DatabaseHelper(TestSupport.context).getUniqueRecipientData().map { it.getString("destination_name") })

        // From here the stub reports routing as not configured, so the next tap takes the fallback
        // path.
        stub.setRoutingConfigured(false)
        tapButton(route)
        assertEquals("Abrir rota no Maps", text(route, R.id.save_button))
        assertTrue(text(route, R.id.routeNoticeTextView).startsWith("O cálculo por ruas ainda não está configurado no servidor."))
        // Without road legs there is no total distance to show, so a dash stands in the field.
        assertEquals("—", text(route, R.id.distanceAtualTextView))
        route.findViewById<Button>(R.id.save_button).performClick()
        // The Maps intent is awaited by polling, because it may be started only after work the tap
        // hands off.
        TestSupport.idleUntil { shadowOf(nav).peekNextStartedActivity() != null }
        // nextStartedActivity consumes the intent, so it can be read only once.
        val maps = shadowOf(nav).nextStartedActivity
        assertEquals("com.google.android.apps.maps", maps.`package`)
        // The origin is the device fix. The destination plus the two waypoints, joined by "|",
        // make up the three stops.
        assertEquals(listOf("-22.87,-47.056", "-22.8747,-47.0562", "-22.9064,-47.0616|-22.8945,-47.0497"),
            listOf("origin", "destination", "waypoints").map { maps.data!!.getQueryParameter(it) })
    }

    @Test
    fun leavingTheScreenWhileTheRouteIsCalculatedKeepsTheAppRunning() {
        TestSupport.login()
        device(-22.87, -47.056)
        // The route is fully loaded before the test swaps the crash handler, so only failures from
        // the dropped request are collected.
        val route = openRoute()
        // What crashes the app on a device reaches the main thread's handler here.
        val crashes = mutableListOf<Throwable>()
        val main = Thread.currentThread()
        val handler = main.uncaughtExceptionHandler
        // Anything thrown to the main thread is recorded instead of ending the test run, and the
        // original handler is put back before the assertion.
        main.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, error -> crashes += error }
        // While the Silence is open, requests reach a socket that accepts and never replies, so
        // the route calculation stays in flight.
        server.Silence().use { silent ->
            route.findViewById<Button>(R.id.save_button).performClick()
            // A taken connection proves the calculation's request has started before the screen is
            // left.
            TestSupport.idleUntil { silent.taken.isNotEmpty() }
            // Switching to home removes the route fragment while its request is still pending.
            nav.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_home, 0)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The dropped request ends the calculation after the screen is gone.
        val end = System.currentTimeMillis() + 1_000
        // Closing the Silence drops the pending request. The looper then runs for a second more,
        // so any callback that fires after the screen is gone gets its chance to throw.
        TestSupport.idleUntil { System.currentTimeMillis() > end }
        main.uncaughtExceptionHandler = handler
        // Stack traces are compared as strings, so a failure prints each collected crash in full.
        assertEquals(emptyList<String>(), crashes.map { it.stackTraceToString() })
    }

    @Test
    fun roteirizarSavesTheNearestNextStopOrderWhenTheOrderIsNotFixed() {
        // maria has no trips at the server, so the closed trip kept on the device stays selected.
        TestSupport.login("maria", "senha456")
        // Everything in this test is kept on the device, so the trip is written straight into the
        // local store.
        val store = TripStore(DatabaseHelper(TestSupport.context))
        val trip = JSONObject().put("id", "trip-9").put("state", "closed").put("revision", 3).put("assembly_sequence", "1001")
        // Stored order A, B, C. From the device B is nearest; from B, C is nearer than A, though A is nearer the device.
        val documents = listOf("A" to -22.925, "B" to -22.89, "C" to -22.87).mapIndexed { index, (name, latitude) ->
            TestSupport.document(21L + index, "00002$index", "stop-$name", name)
                .apply { getJSONObject("recipient").put("latitude", latitude).put("longitude", -47.06) }
        }
        store.saveTrip(trip)
        // Reconciling a complete manifest stores the three documents in the order A, B, C.
        store.reconcile(JSONObject().put("complete", true).put("data", trip).put("deliveries", JSONArray(documents)))
        store.select("trip-9")
        device(-22.90, -47.06)
        val route = openRoute()
        assertEquals(listOf("A", "B", "C"), cards(route, R.id.destinationNameTextView))

        tapButton(route)
        // The new order shows on the cards and is written to the stored recipients.
        assertEquals(listOf("B", "C", "A"), cards(route, R.id.destinationNameTextView))
        assertEquals(listOf("B", "C", "A"), store.helper.getUniqueRecipientData().map { it.getString("destination_name") })
        // Read in remote_id order, which is A, B, C in the expected list, A gets position 2, B
        // gets 0 and C gets 1.
        assertEquals(listOf(2, 0, 1), store.rows("SELECT route_order FROM deliveries ORDER BY remote_id").map { it.getInt("route_order") })
    }
}
