package com.example.entregaoracullos10

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import unnamed.DatabaseHelper

/** Envia a fila de saída da conta que agendou o trabalho. */
class SyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val account = inputData.getString(KEY_ACCOUNT) ?: return Result.success()
        // DatabaseHelper opens the active account's database, so work left by another account
        // ends here; that account's own work sends its rows after it logs in again.
        val active = applicationContext.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE).getString("activeAccountId", null)
        if (active != account) return Result.success()
        val retry = DatabaseHelper(applicationContext).use { helper ->
            OutboxSync(TripStore(helper), MobileApi(applicationContext, account)).run()
        }
        return if (retry) Result.retry() else Result.success()
    }

    companion object {
        private const val KEY_ACCOUNT = "account"

        /**
         * Sends the active account's outbox as soon as there is a network, and keeps a periodic
         * pass that picks up whatever is left. Without an active account nothing is scheduled.
         */
        fun schedule(context: Context) {
            val account = context.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)
                .getString("activeAccountId", null) ?: return
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val input = workDataOf(KEY_ACCOUNT to account)
            val manager = WorkManager.getInstance(context)
            // REPLACE runs a new pass at once, so rows queued during a running pass, or retried by
            // hand during a back-off, are not left waiting. OutboxSync.run allows one pass at a time.
            manager.enqueueUniqueWork(
                "outbox-$account", ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<SyncWorker>().setConstraints(constraints).setInputData(input)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build()
            )
            manager.enqueueUniquePeriodicWork(
                "outbox-recovery-$account", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES).setConstraints(constraints)
                    .setInputData(input).build()
            )
        }
    }
}
