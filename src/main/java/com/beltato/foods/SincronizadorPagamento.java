/*
 * Sends locally stored payments that are still pending to the server one at a time, and marks each
 * accepted one as sent in the local database. A static lock makes whole runs take turns across all
 * instances in the process, so two callers never walk the pending list at the same moment. The
 * result is true only when every pending payment was accepted or there were none. An HTTP error on
 * one payment lets the loop go on with the rest, while an IOException stops the run at once and
 * returns false.
 */
package com.beltato.foods;

import android.content.Context;
import android.util.Log;

import com.beltato.foods.api.FoodsAPI;
import com.beltato.foods.database.AppDatabase;
import com.beltato.foods.database.PagamentoDao;
import com.beltato.foods.models.Pagamento;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import retrofit2.Response;

public class SincronizadorPagamento
{
  private static final String TAG = "SincronizadorPagamento";
  /**
   * Static, so it is shared by every instance; a new instance created per call still waits for a
   * run already in progress.
   */
  private static final ReentrantLock SYNC_LOCK = new ReentrantLock();

  private final FoodsAPI foodsAPI;
  private final PagamentoDao pagamentoDao;

  public SincronizadorPagamento(Context context)
  {
    AppDatabase db = AppDatabase.getInstance(context.getApplicationContext());
    this.pagamentoDao = db.pagamentoDao();
    this.foodsAPI = FoodsAPI.getInstance();
  }

  public boolean sincronizar()
  {
    // Blocks until another thread's run finishes; the unlock in finally releases the lock even
    // when the DAO or API throws a runtime exception.
    SYNC_LOCK.lock();
    try
    {
      return sincronizarPendentes();
    }
    finally
    {
      SYNC_LOCK.unlock();
    }
  }

  private boolean sincronizarPendentes()
  {
    List<Pagamento> pendentes = pagamentoDao.getPagamentosPendentes();

    if (pendentes.isEmpty())
    {
      Log.i(TAG, "Nenhum pagamento pendente para sincronizar.");
      return true;
    }

    Log.i(TAG, "Iniciando sincronização de " + pendentes.size() + " pagamento(s) pendente(s).");
    boolean todosEnviados = true;

    for (Pagamento pagamento : pendentes)
    {
      try
      {
        pagamento.garantirUuid();
        // The payment is saved right after garantirUuid and before the network call, so whatever
        // that call set is already stored if the send fails.
        pagamentoDao.update(pagamento);

        Response<?> response = foodsAPI.enviarPagamentoSync(pagamento);

        if (response.isSuccessful())
        {
          Log.i(TAG, "Pagamento " + pagamento.getId() + " enviado com sucesso!");
          // Only a successful response sets statusEnvio to 1 and saves it again.
          pagamento.setStatusEnvio(1);
          pagamentoDao.update(pagamento);
        }
        else
        {
          // Reading the error body with string() can itself throw IOException, which the catch
          // below handles by ending the run.
          String erro = response.errorBody() != null
              ? response.errorBody().string()
              : "Corpo do erro vazio";
          Log.e(TAG, "Falha ao enviar pagamento " + pagamento.getId()
              + ". Código: " + response.code() + " - " + erro);
          todosEnviados = false;
        }
      }
      catch (IOException e)
      {
        Log.e(TAG, "Erro de IO ao enviar pagamento " + pagamento.getId()
            + ". A sincronização será tentada novamente mais tarde.", e);
        // Returning on the first IO error leaves the later payments for another run; with 5
        // pending and a timeout on the 2nd, the 1st stays sent and the 3rd to 5th are not tried.
        return false;
      }
    }

    return todosEnviados;
  }
}
