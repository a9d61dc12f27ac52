/*
 * Exercises Activity_PagamentosPendentes over rows written straight to the Room database. It
 * covers the list rendering, the resend-all button, the empty state, leaving the screen mid-resend
 * and a stopped server. Each test inserts payments through a single-thread executor, opens the
 * screen with the network reported as down, and waits for the expected row count before acting.
 * Resend is always started from the button. The outcome is then checked in the toast, in the
 * payments the server received and in the count of pending rows left in the database.
 */
package com.beltato.foods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beltato.foods.api.FoodsAPI;
import com.beltato.foods.database.AppDatabase;
import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.models.Pagamento;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** A lista dos pagamentos pendentes do Room, o reenvio de todos e o estado vazio. */
@RunWith(RobolectricTestRunner.class)
public class PagamentosPendentesTest extends Ambiente {

    /**
     * A single thread runs the Room calls away from the test thread, and it is shut down after
     * each test.
     */
    private final ExecutorService banco = Executors.newSingleThreadExecutor();

    @Before
    public void logadoSemRede() {
        // o login deixa as configuracoes no FoodsAPI
        FoodsAPI.setConfig(new Configuracoes(ctx));
        // sem rede a tela não sincroniza sozinha ao abrir: só o botão envia
        ConnectivityManager rede = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(rede).setDefaultNetworkActive(false);
        shadowOf(rede).setActiveNetworkInfo(null);
    }

    @After
    public void fechaBanco() {
        banco.shutdownNow();
    }

    private <T> T noBanco(Callable<T> tarefa) throws Exception {
        // Blocks for the task's result with a 10-second limit, so a stuck database call fails the
        // test instead of hanging it. An exception thrown by the task comes back wrapped by get.
        return banco.submit(tarefa).get(10, TimeUnit.SECONDS);
    }

    private void pendente(long idPedidoFoods, long idPedidoEllo, double valor) throws Exception {
        Pagamento pagamento = new Pagamento();
        // The Foods order id and the Ello order id are set separately. The list line shows the
        // second one, so pendente(101, 7, 10.0) is listed as "Pedido: 7".
        pagamento.setIdPedidoFoods(idPedidoFoods);
        pagamento.setIdPedidoEllo(idPedidoEllo);
        pagamento.setEmpresa(1);
        pagamento.setValor(valor);
        pagamento.setForma(1);
        noBanco(() -> AppDatabase.getInstance(ctx).pagamentoDao().insert(pagamento));
    }

    private int pendentesNoBanco() throws Exception {
        // Counts through the DAO's pending query, so the number drops once a resend succeeds.
        return noBanco(() -> AppDatabase.getInstance(ctx).pagamentoDao().countPagamentosPendentes());
    }

    /** Abre a tela e espera a lista carregada com n linhas. */
    private Activity_PagamentosPendentes abre(int linhas) {
        Activity_PagamentosPendentes tela = Robolectric.buildActivity(Activity_PagamentosPendentes.class).setup().get();
        RecyclerView lista = tela.findViewById(R.id.rvPagamentosPendentes);
        // The resend button is also awaited, so a test can click it as soon as this returns.
        espera(() -> lista.getAdapter().getItemCount() == linhas
                && tela.findViewById(R.id.btnReenviarTodos).getVisibility() == View.VISIBLE);
        return tela;
    }

    /** O texto da linha, como o adaptador da tela a monta. */
    private static String linha(RecyclerView lista, int posicao) {
        RecyclerView.Adapter<?> adaptador = lista.getAdapter();
        // View type 0 is used for every row. The holder is created and bound outside any layout,
        // only to read the texts the adapter writes.
        RecyclerView.ViewHolder holder = adaptador.createViewHolder(lista, 0);
        ((RecyclerView.Adapter) adaptador).bindViewHolder(holder, posicao);
        // The status and info texts are joined with one space, which is why the pattern below
        // starts with "PENDENTE " followed by the info text.
        return ((TextView) holder.itemView.findViewById(R.id.txtStatus)).getText() + " "
                + ((TextView) holder.itemView.findViewById(R.id.txtInfoPagamento)).getText();
    }

    @Test
    public void listaOsPendentesEReenviarTodosEsvaziaALista() throws Exception {
        pendente(101, 7, 10.0);
        pendente(102, 8, 12.5);
        Activity_PagamentosPendentes tela = abre(2);
        RecyclerView lista = tela.findViewById(R.id.rvPagamentosPendentes);
        // The first row shows 10.0 as "R$ 10.00" with two spaces before the bar, then the Ello
        // order id 7 and a UUID placeholder. The row text doubles as the failure message.
        assertTrue(linha(lista, 0), linha(lista, 0).matches("PENDENTE Pagamento: R\\$ 10.00  \\| Pedido: 7\nUUID: gerando no reenvio"));
        assertTrue(linha(lista, 1).contains("Pedido: 8"));
        assertEquals(View.GONE, tela.findViewById(R.id.txtVazio).getVisibility());

        // With the server up, resend-all clears everything: a toast, two payments received, no
        // rows, the button hidden and no pending rows left in Room.
        tela.findViewById(R.id.btnReenviarTodos).performClick();
        espera(() -> tela.findViewById(R.id.txtVazio).getVisibility() == View.VISIBLE);
        assertEquals("Pagamento reenviado com sucesso!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, servidor.pagamentosRecebidos().size());
        assertEquals(0, lista.getAdapter().getItemCount());
        assertEquals(View.GONE, tela.findViewById(R.id.btnReenviarTodos).getVisibility());
        assertEquals(0, pendentesNoBanco());
    }

    @Test
    public void sairDaTelaDuranteOReenvioNaoDerrubaOApp() throws Exception {
        pendente(101, 7, 10.0);
        ActivityController<Activity_PagamentosPendentes> controle = Robolectric.buildActivity(Activity_PagamentosPendentes.class).setup();
        espera(() -> controle.get().findViewById(R.id.btnReenviarTodos).getVisibility() == View.VISIBLE);
        // o servidor só responde depois que a tela fechou
        synchronized (servidor) {
            // The screen is destroyed right after the click, inside the same block, so the
            // resend's outcome arrives when no screen is left.
            controle.get().findViewById(R.id.btnReenviarTodos).performClick();
            controle.pause().stop().destroy();
        }
        // The success toast still appears and the row is cleared from Room, so finishing the
        // resend does not depend on the screen being alive.
        espera(() -> "Pagamento reenviado com sucesso!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, pendentesNoBanco());
    }

    @Test
    public void servidorParadoPendentesFicamEAFalhaEInformada() throws Exception {
        pendente(101, 7, 10.0);
        Activity_PagamentosPendentes tela = abre(1);
        // The server is stopped only after the list has loaded, so only the resend meets the
        // stopped server.
        servidor.para();

        tela.findViewById(R.id.btnReenviarTodos).performClick();
        espera(() -> "Falha ao reenviar pagamento.".equals(ShadowToast.getTextOfLatestToast()));
        // A failed resend keeps the row both in Room and in the list, and the empty-state text
        // stays hidden.
        assertEquals(1, pendentesNoBanco());
        assertEquals(1, ((RecyclerView) tela.findViewById(R.id.rvPagamentosPendentes)).getAdapter().getItemCount());
        assertEquals(View.GONE, tela.findViewById(R.id.txtVazio).getVisibility());
    }
}
