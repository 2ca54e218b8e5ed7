package com.example.entregaoracullos10

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.entregaoracullos10.databinding.ActivityMainBinding
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import unnamed.DatabaseHelper

/**
 * Login screen and launcher. With REAUTHENTICATE it logs in again for the outbox and returns to
 * the screen that opened it instead of opening the home screen.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private var reauthenticate = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reauthenticate = intent.getBooleanExtra("REAUTHENTICATE", false)
        val prefs = getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)
        // A stored session and account skip the form.
        if (!reauthenticate && SessionStore.read(this) != null && prefs.getString("activeAccountId", null) != null) {
            openHome()
            return
        }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.appVersionTextView.text = getString(R.string.app_version_label, "1.6.11")
        binding.checkboxRememberAccess.isChecked = prefs.contains("rememberedCompany")
        binding.editTextCompany.setText(prefs.getString("rememberedCompany", ""))
        binding.editTextUser.setText(prefs.getString("rememberedUser", ""))
        binding.buttonLogin.setOnClickListener { login() }
    }

    private fun login() {
        val company = binding.editTextCompany.text.toString().trim()
        val user = binding.editTextUser.text.toString().trim()
        val password = binding.editTextPassword.text.toString()
        binding.tilCompany.error = if (company.isEmpty()) "Informe a empresa" else null
        binding.tilUser.error = if (user.isEmpty()) "Informe o usuário" else null
        binding.tilPassword.error = if (password.isEmpty()) "Informe a senha" else null
        if (company.isEmpty() || user.isEmpty() || password.isEmpty()) return
        val remember = binding.checkboxRememberAccess.isChecked
        binding.buttonLogin.isEnabled = false
        lifecycleScope.launch {
            // null means logged in; otherwise the message to show.
            val failure = withContext(Dispatchers.IO) {
                try {
                    signIn(company, user, password, remember)
                } catch (e: IOException) {
                    "Sem conexão com o servidor."
                } catch (e: Exception) {
                    "Não foi possível entrar. Tente novamente."
                }
            }
            if (failure != null) {
                binding.buttonLogin.isEnabled = true
                Toast.makeText(this@MainActivity, failure, Toast.LENGTH_LONG).show()
            } else if (reauthenticate) {
                SyncWorker.schedule(applicationContext)
                finish()
            } else openHome()
        }
    }

    /**
     * Runs off the main thread. Stores the session and account only after a 200 that carries
     * both.
     */
    private fun signIn(company: String, user: String, password: String, remember: Boolean): String? {
        val connection = URL("${ApiConfig.baseUrl}/v1/mobile/auth/login").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            val body = JSONObject().put("company", company).put("user", user).put("password", password)
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            when (connection.responseCode) {
                200 -> Unit
                401 -> return "Empresa, usuário ou senha inválidos."
                else -> return "Não foi possível entrar. Tente novamente."
            }
            // The cookie value runs from "connect.sid=" to the first ';'.
            val token = connection.headerFields.entries
                .filter { it.key.equals("Set-Cookie", ignoreCase = true) }
                .flatMap { it.value }
                .firstOrNull { it.trim().startsWith("connect.sid=") }
                ?.trim()?.removePrefix("connect.sid=")?.substringBefore(';')
                ?.takeIf { it.isNotEmpty() }
                ?: return "Não foi possível entrar. Tente novamente."
            val data = JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).getJSONObject("data")
            // activeAccountId is written before anything opens the database, which is chosen per
            // account.
            getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE).edit().apply {
                putString("activeAccountId", data.getString("account_id"))
                putString("responseName", data.optString("name"))
                putString("responseImage", data.optString("image"))
                if (remember) putString("rememberedCompany", company).putString("rememberedUser", user)
                else remove("rememberedCompany").remove("rememberedUser")
            }.commit()
            SessionStore.write(this, token)
            if (reauthenticate) {
                DatabaseHelper(this).use { Outbox(this, TripStore(it)).resumeAfterLogin() }
            }
            return null
        } finally {
            connection.disconnect()
        }
    }

    private fun openHome() {
        startActivity(Intent(this, NavBar::class.java))
        finish()
    }
}
