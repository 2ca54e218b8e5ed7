/*
 * Robolectric tests of a stop's visit screens, with no server involved. visit stores a started
 * trip with one stop of documents 11 and 12 and checks that stop in through Outbox, so every
 * screen opens mid-visit. tap clicks a view, checks which activity class the started intent names,
 * and builds that activity from the intent, so screens are reached the way the app chains them and
 * carry the same extras. Photos come from a gallery answer backed by a generated PNG on the shadow
 * content resolver, or from bytes written into the screen's capture file before the camera result.
 * Assertions then read what each screen saved through the store's helper and raw rows.
 */
package com.example.entregaoracullos10

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.FileProvider
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The stop's screens a driver fills during a visit: delivery result, collection result, receiver and arrival. */
@RunWith(RobolectricTestRunner::class)
class StopScreensTest {
    private val context get() = TestSupport.context
    /**
     * This counter gives each picked URI its own path within a test, so every stream supplier is
     * registered under a new URI.
     */
    private var picks = 0

    /** FileProvider keeps its roots in a static cache, which would still point at the previous test's data folder. */
    @Before fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** A started trip with one stop of two documents, checked in. */
    private fun visit(type: String = "Entrega"): Pair<TripStore, JSONObject> {
        // Both documents carry stop-1 and "Mercado", so they form a single stop.
        val store = TestSupport.startedTrip(
            TestSupport.document(11, "000123", "stop-1", "Mercado", type), TestSupport.document(12, "000124", "stop-1", "Mercado", type)
        )
        val stop = store.documents("trip-1").first()
        // The stop is checked in before any screen opens, as the driver would have done on
        // arrival.
        Outbox(context, store).checkInStop(stop, null)
        return store to stop
    }

    /**
     * The stop travels as JSON in the ITEM_DETAIL extra. setup runs the activity through create,
     * start and resume.
     */
    private fun service(stop: JSONObject) = Robolectric.buildActivity(DetailActivity::class.java,
        Intent(context, DetailActivity::class.java).putExtra("ITEM_DETAIL", stop.toString())).setup().get()

    /** The stop's send screen, opened from its service screen. */
    private fun send(stop: JSONObject): DetailSendActivity = service(stop).let { tap(it, it.findViewById(R.id.send_button)) }

