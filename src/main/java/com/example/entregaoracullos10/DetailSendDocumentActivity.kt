/*
 * Shows the documents belonging to one delivery stop as a vertical list of cards, each marked done
 * or not. The stop arrives as a JSON string in the ITEM_DETAIL extra, and
 * DatabaseHelper.documentsForStop turns it into document objects. Each object's id is checked
 * against the executed and non-executed records to choose the card's icon. onCreate and onResume
 * both build the list, and onResume clears it first, so on first launch it is built twice and on
 * each return it is rebuilt from the current records. Tapping a card opens
 * DetailSendDocumentDetailActivity for that document.
 */
package com.example.entregaoracullos10

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.example.entregaoracullos10.databinding.ActivityDetailSendDocumentBinding
import org.json.JSONObject
import unnamed.DatabaseHelper

class DetailSendDocumentActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDetailSendDocumentBinding
    /**
     * Created in onCreate and reused by onResume, which the activity lifecycle allows because
     * onCreate always runs before onResume.
     */
    private lateinit var dbHelper: DatabaseHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDetailSendDocumentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        dbHelper = DatabaseHelper(this)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        println(1)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = "Documentos e operações"
        val itemDetail = intent.getStringExtra("ITEM_DETAIL") ?: ""
        val itemDetailJson = JSONObject(itemDetail)
        itemDetailJson.getJSONObject("recipient")
        val dataList = dbHelper.documentsForStop(itemDetailJson)

        println(R.id.cardsContainer)
        val cardsContainer = findViewById<LinearLayout>(R.id.cardsContainer)
        dataList.forEachIndexed { index, item ->

            val identificationNumber = item.getString("identification_number")
            val identificationSeries = item.getString("identification_series")
            val id = item.getLong("id")

            // Inflated with no parent, so the layout's root params are not applied and the card
            // takes the container's default LinearLayout params when addView attaches it.
            val cardView = layoutInflater.inflate(R.layout.list_document_layout, null)
            val numberTextView = cardView.findViewById<TextView>(R.id.numberTextView)
            val seriesTextView = cardView.findViewById<TextView>(R.id.seriesTextView)
            numberTextView.text = identificationNumber
            seriesTextView.text = "$identificationSeries • ${DeliveryIdentity.typeLabel(item)}"

            // A document counts as done when it has an executed record or, failing that, a
            // non-executed one, and both give the same done icon. Only when both lookups return an
            // empty string does the layout's default icon remain.
            val executedRecord = dbHelper.getExecuted(id)
            if (executedRecord == "") {
                val nonExecutedRecord = dbHelper.getNonExecuted(id)
                if (nonExecutedRecord != "") {
                    cardView.findViewById<ImageView>(R.id.iconImageView)
                        .setImageResource(R.drawable.ic_document_done)
                }

            } else {
                cardView.findViewById<ImageView>(R.id.iconImageView)
                    .setImageResource(R.drawable.ic_document_done)
            }

            // The index into dataList is stored on the view so the click listener can find its
            // document: the third card gets tag 2, and tapping it opens dataList[2].
            cardView.tag = index

            cardView.setOnClickListener {
                val position = cardView.tag as Int
                val clickedItem = dataList[position]
                handleCardClick(clickedItem)
            }
            cardsContainer.addView(cardView)
        }
    }

    override fun onResume() {
        super.onResume()
        val itemDetail = intent.getStringExtra("ITEM_DETAIL") ?: ""
        val itemDetailJson = JSONObject(itemDetail)
        itemDetailJson.getJSONObject("recipient")
        val dataList = dbHelper.documentsForStop(itemDetailJson)
        val cardsContainer = findViewById<LinearLayout>(R.id.cardsContainer)
        // Without clearing, the cards built in onCreate would stay on screen and each resume would
        // append another full set.
        cardsContainer.removeAllViews()
        dataList.forEachIndexed { index, item ->
            val identificationNumber = item.getString("identification_number")
            val identificationSeries = item.getString("identification_series")
            val id = item.getLong("id")
            val cardView = layoutInflater.inflate(R.layout.list_document_layout, null)
            val numberTextView = cardView.findViewById<TextView>(R.id.numberTextView)
            val seriesTextView = cardView.findViewById<TextView>(R.id.seriesTextView)
            numberTextView.text = identificationNumber
            seriesTextView.text = "$identificationSeries • ${DeliveryIdentity.typeLabel(item)}"
            val executedRecord = dbHelper.getExecuted(id)
            if (executedRecord == "") {
                val nonExecutedRecord = dbHelper.getNonExecuted(id)
                if (nonExecutedRecord != "") {
                    cardView.findViewById<ImageView>(R.id.iconImageView)
                        .setImageResource(R.drawable.ic_document_done)
                }
            } else {
                cardView.findViewById<ImageView>(R.id.iconImageView)
                    .setImageResource(R.drawable.ic_document_done)
            }
            cardView.tag = index

            // Configura o listener de clique para cada CardView

            cardView.setOnClickListener {
                val position = cardView.tag as Int
                val clickedItem = dataList[position]
                handleCardClick(clickedItem)
            }
            cardsContainer.addView(cardView)

        }
    }


    /**
     * Passes the document's id, type label, series and number as separate extras, so the detail
     * screen receives plain values rather than the JSON object.
     */
    private fun handleCardClick(item: JSONObject) {
        val identificationNumber = item.getString("identification_number")
        val intent = Intent(this, DetailSendDocumentDetailActivity::class.java)
        val identificationSeries = item.getString("identification_series")

        intent.putExtra("DELIVERY_ID", item.getLong("id"))
        intent.putExtra("ACTION_TYPE", DeliveryIdentity.typeLabel(item))
        intent.putExtra("SERIES", identificationSeries)
        intent.putExtra("NUMBER", identificationNumber)
        startActivity(intent)
    }


    override fun onSupportNavigateUp(): Boolean {
        // Makes the toolbar's up arrow behave exactly like the back button.
        onBackPressed() // Retorna à activity anterior
        return true
    }

}
