/*
 * Tests the login screen against the stub server. A right login stores the session and the active
 * account, opens NavBar and makes the next start skip the form, while an empty field, a wrong
 * password and a stopped server are each refused without saving anything. A re-authentication
 * opened with REAUTHENTICATE returns without starting another screen and moves outbox rows parked
 * as needs_login back to pending, ready at once, with work enqueued for the account. The login
 * helper fills the form and drains the main looper until the request ends.
 */
package com.example.entregaoracullos10

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.work.WorkManager
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.DatabaseHelper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val server = TestSupport.StubServer()
    private val stub get() = server.stub
    private val context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = context.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)

    @Before fun setUp() = TestSupport.initWork()

    private fun open(reauthenticate: Boolean = false) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(context, MainActivity::class.java).apply { if (reauthenticate) putExtra("REAUTHENTICATE", true) }).setup().get()

    /** The request runs on Dispatchers.IO; the main looper is drained until the button is free again or the screen closes. */
    private fun login(activity: MainActivity, company: String, user: String, password: String, remember: Boolean = false) {
        activity.findViewById<EditText>(R.id.editTextCompany).setText(company)
        activity.findViewById<EditText>(R.id.editTextUser).setText(user)
        activity.findViewById<EditText>(R.id.editTextPassword).setText(password)
        activity.findViewById<CheckBox>(R.id.checkbox_remember_access).isChecked = remember
        val button = activity.findViewById<Button>(R.id.buttonLogin)
        button.performClick()
        // A finishing screen may leave the button disabled, so both conditions end the loop; after
        // 10 s it gives up and the assertions report the failure.
        val deadline = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        } while (!button.isEnabled && !activity.isFinishing && System.currentTimeMillis() < deadline)
    }

    @Test
    fun rightCredentialsStoreTheSessionAndOpenHome() {
        val activity = open()
        login(activity, "acme", "joao", "senha123", remember = true)
        assertTrue(activity.isFinishing)
        assertEquals(NavBar::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals("drv-joao", prefs.getString("activeAccountId", null))
        assertTrue(prefs.getString("responseName", "").orEmpty().isNotBlank())
        // The stored cookie is a live session at the server.
        MobileApi(context, "drv-joao").request("GET", "/trips", null)

        // The next start goes straight to the home screen.
        val again = open()
        // A stored session makes the screen forward to NavBar and finish without showing the form.
        assertTrue(again.isFinishing)
        assertEquals(NavBar::class.java.name, shadowOf(again).nextStartedActivity.component?.className)

        // "Lembrar acesso" keeps company and user for the form.
        val form = open(reauthenticate = true)
        assertEquals("acme", form.findViewById<EditText>(R.id.editTextCompany).text.toString())
        assertEquals("joao", form.findViewById<EditText>(R.id.editTextUser).text.toString())
        // The password is never kept, even with remember set.
        assertEquals("", form.findViewById<EditText>(R.id.editTextPassword).text.toString())
    }

    @Test
    fun emptyFieldsWrongPasswordAndNoServerAreRefused() {
        val activity = open()
        login(activity, "acme", "", "senha123")
        assertEquals("Informe o usuário", activity.findViewById<TextInputLayout>(R.id.til_user).error)
        // An empty user is caught before any request reaches the server.
        assertEquals(emptyList<String>(), stub.requests())

        login(activity, "acme", "joao", "errada")
        assertEquals("Empresa, usuário ou senha inválidos.", ShadowToast.getTextOfLatestToast())
        // The field error is cleared on the next attempt once the user is filled in.
        assertNull(activity.findViewById<TextInputLayout>(R.id.til_user).error)

        // With the server stopped, the request fails and the connection message is shown instead
        // of the credentials message.
        stub.stop()
        login(activity, "acme", "joao", "senha123")
        assertEquals("Sem conexão com o servidor.", ShadowToast.getTextOfLatestToast())

        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
        // None of the three refusals stores a session or an active account.
        assertNull(SessionStore.read(context))
        assertNull(prefs.getString("activeAccountId", null))
    }

    @Test
    fun reauthenticateResumesTheRowsParkedForLoginAndReturns() {
        // The active account must be set first, since the unique work checked at the end is named
        // outbox-drv-joao.
        prefs.edit().putString("activeAccountId", "drv-joao").commit()
        val store = TripStore(DatabaseHelper(context))
        store.saveTrip(JSONObject().put("id", "trip-1").put("state", "in_progress").put("revision", 1))
        store.db.insertOrThrow("outbox", null, ContentValues().apply {
            put("operation_id", "op-1"); put("trip_id", "trip-1"); put("kind", "finish"); put("payload", "{}")
            // A next_attempt of Long.MAX_VALUE keeps the row from ever coming due until the login
            // resets it to 0.
            put("state", "needs_login"); put("next_attempt", Long.MAX_VALUE); put("error", "LOGIN_REQUIRED")
        })

        val activity = open(reauthenticate = true)
        login(activity, "acme", "joao", "senha123")
        assertTrue(activity.isFinishing)
        // Re-authentication finishes back to the caller rather than opening NavBar.
        assertNull(shadowOf(activity).nextStartedActivity)
        val row = store.rows("SELECT state,next_attempt,error FROM outbox WHERE operation_id='op-1'").single()
        assertEquals("pending", row.getString("state"))
        assertEquals(0L, row.getLong("next_attempt"))
        assertTrue(row.isNull("error"))
        assertFalse(WorkManager.getInstance(context).getWorkInfosForUniqueWork("outbox-drv-joao").get().isEmpty())
    }
}
