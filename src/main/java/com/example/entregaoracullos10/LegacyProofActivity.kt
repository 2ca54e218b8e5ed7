/*
 * Builds the whole screen in code as a scrolling vertical list. It shows two header lines, then
 * each stored delivery row that matches the passed DELIVERY_ID and has no trip. Each row gets its
 * document line and one entry per non-blank proof column. JSON proofs are pretty-printed without
 * their photo fields, with an image preview when ProofFiles.show accepts one. A final button
 * closes the activity.
 */
package com.example.entregaoracullos10

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import unnamed.DatabaseHelper

// Shows, read-only, the stored proofs of a delivery that is not linked to a trip.
class LegacyProofActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
        }
        setContentView(ScrollView(this).apply { addView(box) })
        // Appends one text line to box; every text label on the screen is added through this
        // helper.
        fun add(text: String) {
            box.addView(TextView(this).apply { this.text = text; textSize = 17f; setPadding(0, 8, 0, 8) })
        }
        add("Comprovantes anteriores · somente leitura")
        add("Estes registros ainda não estão vinculados a uma viagem. Para concluir a sincronização, atualize as viagens ou solicite suporte. Os comprovantes permanecem neste dispositivo.")
        // use closes the database helper once all rows have been read and shown.
        DatabaseHelper(this).use { helper ->
            val id = intent.getLongExtra("DELIVERY_ID", 0)
            // A missing extra yields 0, which is queried as the string "0".
            TripStore(helper).rows("SELECT * FROM deliveries WHERE trip_id IS NULL AND remote_id=?", id.toString()).forEach { row ->
                val document = JSONObject(row.getString("data"))
                // A row whose data has no "recipient" object shows the document line alone.
                add("Documento ${document.optString("identification_number")} · ${document.optString("identification_series")}\n${document.optJSONObject("recipient")?.toString(2).orEmpty()}")
                listOf("geo_date", "geo_hour", "geo_obs", "receiver", "executed", "non_executed", "canceled").forEach { column ->
                    if (!row.isNull(column) && row.optString(column).isNotBlank()) {
                        // A value that is not JSON is shown verbatim, and the loop moves on to the
                        // next column.
                        val proof = runCatching { JSONObject(row.getString(column)) }.getOrNull() ?: run { add("$column: ${row.optString(column)}"); return@forEach }
                        // Printed from a copy, so proof keeps its photo keys for ProofFiles.show.
                        add("$column: ${JSONObject(proof.toString()).apply { remove("photo"); remove("photo_path") }.toString(2)}")
                        val image = ImageView(this).apply {
                            adjustViewBounds = true
                            contentDescription = "Comprovante $column"
                        }
                        // The preview is added only when show returns true; otherwise a notice
                        // line takes its place.
                        if (ProofFiles.show(image, proof)) box.addView(image) else add("Imagem indisponível para prévia; dados originais preservados.")
                    }
                }
            }
        }
        box.addView(Button(this).apply { text = "Voltar"; setOnClickListener { finish() } })
    }
}