    /** Taps [view] and builds the screen it starts from the started intent. */
    private inline fun <reified T : Activity> tap(from: Activity, view: View): T {
        // The click must start the activity synchronously, since the started intent is read right
        // after it.
        view.performClick()
        val intent = shadowOf(from).nextStartedActivity
        // A mismatch here means the view opened a different screen than the one the test expects.
        assertEquals(T::class.java.name, intent.component?.className)
        // The screen is built from the very intent that was started, so every extra the caller put
        // in reaches it.
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /**
     * This is a depth-first search that returns the first TextView whose text matches exactly, or
     * null when there is none.
     */
    private fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    /**
     * This collects every TextView's text under the view, in layout order, which gives the toast's
     * title first and then its message.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /** The title and message of the latest MotionToast. */
    private fun toast() = ShadowToast.getLatestToast().view!!.texts()

    /**
     * Runs tasks queued on the main looper. After a setSelection it lets the spinner's selection
     * callbacks run before the next step.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Taps the photo and picks [label] in the sheet. */
    private fun photoSource(photo: View, label: String) {
        photo.performClick()
        // The sheet's option is found by its label.
        var option = ShadowDialog.getLatestDialog().window!!.decorView.withText(label)!!
        // Climbing the parents reaches the view that holds the click listener, since the label
        // text itself may not be the clickable row.
        while (!option.hasOnClickListeners()) option = option.parent as View
        option.performClick()
    }

    /**
     * This is a 40 by 30 RGB image left at its default pixels, which is enough for the screens to
     * accept as a photo.
     */
    private fun png() = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /** Taps the photo, picks "Escolher da galeria" in the sheet and answers the picker with a PNG. */
    private fun pickFromGallery(activity: Activity, photo: View) {
        photoSource(photo, "Escolher da galeria")
        val png = png()
        // The counter is incremented before use, so the first pick is picked/1.
        val uri = Uri.parse("content://media/picked/${++picks}")
        // The stream is registered before the result is delivered, because the screen opens the
        // URI while handling the result.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        val request = shadowOf(activity).nextStartedActivityForResult
        // This checks that the gallery option asked for content, not for the camera.
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // Delivering RESULT_OK with the URI as data acts as the picker's answer.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun assertProof(result: String) {
        val proof = File(JSONObject(result).getString("photo_path"))
        // The proof must be an existing file of at least 1 byte and at most 5 MiB (5 * 1024 * 1024
        // = 5,242,880 bytes).
        assertTrue(proof.isFile && proof.length() in 1..5L * 1024 * 1024)
    }

    @Test
    fun deliveryResultWithProofPhotoReasonAndExtraPhoto() {
        val (store, stop) = visit()
        val send = send(stop)
        val list = tap<DetailSendDocumentActivity>(send, send.findViewById(R.id.delivery_documents))
        val cards = list.findViewById<LinearLayout>(R.id.cardsContainer)
        assertEquals(listOf("000123", "000124"), (0 until cards.childCount).map { cards.getChildAt(it).findViewById<TextView>(R.id.numberTextView).text.toString() })
        // Tapping the second card opens document 12, as DELIVERY_ID and the number shown both
        // confirm.
        val screen = tap<DetailSendDocumentDetailActivity>(list, cards.getChildAt(1))
        assertEquals(12L, screen.intent.getLongExtra("DELIVERY_ID", 0))
        assertEquals("000124", screen.findViewById<TextView>(R.id.numberTextView).text.toString())

        // Each selection is followed by idle() so the screen can react, for instance by showing
        // the reason list, before the next field is set.
        screen.findViewById<Spinner>(R.id.delivery_executed).setSelection(1); idle()
        screen.findViewById<Spinner>(R.id.non_executed_reason).setSelection(2); idle()
        screen.findViewById<EditText>(R.id.notes).setText("Portão fechado")
        screen.findViewById<View>(R.id.save_button).performClick()
        // Saving with no proof photo only shows the alert, and nothing is stored for the document.
        assertEquals(listOf("Alerta", "Capture uma imagem"), toast())
        assertEquals("", store.helper.getNonExecuted(12))

        pickFromGallery(screen, screen.findViewById(R.id.additionalPhoto1ImageView))
        // An extra photo is stored for the document as soon as it is picked, before any save.
        assertEquals(1, store.helper.additionalPhotos(12).count(File::isFile))
        assertEquals("Fotos extras · opcionais · 1/2", screen.findViewById<TextView>(R.id.additionalPhotoCount).text.toString())
        pickFromGallery(screen, screen.findViewById(R.id.captureImageView))
        // Once a proof photo is set, its placeholder is hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.proofPlaceholder).visibility)
        screen.findViewById<View>(R.id.save_button).performClick()
        assertTrue(screen.isFinishing)
        val saved = JSONObject(store.helper.getNonExecuted(12))
        // Reason index 2 is saved as "Estabelecimento fechado".
        assertEquals("Estabelecimento fechado", saved.getString("reason"))
        assertEquals("Portão fechado", saved.getString("observations"))
        assertProof(saved.toString())
        // The failed result is kept only among non-executed ones.
        assertEquals("", store.helper.getExecuted(12))
    }

    @Test
    fun collectionResultNeedsAChoice() {
        val (store, stop) = visit("Coleta")
        // Collections are opened from the visit screen, whose documents host lists one view per
        // document. The first view is document 11.
        val visit = Robolectric.buildActivity(VisitActivity::class.java,
            Intent(context, VisitActivity::class.java).putExtra("ITEM_DETAIL", stop.toString())).setup().get()
        val screen = tap<CollectionResultActivity>(visit, visit.findViewById<ViewGroup>(R.id.visitDocumentsHost).getChildAt(0))
        // The surrounding spaces are here to show that the saved notes are trimmed.
        screen.findViewById<EditText>(R.id.collectionNotes).setText("  3 caixas avariadas ")
        screen.findViewById<View>(R.id.collectionSave).performClick()
        // Notes alone are not enough: without a yes or no answer, nothing is saved and the screen
        // stays open.
        assertEquals("Informe se a carga foi realizada.", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        assertEquals("", store.helper.getExecuted(11) + store.helper.getNonExecuted(11))

        // Answering "no" stores the result among non-executed ones, with collected set to false.
        screen.findViewById<RadioButton>(R.id.collectionNo).isChecked = true
        screen.findViewById<View>(R.id.collectionSave).performClick()
        assertEquals("Resultado salvo neste aparelho.", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
        val saved = JSONObject(store.helper.getNonExecuted(11))
        assertFalse(saved.getBoolean("collected"))
        assertEquals("3 caixas avariadas", saved.getString("observations"))
        assertEquals("", store.helper.getExecuted(11))
    }

    @Test
    fun receiverIsStoredOnEveryDocumentOfTheStop() {
        val (store, stop) = visit()
        val send = send(stop)
        val screen = tap<DetailSendReceiverActivity>(send, send.findViewById(R.id.delivery_recipient))
        screen.findViewById<EditText>(R.id.name).setText("Ana Souza")
        screen.findViewById<EditText>(R.id.cpf).setText("123.456.789-00")
        // Index 1 of the spinner is saved as the relationship "Funcionário".
        screen.findViewById<Spinner>(R.id.function_or_kinship).setSelection(1); idle()
        screen.findViewById<View>(R.id.save_button).performClick()
        // A receiver is saved only with a name, CPF, relationship and a photo, so this first save
        // leaves document 11 empty.
        assertEquals(listOf("Alerta", "Preencha nome, CPF, vínculo e adicione uma foto."), toast())
        assertEquals("", store.helper.getReceiver(11))

        pickFromGallery(screen, screen.findViewById(R.id.captureImageView))
        // A camera photo taken after the gallery pick is the one stored.
        val picked = screen.selectedProofFile!!
        photoSource(screen.findViewById(R.id.captureImageView), "Tirar foto")
        val camera = shadowOf(screen).nextStartedActivityForResult
        // The camera is faked by writing the image into the screen's capture file before the
        // result arrives.
        screen.captureFile.writeBytes(png())
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        screen.findViewById<View>(R.id.save_button).performClick()
        assertTrue(screen.isFinishing)
        // A single save stores the same receiver on both documents of the stop.
        val receivers = listOf(11L, 12L).map { JSONObject(store.helper.getReceiver(it)) }
        receivers.forEach {
            assertEquals("Ana Souza", it.getString("name"))
            assertEquals("123.456.789-00", it.getString("cpf"))
            assertEquals("Funcionário", it.getString("relationship"))
            assertNotEquals(picked.path, it.getString("photo_path"))
            assertProof(it.toString())
        }
        // The replaced gallery file is removed from disk.
        assertFalse(picked.exists())
    }

    @Test
    fun arrivalIsSavedWithoutAndWithGps() {
        val (store, stop) = visit()
        // Each arrival opens a new service screen and reaches the arrival screen from it.
        fun arrive(notes: String): DetailSaveGeoActivity {
            val service = service(stop)
            val screen = tap<DetailSaveGeoActivity>(service, service.findViewById(R.id.arrived_button))
            screen.findViewById<EditText>(R.id.driver_notes).setText(notes)
            screen.findViewById<View>(R.id.save_button).performClick()
            // Without a fix the screen waits 12 s for one before it saves.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))
            assertTrue(screen.isFinishing)
            return screen
        }
        // This returns one row per document of trip-1.
        fun geo() = store.rows("SELECT geo_date,geo_hour,geo_obs,geo_latitude,geo_longitude,geo_accuracy_meters FROM deliveries WHERE trip_id=?", "trip-1")

        val screen = arrive("Portaria lateral")
        assertEquals("Chegada salva sem GPS. Atendimento manual disponível.", ShadowToast.getTextOfLatestToast())
        // Without a fix, the first two fields of the stored arrival are null, while the notes are
        // kept.
        assertEquals(listOf(null, null, "Portaria lateral"), store.helper.getGeoLocation(11)!!.run { listOf(first, second, fifth) })
        geo().forEach {
            // The date and hour saved are the ones the screen showed.
            assertEquals(screen.findViewById<TextView>(R.id.arrival_date).text.toString(), it.getString("geo_date"))
            assertEquals(screen.findViewById<TextView>(R.id.arrival_time).text.toString(), it.getString("geo_hour"))
            assertEquals("Portaria lateral", it.getString("geo_obs"))
            assertTrue(it.isNull("geo_latitude") && it.isNull("geo_longitude"))
        }

        // From here on a fresh fix is available, so the second arrival records it.
        val manager = shadowOf(context.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -22.9064; longitude = -47.0616; accuracy = 10f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        arrive("Doca 2")
        assertEquals("Chegada e GPS salvos.", ShadowToast.getTextOfLatestToast())
        // The second arrival overwrites the two document rows instead of adding new ones.
        assertEquals(2, geo().size)
        geo().forEach {
            assertEquals(-22.9064, it.getDouble("geo_latitude"), 1e-9)
            assertEquals(-47.0616, it.getDouble("geo_longitude"), 1e-9)
            assertEquals(10.0, it.getDouble("geo_accuracy_meters"), 1e-9)
            assertEquals("Doca 2", it.getString("geo_obs"))
        }
    }
}
