/*
 * Runs the delivery home screen: it shows the selected trip with its summary, progress and one
 * primary action button, all rebuilt by render() from the local TripStore and the outbox. Server
 * work runs through online() on the IO dispatcher, guarded by the shared busy flag, and then
 * renders again on the main thread. While the view is at least STARTED, a loop pulls the latest
 * stop order every 20 seconds. WorkManager observers for the account's outbox work re-render when
 * sync starts or stops. The view binding is nulled in onDestroyView, so every path that resumes
 * after a suspension checks _binding before touching views.
 */
package com.example.entregaoracullos10.ui.home

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.example.entregaoracullos10.ApiFailure
import com.example.entregaoracullos10.DeliveryIdentity
import com.example.entregaoracullos10.FreshLocation
import com.example.entregaoracullos10.LegacyProofActivity
import com.example.entregaoracullos10.MainActivity
import com.example.entregaoracullos10.MobileApi
import com.example.entregaoracullos10.MobileTransport
import com.example.entregaoracullos10.Outbox
import com.example.entregaoracullos10.SyncWorker
import com.example.entregaoracullos10.TripStore
import com.example.entregaoracullos10.VisitActivity
import com.example.entregaoracullos10.databinding.FragmentHomeBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import unnamed.DataManager
import unnamed.DatabaseHelper

class HomeFragment : Fragment() {
    /**
     * Chosen by updatePrimaryAction from the trip state and outbox, and dispatched by
     * performPrimaryAction when the single button is tapped.
     */
    private enum class PrimaryAction {
        NONE, REFRESH, START, CONTINUE, SYNC, FINISH, REAUTHENTICATE, REVIEW
    }

