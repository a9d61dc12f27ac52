/*
 * Checks how pending payments stored in the local Room database reach the server, either at once
 * through PaymentSynchronizationManager or through WorkManager unique work when there is no
 * network. Every database call goes through noBanco, which runs it on a single-thread executor and
 * waits up to ten seconds, because Room by default rejects queries on the main thread. Setup gives
 * FoodsAPI its configuration and the device an internet capability, and semRede clears the active
 * network so the manager schedules work instead. A payment counts as sent when its statusenvio
 * becomes 1.
 */
package com.beltato.foods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.beltato.foods.api.FoodsAPI;
import com.beltato.foods.database.AppDatabase;
import com.beltato.foods.database.PagamentoDao;
import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.models.Pagamento;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Os pagamentos pendentes vao ao servidor agora ou pelo WorkManager, e ficam pendentes se falhar. */
@RunWith(RobolectricTestRunner.class)
public class SincronizacaoTest extends Ambiente {

    /**
     * One thread keeps the database tasks in order; it is shut down after each test.
     */
    private final ExecutorService banco = Executors.newSingleThreadExecutor();

    private ConnectivityManager rede;

    @Before
    public void logadoEConectado() {
        // o login deixa as configuracoes no FoodsAPI
        FoodsAPI.setConfig(new Configuracoes(ctx));
        // o aparelho esta numa rede com internet
        rede = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(rede).setNetworkCapabilities(rede.getActiveNetwork(), internet);
    }

    @After
    public void fechaBanco() {
        banco.shutdownNow();
    }

    private <T> T noBanco(Callable<T> tarefa) {
        try {
            // Any failure, including the ten-second timeout, becomes an AssertionError carrying
            // the cause.
            return banco.submit(tarefa).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private PagamentoDao dao() {
        return AppDatabase.getInstance(ctx).pagamentoDao();
    }

    /** Grava um pagamento pendente (statusenvio 0) do pedido do servidor; devolve seu id local. */
    private long pendente(long idPedidoFoods, double valor) {
        // statusenvio is not set here; the id returned by insert is what gravado later reads back.
        Pagamento pagamento = new Pagamento();
        pagamento.setIdPedidoFoods(idPedidoFoods);
        pagamento.setEmpresa(1);
        pagamento.setValor(valor);
        pagamento.setForma(1);
        return noBanco(() -> dao().insert(pagamento));
    }

    private int pendentes() {
        return noBanco(() -> dao().countPagamentosPendentes());
    }

    /** statusenvio e UUID gravados do pagamento. */
    private String gravado(long id) {
        return noBanco(() -> {
            // Returns status and UUID joined by a space, such as "1 " followed by the UUID after a
            // successful send. The result of moveToFirst is ignored, so an unknown id fails in
            // getInt.
            try (Cursor c = AppDatabase.getInstance(ctx).query(
                    "SELECT statusenvio, UUID FROM pagamento WHERE id = ?", new Object[]{id})) {
                c.moveToFirst();
                return c.getInt(0) + " " + c.getString(1);
            }
        });
    }

    private WorkInfo trabalho() {
        // Looks up the unique work by name on the database thread and expects exactly one entry.
        List<WorkInfo> infos = noBanco(() -> WorkManager.getInstance(ctx)
                .getWorkInfosForUniqueWork("sync_pagamentos_pendentes").get(10, TimeUnit.SECONDS));
        assertEquals(1, infos.size());
        return infos.get(0);
    }

    private void semRede() {
        // A null active network info makes the device look offline.
        shadowOf(rede).setActiveNetworkInfo(null);
    }

    @Test
    public void pendenteEnviadoAgoraFicaMarcadoEnviado() {
        long id = pendente(101, 10.0);
        new PaymentSynchronizationManager(ctx).startSynchronization();

        // Sending runs in the background, so the test waits for the server; the stored UUID must
        // then equal the one the server received.
        espera(() -> servidor.pagamentosRecebidos().size() == 1);
        JsonNode recebido = servidor.pagamentosRecebidos().get(0);
        assertEquals(101, recebido.get("id_pedido_foods").asLong());
        assertEquals(10.0, recebido.get("valor").asDouble(), 0.001);
        espera(() -> pendentes() == 0);
        assertEquals("1 " + recebido.get("UUID").asText(), gravado(id));
    }

    @Test
    public void semRedeOWorkManagerEnviaQuandoHaConexao() {
        // When offline, the work is only enqueued and the server receives nothing until the test
        // driver meets the constraints and the work succeeds.
        semRede();
        pendente(101, 10.0);
        new PaymentSynchronizationManager(ctx).startSynchronization();
        WorkInfo agendado = trabalho();
        assertEquals(WorkInfo.State.ENQUEUED, agendado.getState());
        assertTrue(servidor.pagamentosRecebidos().isEmpty());

        WorkManagerTestInitHelper.getTestDriver(ctx).setAllConstraintsMet(agendado.getId());
        espera(() -> trabalho().getState() == WorkInfo.State.SUCCEEDED);
        assertEquals(1, servidor.pagamentosRecebidos().size());
        assertEquals(0, pendentes());
    }

    @Test
    public void servidorParadoPagamentoFicaPendenteEOTrabalhoTentaDeNovo() {
        long id = pendente(101, 10.0);
        // With the server stopped, sincronizar returns false and the payment stays pending with
        // status 0.
        servidor.para();

        assertFalse(noBanco(() -> new SincronizadorPagamento(ctx).sincronizar()));
        assertEquals(1, pendentes());
        // o UUID ja fica gravado, para o reenvio ser reconhecido pelo servidor
        assertTrue(gravado(id), gravado(id).matches("0 [0-9a-f-]{36}"));

        // The scheduled work then runs once and goes back to ENQUEUED for a retry, while the
        // payment remains pending.
        semRede();
        new PaymentSynchronizationManager(ctx).startSynchronization();
        WorkManagerTestInitHelper.getTestDriver(ctx).setAllConstraintsMet(trabalho().getId());
        espera(() -> trabalho().getRunAttemptCount() == 1 && trabalho().getState() == WorkInfo.State.ENQUEUED);
        assertEquals(1, pendentes());
    }

    @Test
    public void recusadoPeloServidorFicaPendenteSemBarrarOsOutros() {
        // The server rejects order 999 but accepts 101. sincronizar still sends and marks 101,
        // returns false because one payment is left, and 999 stays the first pending payment.
        pendente(999, 10.0);
        long aceito = pendente(101, 12.0);

        assertFalse(noBanco(() -> new SincronizadorPagamento(ctx).sincronizar()));
        assertEquals(1, servidor.pagamentosRecebidos().size());
        assertEquals(101, servidor.pagamentosRecebidos().get(0).get("id_pedido_foods").asLong());
        assertTrue(gravado(aceito).startsWith("1 "));
        assertEquals(999, noBanco(() -> dao().getPagamentosPendentes()).get(0).getIdPedidoFoods());
    }
}
