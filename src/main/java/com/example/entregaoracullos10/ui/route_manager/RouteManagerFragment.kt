/*
 * Builds the route screen for the current trip. A coroutine reads the trip's stops from the local
 * database, resolves their coordinates and takes a fresh GPS fix. It then asks MobileRouteMatrix
 * for road legs, where point 0 is the driver and point i+1 is stop i. On a save press it may
 * reorder the stops greedily and write that order back. render draws one card per stop with its
 * leg, running arrival time and totals, and showRouteError can switch the button to opening Maps
 * instead of recalculating.
 */
package com.example.entregaoracullos10.ui.route_manager

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.example.entregaoracullos10.ApiFailure
import com.example.entregaoracullos10.Coordinates
import com.example.entregaoracullos10.DeliveryIdentity
import com.example.entregaoracullos10.DestinationCoordinates
import com.example.entregaoracullos10.FreshLocation
import com.example.entregaoracullos10.MobileApi
import com.example.entregaoracullos10.MobileRouteMatrix
import com.example.entregaoracullos10.NavBar
import com.example.entregaoracullos10.R
import com.example.entregaoracullos10.RoadLeg
import com.example.entregaoracullos10.TripStore
import com.example.entregaoracullos10.databinding.FragmentRouteManagerBinding
import com.example.entregaoracullos10.ui.LoadingDialogFragment
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import unnamed.DatabaseHelper
import java.io.IOException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.ceil

/** Calcula a rota por ruas das paradas da viagem e, ao roteirizar, salva a nova ordem. */
class RouteManagerFragment : Fragment() {

    /**
     * Holds a value only between onCreateView and onDestroyView; the binding getter throws outside
     * that window, so code that can run after the view is gone reads _binding directly.
     */
    private var _binding: FragmentRouteManagerBinding? = null
    private val binding get() = _binding!!

    /**
     * Created in onCreateView, so any use before the first view exists fails as an uninitialized
     * lateinit.
     */
    lateinit var dbHelper: DatabaseHelper
    /**
     * Set only by showRouteError for the three routing-service codes, and cleared by a successful
     * pass.
     */
    private var mapsFallbackReady = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentRouteManagerBinding.inflate(inflater, container, false)

        dbHelper = DatabaseHelper(requireContext().applicationContext)

        // After one of the routing-service errors listed in showRouteError, the button opens the
        // route in Maps instead of recalculating. A new view starts with the button's own label,
        // so it recalculates again.
        mapsFallbackReady = false
        binding.saveButton.setOnClickListener {
            if (mapsFallbackReady) {
                (activity as? NavBar)?.openGoogleMapsWithRoute()
            } else {
                calculateRoute(saveRoute = true)
            }
        }
        // The first pass on every new view passes saveRoute = false, so it shows legs in the
        // stored order and never writes to the database.
        calculateRoute(saveRoute = false)

