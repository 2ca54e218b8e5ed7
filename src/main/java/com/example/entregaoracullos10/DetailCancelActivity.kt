package com.example.entregaoracullos10

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.entregaoracullos10.databinding.AcitivityDetailCancelBinding
import org.json.JSONObject
import unnamed.DatabaseHelper

/**
 * Cancels every document of the stop in ITEM_DETAIL with one reason. The outbox sends the
 * cancellation with the stop's check-out.
 */
class DetailCancelActivity : AppCompatActivity() {
    private lateinit var helper: DatabaseHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = AcitivityDetailCancelBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Cancelar documentos"
        helper = DatabaseHelper(this)
        val detail = JSONObject(intent.getStringExtra("ITEM_DETAIL") ?: "{}")
        binding.saveButton.setOnClickListener {
            val result = JSONObject()
                .put("reason_canceled", binding.cancelReason.selectedItem?.toString().orEmpty())
                .put("observations", binding.cancelNotes.text.toString())
            // One transaction, so a refused document leaves none of the stop cancelled.
            runCatching { TripStore(helper).transaction { helper.documentsForStop(detail).forEach { helper.saveCanceled(it.getLong("id"), result) } } }
                .onSuccess { Toast.makeText(this, "Cancelamento salvo neste aparelho.", Toast.LENGTH_LONG).show(); finish() }
                .onFailure { Toast.makeText(this, it.message ?: "Não foi possível salvar.", Toast.LENGTH_LONG).show() }
        }
    }

    override fun onDestroy() { if (::helper.isInitialized) helper.close(); super.onDestroy() }
    override fun onSupportNavigateUp(): Boolean { finish(); return true }
}
