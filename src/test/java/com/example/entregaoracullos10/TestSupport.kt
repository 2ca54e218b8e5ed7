package com.example.entregaoracullos10

import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.MobileApiStub
import unnamed.DatabaseHelper

/** What several tests share: documents and a started trip on the device, the login, waiting for async work. */
object TestSupport {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** A document of a stop; documents with the same stop id and name share the stop. */
    fun document(id: Long, number: String, stop: String, name: String, type: String = "Entrega") = JSONObject()
        .put("id", id).put("identification_series", "1").put("identification_number", number)
        .put("action_type", type).put("stop_id", stop).put("assembly_sequence", "1001")
        .put("recipient", JSONObject().put("company", "1").put("branch", "1").put("destination_code", stop)
            .put("destination_name", name).put("address", "Rua $name, 10").put("city_name", "Campinas").put("state", "SP"))

    /** Stores a trip already in progress at revision 2, with its complete manifest. */
    fun startedTrip(vararg documents: JSONObject, id: String = "trip-1"): TripStore {
        val store = TripStore(DatabaseHelper(context))
        val trip = JSONObject().put("id", id).put("state", "in_progress").put("revision", 2).put("assembly_sequence", "1001")
        store.saveTrip(trip)
        store.reconcile(JSONObject().put("complete", true).put("data", trip).put("deliveries", JSONArray(documents.toList())))
        return store
    }

    fun initWork() = WorkManagerTestInitHelper.initializeTestWorkManager(
        context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    )

    /** Logs in through the server's endpoint and keeps the session as the login screen does. */
    fun login(user: String = "joao", password: String = "senha123"): String {
        val connection = URL("${ApiConfig.baseUrl}/v1/mobile/auth/login").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(JSONObject().put("company", "acme").put("user", user).put("password", password).toString().toByteArray()) }
        assertEquals(200, connection.responseCode)
        val account = JSONObject(connection.inputStream.bufferedReader().readText()).getJSONObject("data").getString("account_id")
        context.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE).edit().putString("activeAccountId", account).commit()
        SessionStore.write(context, connection.getHeaderField("Set-Cookie").substringAfter("connect.sid=").substringBefore(";"))
        return account
    }

    /** The stub server for one test, started on a free port, with the app pointed at it by its setting. */
    class StubServer : ExternalResource() {
        val stub = MobileApiStub()
        override fun before() { stub.start(0); System.setProperty("entrega.api.baseUrl", stub.baseUrl) }
        override fun after() { stub.stop(); System.clearProperty("entrega.api.baseUrl") }

        /** Points the app at a server that takes each request and never answers it; closing it drops them and points back at the stub. */
        inner class Silence : AutoCloseable {
            private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
            val taken = CopyOnWriteArrayList<Socket>()
            private val acceptor = thread(isDaemon = true) { runCatching { while (true) taken += socket.accept() } }
            init { System.setProperty("entrega.api.baseUrl", "http://127.0.0.1:${socket.localPort}") }
            override fun close() { socket.close(); acceptor.join(); taken.forEach(Socket::close); System.setProperty("entrega.api.baseUrl", stub.baseUrl) }
        }
    }

    /** Runs the main looper until [done] holds, for work that the app hands to Dispatchers.IO. */
    fun idleUntil(timeoutMillis: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("Timed out waiting for the app.")
    }
}