        return binding.root
    }

    /**
     * A missing "activeAccountId" makes error() throw an IllegalStateException. Since this runs
     * inside calculateRoute's try, it ends in showRouteError like any other failure.
     */
    internal fun mobileApi(context: Context): MobileApi {
        val account = context.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)
            .getString("activeAccountId", null)
            ?: error("Entre novamente para calcular a rota.")
        return MobileApi(context, account)
    }

    private fun calculateRoute(saveRoute: Boolean) {
        // Returns when the view is already gone, because everything below touches the binding and
        // the child fragment manager.
        if (_binding == null || !isAdded) return
        // Keeps the button disabled for the whole pass so presses cannot start overlapping runs;
        // the finally block turns it back on.
        binding.saveButton.isEnabled = false
        showLoading()
        viewLifecycleOwner.lifecycleScope.launch {
            val appContext = requireContext().applicationContext
            // Declared outside the try so the catch block can still list whatever stops were
            // loaded. A failure while loading leaves the list empty.
            var destinations = emptyList<Stop>()
            try {
                destinations = withContext(Dispatchers.IO) {
                    // Each unique recipient row becomes a Stop; its coordinates are null when
                    // resolve finds no position, which the count below checks.
                    dbHelper.getUniqueRecipientData().map { recipient ->
                        Stop(
                            data = recipient,
                            coordinates = DestinationCoordinates.resolve(
                                appContext,
                                recipient.getJSONObject("recipient")
                            )
                        )
                    }
                }
                // return@launch still runs the finally block, so the button is re-enabled and the
                // loading dialog dismissed.
                if (destinations.isEmpty()) {
                    render(emptyList(), "Nenhuma parada nesta viagem.")
                    return@launch
                }
                // A single stop without coordinates ends the pass before any GPS or network call,
                // and the stops are listed without legs.
                val missingCoordinates = destinations.count { it.coordinates == null }
                if (missingCoordinates > 0) {
                    render(
                        displayStops(destinations),
                        "Não foi possível localizar todas as paradas. Revise o endereço ou envie latitude e longitude do destino pelo ERP."
                    )
                    return@launch
                }

                val currentLocation = withContext(Dispatchers.IO) { FreshLocation.get(appContext) }
                if (currentLocation == null) {
                    render(
                        displayStops(destinations),
                        "Não consegui obter uma posição GPS recente. Verifique a localização precisa e aguarde o aparelho obter sinal."
                    )
                    return@launch
                }

                // Point 0 is the driver and stop i is point i + 1, which is why every leg lookup
                // adds 1. With 3 stops the matrix covers 4 points.
                val points = listOf(Coordinates(currentLocation.latitude, currentLocation.longitude)) +
                    destinations.map { it.coordinates!! }
                val routeMatrix = withContext(Dispatchers.IO) {
                    MobileRouteMatrix(mobileApi(appContext)).calculate(points)
                }
                // A trip in "preparing" or "in_progress" keeps its order. With no selected trip
                // the state is null, so the order is not fixed.
                val state = TripStore(dbHelper).selected()?.optString("state")
                val fixedOrder = state in listOf("preparing", "in_progress")
                // Only a save press on a trip whose order is not fixed is reordered; otherwise the
                // stored order, 0 until size, is used as is.
                var localIndexes = if (saveRoute && !fixedOrder) {
                    nearestNeighborOrder(routeMatrix, destinations.size)
                } else {
                    destinations.indices.toList()
                }
                // legs[k] is the leg that arrives at the k-th stop of localIndexes, coming from
                // the stop before it or from the driver for k = 0.
                var legs = legsForOrder(routeMatrix, localIndexes)

                if (saveRoute && fixedOrder) {
                    Toast.makeText(
                        requireContext(), "A ordem desta viagem é definida pelo ERP.", Toast.LENGTH_LONG
                    ).show()
                } else if (saveRoute) {
                    // If any leg is missing, the pass falls back to the stored order and
                    // recomputes its legs, and nothing is saved.
                    if (legs.any { it == null }) {
                        // Um trecho indisponível: volta à ordem atual das paradas, sem salvar nada.
                        localIndexes = destinations.indices.toList()
                        legs = legsForOrder(routeMatrix, localIndexes)
                    } else {
                        withContext(Dispatchers.IO) {
                            // The new order goes to the database as the stops' stop_key values in
                            // visiting order.
                            dbHelper.sortDatabaseByDestinations(localIndexes.map {
                                destinations[it].data.optString("stop_key")
                            })
                        }
                    }
                }

                // The warning depends on this flag: none when every leg exists, and otherwise a
                // message that says whether the order was left unchanged.
                val allReachable = legs.all { it != null }
                val displayed = localIndexes.mapIndexed { step, sourceIndex ->
                    DisplayStop(data = destinations[sourceIndex].data, leg = legs[step])
                }
                render(
                    stops = displayed,
                    warning = when {
                        allReachable -> null
                        saveRoute && !fixedOrder -> "Não foi possível calcular todos os trechos. A ordem local das paradas não foi alterada."
                        else -> "O serviço de mapas não encontrou um trajeto completo para todas as paradas."
                    }
                )
                // A successful pass leaves fallback mode and restores the recalculate label.
                mapsFallbackReady = false
                binding.saveButton.text = "Roteirizar"
            } catch (error: Exception) {
                showRouteError(error, destinations)
            } finally {
                // The view may have been destroyed while the request ran, hence the null-safe
                // access. A fragment that left with its screen took its loading dialog along.
                _binding?.saveButton?.isEnabled = true
                if (isAdded) dismissLoading()
            }
        }
    }

    private fun showRouteError(error: Exception, stops: List<Stop>) {
        // Only these three routing codes turn the button into "open in Maps". Any other failure
        // offers a plain retry.
        mapsFallbackReady = error is ApiFailure && error.code in setOf(
            "ROUTING_NOT_CONFIGURED",
            "ROUTING_PROVIDER_UNAVAILABLE",
            "ROUTING_PROVIDER_LIMIT"
        )
        render(displayStops(stops), routeErrorMessage(error))
        // A pass that ends after the screen was left gets here with no view.
        _binding?.saveButton?.text = if (mapsFallbackReady) {
            "Abrir rota no Maps"
        } else {
            "Tentar novamente"
        }
    }

    private fun displayStops(stops: List<Stop>): List<DisplayStop> {
        return stops.map { stop ->
            DisplayStop(stop.data, leg = null)
        }
    }

    /**
     * Greedy nearest-neighbour ordering by road distance, starting at the driver. Example:
     * driver-to-stop distances of 5000, 1200 and 3000 m pick stop 1 first, then continue from
     * point 2. Missing legs rank as Double.MAX_VALUE. If even the closest stop has no leg, the
     * rest are appended in their current order.
     */
    private fun nearestNeighborOrder(matrix: MobileRouteMatrix.Matrix, count: Int): List<Int> {
        val remaining = (0 until count).toMutableList()
        val order = mutableListOf<Int>()
        var source = 0
        while (remaining.isNotEmpty()) {
            val next = remaining.minByOrNull { destination ->
                matrix.leg(source, destination + 1)?.distanceMeters ?: Double.MAX_VALUE
            } ?: break
            if (matrix.leg(source, next + 1) == null) {
                order.addAll(remaining)
                break
            }
            order += next
            remaining.remove(next)
            source = next + 1
        }
        return order
    }

    /**
     * Once a leg is missing, every later entry is null even where the matrix has a value, because
     * the chain from the driver is broken. Example: order [2, 0, 1] looks up legs 0→3, 3→1 and
     * 1→2.
     */
    private fun legsForOrder(matrix: MobileRouteMatrix.Matrix, order: List<Int>): List<RoadLeg?> {
        var source = 0
        var reachable = true
        return order.map { destination ->
            if (!reachable) return@map null
            val leg = matrix.leg(source, destination + 1)
            source = destination + 1
            if (leg == null) reachable = false
            leg
        }
    }

    /**
     * The order of these checks matters. The routing codes are tested before the 401 case, and
     * SocketTimeoutException is a subclass of IOException, so it must come before the IOException
     * branch.
     */
    private fun routeErrorMessage(error: Exception): String = when {
        error is ApiFailure && error.code == "ROUTING_NOT_CONFIGURED" ->
            "O cálculo por ruas ainda não está configurado no servidor. Permitir localização informa onde o motorista está; o cálculo de distância e tempo também precisa do serviço de mapas."
        error is ApiFailure && error.code == "ROUTING_PROVIDER_LIMIT" ->
            "O serviço de mapas atingiu o limite temporário de consultas. Tente novamente mais tarde ou abra a rota no Maps."
        error is ApiFailure && error.code == "ROUTING_PROVIDER_UNAVAILABLE" ->
            "O serviço de mapas está indisponível no momento. Tente novamente ou abra a rota no Maps."
        error is ApiFailure && error.status == 401 ->
            "Sua sessão expirou. Entre novamente para calcular a rota."
        error is SocketTimeoutException ->
            "O cálculo da rota demorou demais. Confira a conexão e tente novamente."
        error is IOException ->
            "Sem conexão com o serviço de rotas. As paradas continuam salvas no aparelho."
        else ->
            "Não foi possível calcular a rota. Confira a conexão e os endereços das paradas."
    }

    private fun render(stops: List<DisplayStop>, warning: String?) {
        // A pass that finishes after the view is destroyed or the fragment is detached draws
        // nothing.
        val b = _binding ?: return
        if (!isAdded) return

        val cardsContainer = b.cardsContainer
        cardsContainer.removeAllViews()

        var totalDistanceMeters = 0.0
        var totalDurationSeconds = 0.0
        // Starts false for an empty list, so the distance and duration totals show "—" instead of
        // zero.
        var completeRoute = stops.isNotEmpty()
        // The arrival time starts at the current time and grows leg by leg. Example: legs of 90 s
        // and 400 s add 2 and then 7 minutes, giving each card its own cumulative arrival time.
        val arrival = Calendar.getInstance()

        stops.forEachIndexed { index, stop ->
            val card = layoutInflater.inflate(R.layout.list_delivery_route, cardsContainer, false)
            val stopData = stop.data
            val state = stopData.optString("stop_state")
            // Unknown or missing stop_state values fall through to the neutral "Pendente" style.
            val (color, bg, badge) = when (state) {
                "done"    -> Triple(R.color.dsSuccess, R.color.dsSuccessSoft, "Concluído")
                "current" -> Triple(R.color.colorPrimary, R.color.dsInfoPill, "Em andamento")
                "sending" -> Triple(R.color.dsPending, R.color.dsPendingSoft, "Aguardando envio")
                else      -> Triple(R.color.dsNeutral, R.color.dsNeutralSoft, "Pendente")
            }

            val badgeView = card.findViewById<TextView>(R.id.stopNumberTextView)
            badgeView.text = (index + 1).toString()
            badgeView.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(requireContext().getColor(color))
            }
            card.findViewById<TextView>(R.id.destinationNameTextView).text =
                stopData.optString("destination_name").takeIf { it.isNotBlank() && it != "null" } ?: "Destino sem nome"
            card.findViewById<TextView>(R.id.destinationAddress).text =
                DeliveryIdentity.displayAddress(stopData.getJSONObject("recipient"))
            val leg = stop.leg
            val details = if (leg != null) {
                totalDistanceMeters += leg.distanceMeters
                totalDurationSeconds += leg.durationSeconds
                arrival.add(Calendar.MINUTE, ceil(leg.durationSeconds / 60.0).toInt())
                val eta = SimpleDateFormat("HH:mm", Locale.getDefault()).format(arrival.time)
                " · ${formatDuration(leg.durationSeconds)} · ${String.format(Locale.getDefault(), "%.1f km", leg.distanceMeters / 1000.0)} · $eta"
            } else {
                // One stop without a leg hides the header totals for the whole list, even though
                // the other cards keep their own estimates.
                completeRoute = false
                ""
            }
            val routeText = card.findViewById<TextView>(R.id.routeEstimateTextView)
            routeText.text = "$badge$details"
            routeText.setTextColor(requireContext().getColor(when (state) {
                "done" -> color; "current" -> R.color.colorPrimaryDark; "sending" -> color; else -> R.color.dsNeutralText
            }))
            routeText.background = GradientDrawable().apply {
                setColor(requireContext().getColor(bg))
                // An 8 dp corner radius converted to pixels with the screen density.
                cornerRadius = 8 * routeText.resources.displayMetrics.density
            }
            // Only the "current" stop gets the highlighted card background and stroke, and only
            // when the inflated root is a MaterialCardView.
            if (state == "current") (card as? MaterialCardView)?.apply {
                setCardBackgroundColor(requireContext().getColor(R.color.dsInfoSoft))
                setStrokeColor(requireContext().getColor(R.color.dsInfoBorder))
            }
            cardsContainer.addView(card)
        }

        // The stop count is always shown, but the distance and duration appear only for a complete
        // chain of legs.
        b.stopCountTextView.text = stops.size.toString()
        b.distanceAtualTextView.text =
            if (completeRoute) String.format(Locale.getDefault(), "%.1f km", totalDistanceMeters / 1000.0) else "—"
        b.durationTotalTextView.text = if (completeRoute) formatDuration(totalDurationSeconds) else "—"
        b.routeNoticeTextView.text = warning.orEmpty()
        b.routeNoticeTextView.visibility = if (warning.isNullOrBlank()) View.GONE else View.VISIBLE
        b.routeEmptyTextView.visibility = if (stops.isEmpty()) View.VISIBLE else View.GONE
        b.routeScroll.visibility = if (stops.isEmpty()) View.GONE else View.VISIBLE
    }

    /** Formato curto compartilhado pelos cartões e cabeçalho. */
    private fun formatDuration(seconds: Double): String {
        // Minutes are rounded up, so 30 s shows as "1 min" and 3725 s becomes 63 minutes, shown as
        // "1 h 3 min".
        val minutes = ceil(seconds / 60.0).toInt()
        val hours = minutes / 60
        val remainder = minutes % 60
        return (if (hours > 0) "$hours h " else "") + "$remainder min"
    }

    /**
     * Stop carries the resolved position used for routing, and DisplayStop carries the leg that
     * render shows; a null leg means no estimate on that card.
     */
    private data class Stop(val data: JSONObject, val coordinates: Coordinates?)
    private data class DisplayStop(val data: JSONObject, val leg: RoadLeg?)

    private fun showLoading() {
        /**
         * Skips showing the dialog once state is saved, since a FragmentManager refuses to commit
         * then, and the tag lookup prevents a second copy.
         */
        if (!childFragmentManager.isStateSaved && childFragmentManager.findFragmentByTag("LoadingDialog") == null) {
            LoadingDialogFragment().show(childFragmentManager, "LoadingDialog")
        }
    }

    /**
     * Allowing state loss lets the dialog close even when the pass ends after the state was saved.
     */
    private fun dismissLoading() {
        (childFragmentManager.findFragmentByTag("LoadingDialog") as? DialogFragment)?.dismissAllowingStateLoss()
    }

    override fun onDestroyView() {
        // Cleared before super so any coroutine still running sees no view through its _binding
        // checks.
        _binding = null
        super.onDestroyView()
    }
}
