/*
 * Loads the selected trip's documents through TripStore and shows them in a RecyclerView, keeping
 * the first document for each stop key.
 */
package unnamed

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.entregaoracullos10.DeliveryIdentity
import com.example.entregaoracullos10.TripStore
import org.json.JSONArray
import org.json.JSONObject

class DataManager(private val context: Context) {

    fun bindRecyclerView(recyclerView: RecyclerView) {
        // The helper is closed when this block ends, so the documents are read before it ends.
        DatabaseHelper(context).use { helper ->
            val store = TripStore(helper)
            val tripId = store.selectedId()
            // With no trip selected, the adapter gets an empty array and a null trip id.
            val documents = tripId?.let(store::documents).orEmpty()

            recyclerView.layoutManager = LinearLayoutManager(context)
            // Show only one row per stop
            recyclerView.adapter = ItemAdapterDeliveries(
                context,
                JSONArray(documents.distinctBy(DeliveryIdentity::stopKey)),
                tripId
            )
        }
    }
}
