/*
 * Tests MobileRouteMatrix, which sends a list of coordinates to the routing-matrix endpoint and
 * answers leg(from, to) from the reply. The first test goes through MobileApi and the stub server.
 * The second passes a MobileTransport fake that records each body and returns one fixed row of
 * distances and durations, so the size check, the coordinate order on the wire and the filtering
 * of cells can be seen directly.
 */
package com.example.entregaoracullos10

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MobileRouteMatrixTest {
    @get:Rule val server = TestSupport.StubServer()

    @Test fun readsTheServersMatrixWithDestinationsFromOne() {
        val matrix = MobileRouteMatrix(MobileApi(TestSupport.context, TestSupport.login()))
            .calculate(listOf(Coordinates(-22.90, -47.06), Coordinates(-22.91, -47.06), Coordinates(-23.00, -47.06)))
        assertEquals("POST /v1/mobile/routing/matrix", server.stub.requests().last())
        // Destinations are counted from one, so destination 0 gives no leg, and neither does 3
        // here.
        assertNull(matrix.leg(0, 0))
        assertNull(matrix.leg(0, 3))
        assertEquals(RoadLeg(0.0, 0.0), matrix.leg(1, 1))
        // Both points lie due south of the first one, at 0.01 and 0.10 degrees of latitude away,
        // so the nearer one must have the shorter road distance.
        val (near, far) = listOf(matrix.leg(0, 1)!!, matrix.leg(0, 2)!!)
        assertTrue(near.distanceMeters > 0 && near.distanceMeters < far.distanceMeters)
        assertTrue(matrix.leg(2, 1)!!.durationSeconds > 0)
    }

    @Test fun sendsLongitudeFirstAndGivesNoLegForUnusableCells() {
        val sent = mutableListOf<JSONObject?>()
        val matrix = MobileRouteMatrix(object : MobileTransport {
            override fun request(method: String, path: String, body: JSONObject?): JSONObject {
                sent += body
                return JSONObject().put("data", JSONObject()
                    .put("distances", JSONArray("""[[null, "x", 1e999, -1, 1200.5, 100]]"""))
                    .put("durations", JSONArray("[[60, 60, 60, 60, 90, -5]]")))
            }
        })
        // One point and 51 points must both be refused with IllegalArgumentException, and the
        // empty sent list below shows that the refusal comes before any request.
        listOf(1, 51).forEach { size ->
            assertTrue(runCatching { matrix.calculate(List(size) { Coordinates(-22.9, -47.0) }) }.exceptionOrNull() is IllegalArgumentException)
        }
        assertEquals(0, sent.size)
        // The body must list each point as longitude first, then latitude, the reverse of the
        // Coordinates order.
        val result = matrix.calculate(listOf(Coordinates(-22.9, -47.06), Coordinates(-23.5, -46.6)))
        val locations = sent.single()!!.getJSONArray("locations")
        assertEquals(listOf(listOf(-47.06, -22.9), listOf(-46.6, -23.5)),
            List(locations.length()) { i -> locations.getJSONArray(i).let { listOf(it.getDouble(0), it.getDouble(1)) } })
        // Destination j reads cell j-1 of the row. The cells hold null, a non-number "x", 1e999
        // (too large for a finite double) and -1, and all give no leg. Only 1200.5 m with 90 s is
        // kept. The last cell has 100 m but -5 s, and the negative duration drops it too.
        assertEquals(listOf(null, null, null, null, RoadLeg(1200.5, 90.0), null), (1..6).map { result.leg(0, it) })
    }
}
