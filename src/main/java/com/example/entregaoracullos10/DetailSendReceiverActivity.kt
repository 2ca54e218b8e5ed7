/*
 * Collects the receiver data for one delivery (name, CPF, a relationship picked from a spinner and
 * a proof photo) and stores it as a JSON string through DatabaseHelper. The delivery arrives as
 * JSON in the ITEM_DETAIL extra, and any receiver already stored for its id prefills the form. The
 * camera and gallery launchers share captureFile, selectedProofFile and isImageCaptured, and each
 * refreshes the completion line after it changes them. onSaveInstanceState keeps the file paths so
 * that a recreated activity can show the same preview again. Saving needs all four values and then
 * closes the screen.
 */
package com.example.entregaoracullos10

import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import com.example.entregaoracullos10.databinding.ActivityDetailSendReceiverBinding
import java.io.File
import org.json.JSONException
import org.json.JSONObject
import unnamed.DatabaseHelper
import www.sanju.motiontoast.MotionToast
import www.sanju.motiontoast.MotionToastStyle

class DetailSendReceiverActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {
    /**
     * The camera writes here. After recreation the path comes back from saved state, and only
     * otherwise is a new file requested from ProofFiles.capture. It must be set before
     * createImageUri runs.
     */
    lateinit var captureFile: File
    /**
     * Set only in onItemSelected. updateReceiverCompletion checks isInitialized so that an unset
     * value counts as the pending "vínculo" instead of throwing.
     */
    private lateinit var functionOrKinship: String
    var imageUri: Uri? = null
    /**
     * True once any preview is shown, whether stored, from the camera or from the gallery. It
     * gates the save and the "foto" pending entry.
     */
    private var isImageCaptured: Boolean = false
    private lateinit var dbHelper: DatabaseHelper
    private lateinit var captureIV: ImageView
    private lateinit var receiverPhotoPlaceholder: View
    /**
     * A copy saved from the gallery. While it is non-null, saveReceiver stores this file instead
     * of re-encoding the preview. A camera shot or a successful save sets it back to null.
     */
    var selectedProofFile: File? = null

