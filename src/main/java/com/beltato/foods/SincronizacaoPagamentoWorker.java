package com.beltato.foods;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class SincronizacaoPagamentoWorker extends Worker
{
  public SincronizacaoPagamentoWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
  {
    super(context, workerParams);
  }

  @NonNull
  @Override
  public Result doWork()
  {
    // Usa a classe central para realizar a sincronização.
    boolean sucesso = new SincronizadorPagamento(getApplicationContext()).sincronizar();

    // Se a sincronização foi bem-sucedida (todos os pagamentos pendentes foram enviados),
    // o Worker informa ao WorkManager que a tarefa foi concluída.
    if (sucesso)
    {
      return Result.success();
    }
    else
    {
      // Em caso de falha de rede ou da API, o WorkManager tentará executar o trabalho
      // novamente mais tarde, com base em sua política de backoff.
      return Result.retry();
    }
  }
}
