/*
 * Records the outcome of one delivery: whether it was executed, notes, a main proof photo taken
 * with the camera or picked from the gallery, and up to two additional photos. The delivery id,
 * series and number come from the intent, and any record already stored in DatabaseHelper fills
 * the form. Camera and gallery results update captureIV and isImageCaptured, and the save button
 * only proceeds once an image is shown. The outcome and notes are then written as JSON through
 * saveExecuted or saveNonExecuted, and the activity finishes. Pending files and flags are written
 * in onSaveInstanceState under keys that onCreate reads back.
 */
package com.example.entregaoracullos10

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import com.example.entregaoracullos10.databinding.ActivityDetailSendDocumentDetailBinding
import java.io.File
import org.json.JSONObject
import unnamed.DatabaseHelper
import www.sanju.motiontoast.MotionToast
import www.sanju.motiontoast.MotionToastStyle

class DetailSendDocumentDetailActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {
    private lateinit var binding: ActivityDetailSendDocumentDetailBinding
    private lateinit var dbHelper: DatabaseHelper
    /**
     * Zero means no delivery. onCreate rejects it, and renderAdditionalPhotos skips the database
     * while it is still zero.
     */
    private var deliveryId = 0L
    private lateinit var series: String
    private lateinit var number: String
    private lateinit var captureIV: ImageView
    private lateinit var proofPlaceholder: View
    /**
     * Content URI of captureFile given to the camera. It must be rebuilt whenever captureFile is
     * replaced, or the photo lands in the old file.
     */
    private lateinit var imageUri: Uri
    /**
     * Gate for the save button. It is set by the stored proof, a camera result or a gallery pick,
     * each of which also hides proofPlaceholder.
     */
    private var isImageCaptured = false
    /**
     * Camera target for the main proof. Its path is saved with the instance state, so a result
     * that arrives after recreation is read from the same file.
     */
    private lateinit var captureFile: File
    /**
     * Gallery image already saved as the main proof. While it is set, saving reuses this file
     * instead of saving the displayed bitmap again.
     */
    private var selectedProofFile: File? = null
    /**
     * Assigned only from the executed spinner in onItemSelected. The save handler compares it with
     * "Sim".
     */
    private lateinit var deliveryExecuted: String
    private lateinit var nonExecutedReason: String
    /**
     * One pending camera file per additional slot, index 0 or 1. A slot is null when no capture is
     * in progress.
     */
    private val additionalCaptureFiles = arrayOfNulls<File>(2)
    private var additionalPhotoViews: List<ImageView>? = null
    /**
     * Tells the gallery callback where the picked image goes: -1 for the main proof, 0 or 1 for an
     * additional slot.
     */
    private var pendingGalleryPhotoIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDetailSendDocumentDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        dbHelper = DatabaseHelper(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // Falls back to "Documento" when no ACTION_TYPE extra is passed.
        supportActionBar?.title = intent.getStringExtra("ACTION_TYPE") ?: "Documento"

        deliveryId = intent.getLongExtra("DELIVERY_ID", 0L)
        // A missing extra defaults to 0, so require throws IllegalArgumentException and the
        // activity cannot start without a delivery.
        require(deliveryId > 0L) { "Entrega não identificada." }
        series = intent.getStringExtra("SERIES").orEmpty()
        number = intent.getStringExtra("NUMBER").orEmpty()

        findViewById<TextView>(R.id.numberTextView).text = number
        findViewById<TextView>(R.id.seriesTextView).text = series
        val saveButton = findViewById<Button>(R.id.save_button)
        val notesEditText = findViewById<EditText>(R.id.notes)
        // Reuses the file from before recreation if there is one. Otherwise it asks ProofFiles for
        // a fresh one.
        captureFile = savedInstanceState?.getString("capture_path")?.let(::File)
            ?: ProofFiles.capture(this)
        // Must run after captureFile is chosen, because the URI is built from it.
        imageUri = createImageUri()
        captureIV = findViewById(R.id.captureImageView)
        proofPlaceholder = findViewById(R.id.proofPlaceholder)
        additionalCaptureFiles[0] = savedInstanceState?.getString("additional_capture_0")?.let(::File)
        additionalCaptureFiles[1] = savedInstanceState?.getString("additional_capture_1")?.let(::File)
        pendingGalleryPhotoIndex = savedInstanceState?.getInt("pending_gallery_photo_index", -1) ?: -1
        additionalPhotoViews = listOf(
            findViewById(R.id.additionalPhoto1ImageView),
            findViewById(R.id.additionalPhoto2ImageView)
        )
        // Each tap offers camera or gallery for that view's own slot index.
        additionalPhotoViews?.forEachIndexed { index, imageView ->
            imageView.setOnClickListener {
                PhotoSourceSheet.show(this, { launchAdditionalCamera(index) }, { pickGalleryPhoto(index) })
            }
        }
        renderAdditionalPhotos()

        val captureImgBtn = findViewById<ImageView>(R.id.captureImageView)
        captureImgBtn.setOnClickListener {
            // Index -1 sends the gallery result to the main proof.
            PhotoSourceSheet.show(this, { launchPrimaryCamera() }, { pickGalleryPhoto(-1) })
        }

        val deliveryExecutedSpinner = findViewById<Spinner>(R.id.delivery_executed)
        val deliveryExecutedAdapter = ArrayAdapter.createFromResource(
            this,
            R.array.delivery_executed,
            android.R.layout.simple_spinner_item
        )
        deliveryExecutedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        deliveryExecutedSpinner.adapter = deliveryExecutedAdapter
        // This activity listens to both spinners, and onItemSelected tells them apart by view id.
        deliveryExecutedSpinner.onItemSelectedListener = this

        val deliveryNonExecutedReasonSpinner = findViewById<Spinner>(R.id.non_executed_reason)
        val deliveryNonExecutedReasonAdapter = ArrayAdapter.createFromResource(
            this,
            R.array.non_executed_reason,
            android.R.layout.simple_spinner_item
        )
        deliveryNonExecutedReasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        deliveryNonExecutedReasonSpinner.adapter = deliveryNonExecutedReasonAdapter
        deliveryNonExecutedReasonSpinner.onItemSelectedListener = this

        // A non-empty string is parsed as JSON. When both records exist, the executed one wins
        // because it is checked first.
        val existentExecution = dbHelper.getExecuted(deliveryId)
        val existentNonExecution = dbHelper.getNonExecuted(deliveryId)
        when {
            // populate the form with existent data
            existentExecution != "" -> {
                val executionData = JSONObject(existentExecution)
                notesEditText.text = Editable.Factory.getInstance().newEditable(executionData.getString("observations"))
                val adapter = deliveryExecutedSpinner.adapter
                for (i in 0 until adapter.count) {
                    // Matches the literal item text. If the array has no "Sim" item, the spinner
                    // keeps its default selection.
                    if (adapter.getItem(i) == "Sim") {
                        deliveryExecutedSpinner.setSelection(i)
                        break
                    }
                }
                // ProofFiles.show reports whether a stored proof could be displayed, and that
                // result decides whether saving is allowed.
                isImageCaptured = ProofFiles.show(captureIV, executionData)
                proofPlaceholder.visibility = if (isImageCaptured) View.GONE else View.VISIBLE
            }
            existentNonExecution != "" -> {
                val nonExecutionData = JSONObject(existentNonExecution)
                notesEditText.text = Editable.Factory.getInstance().newEditable(nonExecutionData.getString("observations"))
                val adapter = deliveryExecutedSpinner.adapter
                for (i in 0 until adapter.count) {
                    if (adapter.getItem(i) == "Não") {
                        deliveryExecutedSpinner.setSelection(i)
                        break
                    }
                }
                // JSONObject.getString throws JSONException if the stored record has no "reason"
                // key.
                val nonExecutedReasonText = nonExecutionData.getString("reason")
                val adapterNonExecutedReason = deliveryNonExecutedReasonSpinner.adapter
                for (i in 0 until adapterNonExecutedReason.count) {
                    if (adapterNonExecutedReason.getItem(i) == nonExecutedReasonText) {
                        deliveryNonExecutedReasonSpinner.setSelection(i)
                        break
                    }
                }
                isImageCaptured = ProofFiles.show(captureIV, nonExecutionData)
                proofPlaceholder.visibility = if (isImageCaptured) View.GONE else View.VISIBLE
            }
        }
        // Runs after the database prefill, so a camera photo taken before recreation replaces the
        // stored proof. It only does so when the state was flagged captured and the file is
        // non-empty.
        if (savedInstanceState?.getBoolean("captured") == true && captureFile.isFile && captureFile.length() > 0) {
            ProofFiles.loadCapture(captureFile)?.let {
                captureIV.setImageBitmap(it)
                isImageCaptured = true
                proofPlaceholder.visibility = View.GONE
            }
        }
        // takeIf drops a path whose file no longer exists. Applied last, a restored gallery proof
        // wins over both the camera capture and the stored proof.
        selectedProofFile = savedInstanceState
            ?.getString("selected_proof_path")
            ?.let(::File)
            ?.takeIf(File::isFile)
        selectedProofFile?.let {
            ProofFiles.loadCapture(it)?.let { bitmap ->
                captureIV.setImageBitmap(bitmap)
                isImageCaptured = true
                proofPlaceholder.visibility = View.GONE
            }
        }
        // save button handler. Save the data given by user
        saveButton.setOnClickListener {
            if (!isImageCaptured) {
                MotionToast.createColorToast(
                    this,
                    "Alerta",
                    "Capture uma imagem",
                    MotionToastStyle.WARNING,
                    MotionToast.GRAVITY_BOTTOM,
                    MotionToast.LONG_DURATION,
                    ResourcesCompat.getFont(this, www.sanju.motiontoast.R.font.helvetica_regular)
                )
                return@setOnClickListener
            }
            val failureMessage = "Falha ao salvar a foto."
            // Any value other than "Sim" takes the non-executed path. Exceptions from either save
            // are caught here and shown as a toast, and the activity stays open.
            if (deliveryExecuted == "Sim") {
                runCatching { saveExecuted(notesEditText.text.toString()) }
                    .onFailure { error -> Toast.makeText(this, error.message ?: failureMessage, Toast.LENGTH_LONG).show() }
            } else {
                runCatching { saveNonExecuted(notesEditText.text.toString()) }
                    .onFailure { error -> Toast.makeText(this, error.message ?: failureMessage, Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Key names must match the reads in onCreate. Empty slots store a null path, which the
     * restoring let skips.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("capture_path", captureFile.absolutePath)
        outState.putBoolean("captured", isImageCaptured)
        outState.putString("selected_proof_path", selectedProofFile?.absolutePath)
        outState.putInt("pending_gallery_photo_index", pendingGalleryPhotoIndex)
        additionalCaptureFiles.forEachIndexed { index, file ->
            outState.putString("additional_capture_$index", file?.absolutePath)
        }
        super.onSaveInstanceState(outState)
    }

    private fun pickGalleryPhoto(index: Int) {
        // Stored in a field because the GetContent callback receives only the URI.
        pendingGalleryPhotoIndex = index
        galleryContract.launch("image/*")
    }

    /**
     * The gallery proof file is deleted before the camera opens, so saving falls back to the
     * bitmap shown in captureIV. Each launch gets a new file and URI.
     */
    private fun launchPrimaryCamera() {
        selectedProofFile?.delete()
        selectedProofFile = null
        captureFile = ProofFiles.capture(this)
        imageUri = createImageUri()
        contract.launch(imageUri)
    }

    private fun launchAdditionalCamera(index: Int) {
        // The limit of two counts photos already saved in the database, not pending captures.
        if (dbHelper.additionalPhotos(deliveryId).size >= 2) {
            Toast.makeText(this, "As duas fotos adicionais já foram preenchidas.", Toast.LENGTH_LONG).show()
            return
        }
        val file = ProofFiles.capture(this)
        // Stored before launching, so finishAdditionalCapture can find the file when the result
        // arrives.
        additionalCaptureFiles[index] = file
        val uri: Uri = FileProvider.getUriForFile(this, "com.coding.captureimage.FileProvider", file)
        if (index == 0) additionalPhoto1Contract.launch(uri) else additionalPhoto2Contract.launch(uri)
    }

    /**
     * The bitmap is recycled right after the save attempt, whether or not it succeeded, so callers
     * must not use it afterwards.
     */
    private fun saveAdditionalPhoto(bitmap: Bitmap) {
        val savedFile = runCatching { ProofFiles.save(this, bitmap) }
        bitmap.recycle()
        savedFile.onSuccess { proof ->
            runCatching { dbHelper.saveAdditionalPhoto(deliveryId, proof) }
                .onSuccess { renderAdditionalPhotos() }
                .onFailure { error ->
                    proof.delete()
                    Toast.makeText(this, error.message ?: "Não foi possível salvar a foto adicional.", Toast.LENGTH_LONG)
                        .show()
                }
        }.onFailure { error ->
            Toast.makeText(this, error.message ?: "Não foi possível preparar a foto.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The pending capture file is deleted and its slot cleared on every path. Only the copy made
     * by ProofFiles.save survives. A cancelled or empty capture is dropped without a message.
     */
    private fun finishAdditionalCapture(index: Int, success: Boolean) {
        val file = additionalCaptureFiles[index] ?: return
        if (!success || !file.isFile || file.length() == 0L) {
            file.delete()
            additionalCaptureFiles[index] = null
            return
        }
        val bitmap = ProofFiles.loadCapture(file)
        if (bitmap == null) {
            file.delete()
            additionalCaptureFiles[index] = null
            Toast.makeText(this, "A foto não pôde ser carregada.", Toast.LENGTH_LONG).show()
            return
        }
        saveAdditionalPhoto(bitmap)
        file.delete()
        additionalCaptureFiles[index] = null
    }

    /**
     * Slot i shows the i-th saved photo and is disabled. Empty slots stay enabled only while fewer
     * than two photos are saved. For example, with one saved photo, slot 0 shows it and is
     * disabled, while slot 1 shows ic_add at full alpha. With two saved, both are disabled.
     */
    private fun renderAdditionalPhotos() {
        val views = additionalPhotoViews ?: return
        if (deliveryId <= 0L) return
        val photos = dbHelper.additionalPhotos(deliveryId)
        views.forEachIndexed { index, imageView ->
            val photo = photos.getOrNull(index)
            if (photo != null && photo.isFile) {
                imageView.setPadding(0, 0, 0, 0)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                ProofFiles.loadCapture(photo)?.let(imageView::setImageBitmap)
                imageView.isEnabled = false
                imageView.alpha = 1f
                imageView.contentDescription = "Foto adicional ${index + 1} salva"
            } else {
                imageView.setPadding(16, 16, 16, 16)
                imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                imageView.setImageResource(R.drawable.ic_add)
                imageView.isEnabled = photos.size < 2
                imageView.alpha = if (imageView.isEnabled) 1f else 0.45f
                imageView.contentDescription = "Adicionar foto adicional"
            }
        }
        findViewById<TextView>(R.id.additionalPhotoCount)
            .text = "Fotos extras · opcionais · ${photos.size.coerceAtMost(2)}/2"
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation behaves exactly like the back button.
        onBackPressed()
        return true
    }

    private fun createImageUri(): Uri =
        FileProvider.getUriForFile(this, "com.coding.captureimage.FileProvider", captureFile)

    /**
     * Launchers are registered in property initializers, because registerForActivityResult must be
     * called before the activity is started. A null URI means the picker was cancelled.
     */
    private val galleryContract = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@registerForActivityResult
        val bitmap = ProofFiles.loadGalleryImage(this, uri) ?: run {
            Toast.makeText(this, "Não foi possível abrir essa imagem.", Toast.LENGTH_LONG).show()
            return@registerForActivityResult
        }
        // For the main proof, the previous gallery file is deleted once the new one is saved. The
        // new image is then shown from the saved file, because the picked bitmap is recycled right
        // after saving.
        if (pendingGalleryPhotoIndex < 0) {
            runCatching { ProofFiles.save(this, bitmap) }.also { bitmap.recycle() }
                .onSuccess { proof ->
                    selectedProofFile?.delete()
                    selectedProofFile = proof
                    ProofFiles.loadCapture(proof)?.let(captureIV::setImageBitmap)
                    isImageCaptured = true
                    proofPlaceholder.visibility = View.GONE
                }
                .onFailure { Toast.makeText(this, it.message ?: "Não foi possível preparar a imagem.", Toast.LENGTH_LONG).show() }
        } else {
            // Additional slots go through the same saving path as camera captures, so the slot
            // index itself is not used here.
            saveAdditionalPhoto(bitmap)
        }
    }

    private val contract = registerForActivityResult(ActivityResultContracts.TakePicture()) { isSuccessfullyCaptured ->
        if (!isSuccessfullyCaptured || !captureFile.isFile || captureFile.length() <= 0L) return@registerForActivityResult
        ProofFiles.loadCapture(captureFile)?.let {
            captureIV.setImageBitmap(it)
            isImageCaptured = true
            proofPlaceholder.visibility = View.GONE
        }
    }

    /**
     * One launcher per slot lets each callback know its index without any shared state.
     */
    private val additionalPhoto1Contract = registerForActivityResult(ActivityResultContracts.TakePicture()) {
        finishAdditionalCapture(0, it)
    }

    private val additionalPhoto2Contract = registerForActivityResult(ActivityResultContracts.TakePicture()) {
        finishAdditionalCapture(1, it)
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (parent?.id) {
            R.id.delivery_executed -> {
                deliveryExecuted = parent.getItemAtPosition(position).toString()
                val deliveryNonExecutedReasonSpinner = findViewById<Spinner>(R.id.non_executed_reason)
                val deliveryNonExecutedReasonText = findViewById<TextView>(R.id.non_executed_reason_text)
                // The "Sim" choice hides the reason spinner and its label and renames the photo
                // caption. Any other choice shows them again.
                if (deliveryExecuted == "Sim") {
                    deliveryNonExecutedReasonSpinner.visibility = View.GONE
                    deliveryNonExecutedReasonText.visibility = View.GONE
                    findViewById<TextView>(R.id.photo_text).text = "Foto Canhoto"
                } else {
                    findViewById<TextView>(R.id.photo_text).text = "Foto Comprovatória"
                    deliveryNonExecutedReasonSpinner.visibility = View.VISIBLE
                    deliveryNonExecutedReasonText.visibility = View.VISIBLE
                }
            }
            // Read by saveNonExecuted as the stored reason.
            R.id.non_executed_reason -> nonExecutedReason = parent.getItemAtPosition(position).toString()
        }
    }

    override fun onNothingSelected(parentView: AdapterView<*>?) {

    }

    /**
     * Takes the image shown in captureIV, so the drawable must be a BitmapDrawable. Exceptions
     * from ProofFiles.save or dbHelper propagate to the click handler, which skips the success
     * toast and finish.
     */
    private fun saveExecuted(observations: String) {
        val bitmap = (captureIV.drawable as BitmapDrawable).bitmap
        // A gallery proof is already on disk and is reused. A camera image is saved from the
        // displayed bitmap.
        val proof = selectedProofFile ?: ProofFiles.save(this, bitmap)
        dbHelper.saveExecuted(
            deliveryId,
            JSONObject().apply {
                put("photo_path", proof.absolutePath)
                put("observations", observations)
            }
        )
        // Cleared once its path is stored in the record.
        selectedProofFile = null
        MotionToast.createColorToast(
            this,
            "Sucesso",
            "Dados salvos com sucesso!",
            MotionToastStyle.SUCCESS,
            MotionToast.GRAVITY_BOTTOM,
            MotionToast.LONG_DURATION,
            ResourcesCompat.getFont(this, www.sanju.motiontoast.R.font.helvetica_regular)
        )
        finish()
    }

    /**
     * Same flow as saveExecuted, with the selected reason added. The "observations" and "reason"
     * keys match what onCreate reads back when prefilling the form.
     */
    private fun saveNonExecuted(observations: String) {
        val bitmap = (captureIV.drawable as BitmapDrawable).bitmap
        val proof = selectedProofFile ?: ProofFiles.save(this, bitmap)
        dbHelper.saveNonExecuted(
            deliveryId,
            JSONObject().apply {
                put("photo_path", proof.absolutePath)
                put("observations", observations)
                put("reason", nonExecutedReason)
            }
        )
        selectedProofFile = null
        MotionToast.createColorToast(
            this,
            "Sucesso",
            "Dados salvos com sucesso!",
            MotionToastStyle.SUCCESS,
            MotionToast.GRAVITY_BOTTOM,
            MotionToast.LONG_DURATION,
            ResourcesCompat.getFont(this, www.sanju.motiontoast.R.font.helvetica_regular)
        )
        finish()
    }
}
