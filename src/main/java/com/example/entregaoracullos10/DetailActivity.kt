/*
 * Shows one delivery stop, received as a JSON string extra, and lets the driver open the arrival,
 * send and cancel screens or finish the visit. onCreate parses the stop and wires the buttons, and
 * onResume re-renders so button state reflects whether the stop's records are still editable.
 * Finishing needs helper validation and a confirmation dialog; enqueue then writes the stop to the
 * outbox off the main thread, schedules sync and closes. The busy flag, shared by enqueue and
 * render, locks the buttons while saving.
 */
package com.example.entregaoracullos10

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import unnamed.DatabaseHelper

class DetailActivity : AppCompatActivity() {
 lateinit var helper: DatabaseHelper
 /**
  * Must hold a "recipient" object, which onCreate and the menu read with getJSONObject.
  */
 lateinit var detail: JSONObject
 /**
  * True while enqueue's save runs; render disables every button while it is set.
  */
 private var busy = false
 override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); setContentView(R.layout.activity_detail); helper=DatabaseHelper(this); detail=JSONObject(intent.getStringExtra("ITEM_DETAIL") ?: "{}"); setSupportActionBar(findViewById<Toolbar>(R.id.toolbar)); supportActionBar?.setDisplayHomeAsUpEnabled(true); supportActionBar?.title=detail.getJSONObject("recipient").optString("destination_name")
  findViewById<CardView>(R.id.arrived_button).setOnClickListener{open(DetailSaveGeoActivity::class.java)}
  findViewById<CardView>(R.id.send_button).setOnClickListener{open(DetailSendActivity::class.java)}
  findViewById<CardView>(R.id.cancel_button).setOnClickListener{open(DetailCancelActivity::class.java)}
  // enqueue runs only from the dialog's positive button, after validateDeliveryStatus passes;
  // otherwise a toast asks for each document's result and receiver.
  findViewById<CardView>(R.id.finish_button).setOnClickListener{if(!helper.validateDeliveryStatus(detail)) Toast.makeText(this,"Informe o resultado de cada documento e o recebedor dos executados.",Toast.LENGTH_LONG).show() else AlertDialog.Builder(this).setTitle("Finalizar visita?").setMessage("Os resultados ficarão salvos na fila até a confirmação do servidor. Depois de finalizar, não será possível editá-los.").setPositiveButton("Finalizar"){_,_->enqueue()}.setNegativeButton("Voltar",null).show()}
 }
 /**
  * Each target screen gets the same four extras: the whole stop JSON, its type label, series and
  * number.
  */
 private fun open(type: Class<*>) { startActivity(Intent(this,type).putExtra("ITEM_DETAIL",detail.toString()).putExtra("ACTION_TYPE",DeliveryIdentity.typeLabel(detail)).putExtra("SERIES",detail.optString("identification_series")).putExtra("NUMBER",detail.optString("identification_number"))) }
 /**
  * Re-rendering on every resume picks up edits made in the screens opened from here.
  */
 override fun onResume() { super.onResume(); render() }
 override fun onDestroy() { super.onDestroy(); helper.close() }
 /**
  * Buttons stay enabled only when not busy and requireEditable succeeds for every record's data
  * id; any exception, including a missing "data" field or bad JSON, disables and dims them to 45%
  * alpha.
  */
 private fun render() { val editable=!busy&&runCatching{helper.recordsForStop(detail).forEach{helper.requireEditable(JSONObject(it.getString("data")).getLong("id"))}}.isSuccess; listOf(R.id.arrived_button,R.id.send_button,R.id.cancel_button,R.id.finish_button).forEach{findViewById<View>(it).apply{isEnabled=editable;alpha=if(editable)1f else .45f}}; findViewById<View>(R.id.finish_button).visibility=View.VISIBLE; findViewById<View>(R.id.arrived_button).visibility=View.VISIBLE }
 /**
  * busy is set and render called before launching, so buttons lock at once and a second tap
  * returns early. On failure the exception message is shown and render re-enables the buttons.
  */
 private fun enqueue() { if(busy)return; busy=true; render(); lifecycleScope.launch { val result=withContext(Dispatchers.IO){ runCatching{ Outbox(applicationContext,TripStore(helper)).enqueueStop(detail) } }; busy=false; result.onSuccess{ SyncWorker.schedule(applicationContext); Toast.makeText(this@DetailActivity,"Visita finalizada no dispositivo. Sincronização pendente.",Toast.LENGTH_LONG).show(); finish() }.onFailure{ Toast.makeText(this@DetailActivity,it.message ?: "Falha ao salvar; comprovantes preservados.",Toast.LENGTH_LONG).show(); render() } } }
 override fun onCreateOptionsMenu(menu: Menu?): Boolean { menuInflater.inflate(R.menu.menu_detail,menu); return true }
 /**
  * The trip id comes from the stop's first record, and outbox entries are kept only if their
  * delivery_id is one of the stop's document ids. With documents 7 and 9 and entries 7, 9 and 12,
  * the dialog lists 7 and 9. The map option resolves the destination on the IO dispatcher and
  * opens a geo query.
  */
 override fun onOptionsItemSelected(item: MenuItem): Boolean { return when(item.itemId){R.id.action_cadastro->{val trip=helper.recordsForStop(detail).firstOrNull()?.optString("trip_id"); val entries=(trip?.let{Outbox(this,TripStore(helper)).entries(it)} ?: emptyList()).filter{entry->helper.documentsForStop(detail).map{d->d.getLong("id")}.contains(entry.optLong("delivery_id"))}; val status=entries.joinToString("\n"){"Documento ${it.optLong("delivery_id")}: ${it.optString("state")}"}; AlertDialog.Builder(this).setTitle("Cadastro e sincronização").setMessage("${detail.getJSONObject("recipient").toString(2)}\n$status").setPositiveButton("OK",null).show(); true}; R.id.action_mapa->{lifecycleScope.launch{val destination=withContext(Dispatchers.IO){DestinationCoordinates.resolve(applicationContext,detail.getJSONObject("recipient"))?.navigation}; if(destination==null)Toast.makeText(this@DetailActivity,"Destino indisponível. Selecione a visita manualmente.",Toast.LENGTH_LONG).show() else{val intent=Intent(Intent.ACTION_VIEW,Uri.parse("geo:0,0?q=${Uri.encode(destination)}")); if(runCatching{startActivity(intent)}.isFailure)Toast.makeText(this@DetailActivity,"Nenhum aplicativo de mapas disponível.",Toast.LENGTH_LONG).show()}}; true}; else->super.onOptionsItemSelected(item)} }
 /**
  * Up closes this activity.
  */
 override fun onSupportNavigateUp(): Boolean { finish(); return true }
}
