/*
 * Tests the navigation drawer of the home screen, using HomeScreenTest's activity, context, stub
 * and helpers such as open(), settle(), gpsFix() and dialog(). Each test fires a drawer item
 * through the menu, waits for the toast or started activity it leads to, and inspects that. The
 * tests cover opening the route in Google Maps, logout against the server, listing and showing
 * proofs stored without a trip, and the header filled from shared preferences.
 */
package com.example.entregaoracullos10

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.DatabaseHelper

@RunWith(RobolectricTestRunner::class)
class NavBarTest : HomeScreenTest() {
    private val navView get() = activity.findViewById<NavigationView>(R.id.nav_view)
    /**
     * performIdentifierAction runs the item's handler as a tap would, and settle() lets its
     * effects finish before anything is asserted.
     */
    private fun drawer(item: Int) { navView.menu.performIdentifierAction(item, 0); settle() }
    /**
     * Peeking leaves the intent in place until one exists; nextStartedActivity then removes it, so
     * the next call sees only a later start.
     */
    private fun started(): Intent {
        TestSupport.idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }
    /**
     * Flattens the view tree depth first, each view before its children, so assertions can search
     * every descendant of the decor view.
     */
    private fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test fun opensTheRouteInGoogleMapsOnlyWithAFreshFix() {
        open()
        drawer(R.id.btnOpenGoogleMaps)
        // Without a GPS fix the handler only shows a toast, and no activity may be started.
        TestSupport.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Não foi possível obter uma posição GPS recente. Verifique a localização e tente novamente.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        gpsFix()
        drawer(R.id.btnOpenGoogleMaps)
        val maps = started()
        assertEquals(Intent.ACTION_VIEW, maps.action)
        assertEquals("com.google.android.apps.maps", maps.`package`)
        val uri = maps.data!!
        assertEquals("https://www.google.com/maps/dir/", uri.toString().substringBefore("?"))
        assertEquals("-22.91,-47.06", uri.getQueryParameter("origin"))
        // The origin is the fix. The intermediate stops are joined by "|" as waypoints, and the
        // last stop becomes the destination.
        assertEquals("-22.9064,-47.0616|-22.8945,-47.0497", uri.getQueryParameter("waypoints"))
        assertEquals("-22.8747,-47.0562", uri.getQueryParameter("destination"))
    }

    @Test fun logoutEndsTheSessionAtTheServerAndReturnsToLogin() {
        open()
        // The token is read before logout so it can be replayed afterwards.
        val token = SessionStore.read(context)!!
        drawer(R.id.nav_logout)
        val login = started()
        assertEquals(MainActivity::class.java.name, login.component?.className)
        // FLAG_ACTIVITY_CLEAR_TASK means the login screen opens on an emptied back stack.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertNull(SessionStore.read(context))
        assertTrue("POST /v1/mobile/auth/logout" in stub.requests())
        // Replaying the old token through a new MobileApi must get a 401, which shows the server
        // ended the session and not only the local copy.
        val refused = runCatching { MobileApi(context, "drv-joao", { token }).request("GET", "/trips", null) }.exceptionOrNull()
        assertEquals(401, (refused as ApiFailure).status)
    }

    @Test fun olderProofsWithoutTripAreListedAndShownReadOnly() {
        // The row goes straight into deliveries with a remote_id and an executed proof, outside
        // any trip, so it counts as an older proof.
        DatabaseHelper(context).writableDatabase.insertOrThrow("deliveries", null, ContentValues().apply {
            put("data", TestSupport.document(777, "000777", "stop-9", "Loja Antiga").toString())
            put("remote_id", "777")
            put("executed", JSONObject().put("observations", "Entregue na portaria").toString())
        })
        open()
        assertTrue(navView.menu.findItem(R.id.nav_legacy_proofs).isVisible)
        drawer(R.id.nav_legacy_proofs)
        val list = dialog().listView
        // Each list entry is the document number and the recipient, joined by " · ".
        assertEquals(listOf("000777 · Loja Antiga"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        list.performItemClick(null, 0, 0)
        val proof = started()
        assertEquals(LegacyProofActivity::class.java.name, proof.component?.className)
        assertEquals(777L, proof.getLongExtra("DELIVERY_ID", 0))

        // The captured intent builds the proof screen. It must show the document heading, each
        // proof section prefixed by its column name, and no editable field.
        val screen = Robolectric.buildActivity(LegacyProofActivity::class.java, proof).setup().get()
        val views = views(screen.window.decorView)
        val shown = views.filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(shown.any { it.startsWith("Documento 000777 · 1\n") && "Loja Antiga" in it })
        assertTrue(shown.any { it.startsWith("executed:") && "Entregue na portaria" in it })
        assertTrue(views.none { it is EditText })

        // A stored document without its recipient still shows its proofs.
        DatabaseHelper(context).writableDatabase.insertOrThrow("deliveries", null, ContentValues().apply {
            put("data", TestSupport.document(778, "000778", "stop-9", "Loja Antiga").apply { remove("recipient") }.toString())
            put("remote_id", "778")
            put("canceled", JSONObject().put("reason_canceled", "Loja fechada").toString())
        })
        // Copying the first intent keeps its target and replaces only DELIVERY_ID, this time
        // pointing at the document that has a cancellation.
        val bare = Robolectric.buildActivity(LegacyProofActivity::class.java, Intent(proof).putExtra("DELIVERY_ID", 778L)).setup().get()
        assertTrue(views(bare.window.decorView).filterIsInstance<TextView>().any { it.text.startsWith("canceled:") && "Loja fechada" in it.text })
    }

    @Test fun headerShowsTheDriverTheVersionAndThePhoto() {
        // A 7×5 PNG, so a width of 7 in the header proves the stored image was decoded rather than
        // a default shown.
        val photo = ByteArrayOutputStream().also { Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The header reads the name and the Base64 photo from the MyAppPrefs preferences; commit()
        // writes them before the screen opens.
        context.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE).edit().putString("responseName", "João Silva")
            .putString("responseImage", Base64.encodeToString(photo.toByteArray(), Base64.DEFAULT)).commit()
        open()
        val header = navView.getHeaderView(0)
        assertEquals("João Silva", header.findViewById<TextView>(R.id.navHeaderTitleTextView).text.toString())
        assertEquals("Bem vindo, João Silva", header.findViewById<TextView>(R.id.navHeaderSubtitleTextView).text.toString())
        assertEquals("Versão 1.6.11", header.findViewById<TextView>(R.id.navHeaderVersionTextView).text.toString())
        assertEquals(7, (header.findViewById<ImageView>(R.id.navHeaderImageView).drawable as BitmapDrawable).bitmap.width)
        // No trip-less delivery was stored in this test, and the older-proofs item must stay
        // hidden.
        assertFalse(navView.menu.findItem(R.id.nav_legacy_proofs).isVisible)
    }
}
