/*
 * Records whether a collection for one delivery was carried out, with up to two optional extra
 * photos. onCreate reads the delivery JSON from the intent, opens the DatabaseHelper, restores any
 * pending camera files and sets both photo slots to open the photo source sheet. Camera results
 * pass through finishPhotoCapture and gallery picks are decoded directly; both end in
 * saveAdditionalPhoto, which writes the image, registers it with the helper and redraws the slots.
 * The save button stores the executed/not-executed choice and the notes, then closes the screen.
 */
package com.example.entregaoracullos10

import android.graphics.Bitmap
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject
import unnamed.DatabaseHelper

class CollectionResultActivity : AppCompatActivity() {
    private lateinit var helper: DatabaseHelper
    private lateinit var photoViews: List<ImageView>
    private var deliveryId = 0L
    /**
     * One pending camera target per slot, kept from launch until the result arrives and cleared
     * afterwards; the paths go into the saved state so the result can still be matched if the
     * activity is recreated meanwhile.
     */
    private val captureFiles = arrayOfNulls<File>(2)
    /**
     * Each slot has its own launcher, because TakePicture reports only success, so the callback
     * needs the index to find the file it wrote.
     */
    private val photo1Camera = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success -> finishPhotoCapture(0, success) }
    private val photo2Camera = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success -> finishPhotoCapture(1, success) }
    /**
     * Gallery picks skip captureFiles: the decoded bitmap goes straight to saveAdditionalPhoto,
     * and a null uri (picker dismissed) does nothing.
     */
    private val galleryPicker = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> if (uri != null) { val bitmap = ProofFiles.loadGalleryImage(this, uri); if (bitmap == null) Toast.makeText(this, "Não foi possível abrir essa imagem.", Toast.LENGTH_LONG).show() else saveAdditionalPhoto(bitmap) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collection_result)
        // With no extra this parses to an empty object, yet getLong("id") below needs a numeric id
        // to be present.
        val delivery = JSONObject(intent.getStringExtra("ITEM_DETAIL") ?: "{}")
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar); supportActionBar?.setDisplayHomeAsUpEnabled(true); supportActionBar?.title = DeliveryIdentity.typeLabel(delivery)
        val choice = findViewById<RadioGroup>(R.id.collectionChoice)
        val executed = findViewById<RadioButton>(R.id.collectionYes)
        val notExecuted = findViewById<RadioButton>(R.id.collectionNo)
        deliveryId = delivery.getLong("id")
        helper = DatabaseHelper(this)
        photoViews = listOf(
            findViewById(R.id.collectionAdditionalPhoto1),
            findViewById(R.id.collectionAdditionalPhoto2)
        )
        // Restores pending capture paths written by onSaveInstanceState; on a first start both
        // stay null.
        captureFiles[0] = savedInstanceState?.getString("additional_capture_0")?.let(::File)
        captureFiles[1] = savedInstanceState?.getString("additional_capture_1")?.let(::File)
        photoViews.forEachIndexed { index, view ->
            view.setOnClickListener {
                // The gallery choice ignores index, since stored photos fill slots in the order
                // the helper returns them.
                PhotoSourceSheet.show(this, { launchPhotoCamera(index) }, { galleryPicker.launch("image/*") })
            }
        }
        renderPhotos()
        // Only a non-blank stored value preselects a button; if both are stored, the second call
        // wins because the group allows one checked button.
        helper.getExecuted(deliveryId).takeIf { it.isNotBlank() }?.let { executed.isChecked = true }
        helper.getNonExecuted(deliveryId).takeIf { it.isNotBlank() }?.let { notExecuted.isChecked = true }
        findViewById<Button>(R.id.collectionSave).setOnClickListener {
            // -1 is RadioGroup's value for no selection.
            if (choice.checkedRadioButtonId == -1) { Toast.makeText(this, "Informe se a carga foi realizada.", Toast.LENGTH_LONG).show(); return@setOnClickListener }
            // Any exception from the helper is shown as a toast and the screen stays open; only
            // success finishes it.
            runCatching { helper.saveCollectionResult(deliveryId, choice.checkedRadioButtonId == R.id.collectionYes, findViewById<EditText>(R.id.collectionNotes).text.toString()) }
                .onSuccess { Toast.makeText(this, "Resultado salvo neste aparelho.", Toast.LENGTH_LONG).show(); finish() }
                .onFailure { Toast.makeText(this, it.message ?: "Não foi possível salvar.", Toast.LENGTH_LONG).show() }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // An empty slot stores a null path, which restores as null in onCreate.
        captureFiles.forEachIndexed { index, file -> outState.putString("additional_capture_$index", file?.absolutePath) }
        super.onSaveInstanceState(outState)
    }

    private fun launchPhotoCamera(index: Int) {
        // The limit counts photos already stored for the delivery, not the tapped slot.
        if (helper.additionalPhotos(deliveryId).size >= 2) { Toast.makeText(this, "As duas fotos adicionais já foram preenchidas.", Toast.LENGTH_LONG).show(); return }
        val file = ProofFiles.capture(this); captureFiles[index] = file
        val uri = FileProvider.getUriForFile(this, "com.coding.captureimage.FileProvider", file)
        if (index == 0) photo1Camera.launch(uri) else photo2Camera.launch(uri)
    }

    private fun finishPhotoCapture(index: Int, success: Boolean) {
        val captured = captureFiles[index] ?: return
        // On cancel or an empty file the temporary file is deleted and the slot cleared, so a
        // stale path is not restored later.
        if (!success || !captured.isFile || captured.length() == 0L) { captured.delete(); captureFiles[index] = null; return }
        val bitmap = ProofFiles.loadCapture(captured); if (bitmap == null) { captured.delete(); captureFiles[index] = null; Toast.makeText(this, "A foto não pôde ser carregada.", Toast.LENGTH_LONG).show(); return }
        // The capture is only a temporary source; the kept photo is the file ProofFiles.save
        // returns.
        saveAdditionalPhoto(bitmap); captured.delete(); captureFiles[index] = null
    }

    private fun saveAdditionalPhoto(bitmap: Bitmap) {
        val saved = runCatching { ProofFiles.save(this, bitmap) }
        // Recycled whatever the outcome, so the bitmap must not be used after this line.
        bitmap.recycle()
        val file = saved.onFailure { Toast.makeText(this, it.message ?: "Não foi possível preparar a foto.", Toast.LENGTH_LONG).show() }.getOrNull() ?: return
        // If registering fails, the file just written is deleted so nothing is left without a
        // database entry.
        runCatching { helper.saveAdditionalPhoto(deliveryId, file) }.onSuccess { renderPhotos() }.onFailure { file.delete(); Toast.makeText(this, it.message ?: "Não foi possível salvar a foto adicional.", Toast.LENGTH_LONG).show() }
    }

    private fun renderPhotos() {
        // Returns before views and the id are ready; a deliveryId of 0 means no delivery has been
        // loaded.
        if (!::photoViews.isInitialized || deliveryId <= 0L) return
        val photos = helper.additionalPhotos(deliveryId)
        photoViews.forEachIndexed { index, view ->
            val file = photos.getOrNull(index)
            // A filled slot is disabled, so a saved photo cannot be replaced from this screen.
            if (file?.isFile == true) {
                view.setPadding(0, 0, 0, 0); view.scaleType = ImageView.ScaleType.CENTER_CROP
                ProofFiles.loadCapture(file)?.let { view.setImageBitmap(it) }
                view.isEnabled = false; view.alpha = 1f; view.contentDescription = "Foto adicional ${index + 1} salva"
            } else {
                view.setPadding(16, 16, 16, 16); view.scaleType = ImageView.ScaleType.CENTER_INSIDE; view.setImageResource(R.drawable.ic_add)
                // Empty slots lock once two photos are stored; e.g. with two entries whose second
                // file is missing, slot 2 shows the add icon but is disabled at 0.45 alpha.
                view.isEnabled = photos.size < 2; view.alpha = if (view.isEnabled) 1f else .45f; view.contentDescription = "Adicionar foto adicional"
            }
        }
        // Capped at 2 even if the helper returns more entries.
        findViewById<TextView>(R.id.collectionAdditionalPhotoCount).text = "Fotos extras · opcionais · ${photos.size.coerceAtMost(2)}/2"
    }

    /**
     * helper may be uninitialized if onCreate failed before it was created.
     */
    override fun onDestroy() { if (::helper.isInitialized) helper.close(); super.onDestroy() }
    override fun onSupportNavigateUp(): Boolean { finish(); return true }
}