    /**
     * A null uri means the user cancelled the picker. The previous gallery copy is deleted once the
     * new one is saved, so at most one picked file is kept. The preview is reloaded from the saved
     * copy because the decoded bitmap is recycled right after saving.
     */
    val galleryPicker: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val source = uri ?: return@registerForActivityResult
        // A null result means the image could not be decoded, so only a toast is shown and no
        // state changes.
        val bitmap = ProofFiles.loadGalleryImage(this, source)
        if (bitmap == null) {
            Toast.makeText(this, "Não foi possível abrir essa imagem.", Toast.LENGTH_LONG).show()
            return@registerForActivityResult
        }
        // `also` runs before onSuccess and onFailure, so the decoded bitmap is recycled whatever
        // the outcome of the save.
        runCatching { ProofFiles.save(this, bitmap) }.also { bitmap.recycle() }
            .onSuccess { file ->
                selectedProofFile?.delete()
                selectedProofFile = file
                ProofFiles.loadCapture(file)?.let { savedBitmap ->
                    captureIV.setImageBitmap(savedBitmap)
                    receiverPhotoPlaceholder.isVisible = false
                }
                isImageCaptured = true
                refreshReceiverCompletion()
            }
            .onFailure { error ->
                Toast.makeText(this, error.message ?: "Não foi possível preparar a imagem.", Toast.LENGTH_LONG).show()
            }
    }

    /**
     * The camera writes into captureFile through imageUri. The success flag alone is not trusted:
     * the file must also exist and be non-empty before it counts as a photo. A shown camera photo
     * replaces a gallery pick, whose copy is dropped so that saving stores the camera photo.
     */
    val contract: ActivityResultLauncher<Uri> = registerForActivityResult(ActivityResultContracts.TakePicture()) { success: Boolean ->
        if (success && captureFile.isFile && captureFile.length() > 0) {
            // If the file cannot be decoded, none of the state below changes.
            ProofFiles.loadCapture(captureFile)?.let { bitmap ->
                captureIV.setImageBitmap(bitmap)
                isImageCaptured = true
                receiverPhotoPlaceholder.isVisible = false
                selectedProofFile?.delete()
                selectedProofFile = null
                refreshReceiverCompletion()
            }
        }
    }
    private lateinit var binding: ActivityDetailSendReceiverBinding


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding supplies the root view, but every widget below is looked up with
        // findViewById.
        binding = ActivityDetailSendReceiverBinding.inflate(layoutInflater)
        setContentView(binding.root)
        dbHelper = DatabaseHelper(this)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = "Dados do Recebedor"

        // Pegar os dados da Intent
        val itemDetail = intent.getStringExtra("ITEM_DETAIL") ?: ""

        // Pegar referências dos campos da interface
        val nameEditText = findViewById<EditText>(R.id.name)
        val cpfEditText = findViewById<EditText>(R.id.cpf)
        val saveButton = findViewById<Button>(R.id.save_button)
        val itemDetailJson = JSONObject(itemDetail)
        itemDetailJson.getJSONObject("recipient")

        // Reusing the saved path keeps a photo taken just before recreation tied to the same file.
        captureFile = savedInstanceState?.getString("capture_path")?.let(::File) ?: ProofFiles.capture(this)
        // Depends on captureFile, so this line must stay after the assignment above.
        imageUri = createImageUri()
        captureIV = findViewById(R.id.captureImageView)
        receiverPhotoPlaceholder = findViewById(R.id.receiverPhotoPlaceholder)
        // The preview image is also the button that opens the photo source choice.
        val captureImgBtn = findViewById<ImageView>(R.id.captureImageView)
        captureImgBtn.setOnClickListener {
            PhotoSourceSheet.show(
                this,
                { imageUri?.let { contract.launch(it) } },
                { galleryPicker.launch("image/*") }
            )
        }

        // Configurar Spinner de função ou parentesco
        val functionOrKinshipSpinner = findViewById<Spinner>(R.id.function_or_kinship)
        val adapter = ArrayAdapter.createFromResource(
            this,
            R.array.function_or_kinship_array,
            android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        functionOrKinshipSpinner.adapter = adapter
        functionOrKinshipSpinner.onItemSelectedListener = this


        // Obter dados existentes, se existirem
        val existingReceiverData = dbHelper.getReceiver(itemDetailJson.getLong("id"))

        if (existingReceiverData.length > 0) {
            val existingReceiverJson = JSONObject(existingReceiverData)
            nameEditText.setText(existingReceiverJson.getString("name"))
            cpfEditText.setText(existingReceiverJson.getString("cpf"))
            // A local that shadows the field. The field changes only when the spinner reports a
            // selection.
            val functionOrKinship = existingReceiverJson.getString("relationship")

            // Definir seleção no Spinner
            val adapter = functionOrKinshipSpinner.adapter
            // Exact string match against the array entries. If nothing matches, the spinner keeps
            // its default selection.
            for (i in 0 until adapter.count) {
                if (adapter.getItem(i) == functionOrKinship) {
                    functionOrKinshipSpinner.setSelection(i)
                    break
                }
            }
            // ProofFiles.show returns whether it displayed a stored photo, and that result drives
            // both the flag and the placeholder.
            isImageCaptured = ProofFiles.show(captureIV, existingReceiverJson)
            receiverPhotoPlaceholder.isVisible = !isImageCaptured
        }

        // A camera shot restored after recreation replaces the stored photo in the preview.
        if (savedInstanceState?.getBoolean("captured") == true && captureFile.isFile && captureFile.length() > 0) {
            ProofFiles.loadCapture(captureFile)?.let { bitmap ->
                captureIV.setImageBitmap(bitmap)
                isImageCaptured = true
                receiverPhotoPlaceholder.isVisible = false
            }
        }

        // A saved path whose file no longer exists is dropped, so the field stays null.
        selectedProofFile = savedInstanceState?.getString("selected_proof_path")
            ?.let(::File)
            ?.takeIf(File::isFile)

        // This runs after the camera restore, so a surviving gallery copy wins the preview.
        selectedProofFile?.let { file ->
            ProofFiles.loadCapture(file)?.let { bitmap ->
                captureIV.setImageBitmap(bitmap)
                isImageCaptured = true
                receiverPhotoPlaceholder.isVisible = false
            }
        }

        val receiverCompletion = findViewById<TextView>(R.id.receiverCompletion)
        // Reads both fields at call time, so each call reflects the current text.
        val refreshCompletion = {
            updateReceiverCompletion(
                receiverCompletion,
                nameEditText.text.toString(),
                cpfEditText.text.toString(),
            )
        }
        // Atualiza o status de preenchimento a cada alteração nos campos
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                refreshCompletion()
            }
        }
        nameEditText.addTextChangedListener(textWatcher)
        cpfEditText.addTextChangedListener(textWatcher)
        // Initial state before any edit, for example "Pendente: vínculo" when a stored receiver
        // with a photo prefilled name and CPF.
        refreshCompletion()

        // Configurar botão de salvar
        saveButton.setOnClickListener {
            val name = nameEditText.text.toString().trim()
            val cpf = cpfEditText.text.toString().trim()
            // Reads the field, which the local declared here shadows from this point on.
            val functionOrKinship = functionOrKinship.trim()

            // Any blank value or a missing photo shows the warning toast instead of saving.
            if (name.isNotEmpty() && cpf.isNotEmpty() && functionOrKinship.isNotEmpty() && isImageCaptured) {
                // A JSONException or a failed photo save lands in onFailure, and the error message
                // is shown as a toast.
                runCatching {
                    saveReceiver(name, cpf, functionOrKinship, itemDetailJson)
                }.onFailure { error ->
                    Toast.makeText(this, error.message ?: "Falha ao salvar a foto.", Toast.LENGTH_LONG).show()
                }
            } else {
                MotionToast.createColorToast(
                    this@DetailSendReceiverActivity,
                    "Alerta",
                    "Preencha nome, CPF, vínculo e adicione uma foto.",
                    MotionToastStyle.WARNING,
                    MotionToast.GRAVITY_BOTTOM,
                    MotionToast.LONG_DURATION,
                    ResourcesCompat.getFont(this, www.sanju.motiontoast.R.font.helvetica_regular)
                )
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("capture_path", captureFile.absolutePath)
        outState.putBoolean("captured", isImageCaptured)
        // Stores null when there is no gallery copy. The restore step then finds no path and
        // leaves the field null.
        outState.putString("selected_proof_path", selectedProofFile?.absolutePath)
        super.onSaveInstanceState(outState)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    fun createImageUri(): Uri {
        // The authority must match a FileProvider declared for the app, or getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(this, "com.coding.captureimage.FileProvider", captureFile)
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // A null parent produces the string "null", because toString is called on the nullable
        // result.
        functionOrKinship = parent?.getItemAtPosition(position).toString()
        refreshReceiverCompletion()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    /** For a link or photo chosen; the text fields refresh the completion line through their watcher. */
    private fun refreshReceiverCompletion() {
        // Needs no local references, so the launchers and the spinner listener can call it.
        findViewById<TextView>(R.id.receiverCompletion)?.let { status ->
            updateReceiverCompletion(status, findViewById<EditText>(R.id.name).text.toString(), findViewById<EditText>(R.id.cpf).text.toString())
        }
    }

    @Throws(JSONException::class)
    private fun saveReceiver(name: String, cpf: String, functionOrKinship: String, delivery: JSONObject) {
        // Only used when there is no gallery copy. The current preview is then re-encoded to a new
        // file.
        val bitmap = (captureIV.drawable as BitmapDrawable).bitmap
        val photoFile = selectedProofFile ?: ProofFiles.save(this, bitmap)

        // Criar JSON válido
        val receiver = JSONObject().apply {
            // Only the file path goes into the JSON. ProofFiles.show later reads the photo back
            // from the stored record.
            put("photo_path", photoFile.absolutePath)
            put("name", name)
            put("cpf", cpf)
            put("relationship", functionOrKinship)
        }

        val receiverData = receiver.toString()

        // Salvar no Banco de Dados
        dbHelper.saveReceiver(delivery, receiverData)
        // The stored record now refers to this file, so a later gallery pick must not delete it.
        selectedProofFile = null

        // Mostrar mensagem de sucesso
        MotionToast.createColorToast(
            this@DetailSendReceiverActivity,
            "Sucesso",
            "Dados do recebedor salvos com sucesso!",
            MotionToastStyle.SUCCESS,
            MotionToast.GRAVITY_BOTTOM,
            MotionToast.LONG_DURATION,
            ResourcesCompat.getFont(this, www.sanju.motiontoast.R.font.helvetica_regular)
        )

        // Closes the screen after the success toast is shown.
        finish()
    }

    /**
     * Collects the labels of the missing values and shows either the ready text or the pending
     * list. For example, a blank name with no photo gives "Pendente: nome · foto".
     */
    private fun updateReceiverCompletion(
        status: TextView,
        name: String,
        cpf: String,
    ) {
        // The order here (name, CPF, link, photo) sets the order of the labels in the pending
        // text.
        val pending = buildList {
            if (name.isBlank()) add("nome")
            if (cpf.isBlank()) add("CPF")
            if (!::functionOrKinship.isInitialized) add("vínculo")
            if (!isImageCaptured) add("foto")
        }
        val complete = pending.isEmpty()
        status.text = if (complete) {
            "Tudo preenchido · pronto para salvar"
        } else {
            "Pendente: ${pending.joinToString(" · ")}"
        }
        // Color and background switch together with the text, so all three always show the same
        // state.
        status.setTextColor(DriverDesignSystem.color(this, if (complete) R.color.dsSuccess else R.color.dsPending))
        status.setBackgroundResource(if (complete) R.drawable.status_success_background else R.drawable.status_pending_background)
    }
}
