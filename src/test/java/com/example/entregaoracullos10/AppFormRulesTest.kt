package com.example.entregaoracullos10

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppFormRulesTest {
    private fun doc(type: String = "Entrega", rules: Any? = null) =
        TestSupport.document(1, "N1", "s1", "Loja", type).apply { rules?.let { put("app_rules", it) } }
    private fun rules(vararg fields: Pair<String, String>) = JSONObject().put("version", 1).put("fields", JSONObject(fields.toMap()))
    private val none = emptyList<String>()

    @Test fun modesDefaultByTypeAndConfiguredFieldsWin() {
        val delivery = AppFormRules(doc())
        assertEquals(listOf("required", "optional"), listOf("executed_photo", "executed_observations").map(delivery::mode))
        val collection = AppFormRules(doc("Coleta"))
        assertEquals(listOf("hidden", "optional"), listOf("receiver_name", "non_executed_observations").map(collection::mode))
        // Rules may come as JSON text; fields they leave out keep the defaults.
        val configured = AppFormRules(doc(rules = rules("executed_photo" to "hidden", "executed_observations" to "required").toString()))
        assertEquals(listOf("hidden", "required", "required"), listOf("executed_photo", "executed_observations", "receiver_name").map(configured::mode))
        assertEquals("Atualize o aplicativo para usar estas regras de atendimento.",
            runCatching { AppFormRules(doc(rules = JSONObject().put("version", 2))) }.exceptionOrNull()?.message)
    }

    @Test fun missingAsksForExactlyOneCompleteOutcome() {
        val delivery = AppFormRules(doc())
        val outcome = listOf("resultado do documento")
        assertEquals(outcome, delivery.missing(JSONObject(), 0))
        assertEquals(outcome, delivery.missing(JSONObject().put("executed", "{}").put("canceled", JSONObject().put("reason_canceled", "x")), 0))

        val executed = JSONObject().put("executed", JSONObject())
        assertEquals(listOf("Nome de quem recebeu", "CPF de quem recebeu", "Vínculo de quem recebeu", "Foto de quem recebeu", "Comprovante"), delivery.missing(executed, 0))
        assertEquals(listOf("Comprovante"), delivery.missing(executed, 0, includeReceiver = false))
        assertEquals(listOf("Motivo da não realização", "Evidência da não realização"), delivery.missing(JSONObject().put("non_executed", "{}"), 0))

        val long = JSONObject().put("executed", JSONObject().put("photo", "AAAA").put("observations", "x".repeat(5001)))
            .put("receiver", JSONObject().put("name", "Ana").put("cpf", "1".repeat(81)).put("relationship", "r".repeat(160)).put("photo", "AAAA"))
        assertEquals(listOf("CPF de quem recebeu (máximo 80 caracteres)", "Observações da realização (máximo 5000 caracteres)"), delivery.missing(long, 0))
        // Hidden fields are not measured.
        assertEquals(listOf("CPF de quem recebeu (máximo 80 caracteres)"), AppFormRules(doc(rules = rules("executed_observations" to "hidden"))).missing(long, 0))
    }

    @Test fun missingForCollectionsCancellationsAndAdditionalPhotos() {
        val collection = AppFormRules(doc("Coleta"))
        val confirm = listOf("confirmação da carga")
        assertEquals(confirm, collection.missing(JSONObject().put("executed", JSONObject().put("collected", false)), 0))
        assertEquals(confirm, collection.missing(JSONObject().put("non_executed", JSONObject()), 0))
        assertEquals(none, collection.missing(JSONObject().put("non_executed", JSONObject().put("collected", false)), 0))
        assertEquals(none, collection.missing(JSONObject().put("executed", JSONObject().put("collected", true)), 0))

        val delivery = AppFormRules(doc())
        fun cancel(reason: String) = delivery.missing(JSONObject().put("canceled", JSONObject().put("reason_canceled", reason)), 0)
        val reason = listOf("motivo do cancelamento (1 a 5000 caracteres)")
        assertEquals(listOf(reason, reason, none), listOf(cancel(" "), cancel("x".repeat(5001)), cancel("x".repeat(5000))))

        val photos = AppFormRules(doc(rules = JSONObject().put("version", 1)
            .put("additional_photos", JSONObject().put("mode", "required").put("min_count", 2))))
        val canceled = JSONObject().put("canceled", JSONObject().put("reason_canceled", "x"))
        assertEquals(listOf("2 foto(s) adicional(is)"), photos.missing(canceled, 1))
        assertEquals(none, photos.missing(canceled, 2))
    }

    @Test fun stopStageTakesTheStrictestModeOfTheStop() {
        fun stage(mode: String) = doc(rules = JSONObject().put("version", 1).put("check_in", mode))
        assertEquals("optional", AppFormRules.stopStage(listOf(stage("hidden"), stage("optional")), "check_in"))
        assertEquals("required", AppFormRules.stopStage(listOf(stage("optional"), doc()), "check_in"))
        assertEquals("hidden", AppFormRules.stopStage(emptyList(), "check_in"))
    }

    @Test fun separateReceiverStepAndHandledDocuments() {
        fun record(document: JSONObject, finished: Int = 0) = JSONObject().put("data", document.toString()).put("finished", finished)
        val plain = doc()
        val inline = doc(rules = JSONObject().put("version", 1).put("receiver_flow", "inline"))
        assertEquals(listOf(plain.toString()),
            AppFormRules.separateReceiverDocuments(listOf(record(plain), record(doc(), 1), record(inline), record(doc("Coleta")))).map { it.toString() })

        // A stop is handled without the receiver step, but only with its required extra photo on disk.
        val store = TestSupport.startedTrip(doc(rules = JSONObject().put("version", 1).put("additional_photos", JSONObject().put("mode", "required"))))
        val stop = store.documents("trip-1").single()
        Outbox(TestSupport.context, store).checkInStop(stop, null)
        val proofs = File(TestSupport.context.filesDir, "proofs").apply { mkdirs() }
        val proof = File(proofs, "proof.jpg").apply { writeBytes(byteArrayOf(1)) }
        val extra = File(proofs, "extra.jpg").apply { writeBytes(byteArrayOf(2)) }
        store.helper.saveExecuted(1, JSONObject().put("photo_path", proof.absolutePath))
        assertFalse(store.helper.validateDeliveryStatus(stop))
        store.helper.saveAdditionalPhoto(1, extra)
        assertTrue(store.helper.validateDeliveryStatus(stop))
        extra.delete()
        assertFalse(store.helper.validateDeliveryStatus(stop))
    }
}
