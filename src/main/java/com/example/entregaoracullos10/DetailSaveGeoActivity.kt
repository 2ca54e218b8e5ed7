/*
 * Records a delivery arrival by decoding the item detail from the intent, showing its type label
 * and the date and time stamped when the screen opens. On save, it looks up a location in a
 * coroutine and writes the detail, coordinates, accuracy, stamps and driver notes through
 * DatabaseHelper. A missing location still saves with null coordinates, and only the toast text
 * differs.
 */
package com.example.entregaoracullos10

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import unnamed.DatabaseHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DetailSaveGeoActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_savegeo)

        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Registrar chegada"

        // A missing extra becomes an empty JSON object, so the screen still opens; text that is
        // not valid JSON makes the JSONObject constructor throw here.
        val detail = JSONObject(intent.getStringExtra("ITEM_DETAIL") ?: "{}")

        val actionTypeTextView = findViewById<TextView>(R.id.action_type)
        actionTypeTextView.text = DeliveryIdentity.typeLabel(detail)

        val arrivalDateTextView = findViewById<TextView>(R.id.arrival_date)
        val arrivalTimeTextView = findViewById<TextView>(R.id.arrival_time)
        // Date and time are captured once when the screen opens, and these displayed strings are
        // what gets saved, not the moment of the save tap.
        arrivalDateTextView.text = formatDate("dd/MM/yyyy")
        arrivalTimeTextView.text = formatDate("HH:mm:ss")

        val saveButton = findViewById<Button>(R.id.save_button)
        saveButton.setOnClickListener {
            // Disabling the button first keeps a second tap from starting another lookup and save
            // while this one is still pending.
            saveButton.isEnabled = false
            saveButton.text = "Buscando GPS…"
            lifecycleScope.launch {
                val location = FreshLocation.get(applicationContext)
                // Only the database write sits inside runCatching, so its exceptions reach
                // onFailure; use closes the helper after the write whether it succeeds or throws.
                val result = runCatching {
                    DatabaseHelper(applicationContext).use { db ->
                        db.saveGeoLocation(
                            detail,
                            location?.latitude,
                            location?.longitude,
                            arrivalDateTextView.text.toString(),
                            arrivalTimeTextView.text.toString(),
                            findViewById<EditText>(R.id.driver_notes).text.toString(),
                            location?.accuracy,
                            location?.let { isoTime(it.time) }
                        )
                    }
                }
                result.onSuccess {
                    Toast.makeText(
                        this@DetailSaveGeoActivity,
                        if (location == null) "Chegada salva sem GPS. Atendimento manual disponível."
                        else "Chegada e GPS salvos.",
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                }.onFailure {
                    // Restoring the button and its label lets the user retry after a failed write.
                    saveButton.isEnabled = true
                    saveButton.text = "Salvar"
                    Toast.makeText(this@DetailSaveGeoActivity, it.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun formatDate(pattern: String): String
    {
        // Locale.US keeps the digits ASCII and the fixed zone makes the stamp independent of the
        // device setting; for example, pattern HH:mm:ss gives a 24-hour value such as 14:07:09.
        val dateFormat = SimpleDateFormat(pattern, Locale.US).apply {
            timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
        }
        return dateFormat.format(Date())
    }

    override fun onSupportNavigateUp(): Boolean
    {
        finish()
        return true
    }
}
