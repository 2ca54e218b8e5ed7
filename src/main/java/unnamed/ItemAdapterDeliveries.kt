/*
 * Shows each delivery in a JSON array as a stop card in a RecyclerView and decides, per row, which
 * stop is in progress, finished, waiting to be sent or blocked. Each bind asks DatabaseHelper for
 * the trip's open visit and the stop's local visit, picks a status label and StopStyle, then
 * summarises the stop's stored document records as type counts, instructions and a
 * handled-progress line. The click handler looks up the open visit again, blocks rows that come
 * after the current stop and otherwise opens VisitActivity with the delivery in the extras. All
 * rows share itemList, which updateData replaces, and tripId, which is fixed for the adapter's
 * lifetime.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.ColorRes
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.example.entregaoracullos10.AppFormRules
import com.example.entregaoracullos10.DeliveryIdentity
import com.example.entregaoracullos10.R
import com.example.entregaoracullos10.VisitActivity
import com.google.android.material.card.MaterialCardView

import org.json.JSONArray
import org.json.JSONObject

/**
 * When tripId is null no open visit is ever looked up, so no row is styled as current and no row
 * is blocked.
 */
class ItemAdapterDeliveries(
    private var context: Context,
    private var itemList: JSONArray,
    private val tripId: String? = null
) : RecyclerView.Adapter<ItemAdapterDeliveries.ItemViewHolder>() {

    /**
     * Created once from the constructor context; every bind and every click queries it.
     */
    private val dbHelper = DatabaseHelper(context)

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconImageView: ImageView = itemView.findViewById(R.id.iconImageView)
        val destinationNameTextView: TextView = itemView.findViewById(R.id.destinationNameTextView)
        val detailsTextView: TextView = itemView.findViewById(R.id.detailsTextView)
        val actionTypeTextView: TextView = itemView.findViewById(R.id.actionTypeTextView)
        val erpObservationsTextView: TextView = itemView.findViewById(R.id.erpObservationsTextView)
        val stopProgressTextView: TextView = itemView.findViewById(R.id.stopProgressTextView)
        val stopStateTextView: TextView = itemView.findViewById(R.id.stopStateTextView)
        val accentBar: View = itemView.findViewById(R.id.stopAccentBar)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.list_delivery_layout, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = itemList.getJSONObject(position)
        // Looked up on each bind, not cached, so rebinding picks up check-ins and checkouts made
        // since the last bind.
        val openVisit = tripId?.let(dbHelper::openVisit)
        val isCurrentStop = belongsToOpenVisit(item, openVisit)
        // True only when an open visit exists and this row is not part of it (see
        // isLaterThanOpenVisit).
        val isFutureBlocked = isLaterThanOpenVisit(position, item, openVisit)
        val localVisit = dbHelper.visitFor(item)
        val isVisitClosed = localVisit?.optString("state") == "closed"
        // The order of these branches sets precedence: the current stop wins even if a closed
        // local visit exists. After that, a visit closed both locally and on the server is done. A
        // visit closed only locally is waiting to be sent. Only untouched stops are split into
        // blocked and pending.
        if (isCurrentStop) {
            // The payload is parsed only when it starts with "{", because an empty optString
            // result or other plain text would make the JSONObject constructor throw
            // JSONException.
            val checkInPayload = openVisit?.optString("checkin_payload")
                ?.takeIf { it.startsWith("{") }
                ?.let(::JSONObject)
            val automatic = checkInPayload?.optBoolean("automatic") == true
            applyStopStyle(
                holder,
                if (automatic) "Em andamento · atendimento aberto" else "Em andamento · check-in feito",
                StopStyle.CURRENT
            )
        } else if (isVisitClosed && localVisit?.optString("server_state") == "closed") {
            applyStopStyle(holder, "Concluído", StopStyle.DONE)
        } else if (isVisitClosed) {
            applyStopStyle(holder, "Aguardando envio", StopStyle.SENDING)
        } else if (isFutureBlocked) {
            applyStopStyle(holder, "Aguardando parada atual", StopStyle.WAITING)
        } else {
            applyStopStyle(holder, "Pendente", StopStyle.WAITING)
        }

        // The confirmed truck icon appears once a local visit exists or a geolocation was saved,
        // even if the visit is not closed.
        if (localVisit != null || dbHelper.isGeoLocationSaved(item)) {
            holder.iconImageView.setImageResource(R.drawable.ic_list_truck_confirm)
        } else {
            holder.iconImageView.setImageResource(R.drawable.ic_list_truck)
        }

        // getJSONObject throws JSONException when "recipient" is absent, so every item needs that
        // object.
        val recipient = item.getJSONObject("recipient")
        val destinationName = DeliveryIdentity.displayText(recipient, "destination_name")
        holder.destinationNameTextView.text = destinationName ?: "Destino sem nome"
        val address = DeliveryIdentity.displayAddress(recipient)
        holder.detailsTextView.text = address
        // The address line is hidden instead of left empty when the address is blank.
        holder.detailsTextView.isVisible = address.isNotBlank()

        val records = dbHelper.recordsForStop(item)
        val actionsByType = records
            .map { DeliveryIdentity.typeLabel(JSONObject(it.getString("data"))) }
            .groupingBy { it }
            .eachCount()
        holder.actionTypeTextView.text = actionsByType.entries
            .joinToString(", ") { (type, count) -> if (count > 1) "$type ($count)" else type }
            .ifBlank { "Documentos da visita" }
        holder.actionTypeTextView.isVisible = actionsByType.isNotEmpty()
        holder.actionTypeTextView.setTextColor(context.getColor(R.color.dsInfo))

        // Records without an instruction are dropped here. A document without an "id" gets apiId
        // -1, which later falls back to a generic label.
        val instructionsWithDocument = records.mapNotNull { json ->
            val document = JSONObject(json.getString("data"))
            val instruction = DeliveryIdentity.instruction(document) ?: return@mapNotNull null
            InstructionEntry(
                DeliveryIdentity.typeLabel(document),
                DeliveryIdentity.displayText(document, "identification_number").orEmpty(),
                DeliveryIdentity.displayText(document, "identification_series").orEmpty(),
                document.optLong("id", -1),
                instruction
            )
        }
        val instructions = instructionsWithDocument.groupBy { it.type }
        val instructionTotal = instructionsWithDocument.size
        // Shows at most two type groups. A type whose total record count (from actionsByType, not
        // just records with instructions) is above one lists up to two labelled instructions plus
        // a remainder line. For example, three NF instructions give two lines and "+ 1 outros
        // documentos de NF".
        val instructionText = if (instructionTotal == 0) {
            ""
        } else {
            val title = if (instructionTotal == 1) "Instrução" else "Instruções ($instructionTotal)"
            val visibleLines = instructions.entries.take(2).flatMap { (type, values) ->
                val actionCount = actionsByType[type] ?: 0
                if (actionCount > 1) {
                    val shown = values.take(2).map { value ->
                        val documentLabel = value.number.ifBlank {
                            if (value.apiId > 0) "#${value.apiId}" else "Documento"
                        }
                        val documentSeries = value.series.takeIf { it.isNotBlank() }
                            ?.let { " / $it" }
                            .orEmpty()
                        "$type · $documentLabel$documentSeries: ${value.text}"
                    }
                    shown + listOfNotNull(values.size.takeIf { it > 2 }?.let { remaining -> "+ ${remaining - 2} outros documentos de $type" })
                } else {
                    // A single-record type shows only its first instruction, with no document
                    // label.
                    listOf("$type: ${values.first().text}")
                }
            }.toMutableList()
            // Types beyond the first two are counted in one trailing line; four types add "+ 2
            // outros tipos".
            if (instructions.size > 2) visibleLines += "+ ${instructions.size - 2} outros tipos"
            "$title\n${visibleLines.joinToString("\n")}"
        }
        holder.erpObservationsTextView.text = instructionText
        holder.erpObservationsTextView.isVisible = instructionTotal > 0
        holder.erpObservationsTextView.setTextColor(context.getColor(R.color.colorPrimaryDark))

        // The "all done" text requires at least one record; a stop with no records reads "0 de 0
        // documentos informados".
        val handledCount = records.count { AppFormRules.handled(it, dbHelper) }
        holder.stopProgressTextView.text = if (records.isNotEmpty() && handledCount == records.size) {
            "Todos os documentos informados"
        } else {
            "$handledCount de ${records.size} documentos informados"
        }

        holder.itemView.setOnClickListener {
            // Use the live row position instead of the bind-time capture.
            val currentPosition = holder.adapterPosition
            // Queried again at click time because a checkout done after this row was bound would
            // otherwise leave it wrongly blocked.
            val activeVisit = tripId?.let(dbHelper::openVisit)
            if (currentPosition != RecyclerView.NO_POSITION &&
                isLaterThanOpenVisit(currentPosition, item, activeVisit)
            ) {
                Toast.makeText(
                    holder.itemView.context,
                    "Faça o checkout da parada em andamento antes de abrir esta.",
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            // Built from the text currently shown, including the "Destino sem nome" fallback and a
            // hidden blank address.
            val combinedText = "${holder.destinationNameTextView.text}\n${holder.detailsTextView.text}"
            val intent = Intent(holder.itemView.context, VisitActivity::class.java).apply {
                // getString throws JSONException if any of these four keys is missing from the
                // item or recipient.
                putExtra("NUMBER", item.getString("identification_number"))
                putExtra("SERIES", item.getString("identification_series"))
                putExtra("COMPANY", recipient.getString("company"))
                putExtra("BRANCH", recipient.getString("branch"))
                putExtra("ITEM_DETAIL", item.toString())
                putExtra("ITEM_COMBINED_TEXT", combinedText)
            }
            holder.itemView.context.startActivity(intent)
        }
    }

    /**
     * Sets every colour slot on every call, so a recycled holder never keeps the previous row's
     * style. The corner radius is 8dp converted to pixels, for example 16px at density 2.0.
     */
    private fun applyStopStyle(holder: ItemViewHolder, label: String, style: StopStyle) {
        holder.stopStateTextView.text = label
        holder.stopStateTextView.setTextColor(context.getColor(style.pillText))
        holder.stopStateTextView.background = GradientDrawable().apply {
            setColor(context.getColor(style.pillBackground))
            cornerRadius = 8 * context.resources.displayMetrics.density
        }
        holder.accentBar.setBackgroundColor(context.getColor(style.accent))
        holder.iconImageView.imageTintList = ColorStateList.valueOf(context.getColor(style.accent))
        (holder.itemView as? MaterialCardView)?.apply {
            setCardBackgroundColor(context.getColor(style.background))
            strokeColor = context.getColor(style.border)
        }
        holder.stopProgressTextView.setTextColor(context.getColor(style.detailText))
        holder.detailsTextView.setTextColor(context.getColor(style.detailText))
    }

    /**
     * Matches by stop_key when the open visit has a non-blank one. Otherwise it compares the
     * item's "id" (default 0) with "anchor_delivery_id" (default -1), so a visit without an anchor
     * never matches an item that lacks an id.
     */
    private fun belongsToOpenVisit(item: JSONObject, openVisit: JSONObject?): Boolean {
        if (openVisit == null) return false
        val openStopKey = openVisit.optString("stop_key")
        if (openStopKey.isNotBlank() && DeliveryIdentity.stopKey(item) == openStopKey) return true
        return item.optLong("id") == openVisit.optLong("anchor_delivery_id", -1)
    }

    private fun isLaterThanOpenVisit(
        position: Int,
        item: JSONObject,
        openVisit: JSONObject?
    ): Boolean {
        // The current stop itself is never considered later than itself.
        if (openVisit == null || belongsToOpenVisit(item, openVisit)) return false
        // Scans the whole list on each call, so binding every row costs time proportional to the
        // list length per row.
        val currentIndex = (0 until itemList.length()).firstOrNull { index ->
            belongsToOpenVisit(itemList.getJSONObject(index), openVisit)
        }
        // Uses strict ordering: with the open stop at index 3, position 5 is blocked and position
        // 2 is not. If no row matches the open visit, every other row counts as blocked.
        return currentIndex?.let { position > it } ?: true
    }

    override fun getItemCount(): Int = itemList.length()

    /**
     * Replaces the array wholesale and rebinds every row, because there is no per-item diff.
     */
    fun updateData(newItemList: JSONArray) {
        itemList = newItemList
        notifyDataSetChanged()
    }

    /**
     * Holds one instruction with the document fields used to label it when several documents share
     * a type.
     */
    private data class InstructionEntry(
        val type: String,
        val number: String,
        val series: String,
        val apiId: Long,
        val text: String
    )

    /**
     * Colour roles for one status: accent colours the bar and icon tint, background and border
     * colour the card, pillText and pillBackground colour the status label, and detailText colours
     * the address and progress lines. Only CURRENT uses a tinted card background; the rest use
     * dsSurface.
     */
    private enum class StopStyle(
        @ColorRes val accent: Int,
        @ColorRes val background: Int,
        @ColorRes val border: Int,
        @ColorRes val pillText: Int,
        @ColorRes val pillBackground: Int,
        @ColorRes val detailText: Int
    ) {
        DONE(
            R.color.dsSuccess,
            R.color.dsSurface,
            R.color.dsBorder,
            R.color.dsSuccess,
            R.color.dsSuccessSoft,
            R.color.dsTextSecondary
        ),
        CURRENT(
            R.color.dsInfo,
            R.color.dsInfoSoft,
            R.color.dsInfoBorder,
            R.color.colorPrimaryDark,
            R.color.dsInfoPill,
            R.color.colorPrimaryDark
        ),
        SENDING(
            R.color.dsPending,
            R.color.dsSurface,
            R.color.dsBorder,
            R.color.dsPending,
            R.color.dsPendingSoft,
            R.color.dsTextSecondary
        ),
        WAITING(
            R.color.dsNeutral,
            R.color.dsSurface,
            R.color.dsBorder,
            R.color.dsNeutralText,
            R.color.dsNeutralSoft,
            R.color.dsTextSecondary
        )
    }
}