    /**
     * Null after onDestroyView. Code that resumes after a coroutine suspension must test this
     * field instead of using binding, which throws once the view is gone.
     */
    private var _binding: FragmentHomeBinding? = null
    private val binding get() = _binding!!
    private lateinit var helper: DatabaseHelper
    /**
     * Created in onCreateView from the same DatabaseHelper that openNextDelivery queries directly.
     */
    internal lateinit var store: TripStore
    /**
     * True while an online() request runs. It blocks new online() calls and order pulls, and it
     * disables the selector and buttons.
     */
    internal var busy = false
    /**
     * Mirrors whether any work in the account's outbox unique-work chain is RUNNING. It only
     * affects the label and enablement of the SYNC and FINISH actions.
     */
    private var syncRunning = false
    private var orderRefreshInFlight = false
    /**
     * True only for a button-triggered order pull. render() uses it to swap the refresh button for
     * a progress indicator.
     */
    private var manualOrderRefresh = false
    /**
     * Written on every render. A tap runs whatever action the most recent render chose.
     */
    private var primaryAction = PrimaryAction.NONE
    /**
     * Trips sorted by assembly_sequence. The spinner position indexes this list, so it must be
     * replaced together with the adapter.
     */
    private var choices = listOf<JSONObject>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        helper = DatabaseHelper(requireContext())
        store = TripStore(helper)
        binding.primaryAction.setOnClickListener { performPrimaryAction() }
        binding.orderRefreshButton.setOnClickListener {
            viewLifecycleOwner.lifecycleScope.launch { pullLatestOrder(manual = true) }
        }
        return binding.root
    }

    /**
     * Renders the stored state first so the screen is filled at once, then starts a server
     * refresh. That refresh is skipped if a request is already busy.
     */
    override fun onResume() { super.onResume(); render(); refresh() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without an active account, no sync observers or order polling are set up for this view.
        val account = requireContext().getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)
            .getString("activeAccountId", null) ?: return
        WorkManager.getInstance(requireContext())
            .getWorkInfosForUniqueWorkLiveData("outbox-$account")
            .observe(viewLifecycleOwner) { infos ->
                val wasRunning = syncRunning
                // A null list counts as not running. Rendering happens only on a transition, which
                // avoids redrawing on every WorkInfo update.
                syncRunning = infos.orEmpty().any { it.state == WorkInfo.State.RUNNING }
                if (wasRunning != syncRunning) render()
            }
        // Any change to the recovery work re-renders, so outbox states written by that work show
        // up on the button.
        WorkManager.getInstance(requireContext())
            .getWorkInfosForUniqueWorkLiveData("outbox-recovery-$account")
            .observe(viewLifecycleOwner) { render() }
        // repeatOnLifecycle cancels the loop when the view drops below STARTED and restarts it
        // later. The first pull comes 20 seconds after each restart, not immediately.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (isActive) {
                    delay(20_000)
                    pullLatestOrder(manual = false)
                }
            }
        }
    }

    /**
     * Throws IllegalStateException when no account is stored. Inside online() this becomes the
     * generic message from friendlyError.
     */
    private fun api(): MobileTransport {
        val account = requireContext().getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)
            .getString("activeAccountId", null) ?: error("Entre novamente para continuar.")
        return MobileApi(requireContext().applicationContext, account)
    }

    /**
     * Runs on the IO dispatcher through online(). The returned text becomes the status message
     * when nothing throws.
     */
    fun refresh() = online {
        val trips = api().request("GET", "/trips").getJSONArray("data")
        store.refreshList(trips)
        val inactive = listOf("closed", "revoked")
        // If the selected trip is closed or revoked, selection moves to an in_progress trip, or
        // failing that to a preparing one. With nothing selected the check is false and no
        // selection change happens.
        if (store.selected()?.optString("state") in inactive) {
            val next = store.trips().firstOrNull { it.optString("state") == "in_progress" }
                ?: store.trips().firstOrNull { it.optString("state") == "preparing" }
            next?.let { store.select(it.getString("id")) }
        }
        // Only the selected trip's detail is fetched. One transport is reused for the detail and
        // route-order calls.
        store.selectedId()?.let { id ->
            val transport = api()
            store.reconcile(transport.request("GET", "/trips/$id"))
            if (store.trip(id).optString("state") in listOf("preparing", "in_progress")) {
                // Route-order failures are swallowed here, so a stale order does not turn a
                // successful list refresh into an error message.
                runCatching { store.refreshRouteOrder(transport, id) }
            }
        }
        "Viagens atualizadas."
    }

    /**
     * Returns true only when refreshRouteOrder reports a change. Guard exits, an offline device
     * and failed requests all return false.
     */
    internal suspend fun pullLatestOrder(manual: Boolean): Boolean {
        if (orderRefreshInFlight || busy) return false
        val trip = store.selected() ?: return false
        if (trip.optString("state") !in listOf("preparing", "in_progress")) return false
        // A manual pull while offline only shows a toast, and the stored order stays in use.
        if (!hasInternet()) {
            if (manual && _binding != null)
                Toast.makeText(requireContext(), "Sem conexão. A ordem salva continua em uso.", Toast.LENGTH_SHORT).show()
            return false
        }
        val tripId = trip.getString("id")
        // Both flags are set before the IO hop, so a timer tick or button press during the request
        // returns false at the guard above. They are cleared on the main thread after the request
        // finishes, whether it succeeded, failed or was cancelled with the polling or the view.
        orderRefreshInFlight = true
        // Set before the request so render() can show the progress indicator for a manual pull.
        manualOrderRefresh = manual
        if (manual && _binding != null) render()
        val result = try {
            withContext(Dispatchers.IO) {
                runCatching {
                    val transport = api()
                    store.reconcile(transport.request("GET", "/trips/$tripId"))
                    store.refreshRouteOrder(transport, tripId)
                }
            }
        } finally {
            orderRefreshInFlight = false
            manualOrderRefresh = false
        }
        // If the view was destroyed during the request, the store is still updated, but no toast
        // or render happens.
        if (_binding == null) return result.getOrDefault(false)
        if (result.getOrDefault(false)) render()
        // The toast text is picked in this order. A failure wins, then a changed order, and
        // otherwise the order is reported as already current.
        if (manual) {
            Toast.makeText(
                requireContext(),
                if (result.isFailure) "Não foi possível atualizar. A ordem salva continua em uso."
                else if (result.getOrDefault(false)) "Ordem das paradas atualizada."
                else "A ordem das paradas já está atualizada.",
                Toast.LENGTH_SHORT,
            ).show()
        }
        // Renders after the flags are cleared so the refresh button shows again and is re-enabled.
        render()
        return result.getOrDefault(false)
    }

    /**
     * Checks only that the active network advertises the internet capability, not that the network
     * is validated.
     */
    private fun hasInternet(): Boolean {
        val manager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return false
        return manager.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /**
     * Returns silently when a request is already running. Otherwise it shows "Conectando…" and
     * renders with busy set, so the button reads "Aguarde…" until the action ends.
     */
    private fun online(action: suspend () -> String?) {
        if (busy) return
        busy = true; binding.tripMessage.text = "Conectando…"; render()
        viewLifecycleOwner.lifecycleScope.launch {
            // busy is cleared even when closing the view cancels the request, so online() and the
            // order refresh are not left blocked for the next view.
            val result = try { withContext(Dispatchers.IO) { runCatching { action() } } } finally { busy = false }
            if (_binding == null) return@launch
            render()
            // A null result clears the message and the next line hides it. startTrip relies on
            // this to show nothing on success.
            binding.tripMessage.text = result.exceptionOrNull()?.let(::friendlyError) ?: result.getOrNull().orEmpty()
            binding.tripMessage.isGone = binding.tripMessage.text.isBlank()
        }
    }

    /**
     * Maps failures to user text. API failures are split by HTTP status, and IllegalStateException
     * is split by substrings of its message, checked in the order written.
     */
    private fun friendlyError(error: Throwable) = when (error) {
        is ApiFailure -> when (error.status) {
            401 -> "Sua sessão expirou. Entre novamente para continuar."
            409 -> "A viagem foi atualizada. Atualize a lista antes de continuar."
            else -> "Não foi possível conectar. Seus dados salvos no aparelho foram preservados."
        }
        is IllegalStateException -> when {
            error.message.orEmpty().contains("Finalize ou cancele todos os documentos") ->
                "Informe o resultado de todas as entregas antes de encerrar."
            error.message.orEmpty().contains("Informe um resultado por documento") ->
                "Informe se cada documento foi entregue ou não."
            error.message.orEmpty().contains("Informe o recebedor") ->
                "Preencha os dados de quem recebeu a entrega."
            error.message.orEmpty().contains("Foto") ->
                "Não foi possível preparar uma foto. O comprovante continua salvo no aparelho."
            else -> "Não foi possível concluir esta etapa. O que já foi salvo permanece no aparelho."
        }
        else -> "Não foi possível concluir esta etapa. O que já foi salvo permanece no aparelho."
    }

    /**
     * Runs synchronously on the main thread. On success the message keeps whatever text the action
     * set, and on failure that text is replaced by the friendly error. It renders in both cases.
     */
    private fun local(action: () -> Unit) {
        runCatching { action() }.onFailure {
            binding.tripMessage.text = friendlyError(it)
        }
        binding.tripMessage.isGone = binding.tripMessage.text.isBlank()
        render()
    }

    /**
     * Documents come in route_order, then id order. A document counts as finished locally when the
     * row's finished column is 1 or its JSON has finished=true. The result is stored in
     * _local_finished, which render and the action logic read.
     */
    private fun localDocuments(tripId: String): List<JSONObject> = store.rows(
        "SELECT data,finished FROM deliveries WHERE trip_id=? ORDER BY route_order,id", tripId
    ).map {
        JSONObject(it.getString("data")).put("_local_finished", it.optInt("finished") == 1 || JSONObject(it.getString("data")).optBoolean("finished"))
    }

    private fun render() {
        if (_binding == null) return
        // The spinner's visible order must match choices, because onItemSelected maps positions
        // back through this list.
        choices = store.trips().sortedBy { it.optString("assembly_sequence") }
        val trip = store.selected()
        // The selector is hidden when there are zero or one trips.
        binding.tripSelector.isGone = choices.size <= 1
        // The listener is detached while the adapter and selection are replaced. The new listener
        // ignores a position that matches the already selected trip, so selecting the trip in code
        // does not start another render.
        binding.tripSelector.onItemSelectedListener = null
        binding.tripSelector.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item,
            choices.map { "${it.optString("assembly_sequence")} · ${stateLabel(it.optString("state"))}" })
        choices.indexOfFirst { it.optString("id") == trip?.optString("id") }.takeIf { it >= 0 }?.let {
            binding.tripSelector.setSelection(it)
        }
        binding.tripSelector.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selected = choices.getOrNull(position)?.getString("id") ?: return
                if (selected != store.selectedId()) { store.select(selected); render() }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        val deliveries = trip?.optString("id")?.takeIf(String::isNotBlank)?.let(::localDocuments).orEmpty()
        // Visits count distinct stop keys. For example, five documents at three stops show "3
        // visitas · 5 documentos" while the trip is preparing.
        val stops = deliveries.distinctBy(DeliveryIdentity::stopKey).size
        val finished = deliveries.count { it.optBoolean("_local_finished") }
        val outbox = trip?.optString("id")?.takeIf(String::isNotBlank)?.let { Outbox(requireContext(), store).entries(it) }.orEmpty()
        val tripState = trip?.optString("state")
        binding.tripSummary.text = when {
            // A revoked trip that still holds local data needing recovery gets its own summary,
            // checked before the plain revoked case.
            tripState == "revoked" && trip?.optBoolean("local_recovery_required") == true -> "Viagem removida · dados locais pendentes"
            tripState == "preparing" -> "Próxima viagem"
            tripState == "in_progress" -> "Em andamento"
            tripState == "closed" -> "Viagem encerrada"
            tripState == "revoked" -> "Viagem indisponível"
            else -> "Nenhuma viagem atribuída"
        }
        binding.orderRefreshContainer.isGone = tripState !in listOf("preparing", "in_progress")
        binding.orderRefreshButton.isGone = manualOrderRefresh
        binding.orderRefreshProgress.isVisible = manualOrderRefresh
        binding.orderRefreshButton.isEnabled = !orderRefreshInFlight && !busy
        binding.tripProgressText.text = when (tripState) {
            "preparing" -> "$stops visitas · ${deliveries.size} documentos"
            "in_progress", "closed" -> "$finished/${deliveries.size} concluídos"
            else -> ""
        }
        binding.tripProgress.isGone = tripState !in listOf("in_progress", "closed") || deliveries.isEmpty()
        // The max is at least 1, so a trip with no documents still has a valid range. For example,
        // 0 documents give max 1 and progress 0, although the bar is hidden then anyway.
        binding.tripProgress.max = deliveries.size.coerceAtLeast(1)
        binding.tripProgress.progress = finished.coerceIn(0, deliveries.size.coerceAtLeast(1))
        DataManager(requireContext()).bindRecyclerView(binding.recyclerView)
        // Every outbox entry whose state is not "sent" counts as pending, whatever its kind.
        val unsent = outbox.count { it.optString("state") != "sent" }
        updatePrimaryAction(trip, deliveries, outbox, unsent)
        binding.tripSelector.isEnabled = !busy
        binding.tripMessage.isGone = binding.tripMessage.text.isBlank()
    }

    /**
     * The first matching branch wins. For example, an in_progress trip with both a needs_login and
     * an attention entry gets REAUTHENTICATE, and a preparing trip with an incomplete manifest
     * offers a refresh before START is considered.
     */
    private fun updatePrimaryAction(
        trip: JSONObject?,
        deliveries: List<JSONObject>,
        outbox: List<JSONObject>,
        unsent: Int,
    ) {
        val tripId = trip?.optString("id")
        val tripState = trip?.optString("state")
        val needsLogin = outbox.any { it.optString("state") == "needs_login" }
        val needsAttention = outbox.any { it.optString("state") == "attention" }
        val finishQueued = outbox.any { it.optString("kind") == "finish" }
        val allFinished = deliveries.isNotEmpty() && deliveries.all { it.optBoolean("_local_finished") }
        // Only one trip may be in progress. A preparing trip cannot start while another trip is
        // in_progress.
        val otherInProgress = choices.any { it.optString("state") == "in_progress" && it.optString("id") != tripId }
        val (action, label, enabled) = when {
            trip == null -> Triple(PrimaryAction.REFRESH, "Atualizar viagens", true)
            tripState == "preparing" && !store.manifestComplete(tripId!!) ->
                Triple(PrimaryAction.REFRESH, "Carregar viagem", true)
            tripState == "preparing" && otherInProgress ->
                Triple(PrimaryAction.NONE, "Conclua a viagem atual primeiro", false)
            tripState == "preparing" -> Triple(PrimaryAction.START, "Iniciar viagem", true)
            tripState == "in_progress" && needsLogin ->
                Triple(PrimaryAction.REAUTHENTICATE, "Entrar novamente", true)
            tripState == "in_progress" && needsAttention ->
                Triple(PrimaryAction.REVIEW, "Revisar sincronização", true)
            // Once finish has been queued, the button offers a sync while entries are still
            // pending, and is disabled while the finish waits on the server.
            tripState == "in_progress" && finishQueued && unsent > 0 ->
                Triple(PrimaryAction.SYNC, "Finalizar e sincronizar", true)
            tripState == "in_progress" && finishQueued ->
                Triple(PrimaryAction.NONE, "Finalizando viagem…", false)
            tripState == "in_progress" && deliveries.isEmpty() ->
                Triple(PrimaryAction.NONE, "Aguardando entregas", false)
            // allFinished needs at least one document, so an empty trip reaches "Aguardando
            // entregas" and not FINISH.
            tripState == "in_progress" && allFinished ->
                Triple(PrimaryAction.FINISH, if (unsent <= 0) "Finalizar viagem" else "Finalizar e sincronizar", true)
            tripState == "in_progress" && unsent > 0 -> Triple(PrimaryAction.SYNC, "Sincronizar pendências", true)
            tripState == "in_progress" -> Triple(
                PrimaryAction.CONTINUE,
                "Continuar entregas",
                deliveries.any { !it.optBoolean("_local_finished") },
            )
            tripState == "revoked" && trip.optBoolean("local_recovery_required") ->
                Triple(PrimaryAction.NONE, "Dados locais preservados", false)
            tripState == "closed" -> Triple(PrimaryAction.REFRESH, "Buscar próxima viagem", true)
            tripState == "revoked" -> Triple(PrimaryAction.REFRESH, "Atualizar viagens", true)
            else -> Triple(PrimaryAction.NONE, "Viagem indisponível", false)
        }
        primaryAction = action
        // While the sync worker runs, the sync and finish buttons show progress and stay disabled,
        // so the same work is not scheduled twice.
        val syncBusy = syncRunning && action in setOf(PrimaryAction.SYNC, PrimaryAction.FINISH)
        binding.primaryAction.text = when {
            busy -> "Aguarde…"
            syncBusy -> "Sincronizando…"
            else -> label
        }
        binding.primaryAction.isEnabled = enabled && !busy && !syncBusy
    }

    private fun performPrimaryAction() = when (primaryAction) {
        PrimaryAction.REFRESH -> refresh()
        PrimaryAction.START -> startTrip()
        PrimaryAction.CONTINUE -> openNextDelivery()
        PrimaryAction.SYNC -> retrySync()
        PrimaryAction.FINISH -> confirmFinish()
        // The flag tells MainActivity to ask for login again.
        PrimaryAction.REAUTHENTICATE -> startActivity(
            Intent(requireContext(), MainActivity::class.java)
                .putExtra("REAUTHENTICATE", true)
        )
        PrimaryAction.REVIEW -> showSyncStatus()
        PrimaryAction.NONE -> Unit
    }

    /**
     * The location is read before the request and sent in the start body. On a 409 the store is
     * told the start was rejected, and the error is rethrown so the 409 message shows. A null
     * result clears the message on success.
     */
    private fun startTrip() = online {
        val appContext = requireContext().applicationContext
        val id = store.selectedId() ?: error("Selecione uma viagem.")
        val location = FreshLocation.get(appContext)
        runCatching {
            store.saveTrip(api().request("POST", "/trips/$id/start", store.startBody(id, location))
                .getJSONObject("data"))
        }.getOrElse {
            if (it is ApiFailure && it.status == 409) store.rejectStart(id)
            throw it
        }
        null
    }

    /**
     * An open visit takes priority, and its anchor delivery is reopened. Otherwise the first
     * unfinished delivery in route order without a visit is opened. If neither exists, nothing
     * happens.
     */
    private fun openNextDelivery() {
        val tripId = store.selectedId() ?: return
        val deliveries = localDocuments(tripId)
        val open = helper.openVisit(tripId)
        val item = if (open != null) {
            deliveries.firstOrNull { it.optLong("id") == open.optLong("anchor_delivery_id") }
        } else {
            deliveries.firstOrNull { !it.optBoolean("_local_finished") && helper.visitFor(it) == null }
        } ?: return
        val destination = item.getJSONObject("recipient")
        // The title is the destination name on one line, followed by the non-blank address parts
        // joined by " · ".
        val title = destination.optString("destination_name") + "\n" + listOf(
            "address", "neighborhood", "city_name", "state",
        ).map(destination::optString).filter(String::isNotBlank).joinToString(" · ")
        startActivity(Intent(requireContext(), VisitActivity::class.java)
            .putExtra("NUMBER", item.optString("identification_number"))
            .putExtra("SERIES", item.optString("identification_series"))
            .putExtra("COMPANY", destination.optString("company"))
            .putExtra("BRANCH", destination.optString("branch"))
            .putExtra("ITEM_DETAIL", item.toString())
            .putExtra("ITEM_COMBINED_TEXT", title))
    }

    /**
     * Does nothing without a selected trip. Otherwise it retries transient outbox entries and
     * schedules the worker, and the message it sets is kept because local() replaces text only on
     * failure.
     */
    private fun retrySync() = local {
        store.selectedId() ?: return@local
        Outbox(requireContext(), store).retryTransient()
        SyncWorker.schedule(requireContext())
        binding.tripMessage.text = "Sincronização iniciada. Seus dados permanecem salvos no aparelho."
    }

    /**
     * The finish is only queued in the outbox and handed to the worker. The trip state changes
     * when sync reports the server's answer.
     */
    private fun confirmFinish() {
        AlertDialog.Builder(requireContext())
            .setTitle("Finalizar viagem?")
            .setMessage("O app vai sincronizar os documentos pendentes e encerrar a viagem após a confirmação do servidor.")
            .setPositiveButton("Finalizar e sincronizar") { _, _ -> local { Outbox(requireContext(), store).finish(store.selectedId() ?: return@local); SyncWorker.schedule(requireContext()) } }
            .setNegativeButton("Voltar", null)
            .show()
    }

    /**
     * Counts outbox entries by state for the selected trip and builds one paragraph for each kind
     * present. The button label and its click action use the same priority: login first, then
     * retry, then dismiss.
     */
    private fun showSyncStatus() {
        val tripId = store.selectedId() ?: return
        val entries = Outbox(requireContext(), store).entries(tripId)
        val needsLogin = entries.count { it.optString("state") == "needs_login" }
        val attention = entries.count { it.optString("state") == "attention" }
        val waiting = entries.count { it.optString("state") in listOf("pending", "retry") }
        val message = buildList {
            if (needsLogin > 0) add("Sua sessão expirou. Entre novamente para continuar o envio.")
            if (attention > 0) add("Alguns documentos precisam de revisão. Os dados e comprovantes continuam salvos no aparelho; fale com o suporte da sua empresa.")
            if (waiting > 0) add("Há envios aguardando conexão. O app tentará novamente automaticamente.")
        }.joinToString("\n\n").ifBlank { "Não há envios pendentes." }
        AlertDialog.Builder(requireContext())
            .setTitle("Sincronização")
            .setMessage(message)
            .setPositiveButton(
                when {
                    needsLogin > 0 -> "Entrar novamente"
                    waiting > 0 -> "Tentar novamente"
                    else -> "Entendi"
                },
            ) { _, _ ->
                if (needsLogin > 0) startActivity(Intent(requireContext(), MainActivity::class.java)
                    .putExtra("REAUTHENTICATE", true))
                else if (waiting > 0) retrySync()
            }
            .show()
    }

    /**
     * Lists deliveries with no trip_id. The dialog index maps straight into items, so labels must
     * stay in the same order.
     */
    fun showLegacyProofs() {
        val items = store.rows("SELECT remote_id,data FROM deliveries WHERE trip_id IS NULL")
        if (items.isEmpty()) {
            AlertDialog.Builder(requireContext())
                .setMessage("Não há comprovantes anteriores neste aparelho.")
                .setPositiveButton("Entendi", null)
                .show()
            return
        }
        val labels = items.map {
            val data = JSONObject(it.getString("data"))
            "${data.optString("identification_number")} · ${data.optJSONObject("recipient")?.optString("destination_name").orEmpty()}"
        }
        AlertDialog.Builder(requireContext())
            .setTitle("Comprovantes anteriores · consulta")
            .setItems(labels.toTypedArray()) { _, index ->
                startActivity(Intent(requireContext(), LegacyProofActivity::class.java)
                    .putExtra("DELIVERY_ID", items[index].getLong("remote_id")))
            }
            .setNegativeButton("Fechar", null)
            .show()
    }

    /**
     * Any state not listed shows as "Aguardando".
     */
    private fun stateLabel(state: String) = when (state) {
        "preparing" -> "Em preparação"
        "in_progress" -> "Em andamento"
        "closed" -> "Encerrada"
        "revoked" -> "Indisponível"
        else -> "Aguardando"
    }

    /**
     * Clearing the binding lets coroutines that finish later detect that the view is gone.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }
}
