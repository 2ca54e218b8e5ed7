/*
 * Shows an order menu and passes its identity on. The series, number and item detail read from the
 * launching intent are copied unchanged into whichever screen the user taps, document or
 * recipient, so both receive the same three extras.
 */
package com.example.entregaoracullos10

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.example.entregaoracullos10.databinding.ActivityDetailSendBinding
import unnamed.DatabaseHelper

class DetailSendActivity : AppCompatActivity()
{
    private lateinit var binding: ActivityDetailSendBinding
    private lateinit var dbHelper: DatabaseHelper
    private lateinit var documentButton: CardView
    private lateinit var recipientButton: CardView
    /**
     * These lateinit fields are assigned in onCreate before any click listener can fire, so the
     * listeners always read set values.
     */
    private lateinit var series: String
    private lateinit var number: String
    private lateinit var detail: String

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        binding = ActivityDetailSendBinding.inflate(layoutInflater)
        setContentView(binding.root)
        dbHelper = DatabaseHelper(this)

        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = "Pedido"

        documentButton = findViewById(R.id.delivery_documents)
        recipientButton = findViewById(R.id.delivery_recipient)

        // Missing SERIES or NUMBER extras become empty strings, but a missing ITEM_DETAIL becomes
        // the text "null" because toString is called on the nullable value.
        series = intent.getStringExtra("SERIES") ?: ""
        number = intent.getStringExtra("NUMBER") ?: ""
        detail = intent.getStringExtra("ITEM_DETAIL").toString()

        documentButton.setOnClickListener {
            val intent = Intent(this, DetailSendDocumentActivity::class.java)

            intent.putExtra("ITEM_DETAIL", detail)
            intent.putExtra("SERIES", series)
            intent.putExtra("NUMBER", number)

            startActivity(intent)
        }

        recipientButton.setOnClickListener {
            val intent = Intent(this, DetailSendReceiverActivity::class.java)

            intent.putExtra("ITEM_DETAIL", detail)
            intent.putExtra("SERIES", series)
            intent.putExtra("NUMBER", number)

            startActivity(intent)
        }
    }
    override fun onSupportNavigateUp(): Boolean
    {
        // The toolbar up arrow acts as the system back action, returning to whichever screen
        // launched this one rather than a fixed parent.
        onBackPressed()
        return true
    }
}
