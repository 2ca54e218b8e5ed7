package com.example.entregaoracullos10

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.widget.ImageView
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

object ProofFiles {
    /**
     * The server accepts proofs from 1 byte to 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    private const val MAX_BYTES = 5 * 1024 * 1024
    // Decoded images are sampled down until their longer side is at most this many pixels.
    private const val MAX_SIDE = 2048

    /**
     * SHA-256 of the file's bytes as lowercase hex, the form the server checks.
     */
    fun hash(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
    }

    /**
     * A new, not yet written file for the camera, under cache/captures, which @xml/file_paths
     * shares.
     */
    fun capture(context: Context): File =
        File(File(context.cacheDir, "captures").apply { mkdirs() }, "${UUID.randomUUID()}.jpg")

    /**
     * Writes the bitmap as a JPEG proof under files/proofs. The quality, then the size, is lowered
     * until the file fits in 1 byte to 5 MiB. The caller's bitmap is never recycled here.
     */
    fun save(context: Context, bitmap: Bitmap): File {
        val folder = File(context.filesDir, "proofs").apply { mkdirs() }
        var source = bitmap
        var quality = 90
        try {
            while (true) {
                val bytes = ByteArrayOutputStream().also { source.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
                if (bytes.size in 1..MAX_BYTES) {
                    return File(folder, "${UUID.randomUUID()}.jpg").apply { writeBytes(bytes) }
                }
                if (bytes.isEmpty() || (source.width <= 1 && source.height <= 1)) error("Não foi possível preparar a foto.")
                if (quality > 50) {
                    quality -= 20
                } else {
                    // Each step keeps three quarters of each side, at least one pixel.
                    val scaled = Bitmap.createScaledBitmap(
                        source, (source.width * 3 / 4).coerceAtLeast(1), (source.height * 3 / 4).coerceAtLeast(1), true
                    )
                    if (source !== bitmap) source.recycle()
                    source = scaled
                }
            }
        } finally {
            if (source !== bitmap) source.recycle()
        }
    }

    /**
     * The bitmap of a legacy proof kept inline as Base64 in "photo"; null when there is none or it
     * does not decode.
     */
    fun load(data: JSONObject): Bitmap? {
        val photo = data.optString("photo").takeIf { it.isNotBlank() && it != "null" } ?: return null
        val bytes = runCatching { Base64.decode(photo, Base64.DEFAULT) }.getOrNull() ?: return null
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    fun loadCapture(file: File): Bitmap? {
        if (!file.isFile) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        return BitmapFactory.decodeFile(file.absolutePath, sampled(bounds))
    }

    /**
     * Reads the picked image through the content resolver, sampled down; null when it cannot be
     * opened or decoded.
     */
    fun loadGalleryImage(context: Context, uri: Uri): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, sampled(bounds)) }
    }.getOrNull()

    /**
     * Shows the proof's photo_path file, else its inline photo. True when one was shown.
     */
    fun show(view: ImageView, data: JSONObject): Boolean {
        val bitmap = data.optString("photo_path").takeIf { it.isNotBlank() && it != "null" }?.let { loadCapture(File(it)) }
            ?: load(data) ?: return false
        view.setImageBitmap(bitmap)
        return true
    }

    private fun sampled(bounds: BitmapFactory.Options) = BitmapFactory.Options().apply {
        // Power-of-two steps: a 4000 px side gives 2, an 8000 px side gives 4.
        inSampleSize = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / inSampleSize > MAX_SIDE) inSampleSize *= 2
    }
}
