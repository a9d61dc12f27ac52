/*
 * Starts payment synchronization in two ways at once: it always enqueues a unique WorkManager job
 * for SincronizacaoPagamentoWorker that waits for a connected network, and when an
 * internet-capable network is active right now, it also runs SincronizadorPagamento on its own
 * background thread. Because the unique work name uses KEEP, repeated calls do not stack jobs
 * while one is pending.
 */
package com.beltato.foods;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PaymentSynchronizationManager {

    private static final String TAG = "PaymentSyncManager";
    private static final String UNIQUE_WORK_NAME = "sync_pagamentos_pendentes";

    private final Context context;
    /**
     * One thread per manager instance, so immediate runs started from the same instance run one
     * after another, never at the same time.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public PaymentSynchronizationManager(Context context) {
        // Holds only the application context, so keeping the manager does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
    }

    public void startSynchronization() {
        agendarSincronizacaoComWorkManager();

        // The immediate run is added on top of the scheduled job, so when online both are started.
        if (isNetworkAvailable()) {
            Log.i(TAG, "Rede disponivel. Iniciando sincronizacao imediata de pagamentos.");
            executorService.execute(() -> {
                new SincronizadorPagamento(context).sincronizar();
                Log.d(TAG, "Sincronizacao imediata concluida.");
            });
        } else {
            Log.i(TAG, "Rede indisponivel. Sincronizacao sera executada pelo WorkManager.");
        }
    }

    private void agendarSincronizacaoComWorkManager() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest.Builder(SincronizacaoPagamentoWorker.class)
                        .setConstraints(constraints)
                        .setBackoffCriteria(
                                BackoffPolicy.EXPONENTIAL,
                                30,
                                TimeUnit.SECONDS
                        )
                        .build();

        WorkManager.getInstance(context)
                .enqueueUniqueWork(
                        UNIQUE_WORK_NAME,
                        ExistingWorkPolicy.KEEP,
                        workRequest
                );

        Log.d(TAG, "WorkManager agendado para sincronizar pagamentos.");
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }

        NetworkCapabilities capabilities =
                connectivityManager.getNetworkCapabilities(network);

        // A missing manager, network or capabilities object counts as offline, as does a network
        // without internet capability.
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
